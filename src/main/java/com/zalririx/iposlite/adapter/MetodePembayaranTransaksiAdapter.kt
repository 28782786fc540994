/*
 * Shows each payment entry of the current transaction as a list row with its method name and
 * amount, and lets the user delete one. A delete is confirmed in a dialog and removes the entry
 * through TransaksiDBHelper by its method name. It then starts PembayaranActivity again and
 * finishes the current one, so the screen is rebuilt from the stored data.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.zalririx.iposlite.PembayaranActivity
import com.zalririx.iposlite.R
import com.zalririx.iposlite.TransaksiDBHelper
import com.zalririx.iposlite.model.RiwayatDetailModel

class MetodePembayaranTransaksiAdapter(private val context: Activity, private val metodeList: MutableList<RiwayatDetailModel>) :
    ArrayAdapter<RiwayatDetailModel>(
        context,
        R.layout.item_list_metode_pembayaran_transaksi,
        metodeList
    ) {
    /**
     * Built once per adapter in init; it is used both while filling rows and when deleting an
     * entry.
     */
    var transaksiDBHelper: TransaksiDBHelper

    init {
        transaksiDBHelper = TransaksiDBHelper(context)
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater: LayoutInflater = context.layoutInflater
        // A new row view is inflated on every call, so changes made to one row never carry over to
        // another.
        val listViewItem: View = inflater.inflate(R.layout.item_list_metode_pembayaran_transaksi, null, true)
        val metodePembayaran = listViewItem.findViewById(R.id.namaMetode) as TextView
        val nominalPembayaran = listViewItem.findViewById(R.id.nominalMetode) as TextView
        val delete = listViewItem.findViewById(R.id.delete) as ImageButton
        delete.setOnClickListener {
            // The entry at this row's position is read when the button is clicked, not when the
            // row is built.
            val metodePembayaran = metodeList[position]
            val alert_dialog_builder: AlertDialog.Builder = android.app.AlertDialog.Builder(context)
            alert_dialog_builder.setCancelable(false)

            alert_dialog_builder.setMessage("Hapus Pembayaran dengan metode " + metodePembayaran.metode_pembayaran + " ?")
            alert_dialog_builder.setNegativeButton("Batal", null)

            alert_dialog_builder.setPositiveButton("Hapus", object : DialogInterface.OnClickListener {
                override fun onClick(arg0: DialogInterface, arg1: Int) {
                    // The entry is matched by its metode_pembayaran name; if that name is null,
                    // the !! throws before anything is deleted.
                    transaksiDBHelper.deleteMetodePembayaranTemp(metodePembayaran.metode_pembayaran!!)
                    showMetodePembayaranTransaksi()
                    metodeList.remove(metodeList[position])
                    val intent = Intent(context,PembayaranActivity::class.java)
                    // Starting a fresh PembayaranActivity, finishing this one and passing 0, 0 as
                    // the transition redraws the payment screen with no visible animation.
                    context.startActivity(intent)
                    context.overridePendingTransition(0, 0)
                    context.finish()
                }
            })
            alert_dialog_builder.show()
        }
        for (t in transaksiDBHelper.allMetodePembayaran()) {
            val tList = metodeList[position]
            metodePembayaran.text = tList.metode_pembayaran
            // With a locale that groups digits by commas, 1500000 formats as "1,500,000" and the
            // replace turns it into "1.500.000".
            nominalPembayaran.text = String.format("%,d", tList.jumlah_pembayaran!!.toInt()).replace(',', '.')
        }
        return listViewItem
    }
    /**
     * Reads all current entries from the database and sets a new adapter over them on the
     * ListHasilPembayaran list inside a newly inflated activity_pembayaran layout.
     */
    fun showMetodePembayaranTransaksi(){
        val metodePembayaranListView : ListView
        var adapter: MetodePembayaranTransaksiAdapter
        val inflater: LayoutInflater = context.layoutInflater
        val view : View = inflater.inflate(R.layout.activity_pembayaran,null,true)
        metodePembayaranListView = view.findViewById(R.id.ListHasilPembayaran) as ListView

        val metodeList = transaksiDBHelper.allMetodePembayaran()
        for (t in metodeList) {
            adapter = MetodePembayaranTransaksiAdapter(context, metodeList)
            metodePembayaranListView.setAdapter(adapter)
        }
    }
}
