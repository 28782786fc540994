package com.prirerio.android.sdk.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.prirerio.android.sdk.model.CLDeviceTypeEnum;

public class CLDeviceUtil {

    /**
     * The phone's OS as the payment host records it, e.g. "Android 14 (API 34) Google Pixel 8".
     */
    public static String getFullOs() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The first bonded Bluetooth device whose name starts with one of the prefixes, as
     * {name, address}; null when there is none or no Bluetooth.
     */
    public static String[] pairedCompanion(String[] namePrefixes) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            for (String prefix : namePrefixes) {
                if (name != null && name.startsWith(prefix)) {
                    return new String[]{name, device.getAddress()};
                }
            }
        }
        return null;
    }

    /**
     * The reader model a paired device's name stands for (prefixes as in CLPropertiesHolder).
     */
    public static CLDeviceTypeEnum getReaderTypeEnum(String name) {
        if (name.startsWith("iCMP")) {
            return CLDeviceTypeEnum.INGENICO_ICMP_122;
        } else if (name.startsWith("CP100P")) {
            return CLDeviceTypeEnum.BBPOS_WISEPAD2_PLUS;
        } else if (name.startsWith("CP100S")) {
            return CLDeviceTypeEnum.BBPOS_WISEPAD2;
        }
        return null;
    }
}
