/*
 * Runs a background thread that bridges a USB serial companion to the service's IP threads. run()
 * polls once a second until the utilities report an activated companion and a permitted USB device
 * maps to an activated companion. connect() then opens the device and serial port, and
 * manageConnectedSocket() starts the IP threads and waits until both count down the latch. Reads
 * loop with a 100 ms timeout and each non-empty buffer is dispatched to the service handler, while
 * write() sends outgoing bytes under the shared port lock. A broadcast receiver tracks attach and
 * detach events; a detach of the current companion closes the port and cancels the IP threads, so
 * the outer loop starts over.
 */
package com.alnolix.pclservice;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.alnolix.pclutilities.PclUtilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

class UsbThread extends Thread {
	// Debugging
	private static final String TAG = "PCLSERVICELIB_2.2.01";

	/**
	 * Used as a filter action; on receipt the receiver only logs the permission result and wakes
	 * one waiter on mSyncObject.
	 */
	private static final String ACTION_USB_PERMISSION = "com.alnolix.pclservice.USB_PERMISSION";

	private String mActivatedCompanion;
	private UsbManager mUsbManager = null;
	private UsbSerialPort mUsbSerialPort;
	private PclUtilities.UsbCompanion mUsbCompanion = null;
	private UsbDeviceConnection mUsbDeviceConnection = null;
	/**
	 * Volatile because cancel() clears it from another thread while run() checks it in every loop.
	 */
	private volatile boolean mThreadRunning;
	/**
	 * Set by connect() on success and cleared by closeUsbSerialPort(); the read loop stops as soon
	 * as it becomes false.
	 */
	private volatile boolean mUsbConnected;
	private Object mSyncObject = new Object();
	/**
	 * Static lock shared by write() and closeUsbSerialPort(), so a write and a close do not
	 * interleave on the same port.
	 */
	static final Object mUsbSerialPortLock = new Object();

	private final BluetoothService bluetoothService;

	// Listens for USB permission results and device attach/detach events
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Both attach actions, the service-specific one and the platform one, are handled the same
		// way: a companion is looked up only when none is held. Detach acts only when the detached
		// device equals the held companion's device.
		@TargetApi(12)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						PclService.PclLog.i(TAG, "UsbThread: Permission granted for device\n" + usbDevice);
					} else {
						PclService.PclLog.w(TAG, "UsbThread: Permission refused for device\n" + usbDevice);
					}

					// Wake up any waiter on the sync object
					synchronized (mSyncObject) {
						mSyncObject.notify();
					}
				}
			} else if ("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED".equals(action)) {
					synchronized (this) {
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (usbDevice != null) {
							PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + usbDevice);
							if (mUsbCompanion == null) {
								mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					synchronized (this) {
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (usbDevice != null) {
							PclService.PclLog.i(TAG, "UsbThread: Device attached\n" + usbDevice);
							if (mUsbCompanion == null) {
								mUsbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
							}
						}
					}
				} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					synchronized (this) {
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (usbDevice != null) {
							PclService.PclLog.w(TAG, "UsbThread: Device detached\n" + usbDevice);
							if (mUsbCompanion != null) {
								// Closing the port first makes mUsbConnected false so the read
								// loop in run() ends, then the IP threads are cancelled, and
								// clearing the companion lets the next attach set a new one.
								if (usbDevice.equals(mUsbCompanion.getUsbDevice())) {
									closeUsbSerialPort();
									manageDisconnectedSocket();
									mUsbCompanion = null;
								}
							}
						}
					}
				}

			}

	};

	@TargetApi(12)
	public UsbThread(BluetoothService service) {
		// UsbManager exists from API level 12; on older systems or without the service nothing is
		// registered and mUsbManager stays null.
		bluetoothService = service;

		// Check USB compatibility
		if (Build.VERSION.SDK_INT >= 12) {
			mUsbManager = (UsbManager) bluetoothService.getSystemService(Context.USB_SERVICE);

			if (mUsbManager != null) {

				PendingIntent.getBroadcast(bluetoothService, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

				// Register the BroadcastReceiver for USB
				final IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
				usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				usbFilter.addAction("com.alnolix.pclservice.ACTION_USB_DEVICE_ATTACHED");
				// The receiver stays registered from construction until run() finishes, where it
				// is unregistered.
				bluetoothService.registerReceiver(mUsbReceiver, usbFilter);
			}
		}
	}

	/**
	 * Each failing step logs and returns false, and run() sleeps one second and retries from the
	 * start of its outer loop.
	 */
	private boolean connect() {

		mUsbConnected = false;

		// Find an activated companion
		UsbDevice usbDevice = null;
		for (PclUtilities.UsbCompanion usbCompanion : bluetoothService.mPclUtil.getUsbCompanions()) {
			if (usbCompanion.isActivated()) {
				usbDevice = usbCompanion.getUsbDevice();
				// Takes the first activated companion and overwrites any companion the receiver
				// set earlier.
				mUsbCompanion = usbCompanion;
				break;
			}
		}

		if ((usbDevice != null)) {
			PclService.PclLog.d(TAG, "UsbThread: connect to " + mUsbCompanion.getName());

			if ((mUsbManager.hasPermission(usbDevice))) {

				mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);

				if (mUsbDeviceConnection != null) {

					mUsbSerialPort = bluetoothService.mPclUtil.getUsbSerialPort(usbDevice);

					if (mUsbSerialPort != null) {

						try {
							mUsbSerialPort.open(mUsbDeviceConnection);

						} catch (IOException e) {
							// The device connection opened above is closed here, before the
							// next attempt opens a new one.
							mUsbDeviceConnection.close();
							return false;
						}

						mUsbConnected = true;
						return true;

					} else {
						PclService.PclLog.e(TAG, "UsbThread: connect getUsbSerialPort returns null!");
					}
				} else {
					PclService.PclLog.e(TAG, "UsbThread: connect openDevice returns null!");
				}
			} else {
				PclService.PclLog.e(TAG, "UsbThread: connect hasPermission returns false!");
			}
		} else {
			PclService.PclLog.e(TAG, "UsbThread: connect device is null!");
		}
		return false;
	}

	/**
	 * The count of 2 matches the two threads started, so await() returns only after each has
	 * counted down; an interrupt prints the trace and continues anyway.
	 */
	private void manageConnectedSocket() {
		// Create counters to synchronize the two new threads
		bluetoothService.mLatch = new CountDownLatch(2);

		// Start the thread to manage the USB connection and perform
		// transmissions
		bluetoothService.mIpThread = new IpThread(bluetoothService);
		bluetoothService.mIpThread.start();

		bluetoothService.mIpTxThread = bluetoothService.new IpTxThread(bluetoothService.IpTxQueue);
		bluetoothService.mIpTxThread.start();

		try {
			bluetoothService.mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		PclService.PclLog.d(TAG, "UsbThread: manageConnectedSocket Threads running");
	}


	/**
	 * The null and isAlive checks let this run more than once, as it does on detach and again at
	 * the end of run().
	 */
	private void manageDisconnectedSocket() {
		// Cancel the IP threads that are still running
		if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive())
			bluetoothService.mIpTxThread.cancel();

		if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive())
			bluetoothService.mIpThread.cancel();
	}

	/**
	 * Clearing the flag first makes every loop exit at its next check, closing the port ends the
	 * read loop, and the interrupt cuts a pending sleep short.
	 */
	void cancel() {
		PclService.PclLog.d(TAG, "UsbThread: Cancelling...");
		mThreadRunning = false;
		closeUsbSerialPort();
		interrupt();
	}

	public void closeUsbSerialPort() {

		PclService.PclLog.w(TAG, "UsbThread: closeUsbSerialPort");

		synchronized (mUsbSerialPortLock) {
			if (mUsbSerialPort != null) {
				try {
					mUsbSerialPort.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				mUsbSerialPort = null;
			}
		}

		if (mUsbDeviceConnection != null) {
			mUsbDeviceConnection.close();
		}

		// Cleared last, after both the port and the connection are closed.
		mUsbConnected = false;
	}

	@Override
	public void run() {
		PclService.PclLog.d(TAG, "UsbThread: Started");

		Boolean mFound = false;
		mThreadRunning = true;

		byte[] buffer;
		int at_buffer;

		// Each pass of this loop is one connection session: wait for a companion, wait for its
		// device, connect, then read until disconnected.
		while (mThreadRunning) {
			while (true) {

				// If this returns null three times before a name, the thread sleeps about three
				// seconds before going on.
				mActivatedCompanion = bluetoothService.mPclUtil.getActivatedCompanion();

				if (mActivatedCompanion == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (!mThreadRunning || mActivatedCompanion != null) {
					break;
				}
			}

			if (!mThreadRunning) {
				break;
			}

			PclService.PclLog.i(TAG, "UsbThread: Activated companion = " + mActivatedCompanion);

			mFound = false;
			while (true) {

				PclService.PclLog.w(TAG, "UsbThread: getUsbDevices");
				// A device counts only if permission is already granted; mFound stays true once
				// any permitted device maps to an activated companion.
				for (UsbDevice usbDevice : bluetoothService.mPclUtil.getUsbDevices()) {
					if ((mUsbManager.hasPermission(usbDevice))) {
						PclService.PclLog.w(TAG, "UsbThread: getUsbCompanion");
						PclUtilities.UsbCompanion usbCompanion = bluetoothService.mPclUtil.getUsbCompanion(usbDevice);
						if (usbCompanion != null && usbCompanion.isActivated()) {
							mFound = true;
						}
					}
				}

				if (!mFound) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (!mThreadRunning || mFound) {
					break;
				}

			}

			if (!mThreadRunning) {
				break;
			}

			PclService.PclLog.w(TAG, "UsbThread: Activated companion is plugged!");

			if (!connect()) {
				PclService.PclLog.e(TAG, "UsbThread: connect failed!");
				try {
					sleep(1000);
					// continue restarts the outer loop, so both waits run again before the next
					// attempt.
					continue;
				} catch (InterruptedException e) {
					// Restore interrupt status
					Thread.currentThread().interrupt();
					PclService.PclLog.d(TAG, "UsbThread: Interrupted");
					break;
				}
			}

			if (mThreadRunning) {
				manageConnectedSocket();
			} else {
				PclService.PclLog.d(TAG, "UsbThread: Cancelled");
			}


			while (mThreadRunning && mUsbConnected) {

				at_buffer = -1;
				// A fresh array each pass, because the previous one was handed off in a message.
				buffer = new byte[8192];

				// Read buffer
				try {
					UsbSerialPort usbSerialPort = mUsbSerialPort;
					if (usbSerialPort != null) {
						// read returns the byte count, 0 on a 100 ms timeout; at_buffer stays -1
						// when no port is open.
						at_buffer = usbSerialPort.read(buffer, 100);
					}
				} catch (IOException e) {
					PclService.PclLog.d(TAG, "UsbThread: read IOException (serial port closed)");
					// Closing clears mUsbConnected, which ends this loop after the current pass.
					closeUsbSerialPort();
					manageDisconnectedSocket();
				}

				// Send to Ip layer
				if (at_buffer > 0) {
					// The message carries code 4944, the byte count as arg1, -1 as arg2 and the
					// buffer as obj; dispatchMessage runs the handler directly on this thread
					// instead of queueing it.
					Message msg = bluetoothService.mUpdateHandler.obtainMessage(4944, at_buffer, -1, buffer);
					bluetoothService.mUpdateHandler.dispatchMessage(msg);
				}
			}

			PclService.PclLog.w(TAG, "UsbThread: After Running && Connected");
		}

		// Cleanup after the outer loop: port closed, IP threads cancelled, receiver unregistered.
		closeUsbSerialPort();

		manageDisconnectedSocket();

		bluetoothService.unregisterReceiver(mUsbReceiver);

		PclService.PclLog.d(TAG, "UsbThread: Ended");
	}

	public void write(byte[] b, int length) {

		// Copies the first length bytes, so length must not exceed b.length.
		byte[] at_buffer = new byte[length];
		for (int mCounter = 0; mCounter < length; mCounter++) {
			at_buffer[mCounter] = b[mCounter];
		}

		synchronized (mUsbSerialPortLock) {
			if (mUsbSerialPort != null) {
				int i = 0;
				while (true) {
					try {
						// Send only the bytes not yet written
						byte[] remaining = Arrays.copyOfRange(at_buffer, i, length);
						i += mUsbSerialPort.write(remaining, 100);
						if (i >= length)
							break;
					} catch (IOException e) {
						// On an error the rest of the data is dropped without notice to the
						// caller.
						PclService.PclLog.w(TAG, "UsbThread: write IOException (stream closed)");
						break;
					}
				}
			}
		}
	}


}
