/*
 * A list adapter that shows each item's name, price and image, and lets the user add one unit by
 * tapping the row or remove one with a minus button, saving each change through TransaksiDBHelper.
 * When a row is built, its starting count is read with cekTransaksi and kept in a local variable
 * that both click listeners capture and change. A row tap raises the count, then inserts a record
 * if cekTransaksi returns zero or updates it otherwise. The minus button lowers the count and
 * updates the record, deleting it once the count reaches zero.
 */
package com.zalririx.iposlite.adapter

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.R
import com.zalririx.iposlite.TransaksiDBHelper
import com.zalririx.iposlite.model.ItemModel
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

class ItemTransaksiAdapter(private val context: Activity, private val itemList: List<ItemModel>) :
    ArrayAdapter<ItemModel>(context, R.layout.item_list_item_transaksi, itemList) {
    /**
     * One helper per adapter, shared by every row this adapter builds.
     */
    var transaksiDBHelper: TransaksiDBHelper = TransaksiDBHelper(context)
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A fresh view is inflated on every call and convertView is ignored, so each row's
        // listeners and count are rebuilt from the database when the list redraws.
        val listViewItem = inflater.inflate(R.layout.item_list_item_transaksi, null, true)
        val namaItemTv = listViewItem.findViewById(R.id.namaitemList) as TextView
        val hargaTv = listViewItem.findViewById(R.id.hargaList) as TextView
        val jumlahPesanan = listViewItem.findViewById(R.id.jumlahPesanan) as TextView
        val tombolMinus = listViewItem.findViewById(R.id.tombolMinus) as ImageButton
        val fotoItem = listViewItem.findViewById(R.id.fotoItem) as ImageView

        tombolMinus.visibility = View.GONE
        jumlahPesanan.visibility = View.GONE

        val model = itemList[position]

        namaItemTv.text = model.namaitem
        // For example, harga 15000 formats as "15,000" where the default locale groups with
        // commas, and the replace below turns it into "15.000".
        val price: String = String.format("%,d", model.harga.toInt())
        hargaTv.text = price.replace(',', '.')

        val image: String = model.image
        Glide.with(context)
            .load(image)
            .apply(RequestOptions.skipMemoryCacheOf(false))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .apply(RequestOptions().placeholder(R.drawable.ic_imageitem))
            .into(fotoItem)

        // This count is a var captured by both listeners below, so every tap on this row reads and
        // changes the same value until the view is rebuilt.
        var jumlah = transaksiDBHelper.cekTransaksi(model.id)
            if(jumlah == 0)
            {
                tombolMinus.visibility = View.GONE
                jumlahPesanan.visibility = View.GONE
            }
            else if (jumlah > 0)
            {
                jumlahPesanan.text = "$jumlah"
                fotoItem.visibility = View.GONE
                jumlahPesanan.visibility = View.VISIBLE
                tombolMinus.visibility = View.VISIBLE
                listViewItem.setBackgroundColor(Color.parseColor("#79b4de"))
                // The minus listener is attached here only if the row already had a count when it
                // was built; otherwise it is first attached inside the row click handler.
                tombolMinus.setOnClickListener {
                    jumlah -=1
                    // At zero the record is deleted and the row returns to its image and white
                    // background. Hiding the button stops further taps from taking the count below
                    // zero.
                    if (jumlah == 0) {
                        tombolMinus.visibility = View.GONE
                        jumlahPesanan.visibility = View.GONE
                        fotoItem.visibility = View.VISIBLE
                        listViewItem.setBackgroundColor(Color.WHITE)
                        transaksiDBHelper.deleteTransaksi(model.id)
                    }
                    // Subtotal is count times the integer price, for example 3 × 15000 = 45000.
                    val total = jumlah * model.harga.toInt()
                    transaksiDBHelper.updateTransaksi(
                        RiwayatDetailModel(
                            null,
                            null,
                            id_item = model.id,
                            nama_item = model.namaitem,
                            harga = model.harga,
                            jumlah = jumlah,
                            subtotal = total,
                            null,
                            null,
                            null
                        )
                    )
                    jumlahPesanan.text = "$jumlah"
                }
            }

        // Each tap adds one unit and shows the count in place of the image.
        listViewItem.setOnClickListener {
            if(jumlah == 0) {
                tombolMinus.visibility = View.GONE
                jumlahPesanan.visibility = View.GONE
            }
            fotoItem.visibility = View.GONE
            jumlahPesanan.visibility = View.VISIBLE
            tombolMinus.visibility = View.VISIBLE
            listViewItem.setBackgroundColor(Color.parseColor("#79b4de"))
            jumlah += 1

            // At 1000 or more the label keeps its previous value, a toast is shown, and the count
            // goes back to its previous value before it is written below.
            if (jumlah < 1000) {
                namaItemTv.text = model.namaitem
                val price: String = String.format("%,d", model.harga.toInt())
                hargaTv.text = price.replace(',', '.')
                jumlahPesanan.text = "$jumlah"
            } else {
                jumlah -= 1
                Toast.makeText(context, "Sudah mencapai maksimal jumlah pemesanan", Toast.LENGTH_LONG)
                    .show()
            }
            // Setting the listener again replaces any earlier one, so the row keeps only one minus
            // handler no matter how many times it is tapped.
            tombolMinus.setOnClickListener {
                jumlah -=1
                if (jumlah == 0) {
                    tombolMinus.visibility = View.GONE
                    jumlahPesanan.visibility = View.GONE
                    fotoItem.visibility = View.VISIBLE
                    listViewItem.setBackgroundColor(Color.WHITE)
                    transaksiDBHelper.deleteTransaksi(model.id)
                }
                val total = jumlah * model.harga.toInt()
                transaksiDBHelper.updateTransaksi(
                    RiwayatDetailModel(
                        null,
                        null,
                        id_item = model.id,
                        nama_item = model.namaitem,
                        harga = model.harga,
                        jumlah = jumlah,
                        subtotal = total,
                        null,
                        null,
                        null
                    )
                )
                jumlahPesanan.text = "$jumlah"
            }
            // The database decides between insert and update. A count of 0 means no record exists
            // yet for this item. For example, a row at 999 that is tapped briefly reaches 1000,
            // drops back to 999, and then 999 is written through the update branch.
            val cekTransaksiItem: Int = transaksiDBHelper.cekTransaksi(model.id)
            if (cekTransaksiItem == 0) {
                val totalItem = jumlah * model.harga.toInt()
                transaksiDBHelper.insertTransaksi(
                    RiwayatDetailModel(
                        null,
                        null,
                        id_item = model.id,
                        nama_item = model.namaitem,
                        harga = model.harga,
                        jumlah = jumlah,
                        subtotal = totalItem,
                        null,
                        null,
                        null
                    )
                )
            } else if (cekTransaksiItem > 0) {
                val totalItem = jumlah * model.harga.toInt()
                transaksiDBHelper.updateTransaksi(
                    RiwayatDetailModel(
                        null,
                        null,
                        model.id,
                        model.namaitem,
                        model.harga,
                        jumlah,
                        totalItem,
                        null,
                        null,
                        null
                    )
                )
            }
        }
        // The same view is returned with its listeners attached. Its state lasts only until the
        // list inflates this position again.
        return listViewItem
    }
}
