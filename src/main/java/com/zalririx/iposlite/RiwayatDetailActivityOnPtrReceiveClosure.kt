/*
 * Runnable that reports a printer result by showing the message for code and status, then any
 * warnings, and then disconnects on a new thread so run returns without waiting for it.
 */
package com.zalririx.iposlite

import com.zalririx.iposlite.printer.ShowMsg
import com.epson.epos2.printer.PrinterStatusInfo

class RiwayatDetailActivityOnPtrReceiveClosure(val activity: RiwayatDetailActivity, private val code: Int, private val status: PrinterStatusInfo) : Runnable{
    override fun run() {
        ShowMsg.showResult(code, activity.makeErrorMessage(status), activity)
        activity.dispPrinterWarnings(status)
        Thread { activity.disconnectPrinter() }.start()
    }
}
