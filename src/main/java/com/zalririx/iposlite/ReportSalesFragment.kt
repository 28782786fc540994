/*
 * Shows a store's sales report for a chosen date range and user, and lets the report be exported
 * to a spreadsheet or printed. onCreateView reads store and user data from shared preferences,
 * sets today as the default range, builds the user and range filters, and runs a first search.
 * getReportSales sends a Volley GET and fills three lists and two totals from the JSON answer,
 * then hands them to two RecyclerView adapters. exportXLS reads those same lists and totals, and
 * so do both print paths. cekPrinter picks either a Star printer, which goes through a paper size
 * choice to printStar, or a Bluetooth printer, whose socket is opened on a separate thread before
 * printBluetoothUniverisal writes command bytes and text line by line.
 */
package com.zalririx.iposlite

import android.Manifest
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
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.zalririx.iposlite.adapter.ReportSalesDetailsAdapter
import com.zalririx.iposlite.adapter.ReportSalesSummaryAdapter
import com.zalririx.iposlite.helper.Utils
import com.zalririx.iposlite.model.ReportSaleDetails
import com.zalririx.iposlite.model.ReportSalesSummary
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
import jxl.write.WritableCellFormat
import jxl.write.WritableWorkbook

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment itself is the date picker listener, the alert dialog callback and the printer
 * status listener. Every date pick, dialog result and printer status report therefore arrives in
 * this one object. onDateSet can tell the two date pickers apart only through isStartDateClicked.
 */
class ReportSalesFragment : Fragment(), DatePickerDialog.OnDateSetListener, CommonAlertDialogFragment.Callback, ReceiveListener {

    /**
     * Store id, read from shared preferences in onCreateView with "0" as the default, and sent as
     * id_toko in every report query.
     */
    private lateinit var idToko: String
    /**
     * Store email, name and phone come from shared preferences with "-" as the default. Both print
     * paths unwrap them with !!, so they must be non-null once onCreateView has run.
     */
    private var email_toko: String? = null
    private var nama_toko: String? = null
    private var no_tlp_toko: String? = null
    private lateinit var loadingAnimation: FrameLayout
    private lateinit var spinnerUsers: Spinner
    private lateinit var spinnerDate: Spinner
    private lateinit var layoutReport: NestedScrollView
    internal lateinit var textTotalQty: TextView
    internal lateinit var textGrandTotal: TextView
    internal lateinit var imageExpandDetails: ImageView
    internal lateinit var imageExpandSummary: ImageView
    private lateinit var sectionSummary: LinearLayout
    private lateinit var sectionDetails: LinearLayout
    internal lateinit var recyleViewSummaryReportSale: RecyclerView
    internal lateinit var recyleViewDetailsReportSale: RecyclerView
    private lateinit var inputEndDate: EditText
    private lateinit var inputStartDate: EditText

    /**
     * Users offered by the user spinner. listPegawai adds the "Semua" entry with id 0 before the
     * server's users, so a spinner position maps straight to an index in this list.
     */
    internal var listUser: ArrayList<User>? = null
    /**
     * Filled by getReportSales. The summary list gets one row per item from item_total, the
     * details list one row per transaction from detailTotal, and the details items list one row
     * per item line from detailItem. The summary list also feeds the export and both print paths.
     */
    internal lateinit var listSummaryReport: ArrayList<ReportSalesSummary>
    internal lateinit var listDetailsReport: ArrayList<ReportSaleDetails>
    internal lateinit var listDetailsItemsReport: ArrayList<ReportSalesSummary>

    internal var datePickerStartDate: DatePickerDialog? = null
    internal var datePickerEndDate: DatePickerDialog? = null
    /**
     * Set to true by the start-date field and to false by the end-date field just before a picker
     * opens, because both pickers report to the same onDateSet.
     */
    internal var isStartDateClicked: Boolean = false

    /**
     * Range sent to the server, always in yyyy-MM-dd form. Both ends start as today and change
     * through getDate or onDateSet. They also make up the export file name and the printed period.
     */
    internal var filterDateStart: String? = null
    internal var filterDateEnd: String? = null
    internal lateinit var filterDateName: String
    /**
     * Employee filter. For admins, 0 means the whole store. For other roles it is fixed to the
     * stored employee id in onCreateView.
     */
    internal var idFilterUser: Int = 0

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var privillageUser: String
    private var outputStream: OutputStream? = null
    private lateinit var logo_struk: Bitmap

    /**
     * Totals of the last search. jumlahItem is kept as the text the server sent, and grandTotal is
     * total minus discount. getReportSales resets them to "0" and 0.0 before each query, and the
     * export and print paths read them.
     */
    private var jumlahItem: String = "0"
    private var grandTotal: Double = 0.0
    /**
     * The pattern "#,###" drops decimals and groups thousands with the default locale's separator,
     * so 140000.0 becomes 140,000 in an English locale.
     */
    internal var currencyFormat = DecimalFormat("#,###")
    /**
     * Label of the chosen user. It is printed under the period when idFilterUser is not 0, and it
     * is passed to the Star receipt.
     */
    internal var nameUser: String = "Semua"

    var mProgressDialog: ProgressDialog? = null
    /**
     * Characters per printed line on the Bluetooth path. It is used to split long store details
     * and to pad leftRightAlign lines, and the 32-dash separators match it.
     */
    private var paperSize: Int = 32

    val MY_PERMISSIONS_REQUEST_STORAGE = 99

    internal var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Open Bluetooth printer socket. Null means not connected, and then printBluetoothUniverisal
     * opens the device list instead of printing. flushData closes the socket and sets it back to
     * null.
     */
    internal var mbtSocket: BluetoothSocket? = null

    private val TAG = ReportSalesFragment::class.java.simpleName

    /**
     * One Volley queue shared by both requests. It is created on first use and stopped in
     * onDestroy.
     */
    private var reportQueue: RequestQueue? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_report_sales, container, false)

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        loadingAnimation = view.findViewById(R.id.loading_animation)
        // A single progress dialog is reused for every print attempt. cekPrinter shows it, and
        // each print outcome dismisses it.
        mProgressDialog = ProgressDialog(activity)
        mProgressDialog!!.setMessage("Harap tunggu...")
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)

        layoutReport = view.findViewById(R.id.layout_report)
        spinnerUsers = view.findViewById(R.id.spinner_user)
        spinnerDate = view.findViewById(R.id.spinner_date)
        recyleViewSummaryReportSale = view.findViewById(R.id.list_sale_summary)
        recyleViewDetailsReportSale = view.findViewById(R.id.list_sale_details)
        sectionSummary = view.findViewById(R.id.section_summary)
        sectionDetails = view.findViewById(R.id.section_details)
        imageExpandSummary = view.findViewById(R.id.image_expand_summary)
        imageExpandDetails = view.findViewById(R.id.image_expand_details)
        inputStartDate = view.findViewById(R.id.input_start_date)
        inputEndDate = view.findViewById(R.id.input_end_date)
        textTotalQty = view.findViewById(R.id.text_total_qty)
        textGrandTotal = view.findViewById(R.id.text_grand_total)

        // Both ends of the default range are today. The first search at the end of this method
        // therefore covers only the current day, matching the "Hari ini" entry that setFilterDate
        // selects.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val dateNow = calendar.time
        val dateSelected = calendar.time

        filterDateStart = dateFormat.format(dateNow)
        filterDateEnd = dateFormat.format(dateSelected)

        listUser = ArrayList<User>()
        listSummaryReport = ArrayList<ReportSalesSummary>()
        listDetailsReport = ArrayList<ReportSaleDetails>()
        listDetailsItemsReport = ArrayList<ReportSalesSummary>()

        // The defaults "prev", "0" and "-" are used only when a key is missing from the
        // preferences.
        sharedPreferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        privillageUser = sharedPreferences.getString(AppURLs.PREVILLAGE_PEGAWAI, "prev")
        idToko = sharedPreferences.getString(AppURLs.ID_TOKO, "0")
        // Decoded once here and reused by both print paths, as the header image on Bluetooth and
        // as the receipt logo on Star.
        logo_struk = BitmapFactory.decodeResource(resources, R.drawable.logo_receipt)
        nama_toko = sharedPreferences.getString(AppURLs.NAMA_TOKO, "-")
        email_toko = sharedPreferences.getString(AppURLs.EMAIL_TOKO, "-")
        no_tlp_toko = sharedPreferences.getString(AppURLs.TELPON_TOKO, "-")

        // Each section header toggles its list between visible and gone. Its arrow turns to 180
        // degrees when the list is open and back to 0 when it is closed.
        sectionSummary.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (recyleViewSummaryReportSale.visibility == View.VISIBLE) {
                    recyleViewSummaryReportSale.visibility = View.GONE
                    imageExpandSummary.setRotation(0f)
                } else {
                    recyleViewSummaryReportSale.visibility = View.VISIBLE
                    imageExpandSummary.setRotation(180f)
                }
            }
        })

        sectionDetails.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (recyleViewDetailsReportSale.visibility == View.VISIBLE) {
                    recyleViewDetailsReportSale.visibility = View.GONE
                    imageExpandDetails.setRotation(0f)
                } else {
                    recyleViewDetailsReportSale.visibility = View.VISIBLE
                    imageExpandDetails.setRotation(180f)
                }
            }
        })

        view.findViewById<Button>(R.id.button_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                getReportSales()
            }
        })

        view.findViewById<Button>(R.id.button_export).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new AsyncTask instance is made on each click, because an AsyncTask can be
                // executed only once.
                exportXLS().execute("")
            }
        })

        view.findViewById<Button>(R.id.button_print_report).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                cekPrinter()
            }
        })

        // Runtime storage permission exists only from Android 6, so older versions skip the
        // request. The export needs this permission to write its .xls file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission()
        }

        // Non-admins cannot choose a user: the spinner is hidden and the filter is fixed to their
        // own id, parsed from the stored string, which throws if the value is not numeric. Admins
        // load the user list from the server instead.
        if (!privillageUser.equals("admin")) {
            spinnerUsers.visibility = View.GONE
            val idUser = sharedPreferences.getString(AppURLs.ID_PEGAWAI, "0")
            idFilterUser = Integer.parseInt(idUser!!)

        } else {
            listPegawai()
            spinnerUsers.visibility = View.VISIBLE
        }
        // The date pickers and the range spinner are built before the first search. getReportSales
        // runs last, with today's range and the user filter already set.
        showLoading()
        initFilterDate()
        setFilterDate()
        getReportSales()

        return view
    }

    private fun showLoading() {
        loadingAnimation.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingAnimation.visibility = View.GONE
    }

    /**
     * Fetches the store's employees. On a JSON array answer it fills listUser and builds the
     * spinner through setFilterUsers. The store directory read from preferences is the base of the
     * URL.
     */
    private fun listPegawai() {
        val preferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        preferences.getString(AppURLs.ID_TOKO, "id")
        val tokenUser = preferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val baseUrl = AtomicReference<String?>(preferences.getString(AppURLs.DIREKTORI_TOKO, "-"))
        val requestString = ReportSalesFragmentListPegawaiStringRequestClosure(this,
                tokenUser,
                baseUrl,
                Request.Method.GET,
                baseUrl.get() + AppURLs.URL_LIHAT_PEGAWAI,
                Response.Listener<String> { response ->
                    Log.e(TAG, "List Pegawai response " + response)
                    try {
                        val arrayResponse = JSONArray(response)
                        // "Semua" with id 0 goes first, so choosing position 0 clears the user
                        // filter in getReportSales. An answer that is not a JSON array throws on
                        // the line above, so nothing is added, no spinner is built and only a
                        // toast appears.
                        listUser!!.add(User("Semua", 0))
                        // The range 0..length-1 is empty for an empty array, which leaves only the
                        // "Semua" entry.
                        for (x in 0..(arrayResponse.length() - 1)) {
                            val objectResponse = arrayResponse.getJSONObject(x)
                            val userStore = User(objectResponse.getString("nama_pegawai"), objectResponse.getInt("id_pegawai"))
                            listUser!!.add(userStore)
                        }
                        setFilterUsers()

                    } catch (e: JSONException) {
                        hideLoading()
                        e.printStackTrace()
                        Toast.makeText(activity, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { volleyError ->
                    hideLoading()
                    Toast.makeText(activity, "Gagal terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
        )

        // The queue is created lazily and shared with getReportSales, so whichever request runs
        // first creates it.
        if (reportQueue == null) {
            reportQueue = Volley.newRequestQueue(activity!!.applicationContext)
        }
        reportQueue!!.add(requestString)
    }

    /**
     * Queries the report for the current range and user filter. On success it replaces the totals,
     * the lists and the adapters. A failed request or bad JSON only hides the loading view and
     * shows a toast.
     */
    private fun getReportSales() {
        showLoading()
        // Both totals and all three lists are reset first, so a repeated search replaces the earlier
        // results and does not add to them.
        grandTotal = 0.0
        jumlahItem = "0"
        listSummaryReport.clear()
        listDetailsReport.clear()
        listDetailsItemsReport.clear()
        recyleViewSummaryReportSale.adapter?.notifyDataSetChanged()
        recyleViewDetailsReportSale.adapter?.notifyDataSetChanged()
        val preferences = activity!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE)
        val tokenUser = preferences.getString(AppURLs.TOKEN_PEGAWAI, "token")
        val baseUrl = preferences.getString(AppURLs.DIREKTORI_TOKO, "-")

        // The initial value is replaced in both branches below. The reference is passed to the
        // request and read again by the response log. For a non-admin with id 12, the query ends
        // in &id_pegawai=12.
        val url = AtomicReference<String?>(AppURLs.URL_LIST_TRANSAKSI)
        // Admins with "Semua" (id 0) query the whole store. Otherwise the chosen user's id_pegawai
        // is sent; any other role sends its own, which was fixed in onCreateView.
        if (privillageUser.equals("admin") && idFilterUser == 0) {
            url.set(baseUrl + AppURLs.URL_REPORT_SALE + "?start_date=" + filterDateStart + "&end_date=" + filterDateEnd + "&id_toko=" + idToko)
        } else {
            url.set(baseUrl + AppURLs.URL_REPORT_SALE + "?start_date=" + filterDateStart + "&end_date=" + filterDateEnd + "&id_toko=" + idToko + "&id_pegawai=" + idFilterUser)
        }

        // The token and the final URL go to the request object together with the two listeners
        // below.
        val requestString = ReportSalesFragmentGetReportSalesStringRequestClosure(this,
                tokenUser,
                url,
                Request.Method.GET,
                url.get(),
                Response.Listener<String> { response ->
                    Log.d(TAG, "Report Sales Response : " + response)
                    Log.d(TAG, "Report Sales URL : " + url.get())
                    try {
                        val objectResponse = JSONObject(response)
                        // In org.json, getString on a JSON null returns the text "null", and that
                        // is how an empty period is recognised here. Any missing key throws
                        // JSONException, which ends in the server error toast.
                        val total = objectResponse.getJSONObject("total")
                        val jumlah = total.getString("jumlah")
                        if (jumlah != "null") {
                            // For example, total 150000 and diskon 10000 give 140000, which shows
                            // as Rp 140,000 in an English locale.
                            val grand_total_value = total.getDouble("total") - total.getDouble("diskon")
                            textTotalQty.text = jumlah
                            textGrandTotal.text = "Rp " + currencyFormat.format(grand_total_value)
                            jumlahItem = jumlah
                            grandTotal = grand_total_value

                            // Per-item totals over the whole range, so each summary entry gets
                            // empty transaction time and employee fields.
                            val item_total = objectResponse.getJSONArray("item_total")
                            for (x in 0..(item_total.length() - 1)) {
                                val itemObject = item_total.getJSONObject(x)
                                val nama_item = itemObject.getString("nama_item")
                                val qty = itemObject.getDouble("jumlah")
                                val subtotal = itemObject.getDouble("subtotal")

                                val listItems = ReportSalesSummary("",
                                        "",
                                        nama_item,
                                        qty,
                                        subtotal)
                                listSummaryReport.add(listItems)
                            }

                            // One entry per transaction, holding its time, employee, total and
                            // discount as separate values.
                            val detailTotal = objectResponse.getJSONArray("detailTotal")
                            for (x in 0..(detailTotal.length() - 1)) {
                                val statusObjects = detailTotal.getJSONObject(x)
                                val waktu_transaksi = statusObjects.getString("waktu_transaksi")
                                val id_pegawai = statusObjects.getString("id_pegawai")
                                val nama_pegawai = statusObjects.getString("nama_pegawai")
                                val item_total = statusObjects.getDouble("total")
                                val item_diskon = statusObjects.getDouble("diskon")

                                val reportDetails = ReportSaleDetails(waktu_transaksi,
                                        id_pegawai,
                                        nama_pegawai,
                                        item_total,
                                        item_diskon)
                                listDetailsReport.add(reportDetails)
                            }

                            // Item lines keep their transaction time and employee id. The details
                            // adapter receives this list alongside listDetailsReport.
                            val detailItem = objectResponse.getJSONArray("detailItem")
                            for (x in 0..(detailItem.length() - 1)) {
                                val itemObject = detailItem.getJSONObject(x)
                                val waktu_transaksi = itemObject.getString("waktu_transaksi")
                                val id_pegawai = itemObject.getString("id_pegawai")
                                val nama_item = itemObject.getString("nama_item")
                                val qty = itemObject.getDouble("jumlah")
                                val subtotal = itemObject.getDouble("subtotal")

                                val listItems = ReportSalesSummary(waktu_transaksi,
                                        id_pegawai,
                                        nama_item,
                                        qty,
                                        subtotal)
                                listDetailsItemsReport.add(listItems)
                            }

                            // New adapters are built around the filled lists after every
                            // successful search. The notify calls at the start of this method
                            // refresh the previous adapters once the lists have been cleared.
                            val summaryAdapter = ReportSalesSummaryAdapter(activity!!, listSummaryReport)
                            recyleViewSummaryReportSale.setAdapter(summaryAdapter)

                            val detailsAdapter = ReportSalesDetailsAdapter(activity!!, listDetailsReport, listDetailsItemsReport)
                            recyleViewDetailsReportSale.setAdapter(detailsAdapter)

                            hideLoading()

                        } else {
                            // No sales: the totals keep the values reset above, "0" and 0.0, and
                            // the lists stay empty. The export and print paths then produce an
                            // empty report.
                            hideLoading()
                            textTotalQty.text = jumlahItem
                            textGrandTotal.text = "Rp " + 0
                            val alertDialogReset = AlertDialog.Builder(activity)
                            alertDialogReset.setMessage("Tidak ada data laporan")
                            alertDialogReset.setNegativeButton("Ok", null)
                            alertDialogReset.show()
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        hideLoading()
                        Toast.makeText(activity, "Terjadi kesalahan pada server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { volleyError ->
                    hideLoading()
                    Toast.makeText(activity, "Gagal terhubung ke server, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show()
                }
        )

        if (reportQueue == null) {
            reportQueue = Volley.newRequestQueue(activity!!.applicationContext)
        }
        val queue = reportQueue!!
        // A timeout of 10000 ms with 0 retries means a slow or failing server gets exactly one
        // attempt before the error listener runs.
        requestString.setRetryPolicy(DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        queue.add(requestString)
    }

    /**
     * toString returns the name, which is the text ArrayAdapter shows in the spinner. id is the
     * employee id, and it is 0 for "Semua".
     */
    inner class User(var name: String, var id: Int) {

        override fun toString(): String {
            return name
        }
    }

    /**
     * Binds listUser to the user spinner. A selection stores the id and name used by the next
     * search and by printing, so a choice takes effect only when the search button is pressed. The
     * method also makes the report layout visible once the users are loaded.
     */
    private fun setFilterUsers() {
        val adapter = ArrayAdapter<User>(activity, R.layout.spinner_item, listUser)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerUsers.adapter = adapter
        spinnerUsers.setSelection(0, true)
        spinnerUsers.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parentView: AdapterView<*>) {

            }

            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                val data = listUser!!.get(position)
                idFilterUser = data.id
                nameUser = data.name
            }
        }
        layoutReport.visibility = View.VISIBLE
    }

    /**
     * Prepares both pickers at today's date, reusing existing instances through initialize instead
     * of creating new ones. Each date field then opens its own picker. The fields are visible only
     * when getDate handles the "Rentang tanggal" option.
     */
    private fun initFilterDate() {
        //Start Date
        val calendarStartDate = Calendar.getInstance()
        if (datePickerStartDate == null) {
            datePickerStartDate = DatePickerDialog.newInstance(this,
                    calendarStartDate.get(Calendar.YEAR),
                    calendarStartDate.get(Calendar.MONTH),
                    calendarStartDate.get(Calendar.DAY_OF_MONTH))
        } else {
            datePickerStartDate!!.initialize(this,
                    calendarStartDate.get(Calendar.YEAR),
                    calendarStartDate.get(Calendar.MONTH),
                    calendarStartDate.get(Calendar.DAY_OF_MONTH))
        }
        datePickerStartDate!!.setAccentColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        inputStartDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isStartDateClicked = true
                datePickerStartDate!!.show(activity!!.fragmentManager, "Datepickerdialog")
            }
        })

        //End Date
        val calendarEndDate = Calendar.getInstance()
        if (datePickerEndDate == null) {
            datePickerEndDate = DatePickerDialog.newInstance(this,
                    calendarEndDate.get(Calendar.YEAR),
                    calendarEndDate.get(Calendar.MONTH),
                    calendarEndDate.get(Calendar.DAY_OF_MONTH))
        } else {
            datePickerEndDate!!.initialize(this,
                    calendarEndDate.get(Calendar.YEAR),
                    calendarEndDate.get(Calendar.MONTH),
                    calendarEndDate.get(Calendar.DAY_OF_MONTH))
        }
        datePickerEndDate!!.setAccentColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
        inputEndDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isStartDateClicked = false
                datePickerEndDate!!.show(activity!!.fragmentManager, "Datepickerdialog")
            }
        })
    }

    /**
     * monthOfYear is zero-based, so 1 is added before padding to two digits: monthOfYear 0 and
     * dayOfMonth 7 become 01 and 07.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        if (isStartDateClicked) {
            val yearFomate = year.toString()
            val monthFormat = String.format("%02d", monthOfYear + 1)
            val dayFormat = String.format("%02d", dayOfMonth)
            filterDateStart = "$yearFomate-$monthFormat-$dayFormat"
            inputStartDate.setText(filterDateStart)

            // After a start date is picked, the end picker is limited to that day up to 31 days
            // later. GregorianCalendar is lenient, so day 20 plus 31 rolls over into the following
            // month. The end field's text is then cleared.
            val minDate = GregorianCalendar(year, monthOfYear, dayOfMonth)
            val maxDate = GregorianCalendar(year, monthOfYear, dayOfMonth + 31)
            datePickerEndDate!!.setMinDate(minDate)
            datePickerEndDate!!.setMaxDate(maxDate)

            inputEndDate.setText("")

        } else {
            val yearFomate = year.toString()
            val monthFormat = String.format("%02d", monthOfYear + 1)
            val dayFormat = String.format("%02d", dayOfMonth)
            filterDateEnd = "$yearFomate-$monthFormat-$dayFormat"
            inputEndDate.setText(filterDateEnd)
        }
    }

    /**
     * Sets filterDateStart and filterDateEnd for a preset range and hides the manual fields.
     * Option 5 only shows the fields, so the dates stay as they were until a picker changes them.
     * A value outside 1 to 5 changes nothing.
     */
    private fun getDate(option: Int) {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        when (option) {
            1 -> {
                //Hari Ini
                val calendar = Calendar.getInstance()
                val dateNow = calendar.time
                val dateSelected = calendar.time
                filterDateStart = format.format(dateNow)
                filterDateEnd = format.format(dateSelected)
                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            2 -> {
                //Kemarin
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DATE, -1)
                val yesterdayDate = calendar.time
                val dateSelected = calendar.time
                filterDateStart = format.format(yesterdayDate)
                filterDateEnd = format.format(dateSelected)
                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            3 -> {
                //Bulan Ini
                val calendar = Calendar.getInstance()
                // Setting DAY_OF_MONTH to 1 gives the first day of the month. getActualMaximum
                // gives the last day, which is 28 or 29 in February and 31 in a 31-day month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val firstDateOfMonth = calendar.time
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                val lastDateOfMonth = calendar.time
                filterDateStart = format.format(firstDateOfMonth)
                filterDateEnd = format.format(lastDateOfMonth)
                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            4 -> {
                //Bulan Lalu
                val calendarLastMonth = Calendar.getInstance()
                // The day is set to 1 before going back a month. The start is therefore always the
                // first of the previous month, whatever today's day is. The end then comes from
                // that month's own maximum.
                calendarLastMonth.set(Calendar.DAY_OF_MONTH, 1)
                calendarLastMonth.add(Calendar.MONTH, -1)
                val firstDateLastMonth = calendarLastMonth.time
                calendarLastMonth.set(Calendar.DAY_OF_MONTH, calendarLastMonth.getActualMaximum(Calendar.DAY_OF_MONTH))
                val lastDateLastMonth = calendarLastMonth.time

                filterDateStart = format.format(firstDateLastMonth)
                filterDateEnd = format.format(lastDateLastMonth)
                inputEndDate.visibility = View.GONE
                inputStartDate.visibility = View.GONE
            }
            5 -> {
                inputEndDate.visibility = View.VISIBLE
                inputStartDate.visibility = View.VISIBLE
            }
        }
    }

    /**
     * toString supplies the spinner text, and id is the option number passed to getDate.
     */
    inner class DateRange(var name: String, var id: Int) {
        override fun toString(): String {
            return name
        }
    }

    /**
     * Fills the range spinner with the five presets, whose ids 1 to 5 match the cases in getDate,
     * and selects "Hari ini" first.
     */
    private fun setFilterDate() {
        val listDate = ArrayList<DateRange>()
        listDate.add(DateRange("Hari ini", 1))
        listDate.add(DateRange("Kemarin", 2))
        listDate.add(DateRange("Bulan ini", 3))
        listDate.add(DateRange("Bulan lalu", 4))
        listDate.add(DateRange("Rentang tanggal", 5))
        val adapter = ArrayAdapter<DateRange>(activity, R.layout.spinner_item, listDate)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        spinnerDate.adapter = adapter
        spinnerDate.setSelection(0, true)
        // A selection updates the filter dates at once, but the report reloads only when the
        // search button is pressed.
        spinnerDate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parentView: AdapterView<*>) {

            }

            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View, position: Int, id: Long) {
                val data = listDate.get(position)
                getDate(data.id)
                filterDateName = data.name
            }
        }
    }

    /**
     * Posts a notification on the "REPORT" channel after a successful export. Tapping it sends a
     * view intent aimed at the external storage root.
     */
    private fun addNotification() {
        val notification = NotificationCompat.Builder(context!!, "REPORT")
                .setSmallIcon(R.drawable.logo_app)
                .setContentTitle("Ekspor Laporan")
                .setContentText("Laporan penjualan berhasil di ekspor")
        val uri = Uri.parse(Environment.getExternalStorageDirectory().absolutePath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "resource/folder")
        // FLAG_UPDATE_CURRENT reuses and updates an existing PendingIntent with request code 0.
        // FLAG_IMMUTABLE stops the receiver from changing the intent.
        notification.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("REPORT", "Ekspor Laporan", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Id 0 is reused, so each export replaces the previous notification instead of adding
        // another one.
        notificationManager.notify(0, notification.build())
    }

    /**
     * Uses jxl on a background thread to write the summary list and totals to an .xls file in the
     * external storage root. The result is reported through a notification and a toast.
     */
    private inner class exportXLS : AsyncTask<String, Void, Boolean>() {
        private var rows = ArrayList<ReportSalesSummary>()

        override fun onPreExecute() {
            // Copies the summary list on the UI thread before doInBackground starts, so a search
            // that clears the list meanwhile does not change the rows being written. The totals
            // and dates are still read live in the background.
            rows = ArrayList(listSummaryReport)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            val sd = Environment.getExternalStorageDirectory()
            // For a one-day range the file name contains the same date twice, separated by " - ".
            val csvFile = "Laporan Penjualan " + filterDateStart + " - " + filterDateEnd + ".xls"
            val directoryPath = sd.absolutePath

            val directory = File(directoryPath)
            if (!directory.isDirectory) {
                directory.mkdirs()
            }
            try {
                val file = File(directory, csvFile)
                val wbSettings = WorkbookSettings()
                wbSettings.setLocale(Locale("en", "EN"))
                val workbook: WritableWorkbook
                workbook = Workbook.createWorkbook(file, wbSettings)
                // Row 0 holds the title, row 1 the period, rows 4 and 5 the totals and row 7 the
                // column headers. Items start at row 8, so three items fill rows 8 to 10. Columns
                // hold the name, then quantity and subtotal as numbers.
                val sheet = workbook.createSheet("Ringkasan", 0)
                val fontBold = WritableCellFormat()
                // Despite its name, this format only adds thin borders on all sides. It is applied
                // to the header cells and item cells.
                fontBold.setBorder(jxl.format.Border.ALL, jxl.format.BorderLineStyle.THIN)

                sheet.addCell(jxl.write.Label(0, 0, "Ringkasan Laporan Penjualan iPOSLite"))
                if (filterDateStart == filterDateEnd) {
                    sheet.addCell(jxl.write.Label(0, 1, "Laporan : " + filterDateStart))
                } else {
                    sheet.addCell(jxl.write.Label(0, 1, "Laporan : " + filterDateStart + " - " + filterDateEnd))
                }
                sheet.addCell(jxl.write.Label(0, 4, "Total Item"))
                sheet.addCell(jxl.write.Label(1, 4, jumlahItem))
                sheet.addCell(jxl.write.Label(0, 5, "Grand Total"))
                sheet.addCell(jxl.write.Label(1, 5, "Rp " + currencyFormat.format(grandTotal)))

                sheet.addCell(jxl.write.Label(0, 7, "Nama Item", fontBold))
                sheet.addCell(jxl.write.Label(1, 7, "Jumlah Item", fontBold))
                sheet.addCell(jxl.write.Label(2, 7, "Total", fontBold))
                var row = 8
                for (value in rows) {
                    sheet.addCell(jxl.write.Label(0, row, value.nama_item, fontBold))
                    sheet.addCell(jxl.write.Number(1, row, value.qty, fontBold))
                    sheet.addCell(jxl.write.Number(2, row, value.subtotal, fontBold))
                    row++
                }

                workbook.write()
                workbook.close()

                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onProgressUpdate(vararg values: Void) {}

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
     * Entry point for printing. It shows the progress dialog, checks that some printer is
     * configured, then routes to the Star path or the Bluetooth path.
     */
    private fun cekPrinter() {
        mProgressDialog!!.show()

        val setting = PrinterSetting(activity!!)
        val settingMini = PrinterMiniSetting(activity!!)

        var modelName = setting.modelName
        var target = settingMini.target

        // A length of 1 or less for both the Star model name and the Bluetooth target means
        // neither printer was set up. The progress dialog is closed before the dialog asks for
        // setup.
        if (modelName!!.length <= 1 && target!!.length <= 1) {
            mProgressDialog!!.dismiss()
            val alertDialogLocale = android.support.v7.app.AlertDialog.Builder(activity!!)
            alertDialogLocale.setTitle("Gagal Mencetak!!")
            alertDialogLocale.setMessage("Tidak ada printer yang terhubung, silahkan setting printer terlebih dahulu")
            alertDialogLocale.setPositiveButton("Ok", null)
            alertDialogLocale.show()
            return
        }

        // The Star flag from the printer settings picks the path. Star goes through paper size
        // selection. Anything else uses the Bluetooth socket and needs Bluetooth turned on.
        val isStar = setting.star!!

        if(isStar){
            ShowPaperSizeDialog()

        }else{
            if(isBluetoothEnabled()){
                readFromSharedPrefs()

            }else{
                mProgressDialog!!.dismiss()
                alertDialogTurnOnBluetooth()
            }
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return BluetoothAdapter.getDefaultAdapter().isEnabled
    }

    private fun alertDialogTurnOnBluetooth() {
        val alertDialogLocale = android.support.v7.app.AlertDialog.Builder(activity!!)
        alertDialogLocale.setCancelable(false)
        alertDialogLocale.setMessage("Hidupkan bluetooth anda terlebih dahulu")
        alertDialogLocale.setPositiveButton("Ok", ReportSalesFragmentAlertDialogTurnOnBluetoothClosure)
        val alert = alertDialogLocale.create()
        alert.show()
    }

    /**
     * Closes and forgets the current socket and stops any running device discovery. Exceptions are
     * only logged, so a failed close still counts as flushed for the caller.
     */
    private fun flushData() {
        try {
            if (mbtSocket != null) {
                mbtSocket!!.close()
                mbtSocket = null
            }
            if (mBluetoothAdapter != null)
                mBluetoothAdapter!!.cancelDiscovery()

        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Closes any previous socket, then starts the connection work on a new thread so the Bluetooth
     * connect does not block the UI thread. The thread body receives this fragment and the mini
     * printer settings.
     */
    fun readFromSharedPrefs() {
        flushData()

        val settingMini = PrinterMiniSetting(activity!!)
        val connectThread = ReportSalesFragmentReadFromSharedPrefsConnectThreadClosure(this, settingMini)
        val t = Thread(connectThread)
        t.start()
    }

    /**
     * Reports the connection failure and starts device discovery again. It shows a toast, so it
     * has to run on the UI thread.
     */
    internal val socketErrorRunnable: Runnable = Runnable {
        Toast.makeText(activity, "Tidak dapat terhubung ke printer", Toast.LENGTH_SHORT).show()
        mBluetoothAdapter!!.startDiscovery()
    }

    /**
     * Prints the report over the open Bluetooth socket, or opens the device list for a result when
     * no socket exists. The final dismiss and the error toast go through runOnUiThread, so this
     * method may run off the UI thread.
     */
    internal fun printBluetoothUniverisal() {
        if (mbtSocket == null) {
            val BTIntent = Intent(activity, DeviceList::class.java)
            this.startActivityForResult(BTIntent, DeviceList.REQUEST_CONNECT_BT)
        } else {
            try {
                try {
                    // Waits one second before the first write. This blocks whichever thread calls
                    // the method.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                outputStream = mbtSocket!!.outputStream
                val small = byteArrayOf(0x1B, 0x21, 0x03)
                outputStream!!.write(small)

                val ic_qrcode = BitmapFactory.decodeResource(resources, R.drawable.background_qr)
                val final_bitmap = mergeBitmapsHeaderSmall(logo_struk, ic_qrcode)
                printPhoto(final_bitmap)

                // With paperSize 32, a 40-character name prints as 32 characters and then 8. Only
                // one split is made, so text over 64 characters stays longer than a line. The
                // email is split the same way.
                if (nama_toko!!.length > paperSize) {
                    val str1 = nama_toko!!.substring(0, paperSize)
                    val str2 = nama_toko!!.substring(paperSize, nama_toko!!.length)
                    if (email_toko!!.length > paperSize) {
                        val str3 = email_toko!!.substring(0, paperSize)
                        val str4 = email_toko!!.substring(paperSize, email_toko!!.length)
                        printCustom("$str1\n$str2\n$str3\n$str4\n$no_tlp_toko\n", 0, 1)

                    } else {
                        printCustom("$str1\n$str2\n$email_toko\n$no_tlp_toko\n", 0, 1)
                    }
                } else {
                    if (email_toko!!.length > paperSize) {
                        val str1 = email_toko!!.substring(0, paperSize)
                        val str2 = email_toko!!.substring(paperSize, email_toko!!.length)
                        printCustom("$nama_toko\n$str1\n$str2\n$no_tlp_toko", 0, 1)

                    } else {
                        printCustom("$nama_toko\n$email_toko\n$no_tlp_toko", 0, 1)
                    }
                }

                // A single-day range prints one date, and a longer range prints the start and end
                // dates.
                var date_period = ""
                if(filterDateStart == filterDateEnd){
                    date_period = "Tanggal " + filterDateStart
                }else{
                    date_period = "Tanggal " + filterDateStart + " - " + filterDateEnd
                }

                printCustom("--------------------------------", 0, 1)
                printCustom("Laporan Penjualan", 0, 1)
                printCustom(date_period, 0, 1)
                if(idFilterUser != 0){
                    printCustom(nameUser, 0, 1)
                }

                printCustom("--------------------------------", 0, 1)
                // Each item takes two lines: first its name padded to the line width, then the
                // quantity on the left and the subtotal on the right. toInt truncates, so a
                // quantity of 2.5 prints as 2.
                for(i in listSummaryReport){
                    printCustom(leftRightAlign(i.nama_item, ""), 0, 1)

                    var qty = i.qty.toInt().toString()
                    printCustom(leftRightAlign(qty, "Rp " + currencyFormat.format(i.subtotal)), 0, 1)
                }

                printCustom(" ", 0, 1)
                printCustom(leftRightAlign("Jumlah Item", jumlahItem), 0, 1)
                printCustom(leftRightAlign("Grand Total", "Rp " + currencyFormat.format(grandTotal)), 0, 1)

                printCustom("--------------------------------", 0, 1)
                printCustom("Powered by shop.example", 0, 1)
                printCustom("\n", 0, 1)

            } catch (e: IOException) {
                e.printStackTrace()
                mProgressDialog!!.dismiss()
                activity!!.runOnUiThread { Toast.makeText(activity, "Cetak Laporan Gagal", Toast.LENGTH_SHORT).show() }
            }
        }

        activity!!.runOnUiThread {
            mProgressDialog!!.dismiss()
        }
    }

    //HEADER PRINTER
    fun mergeBitmapsHeaderSmall(logo: Bitmap, qrcode: Bitmap): Bitmap {
        // Builds a 375 by 125 header. The QR background is drawn unscaled at the top left, and the
        // logo, scaled to 125 by 125, is centred horizontally: centreX is (375 - 125) / 2 = 125
        // and centreY is (125 - 125) / 2 = 0, so the logo spans x 125 to 250 at full height.
        val combined = Bitmap.createBitmap(375, 125, qrcode.config)
        val canvas = Canvas(combined)
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        canvas.drawBitmap(qrcode, Matrix(), null)

        val resizeLogo = Bitmap.createScaledBitmap(logo, 125, 125, true)

        val centreX = (canvasWidth - resizeLogo.width) / 2
        val centreY = (resizeLogo.height - canvasHeight) / 2
        canvas.drawBitmap(resizeLogo, centreX.toFloat(), centreY.toFloat(), null)

        return combined
    }

    private fun leftRightAlign(str1: String, str2: String): String {
        var ans = str1 + str2
        if (ans.length < paperSize) {
            val n = paperSize - (str1.length + str2.length)
            ans = str1 + String(CharArray(n)).replace("\u0000", " ") + str2
        }
        return ans
    }

    /**
     * Converts the bitmap with Utils.decodeBitmap, writes the centre alignment command and then
     * the image. A null bitmap or any exception is only logged, so printing goes on with the text
     * lines.
     */
    fun printPhoto(bmp: Bitmap?) {
        try {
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
     * Writes a print mode command and then the image bytes. An IOException is printed and
     * swallowed here, unlike in printCustom.
     */
    private fun printImage(msg: ByteArray) {
        try {
            val FONT_REGULER = byteArrayOf(27, 33, 0x03)
            outputStream!!.write(FONT_REGULER)

            outputStream!!.write(msg)

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes one line: an optional mode command chosen by size 0 to 3, an optional alignment
     * chosen by align 0 to 2, then the text as UTF-8 bytes and a line feed. Any other value skips
     * its command and leaves the printer's previous setting in place. Every call in this class
     * passes size 0 and align 1.
     */
    private fun printCustom(msg: String, size: Int, align: Int) {
        //Print config "mode"
        val small = byteArrayOf(0x1B, 0x21, 0x03)  // 0- normal size text
        val medium = byteArrayOf(0x1B, 0x21, 0x08)  // 1- only bold text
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
                0 ->
                    //left align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_LEFT)
                1 ->
                    //center align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
                2 ->
                    //right align
                    outputStream!!.write(PrinterCommands.ESC_ALIGN_RIGHT)
            }
            outputStream!!.write(msg.toByteArray())
            outputStream!!.write(PrinterCommands.LF)

        } catch (e: IOException) {
            e.printStackTrace()
            // The rethrow lets printBluetoothUniverisal stop the whole report and show the failure
            // toast at the first failed write.
            throw e
        }

    }

    /**
     * Status callback from the ePOS2 printer. The warnings open dialogs, so they are handed to the
     * UI thread.
     */
    override fun onPtrReceive(printerObj: Printer, code: Int, status: PrinterStatusInfo, printJobId: String?) {
        activity!!.runOnUiThread {
            dispPrinterWarnings(status)
        }
    }

    /**
     * Closes the progress dialog even when the status is null, then shows one dialog for each
     * warning. The message text builds up, so when paper and battery are both low, the second
     * dialog holds both texts.
     */
    private fun dispPrinterWarnings(status: PrinterStatusInfo?) {
        mProgressDialog!!.dismiss()

        var warningsMsg = ""

        if (status == null) {
            return
        }

        if (status.paper == Printer.PAPER_NEAR_END) {
            warningsMsg += getString(R.string.handlingmsg_warn_receipt_near_end)
            showAlertDialog(warningsMsg)
        }

        if (status.batteryLevel == Printer.BATTERY_LEVEL_1) {
            warningsMsg += getString(R.string.handlingmsg_warn_battery_near_end)
            showAlertDialog(warningsMsg)
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, closing the progress dialog first so the two never
     * stay on screen together.
     */
    private fun showAlertDialog(message: String) {
        mProgressDialog!!.dismiss()

        val alt_bld = AlertDialog.Builder(activity)
        alt_bld.setCancelable(false)
        alt_bld.setMessage(message)
        alt_bld.setPositiveButton("OK", ReportSalesFragmentShowAlertDialogClosure)
        val alert = alt_bld.create()
        alert.show()
    }

    /**
     * Returns true when writing to external storage is already allowed. Otherwise it starts the
     * permission request, whose answer arrives in onRequestPermissionsResult, and returns false.
     */
    private fun checkStoragePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
            } else {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
            }
            return false
        } else {
            return true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_STORAGE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // An interrupted request comes back with no results and is not a denial.
                    if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        Toast.makeText(activity, "Izin penyimpanan internal tidak diberikan", Toast.LENGTH_LONG).show()
                    }
                }
                return
            }
        }
    }

    /**
     * Receives the result of a Star send. Success closes the progress dialog. Every other result
     * is mapped to a message shown in a CommonAlertDialogFragment tagged "CommResultDialog". No
     * case in onDialogResult matches that tag, so pressing OK does nothing further.
     */
    private val mCallback = object : Communication.SendCallback {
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

            if (communicateResult != Communication.Result.Success) {
                val errorFragment = CommonAlertDialogFragment.newInstance("CommResultDialog")
                errorFragment.setTitle("Communication Result")
                errorFragment.setMessage(msg)
                errorFragment.setPositiveButton("OK")
                errorFragment.show(childFragmentManager)
            }
        }
    }

    /**
     * A negative button on any dialog cancels printing and closes the progress dialog. A positive
     * result is acted on only for the paper size dialog opened in ShowPaperSizeDialog.
     */
    override fun onDialogResult(tag: String?, data: Intent) {
        if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
            mProgressDialog!!.dismiss()
            return
        }

        when (tag) {
            "PrinterPaperSizeSelectDialog" -> {
                // When the extras are missing, the values fall back to three-inch paper and
                // English.
                val size = data.getIntExtra("bundle_key_paper_size", PrinterSetting.PAPER_SIZE_THREE_INCH)
                val lang = data.getIntExtra("bundle_key_language", PrinterSetting.LANGUAGE_ENGLISH)
                loadStore(lang, size)
            }
        }
    }

    /**
     * Either asks for a paper size through a dialog, whose answer comes back in onDialogResult, or
     * prints straight away with a three-inch size fixed by the emulation.
     */
    private fun ShowPaperSizeDialog() {
        val setting = PrinterSetting(activity!!)
        val emulation = setting.emulation

        // The dialog path is taken only for emulations other than EscPos and StarDotImpact when
        // the language constant is non-zero. Otherwise printing uses language 0.
        if (emulation != StarIoExt.Emulation.EscPos && emulation != StarIoExt.Emulation.StarDotImpact && PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH != 0 ) {
            val dialogFragment = PaperSizeSelectDialogFragment.newInstance("PrinterPaperSizeSelectDialog", 0)
            dialogFragment.show(childFragmentManager)

        } else {
            val size: Int
            when (emulation) {
                StarIoExt.Emulation.EscPos -> size = PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH
                StarIoExt.Emulation.StarDotImpact -> size = PrinterSetting.PAPER_SIZE_DOT_THREE_INCH
                else -> size = PrinterSetting.PAPER_SIZE_THREE_INCH
            }

            printStar(0, size)
        }
    }

    /**
     * Forwards the chosen language and size to printStar. The paperSize parameter here and in
     * printStar shadows the field, so the 32-character Bluetooth width does not change.
     */
    private fun loadStore(language: Int, paperSize: Int) {
        PrinterSetting(activity!!)

        printStar(language, paperSize)
    }

    /**
     * Builds the Star receipt from the current report state, renders it as text or raster data
     * depending on the emulation, and sends it to the configured port.
     */
    private fun printStar(language: Int, paperSize: Int) {
        val generator: ByteArray
        val setting = PrinterSetting(activity!!)

        var date_period = ""
        if(filterDateStart == filterDateEnd){
            date_period = "Tanggal " + filterDateStart
        }else{
            date_period = "Tanggal " + filterDateStart + " - " + filterDateEnd
        }

        val emulation = setting.emulation
        // Arguments in order: language and size, logo, store email, name and phone, period, user
        // name, user id as text, item count and formatted grand total. After these come fixed
        // empty, null and 2 values, then the summary list. The !! on the store fields throws if a
        // preference came back null.
        val receipt = ILocalizeReceipts.createLocalizeReceipts(
                language, paperSize,
                logo_struk,
                email_toko!!,
                nama_toko!!,
                no_tlp_toko!!,
                date_period,
                nameUser,
                idFilterUser.toString(),
                jumlahItem,
                "Rp "+currencyFormat.format(grandTotal),
                "",
                null,
                null,
                2,
                listSummaryReport,
                null)
        // Only the graphics-only emulation gets raster data
        if (emulation != StarIoExt.Emulation.StarGraphic) {
            generator = PrinterFunctions.createTextReceiptData(emulation, receipt, false)

        } else {
            generator = PrinterFunctions.createRasterReceiptData(emulation, receipt, resources)
        }

        // Port name and settings come from the Star settings. The send reports its outcome through
        // mCallback.
        val portName = setting.portName
        val portSettings = setting.portSettings
        Communication.sendCommands(this, generator, portName!!, portSettings!!, 10000, activity!!, mCallback)
        // The progress dialog closes as soon as sendCommands returns. mCallback also closes it on
        // success.
        mProgressDialog!!.dismiss()
    }

    /**
     * Stops the shared queue and drops it, so no further report or user request is sent from this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        reportQueue?.stop()
        reportQueue = null
    }

    /**
     * Runs on every stop, not only when the fragment is removed. It closes the Bluetooth socket,
     * so the next Bluetooth print connects again. It calls the two truncate methods of
     * TransaksiDBHelper and removes the payment method and discount keys from shared preferences.
     */
    override fun onStop() {
        super.onStop()
        try {
            flushData()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()

        val preferences = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, 0)
        val editor = preferences.edit()
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

}
