/*
 * Shows warnings from an Epson printer status, then starts a new thread to disconnect the printer.
 */
package com.zalririx.iposlite

import com.epson.epos2.printer.PrinterStatusInfo

class PtrReceiveRunnable(val activity: PembayaranSuksesActivity, private val status: PrinterStatusInfo) : Runnable {
    override fun run() {
        activity.dispPrinterWarnings(status)
        Thread(PtrReceiveDisconnectRunnable(this)).start()
    }
}
