// A stand-in for the vendor's Epson ePOS2 SDK class com.epson.epos2.discovery.FilterOption, which can't be had here.
package com.epson.epos2.discovery;

public class FilterOption {
    private int deviceType = Discovery.TYPE_ALL;
    private int epsonFilter = Discovery.FILTER_NONE;

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getEpsonFilter() {
        return epsonFilter;
    }

    public void setEpsonFilter(int epsonFilter) {
        this.epsonFilter = epsonFilter;
    }
}
