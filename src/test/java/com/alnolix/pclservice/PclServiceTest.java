/*
 * Starts PclService under Robolectric and checks that it bridges a Bluetooth terminal to a local
 * TCP client in both directions. startService stores connect mode 2 and a paired address, then
 * starts the service with the matching pairing file, so the service opens the shadow socket whose
 * streams the test keeps in terminal. connectLocal retries the TCP connect until the service is
 * listening, and read blocks until a given count of bytes has arrived. serverStatus fills a
 * one-byte array, so each check passes a fresh array and reads element 0.
 */
package com.alnolix.pclservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.alnolix.pclutilities.PclUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service bridges a Bluetooth terminal to the local IP end (127.0.0.1:5184), across a closed client and a dropped terminal. */
@RunWith(RobolectricTestRunner.class)
public class PclServiceTest {

    /**
     * Set by startService before each bridging test; the test writes to its input feeder as the
     * terminal would, and reads its output sink to see what the service sent.
     */
    private ShadowBluetoothSocket terminal;

    @Test
    public void bridgesTerminalAndLocalClient() throws Exception {
        ServiceController<PclService> service = startService();
        try (Socket client = connectLocal()) {
            byte[] status = new byte[1];
            service.get().serverStatus(status);
            // 0x10 is what the service reports while the bridge is up; linkLoss expects 0x00 once
            // the terminal has dropped.
            assertEquals(0x10, status[0]);

            client.getOutputStream().write(new byte[] {0x02, 0x41, 0x03});
            // The bytes must reach the terminal unchanged and in order; read waits until all three
            // are there.
            assertArrayEquals(new byte[] {0x02, 0x41, 0x03}, read(terminal.getOutputStreamSink(), 3));

            terminal.getInputStreamFeeder().write(new byte[] {0x06, 0x15});
            terminal.getInputStreamFeeder().flush();
            // The client's reads are bounded by the 5 s timeout set in connectLocal, so a bridge
            // that never forwards fails the test rather than hanging it.
            assertArrayEquals(new byte[] {0x06, 0x15}, read(client.getInputStream(), 2));
        } finally {
            // Runs in finally so a failed assertion still stops the service before the next test
            // starts one on the same port.
            service.destroy();
        }
    }

    /** The local client closes: the bridge takes the next client. The terminal drops: the local end closes and the status goes down. */
    @Test(timeout = 20000)
    public void linkLoss() throws Exception {
        ServiceController<PclService> service = startService();
        try (Socket client = connectLocal()) {
            client.getOutputStream().write(0x41);
            assertArrayEquals(new byte[] {0x41}, read(terminal.getOutputStreamSink(), 1));
        }
        // This second connect can only succeed if the service accepts a new client after the first
        // one closed.
        try (Socket client = connectLocal()) {
            client.getOutputStream().write(0x42);
            assertArrayEquals(new byte[] {0x42}, read(terminal.getOutputStreamSink(), 1));

            // Closing the feeder ends the terminal's input stream, which is how this test makes
            // the terminal drop.
            terminal.getInputStreamFeeder().close();
            // -1 means the service closed its side of the local socket; if it had stayed open, the
            // read would have thrown a timeout instead.
            assertEquals(-1, client.getInputStream().read());
            // Waits up to 5 s for the transmit thread to end, so the status read next reflects the
            // finished teardown.
            service.get().mIpTxThread.join(5000);
            byte[] status = new byte[1];
            service.get().serverStatus(status);
            assertEquals(0x00, status[0]);
        } finally {
            service.destroy();
        }
    }

    /** A transaction whose optional fields are left unset gets -1, not a crash. */
    @Test
    public void unsetTransactionFieldGivesMinusOne() {
        TransactionIn transIn = new TransactionIn();
        transIn.setAmount("1000");
        // The service is only built, never created or started, so doTransactionEx runs with no
        // terminal link; it is given an empty array and a 16-byte array.
        assertEquals(-1, Robolectric.buildService(PclService.class).get().doTransactionEx(transIn, new TransactionOut(), 0, new byte[0], new byte[16]));
    }

    // the terminal connects with the service record socket (connect mode 2), Robolectric's one socket; the service starts as CLICMPController starts it
    private ServiceController<PclService> startService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String address = "00:11:22:33:44:55";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // commit writes synchronously, so the mode is stored before the service reads it at start.
        context.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit().putInt("ConnectMode", 2).commit();
        BluetoothSocket btSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        terminal = shadowOf(btSocket);
        // Registers the address under the same package and file name that the intent carries
        // below, which lets the service find this terminal.
        new PclUtilities(context, context.getPackageName(), "pairing_addr.txt").ActivateCompanion(address);
        Intent intent = new Intent(context, PclService.class).putExtra("PACKAGE_NAME", context.getPackageName()).putExtra("FILE_NAME", "pairing_addr.txt");
        return Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
    }

    private static Socket connectLocal() throws Exception {
        // Up to 101 attempts, 100 ms apart, because the listening end may not be up yet when
        // startService returns.
        for (int i = 0; ; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", 5184), 1000);
                // With this timeout, a read with no data fails after 5 s instead of blocking
                // forever.
                socket.setSoTimeout(5000);
                return socket;
            } catch (java.io.IOException e) {
                // Each failed socket is closed before the next try; on the last failure (i ==
                // 100), the IOException is rethrown.
                socket.close();
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        // Loops because a single read may return fewer bytes than asked for.
        for (int got = 0; got < n; ) got += in.read(b, got, n - got);
        return b;
    }
}
