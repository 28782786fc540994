/*
 * Click listener that only dismisses the dialog it is attached to and keeps no state.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

object RiwayatDetailActivityAlertDialogTurnOnBluetoothClosure : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
