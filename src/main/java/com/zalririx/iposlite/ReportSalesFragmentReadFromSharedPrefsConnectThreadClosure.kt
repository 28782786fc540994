/*
 * Runnable that connects over Bluetooth RFCOMM to the device whose address is in printerBT.target,
 * stores the socket on the fragment and calls the fragment's print routine. On a connection
 * failure, the fragment's socket error runnable is posted to the UI thread, and the socket is
 * closed and cleared. The progress dialog is dismissed on the UI thread after either outcome.
 */
package com.zalririx.iposlite

import java.io.IOException
import java.util.UUID

class ReportSalesFragmentReadFromSharedPrefsConnectThreadClosure(
    private val fragment: ReportSalesFragment,
    private val printerBT: PrinterMiniSetting
) : Runnable {
    override fun run() {
        try {
            try {
                // Bluetooth serial port profile UUID
                val uuid =
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                val device =
                    fragment.mBluetoothAdapter!!.getRemoteDevice(printerBT.target)
                fragment.mbtSocket =
                    device.createRfcommSocketToServiceRecord(uuid)
                // connect() blocks until it succeeds or throws, which is why this work runs off
                // the UI thread.
                fragment.mbtSocket!!.connect()
                fragment.printBluetoothUniverisal()
            } catch (e: IOException) {
                // Dialog and error handling go through runOnUiThread, in this order: show, error
                // runnable, dismiss.
                fragment.activity!!.runOnUiThread { fragment.mProgressDialog!!.show() }
                fragment.activity!!.runOnUiThread(fragment.socketErrorRunnable)
                fragment.activity!!.runOnUiThread {
                    fragment.mProgressDialog!!.dismiss()
                }
                try {
                    fragment.mbtSocket?.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                // Set to null so that a failed socket is not reused by later printing.
                fragment.mbtSocket = null
            }
        } finally {
            // Runs after success as well as failure, so the progress dialog does not stay on
            // screen.
            fragment.activity!!.runOnUiThread {
                fragment.mProgressDialog!!.dismiss()
            }
        }
    }
}
