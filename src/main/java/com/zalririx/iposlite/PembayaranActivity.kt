/*
 * Runs the payment screen of the point-of-sale flow. It reads the amount due and the store details
 * from shared preferences, lists the payment methods that TransaksiDBHelper returns, and offers
 * buttons that record amounts against whichever method is stored under METODE_PEMBAYARAN when the
 * button is tapped. Every button writes to the helper's payment rows and then calls
 * showMetodePembayaranTransaksi, so the ListView always shows a fresh read of the database. The
 * pay button compares the helper's paid total with TotalBayar, builds a transaction code, posts
 * the sale to the store's server with Volley, copies each payment row under that code and opens
 * PembayaranSuksesActivity. The server callback, not the click, writes the local transaction
 * record, with a sync status of "sukses" or "gagal".
 */
package com.zalririx.iposlite

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.MetodePembayaranAdapter
import com.zalririx.iposlite.adapter.MetodePembayaranTransaksiAdapter
import com.zalririx.iposlite.helper.Params
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.epson.epos2.printer.Printer

import org.json.JSONException
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date

/**
 * All screen state sits in the fields below and is filled by onCreate. The click listeners that
 * onCreate installs then read and change those fields and the helper's tables.
 */
class PembayaranActivity : AppCompatActivity() {

    /**
     * Assigned only inside the pay handler, just before it is passed to simpanTransaksiServer.
     * Reading it before the first successful pay tap throws UninitializedPropertyAccessException.
     */
    private lateinit var nama_pegawai: String

    /**
     * Names shown in the horizontal RecyclerView. onCreate creates the list empty before it calls
     * ListMetodePembayaran, which appends to it through !!.
     */
    private var metodePembayaranList: ArrayList<String>? = null

    /**
     * RecyclerView of payment method names. onCreate gives it a horizontal LinearLayoutManager
     * after ListMetodePembayaran has attached the adapter.
     */
    private var listMetode: RecyclerView? = null

    private val TAG = PembayaranActivity::class.java.simpleName

    /**
     * ListView of the payment rows recorded so far. showMetodePembayaranTransaksi gives it a new
     * adapter on every refresh.
     */
    private var listMetodePembayaranTransaksi: ListView? = null
    /**
     * Built while the activity object itself is constructed, with the activity as its context.
     * Every payment row and transaction write on this screen goes through this one instance.
     */
    var TransaksiDBHelper = TransaksiDBHelper(this)

    var list_pesanan: ArrayList<RiwayatDetailModel>? = null
    /**
     * Created in onCreate and shown only when the pay button accepts the payment.
     */
    var mProgressDialog: ProgressDialog? = null
    /**
     * Set in the pay handler as "yyyy-MM-dd HH:mm:ss". It is sent to the server and written to
     * TANGGAL_TRANSAKSI.
     */
    private var waktu_transaksi: String? = null
    /**
     * The amount due with its dots removed, so "125.500" becomes "125500". Several places pass it
     * to Integer.parseInt, so it must hold digits only.
     */
    private var TotalBayar: String? = null
    /**
     * Store name, email and phone are read once in onCreate. Each falls back to "-" when its key
     * is absent.
     */
    private var nama_toko: String? = null
    private var email_toko: String? = null
    private var no_tlp_toko: String? = null
    /**
     * Read in onCreate. The pay handler reads JUMLAH_DISKON again into a local val that shadows
     * this field, so the server always gets the value current at payment time.
     */
    private var diskon: String? = null
    /**
     * The store id padded to three characters, followed by a 14-digit timestamp. It is rebuilt on
     * every accepted pay tap.
     */
    private var kode_transaksi: String? = null
    /**
     * Filled once from TransaksiDBHelper.TotalHargaTransaksi() during onCreate.
     */
    private var subtotal: Int? = null
    /**
     * Snapshot of the payment rows taken at pay time, so that each row can be copied under
     * kode_transaksi.
     */
    private var metod_pemb: ArrayList<RiwayatDetailModel>? = null
    /**
     * Blocks a second submission. It is set before any check runs and cleared only when the paid
     * amount falls short.
     */
    private var isButtonPayClicked = false
    private var isUangPas = false
    /**
     * Holds the last toast shown. Every handler cancels it before showing a new one, so quick taps
     * replace the message instead of queuing several.
     */
    private var mToast: Toast? = null

    private var mPrinter: Printer? = null

    /**
     * Sets up views and preferences, loads both lists, and works out three suggested cash amounts
     * from TotalBayar. It then wires the listeners. The listeners capture Nominal1 to Nominal3 and
     * the local sharedPreferences, so those must be computed before the listeners are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pembayaran)

        // The !! requires a theme that supplies a support action bar; without one this line
        // throws.
        supportActionBar!!.setTitle("Pembayaran")
        // The Up arrow this enables is routed to onBackPressed by onSupportNavigateUp.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setMessage("Harap tunggu...")
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        listMetode = findViewById(R.id.ListMetodepembayaran) as RecyclerView
        listMetodePembayaranTransaksi = findViewById(R.id.ListHasilPembayaran) as ListView

        // This must come before ListMetodePembayaran, which adds to the list through !!.
        metodePembayaranList = ArrayList()


        // One preferences file shared with other screens. The key names come from AppURLs.
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // Falls back to "0" when no total is stored. The !! only unwraps the nullable type that
        // getString declares.
        val TotalHarga = sharedPreferences.getString(AppURLs.TOTAL_HARGA, "0")!!
        // Only dots are removed. A stored value with any other separator or symbol makes the later
        // parseInt calls throw.
        TotalBayar = TotalHarga.replace(".", "")


        val TextViewTotalBayar = findViewById(R.id.textTotalBayar) as TextView
        // Shows the stored text unchanged, with its dots, while TotalBayar keeps the digits-only
        // form for arithmetic.
        TextViewTotalBayar.setText(TotalHarga)

        nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")

        email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")

        no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")


        // This value is shadowed by a fresh read in the pay handler.
        diskon = sharedPreferences.getString(AppURLs.JUMLAH_DISKON, "0")



        // Read once here, so it does not follow later changes made to the helper's data while the
        // screen is open.
        subtotal = TransaksiDBHelper.TotalHargaTransaksi()

        // Attaches the adapter before the layout manager is set. RecyclerView draws no items until
        // it has a layout manager, so this order still shows every entry.
        ListMetodePembayaran()

        listMetode!!.setLayoutManager(
            LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )

        // Shows any payment rows the helper already holds before a button is pressed.
        showMetodePembayaranTransaksi()

        // Suggested cash amounts: the total rounded up to common note denominations
        var Nominal1 = 0
        // Nominal1 to Nominal3 start at 0, and each one keeps 0 when no branch below assigns it.
        // The button listeners read them when tapped, so the values set here are the ones
        // recorded.
        var Nominal2 = 0
        var Nominal3 = 0
        // The branch is chosen by the number of characters in TotalBayar, not by its numeric
        // value. Each branch then brackets the remainder against round note steps.
        val TRANSAKSI = TotalBayar!!


        // Seven or more digits, which means totals from 1,000,000 upward. Here the remainder is
        // taken modulo 1,000,000.
        if (TRANSAKSI.length > 6) {
            // Example: TotalBayar "1250000" gives sisa 250000. That lands in the sisa < 300000
            // bracket, which suggests 1300000, 1400000 and 1500000.
            val sisa = Integer.parseInt(TRANSAKSI) % 1000000
            if (sisa == 0) {
                // An exact multiple of a million just adds steps of 100000. For 2000000 this gives
                // 2100000, 2200000 and 2300000.
                Nominal1 = Integer.parseInt(TRANSAKSI) + 100000
                Nominal2 = Integer.parseInt(TRANSAKSI) + 200000
                Nominal3 = Integer.parseInt(TRANSAKSI) + 300000
            } else if (sisa < 1000) {
                // Each bracket drops the remainder and adds three step sizes that belong to that
                // bracket. For 1000500, sisa is 500, so the suggestions are 1001000, 1002000 and
                // 1005000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
            } else if (sisa < 2000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 3000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 3000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
            } else if (sisa < 4000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 5000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa == 5000) {
                // An exact 5000 is tested before sisa < 6000, so 1005000 suggests 1010000, 1020000
                // and 1050000 rather than 1006000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 6000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 6000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 7000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa < 8000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 8000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 9000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa < 10000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 20000) {
                // For 1015000, sisa is 15000. The result is 1020000, 1050000 and 1100000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 30000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 30000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 40000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 40000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 40000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 50000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 200000
            } else if (sisa == 50000) {
                // An exact 50000 remainder gets its own steps. 1050000 suggests 1100000, 1150000
                // and 1200000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 150000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 200000
            } else if (sisa < 60000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 60000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 70000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 70000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 70000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 150000
            } else if (sisa < 80000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 80000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 90000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 90000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 90000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 150000
            } else if (sisa < 100000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 200000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 300000
            } else if (sisa < 200000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 200000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 300000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 400000
            } else if (sisa < 300000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 300000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 400000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 500000
            } else if (sisa < 400000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 400000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 600000
            } else if (sisa < 500000) {
                // For 1450000, sisa is 450000. The suggestions are 1500000, 1600000 and 1700000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 500000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 600000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 700000
            } else if (sisa == 500000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 600000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 700000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 800000
            } else if (sisa < 600000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 600000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 700000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 800000
            } else if (sisa < 700000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 700000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 800000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 900000
            } else if (sisa < 800000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 800000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 900000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000000
            } else if (sisa < 900000) {
                // For 1850000, sisa is 850000. The suggestions are 1900000, 2000000 and 2100000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 900000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1100000
            } else if (sisa < 1000000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1200000
            }

        } else if (TRANSAKSI.length == 6) {
            // Six digits, which means 100000 to 999999. The remainder is taken modulo 100000.
            // Example: 125500 gives sisa 25500, which falls in sisa < 30000 and suggests 130000,
            // 140000 and 150000.
            val sisa = Integer.parseInt(TRANSAKSI) % 100000
            if (sisa == 0) {
                // Round hundred-thousands add steps of 50000. For 300000 this gives 350000, 400000
                // and 450000.
                Nominal1 = Integer.parseInt(TRANSAKSI) + 50000
                Nominal2 = Integer.parseInt(TRANSAKSI) + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) + 150000
            } else if (sisa < 100) {
                // Small remainders round to the next hundreds. For 100050 the suggestions are
                // 100100, 100200 and 100500.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 200
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 500
            } else if (sisa < 200) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 200
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
            } else if (sisa < 300) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 300
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
            } else if (sisa < 400) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 400
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
            } else if (sisa < 500) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 500
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
            } else if (sisa == 500) {
                // An exact 500 remainder is tested before sisa < 600. For 100500 this gives
                // 101000, 102000 and 105000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
            } else if (sisa < 600) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 600
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 700
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
            } else if (sisa < 700) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 700
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
            } else if (sisa < 800) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 800
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
            } else if (sisa < 900) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 900
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
            } else if (sisa < 1000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
            } else if (sisa < 2000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 3000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 3000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
            } else if (sisa < 4000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 5000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa == 5000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 6000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 6000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 7000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa < 8000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 8000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
            } else if (sisa < 9000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
            } else if (sisa < 10000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 20000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 30000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 30000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 40000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
            } else if (sisa < 40000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 40000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 50000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 200000
            } else if (sisa == 50000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 150000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 200000
            } else if (sisa < 60000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 60000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 70000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 70000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 70000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 150000
            } else if (sisa < 80000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 80000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 90000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 100000
            } else if (sisa < 90000) {
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 90000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 150000
            } else if (sisa < 100000) {
                // The top bracket. 199500 has sisa 99500 and suggests 200000, 250000 and 300000.
                Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100000
                Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 150000
                Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 200000
            }

        } else if (TRANSAKSI.length == 5) {
            // Exact 10000, 20000 and 50000 are matched first. If they reached the modulo branch
            // below, 10000 would suggest 20000, 30000 and 60000. Here it gets 20000, 50000 and
            // 100000.
            if (Integer.parseInt(TRANSAKSI) == 10000) {
                Nominal1 = 20000
                Nominal2 = 50000
                Nominal3 = 100000
            } else if (Integer.parseInt(TRANSAKSI) == 20000) {
                Nominal1 = 50000
                Nominal2 = 100000
                Nominal3 = 150000
            } else if (Integer.parseInt(TRANSAKSI) == 50000) {
                Nominal1 = 100000
                Nominal2 = 150000
                Nominal3 = 200000
            } else {
                // Other five-digit totals use the remainder modulo 10000. For 12500, sisa is 2500,
                // and the suggestions are 13000, 14000 and 15000.
                val sisa = Integer.parseInt(TRANSAKSI) % 10000
                if (sisa == 0) {
                    // Round ten-thousands that were not matched above land here. For 30000 this
                    // gives 40000, 50000 and 80000.
                    Nominal1 = Integer.parseInt(TRANSAKSI) + 10000
                    Nominal2 = Integer.parseInt(TRANSAKSI) + 20000
                    Nominal3 = Integer.parseInt(TRANSAKSI) + 50000
                } else if (sisa < 100) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 200
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 500
                } else if (sisa < 200) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 200
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 300) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 300
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 400) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 400
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 500) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa == 500) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                } else if (sisa < 600) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 600
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 700
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 700) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 700
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 800) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 800
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 900) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 900
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 1000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                } else if (sisa < 2000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                } else if (sisa < 3000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 3000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                } else if (sisa < 4000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 4000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                } else if (sisa < 5000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                } else if (sisa == 5000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                } else if (sisa < 6000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 6000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                } else if (sisa < 7000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 7000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                } else if (sisa < 8000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 8000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                } else if (sisa < 9000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 9000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                } else if (sisa < 10000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 10000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 20000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 50000
                }

            }

        } else if (TRANSAKSI.length == 4) {
            // Four digits. The listed round values get fixed suggestions before the modulo-1000
            // logic runs. For example, 3000 gives 4000, 5000 and 10000.
            if (Integer.parseInt(TRANSAKSI) == 1000) {
                Nominal1 = 2000
                Nominal2 = 5000
                Nominal3 = 10000
            } else if (Integer.parseInt(TRANSAKSI) == 3000) {
                Nominal1 = 4000
                Nominal2 = 5000
                Nominal3 = 10000
            } else if (Integer.parseInt(TRANSAKSI) == 2000) {
                Nominal1 = 5000
                Nominal2 = 10000
                Nominal3 = 20000
            } else if (Integer.parseInt(TRANSAKSI) == 4000) {
                Nominal1 = 5000
                Nominal2 = 10000
                Nominal3 = 20000
            } else if (Integer.parseInt(TRANSAKSI) == 6000) {
                Nominal1 = 7000
                Nominal2 = 10000
                Nominal3 = 20000
            } else if (Integer.parseInt(TRANSAKSI) == 8000) {
                Nominal1 = 9000
                Nominal2 = 10000
                Nominal3 = 20000
            } else if (Integer.parseInt(TRANSAKSI) == 5000) {
                Nominal1 = 10000
                Nominal2 = 20000
                Nominal3 = 50000
            } else if (Integer.parseInt(TRANSAKSI) == 9000) {
                Nominal1 = 10000
                Nominal2 = 20000
                Nominal3 = 50000
            } else {
                // For 2350, sisa is 350. That falls in sisa < 400 and suggests 2400, 2500 and
                // 3000.
                val sisa = Integer.parseInt(TRANSAKSI) % 1000
                if (sisa == 0) {
                    // Round thousands that were not listed above fall here. For 7000 this gives
                    // 8000, 9000 and 12000.
                    Nominal1 = Integer.parseInt(TRANSAKSI) + 1000
                    Nominal2 = Integer.parseInt(TRANSAKSI) + 2000
                    Nominal3 = Integer.parseInt(TRANSAKSI) + 5000
                } else if (sisa < 100) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 100
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 200
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 500
                } else if (sisa < 200) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 200
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 300) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 300
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 400) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 400
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 500) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 500
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa == 500) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                } else if (sisa < 600) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 600
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 700
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                } else if (sisa < 700) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 700
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 800) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 800
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 900) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 900
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                } else if (sisa < 1000) {
                    Nominal1 = Integer.parseInt(TRANSAKSI) - sisa + 1000
                    Nominal2 = Integer.parseInt(TRANSAKSI) - sisa + 2000
                    Nominal3 = Integer.parseInt(TRANSAKSI) - sisa + 5000
                }

            }

        } else if (TRANSAKSI.length in 1..3) {
            // Three digits or fewer. 100 and 200 are tested before the < 500 check, so 150, 300 and 499 all
            // suggest 500, 1000 and 2000.
            if (Integer.parseInt(TRANSAKSI) == 100) {
                Nominal1 = 200
                Nominal2 = 500
                Nominal3 = 1000
            } else if (Integer.parseInt(TRANSAKSI) == 200) {
                Nominal1 = 500
                Nominal2 = 1000
                Nominal3 = 2000
            } else if (Integer.parseInt(TRANSAKSI) < 500) {
                Nominal1 = 500
                Nominal2 = 1000
                Nominal3 = 2000
            } else {
                Nominal1 = 1000
                Nominal2 = 2000
                Nominal3 = 5000
            }
        }

        // String.format uses the default locale. Where that locale groups with commas, 1300000
        // becomes "1,300,000" and then "1.300.000" after the replace.
        val BtnTextNominal1 = String.format("%,d", Nominal1).replace(',', '.')
        val BtnTextNominal2 = String.format("%,d", Nominal2).replace(',', '.')
        val BtnTextNominal3 = String.format("%,d", Nominal3).replace(',', '.')


        // The button with id nominalDua shows Nominal1, nominalTiga shows Nominal2 and
        // nominalEmpat shows Nominal3. The listeners below look up the same ids again.
        val BtnNominal1 = findViewById(R.id.nominalDua) as Button
        BtnNominal1.setText(BtnTextNominal1)
        val BtnNominal2 = findViewById(R.id.nominalTiga) as Button
        BtnNominal2.setText(BtnTextNominal2)
        val BtnNominal3 = findViewById(R.id.nominalEmpat) as Button
        BtnNominal3.setText(BtnTextNominal3)



        // Records the exact amount due, TotalBayar, against the selected method.
        val BtnUangPas = findViewById(R.id.nominalUangPas) as Button
        BtnUangPas.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Cancelling first keeps only one toast on screen at a time.
                if (mToast != null) {
                    mToast!!.cancel()
                }

                val total_bayar = TotalBayar
                // The method is read at tap time, so the most recent selection wins. The literal
                // string "null" is the default, and it is what marks "no method chosen yet".
                val metode_pembayaran = sharedPreferences.getString(AppURLs.METODE_PEMBAYARAN, "null")

                if (metode_pembayaran == "null") {
                    mToast = Toast.makeText(
                        applicationContext,
                        "Silahkan pilih metode pembayaran",
                        Toast.LENGTH_SHORT
                    )
                    mToast!!.show()
                } else {
                    // A count of 0 inserts a new row. Otherwise the method's amount is overwritten
                    // with the full total rather than added to it.
                    if (TransaksiDBHelper.cekMetodePembayaran(metode_pembayaran) == 0) {
                        TransaksiDBHelper.simpanPembayaran(metode_pembayaran, total_bayar!!)
                        showMetodePembayaranTransaksi()
                    } else {
                        TransaksiDBHelper.updateMetodePembayaranTemp(metode_pembayaran, total_bayar.toString())
                    }
                    // This refresh runs in both paths. The ListView always reflects the database
                    // after a tap.
                    showMetodePembayaranTransaksi()
                }


            }
        })

        // Adds Nominal1 to the selected method. It inserts a row the first time and adds to the
        // stored amount on later taps.
        val BtnNominal1add = findViewById(R.id.nominalDua) as Button
        BtnNominal1add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (mToast != null) {
                    mToast!!.cancel()
                }

                val total_bayar = Nominal1.toString()
                val metode_pembayaran = sharedPreferences.getString(AppURLs.METODE_PEMBAYARAN, "null")

                if (metode_pembayaran == "null") {
                    mToast = Toast.makeText(
                        applicationContext,
                        "Silahkan pilih metode pembayaran",
                        Toast.LENGTH_SHORT
                    )
                    mToast!!.show()
                } else {
                    if (TransaksiDBHelper.cekMetodePembayaran(metode_pembayaran) == 0) {
                        TransaksiDBHelper.simpanPembayaran(metode_pembayaran, total_bayar)
                    } else {
                        // Later taps stack up. A stored 50000 plus a Nominal1 of 100000 is written
                        // back as 150000.
                        val metode_pembayaran_qty = TransaksiDBHelper.subtotalPembayaran(metode_pembayaran)
                        val new_qty = metode_pembayaran_qty + Nominal1
                        TransaksiDBHelper.updateMetodePembayaranTemp(metode_pembayaran, new_qty.toString())

                        mToast = Toast.makeText(
                            applicationContext,
                            "Nominal pembayaran berhasil disesuaikan",
                            Toast.LENGTH_SHORT
                        )
                        mToast!!.show()
                    }
                    showMetodePembayaranTransaksi()
                }


            }
        })


        // Works like the Nominal1 handler, but with Nominal2.
        val BtnNominal2add = findViewById(R.id.nominalTiga) as Button
        BtnNominal2add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (mToast != null) {
                    mToast!!.cancel()
                }

                val total_bayar = Nominal2.toString()
                val metode_pembayaran = sharedPreferences.getString(AppURLs.METODE_PEMBAYARAN, "null")

                if (metode_pembayaran == "null") {
                    mToast = Toast.makeText(
                        applicationContext,
                        "Silahkan pilih metode pembayaran",
                        Toast.LENGTH_SHORT
                    )
                    mToast!!.show()
                } else {
                    if (TransaksiDBHelper.cekMetodePembayaran(metode_pembayaran) == 0) {
                        TransaksiDBHelper.simpanPembayaran(metode_pembayaran, total_bayar)
                    } else {
                        // Adds Nominal2 to what the method already holds.
                        val metode_pembayaran_qty = TransaksiDBHelper.subtotalPembayaran(metode_pembayaran)
                        val new_qty = metode_pembayaran_qty + Nominal2
                        TransaksiDBHelper.updateMetodePembayaranTemp(metode_pembayaran, new_qty.toString())

                        mToast = Toast.makeText(
                            applicationContext,
                            "Nominal pembayaran berhasil ditambahkan",
                            Toast.LENGTH_SHORT
                        )
                        mToast!!.show()
                    }
                    showMetodePembayaranTransaksi()
                }


            }
        })


        // Works like the Nominal1 handler, but with Nominal3.
        val BtnNominal3add = findViewById(R.id.nominalEmpat) as Button
        BtnNominal3add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (mToast != null) {
                    mToast!!.cancel()
                }

                val total_bayar = Nominal3.toString()
                val metode_pembayaran = sharedPreferences.getString(AppURLs.METODE_PEMBAYARAN, "null")

                if (metode_pembayaran == "null") {
                    mToast = Toast.makeText(
                        applicationContext,
                        "Silahkan pilih metode pembayaran",
                        Toast.LENGTH_SHORT
                    )
                    mToast!!.show()
                } else {
                    if (TransaksiDBHelper.cekMetodePembayaran(metode_pembayaran) == 0) {
                        TransaksiDBHelper.simpanPembayaran(metode_pembayaran, total_bayar)
                    } else {
                        val metode_pembayaran_qty = TransaksiDBHelper.subtotalPembayaran(metode_pembayaran)
                        // Adds Nominal3 to what the method already holds.
                        val new_qty = metode_pembayaran_qty + Nominal3
                        TransaksiDBHelper.updateMetodePembayaranTemp(metode_pembayaran, new_qty.toString())
                        mToast = Toast.makeText(
                            applicationContext,
                            "Nominal pembayaran berhasil ditambahkan",
                            Toast.LENGTH_SHORT
                        )
                        mToast!!.show()
                    }
                    showMetodePembayaranTransaksi()
                }


            }
        })

        // Records an amount that the cashier types in.
        val BtnNominalLain = findViewById(R.id.nominalLain) as Button
        BtnNominalLain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (mToast != null) {
                    mToast!!.cancel()
                }

                // The field is read at tap time, so whatever is typed when the button is pressed
                // is what gets used.
                val txtNominalLain = findViewById(R.id.inputNominalLain) as EditText
                val total_bayar = txtNominalLain.text.toString()
                // With empty input, an error is set on the field and nothing is saved.
                if (total_bayar.length < 1) {
                    val txtNominalLain = findViewById(R.id.inputNominalLain) as EditText
                    txtNominalLain.error = ("Masukan nominal terlebih dahulu!")
                } else {
                    val metode_pembayaran = sharedPreferences.getString(AppURLs.METODE_PEMBAYARAN, "null")

                    if (metode_pembayaran == "null") {
                        mToast = Toast.makeText(
                            applicationContext,
                            "Silahkan pilih metode pembayaran",
                            Toast.LENGTH_SHORT
                        )
                        mToast!!.show()
                    } else if (metode_pembayaran != null) {
                        if (TransaksiDBHelper.cekMetodePembayaran(metode_pembayaran) == 0) {
                            TransaksiDBHelper.simpanPembayaran(metode_pembayaran, total_bayar)
                        } else {
                            // Unlike the preset buttons, this replaces the method's amount instead
                            // of adding to it.
                            TransaksiDBHelper.updateMetodePembayaranTemp(metode_pembayaran, total_bayar)
                        }
                        mToast = Toast.makeText(
                            applicationContext,
                            "Nominal pembayaran berhasil disesuaikan",
                            Toast.LENGTH_SHORT
                        )
                        mToast!!.show()
                        showMetodePembayaranTransaksi()
                    }
                }


            }
        })

        // Accepts the payment once the recorded amounts cover TotalBayar. It then submits the sale
        // and moves on to the success screen.
        val UangTunai = findViewById(R.id.tombolBayar) as Button
        UangTunai.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The flag is set before any check runs. After an accepted payment it stays true,
                // so later taps on this screen do nothing.
                if (!isButtonPayClicked) {
                    isButtonPayClicked = true

                    // The helper's paid total is compared with the amount due, and equal or more
                    // is accepted. For example, rows of 100000 and 30000 against 125500 pass.
                    val total_terbayar = TransaksiDBHelper.totalDibayar()

                    if (total_terbayar >= Integer.parseInt(TotalBayar!!)) {
                        mProgressDialog!!.show()
                        val sharedPreferences =
                            getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                        // Each default applies only when its key is missing. The !! only unwraps
                        // getString's nullable type.
                        nama_pegawai = sharedPreferences.getString(AppURLs.NAMA_PEGAWAI, "nama")!!
                        var id_pegawai = sharedPreferences.getString(AppURLs.ID_PEGAWAI, "id_pegawai")
                        var id_toko = sharedPreferences.getString(AppURLs.ID_TOKO, "id_toko")!!

                        val diskon = sharedPreferences.getString(AppURLs.JUMLAH_DISKON, "0")

                        // Pads id_toko to three characters. "7" becomes "007" and "42" becomes
                        // "042"; three or more characters are left unchanged.
                        if (id_toko.length == 1) {
                            id_toko = "00" + id_toko
                        } else if (id_toko.length == 2) {
                            id_toko = "0" + id_toko
                        }

                        // Pads id_pegawai to four characters. "5" becomes "0005"; four or more
                        // characters are left unchanged.
                        if (id_pegawai!!.length == 1) {
                            id_pegawai = "000" + id_pegawai
                        } else if (id_pegawai.length == 2) {
                            id_pegawai = "00" + id_pegawai
                        } else if (id_pegawai.length == 3) {
                            id_pegawai = "0" + id_pegawai
                        }

                        // Both format patterns read the same Date, so the stored time and the code
                        // describe the same instant.
                        val millis = System.currentTimeMillis()
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        // Gives day, month, year, hour, minute and second as 14 digits with no
                        // separators.
                        val kode_trs = SimpleDateFormat("ddMMyyyyHHmmss")
                        val resultdate = Date(millis)
                        waktu_transaksi = simpleDateFormat.format(resultdate)
                        val fix_kode_trs = kode_trs.format(resultdate)
                        // A three-character id_toko plus the 14 timestamp digits makes a
                        // 17-character code. Two payments from one store in the same second would
                        // get the same code.
                        kode_transaksi = id_toko + fix_kode_trs

                        // Queues the network request and returns at once. The local transaction
                        // record is written later, when Volley delivers the response or the error.
                        simpanTransaksiServer(
                            kode_transaksi!!,
                            nama_pegawai,
                            waktu_transaksi!!,
                            diskon!!
                        )

                        // Copies every current payment row under the new transaction code. The !!
                        // requires each row to have both its method and its amount set.
                        metod_pemb = TransaksiDBHelper.allMetodePembayaran()
                        for (mp in metod_pemb!!) {
                            TransaksiDBHelper.simpanMetodePembayaran(
                                kode_transaksi!!,
                                mp.metode_pembayaran!!,
                                mp.jumlah_pembayaran!!
                            )
                        }

                        val i = Intent(this@PembayaranActivity, PembayaranSuksesActivity::class.java)

                        val editor = sharedPreferences.edit()

                        // Uses apply(), which updates the in-memory preferences straight away and
                        // writes to disk in the background. These values are therefore readable
                        // before startActivity runs.
                        editor.putString(AppURLs.TOTAL_PEMBAYARAN, TotalBayar)
                        editor.putString(AppURLs.TANGGAL_TRANSAKSI, waktu_transaksi)
                        editor.putString(AppURLs.KODE_TRANSAKSI, kode_transaksi)
                        editor.apply()

                        startActivity(i)
                    } else {
                        // Shows a warning and clears the flag, so the cashier can record more
                        // amounts and tap again.
                        val builder = AlertDialog.Builder(this@PembayaranActivity)
                        builder.setTitle("Peringatan!!")
                        builder.setMessage("Nominal yang dibayarkan belum mencukupi dengan jumlah yang harus dibayar.")
                        builder.setNegativeButton("Lanjutkan", null)

                        builder.show()
                        isButtonPayClicked = false

                    }

                }
            }
        })


    }

    /**
     * Fills the RecyclerView with the methods from showMetodePembayaranOffline. The list is never
     * cleared here, so calling this a second time appends the names again.
     */
    private fun ListMetodePembayaran() {

        val metode_pemb = TransaksiDBHelper.showMetodePembayaranOffline()

        for (m in metode_pemb) {
            metodePembayaranList!!.add(m)

            // A new adapter is attached on every pass. After the loop the RecyclerView holds an
            // adapter over the whole list, and with no methods no adapter is attached at all.
            val cv = MetodePembayaranAdapter(metodePembayaranList!!, this)
            val recyclerView = findViewById(R.id.ListMetodepembayaran) as RecyclerView
            recyclerView.adapter = cv
        }

    }

    /**
     * Rebuilds the ListView from a fresh helper read. Every button handler calls it after writing.
     */
    fun showMetodePembayaranTransaksi() {

        val metode_pemb = TransaksiDBHelper.allMetodePembayaran()

        for (m in metode_pemb) {
            // Each pass attaches an adapter over the complete list, so the last pass gives the
            // same result as the first. When the helper returns no rows, the loop body never runs
            // and the ListView keeps its previous adapter.
            val adap = MetodePembayaranTransaksiAdapter(
                this@PembayaranActivity,
                metode_pemb as MutableList<RiwayatDetailModel>
            )
            listMetodePembayaranTransaksi!!.setAdapter(adap)
        }

    }



    /**
     * Writes the transaction header through the helper with the given sync status. It then copies
     * every row from allTransaksi into the detail table under kode_transaksi. The !! requires each
     * row to have nama_item and harga set.
     */
    fun simpanTransaksi(kode_transaksi: String, nama_pegawai: String, waktu_transaksi: String, diskon: String, sinkron: String) {
        TransaksiDBHelper.simpanTransaksi(kode_transaksi, nama_pegawai, waktu_transaksi, diskon, sinkron)
        val trs = TransaksiDBHelper.allTransaksi()
        for (t in trs) {
            TransaksiDBHelper.simpanDetailsTransaksi(
                kode_transaksi,
                t.nama_item!!,
                t.harga!!,
                t.jumlah.toString(),
                t.subtotal.toString()
            )
        }
    }


    /**
     * Posts the sale, with its lines and payments, to the store's server through
     * SimpanTransaksiServerRequest, which also keeps the lines locally. It writes the local
     * transaction record in every outcome, with "sukses" only when the server replies "success".
     */
    private fun simpanTransaksiServer(kode_transaksi: String, nama_kasir: String, tanggal: String, diskon: String) {

        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        // When a key is missing, the literal defaults "token" and "-" are what get sent.
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        var domain_toko = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")


        // Builds a new RequestQueue on every call and stops it once the request finishes.
        val requestQueue = Volley.newRequestQueue(this)

        // The URL is domain_toko with the path appended directly, with no separator inserted
        // between them.
        val stringRequest = SimpanTransaksiServerRequest(this, token!!, tanggal, nama_kasir, diskon, kode_transaksi,
                Request.Method.POST, domain_toko + AppURLs.URL_SIMPAN_TRANSAKSI_SERVER,
                Response.Listener<String> { s ->
                    requestQueue.stop()
                    if (mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
                    Log.e("upload sale", s)
                    try {

                        // A body that is not a JSON object throws a JSONException, which is caught
                        // below.
                        val jsonObject = JSONObject(s)

                        // A missing "status" key also throws a JSONException. Any status other
                        // than "success" is saved as "gagal".
                        if (jsonObject.getString("status") == "success") {

                            TransaksiDBHelper.simpanTransaksi(kode_transaksi, nama_kasir, tanggal, diskon, "sukses")

                        } else {
                            TransaksiDBHelper.simpanTransaksi(kode_transaksi, nama_kasir, tanggal, diskon, "gagal")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Unparseable replies are saved locally the same way as rejected ones.
                        TransaksiDBHelper.simpanTransaksi(kode_transaksi, nama_kasir, tanggal, diskon, "gagal")

                    }
                }, Response.ErrorListener {
            requestQueue.stop()
            if (mProgressDialog!!.isShowing) mProgressDialog!!.dismiss()
            // Network failures and timeouts reach this listener once the retries are used up. The
            // sale is then kept locally as "gagal".
            TransaksiDBHelper.simpanTransaksi(kode_transaksi, nama_kasir, tanggal, diskon, "gagal")


        })

        // Volley's DefaultRetryPolicy adds the current timeout multiplied by the backoff
        // multiplier on each retry, so a multiplier of 1.0f doubles the timeout every time.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(Params.VOLLEY_TIMEOUT_MS, Params.VOLLEY_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(stringRequest)

    }

    override fun onDestroy() {
        mProgressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    /**
     * The Up arrow in the action bar gets the same behaviour as the back button. Returning true
     * marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

}
