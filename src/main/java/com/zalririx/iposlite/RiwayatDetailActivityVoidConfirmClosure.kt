/*
 * Click listener that asks for confirmation before voiding a transaction. Only the positive button
 * calls editTransaksi with the id given at construction; the negative button just closes the
 * dialog.
 */
package com.zalririx.iposlite

import android.support.v7.app.AlertDialog
import android.view.View

class RiwayatDetailActivityVoidConfirmClosure(val activity: RiwayatDetailActivity, val idTransaksi:String): View.OnClickListener {
    override fun onClick(v: View?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Batalkan Transaksi")
        builder.setMessage("Apakah anda yakin untuk membatalkan Transaksi ?")
        builder.setNegativeButton("Batal", null)
        builder.setPositiveButton("Yakin") { _, _ ->
            activity.editTransaksi(idTransaksi)
        }
        builder.show()
    }

}
