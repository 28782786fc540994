/*
 * Runnable that opens an RFCOMM socket to the Bluetooth printer whose address is printerBT.target
 * and, once connected, prints through the activity. connect blocks, so this work runs off the UI
 * thread, and every dialog change is posted with runOnUiThread. The open socket is kept on the
 * activity in mbtSocket.
 */
package com.zalririx.iposlite

import java.io.IOException
import java.util.UUID

class RiwayatDetailActivityReadFromSharedPrefsConnectThreadClosure(val activity: RiwayatDetailActivity, val printerBT: PrinterMiniSetting): Runnable {
    override fun run() {
        try {
            // Serial Port Profile UUID
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            val device = activity.mBluetoothAdapter!!.getRemoteDevice(printerBT.target)
            activity.mbtSocket = device.createRfcommSocketToServiceRecord(uuid)
            activity.mbtSocket!!.connect()
            activity.printBluetoothUniverisal()
        } catch (e:IOException){
            // On a failed connect, the error runnable is posted between show and dismiss. The
            // socket is then closed and set to null, so the activity keeps no half-open socket.
            activity.runOnUiThread { activity.mProgressDialog!!.show() }
            activity.runOnUiThread(activity.socketErrorRunnable)
            activity.runOnUiThread { activity.mProgressDialog!!.dismiss() }

            try {
                activity.mbtSocket?.close()
            } catch (lisan:IOException){
                lisan.printStackTrace()
            }
            activity.mbtSocket = null;
        }finally {
            // This runs on both paths, so the progress dialog is also dismissed after a successful
            // print.
            activity.runOnUiThread { activity.mProgressDialog!!.dismiss() }
        }
    }
}
