/*
 * Lists stored items for one page, chosen by the string passed to newInstance: "0" shows items
 * whose status_fav is "fav", and any other value shows items whose kategori equals that string.
 * listItem and listItemFavorite both read the full item table from TransaksiDBHelper, rebuild the
 * shared itemList and reattach an ItemTransaksiAdapter. Both need onCreateView to have set
 * listView and swipeRef first. Loading runs when the view is created, when the page becomes
 * visible and on swipe refresh. A button opens DetailTransaksiActivity only when the transaction
 * total is above zero.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.zalririx.iposlite.adapter.ItemTransaksiAdapter
import com.zalririx.iposlite.model.ItemModel

import java.util.ArrayList

/*
* A simple [Fragment] subclass.
 * Use the [TransaksiItemListFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
* */
class TransaksiItemListFragment : Fragment() {
    private var listView: ListView? = null
    private var swipeRef: SwipeRefreshLayout? = null
    private var itemList: MutableList<ItemModel>? = null
    //flag to know if the tab data has been loaded
    var isTabDataLoaded = false
    lateinit var TransaksiDBHelper: TransaksiDBHelper

    init {
        TransaksiDBHelper = TransaksiDBHelper(activity)
    }

    /**
     * Remembers the last visibility hint so that onCreateView can replay it once the views exist.
     */
    private var myIsVisibleToUser = false
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        myIsVisibleToUser = isVisibleToUser
        // Loads only when the page is visible and attached, so hints that arrive before the
        // activity is attached do not load anything.
        if (isVisibleToUser && activity != null) {
            // PAGE_NUM holds the page string stored by newInstance, where "0" selects the
            // favourites page.
            val id_kategori = arguments!!.getString(PAGE_NUM)
            if (id_kategori == "0") {
                listItemFavorite()
            } else {
                listItem(id_kategori!!)
            }
            isTabDataLoaded = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_transaksi_item_list, container, false)
        listView = view.findViewById<View>(R.id.listviewItemTransaksi) as ListView
        val lihatTransaksi = view.findViewById<View>(R.id.lihatTransaksi) as Button
        val footerTransaksi = view.findViewById<View>(R.id.footerTransaksi) as LinearLayout
        val noOrder = view.findViewById<View>(R.id.noOrder) as TextView
        swipeRef = view.findViewById<View>(R.id.swipe) as SwipeRefreshLayout
        itemList = ArrayList()
        // Replays the stored hint now that listView and swipeRef are set. If the page is already
        // visible this loads the list, and the lines below then load it again.
        setUserVisibleHint(myIsVisibleToUser)
        // Shows the next transaction number: if KodeTransaksi returns 41, the label reads "#42".
        noOrder.text = "#" + (TransaksiDBHelper(activity).KodeTransaksi() + 1)

        val id_kategori = arguments!!.getString(PAGE_NUM)
        if (id_kategori == "0") {
            listItemFavorite()
        } else {
            listItem(id_kategori!!)
        }

        //Receive data if dragged down / refresh the page
        swipeRef!!.setOnRefreshListener {
            // The refresh reuses the id_kategori read at creation. The null check on itemList
            // guards the clear, and the list methods stop the spinner themselves.
            if (id_kategori == "0") {
                if (itemList != null) {
                    itemList!!.clear()
                    listItemFavorite()
                }
            } else {
                if (itemList != null) {
                    itemList!!.clear()
                    listItem(id_kategori!!)
                }
            }
        }

        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        sharedPreferences.getString(AppURLs.ID_PEGAWAI, "id")
        lihatTransaksi.setOnClickListener(View.OnClickListener {
            // The detail screen opens only when totalJumlahTransaksi is above zero. Otherwise a
            // non-cancelable dialog asks the user to pick an item first, and its single button
            // only closes it.
            if (TransaksiDBHelper(context).totalJumlahTransaksi() > 0) {
                val intent = Intent(context, DetailTransaksiActivity::class.java)
                startActivity(intent)
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(false)
                builder.setMessage("Silahkan pilih item terlebih dahulu?")
                builder.setPositiveButton("Lanjutkan", null)
                builder.show()
            }
        })
        return view
    }

    /**
     * Rebuilds itemList from every stored item whose kategori equals id_kategori. It stops the
     * refresh spinner first. If no item matches, the list view is given an adapter over the empty list.
     */
    fun listItem(id_kategori: String) {
        val dbHelper = TransaksiDBHelper(activity)
        val table = dbHelper.showListItem()
        // The helper is closed right after showListItem returns and before the loop reads table.
        dbHelper.close()

        // Stops the swipe spinner before rebuilding, so a refresh ends even when no item matches.
        swipeRef!!.isRefreshing = false

        //Clear the item list before populating
        if (itemList != null) {
            itemList!!.clear()
            // Attaching an adapter to the emptied list at once clears the view, which is what
            // stays shown when no item matches.
            listView!!.adapter = ItemTransaksiAdapter(activity!!, itemList!!)
        }

        // The match is exact string equality, so page "2" picks items with kategori "2" but not "
        // 2". The adapter is replaced on each match, and the last one wraps the whole itemList.
        for (t in table) {
            if (id_kategori == t.kategori) {
                val item = ItemModel(t.id, t.namaitem, t.kategori, t.harga, t.image, t.status_fav)
                itemList!!.add(item)
                val adapter = ItemTransaksiAdapter(activity!!, itemList!!)
                listView!!.adapter = adapter
            }
        }
    }

    /**
     * Does the same rebuild as listItem, but keeps only items whose status_fav equals "fav".
     */
    fun listItemFavorite() {
        val dbHelper = TransaksiDBHelper(activity)
        val table = dbHelper.showListItem()
        dbHelper.close()

        swipeRef!!.isRefreshing = false

        //Clear the item list before populating
        if (itemList != null) {
            itemList!!.clear()
            listView!!.adapter = ItemTransaksiAdapter(activity!!, itemList!!)
        }

        for (t in table) {
            if (t.status_fav == "fav") {
                val item = ItemModel(t.id, t.namaitem, t.kategori, t.harga, t.image, t.status_fav)
                itemList!!.add(item)
                val adapter = ItemTransaksiAdapter(activity!!, itemList!!)
                listView!!.adapter = adapter
            }
        }
    }

    companion object {

        // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
        val PAGE_NUM = "PAGE_NUM"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment TransaksiItemListFragment.
         */
        fun newInstance(page: String): TransaksiItemListFragment {
            val fragment = TransaksiItemListFragment()
            val args = Bundle()
            // Stores the page string under PAGE_NUM, where onCreateView and setUserVisibleHint
            // read it back.
            args.putString(PAGE_NUM, page)
            fragment.arguments = args
            return fragment
        }
    }
}
