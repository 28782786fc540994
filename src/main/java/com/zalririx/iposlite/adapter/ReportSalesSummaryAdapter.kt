/*
 * Feeds a RecyclerView with one row per sales-summary entry, showing item name, quantity and
 * subtotal. Quantity and money share one thousands-grouping format, and only the money gets the
 * rupiah prefix. The row layout is the same one the sale-details adapter inflates for its nested
 * rows.
 */
package com.zalririx.iposlite.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.ReportSalesSummary

import java.text.DecimalFormat

class ReportSalesSummaryAdapter(val context: Context,private val summaryList: List<ReportSalesSummary>) :
    RecyclerView.Adapter<ReportSalesSummaryAdapter.ViewHolder>() {

    private var currencyFormat = DecimalFormat("#,###")

    override fun getItemCount(): Int {
        return summaryList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_report_sale_summary, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The local shadows the list field and holds just the entry for this position.
        val summaryList = summaryList.get(position)
        holder.textNameItem.text = summaryList.nama_item
        // Formatted without the currency prefix, so a quantity of 12 shows as 12.
        holder.textQty.text = currencyFormat.format(summaryList.qty)
        holder.textSubtotal.text = "Rp "+currencyFormat.format(summaryList.subtotal)
    }

    /**
     * Finds the three text views once per holder so each bind only sets text.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textNameItem = itemView.findViewById<View>(R.id.text_item_name) as TextView
        val textQty = itemView.findViewById<View>(R.id.text_qty) as TextView
        val textSubtotal = itemView.findViewById<View>(R.id.text_grand_total) as TextView

    }
}
