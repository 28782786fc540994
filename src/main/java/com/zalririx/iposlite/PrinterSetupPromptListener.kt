/*
 * Positive button of the no-printer prompt; it opens the printer settings screen from the payment
 * activity.
 */
package com.zalririx.iposlite

import android.content.DialogInterface
import android.content.Intent

class PrinterSetupPromptListener(private val owner: PrintButtonClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, p1: Int) {
        val intent = Intent(owner.activity, PrinterSettingActivity::class.java)
        owner.activity.startActivity(intent)
    }
}
