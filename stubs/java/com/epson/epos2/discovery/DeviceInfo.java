// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.discovery.DeviceInfo, which can't be had here.
package com.epson.epos2.discovery;

public class DeviceInfo {
    private String deviceName = "";
    private String target = "";

    DeviceInfo(String deviceName, String target) {
        this.deviceName = deviceName;
        this.target = target;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getTarget() {
        return target;
    }
}
