/*
 * Broadcasts one UDP connect request from a background task. The request carries this device's
 * IPv4 address, a name, a MAC address and an SSL flag. doInBackground gets the address with
 * getIPAddress and ipToLong, and turns the MAC text into bytes with macStringToByteArray. The
 * native encoder then fills a 200-byte buffer, and the encoded bytes go to the broadcast address
 * passed to the constructor. The task result is true only when encoding and sending both succeed.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Class responsible for broadcasting the connect request packet containing terminal information (IP, Name...)
 */
public class SendConnectIpTerminals extends AsyncTask<Void, Void, Boolean> {
	/** Log tag */
	final static String TAG = "PCLSERVICELIB_2.2.01";

	/** the udp port the connect request is broadcast to */
	private static final int DISCOVER_SEND_PORT = 65004;

	/**
	 * Destination of the packet, used exactly as given to the constructor.
	 */
	InetAddress m_broadcastAdress;
	String m_name;
	String m_macAddress;
	Context m_context;
	boolean m_isSSL = false;

	/** Constructor */
	public SendConnectIpTerminals(String name, String macAddress, Context context, boolean isSSL, InetAddress broadcastAdress) {
		this.m_name = name;
		this.m_macAddress = macAddress;
		this.m_context = context;
		this.m_isSSL = isSSL;
		this.m_broadcastAdress = broadcastAdress;
	}

	/**
	 * Gets the broadcast address.
	 * 
	 * @param ctx
	 *            the ctx
	 * @return the broadcast address
	 */
	private InetAddress getBroadcastAdress(Context ctx) {
		int ipInt = 0, broadcastInt = 0, netMaskInt = 0;
		InetAddress inetBroadcastAddr = null;
		WifiManager wm;
		DhcpInfo dhcp;

		wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		dhcp = wm.getDhcpInfo();

		ipInt = dhcp.ipAddress;
		netMaskInt = dhcp.netmask;

		broadcastInt = (ipInt & netMaskInt) | (~netMaskInt);

		byte[] quads = new byte[4];
		// DhcpInfo stores the first octet in the lowest byte, so shifting by k*8 takes the octets
		// in address order.
		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcastInt >> k * 8) & 0xFF);
		}

		try {
			inetBroadcastAddr = InetAddress.getByAddress(quads);
		} catch (UnknownHostException e) {
			Log.i(getClass().getName(), "Error" + e);
		}

		return inetBroadcastAddr;
	}

	/**
	 * Convert a mac String to byte mac
	 * @param mac
	 * @return
	 */
	private static byte[] macStringToByteArray(final String mac) {
		// Each colon-separated group is parsed as hex, so "00:1a:2b:3c:4d:5e" gives six bytes.
		// Fewer groups leave trailing zero bytes, and more than six throw an exception that
		// doInBackground catches.
		String[] array = mac.toLowerCase().split(":");
		byte[] macAddr = new byte[6];

		for (int i = 0; i < array.length; i++){
			// Groups above 0x7f, such as "ff", become negative bytes with the same bit pattern.
			macAddr[i] = Integer.valueOf(Integer.parseInt(array[i], 16)).byteValue();
		}
		return macAddr;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		DatagramSocket socketConexion = null;
		boolean res = false;

		try {
			int[] size = new int[1];
			byte buffer[] = new byte[200];
			// The long is narrowed to int below, which keeps the low 32 bits where ipToLong placed
			// all four octets.
			long ipAddr = getIPAddress();
			byte[] mac = macStringToByteArray(m_macAddress);
			if (m_isSSL) {
				// The sixth argument is the SSL flag: 1 here and 0 in the other branch. The
				// encoder writes into buffer and stores the number of bytes used in size[0].
				res = encodeConnectRequest((int) ipAddr, m_name.getBytes(), m_name.getBytes().length, mac, mac.length, 1, buffer, size);
			}
			else {
				res = encodeConnectRequest((int) ipAddr, m_name.getBytes(), m_name.getBytes().length,  mac, mac.length, 0, buffer, size);
			}
			PclService.PclLog.d(TAG, "encodeConnectRequest:name="+m_name+" mac="+m_macAddress);

			if (!res) {
				throw new Exception("Unable to encode TLV_Tree");
			}

			// Reached only if encoding returned true; any exception above skips the send and makes
			// the task return false.
			socketConexion = new DatagramSocket();
			// Sending to a broadcast address requires this socket option.
			socketConexion.setBroadcast(true);
			DatagramPacket packet = new DatagramPacket(buffer, size[0], m_broadcastAdress, DISCOVER_SEND_PORT);
			socketConexion.send(packet);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Exception", e);
			res = false;
		} finally {
			if (socketConexion != null) {
				socketConexion.close();
			}
		}

		return res;
	}

	/** Native methods
	 * @param ipAddress
	 * @param appliName
	 * @param appliLen
	 * @param buffer
	 * @param bufferSize
	 * @return
	 */
	private native boolean encodeConnectRequestC(final int ipAddress, final byte[] appliName, int appliLen, byte[] macAddress, int macAddressLen, int ssl, byte[] buffer, int[] bufferSize);

	/** Native methods
	 * @param ipAddress
	 * @param appliName
	 * @param appliLen
	 * @param buffer
	 * @param bufferSize
	 * @return
	 */
	public boolean encodeConnectRequest(final int ipAddress, final byte[] appliName, int appliLen, byte[] macAddress, int macAddressLen, int ssl, byte[] buffer, int[] bufferSize) {
		return encodeConnectRequestC(ipAddress,appliName, appliLen, macAddress, macAddressLen, ssl, buffer, bufferSize);
	}

    /**
     * Function to get IP address of device
     *
     * @return first non-loopback IPv4 address in long, 0 if none
     */
    public long getIPAddress() {
        long ip = 0l;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
	                    String ipaddress = inetAddress.getHostAddress();

	                    // Dotted IPv4 text has no colon and IPv6 text always has one, so the first
	                    // non-loopback IPv4 address found is returned.
	                    boolean isIPv4 =  ipaddress.indexOf(':') < 0;
                        if (isIPv4) {
                            return ipToLong(ipaddress);
                        }
                    }
                }// for inetAddresses
            }// for enumNetworkAddr
        } catch (Exception e) {
            Log.d(getClass().getName(), "Error:" + e);
        }
        // Still 0 when no such address exists or the interface enumeration throws.
        return ip;
    }// getIP

    public long ipToLong(String ipAddr) {
        String[] ipAddrArray = ipAddr.split("\\.");
        long result = 0;
        for (int i = 0; i < ipAddrArray.length; i++) {
            // first octet is the least significant byte
            result += (Integer.parseInt(ipAddrArray[i]) * Math.pow(256, i + 0));
        }
        return result;
    }

}
