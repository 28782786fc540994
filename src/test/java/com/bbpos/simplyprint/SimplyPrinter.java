package com.bbpos.simplyprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** A stand-in for the SimplyPrint printer (a device, which can't be had here): keeps the print blocks and answers as the controller expects. */
public class SimplyPrinter extends Thread {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final List<Integer> codes = new ArrayList<>();
    private final InputStream in;
    private final OutputStream out;

    SimplyPrinter(ShadowBluetoothSocket socket) {
        in = socket.getOutputStreamSink();
        out = socket.getInputStreamFeeder();
        setDaemon(true);
    }

    /** Bluetooth on, a printer of this name the one bonded device, listening on its serial port socket. */
    public static SimplyPrinter pair(String name, String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Robolectric gives every device the same socket
        SimplyPrinter printer = new SimplyPrinter(shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))));
        printer.start();
        // a controller left from an earlier test holds the link of that test's socket
        SimplyPrintController.instance = null;
        return printer;
    }

    /** What the printer printed so far, as text. */
    public String text() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (b == 0xCC) frame.write(in.read());
                else if (b == 0xAA) frame.reset();
                else if (b == 0xBB) handle(frame.toByteArray());
                else frame.write(b);
            }
        } catch (IOException ignored) {
        }
    }

    private void handle(byte[] f) throws IOException {
        synchronized (codes) {
            codes.add(f[0] & 0xFF);
        }
        if (f[0] == 0x52) {                                  // print settings: ready for chunk 1
            answer(89, 0x01, 0x80, 1);
        } else if (f[0] == 0x5E) {                           // a print block: model, 0x11, 0xE0, count, number, length
            int count = f[4 + 3], number = f[4 + 4], length = (f[4 + 5] & 0xFF) << 8 | f[4 + 6] & 0xFF;
            synchronized (printed) {
                printed.write(f, 4 + 7, length);
            }
            if (number < count) {
                answer(89, 0x01, 0x80, number + 1);
            } else {
                answer(95, 0x01, 0xE0, count, count, 0);     // all blocks received, status 0
                answer(91, 0x00);                            // printing done
            }
        }
    }

    private void answer(int code, int... data) throws IOException {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(code);
        f.write(0);
        f.write(data.length >> 8);
        f.write(data.length);
        for (int d : data) f.write(d);
        byte[] body = f.toByteArray();
        f.write(ChecksumUtil.checksum(body));
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(0xAA);
        for (byte b : f.toByteArray()) {
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) framed.write(0xCC);
            framed.write(b);
        }
        framed.write(0xBB);
        out.write(framed.toByteArray());
        out.flush();
    }
}
