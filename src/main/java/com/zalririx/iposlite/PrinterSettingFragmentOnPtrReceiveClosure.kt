/*
 * Reports one printer result by showing the code with a message built from the status, then the
 * status warnings, then disconnecting.
 */
package com.zalririx.iposlite

import com.zalririx.iposlite.printer.ShowMsg
import com.epson.epos2.printer.PrinterStatusInfo

internal class PrinterSettingFragmentOnPtrReceiveClosure (private val fragment: PrinterSettingFragment, private val code: Int, private val status: PrinterStatusInfo):Runnable{
    override fun run() {
        // The fragment must be attached, because activity!! throws when it has no host.
        ShowMsg.showResult(code, fragment.makeErrorMessage(status), fragment.activity!!)
        fragment.dispPrinterWarnings(status)
        Thread(Runnable {
            fragment.disconnectPrinter()
        }).start()
    }

}
