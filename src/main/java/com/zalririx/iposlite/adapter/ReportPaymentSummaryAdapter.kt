/*
 * Feeds a RecyclerView with one row per payment-summary entry, showing the payment method name and
 * its subtotal as rupiah grouped by thousands. The row layout is the same one the payment-details
 * adapter inflates for its nested rows.
 */
package com.zalririx.iposlite.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.ReportPaymentSummary

import java.text.DecimalFormat

class ReportPaymentSummaryAdapter(val context: Context,private val summaryList: List<ReportPaymentSummary>) :
    RecyclerView.Adapter<ReportPaymentSummaryAdapter.ViewHolder>() {

    /**
     * Groups thousands and drops fraction digits, e.g. 250000 shows as 250,000.
     */
    private var currencyFormat = DecimalFormat("#,###")

    override fun getItemCount(): Int {
        return summaryList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_report_payment_summary, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This local shadows the list field and holds only the entry at this position.
        val summaryList = summaryList.get(position)
        holder.textNamePayment.text = summaryList.payment_method
        holder.textSubtotal.text = "Rp "+currencyFormat.format(summaryList.subtotal)
    }

    /**
     * Reads the two text views once at creation; the ids must exist in the row layout or the casts
     * fail.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textNamePayment = itemView.findViewById<View>(R.id.text_payment_name) as TextView
        val textSubtotal = itemView.findViewById<View>(R.id.text_grand_total) as TextView

    }
}
