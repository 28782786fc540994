/*
 * Click listener that just dismisses its dialog, whatever button was pressed.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

internal object PrinterSettingFragmentAlertDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
