/*
 * Connects to the saved Bluetooth printer over an RFCOMM socket using the standard Serial Port
 * Profile UUID. It stores the socket on the activity and prints through printMini. On an
 * IOException it posts the activity's socket error runnable, then closes the socket and sets it to
 * null so no failed socket is kept. The finally block posts a progress dialog dismissal on every
 * path.
 */
package com.zalririx.iposlite

import java.io.IOException
import java.util.UUID

internal class PrinterSettingActivityReadFromSharedPrefsConnectThreadClosure (private val activity: PrinterSettingActivity, private val printerBT:PrinterMiniSetting):Runnable{
    override fun run() {
        try {
            val defaultSPPUUID = "00001101-0000-1000-8000-00805F9B34FB"
            val uuidSPP = UUID.fromString(defaultSPPUUID)
            val mbd = activity.mBluetoothAdapter!!.getRemoteDevice(printerBT.target)
            activity.mbtSocket = mbd.createRfcommSocketToServiceRecord(uuidSPP)
            // connect() blocks until it links or fails, so this runnable must not run on the UI
            // thread.
            activity.mbtSocket!!.connect()
            activity.printMini()

        } catch (e: IOException) {
            activity.runOnUiThread(activity.socketErrorRunnable)
            activity.runOnUiThread { activity.mProgressDialog!!.dismiss() }
            try {
                activity.mbtSocket?.close()
            } catch (e2: IOException) {
                e2.printStackTrace();
            }
            activity.mProgressDialog!!.dismiss()
            activity.mbtSocket = null
        }finally {
            activity.runOnUiThread {
                activity.mProgressDialog!!.dismiss()
            }
        }
    }


}
