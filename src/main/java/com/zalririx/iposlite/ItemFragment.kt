/*
 * Shows the store's item categories as scrollable tabs, which it loads from the server, and lets
 * the user add a new category. onCreateView checks connectivity and wires the views, then calls
 * kategori, whose GET response builds one ItemListFragment tab per category. The add button opens
 * a dialog that validates the name and passes it to tambahKategori. That method POSTs the name
 * and, on success, relaunches MainActivity on the Item menu. Both requests read the token and the
 * server directory from the same shared preferences and use one Volley queue held in the companion
 * object, and onStop clears temporary transaction data and two payment keys.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.MyPagerAdapter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ItemFragment : Fragment() {

    var viewpager: ViewPager? = null
    var tabsmain: TabLayout? = null

    /**
     * Accepts one or more ASCII letters or digits only, so "Minuman" passes but "Makanan Ringan"
     * fails because of the space.
     */
    private var sRegex = Regex("^[a-zA-Z0-9]+\$")
    /**
     * Set from the active network in onCreateView and used there to decide whether the offline
     * dialog is shown.
     */
    var isConnected: Boolean = false
    var transaksiDBHelper = TransaksiDBHelper(context)

    /**
     * One queue shared by every instance of this fragment, created on first use.
     */
    companion object {
        private var sharedQueue: RequestQueue? = null
    }

    /**
     * Returns the shared queue, creating it from ctx's application context on the first call only,
     * so the queue does not keep a reference to an activity.
     */
    private fun requestQueue(ctx: Context): RequestQueue {
        val q = sharedQueue ?: Volley.newRequestQueue(ctx.applicationContext)
        sharedQueue = q
        return q
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_item, container, false)
        activity!!.setTitle("Item")


        //Check Network Connectivity
        val cm =
            context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline, and a network that is still connecting counts
        // as online.
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        isConnected = activeNetwork?.isConnectedOrConnecting == true




        // With setCancelable(false), back presses and outside touches do not close the dialog, so
        // its button, which starts MainActivity, is the only way out. The view setup and kategori
        // below still run while it is showing.
        if (!isConnected) {
            val builder = AlertDialog.Builder(context)

            builder.setCancelable(false)
            builder.setMessage("Halaman ini hanya dapat diakses saat online")

            // add a button
            builder.setNegativeButton("Lanjutkan") { arg0, arg1 ->
                val intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
            }
            // create and show the alert dialog
            builder.show()


        }


        viewpager = v.findViewById(R.id.viewpager_main) as ViewPager
        tabsmain = v.findViewById(R.id.tabs_main) as TabLayout
        val addKategori = v.findViewById(R.id.addKategori) as Button


        // The request runs asynchronously, and its listener later fills viewpager and tabsmain,
        // which are assigned just above.
        kategori()
        addKategori.setOnClickListener {
            simpanKategoriDialog()

        }
        return v
    }

    /**
     * GETs the category list from the stored directory plus URL_LIST_KATEGORI, sending the token
     * in an Auth header. If the keys are missing, the defaults "token" and "-" are sent instead.
     */
    fun kategori() {


        val sharedPreff: SharedPreferences =
            activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = sharedPreff.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreff.getString(AppURLs.DIREKTORI_TOKO, "-");

        // Load the category list and build one tab per category
        val request = object : StringRequest(Request.Method.GET,
            direktori + AppURLs.URL_LIST_KATEGORI,
            Response.Listener { s ->

                try {
                    // Expects an array of objects, e.g.
                    // [{"id_kategori":"3","nama_kategori":"Minuman"}] yields one tab titled
                    // Minuman whose page is ItemListFragment for id "3". A malformed body or a
                    // missing key jumps to the catch below, leaving the pager without an adapter.
                    val array = JSONArray(s)

                    // The child fragment manager is used because the tab pages are nested inside
                    // this fragment.
                    val adapter = MyPagerAdapter(childFragmentManager)
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        val judul = item.getString("nama_kategori")
                        val id = item.getString("id_kategori")
                        val itemListFragment = ItemListFragment.newInstance(id)

                        adapter.add(itemListFragment, judul)

                    }
                    viewpager!!.adapter = adapter
                    // Called after the adapter is set so that the tabs take their titles from it.
                    tabsmain!!.setupWithViewPager(viewpager)
                    tabsmain!!.tabMode = TabLayout.MODE_SCROLLABLE
                } catch (e: JSONException) {
                    e.printStackTrace()

                }

            }, Response.ErrorListener { volleyError ->


            }) {

            override fun getHeaders(): MutableMap<String, String>? {
                val headers = HashMap<String, String>()
                headers["Auth"] = token

                return headers
            }


            // When the server sent a body, the returned error carries that body as its message;
            // otherwise the original error is returned unchanged.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    val errorString = String(volleyError.networkResponse.data)
                    return VolleyError(errorString)
                }
                return volleyError
            }
        }
        val requestQueue = requestQueue(activity!!)
        requestQueue.add(request)
    }

    private fun simpanKategoriDialog() {


        val sharedPreff: SharedPreferences =
            activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id: String? = sharedPreff.getString(AppURLs.ID_TOKO, "id")


        // requestWindowFeature must be called before setContentView, or the platform rejects it.
        val dialog1 = Dialog(activity)
        with(dialog1)
        {

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_tambah_kategori)
            val tambahKategori = findViewById(R.id.inputTambahKategori) as EditText
            val simpan = findViewById(R.id.simpanKategori) as Button



            simpan.setOnClickListener {

                val namaKategori: String = tambahKategori.text.toString()
                // The empty check runs before the pattern check so each case gets its own message,
                // and the dialog stays open to let the user correct the input.
                if (namaKategori.isEmpty()) {
                    tambahKategori.setError("Masukan nama kategori");
                    tambahKategori.requestFocus()
                } else if (!namaKategori.matches(sRegex)) {
                    tambahKategori.setError("Nama kategori hanya bisa terdiri dari huruf atau angka");
                    tambahKategori.requestFocus()
                } else {

                    if (namaKategori.length > 0 && namaKategori.matches(sRegex)) {
                        this@ItemFragment.tambahKategori(namaKategori)
                    }

                }
            }
            show()
            // The layout is set after show so the dialog spans the full screen width, with a
            // height that wraps its content.
            window!!.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }

    }

    /**
     * POSTs the new name to the stored directory plus URL_TAMBAH_KATEGORI, with the same Auth
     * token as kategori.
     */
    private fun tambahKategori(namakategori: String) {
        val sharedPreff: SharedPreferences =
            context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = sharedPreff.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreff.getString(AppURLs.DIREKTORI_TOKO, "-");


        //Proses simpan data



        val stringRequest: StringRequest =
            object : StringRequest(Request.Method.POST,
                direktori + AppURLs.URL_TAMBAH_KATEGORI,
                Response.Listener { response ->
                    if (context == null) return@Listener
                    // Branches on the "status" field: "success", the duplicate-name message, or
                    // any other value, which is treated as a generic failure. A body that is not
                    // JSON, or has no status, is only logged.
                    try {
                        val obj = JSONObject(response)
                        val statusMessage = obj.getString("status")
                        if (statusMessage == "success") {
                            Toast.makeText(
                                context,
                                "Tambah Kategori Berhasil",
                                Toast.LENGTH_LONG
                            ).show()
                            // Relaunching MainActivity with menuFragment "Item" brings this screen
                            // back, so kategori reloads the tab list including the new category.
                            val intent = Intent(context, MainActivity::class.java)
                            intent.putExtra("menuFragment", "Item")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            context!!.startActivity(intent)
                        } else if (statusMessage == "nama kategori sudah ada") {
                            val builder = AlertDialog.Builder(context)
                            builder.setMessage("Nama kategori sudah ada, silahkan coba nama yang berbeda.")
                            builder.setNegativeButton("Lanjutkan", null)
                            builder.show()

                        } else {
                            val builder = AlertDialog.Builder(context)
                            builder.setTitle("Tambah kategori gagal")
                            builder.setMessage("Silahkan coba beberapa saat lagi ")
                            builder.setNegativeButton("Lanjutkan", null)
                            builder.show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { volleyError ->
                    //Proses dialog
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Tambah kategori gagal")
                    builder.setMessage("Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Auth"] = token


                    return headers
                }

                // Volley sends these as the form-encoded body of the POST.
                override fun getParams(): MutableMap<String, String> {

                    //Creating parameters
                    val params = HashMap<String, String>()
                    //Adding parameters
                    params["nama_kategori"] = namakategori
                    //returning parameters
                    return params
                }


                // Works the same way as the error parsing in kategori, turning the response body
                // into the error message.
                override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                        val errorString = String(volleyError.networkResponse.data)
                        return VolleyError(errorString)
                    }
                    return volleyError
                }
            }


        //Adding request to the queue
        val requestQueue = requestQueue(context!!)
        requestQueue.add(stringRequest)
    }

    /**
     * Runs every time the fragment stops, including when the user leaves the screen or the app
     * goes to the background. It clears the temporary transaction and payment-method tables and
     * the stored payment method and discount.
     */
    override fun onStop() {
        super.onStop()

        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()

        val sharedPreff: SharedPreferences =
            context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val editor = sharedPreff.edit()
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit();
        editor.remove(AppURLs.JUMLAH_DISKON).commit();
        editor.apply()



    }
}
