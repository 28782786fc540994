/*
 * Shows the items of one category in a swipe-refreshable list, loading them with a Volley GET
 * request. newInstance stores the category id in the fragment arguments under PAGE_NUM.
 * onCreateView reads that id, turns the refresh spinner on and calls listItem, and each swipe
 * clears the list and calls listItem again. The response callback appends matching items to the
 * shared itemList and sets the adapter, and both callbacks stop the spinner. The request queue is
 * shared across calls and stopped and released in onDestroy.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import com.android.volley.AuthFailureError
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.ItemListAdapter
import com.zalririx.iposlite.model.ItemModel
import org.json.JSONArray
import org.json.JSONException

class ItemListFragment : Fragment() {
    private var listView : ListView? = null
    /**
     * Filled only by appending in onResponse, and emptied only by the refresh listener before it
     * fetches again.
     */
    private var itemList : MutableList<ItemModel>? = null
    private var swipeRef : SwipeRefreshLayout? = null
    /**
     * Created on the first listItem call; onDestroy sets it back to null, so a later call would
     * build a new one.
     */
    private var requestQueue : RequestQueue? = null
    var TransaksiDBHelper: TransaksiDBHelper = TransaksiDBHelper(context)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_item_list, container, false)
        listView = view.findViewById(R.id.listviewItem) as ListView
        swipeRef= view.findViewById(R.id.swipe) as SwipeRefreshLayout
        itemList = mutableListOf()
        // Throws unless the fragment was built through newInstance or otherwise given a PAGE_NUM
        // argument; this string is the category id used for filtering and for the add screen.
        val page: String = arguments!!.getString(PAGE_NUM)
        // The first load does not come from a swipe, so the spinner is switched on by hand; either
        // request callback switches it off.
        swipeRef!!.isRefreshing = true
        listItem(page)
        swipeRef!!.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                if (itemList != null)
                {
                    // Needed because onResponse only appends; without clearing, each refresh would
                    // list every item twice.
                    itemList!!.clear()
                }
                listItem(page)
            }

        })
        val tambah: Button = view.findViewById(R.id.tambahItem) as Button
        tambah.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, TambahEditItemActivity::class.java)
                intent.putExtra("task","tambah")
                // Passes the mode string "tambah" and the current category id to the add/edit
                // screen.
                intent.putExtra("katTambah",page)
                context!!.startActivity(intent)
            }

        })
        return view
    }

    /**
     * Fetches every item from the server and keeps only those whose id_kategori equals the given
     * id, comparing as strings; the request queue is made on the first call and reused.
     */
    fun listItem (id_kategori: String){
        val sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // When no value is stored, "token" and "-" are used instead; the stored directory is
        // joined directly in front of URL_LIHAT_ITEM.
        var token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        var dir = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val stringRequest: StringRequest = object : StringRequest(Method.GET, dir+AppURLs.URL_LIHAT_ITEM, object : Response.Listener<String?> {
            override fun onResponse(response: String?) {
                // Stopped before parsing, so the spinner also stops when parsing throws.
                swipeRef!!.isRefreshing = false
                try {
                    val jsonArray = JSONArray(response)
                    var i = 0
                    while (i < jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        var cek_kat= obj.getString("id_kategori")
                        // Plain string equality, so "3" matches "3" but not "03" or " 3".
                        if (cek_kat == id_kategori){
                            val id_item = obj.getString("id_item")
                            val nama_item = obj.getString("nama_item")
                            val id_kategori = obj.getString("id_kategori")
                            val harga_item = obj.getString("harga")
                            val gambar_item = obj.getString("image")
                            val fav = obj.getString("status_favorit")
                            val item = ItemModel(id_item,nama_item,id_kategori,harga_item,gambar_item,fav)
                            itemList!!.add(item)

                            // The adapter is rebuilt over the whole list after each match; if the
                            // fragment has no activity, the return leaves onResponse and the
                            // remaining items are skipped.
                            val adapter = ItemListAdapter(activity ?: return,itemList!!)
                            listView!!.adapter= adapter
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    // Any body that is not a JSON array of objects with these keys ends here and
                    // is treated as an ended session. The dialog cannot be cancelled, and its
                    // button clears the login flag and opens LoginPegawaiActivity.
                    e.printStackTrace()
                    var builder =AlertDialog.Builder(context)
                    builder.setCancelable(false)
                    builder.setMessage("Silahkan login kembali untuk melanjutkan")
                    builder.setNegativeButton("Lanjutkan",object: DialogInterface.OnClickListener{
                        override fun onClick(arg0: DialogInterface, arg1: Int) {
                            // commit writes synchronously, so the flag is saved before the login
                            // screen starts.
                            sharedPreferences.edit().putBoolean(AppURLs.STATUS_LOGIN_PEGAWAI, false).commit()
                            val intent = Intent(context, LoginPegawaiActivity::class.java)
                            startActivity(intent)
                        }

                    })
                    builder.show()
                }

            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError){
                // Covers network failures and HTTP error codes; the list is left as it was, and
                // the dialog can only be dismissed.
                swipeRef!!.isRefreshing = false
                var builder = AlertDialog.Builder(context)
                builder.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                builder.setNegativeButton("Lanjutkan",null)
                builder.show()
            }

        }) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                // The saved token is sent in a custom "Auth" header on every request.
                headers["Auth"] = token
                return headers
            }
            override fun parseNetworkError(volleyError: VolleyError):VolleyError {
                // When the server sent a body, the error passed to onErrorResponse is replaced by
                // one whose message is that body decoded with the platform default charset.
                // Otherwise the original error is passed on.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val volleyError = VolleyError(String(volleyError.networkResponse.data))
                    return volleyError
                }
                return volleyError
            }
        }

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity)
        }
        requestQueue!!.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatch threads; clearing the field keeps a stopped queue from being
        // reused.
        requestQueue?.stop()
        requestQueue = null
    }

    companion object {
        val PAGE_NUM: String = "PAGE_NUM"
        /**
         * Builds the fragment with the category id stored under PAGE_NUM, as onCreateView
         * requires.
         */
        fun newInstance(page: String): ItemListFragment {
            val fragment = ItemListFragment()
            val args = Bundle()
            args.putString(PAGE_NUM,page)
            fragment.arguments = args
            return fragment
        }

    }
}
