/*
 * Builds the new-transaction screen: a scrollable tab strip over a pager, with one item-list tab
 * per stored category and a leading favourites tab when any favourite item is stored. While the
 * tabs are first built from the local tables, three GET requests fetch categories, items and
 * payment methods from the shop address kept in shared preferences. Each request sends the stored
 * token as a header and, on a JSON-array reply, empties and refills its own offline table. The
 * category and item replies then rebuild the tabs if the fragment is still attached. All three
 * requests go through one request queue held by the companion object.
 */
package com.zalririx.iposlite

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.MyPagerAdapter
import com.zalririx.iposlite.model.ItemModel
import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterSetting
import org.json.JSONArray
import org.json.JSONException

class TransaksiFragment : Fragment() {
    var viewpager: ViewPager? = null
    var tabsmain : TabLayout? = null
    /**
     * Only this helper is closed, at the end of onCreateView; every other database call below
     * builds its own helper.
     */
    var transaksiDBHelper : TransaksiDBHelper = TransaksiDBHelper(context)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view : View = inflater.inflate(R.layout.fragment_transaksi, container, false)
        // Both the activity and context are force-unwrapped here, so the fragment must be attached
        // before its view is created.
        activity!!.setTitle("Transaksi Baru")
        viewpager = view.findViewById(R.id.viewpager_main) as ViewPager
        tabsmain = view.findViewById(R.id.tabs_main) as TabLayout

        val preferences : PrinterSetting = PrinterSetting.getSharedPreferencesModel(activity!!)
        val settingEpson = PrinterEpsonSetting(context!!)
        val settingMini = PrinterMiniSetting(context!!)
        preferences.modelName
        settingEpson.printname
        settingMini.target
        // Each sync only queues a request; its table is emptied and refilled later on the response
        // callback, so the tabs built just below come from the data already stored and are built
        // again once the categories or items arrive.
        sinkronKategori()


        // Builds the tabs at once from whatever categories and items were stored by an earlier
        // sync.
        kategori()
        sinkronItem()
        sinkronMetodePembayaran()
        transaksiDBHelper.close()
        return view
    }
    /**
     * Builds a fresh adapter on each call and replaces the pager's old one, so calling it again
     * after a sync is how the tabs refresh. For example, with two favourite items and stored
     * categories A and B the tabs are "★ Favorit", A, B; with no favourites they are A, B; with an
     * empty category table and no favourites there are no tabs.
     */
    fun kategori(){
        val adapter= MyPagerAdapter(childFragmentManager)
        if (TransaksiDBHelper(context).cekJumlahFavoriteItem() > 0){
            // The favourites tab passes "0" as its category id and is always placed first.
            adapter.add(TransaksiItemListFragment.newInstance("0"),"★  Favorit")
            for (p in TransaksiDBHelper(context).showListKategori())
            {
                adapter.add(TransaksiItemListFragment.newInstance(p.id_kategori),p.nama_kategori)
            }
        }else{
            for (p in TransaksiDBHelper(context).showListKategori())
            {
                adapter.add(TransaksiItemListFragment.newInstance(p.id_kategori),p.nama_kategori)
            }
        }

        viewpager!!.setAdapter(adapter)
        // Creates one tab per adapter page, titled with the name given to add.
        tabsmain!!.setupWithViewPager(viewpager)
        // Scrollable mode keeps long category lists usable instead of squeezing every tab into the
        // screen width.
        tabsmain!!.tabMode = TabLayout.MODE_SCROLLABLE
    }

    fun sinkronItem(){
        // The answer may arrive after this fragment has left its activity, so the callbacks keep
        // the application context rather than reading the fragment's.
        val context = context!!.applicationContext
        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // When nothing is stored, the request is still sent, with "token" as the token and "-" as
        // the address prefix.
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        val stringRequest = object : StringRequest(Request.Method.GET,direktori+AppURLs.URL_LIHAT_ITEM,
            Response.Listener { s ->
                try {
                    val obj = JSONArray(s)
                    TransaksiDBHelper(context).truncateItemOffline()
                    // A missing key in any element throws mid-loop after the truncate, leaving
                    // only the earlier rows; for example, if the third of three items lacks
                    // "harga", two items stay stored.
                    for (i in 0..obj.length() - 1) {
                        val obj = obj.getJSONObject(i)
                        TransaksiDBHelper(context).simpanItemsOffline(ItemModel(
                            obj.getString("id_item"),
                            obj.getString("nama_item"),
                            obj.getString("id_kategori"),
                            obj.getString("harga"),
                            obj.getString("image"),
                            obj.getString("status_favorit")))
                    }
                    // Rebuilding the tabs needs the child fragment manager and views, so a reply
                    // that arrives after the fragment is detached is stored but draws nothing.
                    if (isAdded) kategori()
                }catch (e: JSONException){
                    e.printStackTrace()
                }

            }, Response.ErrorListener { volleyError -> }){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                // The server receives the token under the header name "Auth".
                headers["Auth"] = token
                return headers
            }

            // When the server sent a body with the failure, the error is replaced by one whose
            // message is that body decoded as UTF-8 text.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = VolleyError(String(volleyError.networkResponse.data))
                }
                return volleyError
            }
        }

        // All syncs share one request queue.
        val requestQueue = antrian(context!!)
        requestQueue.add(stringRequest)
    }
    /**
     * Same flow as sinkronItem, against the category list address, storing each category's id and
     * name.
     */
    private fun sinkronKategori(){

        val context = context!!.applicationContext
        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        val stringRequest = object : StringRequest(Request.Method.GET,direktori+AppURLs.URL_LIST_KATEGORI,
            Response.Listener { s ->
                try {
                    // As with the item sync, the table is cleared only after the body parses as a
                    // JSON array.
                    val obj = JSONArray(s)
                    TransaksiDBHelper(context).truncateKategoriItemOffline()
                    for (i in 0..obj.length() - 1) {
                        val obj = obj.getJSONObject(i)
                        TransaksiDBHelper(context).simpanKategoriItemsOffline(obj.getString("id_kategori"),  obj.getString("nama_kategori"))
                    }
                    // Rebuilt here too, so a new or renamed category gets its tab without
                    // reopening the screen.
                    if (isAdded) kategori()
                }catch (e: JSONException){
                    e.printStackTrace()
                }

            }, Response.ErrorListener { volleyError -> }){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Auth"] = token
                return headers
            }

            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = VolleyError(String(volleyError.networkResponse.data))
                }
                return volleyError
            }
        }
        val requestQueue = antrian(context!!)
        requestQueue.add(stringRequest)

    }
    /**
     * Same flow again for payment methods; no tabs show them, so the reply only refills the table.
     */
    private fun sinkronMetodePembayaran(){

        val context = context!!.applicationContext
        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id_toko = sharedPreferences.getString(AppURLs.ID_TOKO,"id")
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO,"-")
        val stringRequest = object : StringRequest(Request.Method.GET,direktori+AppURLs.URL_LIST_METODE_PEMBAYARAN,
            Response.Listener { s ->
                try {
                    // Cleared only after the body parses as a JSON array, as with categories.
                    val obj = JSONArray(s)
                    TransaksiDBHelper(context).truncateMetodePembayaranOffline()
                    for (i in 0..obj.length() - 1) {
                        val obj = obj.getJSONObject(i)
                        // Only the method name is kept from each element.
                        TransaksiDBHelper(context).simpanMetodePembayaranOffline(obj.getString("nama_metode"))
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }

            }, Response.ErrorListener { volleyError -> }){
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Auth"] = token
                return headers
            }
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var volleyError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    volleyError = VolleyError(String(volleyError.networkResponse.data))
                }
                return volleyError
            }
        }

        val requestQueue = antrian(context!!)
        requestQueue.add(stringRequest)
    }

    companion object {
        /**
         * Held by the companion object, so every instance of this fragment shares one queue for
         * the life of the process.
         */
        private var antrianRequest: RequestQueue? = null

        private fun antrian(context: Context): RequestQueue {
            // Made on first use from the application context, so the shared queue never holds on
            // to an activity.
            return antrianRequest ?: Volley.newRequestQueue(context.applicationContext).also { antrianRequest = it }
        }
    }
}
