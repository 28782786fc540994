// A stand-in for the vendor's printer SDK class com.printer.sdk.PrinterInstance, which can't be had here.
// It reaches no printer: opening fails (message 102 to the handler), the status calls answer -1.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class PrinterInstance {
    private final Handler handler;

    private PrinterInstance(Handler handler) {
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(handler);
    }

    public boolean openConnection() {
        handler.sendEmptyMessage(102);
        return false;
    }

    public void closeConnection() {
    }

    public int getCurrentStatus() {
        return -1;
    }

    public void sendBytesData(byte[] data) {
    }

    public int getPrintingStatus(int timeoutMs) {
        return -1;
    }
}
