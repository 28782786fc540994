/*
 * Shows one past sale loaded from the store server and prints its receipt on whichever of three
 * printer kinds is set up. onCreate reads the sale header from Intent extras, fills the summary
 * views and calls listPesanan, whose Volley response fills detailList for the sectioned
 * ListAdapter and fills listpesanan and listpembayaran for the receipt builders. The print button
 * picks one path: Star (ShowPaperSizeDialog, onDialogResult, printStar, with the outcome reported
 * to mCallback), Epson (printEpson, then onPtrReceive and disconnectPrinter) or a raw Bluetooth
 * socket (readFromSharedPrefs, printBluetoothUniverisal, printCustom). All paths share
 * mProgressDialog, and each one must dismiss it when it finishes or fails. The cancel button sends
 * a PUT through editTransaksi.
 */
package com.zalririx.iposlite

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.helper.Params
import com.zalririx.iposlite.helper.Utils
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.zalririx.iposlite.printer.CommonAlertDialogFragment
import com.zalririx.iposlite.printer.Communication
import com.zalririx.iposlite.printer.ILocalizeReceipts
import com.zalririx.iposlite.printer.PaperSizeSelectDialogFragment
import com.zalririx.iposlite.printer.PrinterCommands
import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterFunctions
import com.zalririx.iposlite.printer.PrinterSetting
import com.zalririx.iposlite.printer.ShowMsg
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.google.gson.Gson
import com.starmicronics.starioextension.StarIoExt

import java.io.IOException
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements CommonAlertDialogFragment.Callback so the paper-size dialog can return its choice,
 * and ReceiveListener so the Epson printer reports the end of a job through onPtrReceive.
 */
class RiwayatDetailActivity : AppCompatActivity(), CommonAlertDialogFragment.Callback, ReceiveListener {

    private var listView: ListView? = null
    /**
     * Holds every order row and payment row from the server in one list. sortAndAddSections sorts
     * this list in place, so its order changes after each add.
     */
    private var detailList: ArrayList<RiwayatDetailModel>? = null
    /**
     * Holds detailList in sorted order with a header row placed before each jenisdet group; this
     * is the list the ListView displays.
     */
    private var detailListSection: ArrayList<RiwayatDetailModel>? = null
    /**
     * Holds the order rows in the order the server sent them, without headers. It is kept apart
     * from detailList so the receipt builders get unsorted, header-free data.
     */
    private var listpesanan: ArrayList<RiwayatDetailModel>? = null
    /**
     * Holds the payment rows in server order; the receipt builders sum them to get the amount paid
     * and the change.
     */
    private var listpembayaran: ArrayList<RiwayatDetailModel>? = null
    /**
     * Set from the extras in onCreate. Both the Star and the Bluetooth receipts read it, so it
     * must be assigned before any print starts.
     */
    private lateinit var nama_pegawai: String
    /**
     * Decoded once in onCreate. The Star receipt uses it as its logo, and the Bluetooth path
     * merges it onto a background image.
     */
    private lateinit var logo_struk: Bitmap
    private val TAG = RiwayatDetailActivity::class.java.simpleName
    var no_toko: String? = null
    var nama_toko: String? = null
    var email_toko: String? = null
    /**
     * The Epson printer handle, which is null outside a print job. initializeObject creates it,
     * finalizeObject clears it, and every Epson helper returns early while it is null.
     */
    private var mPrinter: Printer? = null
    /**
     * The unformatted timestamp from the "waktu_noformat" extra. The Bluetooth receipt cuts the
     * date and the time out of it by fixed positions.
     */
    var waktu_transaksi: String? = null
    var subtotal: String? = null
    var diskon: String? = null
    /**
     * A value of "Void" disables the cancel button and adds a status line to the Bluetooth
     * receipt.
     */
    var status: String? = null
    /**
     * Not cancelable, so the spinner stays up until a print path, a dialog result or an error
     * handler dismisses it.
     */
    var mProgressDialog: ProgressDialog? = null

    var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * RFCOMM socket opened on a worker thread in readFromSharedPrefs and closed by flushData.
     */
    var mbtSocket: BluetoothSocket? = null

    /**
     * Taken from mbtSocket in printBluetoothUniverisal. printCustom, printImage, printPhoto and
     * printNewLine write to it and assume it is already set.
     */
    private var outputStream: OutputStream? = null
    /**
     * Running total of payments. Each receipt builder resets it to zero before summing, so
     * printing twice does not double the total.
     */
    private var sumbayar: Double = 0.0

    /**
     * Groups thousands with the default locale's separator and shows no fraction digits. For
     * example, 1234567.0 becomes "1,234,567" in an English locale.
     */
    private var currencyFormat = DecimalFormat("#,###")
    var kode_transaksi: String? = null
    private var requestQueue: RequestQueue? = null

    /**
     * Receives the Star send result. On success it only shows a toast, because printStar has
     * already dismissed the progress dialog right after sendCommands. On failure it maps the
     * Result to a message and shows it in a CommonAlertDialogFragment.
     */
    private val mCallback = object : Communication.SendCallback {
        override fun onStatus(result: Boolean, communicateResult: Communication.Result) {

            var msg = ""
            when (communicateResult) {
                Communication.Result.Success -> {
                    msg = "Success!"
                    Toast.makeText(this@RiwayatDetailActivity, "Cetak Struk Berhasil", Toast.LENGTH_LONG)
                            .show()
                }
                Communication.Result.ErrorOpenPort -> msg = "Fail to openPort (your transaction already saved)"
                Communication.Result.ErrorBeginCheckedBlock -> msg = "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorEndCheckedBlock -> msg = "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorReadPort -> msg = "Read port error (your transaction already saved)"
                Communication.Result.ErrorWritePort -> msg = "Write port error (your transaction already saved)"
                else -> msg = "Unknown error (your transaction already saved)"
            }

            // The dialog is built only for failures, so the text set for Success is never shown.
            if (communicateResult != Communication.Result.Success) {
                val fragment = CommonAlertDialogFragment.newInstance("CommResultDialog")
                fragment.title = "Communication Result"
                fragment.message = msg
                fragment.setPositiveButton("OK")
                fragment.show(supportFragmentManager)
                mProgressDialog!!.dismiss()
            }

        }
    }


    /**
     * readFromSharedPrefs posts this to the UI thread when the RFCOMM connect throws. It tells the
     * user, then restarts device discovery.
     */
    val socketErrorRunnable = Runnable {
        Toast.makeText(applicationContext, "Tidak dapat terhubung ke printer", Toast.LENGTH_SHORT).show()
        mBluetoothAdapter!!.startDiscovery()
    }

    /**
     * Filled from the JSON stored under "btdevice". The socket connection itself is made with
     * PrinterMiniSetting.target.
     */
    private var btDevices: BluetoothDevice? = null


    /**
     * Reads the sale header from extras, shows the totals and status, starts loading the item and
     * payment rows, and wires the print and cancel buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_detail)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setTitle("Detail Riwayat Transaksi")

        // The dialog is created here but shown only when printing starts.
        mProgressDialog = ProgressDialog(this@RiwayatDetailActivity)
        mProgressDialog!!.setMessage("Harap tunggu...")
        mProgressDialog!!.setCancelable(false)
        // Set progress dialog style spinner
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        listView = findViewById<ListView>(R.id.listDetail)
        detailList = ArrayList()
        detailListSection = ArrayList()
        listpesanan = ArrayList()
        listpembayaran = ArrayList()
        logo_struk = BitmapFactory.decodeResource(getResources(), R.drawable.logo_receipt)

        val intent = intent
        // Every extra is read with !!, so starting this activity without extras throws before
        // anything is shown.
        val id_transaksi = intent.extras!!.getString("id_transaksi")
        kode_transaksi = intent.extras!!.getString("kode_transaksi")
        nama_pegawai = intent.extras!!.getString("nama_pegawai")
        val jam = intent.extras!!.getString("jam")
        val waktu = intent.extras!!.getString("waktu_transaksi")
        waktu_transaksi = intent.extras!!.getString("waktu_noformat")
        subtotal = intent.extras!!.getString("subtotal")
        diskon = intent.extras!!.getString("diskon")
        status = intent.extras!!.getString("status")
        nama_toko = intent.extras!!.getString("nama_toko")
        email_toko = intent.extras!!.getString("email")
        no_toko = intent.extras!!.getString("no_telp")

        val subtotalFormat = currencyFormat.format(subtotal!!.toDouble())
        val diskonformat = currencyFormat.format(diskon!!.toDouble())
        val total = subtotal!!.toDouble() - diskon!!.toDouble()
        val totalFormat = currencyFormat.format(total)

        val namaTx = findViewById<TextView>(R.id.namaPegawaiDetail)
        namaTx.text = nama_pegawai
        val jamTx = findViewById<TextView>(R.id.jamDetail)
        jamTx.text = jam
        val txDate: TextView = findViewById<TextView>(R.id.waktuDetail)
        txDate.text = waktu
        val txNota: TextView = findViewById<TextView>(R.id.notaDetail)
        txNota.text = kode_transaksi
        val txSubtotal: TextView = findViewById<TextView>(R.id.subtotalDetailRiwayat)
        txSubtotal.text = subtotalFormat
        val txDiskon: TextView = findViewById<TextView>(R.id.diskonDetailRiwayat)
        txDiskon.text = diskonformat
        val txTotal: TextView = findViewById<TextView>(R.id.totalDetailRiwayat)
        txTotal.text = totalFormat

        // A voided sale cannot be cancelled again, so the cancel button (batalkanTransaksiDetail)
        // is disabled and given a different background.
        if(status=="Void"){
            val btnCetak = findViewById<Button>(R.id.batalkanTransaksiDetail)
            btnCetak.setEnabled(false)
            findViewById<Button>(R.id.batalkanTransaksiDetail).setBackgroundResource(R.drawable.round_button_corner_reddis)
        }else{
            val btnCetak = findViewById<Button>(R.id.batalkanTransaksiDetail)
            btnCetak.setEnabled(true)
        }

        // The request is asynchronous. Until its response arrives, the list and the receipt item
        // lists stay empty, so a print started earlier has no items.
        listPesanan(id_transaksi)

        val btnCetak: Button = findViewById(R.id.cetakStrukDetail)
        btnCetak.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The spinner is shown before the path is chosen, so every branch below
                        // must end by dismissing it, directly or through its print path.
                        mProgressDialog!!.show()

                        val printerSetting = PrinterSetting(this@RiwayatDetailActivity)
                        val printerEpsonSetting = PrinterEpsonSetting(this@RiwayatDetailActivity)
                        val printerMiniSetting = PrinterMiniSetting(this@RiwayatDetailActivity)

                        val star = printerSetting.modelName
                        val epson = printerEpsonSetting.target
                        val mini = printerMiniSetting.target

                        // A printer counts as set up when its stored name is longer than one
                        // character. The || short-circuits, so epson and mini are only
                        // dereferenced when the earlier checks are false.
                        if((star!!.length > 1) || (epson!!.length > 1) || (mini!!.length > 1)) {

                            // Star takes priority over Epson; when neither flag is set, the
                            // Bluetooth path through PrinterMiniSetting is used.
                            if (printerSetting.getStar()!!) {
                                ShowPaperSizeDialog()
                            } else if (printerEpsonSetting!!.epson) {
                                if (isBluetoothEnabled()) {
                                    printEpson()
                                } else {
                                    mProgressDialog!!.dismiss()
                                    alertDialogTurnOnBluetooth()
                                }

                            } else {
                                if (isBluetoothEnabled()) {
                                    readFromSharedPrefs()
                                } else {
                                    mProgressDialog!!.dismiss()
                                    alertDialogTurnOnBluetooth()
                                }

                            }
                        }else{
                            // No printer is set up, so the spinner is closed before the warning
                            // appears.
                            mProgressDialog!!.dismiss()
                            val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                            builder.setTitle("Peringatan!!")
                            builder.setMessage("Tidak ada printer yang terhubung")
                            builder.setNegativeButton("Tutup",null)
                            builder.show()

                        }
                    }
                }
        )

        val btnBatal: Button = findViewById(R.id.batalkanTransaksiDetail)
        // id_transaksi is captured from onCreate, so the cancel request always targets the sale
        // this screen was opened for; it is sent once the user confirms.
        btnBatal.setOnClickListener(RiwayatDetailActivityVoidConfirmClosure(this, id_transaksi))

    }

    /**
     * Asks the default adapter on every call instead of using the mBluetoothAdapter field.
     */
    fun isBluetoothEnabled(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return mBluetoothAdapter.isEnabled
    }

    /**
     * Shows a non-cancelable prompt to enable Bluetooth. It does not dismiss mProgressDialog.
     */
    private fun alertDialogTurnOnBluetooth() {
        val alertDialogBuilder = AlertDialog.Builder(
            this
        )
        // set pesan dari dialog
        alertDialogBuilder
                .setCancelable(false)
                .setMessage("Hidupkan bluetooth anda terlebih dahulu")
                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        // membuat alert dialog dari builder
        val alertDialog = alertDialogBuilder.create()

        // menampilkan alert dialog
        alertDialog.show()
    }

    /**
     * Receives the result of the paper-size dialog started in ShowPaperSizeDialog.
     */
    override fun onDialogResult(tag: String?, data: Intent) {

        // A negative button means the user backed out, so printing stops and the spinner is
        // closed.
        if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
            mProgressDialog!!.dismiss()
            return
        }

        when (tag) {
            "PrinterPaperSizeSelectDialog" -> {
                // Missing extras fall back to English and the three-inch paper size.
                loadStore(data.getIntExtra("bundle_key_language", PrinterSetting.LANGUAGE_ENGLISH),
                        data.getIntExtra("bundle_key_paper_size", PrinterSetting.PAPER_SIZE_THREE_INCH))
            }
        }
    }


    /**
     * Builds the display list: it sorts itemList in place in reverse natural order, then inserts a
     * header whenever jenisdet changes. For example, the sorted kinds [A, A, B] become [header A,
     * A, A, header B, B].
     */
    private fun sortAndAddSections(itemList: ArrayList<RiwayatDetailModel>): ArrayList<RiwayatDetailModel> {
        val finalList = ArrayList<RiwayatDetailModel>()
        Collections.sort(itemList, Collections.reverseOrder())
        var lastjenisdet = ""

        val listSize = itemList.size
        for (i in 0 until listSize) {
            val jenis = itemList.get(i).jenisdet

            // lastjenisdet starts empty, so the first row always gets a header.
            if (lastjenisdet != jenis) {
                // A row whose jenisdet is null throws here when it starts a new group.
                lastjenisdet = jenis!!
                //creating and adding header item
                val newSectionHeader = RiwayatDetailModel(null, null, null, null, null, null,
                    null, null, null, itemList.get(i).jenisdet
                )
                // The header carries only jenisdet; ListAdapter uses isSectionHeader to pick the
                // header layout.
                newSectionHeader.setToSectionHeader()
                finalList.add(newSectionHeader)

            }

            finalList.add(itemList.get(i))

        }

        return finalList
    }


    /**
     * POSTs the token, the sale id and the store directory to the transaction URL. The reply must
     * hold the arrays "pesanan" and "pembayaran"; they fill the list view and the receipt lists.
     */
    private fun listPesanan(id_transaksi: String) {
        val sharedPreferences =
            getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)

        // When preferences are missing, the literal defaults "token" and "-" are sent and are also
        // part of the URL.
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val postRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
        direktori + AppURLs.URL_TRANSAKSI,
                object : Response.Listener<String> {
                    override fun onResponse(response: String) {
                        Log.e("cek total", response)
                        try {
                            val jsonObject = JSONObject(response)
                            val jsonArray = jsonObject.getJSONArray("pesanan")
                            val jsonArrayPembayaran = jsonObject.getJSONArray("pembayaran")


                            val objectsCount = jsonArray.length()
                            // Each order row goes into detailList for display and into listpesanan
                            // for printing.
                            for (i in 0 until objectsCount) {
                                val pesanan = jsonArray.getJSONObject(i)
                                val id_detail_transaksi = pesanan.getString("id_details_transaksi")
                                val id_transaksi = pesanan.getString("id_transaksi")
                                val nama_item = pesanan.getString("nama_item")
                                val harga = pesanan.getString("harga")
                                val jumlah = pesanan.getInt("jumlah")
                                val totalharga = pesanan.getInt("subtotal")

                                val detail = RiwayatDetailModel(
                                    id_detail_transaksi, id_transaksi,
                                    null, nama_item, harga, jumlah, totalharga,
                                    null, null, "pesanan")
                                detailList!!.add(detail)
                                // The sectioned list and the adapter are rebuilt after every row,
                                // so only the rebuild after the last row decides what is shown.
                                detailListSection = sortAndAddSections(detailList!!)
                                val adapter = ListAdapter(this@RiwayatDetailActivity, detailListSection!!)
                                listView!!.adapter = adapter
                                listpesanan!!.add(detail)
                            }
                            // Payment rows fill only metode_pembayaran and jumlah_pembayaran;
                            // every other model field stays null.
                            val objectCount = jsonArrayPembayaran.length()
                            for (i in 0 until objectCount) {
                                val pembayaran = jsonArrayPembayaran.getJSONObject(i)
                                val metode_pembayaran = pembayaran.getString("metode_pembayaran")
                                val jumlah_dibayar = pembayaran.getString("jumlah_dibayar")

                                val detailpembayaran = RiwayatDetailModel(
                                    null, null, null, null, null, null,
                                    null, metode_pembayaran, jumlah_dibayar, "pembayaran"
                                )
                                detailList!!.add(detailpembayaran)

                                detailListSection = sortAndAddSections(detailList!!)
                                val adapter = ListAdapter(this@RiwayatDetailActivity, detailListSection!!)
                                listView!!.adapter = adapter
                                listpembayaran!!.add(detailpembayaran)

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                            builder.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                            builder.setNegativeButton("Lanjutkan", null)
                            builder.show()
                        }

                    }

                },
                object : Response.ErrorListener {
                    // Network or server errors only show a dialog; nothing is retried
                    // automatically.
                    override fun onErrorResponse(error: VolleyError) {
                        val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                        builder.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }
                }) {
            // Volley sends these as a form-encoded body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["token"] = token.toString()
                params["id_transaksi"] = id_transaksi
                params["direktori"] = direktori.toString()
                return params
            }
        }

        (requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }).add(postRequest)

    }

    /**
     * Asks the server to cancel the sale with a PUT carrying the same token, id and directory
     * parameters as listPesanan.
     */
    fun editTransaksi(id_transaksi: String) {
        val sharedPreferences =
            getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)

        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val postRequest: StringRequest = object : StringRequest(
            Request.Method.PUT,
            direktori + AppURLs.URL_EDIT_TRANSAKSI,
            object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {

                        val jsonObject = JSONObject(response)
                        val berhasil = jsonObject.getString("status")

                        // Only a "status" of exactly "success" counts. Any other value shows a
                        // generic error, and a reply without "status" throws JSONException, which
                        // is caught below.
                        if (berhasil == "success") {
                            Toast.makeText(
                                this@RiwayatDetailActivity,
                                "Transaksi Berhasil Dibatalkan",
                                Toast.LENGTH_LONG
                            ).show()
                            val intent = Intent(
                                this@RiwayatDetailActivity,
                                MainActivity::class.java
                            )
                            // MainActivity receives "Riwayat" so it reopens on the history list,
                            // which now shows the cancelled sale.
                            intent.putExtra("menuFragment", "Riwayat")
                            startActivity(intent)
                        } else {
                            val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                            builder.setTitle("Edit transaksi gagal")
                            builder.setMessage("Error")
                            builder.setNegativeButton("Lanjutkan", null)
                            builder.show()
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                        builder.setTitle("Edit transaksi gagal")
                        builder.setMessage("Error")
                        builder.setNegativeButton("Lanjutkan", null)
                        builder.show()
                    }

                }

            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    val builder = AlertDialog.Builder(this@RiwayatDetailActivity)
                    builder.setMessage("Gagal memuat data. Silahkan coba beberapa saat lagi ")
                    builder.setNegativeButton("Lanjutkan", null)
                    builder.show()

                }
            }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["token"] = token.toString()
                params["id_transaksi"] = id_transaksi
                params["direktori"] = direktori.toString()
                return params
            }
        }

        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
        // Uses the app's own timeout and retry count from Params with Volley's default backoff
        // multiplier.
        postRequest.retryPolicy = DefaultRetryPolicy(
            Params.VOLLEY_TIMEOUT_MS,
            Params.VOLLEY_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)

    }

    /**
     * Chooses the Star paper size, either directly from the emulation or by asking the user.
     */
    private fun ShowPaperSizeDialog() {
        val printerSetting = PrinterSetting(this)
        val emulation = printerSetting.getEmulation()
        // When this check passes, printing starts at once with language 0: EscPos gets the ESC/POS
        // three-inch size, StarDotImpact the dot three-inch size, and anything else the plain
        // three-inch size.
        if (emulation == StarIoExt.Emulation.EscPos || emulation == StarIoExt.Emulation.StarDotImpact || PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH == 0) {
            printStar(
                0,
                if (emulation == StarIoExt.Emulation.EscPos)
                    PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH
                else if (emulation == StarIoExt.Emulation.StarDotImpact)
                    PrinterSetting.PAPER_SIZE_DOT_THREE_INCH
                else
                    PrinterSetting.PAPER_SIZE_THREE_INCH
            )
        } else {
            // The user's choice comes back through onDialogResult under this tag.
            val fragment = PaperSizeSelectDialogFragment.newInstance("PrinterPaperSizeSelectDialog", 0)
            fragment.show(supportFragmentManager)
        }

    }

    /**
     * Forwards the dialog's language and paper size to printStar.
     */
    private fun loadStore(language: Int, paperSize: Int) {

        val settings = PrinterSetting(this)

        printStar(language, paperSize)
    }

    /**
     * Builds a localized Star receipt from the sale fields and sends it through Communication
     * using the saved port.
     */
    private fun printStar(language: Int, paperSize: Int) {
        val printerSetting = PrinterSetting(this)

        val emulation = printerSetting.getEmulation()

        // Every header field is unwrapped with !!, so a null store name, email, phone, time, code,
        // status, subtotal or discount throws before anything is sent.
        val receipts = ILocalizeReceipts.createLocalizeReceipts(
                language,
                paperSize, logo_struk, email_toko!!, nama_toko!!, no_toko!!,
                waktu_transaksi!!, nama_pegawai, kode_transaksi!!, status!!,
                subtotal!!, diskon!!,
            listpesanan!!, listpembayaran!!,
                1, null, null)

        // communicationButton is false only for StarGraphic.
        val communicationButton = (emulation != StarIoExt.Emulation.StarGraphic)

        // allReceipts is false for StarGraphic, EscPos and EscPosMobile. For example, EscPos gives
        // communicationButton true and allReceipts false, which still takes the text branch.
        val allReceipts = !((emulation == StarIoExt.Emulation.StarGraphic)
            || (emulation == StarIoExt.Emulation.EscPos)
            || (emulation == StarIoExt.Emulation.EscPosMobile))


        val commands: ByteArray

        // Raster data only for StarGraphic, text data for every other emulation
        if (!communicationButton && !allReceipts) {
            commands = PrinterFunctions.createRasterReceiptData(emulation, receipts, resources)
        } else {
            commands = PrinterFunctions.createTextReceiptData(emulation, receipts, false)
        }

        val portName = printerSetting.getPortName()
        val portSettings = printerSetting.getPortSettings()

        // Sending is reported through mCallback; this activity is also passed as the Context.
        Communication.sendCommands(this, commands, portName!!, portSettings!!, 10000, this, mCallback)

        // The spinner closes as soon as the send is handed off. mCallback reports success or
        // failure afterwards.
        mProgressDialog!!.dismiss()
    }


    /**
     * Runs the Epson job in three steps. The first step that fails stops the job, and
     * finalizeObject releases the printer after a failure past initialization. On success the
     * printer stays open until onPtrReceive calls disconnectPrinter.
     */
    private fun printEpson() {

        // Nothing has been created yet, so only the spinner needs closing.
        if (!initializeObject()) {
            mProgressDialog!!.dismiss()
            return
        }

        if (!createReceiptData()) {
            finalizeObject()
            return
        }

        if (!printData()) {
            finalizeObject()
            return
        }
    }


    /**
     * Creates the Epson Printer from the saved model and language. Any exception is shown to the
     * user and returns false.
     */
    private fun initializeObject(): Boolean {
        try {
            val pEpsonSetting = PrinterEpsonSetting(this)
            mPrinter = Printer(pEpsonSetting.model, pEpsonSetting.lang, this)
        } catch (e: Exception) {
            ShowMsg.showException(e, "Printer", this)
            return false
        }

        // Without this listener onPtrReceive would never fire, and the printer would never be
        // disconnected after a successful send.
        mPrinter!!.setReceiveEventListener(this)

        return true
    }

    /**
     * Connects, checks the printer status and sends the buffered receipt. It returns false and
     * disconnects if the printer is not printable or sending throws.
     */
    private fun printData(): Boolean {
        if (mPrinter == null) {
            return false
        }

        if (!connectPrinter()) {
            return false
        }

        // The status is read after the connection, so it reflects the printer's current state.
        val status = mPrinter!!.getStatus()

        dispPrinterWarnings(status)

        // An offline or unresponsive printer gets a combined error message from makeErrorMessage.
        if (!isPrintable(status)) {
            ShowMsg.showMsg(makeErrorMessage(status), this)
            try {
                mPrinter!!.disconnect()
            } catch (e: Exception) {
                return false
            }

            return false
        }

        try {
            // sendData returns once the job is queued; the printed result arrives later in
            // onPtrReceive.
            mPrinter!!.sendData(Printer.PARAM_DEFAULT)
            mProgressDialog!!.dismiss()
        } catch (e: Exception) {
            ShowMsg.showException(e, "sendData", this)
            try {
                mPrinter!!.disconnect()
            } catch (e1: Exception) {
                return false
            }

            return false
        }

        return true
    }

    /**
     * Closes the spinner and releases the Epson printer: it clears the queued commands, detaches
     * the listener and nulls mPrinter so later Epson calls return early.
     */
    private fun finalizeObject() {
        mProgressDialog!!.dismiss()
        if (mPrinter == null) {
            return
        }

        mPrinter!!.clearCommandBuffer()

        mPrinter!!.setReceiveEventListener(null)

        mPrinter = null
    }

    /**
     * Opens the connection to the saved Epson target and begins a transaction. Each exception is
     * shown with the name of the call that threw it.
     */
    private fun connectPrinter(): Boolean {
        var isBeginTransaction = false

        if (mPrinter == null) {
            return false
        }

        try {
            val printerEpsonSetting = PrinterEpsonSetting(this)
            mPrinter!!.connect(printerEpsonSetting.target, Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            ShowMsg.showException(e, "connect", this)
            return false
        }

        try {
            // The transaction groups the whole receipt into one job. disconnectPrinter ends it
            // with endTransaction.
            mPrinter!!.beginTransaction()
            isBeginTransaction = true
        } catch (e: Exception) {
            ShowMsg.showException(e, "beginTransaction", this)
        }


        if (!isBeginTransaction) {
            try {
                mPrinter!!.disconnect()
            } catch (e: Epos2Exception) {
                return false
            }

            return false
        }

        return true
    }

    /**
     * Shows a dialog for each warning found, and the text builds up. For example, with paper near
     * its end and battery at level 1, the first dialog shows the paper warning and the second
     * shows both warnings.
     */
    fun dispPrinterWarnings(status: PrinterStatusInfo?) {
        var warningsMsg = ""

        if (status == null) {
            return
        }

        if (status.getPaper() == Printer.PAPER_NEAR_END) {
            warningsMsg += getString(R.string.handlingmsg_warn_receipt_near_end)
            showAlertDialog(warningsMsg)
        }

        if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_1) {
            warningsMsg += getString(R.string.handlingmsg_warn_battery_near_end)
            showAlertDialog(warningsMsg)
        }


    }

    /**
     * Adds one string resource for each error condition in the status and returns an empty string
     * when none apply.
     */
    fun makeErrorMessage(status: PrinterStatusInfo): String {
        var msg = ""

        if (status.getOnline() == Printer.FALSE) {
            msg += getString(R.string.handlingmsg_err_offline)
        }
        if (status.getConnection() == Printer.FALSE) {
            msg += getString(R.string.handlingmsg_err_no_response)
        }
        if (status.getCoverOpen() == Printer.TRUE) {
            msg += getString(R.string.handlingmsg_err_cover_open)
        }
        if (status.getPaper() == Printer.PAPER_EMPTY) {
            msg += getString(R.string.handlingmsg_err_receipt_end)
        }
        if (status.getPaperFeed() == Printer.TRUE || status.getPanelSwitch() == Printer.SWITCH_ON) {
            msg += getString(R.string.handlingmsg_err_paper_feed)
        }
        // A mechanical error and an autocutter error both add the autocutter message and the
        // need-recover message.
        if (status.getErrorStatus() == Printer.MECHANICAL_ERR || status.getErrorStatus() == Printer.AUTOCUTTER_ERR) {
            msg += getString(R.string.handlingmsg_err_autocutter)
            msg += getString(R.string.handlingmsg_err_need_recover)
        }
        if (status.getErrorStatus() == Printer.UNRECOVER_ERR) {
            msg += getString(R.string.handlingmsg_err_unrecover)
        }
        // Auto-recover errors add a message only for the four listed causes; any other cause adds
        // nothing.
        if (status.getErrorStatus() == Printer.AUTORECOVER_ERR) {
            if (status.getAutoRecoverError() == Printer.HEAD_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_head)
            }
            if (status.getAutoRecoverError() == Printer.MOTOR_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_motor)
            }
            if (status.getAutoRecoverError() == Printer.BATTERY_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_battery)
            }
            if (status.getAutoRecoverError() == Printer.WRONG_PAPER) {
                msg += getString(R.string.handlingmsg_err_wrong_paper)
            }
        }
        // Level 0 is treated as an error, while level 1 is only a warning in dispPrinterWarnings.
        if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_0) {
            msg += getString(R.string.handlingmsg_err_battery_real_end)
        }

        return msg
    }

    /**
     * A printer is printable only when a status exists, it is connected and it is online. Paper
     * and cover problems do not block sending here.
     */
    private fun isPrintable(status: PrinterStatusInfo?): Boolean {
        if (status == null) {
            return false
        }

        if (status.getConnection() == Printer.FALSE) {
            return false
        }

        return if (status.getOnline() == Printer.FALSE) {
            false
        } else true

    }


    /**
     * onPtrReceive runs this on a worker thread, so error messages go back through runOnUiThread.
     * It always ends by calling finalizeObject, even when endTransaction or disconnect throws.
     */
    fun disconnectPrinter() {

        if (mPrinter == null) {
            return
        }

        try {
            mPrinter!!.endTransaction()
        } catch (e: Exception) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    ShowMsg.showException(e, "endTransaction", applicationContext)
                }
            })

        }

        try {
            mPrinter!!.disconnect()
        } catch (e: Exception) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    ShowMsg.showException(e, "disconnect", applicationContext)
                }
            })

        }


        finalizeObject()
    }


    /**
     * Builds the Epson receipt as one text block padded to 38 characters per line, then adds a
     * cut. It returns false if any printer call throws, and the failing call is named in the
     * message.
     */
    private fun createReceiptData(): Boolean {
        var method = ""
        val textData = StringBuilder()

        if (mPrinter == null) {
            return false
        }

        try {
            // method records the last call attempted, so the exception message names the call that
            // failed.
            method = "addTextAlign"
            mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)

            // Names and emails longer than 38 characters are split once at 38. A value over 76
            // characters leaves its second line longer than 38.
            if (nama_toko!!.length > 38) {
                val txToko1 = nama_toko!!.substring(0, 38)
                val txToko2 = nama_toko!!.substring(38, nama_toko!!.length)
                if (email_toko!!.length > 38) {
                    val txEmail1 = email_toko!!.substring(0, 38)
                    val txEmail2 = email_toko!!.substring(38, email_toko!!.length)
                    textData.append(txToko1 + "\n" + txToko2 + "\n" + txEmail1 + "\n" + txEmail2 + "\n" + no_toko + "\n\n")
                } else {
                    textData.append(txToko1 + "\n" + txToko2 + "\n" + email_toko + "\n" + no_toko + "\n\n")
                }
            } else {
                if (email_toko!!.length > 38) {
                    val txEmail1 = email_toko!!.substring(0, 38)
                    val txEmail2 = email_toko!!.substring(38, email_toko!!.length)
                    textData.append(nama_toko + "\n" + txEmail1 + "\n" + txEmail2 + "\n" + no_toko + "\n\n")
                } else {
                    textData.append(nama_toko + "\n" + email_toko + "\n" + no_toko + "\n\n")
                }
            }

            textData.append("Date: " + waktu_transaksi + "\n")
            textData.append("No: " + kode_transaksi + "\n")
            textData.append("Status: " + status + "\n")
            textData.append("--------------------------------------" + "\n")
            textData.append("SALE                                  \n")

            for (data in listpesanan!!) {
                val nama_pesanan = data.nama_item
                val harga = data.harga
                val jumlah = data.jumlah
                val total = data.subtotal

                // Prices are grouped by the locale and then commas become dots. For example, harga
                // "15000" becomes "15.000", and Integer.parseInt throws on a non-integer price.
                val hargaItem = String.format("%,d", Integer.parseInt(harga!!))
                val hargaMenu = hargaItem.replace(',', '.')
                // Pads the price to the left and the subtotal to the right. For example, "15.000"
                // and "30.000" take 12 characters, leaving 26 spaces. maxOf clamps to zero, so
                // overlong values get no padding.
                val hargaMenuPadding = CharArray(maxOf(0, 38 - (hargaMenu.length + String.format("%,d", total!!).replace(
                    ',',
                    '.'
                ).length)))
                val hargaMenuSpasi = String(hargaMenuPadding).replace("\u0000"," ")
                val subtotalItem = String.format("%,d", total).replace(',', '.')
                // The check counts the name and the quantity digits but not the " (x" and ")"
                // added next. For example, "Nasi Goreng (x2)" is 16 characters and is followed by
                // 22 spaces.
                if(nama_pesanan!!.length+jumlah.toString().length<=38){
                    val pesanan = "$nama_pesanan (x$jumlah)"
                    textData.append(pesanan)
                    val pesananPadding = CharArray(maxOf(0, 38-(pesanan.length)))
                    val pesananSpasi = String(pesananPadding).replace("\u0000"," ")
                    textData.append(pesananSpasi+"\n")
                }else{
                    // A long name goes on its own first line, and the rest plus the quantity goes
                    // on a second line padded to 38.
                    val potong = minOf(38, nama_pesanan.length)
                    val pesanan1 = nama_pesanan.substring(0,potong)
                    val pesanan2 = nama_pesanan.substring(potong,nama_pesanan.length)+" (x$jumlah)"
                    textData.append(pesanan1 + "\n")
                    textData.append(pesanan2)
                    val pesananPadding = CharArray(maxOf(0, 38-(pesanan2.length)))
                    val pesananSpasi = String(pesananPadding).replace("\u0000"," ")
                    textData.append(pesananSpasi+"\n")
                }
                textData.append("$hargaMenu"+hargaMenuSpasi)
                textData.append("$subtotalItem" + "\n")
            }

            textData.append("\n")

            val subtotalDetail = currencyFormat.format(subtotal!!.toDouble())
            val diskonDetail = currencyFormat.format(diskon!!.toDouble())
            val total = subtotal!!.toDouble() - diskon!!.toDouble()
            val totalDetail = currencyFormat.format(total)
            // The fixed numbers are the label lengths: "Subtotal" is 8, "Diskon" is 6 and "TOTAL"
            // is 5. For example, "50,000" after "Subtotal" leaves 38 − 14 = 24 spaces.
            val subtotalPadding = CharArray(maxOf(0, 38 - (subtotalDetail.length + 8)))
            val subtotalSpasi = String(subtotalPadding).replace("\u0000"," ")
            val diskonPadding = CharArray(maxOf(0, 38 - (diskonDetail.length + 6)))
            val diskonSpasi = String(diskonPadding).replace("\u0000"," ")
            val totalPadding = CharArray(maxOf(0, 38 - (totalDetail.length + 5)))
            val totalSpasi = String(totalPadding).replace("\u0000"," ")

            textData.append("Subtotal" + subtotalSpasi + subtotalDetail + "\n")
            textData.append("Diskon" + diskonSpasi + diskonDetail + "\n")
            textData.append("--------------------------------------" + "\n")
            textData.append("TOTAL" + totalSpasi + totalDetail + "\n")
            textData.append("--------------------------------------" + "\n")

            // Reset so a second print does not add to the previous sum.
            sumbayar = 0.0


            for (data in listpembayaran!!) {

                val metode_pembayaran = data.metode_pembayaran
                val jumlah_pembayaran = data.jumlah_pembayaran

                // Payments are parsed with toInt here, so a value with a decimal part throws, and
                // the catch below ends the receipt.
                sumbayar += jumlah_pembayaran!!.toInt()

                val jString = String.format("%,d", jumlah_pembayaran.toInt()).replace(',', '.')
                val metodePadding = CharArray(maxOf(0, 38 - (metode_pembayaran!!.length + jString.length)))
                val metodeSpasi = String(metodePadding).replace("\u0000"," ")
                textData.append("$metode_pembayaran$metodeSpasi$jString"+"\n")
            }
            // For example, payments of 100000 against a total of 45000 give 55000 change. An
            // underpayment gives a negative number.
            val kembalian = sumbayar - total

            val jumlahKembalian = String.format("%,d", kembalian.toLong()).replace(',', '.')

            // "Kembalian" is 9 characters, so the change is right-aligned at 38.
            val kembalianPadding = CharArray(maxOf(0, 38 - (jumlahKembalian.length + 9)))
            val kembalianSpasi = String(kembalianPadding).replace("\u0000"," ")

            textData.append("Kembalian" + kembalianSpasi + jumlahKembalian + "\n")
            textData.append("--------------------------------------" + "\n")

            // All text goes to the printer in the single addText call below, so this center
            // alignment applies to the whole block.
            mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)

            textData.append("Powered by iPosLite" + "\n")
            method = "addText"
            mPrinter!!.addText(textData.toString())
            // The builder is cleared after its text has been copied into the printer's command
            // buffer.
            textData.delete(0, textData.length)

            method = "addCut"
            // The cut is buffered last, so it happens after all the text.
            mPrinter!!.addCut(Printer.CUT_FEED)
        } catch (e: Exception) {
            ShowMsg.showException(e, method, this)
            return false
        }

        return true
    }


    /**
     * Shows a non-cancelable message dialog with a single OK button; dispPrinterWarnings uses it.
     */
    private fun showAlertDialog(navigate: String) {
        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(
            this
        )
        // set pesan dari dialog
        alertDialogBuilder
            .setCancelable(false)
            .setMessage(navigate)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        // membuat alert dialog dari builder
        val alertDialog = alertDialogBuilder.create()

        // menampilkan alert dialog
        alertDialog.show()
    }

    /**
     * Called by the Epson library when the job sent in printData ends. Any non-zero code shows the
     * error text for the final status.
     */
    override fun onPtrReceive(printerObj: Printer, code: Int, status: PrinterStatusInfo, printJobId: String?) {
        runOnUiThread {
            if (code != Epos2CallbackCode.CODE_SUCCESS) {
                ShowMsg.showMsg(makeErrorMessage(status), this)
            }
            // Warnings are shown on success as well as on failure.
            dispPrinterWarnings(status)
            // Disconnecting runs off the UI thread; disconnectPrinter then calls finalizeObject to
            // release the printer.
            Thread(Runnable { disconnectPrinter() }).start()
        }
    }



    /**
     * Throws NullPointerException when no socket is open.
     */
    fun getSocket(): BluetoothSocket {
        return mbtSocket!!
    }

    /**
     * Closes any open RFCOMM socket and stops discovery, so the next connection starts fresh.
     * Errors are only logged.
     */
    private fun flushData() {
        try {
            if (mbtSocket != null) {
                mbtSocket!!.close()
                mbtSocket = null
            }
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter!!.cancelDiscovery()
            }

        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

    }

    /**
     * Closes the old socket, then connects to the saved printer on a new thread, because connect
     * blocks. On success it prints on that same worker thread.
     */
    fun readFromSharedPrefs() {
        flushData()
        val sp = getSharedPreferences("savebtdevice", Context.MODE_PRIVATE)
        val gson = Gson()
        btDevices = gson.fromJson<BluetoothDevice>(sp.getString("btdevice", null), BluetoothDevice::class.java)
        val printerMiniSetting = PrinterMiniSetting(this)
        val connectThread = Runnable {
            try {
                // The device is looked up by the address stored in PrinterMiniSetting.target.
                val device = mBluetoothAdapter!!.getRemoteDevice(printerMiniSetting.target)
                // Serial port profile UUID
                mbtSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                mbtSocket!!.connect()
            } catch (e: IOException) {
                e.printStackTrace()
                // Both the error toast and the spinner dismissal must run on the UI thread,
                // because this code runs on the worker thread.
                runOnUiThread(socketErrorRunnable)
                runOnUiThread { mProgressDialog!!.dismiss() }
                return@Runnable
            }
            printBluetoothUniverisal()
        }
        val t1 = Thread(connectThread)
        t1.start()
    }


    /**
     * Writes the receipt straight to the Bluetooth socket as raw printer bytes, 32 characters per
     * line. When no socket exists, it opens DeviceList to pick a printer instead.
     */
    fun printBluetoothUniverisal() {
        if (mbtSocket == null) {
            val connectIntent = Intent(applicationContext, DeviceList::class.java)
            startActivityForResult(connectIntent, DeviceList.REQUEST_CONNECT_BT)
        } else {
            try {
                try {
                    // Waits one second after connecting before the first write.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                outputStream = mbtSocket!!.outputStream

                val printformat = byteArrayOf(0x1B, 0X21, 3)
                outputStream!!.write(printformat)

                // The logo is merged onto the background_qr image and printed as the header
                // picture.
                val background = BitmapFactory.decodeResource(this@RiwayatDetailActivity.resources, R.drawable.background_qr)
                val btmp = mergeBitmapsHeaderSmall(logo_struk, background)
                printPhoto(btmp)

                // Names and emails longer than 32 characters are split once at 32. Only the
                // shortest layout omits the final newline.
                if (nama_toko!!.length > 32) {
                    val txToko1 = nama_toko!!.substring(0, 32)
                    val txToko2 = nama_toko!!.substring(32, nama_toko!!.length)
                    if (email_toko!!.length > 32) {
                        val txEmail1 = email_toko!!.substring(0, 32)
                        val txEmail2 = email_toko!!.substring(32, email_toko!!.length)
                        printCustom(txToko1 + "\n" + txToko2 + "\n" + txEmail1 + "\n" + txEmail2 + "\n" + no_toko + "\n", 0, 1)



                    } else {

                        printCustom(txToko1 + "\n" + txToko2 + "\n" + email_toko + "\n" + no_toko + "\n", 0, 1)
                    }
                } else {
                    if (email_toko!!.length > 32) {
                        val txEmail1 = email_toko!!.substring(0, 32)
                        val txEmail2 = email_toko!!.substring(32, email_toko!!.length)
                        printCustom(nama_toko + "\n" + txEmail1 + "\n" + txEmail2 + "\n" + no_toko + "\n", 0, 1)
                    } else {
                        printCustom(nama_toko + "\n" + email_toko + "\n" + no_toko, 0, 1)
                    }
                }
                printCustom("--------------------------------", 0, 1)

                // waktu_transaksi must be at least 19 characters long, with the date in the first
                // 10 and the time at positions 11 to 18; a shorter value makes substring throw.
                val date = waktu_transaksi!!.substring(0, 10)
                // The date is on the left and "Kasir" on the right; the next line puts the time
                // under it and the cashier's name on the right.
                printCustom(leftRightAlign(date, "Kasir"), 0, 1)

                val hour = waktu_transaksi!!.substring(11, 19)
                printCustom(leftRightAlign(hour, nama_pegawai), 0, 1)

                printCustom(leftRightAlign("No. $kode_transaksi", ""), 0, 1)

                if(status=="Void"){
                    printCustom(leftRightAlign("Status. $status", ""), 0, 1)
                }

                printCustom("--------------------------------", 0, 1)

                for (data in listpesanan!!) {
                    val nama_pesanan = data.nama_item
                    val harga = data.harga
                    val jumlah = data.jumlah
                    val total = data.subtotal

                    // For example, 2 items at harga "15000" print "2 x 15,000" on the left and "Rp
                    // 30,000" on the right. That is 19 characters, so 13 spaces go between them.
                    val hargaSat = currencyFormat.format(harga!!.toDouble())
                    val subtotal = currencyFormat.format(total!!.toDouble())
                    if (nama_pesanan!!.length <= 32) {
                        printCustom(leftRightAlign(nama_pesanan, ""), 0, 1)
                    } else {
                        val pesanan1 = nama_pesanan.substring(0, 32)
                        val pesanan2 = nama_pesanan.substring(32, nama_pesanan.length)
                        printCustom(leftRightAlign(pesanan1, ""), 0, 1)
                        printCustom(leftRightAlign(pesanan2, ""), 0, 1)
                    }
                    printCustom(leftRightAlign("$jumlah x $hargaSat", "Rp $subtotal"), 0, 1)
                }

                printCustom("--------------------------------", 0, 1)
                printCustom(" ", 0, 1)

                val subtotalDetail = currencyFormat.format(subtotal!!.toDouble())
                val diskonDetail = currencyFormat.format(diskon!!.toDouble())
                val total = subtotal!!.toDouble() - diskon!!.toDouble()
                val totalDetail = currencyFormat.format(total)
                printCustom(leftRightAlign("Subtotal", "Rp $subtotalDetail"), 0, 1)
                printCustom(leftRightAlign("Diskon", "Rp $diskonDetail"), 0, 1)
                printCustom(leftRightAlign("TOTAL", "Rp $totalDetail"), 0, 1)

                // Reset so repeated prints do not add to the previous sum.
                sumbayar = 0.0

                for (data in listpembayaran!!) {
                    val metode_pembayaran = data.metode_pembayaran
                    val jumlah_pembayaran = data.jumlah_pembayaran

                    sumbayar += jumlah_pembayaran!!.toDouble()

                    val jString = currencyFormat.format(jumlah_pembayaran.toDouble())
                    printCustom(leftRightAlign(metode_pembayaran!!, "Rp $jString"), 0, 1)
                }

                // For example, payments totalling 50000 against a 45000 total print "Rp 5,000" as
                // change.
                val kembalian = sumbayar - total

                val jumlahKembalian = currencyFormat.format(kembalian)

                printCustom(leftRightAlign("Kembalian", "Rp $jumlahKembalian"), 0, 1)

                printCustom(" ", 0, 1)
                printCustom("Powered by ipos.id", 0, 1)
                printCustom(" ", 0, 1)
                printCustom(" ", 0, 1)
                printCustom(" ", 0, 1)

                // Flushes the stream so the buffered bytes reach the printer before the spinner
                // closes.
                outputStream!!.flush()
                mProgressDialog!!.dismiss()
            } catch (e: IOException) {
                e.printStackTrace()
                mProgressDialog!!.dismiss()
                runOnUiThread { Toast.makeText(this, "Cetak Struk Gagal", Toast.LENGTH_SHORT).show() }
            }

        }
        // Runs on both branches, so the spinner always closes on the UI thread at the end.
        runOnUiThread {
            mProgressDialog!!.dismiss()
        }
    }

    /**
     * Writes one line feed command. Errors are printed and not rethrown.
     */
    private fun printNewLine() {
        try {
            outputStream!!.write(PrinterCommands.FEED_LINE)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the mode bytes, then the image bytes, to the socket stream.
     */
    private fun printImage(msg: ByteArray) {
        try {
            val small = byteArrayOf(0x1B, 0X21, 3)
            outputStream!!.write(small)
            outputStream!!.write(msg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Draws the background at full size on a 375×125 bitmap, scales the logo to 125×125 and draws
     * it over the background. The result matches the background's pixel config.
     */
    fun mergeBitmapsHeaderSmall(logo: Bitmap, qrcode: Bitmap): Bitmap {

        val combinedBitmap = Bitmap.createBitmap(375, 125, qrcode.getConfig())
        val combinedCanvas = Canvas(combinedBitmap)
        val combinedWidth = combinedCanvas.getWidth()
        val combinedHeigh = combinedCanvas.getHeight()
        combinedCanvas.drawBitmap(qrcode, Matrix(), null)
        val logo1 = Bitmap.createScaledBitmap(logo, 125, 125, true)
        // With these sizes x = (375 − 125) / 2 = 125, which centers the logo, and y = (125 − 125)
        // / 2 = 0.
        combinedCanvas.drawBitmap(logo1, ((combinedWidth - logo1.getWidth()) / 2).toFloat(), ((logo1.getHeight() - combinedHeigh) / 2).toFloat(), null)

        return combinedBitmap
    }


    /**
     * Converts the bitmap with Utils.decodeBitmap, sets center alignment and writes the image. A
     * null bitmap or any exception is only logged.
     */
    fun printPhoto(bmps: Bitmap?) {
        try {
            val bmp = bmps
            if (bmp != null) {

                val command = Utils.decodeBitmap(bmp)

                outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                printImage(command)


            } else {
                Log.e("Print Photo error", "the file isn't exists")
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("PrintTools", "the file isn't exists")
        }

    }


    /**
     * Puts str1 on the left and str2 on the right of a 32-character line. For example, "Subtotal"
     * (8) and "Rp 50,000" (9) get 15 spaces between them. When both together reach 32 characters,
     * they are joined with no gap.
     */
    private fun leftRightAlign(str1: String, str2: String): String {
        val ans = str1 + str2
        if (ans.length < 32) {
            val n = 32 - (str1.length + str2.length)
            val padding = CharArray(n)
            val spasi = String(padding).replace("\u0000"," ")
            return str1 + spasi + str2
        }
        return ans
    }

    /**
     * Writes the mode bytes for font 0 to 3, then the alignment bytes for align 0 to 2, then the
     * text and a line feed. Other font or align values skip that step.
     */
    private fun printCustom(msg: String, font: Int, align: Int) {
        //Print config "mode"
        val small = byteArrayOf(0x1B, 0X21, 0x03) // 0- normal size text
        val medium = byteArrayOf(0x1B, 0X21, 0x08) // 1- only bold text
        val large = byteArrayOf(0x1B, 0X21, 0x20) // 2- bold with medium text
        val extraLarge = byteArrayOf(0x1B, 0X21, 0x10) // 3- bold with large text
        try {
            when (font) {
                0 -> outputStream!!.write(small)
                1 -> outputStream!!.write(medium)
                2 -> outputStream!!.write(large)
                3 -> outputStream!!.write(extraLarge)
            }

            when (align) {
                0 //left align
                -> outputStream!!.write(PrinterCommands.ESC_ALIGN_LEFT)
                1 //center align
                -> outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                2 //right align
                -> outputStream!!.write(PrinterCommands.ESC_ALIGN_RIGHT)
            }
            // Kotlin's toByteArray encodes as UTF-8.
            outputStream!!.write(msg.toByteArray())
            outputStream!!.write(PrinterCommands.LF)
        } catch (e: IOException) {
            e.printStackTrace()
            throw e
        }

    }


    /**
     * Closes the socket whenever the activity stops; the next Bluetooth print reconnects through
     * readFromSharedPrefs.
     */
    override fun onStop() {
        super.onStop()
        try {

            flushData()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }


    /**
     * Returns to MainActivity on the history tab with a cleared stack, and finishes this screen so
     * it does not remain behind it.
     */
    override fun onBackPressed() {
        val intent =  Intent(this, MainActivity::class.java)
        intent.putExtra("menuFragment","Riwayat")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
        finish()
    }

    /**
     * The toolbar's up arrow follows the same route as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Renders detailListSection with three layouts: a section header, an order row and a payment
     * row. It inflates a new view for every row instead of reusing itemView.
     */
    inner class ListAdapter<E>(context: Context, some_list: ArrayList<E>) : ArrayAdapter<E>(context, 0, some_list) {
        internal var inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, itemView: View?, parent: ViewGroup): View {
            val convertView: View
            // The cast means every element of the list must be a RiwayatDetailModel.
            val dt = getItem(position) as RiwayatDetailModel

            if (dt.isSectionHeader) {
                convertView = inflater.inflate(R.layout.item_list_detail_section, null)
                convertView.setEnabled(false)

                val section = convertView.findViewById<TextView>(R.id.jenisdetail)
                // Any kind other than "pesanan" is labelled "Pembayaran".
                if(dt.jenisdet=="pesanan"){
                    section.text = "Pesanan"
                }else{
                    section.text = "Pembayaran"
                }

            } else {
                if (dt.jenisdet == "pesanan") {
                    convertView = inflater.inflate(R.layout.item_list_detail_pesanan, null)
                    convertView.setEnabled(false)

                    // Set data
                    val namaPesanan = convertView.findViewById<TextView>(R.id.namaItemDetail)
                    val hargaPesanan = convertView.findViewById<TextView>(R.id.hargaItemDetail)
                    val jumlahPesanan = convertView.findViewById<TextView>(R.id.jumlahItemDetail)


                    namaPesanan.text = dt.nama_item
                    jumlahPesanan.text = dt.jumlah.toString()
                    // The order row shows the line subtotal, not the unit price. For example,
                    // 30000 shows as "30.000".
                    hargaPesanan.text = String.format("%,d", dt.subtotal).replace(',', '.')


                } else {
                    convertView = inflater.inflate(R.layout.item_list_detail_pembayaran, null)
                    convertView.setEnabled(false)

                    // Set data
                    val metodeTx = convertView.findViewById<TextView>(R.id.jenisPembayaranDetail)
                    val jumlahTx = convertView.findViewById<TextView>(R.id.jumlahPembayaranDetail)

                    metodeTx.text = dt.metode_pembayaran
                    // toInt throws on a payment amount with a decimal part.
                    jumlahTx.text = String.format("%,d", dt.jumlah_pembayaran!!.toInt()).replace(',', '.')

                }
            }

            return convertView
        }
    }


}
