/*
 * Feeds a RecyclerView with one card per sale-details record, showing date, cashier, subtotal,
 * discount and grand total as rupiah. Each bind scans the whole item list and appends a row (item
 * name, quantity, subtotal) for every entry whose employee id and date equal the card's cashier id
 * and date. Only the first list sets the item count, while the second is read in full on every
 * bind.
 */
package com.zalririx.iposlite.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.zalririx.iposlite.R
import com.zalririx.iposlite.model.ReportSaleDetails
import com.zalririx.iposlite.model.ReportSalesSummary

import java.text.DecimalFormat

class ReportSalesDetailsAdapter(
    val context: Context,
    private val summaryList: List<ReportSaleDetails>,
    val listDetailItems: List<ReportSalesSummary>
) :
    RecyclerView.Adapter<ReportSalesDetailsAdapter.ViewHolder>() {

    /**
     * Groups thousands and drops fraction digits; used for both money and quantities.
     */
    private var currencyFormat = DecimalFormat("#,###")

    override fun getItemCount(): Int {
        return summaryList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_report_sale_details, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val summary = summaryList.get(position)
        // Last index of the item list; an empty list gives -1, so the loop below runs zero times.
        val detailsLength = listDetailItems.size - 1

        holder.textDate.text = summary.date
        holder.textCashier.text = summary.name_cashier
        holder.textSubtotal.text = "Rp " + currencyFormat.format(summary.total)
        holder.textDiscount.text = "Rp " + currencyFormat.format(summary.discount)
        // Grand total is subtotal minus discount, e.g. 80,000 less 8,000 shows Rp 45,000 only if
        // those are the inputs; here it would be Rp 72,000.
        holder.textTotal.text = "Rp " + currencyFormat.format(summary.total - summary.discount)

        // Recycled holders still carry rows from their previous card, so they are cleared before
        // rebuilding.
        holder.layoutItem.removeAllViews()
        for (x in 0..detailsLength) {
            val detailsList = listDetailItems.get(x)
            val layoutItem = LayoutInflater.from(context)
                .inflate(R.layout.item_list_report_sale_summary, null, false) as ConstraintLayout

            val textItemName = layoutItem.findViewById<View>(R.id.text_item_name) as TextView
            val textQty = layoutItem.findViewById<View>(R.id.text_qty) as TextView
            val textGrandTotal = layoutItem.findViewById<View>(R.id.text_grand_total) as TextView

            // The card's id_cashier is compared with the entry's id_pegawai, together with the
            // date; every matching entry adds one row.
            if (summary.id_cashier == detailsList.id_pegawai
                && summary.date == detailsList.date
            ) {
                textItemName.text = detailsList.nama_item
                // Quantity uses the same grouping but no currency prefix, so 1500 shows as 1,500.
                textQty.text = currencyFormat.format(detailsList.qty)
                textGrandTotal.text = "Rp " + currencyFormat.format(detailsList.subtotal)

                holder.layoutItem.addView(layoutItem)
            }
        }
    }


    /**
     * Caches the card's views at creation; each cast fails if the layout lacks the id or holds
     * another view type.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textDate = itemView.findViewById<View>(R.id.text_date_sale) as TextView
        val textCashier = itemView.findViewById<View>(R.id.text_cashier_sale) as TextView
        val textSubtotal = itemView.findViewById<View>(R.id.text_subtotal_sale) as TextView
        val textDiscount = itemView.findViewById<View>(R.id.text_discount_sale) as TextView
        val textTotal = itemView.findViewById<View>(R.id.text_total_sale) as TextView

        val layoutItem = itemView.findViewById<View>(R.id.layout_items) as LinearLayout

    }
}
