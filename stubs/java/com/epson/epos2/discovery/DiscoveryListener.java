// A stand-in for the vendor's Epson ePOS2 SDK interface com.epson.epos2.discovery.DiscoveryListener, which can't be had here.
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
