/*
 * Shows a payment report for a date range and, for an admin, an optional single employee. It
 * fetches totals, per-method sums and per-transaction rows over HTTP with Volley and fills two
 * collapsible RecyclerViews. The per-method summary can be exported to an .xls file or printed.
 * The filter fields (filterDateStart, filterDateEnd, idFilterUser, nameUser) are changed by the
 * spinners and date pickers and read by getReportPayment, the export task and both print paths; no
 * new data loads until the search button calls getReportPayment. cekPrinter picks the print route:
 * a StarIoExt route that builds receipt bytes through ILocalizeReceipts and PrinterFunctions, or a
 * Bluetooth route that writes raw bytes line by line to a socket. onStop closes that socket and
 * clears temporary tables and two preference keys, and onDestroy stops the shared request queue.
 */
package com.zalririx.iposlite

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.ReportPaymentDetailsAdapter
import com.zalririx.iposlite.adapter.ReportPaymentSummaryAdapter
import com.zalririx.iposlite.helper.Utils
import com.zalririx.iposlite.model.ReportPaymentDetails
import com.zalririx.iposlite.model.ReportPaymentSummary
import com.zalririx.iposlite.printer.CommonAlertDialogFragment
import com.zalririx.iposlite.printer.Communication
import com.zalririx.iposlite.printer.ILocalizeReceipts
import com.zalririx.iposlite.printer.PaperSizeSelectDialogFragment
import com.zalririx.iposlite.printer.PrinterCommands
import com.zalririx.iposlite.printer.PrinterFunctions
import com.zalririx.iposlite.printer.PrinterSetting
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.starmicronics.starioextension.StarIoExt
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import jxl.Workbook
import jxl.WorkbookSettings
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Besides the date picker listener, it acts as the callback for CommonAlertDialogFragment results
 * (onDialogResult) and as the ReceiveListener that gets printer status through onPtrReceive.
 */
class ReportPaymentFragment : Fragment(), DatePickerDialog.OnDateSetListener, CommonAlertDialogFragment.Callback, ReceiveListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult compares against it to
     * find the storage permission result.
     */
    val MY_PERMISSIONS_REQUEST_STORAGE = 99
    internal val TAG = ReportPaymentFragment::class.java.simpleName
    private lateinit var sharedPreferences: SharedPreferences
    internal lateinit var recyleViewSummaryReportPayment: RecyclerView
    internal lateinit var recyleViewDetailsReportPayment: RecyclerView
    internal lateinit var listSummaryReport: ArrayList<ReportPaymentSummary>
    internal lateinit var listDetailsReport: ArrayList<ReportPaymentDetails>
    internal lateinit var listDetailsItemsReport: ArrayList<ReportPaymentSummary>
    private lateinit var sectionSummary: LinearLayout
    private lateinit var sectionDetails: LinearLayout
    internal lateinit var imageExpandSummary: ImageView
    internal lateinit var imageExpandDetails: ImageView
    private lateinit var inputStartDate: EditText
    private lateinit var inputEndDate: EditText
    internal lateinit var textTotalPayment: TextView
    internal lateinit var textTotalBill: TextView
    internal lateinit var textTotalKembalian: TextView
    /**
     * Both pickers are nullable so initFilterDate can create them once and call initialize on them
     * when the view is built again.
     */
    internal var datePickerStartDate: DatePickerDialog? = null
    internal var datePickerEndDate: DatePickerDialog? = null
    /**
     * Both pickers report to the same onDateSet, so this flag, set just before a picker is shown,
     * tells onDateSet which date was picked.
     */
    internal var isStartDateClicked = false
    /**
     * Filter dates are "yyyy-MM-dd" strings. They go into the report URL query, the export file
     * name and the printed date line, and equal values are treated as a single-day report.
     */
    internal var filterDateStart: String? = null
    internal var filterDateEnd: String? = null
    /**
     * 0 means every employee. For an admin with 0 the report URL leaves out id_pegawai, and the
     * printed report leaves out the employee name.
     */
    internal var idFilterUser: Int = 0
    /**
     * Matches the label of the position-0 "all" entry that listPegawai puts first in the user
     * spinner.
     */
    internal var nameUser: String = "Semua"
    private lateinit var loadingAnimation: FrameLayout
    private lateinit var privillageUser: String
    private lateinit var idToko: String
    internal var listUser: ArrayList<User>? = null
    private lateinit var spinnerUsers: Spinner
    private lateinit var spinnerDate: Spinner
    internal lateinit var filterDateName: String
    private lateinit var layoutReport: NestedScrollView
    /**
     * Totals from the last report response; getReportPayment zeroes them before each fetch, and
     * the totals views, the export sheet and both print paths read them.
     */
    private var subtotal: Double = 0.0
    private var totalKembalian: Double = 0.0
    private var grandTotal: Double = 0.0
    private var jumlahDibayar: Double = 0.0
    /**
     * "#,###" prints whole numbers with the default locale's grouping separator. Values are
     * rounded half-even to no decimals, so 1500.5 prints as 1500 grouped and 1501.5 as 1502.
     */
    internal var currencyFormat = DecimalFormat("#,###")

    // PRINTER
    private var paperSize = 32
    /**
     * Receipt logo decoded once in onCreateView; the Bluetooth header merges it with a QR
     * background, and printStar passes it to ILocalizeReceipts.
     */
    private lateinit var logo_struk: Bitmap
    private var nama_toko: String? = null
    private var email_toko: String?= null
    private var no_tlp_toko: String?= null
    /**
     * Taken from mbtSocket in printBluetoothUniverisal; printCustom, printPhoto and printImage all
     * write through it, so it must be set before they run.
     */
    private var outputStream: OutputStream? = null
    internal var mBluetoothAdapter: BluetoothAdapter? = null
    var mProgressDialog: ProgressDialog? = null
    /**
     * A null socket means no printer connection. flushData closes and clears it, and
     * printBluetoothUniverisal opens the device list when it finds it null.
     */
    internal var mbtSocket: BluetoothSocket? = null
    /**
     * Created on first use and shared by listPegawai and getReportPayment, so both requests run on
     * one queue; onDestroy stops it and sets it to null.
     */
    private var reportQueue: RequestQueue? = null

    /**
     * Builds the view, reads store settings from shared preferences, wires the buttons and then
     * starts the first fetch. Both filter dates are set to today before getReportPayment is
     * called, so the first request is always a one-day report.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_report_payment, container, false)

        loadingAnimation = view.findViewById(R.id.loading_animation)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        mProgressDialog = ProgressDialog(activity)
        this.mProgressDialog!!.setMessage("Harap tunggu...")
        this.mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        layoutReport = view.findViewById(R.id.layout_report)
        spinnerUsers = view.findViewById(R.id.spinner_user)
        spinnerDate = view.findViewById(R.id.spinner_date)
        recyleViewSummaryReportPayment = view.findViewById(R.id.list_payment_summary)
        recyleViewDetailsReportPayment = view.findViewById(R.id.list_payment_details)
        sectionSummary = view.findViewById(R.id.section_summary)
        sectionDetails = view.findViewById(R.id.section_details)
        imageExpandSummary = view.findViewById(R.id.image_expand_summary)
        imageExpandDetails = view.findViewById(R.id.image_expand_details)
        inputStartDate = view.findViewById(R.id.input_start_date)
        inputEndDate = view.findViewById(R.id.input_end_date)
        textTotalPayment = view.findViewById(R.id.text_total_payment)
        textTotalBill = view.findViewById(R.id.text_total_bill)
        textTotalKembalian = view.findViewById(R.id.text_total_kembalian)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val date = calendar.time
        val date2 = calendar.time

        filterDateStart = dateFormat.format(date)
        filterDateEnd = dateFormat.format(date2)

        // The defaults ("prev", "0", "-") are used when a key is missing. With "prev" the user is
        // treated as a non-admin, and "-" ends up as the printed store name, email or phone.
        sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        privillageUser = sharedPreferences.getString(AppURLs.PREVILLAGE_PEGAWAI, "prev")
        idToko = sharedPreferences.getString(AppURLs.ID_TOKO, "0")
        logo_struk = BitmapFactory.decodeResource(resources, R.drawable.logo_receipt)
        nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")
        email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")
        no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")

        listUser = ArrayList()
        listSummaryReport = ArrayList<ReportPaymentSummary>()
        listDetailsReport = ArrayList<ReportPaymentDetails>()
        listDetailsItemsReport = ArrayList<ReportPaymentSummary>()

        // Each section header toggles its list. The arrow is rotated 180 degrees while the list is
        // open and set back to 0 when it is hidden.
        sectionSummary.setOnClickListener {
            if (recyleViewSummaryReportPayment.visibility == View.VISIBLE) {
                recyleViewSummaryReportPayment.visibility = View.GONE
                imageExpandSummary.rotation = 0F
            } else {
                recyleViewSummaryReportPayment.visibility = View.VISIBLE
                imageExpandSummary.rotation = 180F
            }
        }

        sectionDetails.setOnClickListener {
            if (recyleViewDetailsReportPayment.visibility == View.VISIBLE) {
                recyleViewDetailsReportPayment.visibility = View.GONE
                imageExpandDetails.rotation = 0F
            } else {
                recyleViewDetailsReportPayment.visibility = View.VISIBLE
                imageExpandDetails.rotation = 180F
            }
        }

        view.findViewById<Button>(R.id.button_search).setOnClickListener {
            getReportPayment()
        }

        // An AsyncTask instance can execute only once, so each click creates a new exportXLS task.
        view.findViewById<Button>(R.id.button_export).setOnClickListener {
            val task = exportXLS()
            task.execute("")
        }

        view.findViewById<Button>(R.id.button_print_report).setOnClickListener {
            cekPrinter()
        }

        // Runtime permission requests exist only from API 23, so older devices skip the storage
        // check.
        if (Build.VERSION.SDK_INT >= 23) {
            checkStoragePermission()
        }

        // A non-admin is fixed to their own employee id with the user spinner hidden. An admin
        // gets the spinner, and listPegawai fills it asynchronously.
        if ( privillageUser != "admin" ) {
            spinnerUsers.visibility = View.GONE
            idFilterUser = sharedPreferences.getString(AppURLs.ID_PEGAWAI, "0")!!.toInt()
        } else {
            listPegawai()
            spinnerUsers.visibility = View.VISIBLE
        }

        // The loading overlay is shown first, and the pickers and date spinner are wired before
        // the first fetch. getReportPayment hides the overlay again when it succeeds or fails.
        showLoading()
        initFilterDate()
        setFilterDate()
        getReportPayment()

        return view
    }

    private fun showLoading() {
        loadingAnimation.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingAnimation.visibility = View.GONE
    }

    /**
     * Loads the store's employees for the admin filter spinner; the token and base directory URL
     * are handed to the request object together with the full list URL.
     */
    private fun listPegawai() {
        val sharedPreferences: SharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        sharedPreferences.getString(AppURLs.ID_TOKO, "id")
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = AtomicReference<String?>(sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-"))
        val url = direktori.get() + AppURLs.URL_LIHAT_PEGAWAI

        val request = ReportPaymentFragmentListPegawaiStringRequestClosure(this, token, direktori, 0, url,
            Response.Listener<String> {
                Log.e(TAG,"List Pegawai response " + it)
                try {

                    val dataArray = JSONArray(it)
                    // The "Semua" entry with id 0 is added before the server rows, so spinner
                    // position 0 always means all employees. An empty array leaves it as the only
                    // entry, because 0..-1 is an empty range.
                    listUser!!.add(User("Semua",0))

                    for ( i in 0..(dataArray.length() - 1) ) {
                        val userObject = dataArray.getJSONObject(i)
                        val user = User(userObject.getString("nama_pegawai"),userObject.getInt("id_pegawai"))
                        listUser!!.add(user)
                    }
                    // The spinner is filled only after a successfully parsed response. A JSON
                    // error hides the loading overlay and shows a server-error toast instead.
                    setFilterUsers()
                } catch (e: JSONException) {
                    hideLoading()
                    e.printStackTrace()
                    Toast.makeText(activity, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                hideLoading()
                Toast.makeText(activity, "Gagal terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
            })

        // Reuses the fragment-wide queue or creates it here, whichever request runs first.
        val requestQueue = reportQueue ?: Volley.newRequestQueue(activity).also { reportQueue = it }
        requestQueue.add(request)
    }

    /**
     * Clears the lists and totals and then requests the report for the current filters. On success
     * it fills the totals views and sets new adapters on both lists; on a null total it shows
     * zeros and a "no data" dialog.
     */
    private fun getReportPayment() {

        showLoading()
        listSummaryReport.clear()
        listDetailsReport.clear()
        listDetailsItemsReport.clear()
        // The adapters are told about the cleared lists at once, so old rows disappear while the
        // request is running; they are null before the first successful load.
        recyleViewSummaryReportPayment.adapter?.notifyDataSetChanged()
        recyleViewDetailsReportPayment.adapter?.notifyDataSetChanged()
        subtotal = 0.0
        jumlahDibayar = 0.0
        totalKembalian = 0.0
        grandTotal = 0.0

        val sharedPreferences: SharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val token = sharedPreferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val direktori = sharedPreferences.getString(AppURLs.DIREKTORI_TOKO, "-")
        val url = AtomicReference<String?>(AppURLs.URL_LIST_TRANSAKSI)

        // An admin with "all" selected sends no id_pegawai. Any other case, including every
        // non-admin, adds id_pegawai=idFilterUser, so a non-admin only ever gets their own report.
        if ( privillageUser == "admin" && idFilterUser == 0 ) {
            url.set(direktori + AppURLs.URL_REPORT_PAYMENT+"?start_date="+filterDateStart+"&end_date="+filterDateEnd+"&id_toko="+idToko)
        } else {
            url.set(direktori + AppURLs.URL_REPORT_PAYMENT+"?start_date="+filterDateStart+"&end_date="+filterDateEnd+"&id_toko="+idToko+"&id_pegawai="+idFilterUser)
        }

        // The URL is passed both as the AtomicReference and as its current string. The listener
        // reads it back only for logging.
        val request = ReportPaymentFragmentGetReportPaymentStringRequestClosure(this, token, url, 0, url.get(),
            Response.Listener<String> {
                Log.d(TAG, "Report Payment Response : " + it)
                Log.d(TAG, "Report Payment URL : " + url.get())
                try {
                    val reportObject = JSONObject(it)
                    val totalObject = reportObject.getJSONObject("total")

                    // org.json returns the text "null" from getString on a JSON null, so this is
                    // how an empty period shows up. The other fields are read only when a total
                    // exists.
                    if (totalObject.getString("total") != "null") {
                        subtotal = totalObject.getDouble("total")
                        val discount = totalObject.getDouble("diskon")
                        jumlahDibayar = totalObject.getDouble("jumlah_dibayar")
                        // Worked example: total 100000, diskon 10000, jumlah_dibayar 100000 gives
                        // a grand total of 90000 and change of 10000. The change goes negative
                        // when less than the grand total was paid.
                        grandTotal = subtotal - discount
                        totalKembalian = jumlahDibayar - grandTotal

                        textTotalPayment.text = "Rp " + currencyFormat.format(jumlahDibayar)
                        textTotalBill.text = "Rp " + currencyFormat.format(grandTotal)
                        textTotalKembalian.text = "Rp " + currencyFormat.format(totalKembalian)

                        // total_item gives one summary row per payment method. Only the method and
                        // amount are used, so the date and employee fields of these rows are left
                        // empty.
                        val totalItemArray = reportObject.getJSONArray("total_item")
                        for ( i in 0..(totalItemArray.length() - 1) ) {
                            val totalObject = totalItemArray.getJSONObject(i)
                            val paymentMethod = totalObject.getString("metode_pembayaran")
                            val total = totalObject.getDouble("total_dibayar")

                            listSummaryReport.add(ReportPaymentSummary("", "", paymentMethod, total))
                        }

                        // detail_total_tagihan gives one row per transaction. detail_item gives
                        // the per-method payments, and both lists go to
                        // ReportPaymentDetailsAdapter.
                        val detailTotalArray = reportObject.getJSONArray("detail_total_tagihan")
                        for ( i in 0..(detailTotalArray.length() - 1) ) {
                            val totalObject = detailTotalArray.getJSONObject(i)
                            val createdAt = totalObject.getString("waktu_transaksi")
                            val idUser = totalObject.getString("id_pegawai")
                            val nameUser = totalObject.getString("nama_pegawai")
                            val total = totalObject.getDouble("total")
                            val diskon = totalObject.getDouble("diskon")
                            val dibayar = totalObject.getDouble("jumlah_dibayar")

                            listDetailsReport.add(ReportPaymentDetails(createdAt, idUser, nameUser, total, diskon, dibayar))
                        }

                        val detailItemsArray = reportObject.getJSONArray("detail_item")
                        for ( i in 0..(detailItemsArray.length() - 1) ) {
                            val totalObject = detailItemsArray.getJSONObject(i)
                            val createdAt = totalObject.getString("waktu_transaksi")
                            val idUser = totalObject.getString("id_pegawai")
                            val paymentMethod = totalObject.getString("metode_pembayaran")
                            val total = totalObject.getDouble("total")

                            listDetailsItemsReport.add(ReportPaymentSummary(createdAt, idUser, paymentMethod, total))
                        }

                        // New adapters are built on every successful response, and the activity!!
                        // calls throw if the fragment is detached by the time the response
                        // arrives.
                        val summaryAdapter = ReportPaymentSummaryAdapter(activity!!, listSummaryReport)
                        recyleViewSummaryReportPayment.adapter = summaryAdapter
                        val detailsAdapter = ReportPaymentDetailsAdapter(activity!!, listDetailsReport, listDetailsItemsReport)
                        recyleViewDetailsReportPayment.adapter = detailsAdapter

                        hideLoading()
                    } else {
                        hideLoading()
                        textTotalPayment.text = "Rp " + 0
                        textTotalBill.text = "Rp " + 0
                        textTotalKembalian.text = "Rp " + 0

                        val dialogBuilder = AlertDialog.Builder(context)
                        dialogBuilder.setMessage("Tidak ada data laporan")
                        dialogBuilder.setNegativeButton("Ok", null)
                        dialogBuilder.show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    hideLoading()
                    Toast.makeText(activity, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                // When the server sent an error body, it is only logged and no toast is shown. The
                // connection toast appears only when there is no response body at all.
                hideLoading()

                val networkResponse = it.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    val jsonError = String(networkResponse.data)
                    Log.d(TAG, "Get category response error --->>  " + jsonError)
                } else {
                    Toast.makeText(activity, "Tidak dapat terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
            })

        val queue = reportQueue ?: Volley.newRequestQueue(activity).also { reportQueue = it }
        // Timeout of 10000 ms with zero retries, so a slow server fails after one attempt instead
        // of sending the report request again.
        request.retryPolicy = DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Binds listUser to the user spinner. Because User.toString returns the name, the adapter
     * shows names directly.
     */
    private fun setFilterUsers() {

        val adapter = ArrayAdapter(activity, R.layout.spinner_item, listUser)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerUsers.adapter = adapter
        spinnerUsers.setSelection(0, true)
        spinnerUsers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // A selection only updates the filter fields; the report reloads only when the search
            // button is pressed.
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                val user = listUser!![position]
                idFilterUser = user.id
                nameUser = user.name
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }

        // The report layout is made visible here, after the admin user list has loaded.
        layoutReport.visibility = View.VISIBLE
    }

    /**
     * Prepares both date pickers starting on today's date and wires the two date inputs to open
     * them.
     */
    private fun initFilterDate() {

        val now = Calendar.getInstance()

        // newInstance is used only the first time. On later calls the existing dialog is
        // re-initialized with today's date and this fragment as its listener.
        if (datePickerStartDate == null) {
            datePickerStartDate = DatePickerDialog.newInstance(this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
            )
        } else {
            datePickerStartDate!!.initialize(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
            )
        }
        datePickerStartDate!!.accentColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)

        inputStartDate.setOnClickListener {
            isStartDateClicked = true
            // The pickers are shown through the activity's framework fragmentManager with the same
            // tag for start and end.
            datePickerStartDate!!.show(activity!!.fragmentManager, "Datepickerdialog")
        }

        if (datePickerEndDate == null) {
            datePickerEndDate = DatePickerDialog.newInstance(this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
            )
        } else {
            datePickerEndDate!!.initialize(
                    this,
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
            )
        }
        datePickerEndDate!!.accentColor = ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null)

        inputEndDate.setOnClickListener {
            isStartDateClicked = false
            datePickerEndDate!!.show(activity!!.fragmentManager, "Datepickerdialog")
        }
    }

    /**
     * Writes the picked date into the matching filter field and input. A new start date also
     * limits the end picker and clears the end input.
     */
    override fun onDateSet(view: com.wdullaer.materialdatetimepicker.date.DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        if (isStartDateClicked) {
            // monthOfYear is zero-based, so it is shifted by one and both parts are zero-padded:
            // year 2000, month 0, day 5 gives "2000-01-05".
            filterDateStart = "$year-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)
            inputStartDate.setText(filterDateStart)

            // A start date limits the end picker to between that day and 31 days later.
            // GregorianCalendar rolls an overflowing day forward, so day 15 of a 31-day month
            // gives day 15 of the next month.
            val min = GregorianCalendar(year, monthOfYear, dayOfMonth)
            val max = GregorianCalendar(year, monthOfYear, dayOfMonth + 31)
            datePickerEndDate!!.setMinDate(min)
            datePickerEndDate!!.setMaxDate(max)
            // Only the end text field is cleared. filterDateEnd keeps its earlier value until an
            // end date is picked.
            inputEndDate.setText("")
        } else {
            filterDateEnd = "$year-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth)
            inputEndDate.setText(filterDateEnd)
        }
    }

    /**
     * Fills the date spinner with fixed ranges whose ids 1 to 5 are the cases handled in getDate.
     */
    private fun setFilterDate() {
        val listDate = ArrayList<DateRange>()
        listDate.add(DateRange("Hari ini", 1))
        listDate.add(DateRange("Kemarin", 2))
        listDate.add(DateRange("Bulan ini", 3))
        listDate.add(DateRange("Bulan lalu", 4))
        listDate.add(DateRange("Rentang tanggal", 5))

        val adapter = ArrayAdapter(activity, R.layout.spinner_item, listDate)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerDate.adapter = adapter
        // Position 0 ("Hari ini") matches the today dates that onCreateView already set.
        spinnerDate.setSelection(0, true)
        spinnerDate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            // getDate updates the filter dates from the chosen range id; the name is kept in
            // filterDateName.
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                val dateRange = listDate[position]
                getDate(dateRange.id)
                filterDateName = dateRange.name
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }

    /**
     * Turns a range id into start and end strings. The fixed ranges hide the manual date inputs,
     * and id 5 shows them and leaves the dates to onDateSet.
     */
    private fun getDate(filterDate: Int) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        when (filterDate) {
            // Today: start and end are the same day, so the report covers one day.
            1 -> {
                val calendar = Calendar.getInstance()
                val date = calendar.time
                val date2 = calendar.time

                filterDateStart = dateFormat.format(date)
                filterDateEnd = dateFormat.format(date2)

                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            // Yesterday: the calendar is moved back one day before both dates are read, so start
            // equals end.
            2 -> {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DATE, -1)
                val date = calendar.time
                val date2 = calendar.time

                filterDateStart = dateFormat.format(date)
                filterDateEnd = dateFormat.format(date2)

                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            // This month: from day 1 to the month's real last day, for example day 30 in a 30-day
            // month or day 28 in a 28-day month.
            3 -> {
                val calendar = Calendar.getInstance()
                val day = 1
                calendar.set(Calendar.DAY_OF_MONTH, day)
                val date = calendar.time
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                val date2 = calendar.time

                filterDateStart = dateFormat.format(date)
                filterDateEnd = dateFormat.format(date2)

                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            // Last month: the day is set to 1 before going back a month, so the start is always
            // the 1st. The end is then that month's own last day.
            4 -> {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, -1)
                val date = calendar.time
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                val date2 = calendar.time

                filterDateStart = dateFormat.format(date)
                filterDateEnd = dateFormat.format(date2)

                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            // Custom range: only the inputs are shown. The filter dates stay as they were until
            // the pickers set them.
            5 -> {
                inputEndDate.visibility = View.VISIBLE
                inputStartDate.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Writes the per-method summary and the three totals to a one-sheet .xls workbook in external
     * storage root, then posts a notification on success.
     */
    private inner class exportXLS : AsyncTask<String, Void, Boolean>() {
        private var rows = ArrayList<ReportPaymentSummary>()

        override fun onPreExecute() {
            // Copies the summary list on the UI thread so the background step iterates a snapshot,
            // even if a new fetch clears listSummaryReport meanwhile.
            rows = ArrayList(listSummaryReport)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            // Files go straight into the external storage root; mkdirs runs only when that path is
            // not a directory.
            val exportDir = Environment.getExternalStorageDirectory()
            // The name carries both filter dates, so exporting the same range again writes to the
            // same file name.
            val fileName = "Laporan Pembayaran $filterDateStart - $filterDateEnd.xls"
            var filePath = exportDir.absolutePath
            val file = File(filePath)
            if (!file.isDirectory) {
                file.mkdirs()
            }

            try {
                val file = File(file, fileName)

                val ws = WorkbookSettings()
                // Workbook locale is set to English for the writer.
                ws.locale = Locale("en", "EN")

                val workbook: WritableWorkbook
                workbook = Workbook.createWorkbook(file, ws)
                val sheet: WritableSheet

                sheet = workbook.createSheet("Ringkasan", 0)
                val format = WritableCellFormat()
                format.setBorder(Border.ALL, BorderLineStyle.THIN)
                // Sheet layout: title in row 0, date line in row 1, the three totals in rows 4 to
                // 6, the bordered table header in row 8 and one row per payment method from row 9
                // on.
                sheet.addCell(Label(0, 0, "Ringkasan Laporan Pembayaran iPOSLite"))

                if (filterDateStart == filterDateEnd) {
                    sheet.addCell(Label(0, 1, "Laporan : $filterDateStart"))
                } else {
                    sheet.addCell(Label(0, 1, "Laporan : $filterDateStart - $filterDateEnd"))
                }

                sheet.addCell(Label(0, 4, "Total Bayar"))
                sheet.addCell(Label(1, 4, "Rp " + currencyFormat.format(jumlahDibayar)))
                sheet.addCell(Label(0, 5, "Total Tagihan"))
                sheet.addCell(Label(1, 5, "Rp " + currencyFormat.format(grandTotal)))
                sheet.addCell(Label(0, 6, "Total Kembaliaan"))
                sheet.addCell(Label(1, 6, "Rp " + currencyFormat.format(totalKembalian)))

                sheet.addCell(Label(0, 8, "Metode Pembayaran", format))
                sheet.addCell(Label(1, 8, "Total", format))

                // Data rows start right under the header; three payment methods fill rows 9, 10
                // and 11.
                var counter = 9

                for (i in 0 .. rows.size-1) {
                    val report = rows[i]

                    sheet.addCell(Label(0, counter,  report.payment_method, format))
                    // The amount is a numeric cell, unlike the formatted "Rp" text used for the
                    // totals, so it can be summed in a spreadsheet.
                    sheet.addCell(jxl.write.Number(1, counter, report.subtotal, format))

                    counter++
                }

                // The workbook is flushed with write and then closed. Any failure, including a
                // missing permission, is caught below and reported as false.
                workbook.write()
                workbook.close()

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return true
        }

        override fun onProgressUpdate(vararg values: Void) {}

        /**
         * Hides the loading overlay and reports the outcome; only a successful export posts the
         * notification.
         */
        override fun onPostExecute(result: Boolean) {

            hideLoading()

            if (result) {
                addNotification()
                Toast.makeText(context, "Laporan berhasil di ekspor.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Gagal menyimpan data", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts an export notification whose tap sends an ACTION_VIEW intent for the external storage
     * root path with type "resource/folder".
     */
    private fun addNotification() {

        val builder = NotificationCompat.Builder(context!!, "REPORT")
            .setSmallIcon(R.drawable.logo_app)
            .setContentTitle("Ekspor Laporan")
            .setContentText("Laporan pembayaran berhasil di ekspor")

        val tempFile = Environment.getExternalStorageDirectory()
        val photoURI = Uri.parse(tempFile.absolutePath)
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(photoURI, "resource/folder")

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
        // FLAG_IMMUTABLE stops other apps from changing it.
        val pendingIntent = PendingIntent.getActivity(context,0,i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)
        val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("REPORT", "Ekspor Laporan", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The fixed id 0 makes each new export notification replace the previous one.
        manager.notify(0, builder.build())
    }



    // CHECK CONFIGURED RECEIPT PRINTER
    private fun cekPrinter() {

        // The progress dialog stays up through the branches below. Each path that stops early
        // dismisses it, and the print routes dismiss it when they finish.
        mProgressDialog!!.show()

        val setting: PrinterSetting = PrinterSetting(activity!!)
        val settingMini: PrinterMiniSetting = PrinterMiniSetting(activity!!)
        val existDefaultPrinter = setting.modelName
        val existCustomPrinter = settingMini.target

        // A printer counts as configured when either stored name is longer than one character. If
        // the first name is long enough, the second is not evaluated.
        if ( existDefaultPrinter!!.length > 1 || existCustomPrinter!!.length > 1 ) {

            // The star flag of the default printer setting chooses the StarIoExt route; otherwise
            // Bluetooth must be on before the stored printer is connected.
            if (setting.star!!) {
                ShowPaperSizeDialog()
            } else {

                if (isBluetoothEnabled()) {
                    readFromSharedPrefs()
                } else {
                    mProgressDialog!!.dismiss()
                    alertDialogTurnOnBluetooth()
                }
            }
        } else {
            mProgressDialog!!.dismiss()

            val builder: android.support.v7.app.AlertDialog.Builder = android.support.v7.app.AlertDialog.Builder(activity!!)
            builder.setTitle("Gagal Mencetak!!")
            builder.setMessage("Tidak ada printer yang terhubung, silahkan setting printer terlebih dahulu")
            builder.setPositiveButton("Ok", null)
            builder.show()
        }

    }

    /**
     * Reads the device's default Bluetooth adapter fresh each time instead of using
     * mBluetoothAdapter.
     */
    private fun isBluetoothEnabled() : Boolean {
        val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return bluetoothAdapter.isEnabled()
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user has to press Ok.
     */
    private fun alertDialogTurnOnBluetooth() {
        val builder: android.support.v7.app.AlertDialog.Builder = android.support.v7.app.AlertDialog.Builder(activity!!)
        builder.setCancelable(false)
        builder.setMessage("Hidupkan bluetooth anda terlebih dahulu")
        builder.setPositiveButton("Ok", ReportPaymentFragmentAlertDialogTurnOnBluetoothClosure)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Closes and clears any open Bluetooth socket and stops discovery. Errors are only logged, so
     * a failed close never stops the caller.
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
     * Shows a connection-failed toast and restarts Bluetooth discovery; it uses Toast, so it has
     * to run on the UI thread.
     */
    internal val socketErrorRunnable: Runnable = object : Runnable {
        override fun run() {

            // Show a toast
            Toast.makeText(activity, "Tidak dapat terhubung ke printer", Toast.LENGTH_SHORT).show()

            mBluetoothAdapter!!.startDiscovery()
        }
    }

    /**
     * Drops any old connection first, then runs the connect step for the stored mini-printer
     * setting on a new thread so the socket work stays off the UI thread.
     */
    public fun readFromSharedPrefs() {
        flushData()
        val runnable: Runnable? = ReportPaymentFragmentReadFromSharedPrefsConnectThreadClosure(this, PrinterMiniSetting(activity!!))
        Thread(runnable).start()
    }

    /**
     * With no socket it opens DeviceList for a result. Otherwise it writes the report to the
     * socket: logo header, store header, date, optional employee, one line per payment method and
     * the three totals.
     */
    internal fun printBluetoothUniverisal() {

        if (mbtSocket == null) {
            startActivityForResult( Intent(activity, DeviceList::class.java), DeviceList.REQUEST_CONNECT_BT)
        } else {
            try {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                // All following writes go to this stream, and the same small mode set through
                // printCustom's size 0 is written first.
                outputStream = mbtSocket!!.getOutputStream()

                val small = byteArrayOf(0x1B, 0x21, 0x03)
                outputStream!!.write(small )

                // LOGO
                val qrcode = BitmapFactory.decodeResource(resources, R.drawable.background_qr)
                // The header image is the 375x125 merge of the QR background and the logo from
                // mergeBitmapsHeaderSmall.
                val finalHeader = mergeBitmapsHeaderSmall(logo_struk, qrcode)
                printPhoto(finalHeader)

                // HEADER
                if (nama_toko!!.length > paperSize) {
                    // A store name longer than paperSize (32) is split once. A 40-character name
                    // prints as 32 and 8 characters, and a longer rest is printed as it is. The
                    // email is split the same way.
                    val line1 = nama_toko!!.substring(0, paperSize)
                    val line2 = nama_toko!!.substring(paperSize, nama_toko!!.length)

                    if (email_toko!!.length > paperSize) {
                        val line3 = email_toko!!.substring(0, paperSize)
                        val line4 = email_toko!!.substring(paperSize, email_toko!!.length)

                        printCustom(line1 +"\n"+ line2 +"\n"+ line3 +"\n"+ line4 +"\n"+ no_tlp_toko + "\n", 0, 1)
                    } else {
                        printCustom(line1 +"\n"+ line2 +"\n" + email_toko + "\n" + no_tlp_toko + "\n", 0, 1)
                    }

                } else {

                    if (email_toko!!.length > paperSize) {
                        val line1 = email_toko!!.substring(0, paperSize)
                        val line2 = email_toko!!.substring(paperSize, email_toko!!.length)

                        printCustom(nama_toko + "\n" + line1 + "\n" + line2 + "\n" + no_tlp_toko, 0, 1)
                    } else {
                        printCustom(nama_toko + "\n" + email_toko + "\n" + no_tlp_toko, 0, 1)
                    }
                }

                // A single-day report shows one date; a range shows "start - end".
                var tanggal = "Tanggal "+ filterDateStart
                if ( filterDateStart != filterDateEnd ) {
                    tanggal = "Tanggal "+ filterDateStart + " - " + filterDateEnd
                }

                printCustom("--------------------------------", 0, 1)
                printCustom("Laporan Pembayaran", 0, 1)
                printCustom(tanggal, 0, 1)
                // The employee name is printed only when one employee is filtered, because id 0
                // means all.
                if ( idFilterUser != 0 ) {
                    printCustom(nameUser, 0, 1)
                }

                printCustom("--------------------------------", 0, 1)

                // Each payment method is printed as one 32-character line, with the name on the
                // left and the amount on the right.
                listSummaryReport.forEach { part ->
                    printCustom(leftRightAlign(part.payment_method, "Rp " + currencyFormat.format(part.subtotal)), 0, 1)
                }

                printCustom(" ",0, 1)
                printCustom(leftRightAlign("Total Pembayaran","Rp " + currencyFormat.format(jumlahDibayar)), 0, 1)
                printCustom(leftRightAlign("Total Tagihan","Rp " + currencyFormat.format(grandTotal)), 0, 1)
                printCustom(leftRightAlign("Total Kembalian","Rp " + currencyFormat.format(totalKembalian)), 0, 1)
                printCustom("--------------------------------", 0, 1)
                printCustom("Powered by kasirku.example", 0, 1)

                // A trailing newline feeds the paper after the footer.
                printCustom("\n", 0, 1)

            } catch (e: IOException) {
                e.printStackTrace()
                mProgressDialog!!.dismiss()
                // Because printCustom rethrows IOException, the first failed write skips every
                // remaining line and lands here.
                activity!!.runOnUiThread { Toast.makeText(activity, "Cetak Laporan Gagal", Toast.LENGTH_SHORT).show() }
            }
        }

        // The progress dialog is dismissed on the UI thread in every case, including the path that
        // only opened the device list.
        activity!!.runOnUiThread(
            object : Runnable {
                override fun run() {
                    mProgressDialog!!.dismiss()
                }
            });

    }

    /**
     * Builds a 375x125 header by drawing the QR background unscaled at the origin and a 125x125
     * scaled logo over it.
     */
    fun mergeBitmapsHeaderSmall(logo: Bitmap, qrcode: Bitmap): Bitmap {

        val bitmap = Bitmap.createBitmap(375, 125, qrcode.config);
        val canvas = Canvas(bitmap);
        val canvasWidth = canvas.width;
        val canvasHeight = canvas.height;

        canvas.drawBitmap(qrcode, Matrix(), null)

        val resizedLogo = Bitmap.createScaledBitmap(logo, 125, 125, true);
        // Worked numbers: x = (375 - 125) / 2 = 125, and y = (125 - 125) / 2 = 0, so the logo sits
        // in the middle third of the canvas.
        canvas.drawBitmap(resizedLogo, ((canvasWidth - resizedLogo.width) / 2).toFloat(),
            ((resizedLogo.height - canvasHeight) / 2).toFloat(), null)

        return bitmap;
    }

    /**
     * Pads between two strings so the line fills paperSize characters. "Total Tagihan" (13) and
     * "Rp 5" (4) get 15 spaces for a 32-character line, and a pair already 32 or longer is joined
     * with no padding.
     */
    private fun leftRightAlign(str1: String, str2: String): String {
        var ans = str1 + str2
        if (ans.length < paperSize) {
            val n = (paperSize - (str1.length + str2.length));
            // A new CharArray is filled with NUL characters, so replacing them with spaces gives a
            // run of exactly n spaces.
            ans = str1 + String(CharArray(n)).replace("\u0000", " ") + str2;
        }
        return ans
    }

    /**
     * Converts the bitmap with Utils.decodeBitmap and writes it centered. A null bitmap is only
     * logged, and any exception is caught here, so image failures never stop the text printing.
     */
    fun printPhoto(bmp: Bitmap?) {
        try {

            if (bmp != null) {
                val command = Utils.decodeBitmap(bmp)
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
     * Writes the small mode bytes and then the image bytes. IOException is only printed, unlike in
     * printCustom.
     */
    private fun printImage(msg: ByteArray) {
        try {
            // SMALL TEXT SIZE
            val sizeSmall = byteArrayOf(0x1B, 0x21, 0x03)
            outputStream!!.write(sizeSmall)
            outputStream!!.write(msg)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes one line: a font mode chosen by size 0 to 3, an alignment chosen by align 0 to 2, the
     * text in the platform default charset and a line feed. Other values skip that setting.
     */
    private fun printCustom(msg: String, size: Int, align: Int) {
        // Print config "mode"
        val small = byteArrayOf(0x1B, 0x21, 0x03) // 0- small font text
        val medium = byteArrayOf(0x1B, 0x21, 0x08) // 1- only bold text
        val large = byteArrayOf(0x1B, 0x21, 0x20) // 2- double width text
        val extraLarge = byteArrayOf(0x1B, 0x21, 0x10) // 3- double height text

        try {
            when (size) {
                0 -> outputStream!!.write(small)
                1 -> outputStream!!.write(medium)
                2 -> outputStream!!.write(large)
                3 -> outputStream!!.write(extraLarge)
            }

            when (align) {
                0 -> // left align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_LEFT)
                1 -> // center align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                2 -> // right align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_RIGHT)
            }
            outputStream!!.write(msg.toByteArray())
            outputStream!!.write(PrinterCommands.LF)
        } catch (e: IOException) {
            e.printStackTrace()
            // The exception is thrown again so printBluetoothUniverisal stops at the first failed
            // line instead of writing the rest of the receipt.
            throw e
        }
    }

    // FOR STAR PRINTER
    private val mCallback: Communication.SendCallback = object : Communication.SendCallback {

        // Result callback for Communication.sendCommands. Success dismisses the progress dialog,
        // and each failure maps to a message.
        override fun onStatus(result: Boolean, communicateResult: Communication.Result) {
            val msg: String
            when (communicateResult) {
                Communication.Result.Success -> {
                    msg = "Success!"
                    mProgressDialog!!.dismiss()
                }
                Communication.Result.ErrorOpenPort -> msg = "Fail to openPort (your transaction already saved)"
                Communication.Result.ErrorBeginCheckedBlock -> msg = "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorEndCheckedBlock -> msg = "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorReadPort -> msg = "Read port error (your transaction already saved)"
                Communication.Result.ErrorWritePort -> msg = "Write port error (your transaction already saved)"
                else -> msg = "Unknown error (your transaction already saved)"
            }

            // Failures show a CommonAlertDialogFragment in the child fragment manager, and its
            // result comes back through onDialogResult.
            if (communicateResult != Communication.Result.Success) {
                val dialogFragment: CommonAlertDialogFragment? = CommonAlertDialogFragment.newInstance("CommResultDialog")
                dialogFragment!!.setTitle("Communication Result")
                dialogFragment!!.setMessage(msg)
                dialogFragment!!.setPositiveButton("OK")
                dialogFragment!!.show(getChildFragmentManager())
            }
        }
    }

    /**
     * The printer callback is not assumed to be on the UI thread, so the warning dialogs are shown
     * through runOnUiThread.
     */
    override fun onPtrReceive(printerObj: Printer, code: Int, status: PrinterStatusInfo, printJobId: String?) {
        activity!!.runOnUiThread {
            dispPrinterWarnings(status)
        }
    }

    /**
     * Handles results from the child dialogs. A negative button means cancel, and the paper-size
     * dialog result starts printing with the chosen language and size.
     */
    override fun onDialogResult(tag: String?, data: Intent) {

        if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
            mProgressDialog!!.dismiss()
            //  Canceled
            return
        }

        when (tag) {
            "PrinterPaperSizeSelectDialog" -> {
                // When the dialog returns no extras, English and the three-inch size are used.
                loadStore(data.getIntExtra("bundle_key_language", PrinterSetting.LANGUAGE_ENGLISH),
                    data.getIntExtra("bundle_key_paper_size", PrinterSetting.PAPER_SIZE_THREE_INCH))
            }
            else -> {
            }
        }
    }

    /**
     * Chooses a paper size without asking for EscPos and StarDotImpact emulation, or when
     * LANGUAGE_CJK_UNIFIED_IDEOGRAPH equals 0. Otherwise it shows the paper-size dialog, whose
     * answer reaches printStar through onDialogResult and loadStore.
     */
    private fun ShowPaperSizeDialog() {
        val setting: PrinterSetting = PrinterSetting(activity!!)

        val emulation = setting.getEmulation()

        if (emulation == StarIoExt.Emulation.EscPos || emulation == StarIoExt.Emulation.StarDotImpact
            || PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH == 0) {

            // EscPos and StarDotImpact get their own three-inch sizes, and any other emulation
            // gets the general three-inch size. Language 0 is then passed to printStar.
            val paperSize = if (emulation == StarIoExt.Emulation.EscPos) {
                PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH
            } else if (emulation == StarIoExt.Emulation.StarDotImpact) {
                PrinterSetting.PAPER_SIZE_DOT_THREE_INCH
            } else {
                PrinterSetting.PAPER_SIZE_THREE_INCH
            }

            printStar(0, paperSize)

        } else {

            // The dialog tag must match the "PrinterPaperSizeSelectDialog" case in onDialogResult,
            // or its result is ignored.
            val dialogFragment = PaperSizeSelectDialogFragment.newInstance("PrinterPaperSizeSelectDialog", 0)
            dialogFragment.show(getChildFragmentManager()!!)
        }
    }

    /**
     * Forwards the dialog's choice to printStar; the setting built here is not read.
     */
    private fun loadStore(language: Int, paperSize: Int) {
        val setting: PrinterSetting = PrinterSetting(activity!!)
        printStar(language, paperSize)
    }

    /**
     * Builds the report receipt through ILocalizeReceipts from the store details, the date line,
     * the employee filter, the three formatted totals and the per-method summary, then sends it to
     * the configured port.
     */
    private fun printStar(language: Int, paperSize: Int) {
        val setting: PrinterSetting = PrinterSetting(activity!!)

        var printTanggal = "Tanggal "+ filterDateStart
        if ( filterDateStart != filterDateEnd ) {
            printTanggal = "Tanggal "+ filterDateStart + " - " + filterDateEnd
        }

        val emulation: StarIoExt.Emulation = setting.getEmulation()
        // footerSpace is false only for StarGraphic, and footerDeletion is false for StarGraphic,
        // EscPos and EscPosMobile.
        val footerSpace: Boolean = emulation != StarIoExt.Emulation.StarGraphic
        val footerDeletion = !(emulation == StarIoExt.Emulation.StarGraphic || emulation == StarIoExt.Emulation.EscPos || emulation == StarIoExt.Emulation.EscPosMobile)
        val footerPaperCut = StarIoExt.Emulation.StarDotImpact
        var commands = byteArrayOf()

        val r: ILocalizeReceipts = ILocalizeReceipts.createLocalizeReceipts(
                language,
                paperSize,
                logo_struk,
                email_toko!!,
                nama_toko!!,
                no_tlp_toko!!,
                printTanggal,
                nameUser,
                idFilterUser.toString(),
                "Rp " + currencyFormat.format(jumlahDibayar),
                "Rp " + currencyFormat.format(grandTotal),
                "Rp " + currencyFormat.format(totalKembalian),
                null,
                null,
                3,
                null,
                listSummaryReport)

        // Both flags are false only when the emulation is StarGraphic, so that emulation gets
        // raster data and every other emulation gets text data.
        if ( !footerSpace && !footerDeletion ) {
            commands = PrinterFunctions.createRasterReceiptData(emulation, r, resources)
        } else {
            commands = PrinterFunctions.createTextReceiptData(emulation, r, false)
        }

        // The send uses the stored port name and settings with a 10000 ms timeout, and the result
        // arrives in mCallback.
        Communication.sendCommands(
                this,
                commands, setting.getPortName()!!, setting.getPortSettings()!!,
                10000,
                activity!!, mCallback)

        // The dialog is dismissed right after sendCommands returns, whatever result mCallback
        // gets.
        mProgressDialog!!.dismiss()
    }

    /**
     * The progress dialog is dismissed even when status is null. Messages are added to one string,
     * so when both warnings apply the second dialog shows both texts.
     */
    private fun dispPrinterWarnings(status: PrinterStatusInfo?) {

        mProgressDialog!!.dismiss()

        var warningsMsg = ""

        if (status == null) {
            return
        }

        // paper near end
        if (status.paper == 1) {
            // Paper status 1 adds the near-end receipt warning from resources.
            warningsMsg += getString(R.string.handlingmsg_warn_receipt_near_end)
            showAlertDialog(warningsMsg)
        }

        // battery level 1
        if (status.batteryLevel == 1) {
            // Battery level 1 adds the battery warning, and a second dialog is opened if the paper
            // warning was already shown.
            warningsMsg += getString(R.string.handlingmsg_warn_battery_near_end)
            showAlertDialog(warningsMsg)
        }
    }

    /**
     * Shows a dialog that cannot be cancelled by tapping outside, after dismissing the progress
     * dialog; the OK button is handled by ReportPaymentFragmentShowAlertDialogClosure.
     */
    private fun showAlertDialog(message: String) {
        mProgressDialog!!.dismiss()
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setMessage(message)
        builder.setPositiveButton("OK", ReportPaymentFragmentShowAlertDialogClosure)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Returns true only when write permission is already granted. Otherwise it requests it with
     * MY_PERMISSIONS_REQUEST_STORAGE and returns false; the request is the same with or without a
     * rationale.
     */
    private fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity as Activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)

            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Only a denial of the storage request shows a toast. An empty result, such as a cancelled
     * request, is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "Izin penyimpanan internal tidak diberikan", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Spinner entry for an employee; toString gives ArrayAdapter the text it shows, and id is the
     * value used for id_pegawai.
     */
    inner class User(var name: String, var id: Int) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * Spinner entry for a date range; id is the case number that getDate handles.
     */
    inner class DateRange(var name: String, var id: Int) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * Each time the fragment stops, the printer socket is released and the temporary transaction
     * and payment-method tables are truncated through TransaksiDBHelper.
     */
    override fun onStop() {
        super.onStop()

        try {
            flushData()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // DELETE ALL LAST SAVED DATA ON TEMP TABLE
        val transaksiDBHelper = TransaksiDBHelper(context)
        transaksiDBHelper.truncateTransaksiTemp()
        transaksiDBHelper.truncateMetodePembayaranTemp()

        val editor = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE).edit()
        // The payment method and discount keys are removed with commit, which writes to disk
        // before the method returns.
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

    /**
     * Stops the shared queue so pending requests are not run, and clears it so a later call would
     * build a new one.
     */
    override fun onDestroy() {
        super.onDestroy()
        reportQueue?.stop()
        reportQueue = null
    }
}
