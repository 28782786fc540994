/*
 * Hosts the point-of-sale app's main screen: a navigation drawer whose items swap fragments into
 * one content frame, plus a double-press back exit and a logout confirmation. On every resume, if
 * a network was found at creation time, it pushes locally stored transactions that failed to sync,
 * and queued e-mail receipts, to the store's server. Each such record is sent as its own Volley
 * form POST with an Auth header taken from shared preferences. Local rows are updated or deleted
 * only when the server replies with status "success", so anything else is tried again on a later
 * resume.
 */
package com.zalririx.iposlite

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.helper.Params
import com.prirerio.android.sdk.CLErrorResponse
import com.prirerio.android.sdk.login.CLLoginHandler
import com.prirerio.android.sdk.login.CLLoginResponse
import com.prirerio.android.sdk.login.ICLLoginService
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, ICLLoginService {

    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true exits
     * the app.
     */
    private var doubleBackToExitPressedOnce = false
    private var loginHandler: CLLoginHandler? = null
    /**
     * Local database helper behind both resume-time uploads: it supplies the failed-transaction
     * and receipt rows and records each server success.
     */
    var TransaksiDBHelper = TransaksiDBHelper(this)
    /**
     * Measured only once, in onCreate, so onResume acts on the network state from creation and not
     * the current one.
     */
    var isConnected:Boolean = false
    private var queue: RequestQueue? = null

    private fun sharedQueue(): RequestQueue {
        if (queue == null) queue = Volley.newRequestQueue(applicationContext)
        return queue!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Asks for location and storage permissions as the screen is built; the answer is not
        // awaited, and setup continues either way.
        requestPermission()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val headerview = navigationView.getHeaderView(0)
        val disable = headerview.findViewById<ImageButton>(R.id.closeDrawer)
        disable.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            }

        })

        // Links the toolbar's hamburger button to the drawer; syncState afterwards makes the icon
        // match whether the drawer is open.
        val toggle = ActionBarDrawerToggle(
            this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.home)

        // Home is committed first, so a launch without a recognised menuFragment extra always
        // opens on the home screen.
        displaySelectedScreen(R.id.home)

        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Null activeNetworkInfo means no network, so the flag stays false and onResume skips all
        // syncing.
        isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting

        // Logs the merchant in to the payment SDK for the e-wallet screens; the SDK user ID and PIN
        // are the settings prirerio.sdk.user and prirerio.sdk.pin.
        loginHandler = CLLoginHandler(this, this)
        loginHandler?.doLogin(System.getProperty("prirerio.sdk.user"), System.getProperty("prirerio.sdk.pin"))

        // Lets another screen reopen this activity on a given section: "Item", for example,
        // replaces the home fragment just committed with ItemFragment and checks that drawer item;
        // an unknown value leaves home in place.
        val menu = intent.getStringExtra("menuFragment")
        if (menu != null){
            if (menu=="Pegawai"){
                displaySelectedScreen(R.id.pegawai)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.pegawai)
            }else if (menu=="Item"){
                displaySelectedScreen(R.id.item)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.item)
            }else if (menu=="Transaksi"){
                displaySelectedScreen(R.id.transaksi)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.transaksi)
            }else if (menu=="Kategori"){
                displaySelectedScreen(R.id.kategori)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.kategori)
            }else if (menu=="Riwayat"){
                displaySelectedScreen(R.id.riwayat)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.riwayat)
            }else if (menu=="Printer"){
                displaySelectedScreen(R.id.printer)
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.printer)
            }
        }



    }

    /**
     * Handles back in this order: an open drawer is closed first; otherwise a second press within
     * the window leaves the app and clears its task's activities.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            return
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            moveTaskToBack(true)
            finishAffinity()
            return
        }

        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show()

        // Resets the flag after 2000 ms, so presses 1 s apart exit while presses 3 s apart only
        // show the toast again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }


    /**
     * Login service callbacks only show the SDK's message in a toast and change no state here.
     */
    override fun onLoginSuccess(clLoginResponse: CLLoginResponse) {
        Toast.makeText(this, "onLoginSuccess "+clLoginResponse.message, Toast.LENGTH_SHORT).show()
    }

    override fun onLoginError(errorResponse: CLErrorResponse) {
        Toast.makeText(this, "onLoginError "+errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onNewVersionAvailable(errorResponse: CLErrorResponse) {
        Toast.makeText(this, "onNewVersionAvailable "+errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onApplicationExpired(errorResponse: CLErrorResponse) {
        Toast.makeText(this, "onApplicationExpired "+errorResponse.errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun onStartActivation(mobileUpdateURL: String) {
    }


    /**
     * Handle navigation view item clicks here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        displaySelectedScreen(item.itemId)
        return true
    }

    /**
     * Maps a menu id to a new fragment instance and title; the home screen sets a null title.
     */
    private fun displaySelectedScreen(itemId: Int) {
        var fragment: Fragment? = null
        when (itemId) {
            R.id.home -> {
                fragment = HomeFragment()
                setTitle(null)
            }
            R.id.item -> {
                fragment = ItemFragment()
                setTitle("Item")
            }
            R.id.transaksi -> {
                fragment = TransaksiFragment()
                setTitle("Transaksi Baru")
            }
            R.id.kategori -> {
                fragment = KategoriFragment()
                setTitle("Kategori")
            }
            R.id.riwayat -> {
                fragment = RiwayatFragment()
                setTitle("Riwayat Transaksi")
            }
            R.id.pegawai -> {
                fragment = PegawaiFragment()
                setTitle("Pegawai")
            }
            R.id.laporan_pembayaran -> {
                fragment = ReportPaymentFragment()
                setTitle("Laporan Pembayaran")
            }
            R.id.laporan_transaksi -> {
                fragment = ReportSalesFragment()
                setTitle("Laporan Transaksi")
            }
            R.id.printer -> {
                fragment = PrinterSettingFragment()
                setTitle("Printer Setting")
            }
            // Logout also shows a fragment, but the actual session change happens in the
            // confirmation dialog that logout() opens.
            R.id.logout -> {
                fragment = Logout()
                setTitle("Logout")
                logout()
            }

        }

        // An id with no matching branch leaves fragment null, so the current screen stays and only
        // the drawer closes.
        if (fragment != null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.content_frame, fragment)
            ft.commit()

        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
    }

    /**
     * True only if every listed permission is already granted; an empty list gives true.
     */
    private fun checkPermission(context: Context, vararg permissions: String): Boolean {
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * All three permissions go in one request, with request code 1, whenever any of them is
     * missing.
     */
    private fun requestPermission() {
        val PERMISSION_ALL = 1
        val PERMISSIONS = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (!checkPermission(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL)
        }
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it, so the user must pick one of
     * the two buttons.
     */
    private fun logout(){
        val editor = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0).edit()
        //pembuatan dialog
        val builder =
            AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("Logout.")
        builder.setMessage("Yakin ingin logout?")
        builder.setNegativeButton("Tidak",
            object:DialogInterface.OnClickListener { //jika user memilih tidak maka akan kembali ke halaman sebelumnya
                override fun onClick(arg0:DialogInterface , arg1:Int) {
                    // Declining starts a fresh MainActivity and finishes this one, so the app
                    // returns to its default home screen.
                    val intent = Intent(this@MainActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        // Confirming writes the login flag as false with a synchronous commit, so it is saved
        // before the login screen starts and this activity finishes.
        builder.setPositiveButton("Ya",object:DialogInterface.OnClickListener { override fun onClick(arg0:DialogInterface, arg1:Int){
            //set session shared preferences ke false
            editor.putBoolean(AppURLs.STATUS_LOGIN_PEGAWAI,false)

            //edit shared preferences
            editor.commit()


            //kembali ke halaman login
            val intent = Intent(this@MainActivity, LoginPegawaiActivity::class.java)
            startActivity(intent)
            finish()
        }
        })
        builder.show()
    }

    /**
     * Runs on each return to the screen; each upload kind runs only when its local count is above
     * zero and the creation-time flag is true.
     */
    override fun onResume() {
        super.onResume()
        if (isConnected){
            if (TransaksiDBHelper.cekJumlahTransaksiGagal()>0) {
                sinkronTransaksi()
            }
            if (TransaksiDBHelper.cekJumlahKirimStruk()>0){
                getDataStruk()
            }
        }

    }

    override fun onDestroy() {
        queue?.stop()
        queue = null
        super.onDestroy()
    }

    /*
    *---------------------------------------------
    * SINKRON TRANSAKSI
    *---------------------------------------------
    */
    private fun sinkronTransaksi(){
        // Sends one request per failed transaction, all queued at once with no ordering between
        // them or wait for replies.
        for (trans in TransaksiDBHelper.allTransaksiGagal()){
            var id_trans = trans.id_trans
            var kode_trans = trans.kode_tran
            var nama_pegawai = trans.nama_pegawai
            var tgl_trans = trans.waktu
            var diskon = trans.diskon
            var status = trans.status_transaksi

            simpanTransaksiServer(id_trans, kode_trans, nama_pegawai, tgl_trans, diskon, status)
        }
    }

    /**
     * Posts one transaction, with its saved lines and payments, to the store's server through
     * SimpanTransaksiServerStringRequest and marks the local row as synced only when the reply
     * confirms success.
     */
    private fun simpanTransaksiServer(id:String, kode:String, nama:String, waktu:String,  diskon:String, status_trans:String){
        val shared = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // Missing preferences fall back to "token" and "-", so the request is still sent, with
        // those values.
        val token = shared.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = shared.getString(AppURLs.DIREKTORI_TOKO, "-")

        // The store's directory value is joined directly in front of the endpoint path to form the
        // full URL.
        val stringRequest = SimpanTransaksiServerStringRequest(this, token!!, waktu, nama, diskon, status_trans, kode,
            direktori, id, Request.Method.POST, direktori+AppURLs.URL_SIMPAN_TRANSAKSI_SERVER,
            Response.Listener { response ->
                try {

                    val obj = JSONObject(response)
                    val status = obj.getString("status")
                    // Any other status, a network error, or a body that is not JSON leaves the row
                    // untouched, so it is picked up again on the next resume.
                    if (status.equals("success")){
                        // The local id is only used here and is never sent, and it must be numeric
                        // text because toInt throws otherwise.
                        TransaksiDBHelper.updateStatusSinkronSukses(id.toInt())
                    }


                } catch (e: JSONException) {
                    e.printStackTrace()

                }
            },
            Response.ErrorListener { error ->

            })
        // All calls share one request queue, kept until the screen is destroyed.
        val requestQueue = sharedQueue()
        // Timeout and retry count come from shared Params constants, with Volley's default backoff
        // multiplier.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(Params.VOLLEY_TIMEOUT_MS,
            Params.VOLLEY_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(stringRequest)
    }

    /*
    *---------------------------------------------
    * KIRIM STRUK
    *---------------------------------------------
    */
    private fun getDataStruk(){
        // Queues one receipt e-mail request per stored receipt row; each is sent separately.
        for (data in TransaksiDBHelper.allDataStruk()){
            var nama_toko = data.nama_toko
            var email_toko = data.email_toko
            var no_tlp_toko = data.no_tlp_toko
            var diskon = data.diskon
            var tanggal = data.tanggal
            var total = data.total
            var kode_transaksi = data.kode_transaksi
            var email_penerima = data.email_penerima

            KirimStruk(nama_toko, email_toko, no_tlp_toko, diskon, tanggal, total, kode_transaksi, email_penerima)
        }
    }

    /**
     * Posts a receipt, with store details, totals, line items and payments, for the server to
     * e-mail, and deletes the local receipt row only when the reply says "success".
     */
    private fun KirimStruk(nama_toko: String, email_toko: String, no_tlp_toko: String, diskon: String, tanggal: String, total: String, kode:String, email_penerima: String) {
        val shared = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = shared.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = shared.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest = object : StringRequest(Request.Method.POST, direktori+AppURLs.URL_KIRIM_STRUK_VIA_EMAIL,
            Response.Listener { response ->
                try {
                    val obj = JSONObject(response)
                    val status = obj.getString("status")
                    if (status=="success"){
                        // Receipt rows are keyed by transaction code, so success removes the
                        // queued receipt and it is not sent again.
                        TransaksiDBHelper.deleteDataStruk(kode)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            },
            Response.ErrorListener { error ->

            }) {

            override fun getHeaders(): MutableMap<String, String> {
                val header = HashMap<String, String>()
                header.put("Auth", token!!)
                return header
            }
            // Builds the body on demand, reading line items and payments from the local database
            // at send time.
            override fun getParams(): Map<String, String> {
                //Adding parameters
                var i=0
                val params = HashMap<String, String>()
                params["nama_toko"] = nama_toko!!
                params["email_toko"] = email_toko!!
                params["no_telp"] = no_tlp_toko!!
                params["diskon"] = diskon!!
                params["kode_transaksi"] = kode
                params["total"] = total!!
                params["tanggal_transaksi"] = tanggal!!
                params["email"] = email_penerima
                // Line items become indexed array fields: with two items the loop writes
                // nama_item[0], harga[0], jumlah[0], subtotal[0], then the same four keys with
                // [1], ending with i at 2.
                for (item in TransaksiDBHelper.allDetTransaksiGagal(kode)){
                    params["nama_item[$i]"] = item.nama_item
                    params["harga[$i]"] = item.harga
                    params["jumlah[$i]"] = item.jumlah_item
                    params["subtotal[$i]"] = item.subtotal_harga
                    i++
                }
                var a=0
                // Payments use their own counter starting at 0, so a split payment sends
                // metode_pembayaran[0] and [1] whatever the item count.
                for (uang in TransaksiDBHelper.allMetodePembayaranGagal(kode)){
                    params["metode_pembayaran[$a]"] = uang.metode_pembayaran!!
                    params["jumlah_dibayar[$a]"] = uang.jumlah_pembayaran!!
                    a++
                }


                return params
            }

            // Same as the transaction request: a server error body, if present, becomes the
            // message of the returned error.
            override fun parseNetworkError(volleyError: VolleyError): VolleyError {
                var parsedError = volleyError
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    parsedError= VolleyError(String(volleyError.networkResponse.data))
                }
                return parsedError
            }
        }

        val requestQueue = sharedQueue()
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                Params.VOLLEY_TIMEOUT_MS,
                Params.VOLLEY_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }
}
