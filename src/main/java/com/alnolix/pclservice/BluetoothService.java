package com.alnolix.pclservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alnolix.pclutilities.PclUtilities;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/*
 *
 * Holds the terminal link (Bluetooth, USB or serial port thread) and the local IP end (IpThread, IpTxThread):
 * bytes from the terminal (4944) are queued for the IP client, bytes from the IP client (4919) go to the terminal.
 *
 */

public abstract class BluetoothService extends Service {

    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final Object mBtSocketLock = new Object();
    static final Object mIpOutStreamLock = new Object();

    BluetoothAdapter mBtAdapter;
    String mBtRemoteAddress;
    boolean mBtConnected;
    PclUtilities mPclUtil;
    CountDownLatch mLatch;
    IpThread mIpThread;
    IpTxThread mIpTxThread;
    final BlockingQueue<byte[]> IpTxQueue = new LinkedBlockingQueue<byte[]>();

    private BluetoothThread mBtThread;
    private UsbThread mUsbThread;
    private SerialPortThread mSerialPortThread;

    final Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4944:      // from the terminal, to the IP client
                    IpTxQueue.offer(Arrays.copyOf((byte[]) msg.obj, msg.arg1));
                    break;
                case 4919:      // from the IP client, to the terminal
                    if (mBtThread != null)
                        mBtThread.write((byte[]) msg.obj, msg.arg1);
                    if (mUsbThread != null)
                        mUsbThread.write((byte[]) msg.obj, msg.arg1);
                    if (mSerialPortThread != null)
                        mSerialPortThread.write((byte[]) msg.obj, msg.arg1);
                    break;
            }
        }
    };

    // The activated companion, when it is a Bluetooth address
    String getBluetoothAddress() {
        String address = mPclUtil.getActivatedCompanion();
        return address != null && BluetoothAdapter.checkBluetoothAddress(address) ? address : null;
    }

    // Starts the terminal links once, with the pairing file the caller names
    void startLinks(Intent intent) {
        if (mPclUtil != null)
            return;
        String packageName = intent == null ? null : intent.getStringExtra("PACKAGE_NAME");
        String fileName = intent == null ? null : intent.getStringExtra("FILE_NAME");
        mPclUtil = new PclUtilities(this, packageName != null ? packageName : getPackageName(),
                fileName != null ? fileName : "pairing_addr.txt");
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            mBtThread = new BluetoothThread(this);
            mBtThread.start();
        }
        mUsbThread = new UsbThread(this);
        mUsbThread.start();
        mSerialPortThread = new SerialPortThread(this);
        mSerialPortThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLinks(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mBtThread != null)
            mBtThread.cancel();
        if (mUsbThread != null)
            mUsbThread.cancel();
        if (mSerialPortThread != null)
            mSerialPortThread.cancel();
        super.onDestroy();
    }

    // Sends the queued terminal bytes to the IP client; tells the state to listeners while the link is up
    class IpTxThread extends Thread {

        private final BlockingQueue<byte[]> mmQueue;
        private volatile boolean mmRunning = true;

        IpTxThread(BlockingQueue<byte[]> queue) {
            mmQueue = queue;
        }

        void cancel() {
            mmRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            mLatch.countDown();
            sendState("CONNECTED");
            while (mmRunning) {
                try {
                    byte[] bytes = mmQueue.take();
                    if (mIpThread != null)
                        mIpThread.write(bytes, bytes.length);
                } catch (InterruptedException e) {
                    break;
                }
            }
            sendState("DISCONNECTED");
        }

        private void sendState(String state) {
            sendBroadcast(new Intent("com.alnolix.pclservice.intent.action.STATE_CHANGED").putExtra("state", state));
        }
    }
}
