// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.printer.Printer, which can't be had here.
// It reaches Bluetooth targets only ("BT:<address>", over the serial port profile): the add* calls queue ESC/POS bytes,
// sendData() writes them and reports the job as done to the receive listener from a worker thread. Other targets fail
// to connect with ERR_CONNECT.
package com.epson.epos2.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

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

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
    private ReceiveListener listener;
    private BluetoothSocket socket;

    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        String address = target.startsWith("BT:") ? target.substring(3) : "";
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException e) {
            socket = null;
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
    }

    public void disconnect() throws Epos2Exception {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        } finally {
            socket = null;
        }
    }

    public void beginTransaction() throws Epos2Exception {
    }

    public void endTransaction() throws Epos2Exception {
    }

    public PrinterStatusInfo getStatus() {
        PrinterStatusInfo status = new PrinterStatusInfo();
        status.connection = socket != null ? TRUE : FALSE;
        status.online = status.connection;
        return status;
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (socket == null) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        try {
            socket.getOutputStream().write(commands.toByteArray());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        commands.reset();
        final PrinterStatusInfo status = getStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPtrReceive(Printer.this, Epos2CallbackCode.CODE_SUCCESS, status, null);
            }
        }).start();
    }

    public void clearCommandBuffer() {
        commands.reset();
    }

    public void addTextAlign(int align) throws Epos2Exception {
        commands.write(new byte[]{0x1b, 'a', (byte) align}, 0, 3);
    }

    public void addText(String data) throws Epos2Exception {
        byte[] bytes = data.getBytes();
        commands.write(bytes, 0, bytes.length);
    }

    public void addCut(int type) throws Epos2Exception {
        commands.write(new byte[]{0x1d, 'V', 66, 0}, 0, 4);
    }
}
