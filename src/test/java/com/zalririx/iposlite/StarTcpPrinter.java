package com.zalririx.iposlite;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A stand-in for a Star receipt printer on the LAN (a device, which can't be had here). It listens on loopback at the
 * first free port of StarIO's raw printer ports 9100-9109 (the port settings name the port), keeps every byte it is
 * sent, and answers StarIO's status request (a 0x00 ending what it was sent) with an online 9-byte automatic status
 * block holding the count of ETB marks (0x17) since the last counter clear (ESC RS E n).
 */
final class StarTcpPrinter implements Closeable {
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ServerSocket server;
    private int etbCount;

    StarTcpPrinter() throws IOException {
        ServerSocket bound = null;
        for (int port = 9100; bound == null && port <= 9109; port++) {
            try {
                bound = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            } catch (IOException busy) {
                if (port == 9109) throw busy;
            }
        }
        server = bound;
        Thread thread = new Thread(this::serve, "star-printer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The StarIO port settings that point at this printer. */
    String portSettings() {
        return String.valueOf(server.getLocalPort());
    }

    synchronized String text() {
        return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private void serve() {
        try {
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (take(buffer, n) && quiet(in)) {
                            out.write(status());
                            out.flush();
                        }
                    }
                } catch (IOException dropped) {
                    // the app closed the port; wait for the next one
                }
            }
        } catch (Exception closed) {
            // close() ends the printer
        }
    }

    /**
     * Keeps a chunk and reads StarIO's control tokens at its end (ETB, status request 0x00, ESC GS ETX n1 n2 n3,
     * ESC RS E n, ESC * r B). True when the chunk ends in a status request.
     */
    private synchronized boolean take(byte[] data, int n) {
        received.write(data, 0, n);
        boolean[] tokens = new boolean[n + 1];
        tokens[n] = true;
        int from = n;
        for (int k = n - 1; k >= 0; k--) {
            int length = tokenLength(data, k, n);
            tokens[k] = length > 0 && tokens[k + length];
            if (tokens[k]) from = k;
        }
        boolean request = false;
        for (int k = from; k < n; k += tokenLength(data, k, n)) {
            request = data[k] == 0;
            if (data[k] == 0x17) etbCount++;
            if (data[k] == 0x1b && data[k + 1] == 0x1e) etbCount = 0;
        }
        return request;
    }

    private static int tokenLength(byte[] d, int k, int n) {
        if (d[k] == 0 || d[k] == 0x17) return 1;
        if (d[k] != 0x1b || k + 3 >= n) return 0;
        if (d[k + 1] == 0x1d && d[k + 2] == 0x03) return k + 6 <= n ? 6 : 0;
        if (d[k + 1] == 0x1e && d[k + 2] == 'E') return 4;
        return d[k + 1] == '*' && d[k + 2] == 'r' && d[k + 3] == 'B' ? 4 : 0;
    }

    /** A status request is the last thing sent before StarIO waits for the answer. */
    private static boolean quiet(InputStream in) throws IOException {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return in.available() == 0;
    }

    private synchronized byte[] status() {
        int c = etbCount & 0x1f;
        byte etb = (byte) (((c & 0x18) << 2) | ((c & 0x07) << 1));
        return new byte[]{0x23, 0x06, 0, 0, 0, 0, 0, etb, 0};
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
