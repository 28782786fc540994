/*
 * Single shared dialog button handler that closes the clicked dialog, if any.
 */
package com.zalririx.iposlite

import android.content.DialogInterface

object AlertDismissListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
