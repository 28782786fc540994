package com.zalririx.iposlite.adapter

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.DetailTransaksiActivity
import com.zalririx.iposlite.R
import com.zalririx.iposlite.TransaksiDBHelper
import com.zalririx.iposlite.model.RiwayatDetailModel

/**
 * Each row shows an item's name, subtotal and quantity; tapping a row offers to cancel that item
 * from the transaction.
 */
class DetailTransaksiAdapter(
        private val context: Activity, //an activity is necessary for context
        private val transaksiList: List<RiwayatDetailModel> //list of transaction details to show
) //calling the super class constructor and passing the list to it.
    : ArrayAdapter<RiwayatDetailModel>(context, R.layout.item_list_detail_transaksi, transaksiList) {

    var TransaksiDBHelper: TransaksiDBHelper = TransaksiDBHelper(context)

    //this method will return the list item
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        //getting the layoutinflater
        val inflater = context.layoutInflater
        //inflating the list item view
        val listViewItem = inflater.inflate(R.layout.item_list_detail_transaksi, null, true)

        //getting the textview for displaying name
        val namaItem = listViewItem.findViewById<View>(R.id.namaitemList) as TextView

        //getting the textview for displaying price
        val hargaItem = listViewItem.findViewById<View>(R.id.hargaitemList) as TextView

        //getting the textview for displaying quantity
        val jumlahPesanan = listViewItem.findViewById<View>(R.id.jumlahPesanan) as TextView

        // The loop writes the same values on every pass, so the row text is set only when
        // allTransaksi returns at least one row. Otherwise the layout defaults stay.
        val transaksi = TransaksiDBHelper.allTransaksi()
        //getting the item at the specified position
        val model = transaksiList[position]
        //adding values to the list item

        for (t in transaksi) {
            namaItem.text = model.nama_item
            // Digit groups follow the default locale, and any comma becomes a dot, e.g. subtotal
            // 15000 gives "Rp. 15.000".
            hargaItem.text = "Rp. " + String.format("%,d", model.subtotal).replace(',', '.')
            jumlahPesanan.text = "" + model.jumlah
        }
        listViewItem.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setMessage("Batalkan " + model.nama_item + " dari transaksi ?")
            builder.setNegativeButton("Tidak", null)
            builder.setPositiveButton("Ya") { _, _ ->
                if (TransaksiDBHelper.deleteTransaksi(model.id_item))
                {
                    Toast.makeText(context, """${model.nama_item} berhasil dibatalkan""", Toast.LENGTH_LONG).show()

                    // On success the detail screen is started again and this one finishes, so the
                    // list reloads without the removed item; overridePendingTransition(0, 0)
                    // suppresses the switch animation.
                    val intent = Intent(context, DetailTransaksiActivity::class.java)
                    context.startActivity(intent)
                    context.overridePendingTransition(0, 0)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    context.finish()
                }
                else
                {
                    Toast.makeText(context, """${model.nama_item} gagal dibatalkan""", Toast.LENGTH_LONG).show()
                }
            }
            builder.show()
        }

        return listViewItem
    }
}
