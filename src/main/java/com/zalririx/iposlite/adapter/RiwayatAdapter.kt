/*
 * Renders a transaction-history list in which each RiwayatModel is either a date section header
 * with a transaction count or a transaction row with status, time and net total. getView picks the
 * layout from isSectionHeader and inflates a new view on each call. Only transaction rows get a
 * click handler, which packs the row's fields into an Intent and opens RiwayatDetailActivity.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.zalririx.iposlite.R
import com.zalririx.iposlite.RiwayatDetailActivity
import com.zalririx.iposlite.model.RiwayatModel

import java.text.DateFormat
import java.text.DecimalFormat
import java.util.Calendar

/**
 * Passes 0 as the layout resource because getView inflates one of two layouts itself; getItem
 * reads items back from riwayatList.
 */
class RiwayatAdapter(private val context: Activity, private val riwayatList: List<RiwayatModel>): ArrayAdapter<RiwayatModel>(context, 0, riwayatList) {
    /**
     * Groups thousands and drops fractions, so 45000.0 is shown as 45,000 using the default
     * locale's separator.
     */
    private var currencyFormat: DecimalFormat = DecimalFormat("#,###")

    internal var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cell = getItem(position) as RiwayatModel

        var view:View
        // Any value other than true is rendered as a transaction row.
        if (cell.isSectionHeader == true){
            view = inflater.inflate(R.layout.item_list_history_section, null)
            view.isEnabled = false

            val tanggal :TextView = view.findViewById(R.id.tanggalHistory) as TextView
            val jumlahtransaksi :TextView = view.findViewById(R.id.jumlahTransaksiHistory) as TextView

            val dateFormat = DateFormat.getDateInstance()
            val today = Calendar.getInstance(). time
            val todayString = DateFormat.getDateInstance().format(today)

            // Shows waktu_transaksi in the default locale's date style, with no time of day.
            tanggal.text = dateFormat.format(cell.waktu_transaksi)
            jumlahtransaksi.text = "${cell.jumlahtransaksi} Transaksi"
        }else{
            view = inflater.inflate(R.layout.item_list_history, null)
            val total :TextView = view.findViewById(R.id.totalHistory) as TextView
            val status :TextView = view.findViewById(R.id.statusHistory) as TextView
            val jam :TextView = view.findViewById(R.id.jamHistory) as TextView


            status.text = cell.status_transaksi
            jam.text = cell.jam

            // The net total is subtotal minus diskon, e.g. 50000 - 5000 = 45000, shown as 45,000.
            // Both must be non-null or the !! throws.
            val totalhrg = cell.subtotal!!.toDouble() - cell.diskon!!.toDouble()
            total.text = currencyFormat.format(totalhrg)
            // Formatted the same way as the header date; the detail screen also gets the raw waktu
            // under waktu_noformat.
            val stringDate1 = DateFormat.getDateInstance().format(cell.waktu_transaksi)

            // The handler captures this row's cell, so a tap opens the detail for the transaction
            // this view was built from.
            view.setOnClickListener {
                val intent = Intent(context, RiwayatDetailActivity::class.java)
                intent.putExtra("id_transaksi", cell.id_transaksi)
                intent.putExtra("kode_transaksi", cell.kode_transaksi)
                intent.putExtra("subtotal", cell.subtotal)
                intent.putExtra("waktu_transaksi", stringDate1)
                intent.putExtra("waktu_noformat", cell.waktu)
                intent.putExtra("jam", cell.jam)
                intent.putExtra("nama_pegawai", cell.nama_pegawai)
                intent.putExtra("diskon", cell.diskon)
                intent.putExtra("status", cell.status_transaksi)
                intent.putExtra("nama_toko", cell.nama_toko)
                intent.putExtra("no_telp", cell.no_telp_toko)
                intent.putExtra("email", cell.email_toko)

                context.startActivity(intent)
            }
        }

        return view
    }

}
