// A stand-in for the vendor's PCL utilities class com.alnolix.pclutilities.PclUtilities, which can't be had here:
// the activated companion is kept in the pairing file; USB devices are the ones the UsbManager lists, with no
// USB serial driver; no serial port devices are listed.
package com.alnolix.pclutilities;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import android_serialport_api.lib.SerialPort;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the activated companion's name as UTF-8 in a file under the app's files directory, and
 * wraps each device the UsbManager lists in a UsbCompanion that is activated when its device name
 * equals that stored name. The serial port device list is always empty, and getUsbSerialPort
 * always returns null.
 */
public class PclUtilities {
    private final Context context;
    private final File pairingFile;

    public PclUtilities(Context context, String packageName, String fileName) {
        this.context = context;
        this.pairingFile = new File(context.getFilesDir(), fileName);
    }

    public void ActivateCompanion(String companion) {
        try (FileOutputStream out = new FileOutputStream(pairingFile)) {
            out.write(companion.getBytes("UTF-8"));
        } catch (IOException ignored) {
        }
    }

    public String getActivatedCompanion() {
        try (FileInputStream in = new FileInputStream(pairingFile)) {
            byte[] bytes = new byte[(int) pairingFile.length()];
            int n = in.read(bytes);
            return n > 0 ? new String(bytes, 0, n, "UTF-8") : null;
        } catch (IOException e) {
            return null;
        }
    }

    public List<String> getSerialPortDevices() {
        return Collections.emptyList();
    }

    public SerialPortCompanion getSerialPortCompanion(String device) {
        return new SerialPortCompanion(device);
    }

    public List<UsbDevice> getUsbDevices() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager == null ? new ArrayList<UsbDevice>() : new ArrayList<UsbDevice>(usbManager.getDeviceList().values());
    }

    public List<UsbCompanion> getUsbCompanions() {
        List<UsbCompanion> companions = new ArrayList<UsbCompanion>();
        for (UsbDevice usbDevice : getUsbDevices())
            companions.add(getUsbCompanion(usbDevice));
        return companions;
    }

    public UsbCompanion getUsbCompanion(UsbDevice usbDevice) {
        return new UsbCompanion(usbDevice, usbDevice.getDeviceName().equals(getActivatedCompanion()));
    }

    public UsbSerialPort getUsbSerialPort(UsbDevice usbDevice) {
        return null;
    }

    public static class SerialPortCompanion {
        private final String device;

        SerialPortCompanion(String device) {
            this.device = device;
        }

        public SerialPort getSerialPortDevice() {
            try {
                return new SerialPort(new File(device));
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static class UsbCompanion {
        private final UsbDevice usbDevice;
        private final boolean activated;

        UsbCompanion(UsbDevice usbDevice, boolean activated) {
            this.usbDevice = usbDevice;
            this.activated = activated;
        }

        public String getName() {
            return usbDevice.getDeviceName();
        }

        public UsbDevice getUsbDevice() {
            return usbDevice;
        }

        public boolean isActivated() {
            return activated;
        }
    }
}
