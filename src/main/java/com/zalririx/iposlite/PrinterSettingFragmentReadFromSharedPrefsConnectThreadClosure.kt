/*
 * Fragment version of the Bluetooth print connection. It opens an RFCOMM socket to the saved
 * printer address with the Serial Port Profile UUID, stores it on the fragment and calls
 * printMini. On an IOException it posts the socket error runnable, then closes the socket and sets
 * it to null. The finally block posts a progress dialog dismissal.
 */
package com.zalririx.iposlite

import java.io.IOException
import java.util.UUID

internal class PrinterSettingFragmentReadFromSharedPrefsConnectThreadClosure (private val fragment: PrinterSettingFragment, private val printerBT:PrinterMiniSetting):Runnable{
    override fun run() {
        try {
            val defaultSPPUUID = "00001101-0000-1000-8000-00805F9B34FB"
            val uuidSPP = UUID.fromString(defaultSPPUUID)
            val mbd = fragment.mBluetoothAdapter!!.getRemoteDevice(printerBT.target)
            fragment.mbtSocket = mbd.createRfcommSocketToServiceRecord(uuidSPP)
            // Blocks until connected or failed, so this must run on a background thread.
            fragment.mbtSocket!!.connect()
            fragment.printMini()

        } catch (e: IOException) {
            fragment.activity!!.runOnUiThread(fragment.socketErrorRunnable)
            fragment.activity!!.runOnUiThread { fragment.mProgressDialog!!.dismiss() }
            try {
                fragment.mbtSocket?.close()
            } catch (e2: IOException) {
                e2.printStackTrace();
            }
            fragment.mProgressDialog!!.dismiss()
            fragment.mbtSocket = null
        }finally {
            // activity!! throws if the fragment was detached while the connection was pending.
            fragment.activity!!.runOnUiThread {
                fragment.mProgressDialog!!.dismiss()
            }
        }
    }


}
