/*
 * Stateless click listener, shared as a single object, that just dismisses its dialog.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

object RiwayatDetailActivityShowAlertDialogClosure : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.dismiss()
    }
}
