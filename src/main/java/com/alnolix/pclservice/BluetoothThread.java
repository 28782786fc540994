/*
 * Keeps a Bluetooth RFCOMM link to the terminal whose address the service supplies, reconnecting
 * after growing delays, and bridges it to a local TCP side. run() waits for an address and calls
 * connect(). On success it starts IpThread and the service's IpTxThread through
 * manageConnectedSocket(), then reads the socket and passes each chunk to the service's update
 * handler. When a read ends or fails, closeBtStreams() and manageDisconnectedSocket() tear down
 * both sides and the outer loop reconnects. write() and cancel() run on other threads and share
 * the streams and socket under BluetoothService.mBtSocketLock, and the connect mode that worked is
 * kept in shared preferences across runs.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/*
 *
 * Connects to the configured Bluetooth terminal and listens to its input stream.
 * Received data is dispatched to the service handler.
 *
 */

class BluetoothThread extends Thread {

    /**
     * Owning service; this thread reads and writes its mBtConnected, mIpThread, mIpTxThread and
     * mLatch fields.
     */
    private final BluetoothService bluetoothService;

    // Bluetooth socket and streams
    private BluetoothDevice mmBtDevice;
    private BluetoothSocket mmBtSocket;
    /**
     * True when mmBtSocket is closed or not yet created; closeBtSocket() checks it so a socket is
     * closed at most once, and connect() clears it when it creates a socket.
     */
    private boolean mmBtSocketClosed = true;
    private InputStream mmBtInStream;           // reads from the terminal
    private OutputStream mmBtOutStream;         // writes to the terminal

    // Flags
    private boolean mmBtRunning;
    /**
     * Which socket kind to try: 0 tries both in turn, 1 only the reflective insecure socket, 2
     * only the service-record socket; loaded from and saved to shared preferences.
     */
    int mmConnectMode = 0;
    /**
     * Consecutive failed connect() calls, capped at 3, used as the exponent of the retry delay in
     * run().
     */
    private int mmBtConnectionErrors;


    BluetoothThread(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    /**
     * Closes a socket without throwing; null is ignored. On API 17 and later it first runs
     * cleanCloseFix(), and each step logs its own failure so the plain close() still runs if the
     * reflective part fails.
     */
    private static void cleanClose(BluetoothSocket btSocket) {
        if (btSocket == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                cleanCloseFix(btSocket);        // fixes (hidden) BluetoothSocket bug in API >= 17
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception during BluetoothSocket close bug fix: " + e.toString());
            }
        }
        try {
            btSocket.close();
        } catch (Exception e) {
            PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception during BluetoothSocket close: " + e.toString());
        }
    }

    /**
     * Reads the socket's private mSocket and mPfd fields by reflection, shuts down and closes each
     * one that is present, then sets that field to null. It holds the socket's own monitor while
     * the fields change. A missing field is only logged, while an IOException from closing an
     * inner object propagates to cleanClose(), which logs it.
     */
    private static void cleanCloseFix(BluetoothSocket btSocket) throws IOException {
        synchronized(btSocket) {
            Field mSocketField = null;
            LocalSocket mSocket = null;
            try {
                mSocketField = btSocket.getClass().getDeclaredField("mSocket");
                mSocketField.setAccessible(true);
                mSocket = (LocalSocket) mSocketField.get(btSocket);
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception getting mSocket in cleanCloseFix(): " + e.toString());
            }
            if (mSocket != null) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
                try {
                    mSocketField.set(btSocket, null);
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception setting mSocket = null in cleanCloseFix(): " + e.toString());
                }
            }
            Field mPfdField = null;
            ParcelFileDescriptor mPfd = null;
            try {
                mPfdField = btSocket.getClass().getDeclaredField("mPfd");
                mPfdField.setAccessible(true);
                mPfd = (ParcelFileDescriptor) mPfdField.get(btSocket);
            } catch (Exception e) {
                PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception getting mPfd in cleanCloseFix(): " + e.toString());
            }
            if (mPfd != null) {
                mPfd.close();
                try {
                    mPfdField.set(btSocket, null);
                } catch (Exception e) {
                    PclService.PclLog.e("PCLSERVICELIB_2.2.01", "Exception setting mPfd = null in cleanCloseFix(): " + e.toString());
                }
            }
        }
    }

    private void closeBtSocket() {
        synchronized (BluetoothService.mBtSocketLock) {
            // Skips a missing or already closed socket, so the several teardown paths can all call
            // this.
            if (mmBtSocket!= null && !mmBtSocketClosed) {
                cleanClose(mmBtSocket);
                mmBtSocketClosed = true;
            }
        }
    }

    /**
     * Tears the link down in order: input stream, output stream, then socket. It clears
     * mBtConnected last, and that flag is what makes run()'s read loop exit.
     */
    private void closeBtStreams() {
        // closeInStream() uses same lock as closeBtStreams()
        closeInStream();
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // With the stream nulled, write() drops data instead of writing to a closed
                // stream.
                mmBtOutStream = null;
            }
        }
        closeBtSocket();
        bluetoothService.mBtConnected = false;
    }

    /**
     * Tries at most two socket kinds and returns whether one connected, also leaving the result in
     * mBtConnected. Example with mode 0: the insecure socket is tried first, and a success sets
     * and saves mode 1. If it fails, a service-record socket is tried after one second, and a
     * success saves mode 2. With mode 1 a failed insecure connect ends the call, and with mode 2
     * the first block is skipped.
     */
    private boolean connect() {
        Method mMethod;
        bluetoothService.mBtConnected = false;
        if (mmConnectMode != 2) {
            try {
                // createInsecureRfcommSocket is reached by reflection and called with the argument
                // 7. If the lookup or the call fails, a saved mode is reset to 0 so the
                // service-record path below is tried as well.
                mMethod = mmBtDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
                try {
                    mmBtSocket = (BluetoothSocket) mMethod.invoke(mmBtDevice, 7);
                    mmBtSocketClosed = false;
                } catch (Exception e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to create socket(1)");
                    e.printStackTrace();
                    if (mmConnectMode != 0) {
                        mmConnectMode = 0;
                        writeConnectMode(mmConnectMode);
                    }
                }
            } catch (Exception e) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to get method(1)");
                e.printStackTrace();
                if (mmConnectMode != 0) {
                    mmConnectMode = 0;
                    writeConnectMode(mmConnectMode);
                }
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Trying to connect(1)");
                // Blocking connection
                try {
                    // Blocks until connected or failed; only a success from mode 0 records mode 1,
                    // so a mode already saved is kept.
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 1;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection failed(1)");
                    closeBtSocket();
                }
            }
        }
        // Runs when nothing connected yet and the mode is not 1; this includes mode 2, where the
        // first path was skipped.
        if (mmConnectMode != 1 && !bluetoothService.mBtConnected) {
            try {
                // One-second pause between the two attempts. An interrupt here restores the
                // interrupt flag and returns false, so run()'s next sleep throws at once and its
                // loop ends.
                sleep(1000);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Interrupted");
                return false;
            }
            try {
                // Marked open before creation so that closeBtSocket() closes the new socket if
                // connect() fails.
                mmBtSocketClosed = false;
                mmBtSocket = mmBtDevice.createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Failed to create socket(2)");
            }
            if (mmBtSocket != null) {
                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Trying to connect(2)");
                // Blocking connection
                try {
                    mmBtSocket.connect();
                    bluetoothService.mBtConnected = true;
                    if (mmConnectMode == 0) {
                        mmConnectMode = 2;
                        writeConnectMode(mmConnectMode);
                    }
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection failed(2)");
                    closeBtSocket();
                }
            }
        }
        if (bluetoothService.mBtConnected)
            PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Connection succeeded");
        return bluetoothService.mBtConnected;
    }

    // Used to add threads for tcp connections
    private void manageConnectedSocket() {
        // A new latch is made for each connection, since a latch cannot be reset; await() below
        // returns only after two countDown() calls, and IpThread makes one after its bind attempt
        // whether it succeeds or fails.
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
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "manageConnectedSocket Threads running");
    }

    /**
     * Cancels only IP threads that exist and are still alive, so this can run after every
     * disconnect and again at the end of run().
     */
    private void manageDisconnectedSocket() {
        // Cancel Ip threads
        if (bluetoothService.mIpTxThread != null && bluetoothService.mIpTxThread.isAlive()) {
            bluetoothService.mIpTxThread.cancel();
        }
        if (bluetoothService.mIpThread != null && bluetoothService.mIpThread.isAlive()) {
            bluetoothService.mIpThread.cancel();
        }
    }

    /**
     * Connect mode from the private preference file, 0 when none is stored.
     */
    private int readConnectMode() {
        SharedPreferences sessionPrefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        return sessionPrefs.getInt("ConnectMode", 0);
    }

    private void writeConnectMode(int connectMode) {
        SharedPreferences sessionPrefs = bluetoothService.getApplicationContext().getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionPrefs.edit();
        editor.putInt("ConnectMode", connectMode);
        // commit() writes synchronously, so the new mode is stored before the connection attempt
        // continues.
        editor.commit();
    }

    /**
     * Called from another thread. Clearing mmBtRunning stops both loops in run(), closing the
     * streams and socket makes a blocked read fail, and interrupt() wakes any sleep.
     */
    void cancel() {
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Cancelling...");
        mmBtRunning = false;
        closeBtStreams();
        interrupt();
    }

    /**
     * Closes the input stream under the socket lock but keeps the reference; run() then gets an
     * IOException or -1 from read() and treats it as a disconnect.
     */
    public void closeInStream() {
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtInStream != null) {
                try {
                    mmBtInStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        int numBytes; // bytes returned from read()
        String err = null;
        Message msg;

        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Started");

        // Discovery is cancelled before connecting, since an ongoing discovery slows Bluetooth
        // connections.
        bluetoothService.mBtAdapter.cancelDiscovery();
        mmBtRunning = true;
        // Reloads the mode that worked last time so connect() can skip a path that failed before.
        mmConnectMode = readConnectMode();
        mmBtConnectionErrors  = 0;

        // Keep trying to connect to the bluetooth device, waiting longer after each failure.
        while (mmBtRunning) {
            bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress();
            if (bluetoothService.mBtRemoteAddress == null) {
                // Polls every second until an address is configured or cancel() clears
                // mmBtRunning; an interrupt only ends the current sleep.
                do {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: No terminal configured!");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (mmBtRunning && ((bluetoothService.mBtRemoteAddress = bluetoothService.getBluetoothAddress()) == null));
            }
            if (!mmBtRunning)
                break;
            mmBtDevice = bluetoothService.mBtAdapter.getRemoteDevice(bluetoothService.mBtRemoteAddress);

            if (connect()) {
                // Do work to manage the connection (in a separate thread)
                mmBtConnectionErrors = 0;
                // cancel() may have run while connect() blocked, so the connection is used only if
                // the thread is still running.
                if (mmBtRunning) {
                    try {
                        mmBtInStream = mmBtSocket.getInputStream();
                        mmBtOutStream = mmBtSocket.getOutputStream();
                    } catch (IOException ignored) {
                    }
                    // Starts the IP threads and blocks until they signal, before any Bluetooth
                    // data is read.
                    manageConnectedSocket();
                } else {
                    err = "BtThread: Cancelled";
                }

                // Keep listening to the InputStream while connected
                while (true) {
                    if (err != null) {
                        PclService.PclLog.d("PCLSERVICELIB_2.2.01", err);
                        err = null;
                    }
                    if (!mmBtRunning || !bluetoothService.mBtConnected)
                        break;
                    try {
                        // A new buffer for every read, because it is handed to the handler as the
                        // message object and must not be overwritten by the next read.
                        byte[] mmBuffer = new byte[8192];
                        if (mmBtInStream != null) {
                            try {
                                numBytes = mmBtInStream.read(mmBuffer);
                            } catch (IOException e) {
                                PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: read IOException (stream closed)");
                                numBytes = -1;
                            }
                        } else {
                            numBytes = -1;
                        }
                        // End of stream or a read error: close the Bluetooth side, cancel the IP
                        // threads and wait two seconds before the outer loop reconnects.
                        if (numBytes == -1) {
                            PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: read returns -1 (end stream)");
                            closeBtStreams();
                            manageDisconnectedSocket();
                            sleep(2000);
                        } else {
                            // Send the obtained bytes to the service handler
                            msg = bluetoothService.mUpdateHandler.obtainMessage(4944, numBytes, -1, mmBuffer);
                            // dispatchMessage() runs the handler on this thread at once rather
                            // than queueing, so each chunk is handled before the next read.
                            bluetoothService.mUpdateHandler.dispatchMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        err = "BtThread: interrupted";
                    }
                }
            } else {
                try {
                    // Waits 2^errors seconds: 1, 2, 4, then 8 for every later failure, since the
                    // count stops at 3.
                    sleep((long)(Math.pow(2.0, mmBtConnectionErrors) * 1000.0));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Interrupted");
                    break;
                }
                if (mmBtConnectionErrors < 3)
                    ++mmBtConnectionErrors;
            }
        }
        // Reached on cancel or interrupt; tears down both the Bluetooth and the IP sides.
        closeBtStreams();
        manageDisconnectedSocket();
        PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: Ended");
    }

    // Send data to the remote device
    public void write(byte[] bytes, int len) {
        // Shares the lock with closeBtStreams(), so a write never overlaps the stream being closed
        // and nulled; with no stream the data is dropped.
        synchronized (BluetoothService.mBtSocketLock) {
            if (mmBtOutStream != null) {
                try {
                    mmBtOutStream.write(bytes, 0, len);
                } catch (IOException e) {
                    PclService.PclLog.d("PCLSERVICELIB_2.2.01", "BtThread: write IOException (stream closed)");
                }
            }
        }
    }

}
