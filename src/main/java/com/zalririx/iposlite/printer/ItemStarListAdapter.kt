package com.zalririx.iposlite.printer

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

/**
 * Shows ItemList rows; each row inflates its own layout and fills the views its TextInfo and
 * ImgInfo entries name.
 */
class ItemStarListAdapter(context: Context, list: List<ItemList>) : ArrayAdapter<ItemList>(context, 0, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        val view = LayoutInflater.from(context).inflate(item.layoutResourceID, parent, false)
        for (textInfo in item.textList) {
            view.findViewById<TextView>(textInfo.textResourceID).text = textInfo.text
        }
        item.imgList?.forEach { imgInfo ->
            view.findViewById<ImageView>(imgInfo.imgViewResourceID).setImageResource(imgInfo.imgResourceID)
        }
        return view
    }
}
