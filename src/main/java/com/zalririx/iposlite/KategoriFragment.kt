/*
 * Shows a store's categories in a pull-to-refresh list and lets the user add new ones. Loading and
 * adding both read the employee token and store directory from shared preferences, build the URL
 * as that directory plus an endpoint path, and send a Volley request through one queue field.
 * Loaded rows are appended to kategoriList and shown through an adapter over that list. A
 * successful add restarts MainActivity rather than updating the list in place. Stopping the
 * fragment clears temporary transaction tables and payment-related preferences.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.KategoriListAdapter
import com.zalririx.iposlite.model.KategoriModel

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class KategoriFragment : Fragment() {

    private var listView: ListView? = null
    private var swipeRef: SwipeRefreshLayout? = null
    private var kategoriList: MutableList<KategoriModel>? = null
    private var requestQueue: RequestQueue? = null

    /**
     * Needs one or more spaces, ASCII letters or digits: "Kopi Susu 2" matches, while "Kopi-Susu"
     * does not because of the hyphen.
     */
    private var sRegex = Regex(pattern = "^[ a-zA-Z0-9]+$")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_kategori, container, false)
        listView = rootView.findViewById(R.id.listviewKategori) as ListView
        swipeRef = rootView.findViewById(R.id.swipe) as SwipeRefreshLayout
        val tambahKategori = rootView.findViewById(R.id.tambahKategori) as Button

        kategoriList = ArrayList()

        activity!!.title = "Kategori"
        // The spinner is turned on before the first load, and both response listeners turn it off
        // again.
        swipeRef!!.setRefreshing(true)
        listKategori()

        swipeRef!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Volley delivers results on the main thread after this callback returns, so the
                // clear below runs before new rows arrive and the reload fills an empty list
                // instead of doubling the rows.
                listKategori()
                if (kategoriList != null) {
                    kategoriList!!.clear()
                }
            }
        })

        tambahKategori.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                simpanKategoriDialog()
            }
        })

        return rootView
    }

    /**
     * Fetches categories for the stored store directory and appends them to kategoriList without
     * clearing it, so the refresh path clears the list itself. Missing preferences fall back to
     * the defaults "token" and "-".
     */
    private fun listKategori() {
        val sharedPreferences =
            activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id_toko = sharedPreferences.getString(AppURLs.ID_TOKO, "id")
        val token_pegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val dirToko = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest = object : KategoriListRequest(
            this, token_pegawai, dirToko, Request.Method.GET, dirToko + AppURLs.URL_LIST_KATEGORI,

            Response.Listener { response ->
                swipeRef!!.isRefreshing = false
                // The fragment may be detached while the request is in flight, and the activity!!
                // calls below would then throw.
                if (activity == null) return@Listener
                try {
                    val jsonArray = JSONArray(response)

                    // Expects a JSON array of objects with string fields id_kategori,
                    // nama_kategori and id_toko. A missing key throws JSONException, which ends
                    // the loop and keeps the rows added before it.
                    for (index in 0..jsonArray.length() -1){
                        val jsonObject = jsonArray.getJSONObject(index)
                        val idKat = jsonObject.getString("id_kategori")
                        val namaKat = jsonObject.getString("nama_kategori")
                        val id_toko = jsonObject.getString("id_toko")
                        val kategori = KategoriModel(
                            idKat, namaKat,id_toko
                        )
                        kategoriList!!.add(kategori)

                        // The adapter is rebuilt and attached after each appended row, so the list
                        // shows the rows parsed so far. An empty array sets no adapter at all.
                        val kategoriListAdapter = KategoriListAdapter(activity!!, kategoriList!!)
                        listView!!.adapter = kategoriListAdapter
                    }
                } catch (e: JSONException){
                    // A malformed body is logged and reported with a short message; the spinner
                    // is already off.
                    e.printStackTrace()
                    Toast.makeText(activity, "Gagal memuat data. Silahkan coba beberapa saat lagi ", Toast.LENGTH_LONG).show()
                }
            },

            Response.ErrorListener { error ->
                swipeRef!!.isRefreshing = false
                // Any transport or HTTP error, including one rewritten to carry the response body,
                // ends in this same generic message.
                val alertDialog = AlertDialog.Builder(listView!!.context)
                alertDialog.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                alertDialog.setNegativeButton("Lanjutkan", null)
                alertDialog.show()

            }
        ){}

        // One queue is shared by all list loads and stopped when the fragment is destroyed.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity!!.applicationContext)
        requestQueue!!.add(stringRequest)
    }

    /**
     * Opens a title-less input dialog whose save button checks the name and sends the request only
     * when it is non-empty and matches sRegex. Nothing here dismisses the dialog after a save.
     */
    private fun simpanKategoriDialog() {
        val sharedPreferences =
            activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id_toko = sharedPreferences.getString(AppURLs.ID_TOKO, "id")

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_tambah_kategori)

        val namaKategori = dialog.findViewById(R.id.inputTambahKategori) as EditText
        val simpanKategori = dialog.findViewById(R.id.simpanKategori) as Button

        simpanKategori.setOnClickListener {
            val kategori = namaKategori.text.toString()

            when {
                kategori.isEmpty() -> {
                    namaKategori.error = "Masukan nama kategori"
                    namaKategori.requestFocus()
                }

                !kategori.matches(regex = sRegex) -> {
                    namaKategori.error = "Nama kategori hanya bisa terdiri dari huruf atau angka"
                    namaKategori.requestFocus()
                }
                // This branch is reached only when both earlier ones fail, so its condition always
                // holds here. "Snack" is sent, and so is a single space, since spaces satisfy
                // sRegex.
                kategori.length > 0 && kategori.matches(regex = sRegex) -> {
                    tambahKategori(kategori)
                }
            }
        }
        dialog.show()
        // Makes the dialog as wide as the screen and only as tall as its content.
        dialog.window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Posts the new name and branches on the status string in the JSON reply: "success", the
     * duplicate-name status, or anything else treated as failure.
     */
    private fun tambahKategori(kategori: String) {
        val sharedPreferences =
            context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token_pegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI,"token")
        val dirToko = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest = object : KategoriTambahRequest(
            this, token_pegawai, kategori, dirToko, Request.Method.POST, dirToko + AppURLs.URL_TAMBAH_KATEGORI,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)

                    val status = jsonObject.getString("status")

                    if (status == "success"){
                        Toast.makeText(context,"Tambah Kategori Berhasil", Toast.LENGTH_LONG).show()

                        // The list is not reloaded here. Instead MainActivity is started with the
                        // extra menuFragment set to "Kategori" and no transition animation.
                        val intent = Intent(context, MainActivity::class.java)
                        intent.putExtra("menuFragment", "Kategori")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        context!!.startActivity(intent)
                    } else if (status == "nama kategori sudah ada"){
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setMessage("Nama kategori sudah ada, silahkan coba nama yang berbeda.")
                        alertDialog.setNegativeButton("Lanjutkan", null)
                        alertDialog.show()
                    } else {
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setTitle("Tambah kategori gagal")
                        alertDialog.setMessage("Silahkan coba beberapa saat lagi ")
                        alertDialog.setNegativeButton("Lanjutkan", null)
                        alertDialog.show()
                    }
                }catch (e: JSONException){
                    // A reply that is not a JSON object, or has no status field, ends up here.
                    e.printStackTrace()
                    Toast.makeText(context, "Tambah kategori gagal", Toast.LENGTH_LONG).show()
                }

            },

            Response.ErrorListener { error ->
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setTitle("Tambah kategori gagal")
                alertDialog.setMessage("Silahkan coba beberapa saat lagi ")
                alertDialog.setNegativeButton("Lanjutkan", null)
                alertDialog.show()
            }
        ){}

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity!!.applicationContext)
        requestQueue!!.add(stringRequest)
    }

    /**
     * Runs every time the fragment stops, including when the app goes to the background. It
     * empties the temporary transaction and payment-method tables and removes the stored payment
     * method and discount.
     */
    override fun onStop() {
        super.onStop()
        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()

        val sharedPreferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the field lets listKategori or tambahKategori build a fresh queue if either
        // runs again.
        requestQueue?.stop()
        requestQueue = null
    }

}
