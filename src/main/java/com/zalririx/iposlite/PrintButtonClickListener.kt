/*
 * Handles the print button by choosing among the three saved printer kinds: Star, Epson and mini.
 * Each kind is read from preferences. The progress dialog is shown first and dismissed on the
 * paths that end here. If no printer has a saved model or target longer than one character, the
 * user is offered the printer settings screen instead.
 */
package com.zalririx.iposlite

import android.support.v7.app.AlertDialog
import android.view.View

import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterSetting

class PrintButtonClickListener(val activity: PembayaranSuksesActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val printerStar = PrinterSetting(activity)
        val printerEpson = PrinterEpsonSetting(activity)
        val printerMini = PrinterMiniSetting(activity)
        activity.mProgressDialog!!.show()
        // A value of one character or less counts as unset, so an empty saved target fails this
        // test.
        if (printerStar.modelName!!.length > 1 || printerEpson.target!!.length > 1 || printerMini.target!!.length > 1) {
            if (printerStar.star!!) {
                activity.ShowPaperSizeDialog()
            } else {
                when {
                    // Epson needs Bluetooth on; otherwise the user is asked to enable it.
                    printerEpson.epson -> //print epson
                        if (activity.isBluetoothEnabled()) {
                            activity.printEpson()
                        } else {
                            activity.alertDialogTurnOnBluetooth()
                        }
                    // Any other configured printer is treated as the mini printer and is handled
                    // through the activity's saved settings when Bluetooth is on.
                    activity.isBluetoothEnabled() -> //printMini
                        activity.readFromSharedPrefs()
                    else -> {
                        activity.mProgressDialog!!.dismiss()
                        activity.alertDialogTurnOnBluetooth()
                    }
                }
            }
        } else {
            activity.mProgressDialog!!.dismiss()
            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Gagal Mencetak!!")
            builder.setMessage("Tidak ada printer yang terhubung, pilih sekarang?")

            builder.setPositiveButton("Iya", PrinterSetupPromptListener(this))
            builder.setNegativeButton("Batal", null)
            builder.show()
        }
    }
}
