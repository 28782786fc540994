/*
 * Receives Epson discovery results and forwards each found device to the search screen's UI
 * thread.
 */
package com.zalririx.iposlite

import com.epson.epos2.discovery.DeviceInfo
import com.epson.epos2.discovery.DiscoveryListener

class DiscoveryCallback(val activity: PrinterSearchActivity) : DiscoveryListener {
    override fun onDiscovery(deviceInfo: DeviceInfo?) {
        activity.runOnUiThread(DeviceAddRunnable(this, deviceInfo))
    }
}
