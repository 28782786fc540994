package com.alnolix.pclservice;

import android.os.Message;

import android_serialport_api.lib.SerialPort;

import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The Class SerialPortThread. */
class SerialPortThread extends Thread {

	/** Log tag. */
	private static final String TAG = "PCLSERVICELIB_2.2.01";

	/** The serial port lock object. */
	static final Object mSerialPortLock = new Object();

	/** The thread running control. */
	private volatile boolean mThreadRunning;

	/** The serial port device file name. */
	private String mFileDevice = null;
	
	/** Serial port connection control. */
	private boolean mSerialPortConnected;

	/** The activated serial port companion. */
	private PclUtilities.SerialPortCompanion mSerialPortCompanion = null;

	/** The activated serial port companion. */
	private String mActivatedCompanion;

	/** The serial port device. */
	private SerialPort mSerialPortDevice;

	private final BluetoothService bluetoothService;

	public SerialPortThread(BluetoothService bluetoothService) {
		this.bluetoothService = bluetoothService;
	}

	/**
	 * Connect a serial port companion.
	 * 
	 * @return true, if successful
	 */
	private boolean connect() {

		boolean connectionResult = false;

		mSerialPortConnected = false;

		mSerialPortCompanion = bluetoothService.mPclUtil.getSerialPortCompanion(mFileDevice);

		if (mSerialPortCompanion != null) {
			PclService.PclLog.d(TAG, "SerialPortThread: connection sucess to " + mSerialPortCompanion.toString());
			mSerialPortDevice = mSerialPortCompanion.getSerialPortDevice();
			connectionResult = true;
			mSerialPortConnected = true;
		}

		return connectionResult;
	}

	/** Manage the connected serial port companion. */
	private void manageConnectedSocket() {

		// wait until both threads are started
		bluetoothService.mLatch = new CountDownLatch(2);
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();
		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();
		try {
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		PclService.PclLog.d(TAG, "SerialPortThread: manageConnectedSocket Threads running");
	}

	/** Socket disconnect management. */
	private void manageDisconnectedSocket() {

		if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
			bluetoothService.mIpTxThread.cancel();	
		}
		if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
			bluetoothService.mIpThread.cancel();	
		}
	}

	/** Cancels the thread. */
	void cancel() {
		PclService.PclLog.d(TAG, "SerialPortThread: Cancelling...");
		mThreadRunning = false;

		closeSerialPort();
		
		interrupt();
	}

	/** Close serial port. */
	public void closeSerialPort() {
		PclService.PclLog.w(TAG, "SerialPortThread: closeSerialPort");
		synchronized (mSerialPortLock) {
			if (mSerialPortDevice != null) {
				mSerialPortDevice.close();
				mSerialPortDevice = null;
			}
			mSerialPortCompanion = null;
			mFileDevice = null;
		}
		mSerialPortConnected = false;
	}

	/** {@inheritDoc}
	 * @see java.lang.Thread#run() 
	 */
	@Override
	public void run() {

		PclService.PclLog.d(TAG, "SerialPortThread: Started");

		mThreadRunning = true;

		// Search and Connect serial port
		while (mThreadRunning) {
			// Wait for a companion activation

			do {
				//wait appli has activated name
				mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();
				if (mActivatedCompanion == null){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (mThreadRunning && mActivatedCompanion == null);

			if (!mThreadRunning) {
				break;
			}

			PclService.PclLog.i(TAG, "SerialPortThread: Activated companion = " + mActivatedCompanion);

			Boolean isFind = false;
			while (true) {
				for (String device : bluetoothService.mPclUtil.getSerialPortDevices()) {
					if (	mActivatedCompanion.startsWith(device)) {
						mFileDevice = device;
						isFind = true;
						break;
					}
				}

				if (!isFind){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (!mThreadRunning || isFind) {
					break;
				}

			} 

			if (!mThreadRunning) {
				break;
			}

			PclService.PclLog.w(TAG, "SerialPortThread: Activated companion is plugged!");

			boolean connectionResult = false;
			// connect to serial port device
			connectionResult = connect();

			// if connection failed: retry after a delay
			if (!connectionResult) {
				PclService.PclLog.e(TAG, "SerialPortThread: connect failed!");

				try {
					sleep(1000);
					continue;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					PclService.PclLog.d(TAG, "SerialPortThread: Interrupted");
					break;
				}
			}
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// if connection succeeded: manage connected socket
			if (mThreadRunning) {
				manageConnectedSocket();
			} else {
				PclService.PclLog.d(TAG, "SerialPortThread: Cancelled");		
			}

			byte[] buffer = new byte[8192];

			while (mThreadRunning && mSerialPortConnected) {

				int size = 0;
				boolean readFailed = false;

				Arrays.fill(buffer, (byte) 0);
				try {
					size = mSerialPortDevice.getInputStream().available();
					if (size > 0) {
						size = mSerialPortDevice.getInputStream().read(buffer, 0, size);
						PclService.PclLog.d(TAG, "SerialPortThread: read %d bytes", size);
					} else {
						Thread.sleep(50);
					}
				} catch (IOException e) {
					PclService.PclLog.d(TAG, "SerialPortThread: read IOException (serial port closed)");
					readFailed = true;
				} catch (NullPointerException e) {
					PclService.PclLog.d(TAG, "SerialPortThread: read NullPointerException (serial port closed)");
					readFailed = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
					readFailed = true;
				}

				// serial port lost: release it and stop the IP threads
				if (readFailed) {
					closeSerialPort();
					manageDisconnectedSocket();
					continue;
				}

				// Pass the received bytes to the update handler
				if (size > 0) {
					Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, size, -1, buffer);
					bluetoothService.mUpdateHandler.dispatchMessage(msg);
				}
				
			} // while (mThreadRunning && mSerialPortConnected) 
			
			PclService.PclLog.w(TAG, "SerialPortThread: After Running && Connected");		
		}

		closeSerialPort();
		manageDisconnectedSocket();
		
		PclService.PclLog.d(TAG, "SerialPortThread: Ended");		
	}

	/**
	 * Write the given bytes to the serial port companion.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param byteCount
	 *            the number of bytes to write
	 */
	public void write(byte[] buffer, int byteCount) {
		synchronized (mSerialPortLock) {
			try {
				mSerialPortDevice.getOutputStream().write(buffer, 0, byteCount);
				PclService.PclLog.d(TAG, "SerialPortThread: write %d bytes", byteCount);
			} catch (IOException e) {
				PclService.PclLog.w(TAG, "SerialPortThread: write IOException (stream closed)");
			} catch (NullPointerException e) {
				PclService.PclLog.w(TAG, "SerialPortThread: write NullPointerException (stream closed)");
			}
		}
	}
}
