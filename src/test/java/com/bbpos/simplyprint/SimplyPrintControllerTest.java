/*
 * Drives SimplyPrintController under Robolectric against a Bluetooth printer played by the shadow
 * RFCOMM socket of a named device. The printer side is either a SimplyPrinter built on that
 * socket, whose printed bytes and codes are checked afterwards, or the socket's input feeder
 * written to directly. recorder builds a proxy listener that appends each callback as its name
 * plus its arguments to a synchronized list. await polls that list while idling the main looper,
 * so callbacks delivered there are seen.
 */
package com.bbpos.simplyprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Scan, connect and print on a Bluetooth receipt printer; bad frames and a dropped link. */
@RunWith(RobolectricTestRunner.class)
public class SimplyPrintControllerTest {

    @Test
    public void scanConnectPrint() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("SimplyPrint-4466");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(other).setName("Headset");
        // Both devices are bonded; only the one whose name matches "SimplyPrint" may appear in the
        // scan result.
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(java.util.Arrays.asList(device, other)));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        SimplyPrinter printer = new SimplyPrinter(shadowOf(socket));
        printer.start();

        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        SimplyPrintController controller = SimplyPrintController.getInstance(RuntimeEnvironment.getApplication(), recorder(events));

        controller.startBTScan(new String[] {"SimplyPrint"}, 5000);
        // Runs pending main-looper work so the scan result is recorded before events.get(0) is
        // read.
        ShadowLooper.idleMainLooper();
        // The device prints in the argument list with only the last two bytes of its address
        // visible, which is the form this string matches.
        assertEquals("onBTReturnScanResults[[XX:XX:XX:XX:44:66]]", events.get(0));
        controller.stopBTScan();

        controller.connectBT(device);
        await(events, "onBTConnected[XX:XX:XX:XX:44:66]");

        byte[] data = new byte[2500];
        // The repeating A to Z pattern makes any dropped, repeated or reordered byte change the
        // printed output.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ('A' + i % 26);
        controller.sendPrintData(data);
        await(events, "onReturnPrintResult[SUCCESS]");
        assertArrayEquals(data, printer.printed.toByteArray());
        // For this data, the printer must see one 0x52 command followed by three 0x5E commands, in
        // that order.
        assertEquals(java.util.Arrays.asList(0x52, 0x5E, 0x5E, 0x5E), printer.codes);
        controller.disconnectBT();
    }

    /** The frame rules on the way in: escaped marker bytes are data, frames failing the checksum or too short are dropped. */
    @Test
    public void framesFromThePrinter() throws Exception {
        // the frame checksum is CRC-8 (polynomial 0x07): its check value over "123456789" is 0xF4
        assertEquals((byte) 0xF4, ChecksumUtil.checksum("123456789".getBytes("US-ASCII")));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("SimplyPrint-4466");
        OutputStream printer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        SimplyPrintController controller = SimplyPrintController.getInstance(RuntimeEnvironment.getApplication(), (SimplyPrintController.SimplyPrintControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {SimplyPrintController.SimplyPrintControllerListener.class},
                (proxy, method, args) -> {
                    // Object methods get plain answers instead of falling through to null; a proxy
                    // returning null for hashCode's int would throw.
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    // Only the product ID of each device-info callback is recorded, so the final
                    // list shows how many valid frames got through.
                    if (method.getName().equals("onReturnDeviceInfo")) events.add(((java.util.Hashtable<?, ?>) args[0]).get("productID"));
                    return null;
                }));
        controller.connectBT(device);
        // Gives the connect time to open the socket before the frames are fed.
        Thread.sleep(200);
        // device info (9), product id AA BB: code, sub, length 5, then 1 flag byte (0x02: product id), id length 2, AA BB (escaped), checksum
        byte[] bad = {(byte) 0xAA, 9, 0, 0, 5, 1, 2, 2, (byte) 0xCC, (byte) 0xAA, (byte) 0xCC, (byte) 0xBB, 0x13, (byte) 0xBB};
        // Only start marker, code, one byte and end marker: too short to hold a length field.
        byte[] shortFrame = {(byte) 0xAA, 9, 0, (byte) 0xBB};
        byte[] good = bad.clone();
        // good differs from bad only in byte 12. Its checksum covers the bytes between the markers
        // with the escapes removed: CC AA becomes AA and CC BB becomes BB.
        good[12] = ChecksumUtil.checksum(new byte[] {9, 0, 0, 5, 1, 2, 2, (byte) 0xAA, (byte) 0xBB});
        printer.write(bad);
        printer.write(shortFrame);
        printer.write(good);
        printer.flush();
        await(events, "aabb");
        // A single entry shows that the bad and short frames raised no callback and the good frame
        // raised exactly one.
        assertEquals(Collections.singletonList("aabb"), events);
        controller.disconnectBT();
    }

    /** The Bluetooth link drops (the printer's stream ends): the listener hears onBTDisconnected and printing needs a new link. */
    @Test
    public void linkDrops() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("SimplyPrint-4466");
        OutputStream printer = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        SimplyPrintController controller = SimplyPrintController.getInstance(RuntimeEnvironment.getApplication(), recorder(events));
        controller.connectBT(device);
        await(events, "onBTConnected[XX:XX:XX:XX:44:66]");
        // Closing the feeder ends the input stream the controller reads from.
        printer.close();
        await(events, "onBTDisconnected");
        controller.sendPrintData(new byte[] {'A'});
        // Once the link is gone, printing reports COMM_LINK_UNINITIALIZED with an empty message
        // instead of sending.
        await(events, "onError[COMM_LINK_UNINITIALIZED, ]");
    }

    /** A printer that never answers: the data command is sent once more after 3 s, then reported as TIMEOUT. */
    @Test
    public void silentPrinterTimesOut() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setName("SimplyPrint-4466");
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());
        SimplyPrintController controller = SimplyPrintController.getInstance(RuntimeEnvironment.getApplication(), recorder(events));
        controller.connectBT(device);
        await(events, "onBTConnected[XX:XX:XX:XX:44:66]");
        controller.sendPrintData(new byte[] {'A'});
        // Nothing feeds the socket, so no answer ever comes; three 3 s looper advances move past
        // the resend and the final timeout without real waiting.
        for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        await(events, "onError[TIMEOUT, ]");
        controller.disconnectBT();
    }

    // a listener that records each callback with its arguments
    private SimplyPrintController.SimplyPrintControllerListener recorder(List<Object> events) {
        return (SimplyPrintController.SimplyPrintControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {SimplyPrintController.SimplyPrintControllerListener.class},
                (proxy, method, args) -> {
                    // Same Object handling as the listener in framesFromThePrinter; every other
                    // call is recorded with its arguments.
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    events.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    return null;
                });
    }

    private static void await(List<Object> events, String event) throws InterruptedException {
        // Up to 200 polls, 25 ms apart, about 5 s in all, idling the main looper each time.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // On failure, the assertion message shows every recorded event, not just the missing one.
        assertEquals(event, events.contains(event) ? event : events.toString());
    }
}
