/*
 * Singleton click listener that dismisses the dialog, whichever button triggered it.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

internal object PrinterSettingFragmentShowAlertDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
