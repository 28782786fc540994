/*
 * Serves TLS clients on m_sslPort and relays what each one sends to an SslToIpBridgeThread started
 * for m_tcpPort. run first builds a server socket factory from a PKCS12 key store read from the
 * app assets, then binds the listening socket and accepts one client at a time. For each client it
 * opens data streams, starts a bridge, and copies the client's bytes into the bridge's m_os. The
 * copying stops when the client closes, an error occurs, the bridge ends or m_socketRunning
 * becomes false. clean then closes all sockets and streams before the thread ends.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.util.Log;

import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SslServerThread extends Thread {

	Context m_context = null;
	
	SSLServerSocket m_sslServerSocket = null;
	
	SSLSocket m_sslSocket = null;
	
	/**
	 * Supplies the asset file name and the password used by initSslContext.
	 */
	private SslObject m_sslObject = null;
	
	private SSLServerSocketFactory m_factory = null;
	
	int m_sslPort;
	private int m_tcpPort;
	public DataInputStream m_is;
	public DataOutputStream m_os;
	/**
	 * Volatile so that a false written by setSocketRunning from another thread is seen by every
	 * loop here. The loops notice it within the one-second accept timeout or the five-second read
	 * timeout.
	 */
	private volatile Boolean m_socketRunning=true;

	public SslServerThread(Context context, SslObject ssl, int sslPort, int tcpPort) {
		m_context=context;
        m_sslObject = ssl;
		m_factory = null;
		m_sslPort=sslPort;
		m_tcpPort=tcpPort;
	}
	
	/**
	 * Output is closed before input, and a failure on either is only logged, so the other still
	 * gets closed.
	 */
	private void closeStreams() {

		try {
			if (m_os != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
				m_os.close();
			}
		} catch (IOException e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName()  + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}

		try {
			if (m_is!= null) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
				m_is.close();
			}
		} catch (IOException e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}
	
	private void closeSocket() {

		try {
			if (m_sslSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
				m_sslSocket.close();
			}
		} catch (IOException e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Client streams and the client socket are closed first, then the listening socket.
	 */
	private void clean() {

		closeStreams();
		
		closeSocket();
		
		try {
			if (m_sslServerSocket != null) {
				PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName()  + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
				m_sslServerSocket.close();
			}
		} catch (IOException e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) IOException", m_sslPort) + Log.getStackTraceString(e));
		}
	}
	
	public Boolean getSocketRunning() {
		return m_socketRunning;
	}

	public void setSocketRunning(Boolean b) {
		this.m_socketRunning = b;
	}
	
	private boolean initSslContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// openFd gives a file descriptor for the asset, which Android allows only for assets
			// stored uncompressed. The same password unlocks both the store and its keys.
			java.io.InputStream keyIs = m_context.getAssets().openFd(m_sslObject.getFilename()).createInputStream();
			try {
				keyStore.load(keyIs, m_sslObject.getPassword().toCharArray());
			} finally {
				keyIs.close();
			}
			keyManagerFactory.init(keyStore, m_sslObject.getPassword().toCharArray());
			// A null trust manager array makes the context fall back on the platform defaults;
			// only the key managers come from the store.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
			m_factory = sslContext.getServerSocketFactory();
			
		} catch (Exception e) {
			PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) + Log.getStackTraceString(e));
			// m_factory stays null, and run stops before any socket is created.
			return false;
		}
		
		return true;
	}
	
	private boolean createSslServerSocket() {
		
		// Bind failures are retried once per second while m_socketRunning stays true. Any other
		// exception ends the attempts, and the method returns false.
		while (m_socketRunning) {
			PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));

			try {
				m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
				m_sslServerSocket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
				// setReuseAddress only takes effect before bind, which is why the socket is
				// created unbound and bound last.
				m_sslServerSocket.setReuseAddress(true);
				// Makes accept throw SocketTimeoutException every second, so run can recheck
				// m_socketRunning.
				m_sslServerSocket.setSoTimeout(1000);
	            m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
	            
				return true;
				
			} catch (BindException e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) + Log.getStackTraceString(e));

				try {
					if (m_sslServerSocket != null) {
						// The failed socket is closed before the next attempt creates a new one.
						m_sslServerSocket.close();
					}
				} catch (IOException e1) {
					PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) IOException: ", m_sslPort) + Log.getStackTraceString(e1));
				}
				
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					
				}

			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) + Log.getStackTraceString(e));
				break;
			}
		}
		
		return false;
	}
	
	@Override
	public void run() {
		
		SslToIpBridgeThread bridgeThread = null;
		
		PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) START THREAD", m_sslPort));

		if(initSslContext() == false) {
			 PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
			return;
		};
		
		if(createSslServerSocket() == false) {
			 PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) STOP due to unrecoverable error", m_sslPort));
			 return;
		};

		while (m_socketRunning) {

			try {
				m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
			} catch (SocketTimeoutException e) {
				// No client arrived within the timeout; loop back and test m_socketRunning again.
				continue;
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				break;
			}
			
			PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));

			try {
				// Client reads time out after five seconds, and the relay loop treats that as idle
				// time, not an error.
				m_sslSocket.setSoTimeout(5000);
				m_os = new DataOutputStream(m_sslSocket.getOutputStream());
				m_is = new DataInputStream(m_sslSocket.getInputStream());
			} catch (Exception e) {
				PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
				closeStreams();
				closeSocket();
				try {
					sleep(1000);
				} catch (InterruptedException e1) {
					Log.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) Exception", m_sslPort), e1);
				}
				// A client whose streams cannot be opened is dropped, and the thread waits a
				// second before accepting again.
				continue;
			}

			PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
			bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
			bridgeThread.start();

			// The relay for this client also ends once the bridge thread has finished.
			while (m_socketRunning && m_sslSocket != null && bridgeThread.isAlive()) {

				byte[] buf = new byte[1024];
				byte[] outBuf = null;

				try {
					int len = m_is.read(buf);
					// A negative length means the client closed its side, so the exception sends
					// control to the shared cleanup below.
					if (len < 0) {
						PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, len));
						throw new Exception();
					}

					// Until the bridge has an output stream, bytes read from the client are
					// dropped; a zero-length read writes nothing.
					if (bridgeThread.m_os != null) {
						outBuf = buf;
						if (len > 0) {
							bridgeThread.m_os.write(outBuf, 0, len);
						} 
					}

				} catch(SocketTimeoutException e) {
					continue;
				} catch (Exception e) {
					PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
					
					// Closing the bridge's input and interrupting it stops that bridge. This
					// client's streams and socket are then closed, and the outer loop returns to
					// accept.
					try {
						if (bridgeThread.m_is != null) {
							bridgeThread.m_is.close();
						}
					} catch (Exception e1) {
						PclService.PclLog.e("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e1));
					}

					PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
					bridgeThread.interrupt();
					
					closeStreams();
					closeSocket();

					break;
				}
			}
			
			PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));
		}	

		// Reached when m_socketRunning turns false or accept fails with anything other than a
		// timeout.
		clean();
		
		PclService.PclLog.d("PCLSERVICELIB_2.2.01", getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
	}
}
