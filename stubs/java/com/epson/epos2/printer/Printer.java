// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.printer.Printer, which can't be had here.
// It has no transport: connect() and sendData() always fail with ERR_CONNECT; the add* calls are accepted and dropped.
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int UNKNOWN = -3;
    public static final int PARAM_DEFAULT = -2;

    public static final int ALIGN_CENTER = 1;
    public static final int CUT_FEED = 1;

    public static final int PAPER_OK = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;
    public static final int SWITCH_OFF = 0;
    public static final int SWITCH_ON = 1;

    public static final int NO_ERR = 0;
    public static final int MECHANICAL_ERR = 1;
    public static final int AUTOCUTTER_ERR = 2;
    public static final int UNRECOVER_ERR = 3;
    public static final int AUTORECOVER_ERR = 4;
    public static final int HEAD_OVERHEAT = 1;
    public static final int MOTOR_OVERHEAT = 2;
    public static final int BATTERY_OVERHEAT = 3;
    public static final int WRONG_PAPER = 4;

    public static final int BATTERY_LEVEL_0 = 0;
    public static final int BATTERY_LEVEL_1 = 1;

    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }

    public void disconnect() throws Epos2Exception {
    }

    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo();
    }

    public void sendData(int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }

    public void clearCommandBuffer() {
    }

    public void addTextAlign(int align) throws Epos2Exception {
    }

    public void addText(String data) throws Epos2Exception {
    }

    public void addCut(int type) throws Epos2Exception {
    }
}
