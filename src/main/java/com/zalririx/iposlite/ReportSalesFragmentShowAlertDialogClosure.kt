/*
 * Singleton click listener that only closes the clicked dialog.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

object ReportSalesFragmentShowAlertDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
