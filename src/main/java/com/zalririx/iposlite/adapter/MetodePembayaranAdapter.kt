/*
 * Lists payment method names in a RecyclerView and marks the one saved in shared preferences as
 * chosen. Binding compares each name with the saved METODE_PEMBAYARAN value to pick either the
 * checked background or the original one. A click saves the tapped name under that key before
 * opening the next screen. Views are reused, so each holder keeps its row's original background in
 * the view's tag from the moment it is created.
 */
package com.zalririx.iposlite.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalririx.iposlite.AppURLs
import com.zalririx.iposlite.MetodePembayaranActivity
import com.zalririx.iposlite.PembayaranActivity
import com.zalririx.iposlite.R
import android.support.v7.widget.RecyclerView

class MetodePembayaranAdapter(
    val metodepembayaranList: ArrayList<String>,
    val context: Context
) :
    RecyclerView.Adapter<ViewHolder>() {
    override fun getItemCount(): Int {
        return metodepembayaranList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.row_metode_pembayaran, parent, false)
        val holder = ViewHolder(view)
        // Stored once per holder so that a recycled row which showed the checked background gets
        // its layout background back when bound to an unselected method.
        holder.metodePembayaranList.tag = holder.metodePembayaranList.background
        return holder
    }

    @SuppressLint("ResourceAsColor")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder?.metodePembayaranList?.text = metodepembayaranList[position]

        // Read on every bind, so rebinding after the saved method changes moves the highlight.
        val myPref = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val metodePembayaran = myPref.getString(AppURLs.METODE_PEMBAYARAN, "")
        // The checked background is set for the selected row; other rows get back the layout's
        // own background.
        if(metodepembayaranList[position] == metodePembayaran){
            holder.metodePembayaranList?.setBackgroundResource(R.drawable.button_metode_pembayaran_checked)
        } else {
            holder.metodePembayaranList.background = holder.metodePembayaranList.tag as? Drawable
        }

        holder.metodePembayaranList.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val editMetode = context.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE).edit()
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the new name when the opened screen reads them.
                editMetode.putString(AppURLs.METODE_PEMBAYARAN, metodepembayaranList[position])
                editMetode.apply()

                // The shop's "E-Wallet" method opens the e-wallet choice (OVO, TCash, GoPay) instead.
                val intent = Intent(context, if (metodepembayaranList[position].equals("E-Wallet", true)) MetodePembayaranActivity::class.java else PembayaranActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                context.startActivity(intent)
            }
        })
    }
}
