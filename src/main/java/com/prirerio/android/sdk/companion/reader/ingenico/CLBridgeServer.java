package com.prirerio.android.sdk.companion.reader.ingenico;

import android.os.Handler;
import android.os.Looper;

import com.prirerio.android.sdk.util.encryption.CLHexUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Local TCP bridge server between the SDK and the terminal. It listens on the
 * loopback port that the PCL service's local bridge connects to: what the
 * terminal sends comes to the callback as a hex string, issuer scripts (hex
 * strings) go back to the terminal as bytes. Callbacks run on the main thread.
 */
public class CLBridgeServer {

	/** loopback port */
	private int port;
	/** time to wait for the terminal's bridge (ms) */
	private int connectTimeout;
	/** size of the receive buffer */
	private int bufferSize;
	/** whether the terminal's bridge must connect before the client is ready */
	private boolean reqReaderConnected;
	/** callback */
	private ICLBridgerServerCallback callback;
	/** main thread handler for the callbacks */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** server socket */
	private ServerSocket serverSocket;
	/** the terminal's bridge connection */
	private Socket clientSocket;
	/** whether onDestroy was called */
	private boolean isDestroyed;
	/** released by onDestroy */
	private final CountDownLatch destroyLatch = new CountDownLatch(1);

	/**
	 * A bridge server that does not listen.
	 */
	public CLBridgeServer() {
	}

	public CLBridgeServer(int port, int connectTimeout, int bufferSize,
			boolean reqReaderConnected, ICLBridgerServerCallback callback) {
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.bufferSize = bufferSize;
		this.reqReaderConnected = reqReaderConnected;
		this.callback = callback;
		try {
			serverSocket = new ServerSocket();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new ServerThread().start();
	}

	/**
	 * Writes an issuer script to the terminal on a worker thread.
	 * 
	 * @param issuerScript
	 *            hex string
	 */
	public void writeIssuerScriptThread(final String issuerScript) {
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = getClientSocket();
					if (socket == null) {
						throw new IOException("no terminal on the bridge");
					}
					OutputStream out = socket.getOutputStream();
					out.write(CLHexUtil.stringToIntByteArray(issuerScript));
					out.flush();
				} catch (IOException e) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.onWriteError();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shuts the bridge server; onBridgeServerClosed follows once.
	 */
	public synchronized void onDestroy() {
		isDestroyed = true;
		close(clientSocket);
		close(serverSocket);
		destroyLatch.countDown();
	}

	private synchronized Socket getClientSocket() {
		return clientSocket;
	}

	/** keeps the accepted socket unless the server is already shut */
	private synchronized boolean setClientSocket(Socket socket) {
		clientSocket = socket;
		if (isDestroyed) {
			close(socket);
		}
		return !isDestroyed;
	}

	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void post(Runnable runnable) {
		if (callback != null) {
			handler.post(runnable);
		}
	}

	/** listens, accepts the terminal's bridge and reads from it until the server is shut */
	private class ServerThread extends Thread {

		@Override
		public void run() {
			try {
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(
						InetAddress.getByName("127.0.0.1"), port));
				if (reqReaderConnected) {
					serverSocket.setSoTimeout(connectTimeout);
				} else {
					post(clientIsReady);
				}
				if (!setClientSocket(serverSocket.accept())) {
					return;
				}
				if (reqReaderConnected) {
					post(clientIsReady);
				}
				InputStream in = clientSocket.getInputStream();
				byte[] buffer = new byte[bufferSize];
				int length;
				while ((length = in.read(buffer)) != -1) {
					final String readerData = CLHexUtil
							.byteArrayToHexString(Arrays.copyOf(buffer, length));
					post(new Runnable() {
						@Override
						public void run() {
							callback.onClientReceive(readerData);
						}
					});
				}
				post(new Runnable() {
					@Override
					public void run() {
						callback.onClientReadyTobeClosed();
					}
				});
				destroyLatch.await();
			} catch (IOException e) {
				// shut by onDestroy, the port is taken or no terminal came
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				onDestroy();
				post(new Runnable() {
					@Override
					public void run() {
						callback.onBridgeServerClosed();
					}
				});
			}
		}

		private final Runnable clientIsReady = new Runnable() {
			@Override
			public void run() {
				callback.onClientIsReady();
			}
		};
	}
}
