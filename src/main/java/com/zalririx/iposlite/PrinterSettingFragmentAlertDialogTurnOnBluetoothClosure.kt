/*
 * Stateless singleton listener that closes the dialog on any button, ignoring which.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

internal object PrinterSettingFragmentAlertDialogTurnOnBluetoothClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
