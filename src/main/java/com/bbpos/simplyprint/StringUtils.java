/*
 * Turns byte arrays and lists of Bluetooth devices into short text for the debug log, and writes
 * "null" for a null argument.
 */
package com.bbpos.simplyprint;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Text forms of data and devices for the debug log.
 */
class StringUtils {
	protected static String toDisplayString(byte[] data) {
		return data == null ? "null" : ControllerRef.toHex(data);
	}
	
	protected static String toDisplayString(List<BluetoothDevice> devices) {
		if (devices == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (BluetoothDevice device : devices) {
			// Before the first device the builder holds only the opening bracket, so every device
			// except the first gets a separator in front.
			if (sb.length() > 1) {
				sb.append(", ");
			}
			sb.append(device.getName()).append(" (").append(device.getAddress()).append(")");
		}
		return sb.append("]").toString();
	}
}
