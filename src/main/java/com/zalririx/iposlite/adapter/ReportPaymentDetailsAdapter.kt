/*
 * Feeds a RecyclerView with one card per payment-details record, showing date, cashier, subtotal,
 * discount, grand total, amount paid and change as rupiah grouped by thousands. Each bind also
 * scans the whole second list and appends a payment-method row for every entry whose cashier id
 * and date equal the card's. Only the first list sets the item count, while the second is read in
 * full on every bind, so binding cost grows with its size.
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
import com.zalririx.iposlite.model.ReportPaymentDetails
import com.zalririx.iposlite.model.ReportPaymentSummary

import java.text.DecimalFormat

class ReportPaymentDetailsAdapter(
    val context: Context,
    private val summaryList: List<ReportPaymentDetails>,
    val listDetailItems: List<ReportPaymentSummary>
) :
    RecyclerView.Adapter<ReportPaymentDetailsAdapter.ViewHolder>() {

    /**
     * The pattern groups thousands and keeps no fraction digits, so 1234567.8 shows as 1,234,568.
     */
    private var currencyFormat = DecimalFormat("#,###")

    override fun getItemCount(): Int {
        return summaryList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_report_payment_details, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val summary = summaryList.get(position)
        // Last valid index of the second list; when that list is empty this is -1, the range 0..-1
        // is empty and the card gets no rows.
        val detailsLength = listDetailItems.size - 1

        holder.textDate.text = summary.date
        holder.textCashier.text = summary.name_cashier
        holder.textSubtotal.text = "Rp " + currencyFormat.format(summary.total)
        holder.textDiscount.text = "Rp " + currencyFormat.format(summary.discount)
        // Grand total is subtotal less discount, e.g. 50,000 with a 5,000 discount shows Rp
        // 45,000.
        holder.textTotal.text = "Rp " + currencyFormat.format(summary.total - summary.discount) //grand total
        holder.textTotalPay.text = "Rp " + currencyFormat.format(summary.total_pay)
        // Change is the paid amount minus the grand total: paying 50,000 against 45,000 shows Rp
        // 5,000, and an underpayment shows a negative number.
        holder.textChange.text = "Rp " + currencyFormat.format(summary.total_pay - (summary.total - summary.discount))

        // Holders are recycled, so rows left from an earlier bind must be cleared here or they
        // would pile up across scrolls.
        holder.layoutItem.removeAllViews()

        for (x in 0..detailsLength) {
            val detailsList = listDetailItems.get(x)
            // A row view is inflated for every entry, matching or not, but only matching rows are
            // attached to the card.
            val layoutItem = LayoutInflater.from(context)
                .inflate(R.layout.item_list_report_payment_summary, null, false) as ConstraintLayout

            val textPayment = layoutItem.findViewById<View>(R.id.text_payment_name) as TextView
            val textGrandTotal = layoutItem.findViewById<View>(R.id.text_grand_total) as TextView

            // Both cashier id and date must match; several entries can match, and each becomes its
            // own row in list order.
            if (summary.id_cashier == detailsList.id_cashier
                && summary.date == detailsList.date
            ) {
                textPayment.text = detailsList.payment_method
                textGrandTotal.text = "Rp " + currencyFormat.format(detailsList.subtotal)

                holder.layoutItem.addView(layoutItem)
            }
        }
    }


    /**
     * Looks up the card's views once when the holder is created so each bind reuses them; the
     * casts fail if the layout lacks these ids or uses other view types.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val textDate = itemView.findViewById<View>(R.id.text_date_payment) as TextView
        val textCashier = itemView.findViewById<View>(R.id.text_cashier_sale) as TextView
        val textSubtotal = itemView.findViewById<View>(R.id.text_subtotal_payment) as TextView
        val textDiscount = itemView.findViewById<View>(R.id.text_discount_payment) as TextView
        val textTotal = itemView.findViewById<View>(R.id.text_total_payment) as TextView
        val textTotalPay = itemView.findViewById<View>(R.id.text_total_pay) as TextView
        val textChange = itemView.findViewById<View>(R.id.text_total_change) as TextView

        /**
         * Container that receives the per-payment-method rows built in onBindViewHolder.
         */
        val layoutItem = itemView.findViewById<View>(R.id.layout_items) as LinearLayout
    }
}
