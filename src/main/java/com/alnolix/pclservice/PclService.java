package com.alnolix.pclservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/*
 *
 * The service the SDK starts and binds: it runs the terminal links of BluetoothService.
 *
 */

public class PclService extends BluetoothService {

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PclService getService() {
            return PclService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        PclLog.enabled = intent.getBooleanExtra("ENABLE_LOG", false);
        startLinks(intent);
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            PclLog.enabled = intent.getBooleanExtra("ENABLE_LOG", false);
        return super.onStartCommand(intent, flags, startId);
    }

    // Messages with the terminal, through the service's own client of the local IP end: type, 2-byte length, data
    private static final int MSG_SERIAL_NUMBER = 1;
    private static final int MSG_TRANSACTION = 2;
    private static final int MSG_BRIDGE = 3;        // bridge data; empty data closes the bridge
    private static final byte[] LINK_CLOSED = new byte[0];

    private final Object mPclLock = new Object();
    private Socket mPclSocket;
    private DataOutputStream mPclOut;
    private final BlockingQueue<byte[]> mPclReplies = new LinkedBlockingQueue<byte[]>();
    private volatile Socket mBridgeSocket;

    // A bridge that listens beyond this device: none here, the SDK's bridge is opened on loopback (addDynamicBridgeLocal)
    public void addDynamicBridge(int port, int type) {
    }

    // Opens the terminal's bridge to the local server on the loopback port (the caller opens it just after this call):
    // the server's bytes go to the terminal, the terminal's bridge bytes to the server
    public void addDynamicBridgeLocal(final int port, int type) {
        new Thread() {
            @Override
            public void run() {
                Socket socket = null;
                for (int i = 0; socket == null && i < 50; i++) {
                    try {
                        socket = new Socket("127.0.0.1", port);
                    } catch (IOException e) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e1) {
                            return;
                        }
                    }
                }
                if (socket == null)
                    return;
                mBridgeSocket = socket;
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = socket.getInputStream();
                    int numBytes;
                    while ((numBytes = in.read(buffer)) != -1)
                        send(MSG_BRIDGE, buffer, numBytes);
                    send(MSG_BRIDGE, buffer, 0);
                } catch (IOException e) {
                    // the bridge or the link closed
                }
                close(socket);
            }
        }.start();
    }

    public boolean getFullSerialNumber(byte[] serialNumber) {
        byte[] reply = call(MSG_SERIAL_NUMBER, new byte[0]);
        if (reply == null)
            return false;
        System.arraycopy(reply, 0, serialNumber, 0, Math.min(reply.length, serialNumber.length));
        return true;
    }

    // Runs a transaction with the command inData on the terminal application appNumber; the terminal's answer goes
    // into outData. Returns the answer's length, or -1 when the terminal can't be reached
    public int doTransactionEx(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] inData, byte[] outData) {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(request);
        try {
            for (String field : new String[] {transIn.getAmount(), transIn.getCurrencyCode(), transIn.getOperation(),
                    transIn.getTermNum(), transIn.getAuthorizationType(), transIn.getCtrlCheque(), transIn.getUserData1()})
                out.writeUTF(field);
            out.writeShort(appNumber);
            out.write(inData);
        } catch (IOException | NullPointerException e) {
            return -1;
        }
        byte[] reply = call(MSG_TRANSACTION, request.toByteArray());
        if (reply == null)
            return -1;
        int length = Math.min(reply.length, outData.length);
        System.arraycopy(reply, 0, outData, 0, length);
        return length;
    }

    // Sends one request to the terminal and waits for its answer; null when the link is down or drops
    private synchronized byte[] call(int type, byte[] data) {
        mPclReplies.clear();
        try {
            send(type, data, data.length);
            byte[] reply = mPclReplies.take();
            return reply == LINK_CLOSED ? null : reply;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    // Connects to the local IP end (127.0.0.1:5184) when not connected yet, then sends the message
    private void send(int type, byte[] data, int length) throws IOException {
        synchronized (mPclLock) {
            if (mPclOut == null) {
                Socket socket = new Socket("127.0.0.1", 5184);
                mPclSocket = socket;
                mPclOut = new DataOutputStream(socket.getOutputStream());
                new PclReaderThread(socket).start();
            }
            mPclOut.writeByte(type);
            mPclOut.writeShort(length);
            mPclOut.write(data, 0, length);
            mPclOut.flush();
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads the terminal's messages: answers go to the waiting call, bridge data to the local bridge
    private class PclReaderThread extends Thread {
        private final Socket mmSocket;

        PclReaderThread(Socket socket) {
            mmSocket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mmSocket.getInputStream());
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    if (type == MSG_BRIDGE)
                        toBridge(data);
                    else
                        mPclReplies.offer(data);
                }
            } catch (IOException e) {
                // the link to the terminal closed
            }
            synchronized (mPclLock) {
                if (mPclSocket == mmSocket) {
                    mPclSocket = null;
                    mPclOut = null;
                }
            }
            close(mmSocket);
            mPclReplies.offer(LINK_CLOSED);
        }

        private void toBridge(byte[] data) {
            Socket bridge = mBridgeSocket;
            if (bridge == null)
                return;
            try {
                if (data.length == 0)
                    bridge.shutdownOutput();
                else
                    bridge.getOutputStream().write(data);
            } catch (IOException e) {
                close(bridge);
            }
        }
    }

    // Status byte 0x10: the terminal link is up
    public boolean serverStatus(byte[] status) {
        status[0] = (byte) (mIpTxThread != null && mIpTxThread.isAlive() ? 0x10 : 0x00);
        return true;
    }

    public static class PclLog {
        static boolean enabled;

        public static void d(String tag, String msg) {
            if (enabled) Log.d(tag, msg);
        }

        public static void d(String tag, String format, Object... args) {
            if (enabled) Log.d(tag, String.format(format, args));
        }

        public static void i(String tag, String msg) {
            if (enabled) Log.i(tag, msg);
        }

        public static void w(String tag, String msg) {
            if (enabled) Log.w(tag, msg);
        }

        public static void e(String tag, String msg) {
            if (enabled) Log.e(tag, msg);
        }
    }
}
