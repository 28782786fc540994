/*
 * Shows a pull-to-refresh list of PegawaiModel entries fetched from the store's server. Admin
 * users also get a button that opens TambahPegawaiActivity. onCreateView checks connectivity,
 * starts the first load through listPegawai and sets the refresh gesture to load again.
 * listPegawai sends a Volley GET with the stored token to a URL built from the stored store
 * directory, parses the JSON array into pegawaiList and binds the ListView. onStop clears the
 * temporary transaction tables and the stored payment method and discount keys whenever this
 * fragment stops.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.PegawaiListAdapter
import com.zalririx.iposlite.model.PegawaiModel

import org.json.JSONArray
import org.json.JSONException

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 */
class PegawaiFragment : Fragment() {
    private var listView: ListView? = null
    /**
     * The list is shared by every load, and only the refresh listener empties it, so the adapter
     * always shows this one instance.
     */
    private var pegawaiList: MutableList<PegawaiModel>? = null
    private var TAG : String = PegawaiFragment::class.java.simpleName
    private var swipeRef: SwipeRefreshLayout? = null;
    private var requestQueue: RequestQueue? = null
    /**
     * This is set once in onCreateView from the active network info and is not checked again
     * before later refreshes.
     */
    var isConnected = false
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_pegawai, container, false)
        // A missing privilege falls back to "prev", so a user with no stored value is treated as
        // non-admin below.
        val sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val userPrev = sharedPreferences.getString(AppURLs.PREVILLAGE_PEGAWAI, "prev")
        listView = view.findViewById(R.id.listviewPegawai) as ListView
        swipeRef = view.findViewById(R.id.swipe) as SwipeRefreshLayout
        pegawaiList = ArrayList()
        activity!!.setTitle("Pegawai")

        val cm = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // isConnectedOrConnecting also counts a network that is still connecting, so the offline
        // dialog appears only when there is no active network or it is neither connected nor
        // connecting.
        isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
        if(!isConnected) {
            // The dialog can only be left through its button, which starts MainActivity, and the
            // load below is still sent while offline.
            val builder = AlertDialog.Builder(context)
            builder.setCancelable(false)
            builder.setMessage("Halaman ini hanya dapat diakses saat online")
            builder.setNegativeButton("Lanjutkan") { _, _ ->
                val intent = Intent(this.context, MainActivity::class.java)
                startActivity(intent)
            }
            builder.show()
        }
        // The spinner is turned on by hand for the first load, since only the refresh gesture
        // turns it on by itself. Both the response and the error listener turn it off.
        swipeRef!!.isRefreshing = true
        listPegawai()
        swipeRef!!.setOnRefreshListener {
            listPegawai()
            pegawaiList?.clear()
        }
        val btTambahPegawai = view.findViewById(R.id.tambahPegawai) as Button
        // Only the exact string "admin" keeps the add button visible.
        if(userPrev != "admin") {
            btTambahPegawai.visibility = View.GONE
        }

        btTambahPegawai.setOnClickListener {
            val intent = Intent(this.context, TambahPegawaiActivity::class.java)
            context!!.startActivity(intent)
        }
        return view
    }

    override fun onStop() {
        super.onStop()
        // onStop runs each time the fragment stops being visible, so leaving this screen discards
        // the temporary items and payment methods held in the local database.
        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()
        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val editor = sharedPreferences.edit()
        // Removing these keys keeps a stored payment method and discount from carrying over into a
        // later transaction.
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        requestQueue?.stop()
        requestQueue = null
    }

    private fun listPegawai() {
        val sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val idToko = sharedPreferences.getString(AppURLs.ID_TOKO, "id")
        // Missing preferences fall back to placeholder strings, so the request is still sent. For
        // example, with no stored directory the URL begins with "-".
        val tokenPegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktoriToko = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val serverRequest = object : StringRequest(Request.Method.GET, direktoriToko + AppURLs.URL_LIHAT_PEGAWAI,
                Response.Listener { response ->
                    Log.e(TAG, "List Pegawai response " + response);
                    swipeRef!!.isRefreshing = false

                    try {
                        // The body must be a JSON array of objects that each have id_pegawai,
                        // username, nama_pegawai and previllege. A missing key or a non-array body
                        // throws a JSONException, which is only printed, and rows parsed before
                        // the failure stay in the list.
                        val jsonResponse = JSONArray(response)
                        for (i in 0..jsonResponse.length() -1 ){
                            val responseJSONObject = jsonResponse.getJSONObject(i)
                            val id_pegawai = responseJSONObject.getString("id_pegawai")
                            val username = responseJSONObject.getString("username")
                            val nama_pegawai = responseJSONObject.getString("nama_pegawai")
                            val previllege = responseJSONObject.getString("previllege")
                            val model = PegawaiModel(id_pegawai, username, nama_pegawai, previllege)
                            pegawaiList!!.add(model)
                            // The adapter is rebuilt and reassigned after each row, so after the
                            // last iteration the ListView is bound to the full list.
                            val adapter = PegawaiListAdapter(activity ?: return@Listener, pegawaiList!!)
                            listView!!.adapter = adapter
                        }
                    }catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    swipeRef!!.isRefreshing = false
                    // Every network or HTTP failure ends in this fixed message, even when the
                    // error carries a body from the server.
                    val builder = AlertDialog.Builder(listView!!.context)
                    builder.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()

                }){
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The stored token is sent in an Auth header on every load.
                params.put("Auth", tokenPegawai)
                return params
            }

            override fun parseNetworkError(volleyError : VolleyError) : VolleyError {
                var volleyError = volleyError
                // When the error has a response body, it is decoded as UTF-8 and becomes the
                // message of a new VolleyError. That new error replaces the original one and its
                // status information.
                if(volleyError.networkResponse!=null && volleyError.networkResponse.data!=null) {
                    val errorString : String = String(volleyError.networkResponse.data, Charsets.UTF_8)
                    volleyError = VolleyError(errorString)
                }
                return volleyError
            }
        }
        // The first load creates the request queue, and later loads reuse it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity)
        requestQueue!!.add(serverRequest)
    }

}
