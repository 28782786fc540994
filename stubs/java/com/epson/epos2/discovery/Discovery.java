// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.discovery.Discovery, which can't be had here.
// It finds only Bluetooth printers: start() reports each paired device (with FILTER_NAME, each whose name is an Epson
// "TM-" model name) to the listener from a worker thread, as target "BT:<address>".
package com.epson.epos2.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PRINTER = 1;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_NAME = 1;

    public static void start(Context context, final FilterOption filterOption, final DiscoveryListener listener) throws Epos2Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                    String name = device.getName() == null ? "" : device.getName();
                    if (filterOption.getEpsonFilter() != FILTER_NAME || name.startsWith("TM-")) {
                        listener.onDiscovery(new DeviceInfo(name, "BT:" + device.getAddress()));
                    }
                }
            }
        }).start();
    }

    public static void stop() throws Epos2Exception {
    }
}
