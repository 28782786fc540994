/*
 * Adds one discovered Epson printer's name and target to the search screen's list on the UI
 * thread. It then refreshes the list and closes the progress dialog.
 */
package com.zalririx.iposlite

import com.epson.epos2.discovery.DeviceInfo

import java.util.HashMap

class DeviceAddRunnable(private val task: DiscoveryCallback, private val deviceInfo: DeviceInfo?) : Runnable {
    override fun run() {
        val item = HashMap<String, String>()
        item["PrinterName"] = deviceInfo!!.deviceName
        item["Target"] = deviceInfo.target

        task.activity.mPrinterList!!.add(item)

        task.activity.mPrinterListAdapter!!.notifyDataSetChanged()
        task.activity.mProgressDialog!!.dismiss()
    }
}
