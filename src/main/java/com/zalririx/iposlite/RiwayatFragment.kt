/*
 * Shows the transaction history as a list grouped under date headers, loaded page by page from the
 * store's server. transferList collects the parsed rows in reverse of RiwayatModel's ordering.
 * historyList is what the adapter shows: the same rows, with a section row inserted wherever the
 * formatted date changes. The status field picks the filter for pages loaded by scrolling, while
 * the status string passed to listHistory also says whether the load starts fresh. A search
 * replaces the list with unpaged results and turns paging off until the query is cleared.
 */
package com.zalririx.iposlite

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.SearchView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.EndlessScrollListener
import com.zalririx.iposlite.adapter.RiwayatAdapter
import com.zalririx.iposlite.helper.Params
import com.zalririx.iposlite.model.RiwayatModel

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONException

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RiwayatFragment : Fragment() {
    /**
     * Re-created and set on listView during fresh loads and searches, so notifyDataSetChanged
     * reaches whichever adapter was set last.
     */
    private var adapter: RiwayatAdapter? = null
    /**
     * Rows handed to the adapter, section headers included; searchHistory swaps in a new list
     * object instead of filling this one.
     */
    internal var historyList: ArrayList<RiwayatModel>? = null
    /**
     * Parsed rows without headers, collected across pages; together with num, it decides which
     * rows of the next response still need placing in historyList.
     */
    internal var transferList: ArrayList<RiwayatModel>? = null
    internal var swipeRef:SwipeRefreshLayout? = null
    internal var search: SearchView?= null
    internal var listView: ListView? = null
    internal var loadmore : ProgressBar?= null
    protected var handler: Handler? = null
    /**
     * Filter for pages loaded by scrolling: semua means all, Void means void only, and null means
     * search results are showing.
     */
    internal var status = "semua"
    /**
     * Index in transferList from which the rows of the next response are placed into historyList.
     */
    var num = 0
    /**
     * Formatted date of the last header added, so a page that continues the same day does not add
     * a second header.
     */
    var header = ""
    /**
     * Only read, here and in the filter listener, so every fresh load asks for page 1; later pages
     * take their number from the scroll listener.
     */
    internal var pages = 1
    /**
     * Created on first use by getQueue and stopped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_riwayat,container,false)
        swipeRef = view.findViewById(R.id.swipeRiwayat) as SwipeRefreshLayout
        listView = view.findViewById(R.id.listHistory) as ListView
        loadmore = view.findViewById(R.id.progressBar1) as ProgressBar
        historyList = ArrayList()
        transferList = ArrayList()

        search = view.findViewById(R.id.searchHistory) as SearchView
        // Tapping anywhere on the search view expands it, not only tapping its icon.
        search!!.setOnClickListener{
            search!!.setIconified(false)
        }

        // The adapter wraps this same historyList object, so clearing or filling the list changes
        // what is shown once notifyDataSetChanged runs.
        adapter = RiwayatAdapter(activity!!,historyList!!)
        listView!!.adapter = adapter
        activity!!.setTitle("Riwayat Transaksi")
        // The first load uses plain semua, so num and header are not reset; on a new fragment they
        // still hold 0 and the empty string, so the rows are added from index 0.
        listHistory("semua",pages)
        // Until the filter listener replaces it, pull-to-refresh reloads all transactions from
        // page 1. The local status shadows the field, so the field keeps its value for scrolling.
        swipeRef!!.setOnRefreshListener {
            historyList!!.clear()
            transferList!!.clear()
            val status = "semuaa"
            listHistory(status,pages)
        }
        val toggle = view.findViewById(R.id.toggle) as RadioGroup
        // Choosing a radio button reloads the list with that filter and installs its own refresh
        // listener.
        toggle.setOnCheckedChangeListener(RiwayatFragmentStatusFilterClosure(this))
        search!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            @SuppressLint("SetTextI18n")
            override fun onQueryTextSubmit(query: String): Boolean {
                // The spinner stays on until the search response or its error arrives.
                swipeRef!!.isRefreshing = true
                transferList!!.clear()
                historyList!!.clear()
                searchHistory(query)
                // The value null turns off endless loading while search results are shown;
                // clearing the query sets it back to semua.
                status = "null"
                return true
            }
            override fun onQueryTextChange(newText: String): Boolean {
                // an emptied query reloads the full history
                if (TextUtils.isEmpty(newText)){
                    historyList!!.clear()
                    transferList!!.clear()
                    listHistory("semuaa",pages)
                    status = "semua"
                    listView!!.clearTextFilter()
                }
                // Returning false leaves the default handling of text changes to the SearchView.
                return false
            }
        })
        listView!!.setOnScrollListener(object: EndlessScrollListener(){
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                // onLoadMore returns true only when a page is being loaded; nothing is loaded while
                // a search is active.
                if (status!="null"){
                    loadmore!!.visibility = View.VISIBLE
                    listHistory(status,page)

                }
                return status!="null"
            }
        } )

        return view
    }


    /**
     * Sorts the given list in place, in reverse of RiwayatModel's ordering. It returns a new list
     * with a header row before each run of equal formatted dates, and each header copies the date
     * and jumlahtransaksi of the first row in its run. For rows on days A, A, B in that order, the
     * result is header A, row, row, header B, row. An empty list gives an empty result.
     */
    private fun sortAndAddSections(historyList: ArrayList<RiwayatModel>): ArrayList<RiwayatModel> {

        val itemsWithSections = ArrayList<RiwayatModel>()
        Collections.sort(historyList, Collections.reverseOrder())
        var lastHeader = ""
        val size = historyList.size
        for (i in 0 until size) {
            // getDateInstance formats in the default locale and leaves out the time, so all rows
            // of one calendar day share a header.
            val header = DateFormat.getDateInstance().format(historyList[i].waktu_transaksi)
            if (lastHeader != header) {
                lastHeader = header
                val section = RiwayatModel(null,null,
                    historyList[i].waktu_transaksi,null,null,null,
                    null,null,null,null,null,null,historyList[i].jumlahtransaksi)
                section.setToSectionHeader()
                itemsWithSections.add(section)
            }
            itemsWithSections.add(historyList[i])
        }
        return itemsWithSections
    }

    /**
     * Requests one page of history and merges it into transferList and historyList. The status
     * argument picks the URL: semua and semuaa ask for all transactions, and any other value adds
     * status=Void. The response listener sorts every collected row and places only those from
     * index num onward, so rows from earlier pages keep the headers they already have.
     */
    internal fun listHistory(status:String, page:Int) {
        val sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // The fallback values apply when nothing is stored under these keys; the token becomes the
        // Auth header.
        val token_pegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val directory = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        // The starting value is replaced just below, and the same reference goes to the request
        // object.
        val url = AtomicReference<String?>(AppURLs.URL_LIST_TRANSAKSI)

        // For example, status Void with page 3 gives the store directory, then URL_LIST_TRANSAKSI,
        // then ?status=Void&page=3.
        url.set(if (status != "semua" && status != "semuaa"){
            directory + AppURLs.URL_LIST_TRANSAKSI+"?status=Void&page=$page"
        }else{
            directory + AppURLs.URL_LIST_TRANSAKSI+"?page=$page"
        })

        // "semuaa" and "Voida" mark a fresh first load: num and header go back to their start and
        // both lists are emptied before the request goes out. Plain "semua" or "Void" are treated
        // as further pages and append to what is already loaded.
        if (status == "semuaa" || status == "Voida" ){
            num = 0
            header = ""
            transferList!!.clear()
            historyList!!.clear()
        }

        // Volley delivers the response and error callbacks on the main thread, so these listeners
        // update the views directly.
        val stringRequest = RiwayatFragmentListHistoryStringRequestClosure(this, token_pegawai, url, status,
            Request.Method.GET, url.get(),
            Response.Listener<String>  { response ->
                swipeRef!!.isRefreshing = false
                loadmore!!.visibility = View.GONE
                Log.e("cek total riwayat",response)
                try {
                    // Every element must have each key read below; a missing key raises
                    // JSONException, which shows the error dialog.
                    val jsonArray = JSONArray(response)
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        val dateInString = obj.getString("waktu_transaksi")
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        // Only the leading year-month-day part of waktu_transaksi is parsed, and
                        // any text after it is ignored.
                        val waktu_transaksi = sdf.parse(dateInString)
                        val shortDateFormat = DateFormat.getDateInstance()
                        val modifiedDate = shortDateFormat.format(waktu_transaksi)

                        val id_transaksi = obj.getString("id_transaksi")
                        val kode_transaksi = obj.getString("kode_transaksi_device")
                        val nama_pegawai = obj.getString("nama_pegawai")
                        val diskon = obj.getString("diskon")
                        val status_transaksi = obj.getString("status_transaksi")
                        val nama_toko = obj.getString("nama_toko")
                        val no_tlp = obj.getString("no_tlp")
                        val email = obj.getString("email")
                        val total = obj.getString("subtotal")
                        val time = obj.getString("jam")
                        val total_barang = obj.getString("jml")

                        val transferModel = RiwayatModel(id_transaksi,kode_transaksi,
                            waktu_transaksi,dateInString,nama_pegawai,
                            diskon,status_transaksi,nama_toko,no_tlp,email,total,time,total_barang)

                        transferList!!.add(transferModel)
                    }
                    // The whole list is re-sorted, earlier pages included, so the index split
                    // below needs this response's rows to sort after the first num rows.
                    Collections.sort(transferList!!, Collections.reverseOrder())
                    // For example, a fresh load of 10 rows runs a from 0 to 9 and leaves num at
                    // 10. The next scrolled page adds 10 more rows, runs a from 10 to 19 and
                    // leaves num at 20.
                    for (a in num until transferList!!.size){
                        val lastHeader = DateFormat.getDateInstance().format(transferList!![a].waktu_transaksi)
                        // A header row goes in only when the day differs from the last header
                        // placed, and that header may come from an earlier page.
                        if (header != lastHeader) {
                            val section = RiwayatModel(null,null,
                                transferList!![a].waktu_transaksi,null,null,
                                null,null,null,null,null,null,null,
                                transferList!![a].jumlahtransaksi)
                            section.setToSectionHeader()
                            historyList!!.add(section)
                            header = lastHeader
                        }
                        // On a fresh load, a new adapter is set after each row and num is set to
                        // 10 rather than counted. Other loads raise num by one for each row.
                        if(status == "semuaa" || status == "Voida"){
                            historyList!!.add(transferList!![a])
                            adapter = RiwayatAdapter(activity!!,historyList!!)
                            listView!!.adapter = adapter
                            num = 10
                        }else{
                            historyList!!.add(transferList!![a])
                            num += 1
                        }
                    }
                    // This is needed for loads that are not fresh, where the adapter set earlier
                    // is reused and historyList was changed in place.
                    adapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    AlertDialog.Builder(context).setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                        .setNegativeButton("Lanjutkan", null).show()
                }

            }, Response.ErrorListener { error ->
                swipeRef!!.isRefreshing = false
                loadmore!!.visibility = View.GONE
                // A failed request only shows a dialog, so lists that a fresh load emptied stay
                // empty.
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                alertDialog.setNegativeButton("Lanjutkan", null)
                alertDialog.show()
            })
        // All calls share one request queue held by the fragment.
        val queue = getQueue()
        // The timeout and retry count come from Params, with Volley's default backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(Params.VOLLEY_TIMEOUT_MS,
            Params.VOLLEY_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Posts the query as kode_transaksi and shows the matching transactions, without paging. The
     * caller clears both lists first, so the results start from empty.
     */
    private fun searchHistory(kode:String) {
        val sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token_pegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        // Wrapped in an AtomicReference only to be handed to the request object; the URL is built
        // from its current value right here.
        val directory = AtomicReference<String?>(sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-"))

        val stringRequest = RiwayatFragmentSearchHistoryStringRequestClosure(this, token_pegawai, kode, directory,
            Request.Method.POST, directory.get() + AppURLs.URL_SEARCH_TRANSAKSI,
            Response.Listener<String> {response ->

                swipeRef!!.isRefreshing = false
                try {
                    val jsonArray = JSONArray(response)
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        val dateInString = obj.getString("waktu_transaksi")
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val waktu_transaksi = sdf.parse(dateInString)
                        val shortDateFormat = DateFormat.getDateInstance()
                        val modifiedDate = shortDateFormat.format(waktu_transaksi)
                        val id_transaksi = obj.getString("id_transaksi")
                        val kode_transaksi = obj.getString("kode_transaksi_device")
                        val nama_pegawai = obj.getString("nama_pegawai")
                        val diskon = obj.getString("diskon")
                        val status_transaksi = obj.getString("status_transaksi")
                        val nama_toko = obj.getString("nama_toko")
                        val no_tlp = obj.getString("no_tlp")
                        val email = obj.getString("email")
                        val total = obj.getString("subtotal")
                        val time = obj.getString("jam")
                        val total_barang = obj.getString("jml")

                        val transferModel = RiwayatModel(id_transaksi,kode_transaksi,
                            waktu_transaksi,dateInString,nama_pegawai,diskon,status_transaksi,
                            nama_toko,no_tlp,email,total,time,total_barang)
                        // After each parsed row, the whole list is sorted and sectioned again and
                        // a new adapter is set, so the list is complete after the last row. An
                        // empty array leaves the adapter unchanged.
                        transferList!!.add(transferModel)
                        historyList = sortAndAddSections(transferList!!)
                        adapter = RiwayatAdapter(activity!!,historyList!!)
                        listView!!.adapter = adapter
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    AlertDialog.Builder(context).setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                        .setNegativeButton("Lanjutkan", null).show()
                }
            },Response.ErrorListener {error->
                swipeRef!!.isRefreshing = false
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                alertDialog.setNegativeButton("Lanjutkan",null)
                alertDialog.show()
            })
        val queue = getQueue()
        stringRequest.retryPolicy = DefaultRetryPolicy(Params.VOLLEY_TIMEOUT_MS,
            Params.VOLLEY_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(stringRequest)
    }

    /**
     * Creates the queue from the application context on the first call and reuses it after that;
     * once onDestroy has cleared it, the next call creates a new queue.
     */
    private fun getQueue(): RequestQueue {
        val q = requestQueue ?: Volley.newRequestQueue(activity!!.applicationContext)
        requestQueue = q
        return q
    }

    override fun onDestroy() {
        // Stopping halts the queue's dispatchers, and clearing the field lets getQueue build a new
        // queue if needed.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Each time the fragment stops, the two temporary transaction tables are emptied and the
     * stored payment method and discount are removed from shared preferences.
     */
    override fun onStop() {
        super.onStop()
        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()
        val preferences=context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // Each removal is written with commit, synchronously on the calling thread.
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()

    }

}
