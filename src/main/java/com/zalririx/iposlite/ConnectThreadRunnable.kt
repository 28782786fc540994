/*
 * Opens an RFCOMM serial socket to the saved mini printer's Bluetooth address and, on success,
 * hands printing to the activity. The socket is stored on the activity so the print method can
 * write through it. Because connect() blocks, every dialog change is posted back through
 * runOnUiThread.
 */
package com.zalririx.iposlite

import java.io.IOException
import java.util.UUID

class ConnectThreadRunnable(val activity: PembayaranSuksesActivity, private val printerBT: PrinterMiniSetting) : Runnable {

    override fun run() {
        try {
            // The standard Serial Port Profile UUID, which selects the printer's serial service.
            val applicationUUID = UUID
                    .fromString("00001101-0000-1000-8000-00805F9B34FB")
            activity.mbtSocket = activity.mBluetoothAdapter!!.getRemoteDevice(printerBT.target).createRfcommSocketToServiceRecord(applicationUUID)
            // Blocks until connected or throws IOException, which skips printing.
            activity.mbtSocket!!.connect()
            activity.printBluetoothUniverisal()
        } catch (e: IOException) {
            // On failure, the error message and the dismiss are queued in this order behind the
            // show.
            activity.runOnUiThread { activity.mProgressDialog!!.show() }
            activity.runOnUiThread(activity.socketErrorRunnable)
            activity.runOnUiThread(ConnectFailureDismissRunnable(this))
            try {
                activity.mbtSocket!!.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }

            // Cleared so later code sees no half-open socket.
            activity.mbtSocket = null
        } finally {
            // Runs on success and failure alike, so the progress dialog is dismissed either way.
            activity.runOnUiThread(ConnectDoneDismissRunnable(this))
        }
    }
}
