/*
 * Shows the payment-success screen after a sale: it shows the change due, lets the cashier finish
 * with or without emailing the receipt, and prints the receipt on one of three printer paths.
 * Totals, sold items and payment rows come from TransaksiDBHelper, and store and transaction
 * details come from the app's shared preferences, loaded in onCreate into fields that every print
 * path reads. The email goes out through a Volley request when isConnected is true; otherwise the
 * receipt data is saved to the local database. The Star path builds commands through
 * ILocalizeReceipts and Communication, the Epson path runs initializeObject, createReceiptData and
 * printData on an ePOS2 Printer, and the Bluetooth path opens an RFCOMM socket on a worker thread
 * and writes 32-column text plus a logo. All paths share one progress dialog and dismiss it as
 * they end or fail.
 */
package com.zalririx.iposlite

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.helper.Params
import com.zalririx.iposlite.helper.Utils
import com.zalririx.iposlite.model.KirimStrukViaEmailModel
import com.zalririx.iposlite.printer.CommonAlertDialogFragment
import com.zalririx.iposlite.printer.Communication
import com.zalririx.iposlite.printer.ILocalizeReceipts
import com.zalririx.iposlite.printer.PaperSizeSelectDialogFragment
import com.zalririx.iposlite.printer.PrinterCommands
import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterFunctions
import com.zalririx.iposlite.printer.PrinterSetting
import com.zalririx.iposlite.printer.ShowMsg
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.google.gson.Gson
import com.starmicronics.starioextension.StarIoExt

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements CommonAlertDialogFragment.Callback so the paper-size dialog reports back through
 * onDialogResult, and ReceiveListener so the Epson printer reports a finished job through
 * onPtrReceive.
 */
class PembayaranSuksesActivity : AppCompatActivity(), CommonAlertDialogFragment.Callback, ReceiveListener {
    /**
     * Built when the activity object is constructed, with the activity as its context. It supplies
     * the totals, the item and payment lists and the temp-table clears used by the screen, the
     * email flow and every print path.
     */
    var TransaksiDBHelper : TransaksiDBHelper = TransaksiDBHelper(this@PembayaranSuksesActivity)

    /**
     * Decoded once in onCreate. It is the header image of the Star receipt and, merged onto a
     * background, of the Bluetooth receipt.
     */
    private lateinit var logo_struk : Bitmap
    /**
     * Printed as the cashier name on the Star and Bluetooth receipts; it falls back to "nama" when
     * the preference is missing.
     */
    private lateinit var nama_pegawai: String

    /**
     * Item total from TotalHargaTransaksi. The Epson and Bluetooth receipts subtract the parsed
     * diskon from it to get the TOTAL line.
     */
    private var subtotal: Int? = null
    /**
     * Kept as text and passed through Integer.parseInt when printing, so it must hold plain
     * digits; it defaults to "0" when no discount is stored.
     */
    private var diskon: String? = null
    private var nama_toko: String? = null
    private var email_toko: String? = null
    private var no_tlp_toko: String? = null

    /**
     * Read from preferences in onCreate. The offline email save and the Star print path
     * dereference it with !!.
     */
    var kode_transaksi: String? = null
    /**
     * The Bluetooth receipt takes characters 0-9 of this value as the date and 11-18 as the time,
     * so it must be at least 19 characters long there.
     */
    var waktu_transaksi: String? = null
    private var TotalBayar: String? = null
    /**
     * Configured in onCreate. This file only dismisses it, at the end or failure of each print
     * step.
     */
    var mProgressDialog: ProgressDialog? = null
    private val TAG = PembayaranSuksesActivity::class.java.simpleName
    /**
     * Opened on the worker thread in readFromSharedPrefs, then closed and set back to null by
     * flushData. printBluetoothUniverisal opens the device picker when it is null.
     */
    var mbtSocket: BluetoothSocket? = null
    private var btDevices: BluetoothDevice? = null
    /**
     * Taken from mbtSocket in printBluetoothUniverisal. Every write helper below uses it with !!,
     * so they only work after that method has set it.
     */
    private var outputStream: OutputStream? = null
    var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set in onCreate from the network state, and set to true again after a Bluetooth socket
     * connects. The Selesai click reads it to choose between sending the email and saving it
     * locally.
     */
    var isConnected : Boolean = false
    /**
     * Created by initializeObject and cleared by finalizeObject. Each Epson step returns false
     * when it is null.
     */
    private var mPrinter: Printer? = null
    /**
     * Created on the first kirimStruk call and reused for later sends; onDestroy stops it and sets
     * it back to null.
     */
    private var requestQueue: RequestQueue? = null
    /**
     * Receives the Star send result from Communication.sendCommands and turns each
     * Communication.Result into the title shown to the cashier.
     */
    private val mCallback = object : Communication.SendCallback {
        override fun onStatus(result: Boolean, communicateResult: Communication.Result) {
            var title: String

            // Every failure message says the transaction is already saved, because printing only
            // starts after the sale has been recorded.
            title = when (communicateResult) {
                Communication.Result.ErrorOpenPort -> "Fail to openPort (your transaction already saved)"
                Communication.Result.ErrorBeginCheckedBlock -> "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorEndCheckedBlock -> "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorReadPort -> "Read port error (your transaction already saved)"
                Communication.Result.ErrorWritePort -> "Write port error (your transaction already saved)"
                // Only Success dismisses the progress dialog here; on every other result the
                // dialog stays and the error dialog below is shown instead.
                Communication.Result.Success -> {
                    mProgressDialog!!.dismiss()
                    "Success!"
                }
                else -> "Unknown error (your transaction already saved)"
            }

            // The dialog is tagged "CommResultDialog". onDialogResult has no branch for that tag,
            // so pressing OK closes it and does nothing else.
            if (communicateResult != Communication.Result.Success) {
                val dialogFragment = CommonAlertDialogFragment.newInstance("CommResultDialog")
                dialogFragment.setTitle("Communication Result")
                dialogFragment.setMessage(title)
                dialogFragment.setPositiveButton("OK")
                dialogFragment.show(supportFragmentManager)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pembayaran_sukses)
        supportActionBar!!.title = "Pembayaran Sukses"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // The network check runs once, when the screen is created, so later connectivity changes
        // do not reach the Selesai button's choice.
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        val optionKirimEmail = findViewById<Switch>(R.id.optionKirimEmail)
        val inputEmail = findViewById<EditText>(R.id.inputEmail)

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setMessage("Harap tunggu...")
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        // All store and transaction values come from this one preference file, written by earlier
        // screens. Missing keys fall back to "-" or "0".
        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        nama_pegawai = sharedPreferences.getString(AppURLs.NAMA_PEGAWAI, "nama")
        TotalBayar = sharedPreferences.getString(AppURLs.TOTAL_PEMBAYARAN, "-")
        waktu_transaksi = sharedPreferences.getString(AppURLs.TANGGAL_TRANSAKSI, "-")
        kode_transaksi = sharedPreferences.getString(AppURLs.KODE_TRANSAKSI, "-")

        // The change equals the amount recorded as paid (totalDibayar) minus the parsed
        // TOTAL_PEMBAYARAN. For example, 100000 - 95000 = 5000, which shows as "5.000" when the
        // default locale groups digits with commas.
        val TotalBelanja: Int = TransaksiDBHelper.totalDibayar()
        // Integer.parseInt runs on the raw preference value, before the dots are stripped on the
        // next lines, so the stored value must already be plain digits.
        val Bayar: Int = Integer.parseInt(TotalBayar!!)
        val Kembalian: Int = TotalBelanja-Bayar
        val digitKembalian = String.format("%,d", Kembalian).replace(',', '.')
        // The field keeps the value with every '.' removed.
        TotalBayar = TotalBayar!!.replace(".","")

        nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")
        email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")
        no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")
        diskon = sharedPreferences.getString(AppURLs.JUMLAH_DISKON, "0")

        logo_struk = BitmapFactory.decodeResource(resources, R.drawable.logo_receipt)

        // Read once, so the printed Subtotal reflects the temp transaction table as it was when
        // the screen opened.
        subtotal = TransaksiDBHelper.TotalHargaTransaksi()

        val pesanKembalian = findViewById<TextView>(R.id.nominalKembalian)
        pesanKembalian.text = digitKembalian

        optionKirimEmail.setOnCheckedChangeListener(EmailToggleListener(inputEmail))

        // The Selesai button finishes the sale. With the email switch off it goes straight back to
        // MainActivity; with the switch on it first validates the address and then either sends
        // the email or saves it for later.
        findViewById<Button>(R.id.selesai).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                var emailPlain = inputEmail.text.toString()
                emailPlain = emailPlain.trim()
                // The first pattern accepts a domain with one dot before the suffix; the second
                // accepts a domain with two dots. Only letters, digits, '.', '_' and '-' are
                // allowed before the '@'.
                val expression = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+\\.[a-zA-Z]+"
                val expression2 = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-]+\\.[a-zA-Z]+"

                if (optionKirimEmail.isChecked){
                    // The error shows only when the address matches neither pattern. Both patterns
                    // must match the whole string, and the input was already trimmed.
                    if(!emailPlain.matches(expression.toRegex()) && !emailPlain.matches(expression2.toRegex())){
                        inputEmail.error = "Masukan email dengan benar"
                    }else{
                        // The online branch hands everything to kirimStruk, which clears the temp
                        // data and navigates away only after the server reports success.
                        if (isConnected == true){
                            kirimStruk(emailPlain)
                        }else{
                            // The offline branch shows the loading overlay, re-reads the store
                            // details from preferences into locals that shadow the fields, and
                            // saves the receipt request to the local database.
                            val anim = AlphaAnimation(0.0f, 1.0f)
                            anim.duration = 200
                            findViewById<FrameLayout>(R.id.loadingAnimation).animation = anim
                            findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.VISIBLE

                            val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
                            val nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")
                            val email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")
                            val no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")
                            val diskon = sharedPreferences.getString(AppURLs.JUMLAH_DISKON, "0")
                            val waktu_transaksi = this@PembayaranSuksesActivity.waktu_transaksi!!
                            val kode_transaksi = this@PembayaranSuksesActivity.kode_transaksi!!
                            // This is the pre-discount item total; the discount is saved as a
                            // separate field of the model.
                            val total_pembayaran = TransaksiDBHelper.TotalHargaTransaksi()

                            val simpan = TransaksiDBHelper.simpanDataKirimStruk(KirimStrukViaEmailModel(nama_toko,
                                email_toko, no_tlp_toko, diskon, waktu_transaksi, total_pembayaran.toString(), kode_transaksi, emailPlain))
                            // The temp sale tables and the payment-method and discount preferences
                            // are cleared only when the local save succeeds, so the next sale
                            // starts empty.
                            if (simpan == true){
                                TransaksiDBHelper.truncateTransaksiTemp()
                                TransaksiDBHelper.truncateMetodePembayaranTemp()
                                val editor: SharedPreferences.Editor = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE).edit()
                                editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
                                editor.remove(AppURLs.JUMLAH_DISKON).commit()
                                editor.apply()

                                val animt = AlphaAnimation(1.0f, 0.0f)
                                animt.duration = 200
                                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animt
                                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                            }else{
                                val animt = AlphaAnimation(1.0f, 0.0f)
                                animt.duration = 200
                                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animt
                                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                            }

                            // Navigation happens whether or not the local save succeeded. Only the
                            // clearing above depends on the save result.
                            val i = Intent(this@PembayaranSuksesActivity, MainActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a
                            // fresh task, so Back cannot return to this screen or to the payment
                            // flow.
                            i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            i!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            i!!.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            startActivity(i)
                            finish()
                        }
                    }
                }else{
                    // With the switch off, no email is sent and the sale data is not cleared in
                    // this file before leaving.
                    inputEmail.visibility = View.GONE

                    val i = Intent(this@PembayaranSuksesActivity, MainActivity::class.java)
                    i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    i!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i!!.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    startActivity(i)
                    finish()
                }
            }
        })

        // The print button's listener receives the activity. The print methods below are public or
        // reachable through it and read the fields loaded above.
        findViewById<Button>(R.id.btnPrint).setOnClickListener(PrintButtonClickListener(this))
    }

    /**
     * Queries the default adapter again instead of using the mBluetoothAdapter field.
     */
    fun isBluetoothEnabled(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return mBluetoothAdapter.isEnabled
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; its OK button goes to
     * TurnOnBluetoothDismissListener.
     */
    fun alertDialogTurnOnBluetooth(){
        val dialog = AlertDialog.Builder(this)
        dialog.setCancelable(false)
        dialog.setMessage("Hidupkan bluetooth anda terlebih dahulu")
        dialog.setPositiveButton("Ok", TurnOnBluetoothDismissListener)
        val alertDialog: AlertDialog = dialog.create()
        alertDialog.show()
    }

    /**
     * Shows the overlay, builds a KirimStrukRequest from the store preferences, the item total and
     * the address, and queues it. Both callbacks hide the overlay, and only a "success" status
     * clears the sale and leaves the screen.
     */
    private fun kirimStruk(email: String){
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 200
        findViewById<FrameLayout>(R.id.loadingAnimation).animation = anim
        findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.VISIBLE

        val sharedPreferences = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val id_toko = sharedPreferences.getString(AppURLs.ID_TOKO, "-")
        val tokenPegawai = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "-")
        val nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")
        val email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")
        val no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")
        val diskon = sharedPreferences.getString(AppURLs.JUMLAH_DISKON, "0")
        val belanja = TransaksiDBHelper.TotalHargaTransaksi()
        // The DIREKTORI_TOKO preference is passed as a request argument and is also the prefix of
        // the request URL below.
        val tahun = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        val stringRequest = KirimStrukRequest(this@PembayaranSuksesActivity, tokenPegawai, id_toko,
            nama_toko, email_toko, no_tlp_toko, diskon, belanja, email, tahun, 1,
            tahun+ AppURLs.URL_KIRIM_STRUK_VIA_EMAIL,
            Response.Listener<String> { response ->
                Log.e("Cek Email", "email response $response")

                // The overlay is hidden first on any HTTP response, before the body is parsed.
                val animt = AlphaAnimation(1.0f, 0.0f)
                animt.duration = 200
                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animt
                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE

                try {
                    val obj = JSONObject(response)
                    // The body must be a JSON object whose "status" equals "success". Any other
                    // status keeps the sale data so the cashier can try again.
                    if (obj.getString("status").equals("success")){
                        Toast.makeText(applicationContext, "Struk berhasil dikirim ke email", Toast.LENGTH_SHORT).show()
                        TransaksiDBHelper.truncateTransaksiTemp()
                        TransaksiDBHelper.truncateMetodePembayaranTemp()
                        // The same clearing as the offline save: the temp tables plus the
                        // payment-method and discount preferences.
                        val editor: SharedPreferences.Editor = getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE).edit()
                        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
                        editor.remove(AppURLs.JUMLAH_DISKON).commit()
                        editor.apply()

                        val i = Intent(this@PembayaranSuksesActivity, MainActivity::class.java)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        startActivity(i)
                        finish()
                    }else{
                        val animt = AlphaAnimation(1.0f, 0.0f)
                        animt.duration = 200
                        findViewById<FrameLayout>(R.id.loadingAnimation).animation = animt
                        findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                        Toast.makeText(applicationContext, "Terjadi kesalahan saat mengirim email", Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "Terjadi kesalahan pada server", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->

                val animt = AlphaAnimation(1.0f, 0.0f)
                // A network or server failure also keeps the sale data and stays on the screen.
                animt.duration = 200
                findViewById<FrameLayout>(R.id.loadingAnimation).animation = animt
                findViewById<FrameLayout>(R.id.loadingAnimation).visibility = View.GONE
                Toast.makeText(applicationContext, "Tidak dapat terhubung ke server", Toast.LENGTH_LONG).show()
            })

        // The queue is created once and reused for repeated sends from this screen.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this@PembayaranSuksesActivity)
        // Timeout and retry count come from Params; the backoff multiplier is Volley's default.
        stringRequest.retryPolicy = DefaultRetryPolicy(Params.VOLLEY_TIMEOUT_MS,
            Params.VOLLEY_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        requestQueue!!.add(stringRequest)
    }

    override fun onDestroy() {
        // Stopping the queue stops its dispatchers. Clearing the field means a later send would
        // build a new queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    /**
     * Back always opens MainActivity as a fresh task root instead of returning to the previous
     * screen.
     */
    override fun onBackPressed() {
        val i = Intent(this@PembayaranSuksesActivity, MainActivity::class.java)
        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i!!.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(i)
        finish()
    }

    /**
     * The toolbar Up arrow reuses the Back behaviour, so both exits end the same way.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * A press on the negative button of any CommonAlertDialogFragment only dismisses the progress
     * dialog. Otherwise only the paper-size dialog's result leads to printing.
     */
    override fun onDialogResult(tag: String?, data: Intent) {
            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                mProgressDialog!!.dismiss()
                return
            }

        when (tag) {
            "PrinterPaperSizeSelectDialog" -> {
                // Missing extras fall back to English and the three-inch paper size.
                val lang = data.getIntExtra("bundle_key_language", PrinterSetting.LANGUAGE_ENGLISH)
                val paperSize = data.getIntExtra("bundle_key_paper_size", PrinterSetting.PAPER_SIZE_THREE_INCH)
                loadStore(lang, paperSize)
            }
        }
    }

    /**
     * Asks for the paper size only when the emulation is neither EscPos nor StarDotImpact and
     * PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH is nonzero. Otherwise it picks the three-inch
     * size that matches the emulation and prints right away with language 0.
     */
    fun ShowPaperSizeDialog() {
        val setting = PrinterSetting(this)
        val emulation = setting.emulation

        if (emulation !== StarIoExt.Emulation.EscPos
                && emulation !== StarIoExt.Emulation.StarDotImpact
                && PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH != 0) {
            val dialogFragment = PaperSizeSelectDialogFragment.newInstance("PrinterPaperSizeSelectDialog", 0)
            dialogFragment.show(supportFragmentManager)
        } else {
            // For example, EscPos gives PAPER_SIZE_ESCPOS_THREE_INCH, StarDotImpact gives
            // PAPER_SIZE_DOT_THREE_INCH, and any other emulation gives PAPER_SIZE_THREE_INCH.
            val paperSize = if (emulation === StarIoExt.Emulation.EscPos) PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH else if (emulation === StarIoExt.Emulation.StarDotImpact) PrinterSetting.PAPER_SIZE_DOT_THREE_INCH else PrinterSetting.PAPER_SIZE_THREE_INCH

            printStar(0, paperSize)
        }
    }

    /**
     * Forwards the language and paper size chosen in the dialog to printStar.
     */
    private fun loadStore(language: Int, paperSize: Int) {
        val setting = PrinterSetting(this)
        printStar(language, paperSize)
    }

    private fun printStar(language: Int, paperSize: Int) {
        val setting = PrinterSetting(this)
        // Builds the localized receipt from the logo, the store and transaction fields, the
        // subtotal, the discount, and the current item and payment lists. Every field passed with
        // !! must have been loaded by onCreate.
        val receipts = ILocalizeReceipts.createLocalizeReceipts(
                language,
                paperSize, logo_struk,
                email_toko!!,
                nama_toko!!,
                no_tlp_toko!!,
                waktu_transaksi!!,
                nama_pegawai!!,
                kode_transaksi!!,
                "Sukses",
                subtotal.toString(), diskon!!,
                TransaksiDBHelper.allTransaksi(),
                TransaksiDBHelper.allMetodePembayaran(),
                1, null, null)
        val emulation = setting.emulation

        // Only StarGraphic leaves both raster and utf8 false and takes the raster builder. Every
        // other emulation makes raster true and takes the text builder; for example EscPos gives
        // raster=true, utf8=false, so text data is built.
        val graphicsEmulation = emulation === StarIoExt.Emulation.StarGraphic
        val raster = !graphicsEmulation
        val utf8 = (emulation !== StarIoExt.Emulation.StarGraphic
                && emulation !== StarIoExt.Emulation.EscPos
                && emulation !== StarIoExt.Emulation.EscPosMobile
                && emulation !== StarIoExt.Emulation.StarDotImpact)

        val commands: ByteArray?

        if (utf8 || raster) {
            commands = PrinterFunctions.createTextReceiptData(emulation, receipts, false)
        } else {
            commands = PrinterFunctions.createRasterReceiptData(emulation, receipts, resources)
        }

        val portName = setting.portName!!
        val portSettings = setting.portSettings!!

        // The commands go to the configured port with a timeout of 10000, and the outcome is
        // reported to mCallback.onStatus.
        Communication.sendCommands(this, commands, portName, portSettings, 10000, this, mCallback)

        // The dialog is dismissed right after sendCommands returns, whatever result mCallback
        // later reports.
        mProgressDialog!!.dismiss()
    }

    /**
     * Runs the Epson steps in the order they depend on: create the Printer, fill its command
     * buffer, then connect and send. A failure in either later step calls finalizeObject to drop
     * the buffer and the listener.
     */
    fun printEpson() {
        //DATA PRINTING EPSON
        if (!initializeObject()) {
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
        mProgressDialog!!.dismiss()
    }

    /**
     * Builds the Printer from the saved Epson model and language. A constructor exception is shown
     * to the user and stops the print.
     */
    private fun initializeObject(): Boolean {
        try {
            val setting = PrinterEpsonSetting(this)
            mPrinter = Printer(setting.model, setting.lang, this)
        } catch (e: Exception) {
            ShowMsg.showException(e, "Printer", this)
            return false
        }

        // Registering the activity lets onPtrReceive hear about the job once sendData has queued
        // it.
        mPrinter!!.setReceiveEventListener(this)

        return true
    }

    /**
     * Connects, reads the printer status, warns about a low paper or battery state, refuses to
     * send when isPrintable fails, and otherwise sends the buffered receipt. The printer is
     * disconnected on each failure after a successful connect.
     */
    private fun printData(): Boolean {
        if (mPrinter == null) {
            return false
        }

        if (!connectPrinter()) {
            return false
        }

        // The status is read after connecting so that it reflects the live printer.
        val status = mPrinter!!.status
        dispPrinterWarnings(status)

        // An unprintable status shows every matching error text joined together, then disconnects,
        // quietly ignoring a disconnect exception.
        if (!isPrintable(status)) {
            ShowMsg.showMsg(makeErrorMessage(status), this)
            try {
                mPrinter!!.disconnect()
            } catch (ex: Exception) {
            }

            return false
        }

        try {
            // sendData only queues the job; completion arrives later through onPtrReceive.
            mPrinter!!.sendData(Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            ShowMsg.showException(e, "sendData", this)
            try {
                mPrinter!!.disconnect()
            } catch (ex: Exception) {
            }

            return false
        }

        mProgressDialog!!.dismiss()
        return true
    }

    /**
     * Clears the command buffer and removes the listener before dropping the Printer, so no later
     * event reaches this activity through it.
     */
    private fun finalizeObject() {
        if (mPrinter == null) {
            return
        }

        mPrinter!!.clearCommandBuffer()

        mPrinter!!.setReceiveEventListener(null)

        mPrinter = null
    }

    /**
     * Connects to the saved target and opens a transaction. If beginTransaction throws, it
     * disconnects and returns false only when that disconnect throws an Epos2Exception.
     */
    private fun connectPrinter(): Boolean {
        var isBeginTransaction = false
        if (mPrinter == null) {
            return false
        }
        try {
            val setting = PrinterEpsonSetting(this)
            mPrinter!!.connect(setting.target, Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            ShowMsg.showException(e, "connect", this)
            return false
        }
        try {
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
        }
        return true
    }

    /**
     * Paper near its end and battery level 1 each show their own dialog. When both apply, the
     * second dialog holds both texts, paper first and then battery.
     */
    fun dispPrinterWarnings(status: PrinterStatusInfo?) {
        mProgressDialog!!.dismiss()
        val warningsMsg = ""


        if (status == null) {
            return
        }

        var warningsMsg2 = warningsMsg
        if (status.paper == Printer.PAPER_NEAR_END) {
            warningsMsg2 = warningsMsg + getString(R.string.handlingmsg_warn_receipt_near_end)
            showAlertDialog(warningsMsg2)
        }

        if (status.batteryLevel == Printer.BATTERY_LEVEL_1) {
            warningsMsg2 += getString(R.string.handlingmsg_warn_battery_near_end)
            showAlertDialog(warningsMsg2)
        }
    }

    /**
     * Appends one resource string for each error condition found, in a fixed order, and returns an
     * empty string when none applies. A mechanical or autocutter error adds two strings, and each
     * overheat case adds the overheat text and then the part.
     */
    private fun makeErrorMessage(status: PrinterStatusInfo): String {
        mProgressDialog!!.dismiss()
        var msg = ""

        if (status.online == Printer.FALSE) {
            msg += getString(R.string.handlingmsg_err_offline)
        }
        if (status.connection == Printer.FALSE) {
            msg += getString(R.string.handlingmsg_err_no_response)
        }
        if (status.coverOpen == Printer.TRUE) {
            msg += getString(R.string.handlingmsg_err_cover_open)
        }
        if (status.paper == Printer.PAPER_EMPTY) {
            msg += getString(R.string.handlingmsg_err_receipt_end)
        }
        if (status.paperFeed == Printer.TRUE || status.panelSwitch == Printer.SWITCH_ON) {
            msg += getString(R.string.handlingmsg_err_paper_feed)
        }
        if (status.errorStatus == Printer.MECHANICAL_ERR || status.errorStatus == Printer.AUTOCUTTER_ERR) {
            msg += getString(R.string.handlingmsg_err_autocutter)
            msg += getString(R.string.handlingmsg_err_need_recover)
        }
        if (status.errorStatus == Printer.UNRECOVER_ERR) {
            msg += getString(R.string.handlingmsg_err_unrecover)
        }
        if (status.errorStatus == Printer.AUTORECOVER_ERR) {
            if (status.autoRecoverError == Printer.HEAD_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_head)
            }
            if (status.autoRecoverError == Printer.MOTOR_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_motor)
            }
            if (status.autoRecoverError == Printer.BATTERY_OVERHEAT) {
                msg += getString(R.string.handlingmsg_err_overheat)
                msg += getString(R.string.handlingmsg_err_battery)
            }
            if (status.autoRecoverError == Printer.WRONG_PAPER) {
                msg += getString(R.string.handlingmsg_err_wrong_paper)
            }
        }
        if (status.batteryLevel == Printer.BATTERY_LEVEL_0) {
            msg += getString(R.string.handlingmsg_err_battery_real_end)
        }

        return msg
    }

    /**
     * A status counts as printable unless it is null, has no connection, or is offline; any other
     * error flags are not checked here.
     */
    private fun isPrintable(status: PrinterStatusInfo?): Boolean {
        mProgressDialog!!.dismiss()
        if (status == null) {
            return false
        }

        if (status.connection == Printer.FALSE) {
            return false
        } else if (status.online == Printer.FALSE) {
            return false
        } else {
            //print available
        }

        return true
    }

    /**
     * Ends the transaction, then disconnects, then finalizes. Each failure is shown through
     * runOnUiThread, so it reaches the UI from whichever thread calls this method.
     */
    fun disconnectPrinter() {
        mProgressDialog!!.dismiss()

        if (mPrinter == null) {
            return
        }

        try {
            mPrinter!!.endTransaction()
        } catch (e: Exception) {
            runOnUiThread(Runnable { ShowMsg.showException(e, "endTransaction", applicationContext) })
        }

        try {
            mPrinter!!.disconnect()
        } catch (e: Exception) {
            runOnUiThread(Runnable { ShowMsg.showException(e, "disconnect", applicationContext) })
        }

        finalizeObject()
    }

    /**
     * Builds the whole Epson receipt as one 38-column string and adds it with a single addText,
     * followed by a cut. Any exception shows the name of the call that was running and returns
     * false.
     */
    private fun createReceiptData(): Boolean {
        var method = ""
        val subTotal = StringBuilder()
        if (mPrinter == null) {
            return false
        }

        try {
            method  = "addTextAlign"
            mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)
            //Print header
            val nama_toko_plain = nama_toko
            // Names longer than 38 characters are split into a 38-character first line and the
            // rest; the email is split the same way.
            if (nama_toko_plain!!.length > 38){
                val name1 = nama_toko_plain!!.substring(0, 38)
                val name2 = nama_toko_plain!!.substring(38, nama_toko_plain!!.length)

                // This local shadows the outer one and holds the email, not the store name.
                val nama_toko_plain = email_toko
                if (nama_toko_plain!!.length > 38){
                    val name3 = nama_toko_plain!!.substring(0, 38)
                    val name4 = nama_toko_plain!!.substring(38, nama_toko_plain!!.length)

                    subTotal.append(
                        "$name1\n" + name2 + "\n" + name3 + "\n" + name4 + "\n" + no_tlp_toko + "\n\n"
                    )
                }else{
                    //Email 1 baris
                    subTotal.append(
                        "$name1\n" + name2 + "\n" + nama_toko_plain + "\n" + no_tlp_toko + "\n\n"
                    )
                }
            }else{
                //Nama toko 1 baris
                val nama_toko_plain = email_toko
                if (nama_toko_plain!!.length > 38){
                    val name3 = nama_toko_plain!!.substring(0, 38)
                    val name4 = nama_toko_plain!!.substring(38, nama_toko_plain!!.length)

                    subTotal.append(
                        "$nama_toko\n" + name3 + "\n" + name4 + "\n" + no_tlp_toko + "\n\n"
                    )
                }else{
                    //Email 1 baris
                    subTotal.append(
                        "$nama_toko\n" + nama_toko_plain + "\n" + no_tlp_toko + "\n\n"
                    )
                }
            }

            subTotal.append("Date: $waktu_transaksi\n")
            subTotal.append("$kode_transaksi\n")
            subTotal.append("--------------------------------------\n")
            subTotal.append("SALE                                  \n")

            // Each item prints a name line padded to 38, then a line with the unit price on the
            // left and the line total on the right.
            val model = TransaksiDBHelper.allTransaksi().iterator()
            while (model.hasNext()){
                val item = model.next()
                val nama = item.nama_item!!
                val harga = item.harga!!
                val qty = item.jumlah
                val subtotal = item.subtotal!!

                val hargaFormat = Integer.parseInt(harga)
                val hargaSatuan = String.format("%,d", hargaFormat).replace(',', '.')
                val subtotalFormat = Integer.parseInt(subtotal.toString())
                val subTotalItem1 = String.format("%,d", subtotalFormat).replace(',', '.')

                // For example, the price "15.000" and the total "45.000" are 6 characters each, so
                // 38 - 12 = 26 spaces go between them.
                val spaceSubTotal = 38 - (hargaSatuan.length + subTotalItem1.length)
                //Nama item 1 baris
                if (nama!!.length + qty.toString().length <= 38){
                    val namaItem = nama + " (x" + qty + ")"
                    subTotal.append(namaItem)
                    for (i in 0 until (38 - namaItem.length)) {
                        subTotal.append(" ")
                    }
                    subTotal.append("\n")
                }else{
                    //Nama item 2 baris
                    val namePart1 = nama!!.substring(0, 38)
                    val namePart2 = nama!!.substring(38, nama!!.length)
                    val namaItem = namePart2 + " (x" + qty + ")"
                    subTotal.append("$namePart1\n")
                    subTotal.append(namaItem)
                    for (i in 0 until (38 - namaItem.length)) {
                        subTotal.append(" ")
                    }
                    subTotal.append("\n")
                }
                subTotal.append(
                    "$hargaSatuan"
                )
                for (i in 0 until spaceSubTotal) {
                    subTotal.append(" ")
                }
                subTotal.append(subTotalItem1 + "\n")
            }
            subTotal.append("\n")

            // TOTAL is the subtotal minus the parsed discount. For example, 100000 - 5000 = 95000.
            val subTotalProduk = subtotal
            val subTotalProduk2 = String.format("%,d", subTotalProduk).replace(',', '.')
            val subTotalDiskon = diskon
            val subTotalDiskon2 = String.format("%,d", Integer.parseInt(subTotalDiskon)).replace(',', '.')
            val totalPembayaran = subTotalProduk!! - Integer.parseInt(subTotalDiskon!!)
            val totalPembayaran2 = String.format("%,d", totalPembayaran).replace(',', '.')

            // The 8, 6 and 5 are the lengths of the labels "Subtotal", "Diskon" and "TOTAL". For
            // example, "100.000" (7 characters) after "Subtotal" gets 38 - 15 = 23 spaces.
            val spaceProduk = 38 - (subTotalProduk2.length + 8)
            val spaceDiskon = 38 - (subTotalDiskon2.length + 6)
            val spaceTotal = 38 - (totalPembayaran2.length + 5)

            subTotal.append(
                "Subtotal"
            )
            for (i in 0 until spaceProduk) {
                subTotal.append(" ")
            }
            subTotal.append(subTotalProduk2 + "\n")

            subTotal.append(
                "Diskon"
            )
            for (i in 0 until spaceDiskon) {
                subTotal.append(" ")
            }
            subTotal.append(subTotalDiskon2 + "\n")

            subTotal.append("--------------------------------------\n")
            subTotal.append(
                "TOTAL"
            )

            for (i in 0 until spaceTotal) {
                subTotal.append(" ")
            }
            subTotal.append(totalPembayaran2 + "\n")

            subTotal.append("--------------------------------------\n")
            // One line per payment row: the method name on the left and its formatted amount on
            // the right.
            val modelMetodePembayaran = TransaksiDBHelper.allMetodePembayaran().iterator()
            while (modelMetodePembayaran.hasNext()){
                val pembayaran = modelMetodePembayaran.next()
                val metode = pembayaran.metode_pembayaran
                val nominal = pembayaran.jumlah_pembayaran!!
                val nominal2 = String.format("%,d", Integer.parseInt(nominal)).replace(',', '.')
                // This local shadows the TOTAL padding computed above.
                val spaceTotal = 38 - (metode!!.length + nominal2.length)

                subTotal.append(metode)

                for (i in 0 until spaceTotal) {
                    subTotal.append(" ")
                }
                subTotal.append(nominal2 + "\n")
            }

            // The change is the recorded amount paid minus the discounted total. The 9 is the
            // length of "Kembalian". For example, 100000 paid against 95000 gives 5000.
            val nominalTotalTransaksi = TransaksiDBHelper.totalDibayar()
            val nominalKembalian = nominalTotalTransaksi - totalPembayaran
            val nominalKembalianFormat = String.format("%,d", nominalKembalian).replace(',', '.')
            val spaceKembalian = 38 - (nominalKembalianFormat.length + 9)

            subTotal.append(
                "Kembalian"
            )
            for (i in 0 until spaceKembalian) {
                subTotal.append(" ")
            }
            subTotal.append(nominalKembalianFormat + "\n")

            subTotal.append("--------------------------------------\n")
            // This second center call is issued before the single addText, so the whole receipt
            // text is centered.
            mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)
            subTotal.append("Powered by iPosLite\n")

            method  = "addText"
            mPrinter!!.addText(subTotal.toString())
            // The builder is emptied after its text has been handed to the printer buffer.
            subTotal.delete(0, subTotal.length)
            method  = ""
            mPrinter!!.addCut(Printer.CUT_FEED)
        } catch (e: Exception) {
            ShowMsg.showException(e, method, this)
            return false
        }

        return true
    }

    /**
     * Uses the framework AlertDialog rather than the support one. It dismisses the progress dialog
     * first, so the warning is not covered.
     */
    private fun showAlertDialog(msg: String) {
        mProgressDialog!!.dismiss()
        val builder = android.app.AlertDialog.Builder(this)

        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setPositiveButton("OK", AlertDismissListener)
        builder.create().show()
    }

    /**
     * The callback may arrive off the main thread, so the status handling is posted to the UI
     * thread.
     */
    override fun onPtrReceive(printerObj: Printer, code: Int, status: PrinterStatusInfo, printJobId: String?) {
        runOnUiThread(PtrReceiveRunnable(this, status))
    }

    /**
     * Throws if no socket has been opened yet.
     */
    fun getSocket(): BluetoothSocket {
        return mbtSocket!!
    }

    /**
     * Closes any open Bluetooth socket and stops discovery. An exception is only logged, so
     * callers can always call it before opening a new connection.
     */
    private fun flushData() {
        try {
            if (mbtSocket != null) {
                mbtSocket!!.close() // close connection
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
     * Drops any old socket, restores a saved device from the "savebtdevice" preferences with Gson,
     * then picks the Bluetooth path from PrinterMiniSetting on a worker thread. When getIsBle is
     * true it opens the DeviceList picker; otherwise it opens an RFCOMM socket to the saved target
     * and prints.
     */
    fun readFromSharedPrefs() {
        flushData()
        val appSharedPrefs = getSharedPreferences("savebtdevice", Context.MODE_PRIVATE)
        // With no saved entry the string is null.
        val mPrefsEditor = appSharedPrefs.getString("btdevice", null)
        val gson = Gson()
        btDevices = gson.fromJson(mPrefsEditor, BluetoothDevice::class.java)
        val setting = PrinterMiniSetting(this)

        // The socket connect and the printing run off the main thread. Only the failure toast and
        // the restart of discovery are posted back to it.
        Thread {
            try {
                if (setting.getIsBle() == true){
                    flushData()
                    startActivityForResult(Intent(applicationContext, DeviceList::class.java), DeviceList.REQUEST_CONNECT_BT)
                }else{
                    // Discovery is cancelled before connecting; restarting it is left to the
                    // failure path.
                    mBluetoothAdapter!!.cancelDiscovery()
                    val uniqueUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                    mbtSocket = mBluetoothAdapter!!.getRemoteDevice(setting.target).createRfcommSocketToServiceRecord(uniqueUUID)
                    // connect() is called only when the new socket is not connected yet, and
                    // isConnected is set true after it returns.
                    val newConn = mbtSocket!!.isConnected
                    if (!newConn) {
                        mbtSocket!!.connect()
                        isConnected = true
                    }
                    // Printing runs on this same worker thread, so its one-second sleep and its
                    // writes do not block the UI.
                    printBluetoothUniverisal()
                }
            } catch (e: IOException) {
                Log.e("CANT CONNECT BLC", e.toString())
                runOnUiThread {
                    Toast.makeText(
                            applicationContext,
                            "Tidak dapat terhubung ke printer",
                            Toast.LENGTH_SHORT
                    ).show()
                    mBluetoothAdapter!!.startDiscovery()
                }
            }
        }.start()
    }

    /**
     * Does the same as the connect-failure path: a toast plus restarting discovery. Because it
     * shows a Toast, it has to be run on a thread with a Looper, such as the UI thread.
     */
    val socketErrorRunnable = Runnable {
        Toast.makeText(
                applicationContext,
                "Tidak dapat terhubung ke printer",
                Toast.LENGTH_SHORT
        ).show()
        mBluetoothAdapter!!.startDiscovery()

    }

    /**
     * With no socket it opens the device picker. Otherwise it writes the Bluetooth receipt
     * straight to the socket stream: the merged logo, the store header, date and cashier lines,
     * the items, the totals, the payments and the change, all centered at the small size and 32
     * columns wide.
     */
    fun printBluetoothUniverisal() {
        if (mbtSocket == null) {
            val intent = Intent(applicationContext, DeviceList::class.java)
            startActivityForResult(intent, DeviceList.REQUEST_CONNECT_BT)
        }else {
            try {
                try {
                    // Waits one second before the first write, right after connecting.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                outputStream = mbtSocket!!.getOutputStream()
                // The same three bytes as the "small" setting in printCustom, sent once before the
                // logo.
                val esc = byteArrayOf(0x1B, 0X21, 3)
                outputStream!!.write(esc)
                // The logo is scaled to 125x125 and centered on a 375x125 canvas drawn from
                // background_qr.
                val background = BitmapFactory.decodeResource(this.resources, R.drawable.background_qr)
                val mergeLogo = mergeBitmapsHeaderSmall(logo_struk!!, background)
                printPhoto(mergeLogo)

                val nama_toko_plain = nama_toko
                // Store names and emails longer than 32 characters are split into a 32-character
                // line and the rest.
                if (nama_toko_plain!!.length > 32){
                    val name1 = nama_toko_plain!!.substring(0, 32)
                    val name2 = nama_toko_plain!!.substring(32, nama_toko_plain!!.length)

                    val nama_toko_plain = email_toko
                    if (nama_toko_plain!!.length > 32){
                        val name3 = nama_toko_plain!!.substring(0, 32)
                        val name4 = nama_toko_plain!!.substring(32, nama_toko_plain!!.length)

                        printCustom("$name1\n" + name2 + "\n" + name3 + "\n" + name4 + "\n" + no_tlp_toko + "\n", 0, 1)
                    }else{
                        //Email 1 baris
                        printCustom("$name1\n" + name2 + "\n" + nama_toko_plain + "\n" + no_tlp_toko + "\n", 0, 1)
                    }
                }else{
                    //Nama toko 1 baris
                    val nama_toko_plain = email_toko
                    if (nama_toko_plain!!.length > 32){
                        val name3 = nama_toko_plain!!.substring(0, 32)
                        val name4 = nama_toko_plain!!.substring(32, nama_toko_plain!!.length)

                        printCustom("$nama_toko\n" + name3 + "\n" + name4 + "\n" + no_tlp_toko, 0, 1)
                    }else{
                        //Email 1 baris
                        printCustom("$nama_toko\n" + nama_toko_plain + "\n" + no_tlp_toko, 0, 1)
                    }
                }

                printCustom("--------------------------------", 0, 1)
                // The date goes left and "Kasir" right on one line; the next line holds the time
                // and the cashier name.
                val dateTrans = waktu_transaksi!!.substring(0, 10)
                printCustom(leftRightAlign(dateTrans, "Kasir"), 0, 1)
                val timeTrans = waktu_transaksi!!.substring(11, 19)
                printCustom(leftRightAlign(timeTrans, nama_pegawai), 0, 1)
                printCustom(leftRightAlign("$kode_transaksi", ""), 0, 1)
                printCustom("--------------------------------", 0, 1)

                val model = TransaksiDBHelper.allTransaksi().iterator()
                while (model.hasNext()){
                    val item = model.next()
                    val nama = item.nama_item
                    val harga = item.harga!!
                    val qty = item.jumlah
                    val subtotal = item.subtotal!!

                    val hargaFormat = Integer.parseInt(harga)
                    val hargaSatuan = String.format("%,d", hargaFormat).replace(',', '.')
                    val subtotalFormat = Integer.parseInt(subtotal.toString())
                    val subTotalItem1 = String.format("%,d", subtotalFormat).replace(',', '.')

                    //Nama item 1 baris
                    if (nama!!.length <= 32){
                        printCustom(leftRightAlign(nama, ""), 0, 1)
                    }else{
                        //Nama item 2 baris
                        val namePart1 = nama!!.substring(0, 32)
                        val namePart2 = nama!!.substring(32, nama!!.length)
                        printCustom(leftRightAlign(namePart1, ""), 0, 1)
                        printCustom(leftRightAlign(namePart2, ""), 0, 1)
                    }
                    // For example, a quantity of 3 at "15.000" gives "3 x 15.000" on the left and
                    // "Rp 45.000" on the right, padded to 32.
                    printCustom(leftRightAlign("$qty" + " x " + hargaSatuan, "Rp "+subTotalItem1), 0, 1)
                }
                printCustom("--------------------------------", 0, 1)
                printCustom(" ", 0, 1)

                // Uses the same arithmetic as the Epson receipt: TOTAL is the subtotal minus the
                // discount, and the change is the amount paid minus TOTAL.
                val subTotalProduk = subtotal
                val subTotalProduk2 = String.format("%,d", subTotalProduk).replace(',', '.')
                val subTotalDiskon = diskon
                val subTotalDiskon2 = String.format("%,d", Integer.parseInt(subTotalDiskon)).replace(',', '.')
                val totalPembayaran = subTotalProduk!! - Integer.parseInt(subTotalDiskon!!)
                val totalPembayaran2 = String.format("%,d", totalPembayaran).replace(',', '.')

                printCustom(leftRightAlign("Subtotal", "Rp "+subTotalProduk2), 0, 1)
                printCustom(leftRightAlign("Diskon", "Rp "+subTotalDiskon2), 0, 1)
                printCustom(leftRightAlign("TOTAL", "Rp "+totalPembayaran2), 0, 1)

                val modelMetodePembayaran = TransaksiDBHelper.allMetodePembayaran().iterator()
                while (modelMetodePembayaran.hasNext()){
                    val pembayaran = modelMetodePembayaran.next()
                    val metode = pembayaran.metode_pembayaran
                    val nominal = pembayaran.jumlah_pembayaran!!
                    val nominal2 = String.format("%,d", Integer.parseInt(nominal)).replace(',', '.')

                    printCustom(leftRightAlign(metode!!, nominal2), 0, 1)
                }

                val nominalTotalTransaksi = TransaksiDBHelper.totalDibayar()
                val nominalKembalian = nominalTotalTransaksi - totalPembayaran
                val nominalKembalianFormat = String.format("%,d", nominalKembalian).replace(',', '.')

                printCustom(leftRightAlign("Kembalian", nominalKembalianFormat), 0, 1)
                printCustom(" ", 0, 1)
                printCustom("Powered by shop.example", 0, 1)
                printCustom(" ", 0, 1)
                printCustom(" ", 0, 1)
                printCustom(" ", 0, 1)

                // The stream is flushed after the last blank feed lines, so the whole receipt is
                // pushed to the socket.
                outputStream!!.flush()
                mProgressDialog!!.dismiss()
            } catch (e: IOException) {
                e.printStackTrace()
                mProgressDialog!!.dismiss()
            }
        }
        // The dialog is dismissed on the UI thread on every route, including the device-picker
        // branch.
        runOnUiThread(Runnable {
            mProgressDialog!!.dismiss()
        })
    }

    /**
     * Writes PrinterCommands.FEED_LINE to the socket stream; an IOException is only printed.
     */
    private fun printNewLine() {
        try {
            outputStream!!.write(PrinterCommands.FEED_LINE)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the same three-byte prefix as the small size before the text, with no line feed after
     * it.
     */
    private fun printText(msg: String) {
        try {
            outputStream!!.write(byteArrayOf(0x1B, 0X21, 3))
            outputStream!!.write(msg.toByteArray())
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the same prefix before raw image bytes; printPhoto uses it after converting a bitmap.
     */
    private fun printImage(msg: ByteArray) {
        try {
            outputStream!!.write(byteArrayOf(0x1B, 0X21, 3))
            outputStream!!.write(msg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    //This is the method for merging the logo and QRcode
    fun mergeBitmapsHeaderSmall(logo: Bitmap, qrcode: Bitmap): Bitmap {
        // The canvas takes the background's Bitmap.Config. The background is drawn at the origin,
        // and the logo, scaled to 125x125, is placed at x = (375 - 125) / 2 = 125 and y = (125 -
        // 125) / 2 = 0.
        val combined:Bitmap = Bitmap.createBitmap(375, 125, qrcode.getConfig())

        val canvas: Canvas = Canvas(combined)
        val canvas_w:Int = canvas.width
        val canvas_h:Int = canvas.height

        canvas.drawBitmap(qrcode, Matrix(), null)

        val resizedLogo: Bitmap? = Bitmap.createScaledBitmap(logo, 125, 125, true)
        val centreX: Float = ((canvas_w - resizedLogo!!.width)/2).toFloat()
        val centreY: Float = ((resizedLogo!!.height - canvas_h)/2).toFloat()
        canvas.drawBitmap(resizedLogo!!, centreX, centreY, null)

        return combined
    }
    /**
     * Converts the bitmap with Utils.decodeBitmap, sends the center-align command, then writes the
     * image bytes. A null bitmap or any exception is only logged.
     */
    fun printPhoto(bmp: Bitmap?) {
        try {
            if (bmp != null) {
                val command: ByteArray? = Utils.decodeBitmap(bmp)
                outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                printImage(command!!)
            } else {
                Log.e("Print Photo error", "the file isn't exists")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("PrintTools", "the file isn't exists")
        }
    }
    /**
     * Pads between the two strings so they fill 32 characters. For example, "Diskon" (6) and "Rp
     * 5.000" (8) get 18 spaces. When the two together are 32 characters or more, they are joined
     * with no space.
     */
    private fun leftRightAlign(str1: String, str2: String): String {
        var ans = str1 + str2
        if (ans.length < 32) {
            // The NUL characters of the new CharArray are replaced with spaces to make the
            // padding.
            ans = str1 + String(CharArray(32 - (str1.length + str2.length)))
                .replace("\u0000", " ") + str2
        }
        return ans
    }
    /**
     * Writes a size prefix (0 to 3), an alignment command (0 left, 1 center, 2 right), the text
     * bytes and a line feed. A size or alignment outside those ranges writes no command for that
     * setting.
     */
    private fun printCustom(msg: String, size: Int, align: Int) {
        val small = byteArrayOf(0x1B, 0X21, 0x03)
        val medium = byteArrayOf(0x1B, 0X21, 0x08)
        val large = byteArrayOf(0x1B, 0X21, 0x20)
        val extraLarge = byteArrayOf(0x1B, 0X21, 0x10)
        try {
            when (size) {
                0 -> outputStream!!.write(small)
                1 -> outputStream!!.write(medium)
                2 -> outputStream!!.write(large)
                3 -> outputStream!!.write(extraLarge)
            }
            when (align) {
                0 ->                     //left align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_LEFT)
                1 ->                     //center align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                2 ->                     //right align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_RIGHT)
            }
            outputStream!!.write(msg.toByteArray())
            outputStream!!.write(PrinterCommands.LF)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Leaving the screen closes the Bluetooth socket and stops discovery. Any exception is printed
     * so that onStop finishes.
     */
    override fun onStop() {
        super.onStop()
        try {
            flushData()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
