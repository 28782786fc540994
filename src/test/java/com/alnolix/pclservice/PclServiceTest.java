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

/** Job D3: the service bridges a Bluetooth terminal to the local IP end (127.0.0.1:5184). */
@RunWith(RobolectricTestRunner.class)
public class PclServiceTest {

    @Test
    public void bridgesTerminalAndLocalClient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String address = "00:11:22:33:44:55";
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the terminal connects with the service record socket (connect mode 2), Robolectric's one socket
        context.getSharedPreferences("com.alnolix.pclservicelib.PREFERENCE_FILE", Context.MODE_PRIVATE).edit().putInt("ConnectMode", 2).commit();
        BluetoothSocket btSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
        ShadowBluetoothSocket terminal = shadowOf(btSocket);

        // as CLICMPController starts it
        new PclUtilities(context, context.getPackageName(), "pairing_addr.txt").ActivateCompanion(address);
        Intent intent = new Intent(context, PclService.class).putExtra("PACKAGE_NAME", context.getPackageName()).putExtra("FILE_NAME", "pairing_addr.txt");
        ServiceController<PclService> service = Robolectric.buildService(PclService.class, intent).create().startCommand(0, 1);
        try (Socket client = connectLocal()) {
            byte[] status = new byte[1];
            service.get().serverStatus(status);
            assertEquals(0x10, status[0]);

            client.getOutputStream().write(new byte[] {0x02, 0x41, 0x03});
            assertArrayEquals(new byte[] {0x02, 0x41, 0x03}, read(terminal.getOutputStreamSink(), 3));

            terminal.getInputStreamFeeder().write(new byte[] {0x06, 0x15});
            terminal.getInputStreamFeeder().flush();
            assertArrayEquals(new byte[] {0x06, 0x15}, read(client.getInputStream(), 2));
        } finally {
            service.destroy();
        }
    }

    private static Socket connectLocal() throws Exception {
        for (int i = 0; ; i++) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", 5184), 1000);
                socket.setSoTimeout(5000);
                return socket;
            } catch (java.io.IOException e) {
                socket.close();
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) got += in.read(b, got, n - got);
        return b;
    }
}
