/*
 * Single shared dialog button handler that closes the clicked dialog and does nothing else.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

object TurnOnBluetoothDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
