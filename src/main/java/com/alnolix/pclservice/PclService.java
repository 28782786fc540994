package com.alnolix.pclservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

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

    // The terminal's bridges and serial number go through the vendor's PCL library, which the checkout doesn't hold
    public void addDynamicBridge(int port, int type) {
    }

    public void addDynamicBridgeLocal(int port, int type) {
    }

    public boolean getFullSerialNumber(byte[] serialNumber) {
        return false;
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
