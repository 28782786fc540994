/*
 * Reports one printer result by showing the code with a message built from the status, then the
 * status warnings, then disconnecting.
 */
package com.zalririx.iposlite

import com.zalririx.iposlite.printer.ShowMsg
import com.epson.epos2.printer.PrinterStatusInfo

internal class PrinterSettingActivityOnPtrReceiveClosure (private val activity: PrinterSettingActivity, private val code: Int, private val status: PrinterStatusInfo):Runnable{
    override fun run() {
        ShowMsg.showResult(code, activity.makeErrorMessage(status), activity)
        activity.dispPrinterWarnings(status)
        // The disconnect gets its own thread, so run() returns without waiting for it.
        Thread(Runnable {
            activity.disconnectPrinter()
        }).start()
    }

}
