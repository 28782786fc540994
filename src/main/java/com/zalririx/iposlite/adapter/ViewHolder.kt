/*
 * Holds the payment-method button of one RecyclerView row, looked up once when the holder is
 * created.
 */
package com.zalririx.iposlite.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button

import com.zalririx.iposlite.R

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val metodePembayaranList = view.findViewById<Button>(R.id.MetodePembayaranList)
}
