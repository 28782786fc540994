package com.bbpos.simplyprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth link to the printer: scanning, an RFCOMM (serial port profile) connection, sending
 * frames and reading the printer's frames back to the controller. A data command that gets neither
 * an acknowledgement nor a reply within 3 seconds is sent once more, then reported as a timeout.
 */
class ConnectionManager {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private final Context context;
	private final SimplyPrintController controller;
	private final Handler handler = new Handler();
	private BluetoothSocket socket;
	private OutputStream output;
	private byte lastCommandId = 0;
	private Command pending;
	private boolean resent;
	private String[] scanPrefixes;
	private final List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
	private boolean scanning = false;
	
	private final Runnable pendingTimeout = new Runnable() {
		public void run() {
			if (pending == null) {
				return;
			}
			if (!resent) {
				resent = true;
				write(pending.encode());
				handler.postDelayed(pendingTimeout, 3000);
			} else {
				pending = null;
				controller.onError2(SimplyPrintController.Error.TIMEOUT, "");
			}
		}
	};
	
	private final Runnable scanTimeout = new Runnable() {
		public void run() {
			stopScan();
			controller.onBTScanTimeout2();
		}
	};
	
	private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			}
		}
	};
	
	protected ConnectionManager(Context context, SimplyPrintController controller) {
		this.context = context;
		this.controller = controller;
	}
	
	/**
	 * Reports the paired devices and then those discovery finds whose names start with one of the
	 * prefixes (all devices when there are none), until stopScan or the timeout.
	 */
	protected void startScan(String[] prefixes, int timeoutMs) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			controller.onError2(SimplyPrintController.Error.FAIL_TO_START_BT, "");
			return;
		}
		stopScan();
		scanPrefixes = prefixes;
		foundDevices.clear();
		context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		scanning = true;
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			addDevice(device);
		}
		adapter.startDiscovery();
		handler.postDelayed(scanTimeout, timeoutMs);
	}
	
	private void addDevice(BluetoothDevice device) {
		String name = device == null ? null : device.getName();
		if (name == null || foundDevices.contains(device)) {
			return;
		}
		boolean matches = scanPrefixes == null || scanPrefixes.length == 0;
		for (int i = 0; !matches && i < scanPrefixes.length; i++) {
			matches = name.startsWith(scanPrefixes[i]);
		}
		if (matches) {
			foundDevices.add(device);
			controller.onBTReturnScanResults2(new ArrayList<BluetoothDevice>(foundDevices));
		}
	}
	
	protected void stopScan() {
		handler.removeCallbacks(scanTimeout);
		if (scanning) {
			scanning = false;
			context.unregisterReceiver(scanReceiver);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
		}
	}
	
	/**
	 * Connects on a worker thread; the result comes back as onBTConnected2, or as
	 * FAIL_TO_START_BT with the link mode back to NONE.
	 */
	protected void connect(final BluetoothDevice device) {
		stopScan();
		new Thread(new Runnable() {
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					try {
						s.connect();
					} catch (IOException e) {
						try {
							s.close();
						} catch (IOException ignored) {
						}
						throw e;
					}
					socket = s;
					output = s.getOutputStream();
					startReading(s.getInputStream());
					controller.onBTConnected2(device);
				} catch (IOException e) {
					controller.setConnectionMode(SimplyPrintController.ConnectionModeInternal.NONE);
					controller.onError2(SimplyPrintController.Error.FAIL_TO_START_BT, "");
				}
			}
		}).start();
	}
	
	/**
	 * Closes the link and tells the controller how it ended.
	 */
	protected void disconnect(SimplyPrintController.NotifyID notifyId) {
		cancelPending();
		BluetoothSocket s = socket;
		socket = null;
		output = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		if (notifyId == SimplyPrintController.NotifyID.NotifyOnBTv2Disconnected) {
			controller.onBTDisconnected2();
		} else {
			controller.onError2(SimplyPrintController.Error.COMM_ERROR, "");
			controller.onBTDisconnected2();
		}
	}
	
	/**
	 * Sends the command's frame; false when there is no link or the write fails.
	 */
	protected boolean send(Command command) {
		if (output == null) {
			return false;
		}
		if (command instanceof DataCommand) {
			lastCommandId = command.getCode();
			cancelPending();
			pending = command;
			resent = false;
			handler.postDelayed(pendingTimeout, 3000);
		}
		return write(command.encode());
	}
	
	private boolean write(byte[] frame) {
		try {
			output.write(frame);
			output.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	protected byte getLastCommandId() {
		return lastCommandId;
	}
	
	protected void onAck() {
		cancelPending();
	}
	
	protected void handleResponse(StatusCommand response) {
		cancelPending();
	}
	
	protected void cancelPending() {
		pending = null;
		handler.removeCallbacks(pendingTimeout);
	}
	
	/**
	 * Reads frames (AA ... BB, with CC before any AA, BB or CC inside) until the link drops. A
	 * frame is F1, command, status and checksum, or code, sub-code, two length bytes, data and
	 * checksum; the checksum covers the bytes before it. Frames that fail it are dropped.
	 */
	private void startReading(final InputStream input) {
		new Thread(new Runnable() {
			public void run() {
				ByteArrayOutputStream frame = null;
				boolean escaped = false;
				try {
					int b;
					while ((b = input.read()) != -1) {
						if (escaped) {
							escaped = false;
							if (frame != null) {
								frame.write(b);
							}
						} else if (b == 0xCC) {
							escaped = true;
						} else if (b == 0xAA) {
							frame = new ByteArrayOutputStream();
						} else if (b == 0xBB) {
							if (frame != null) {
								deliver(frame.toByteArray());
							}
							frame = null;
						} else if (frame != null) {
							frame.write(b);
						}
					}
				} catch (IOException e) {
				}
				if (socket != null) {
					handler.post(new Runnable() {
						public void run() {
							disconnect(SimplyPrintController.NotifyID.NotifyOnBTv2Disconnected);
						}
					});
				}
			}
		}).start();
	}
	
	private void deliver(byte[] frame) {
		if (frame.length < 4) {
			return;
		}
		byte[] checked = new byte[frame.length - 1];
		System.arraycopy(frame, 0, checked, 0, checked.length);
		if (ChecksumUtil.checksum(checked) != frame[frame.length - 1]) {
			return;
		}
		if (frame[0] == (byte) 0xF1) {
			final StatusCommand status = new StatusCommand(frame[2], frame[1]);
			handler.post(new Runnable() {
				public void run() {
					controller.handleResponse(status);
				}
			});
		} else if (frame.length >= 5) {
			int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
			if (frame.length != length + 5) {
				return;
			}
			byte[] data = new byte[length];
			System.arraycopy(frame, 4, data, 0, length);
			final DataCommand packet = new DataCommand(frame[0], (byte) (frame[1] & 0x7F), data);
			handler.post(new Runnable() {
				public void run() {
					controller.handlePacket(packet);
				}
			});
		}
	}
}
