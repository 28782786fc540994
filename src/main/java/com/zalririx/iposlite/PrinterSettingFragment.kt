/*
 * Runs the printer settings screen: it shows the saved printer and runs a test print on whichever
 * of three printer kinds is set up. The test button picks the path in this order: a Star printer,
 * then an Epson printer, then a generic Bluetooth thermal printer. The Star path builds a
 * localized receipt and hands the bytes to Communication.sendCommands, with mCallback reporting
 * the result. The Epson path goes initializeObject, createReceiptData, printData and
 * finalizeObject, sharing one mPrinter object, and completion comes back through onPtrReceive. The
 * generic path writes raw command bytes to mbtSocket's output stream. All three paths must dismiss
 * the shared non-cancelable mProgressDialog.
 */
package com.zalririx.iposlite

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.printer.CommonAlertDialogFragment
import com.zalririx.iposlite.printer.Communication
import com.zalririx.iposlite.printer.ILocalizeReceipts
import com.zalririx.iposlite.printer.ItemList
import com.zalririx.iposlite.printer.ItemStarListAdapter
import com.zalririx.iposlite.printer.PaperSizeSelectDialogFragment
import com.zalririx.iposlite.printer.PrinterCommands
import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterFunctions
import com.zalririx.iposlite.printer.PrinterSetting
import com.zalririx.iposlite.printer.ShowMsg
import com.zalririx.iposlite.model.RiwayatDetailModel
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.google.gson.Gson
import com.starmicronics.starioextension.StarIoExt

import java.io.IOException
import java.io.OutputStream

/**
 * Acts as the Callback of CommonAlertDialogFragment so the paper size dialog's choice comes back
 * through onDialogResult. It is also the Epson ReceiveListener, so print job results reach
 * onPtrReceive.
 */
class PrinterSettingFragment : Fragment(), CommonAlertDialogFragment.Callback, ReceiveListener {

    /**
     * These three are set in onCreateView and read by addPrinterInfo from onResume, which runs
     * after onCreateView, so they are initialized by the time they are used.
     */
    private lateinit var printerStar: PrinterSetting
    private lateinit var printerEpson: PrinterEpsonSetting
    private lateinit var printerBtUniversal: PrinterMiniSetting
    /**
     * Decoded once in onCreateView and passed to every Star test receipt.
     */
    private lateinit var logo_struk: Bitmap
    private val TAG = PrinterSettingFragment::class.java.simpleName
    /**
     * Both lists get the same single test row in onCreateView, and printStar forces them non-null.
     */
    private var listpesanan: ArrayList<RiwayatDetailModel>? = null
    private var listpembayaran: ArrayList<RiwayatDetailModel>? = null

    //Printer Universal
    internal var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * printMini treats null as not connected and opens DeviceList instead of printing. flushData
     * and onDestroy close the socket and reset it to null.
     */
    var mbtSocket: BluetoothSocket? = null
    private var btDevices: BluetoothDevice? = null
    lateinit var list: List<ItemList>
    lateinit var adapter: ItemStarListAdapter
    /**
     * Taken from mbtSocket in printMini and written by printCustom, which assumes it is non-null.
     */
    private var outputStream: OutputStream? = null


    //Location permision
    private val MY_PERMISSIONS_REQUEST_LOCATION = 99

    //Printer Epson Setting
    private var mPrinter: Printer? = null

    //dialog
    var mProgressDialog: ProgressDialog? = null

    /**
     * Builds the spinner, the Bluetooth adapter, the three settings objects, the logo and the test
     * rows before it wires the buttons, because the click handlers use all of them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_printer_setting, container, false)

        //dialog
        mProgressDialog = ProgressDialog(activity).apply {
            setMessage("Communicating...")
            setProgressStyle(ProgressDialog.STYLE_SPINNER)
            setCancelable(false)
        }

        //Printer Universal
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        //printer star setting
        printerStar = PrinterSetting(activity!!)

        //Printer Epson setting
        printerEpson = PrinterEpsonSetting(activity!!)

        //Printer Bluetooth minithermal
        printerBtUniversal = PrinterMiniSetting(activity!!)

        var drawable = BitmapFactory.decodeResource(resources, R.drawable.logo_receipt)
        logo_struk = drawable

        val searchPrinter = rootView.findViewById(R.id.searchPrinter) as Button
        val testPrint = rootView.findViewById(R.id.testPrinter) as Button


        //item detail
        listpesanan = ArrayList()
        listpembayaran = ArrayList()

        // One test row, added to both lists, so the Star receipt has exactly one order line and
        // one payment line.
        val pretestdetail = RiwayatDetailModel(
            null, null, null, "Test Item", "10", 1, 0,
            "Test Pembayaran", "10", "pesanan"
        )

        listpesanan!!.add(pretestdetail)
        listpembayaran!!.add(pretestdetail)

        // Opens the printer search screen. onResume then refreshes the saved printer labels when
        // the user returns.
        searchPrinter.setOnClickListener {
            val searchIntent = Intent(activity, PrinterSearchActivity::class.java)
            startActivity(searchIntent)
        }

        // New settings objects are read at click time, so a printer chosen just before is picked
        // up rather than the values cached in onCreateView.
        testPrint.setOnClickListener {
            mProgressDialog!!.show()
            val printerStar = PrinterSetting(activity!!)
            val printerEpson = PrinterEpsonSetting(activity!!)
            val printerUniversal = PrinterMiniSetting(activity!!)

            val namePrinterStar = printerStar.modelName
            val namePrinterEpson = printerEpson.target
            val namePrinterUniversal = printerUniversal.target

            // Shows the no-printer alert only when all three stored names are empty or one
            // character long. If any one name is longer, the chain goes on to the flags. For
            // example, with an empty Star model and empty Epson target but a long universal
            // target, with neither flag set, the generic Bluetooth path runs.
            if (namePrinterStar!!.length <= 1 && namePrinterEpson!!.length <= 1 && namePrinterUniversal!!.length <= 1) {
                mProgressDialog!!.dismiss()
                alertDialog("Tidak ada printer yang terhubung")
            } else if (printerStar.star!!) {
                ShowPaperSizeDialog()
            } else if (printerEpson.epson) {
                // The Epson and generic paths both need the adapter enabled. Otherwise
                // alertDialogTurnOnBluetooth shows a prompt and dismisses the spinner.
                if (isBluetoothEnabled() == true) {
                    printEpson()
                } else {
                    alertDialogTurnOnBluetooth()
                }
            } else {
                if (isBluetoothEnabled() == true) {
                    readFromSharedPrefs()
                } else {
                    alertDialogTurnOnBluetooth()
                }
            }
        }

        return rootView
    }

    /**
     * Shows a modal message that can only be closed by its button. It does not dismiss the
     * spinner, so callers do that first.
     */
    private fun alertDialog(Msg: String) {
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setCancelable(false)
        alertDialog.setMessage(Msg)
        alertDialog.setPositiveButton("Tutup", PrinterSettingFragmentAlertDialogClosure)
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Queries a fresh default adapter instead of the mBluetoothAdapter field.
     */
    private fun isBluetoothEnabled(): Boolean {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return mBluetoothAdapter.isEnabled
    }

    /**
     * Dismisses the spinner that the test button showed, because this ends the test attempt.
     */
    private fun alertDialogTurnOnBluetooth() {
        mProgressDialog!!.dismiss()
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setCancelable(false)
        alertDialog.setMessage("Harap nyalakan bluetooth terlebih dahulu")
        alertDialog.setPositiveButton("Tutup", PrinterSettingFragmentAlertDialogTurnOnBluetoothClosure)
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * A result carrying the negative label means the user cancelled, and nothing prints. Only the
     * paper size dialog's tag is handled, and missing extras fall back to English and a three-inch
     * paper size.
     */
    override fun onDialogResult(tag: String?, data: Intent) {
        if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
            return
        }

        if (tag == null)
            return

        when (tag) {
            "PrinterPaperSizeSelectDialog" -> {
                loadStore(
                    data.getIntExtra("bundle_key_language", PrinterSetting.LANGUAGE_ENGLISH),
                    data.getIntExtra(
                        "bundle_key_paper_size",
                        PrinterSetting.PAPER_SIZE_THREE_INCH
                    )
                )
            }
        }

    }

    /**
     * Forwards the chosen language and paper size straight to printStar.
     */
    private fun loadStore(language: Int, paperSize: Int) {
        printStar(language, paperSize)
    }

    /**
     * Fills the two labels from the saved settings, using the same priority as the test button:
     * the Star flag, then the Epson flag, then the generic printer.
     */
    private fun addPrinterInfo(v: View) {
        val printerNameSave = v.findViewById(R.id.printerNameSave) as TextView
        val printerPortSave = v.findViewById(R.id.printerPortSave) as TextView

        if (printerStar.star!!) {
            //Printer Star
            val modelName = printerStar.modelName
            // An empty Star model shows the literal text "null" in both labels. A non-empty model
            // is taken to mean portName is set, because of the forced unwrap below.
            if (modelName!!.isEmpty()) {
                printerNameSave.text = "null"
                printerPortSave.text = "null"
            } else {
                val portName = printerStar.portName
                val macAddress = printerStar.macAddress
                // For Ethernet and Bluetooth ports a known MAC is appended in parentheses. For
                // example, port P with MAC M shows as "P (M)", and an empty MAC shows just P.
                // Other port types never show the MAC.
                if (portName!!.startsWith(PrinterSetting.IF_TYPE_ETHERNET)) {
                    printerNameSave.text = modelName
                    if (macAddress!!.isEmpty()) {
                        printerPortSave.text = portName
                    } else {
                        printerPortSave.text = "$portName ($macAddress)"
                    }
                } else if (portName.startsWith(PrinterSetting.IF_TYPE_BLUETOOTH)) {
                    printerNameSave.text = modelName
                    if (macAddress!!.isEmpty()) {
                        printerPortSave.text = portName
                    } else {
                        printerPortSave.text = "$portName ($macAddress)"
                    }
                } else {
                    printerNameSave.text = modelName
                    printerPortSave.text = portName
                }
            }
        } else if (printerEpson.epson) {
            //Printer Epson
            val modelName = printerEpson.printname
            val portName = printerEpson.target

            printerNameSave.text = modelName
            printerPortSave.text = portName

        } else {
            //Printer Universal
            val modelName = printerBtUniversal.model
            val portName = printerBtUniversal.target

            printerNameSave.text = modelName
            printerPortSave.text = portName
        }
    }

    /**
     * Dismisses the spinner before anything else, so the Star send that follows runs without it.
     */
    private fun ShowPaperSizeDialog() {

        val emulation = PrinterSetting(activity!!).emulation

        val hasPrompt: Boolean
        var paperSize: Int = 0

        mProgressDialog!!.dismiss()

        // Only emulations other than ESC/POS and dot impact let the user pick a paper size
        hasPrompt = emulation != StarIoExt.Emulation.EscPos
                && emulation != StarIoExt.Emulation.StarDotImpact
                && PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH != 0

        // With no prompt, the paper size follows the emulation: the ESC/POS three-inch size for
        // EscPos, the dot three-inch size for StarDotImpact, and the plain three-inch size for the
        // rest. Printing then starts at once with language 0.
        if (!hasPrompt) {
            if (emulation == StarIoExt.Emulation.EscPos) {
                paperSize = PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH
            } else if (emulation == StarIoExt.Emulation.StarDotImpact) {
                paperSize = PrinterSetting.PAPER_SIZE_DOT_THREE_INCH
            } else {
                paperSize = PrinterSetting.PAPER_SIZE_THREE_INCH
            }

            printStar(0, paperSize)
        } else {
            // With a prompt, paperSize is still 0 when passed as the preset. The choice comes back
            // through onDialogResult under this same tag, then goes to loadStore and printStar.
            PaperSizeSelectDialogFragment.newInstance(
                "PrinterPaperSizeSelectDialog",
                paperSize
            ).show(childFragmentManager)
        }
    }

    /**
     * Each step needs the one before it. finalizeObject runs only after a failure past
     * initialization, clearing the buffered commands and dropping the object. On success mPrinter
     * and its listener are kept, because the job result arrives later through onPtrReceive.
     */
    private fun printEpson() {
        if (!initializeObject()) {
            mProgressDialog!!.dismiss()
            return
        }

        if (!createReceiptData()) {
            finalizeObject()
            mProgressDialog!!.dismiss()
            return
        }

        if (!printData()) {
            finalizeObject()
            mProgressDialog!!.dismiss()
            return
        }

        // The spinner is dismissed here on success, and on each failure branch above.
        mProgressDialog!!.dismiss()
    }


    /**
     * Builds a test receipt with fixed placeholder text and picks how to encode it from the stored
     * emulation.
     */
    private fun printStar(language: Int, paperSize: Int) {
        val printerManager = PrinterSetting(activity!!)
        val emulation = printerManager.emulation

        val receipts = ILocalizeReceipts.createLocalizeReceipts(
            language, paperSize, logo_struk,
            "Test Print", "TEST PRINT STAR",
            "08xxxxxxxxxx", "0000-00-00 00:00:00",
            "amdin", "000",
            "sukses", "0",
            "0", listpesanan!!,
            listpembayaran!!, 1, null,
            null
        )

        // The raster branch needs both flags. Only StarGraphic makes hasPrinter false, and
        // StarGraphic also sets mergeRasterImage, so only StarGraphic gets raster data. For
        // example, EscPos gives hasPrinter true and falls through to text data.
        val hasPrinter: Boolean
        val mergeRasterImage: Boolean
        hasPrinter = emulation != StarIoExt.Emulation.StarGraphic
        mergeRasterImage = emulation == StarIoExt.Emulation.StarGraphic
                || emulation == StarIoExt.Emulation.EscPos || emulation == StarIoExt.Emulation.EscPosMobile

        val commands: ByteArray
        if (!hasPrinter && mergeRasterImage) {
            commands = PrinterFunctions.createRasterReceiptData(emulation, receipts, resources)
        } else {
            commands = PrinterFunctions.createTextReceiptData(emulation, receipts, false)
        }

        // Port name and settings are forced non-null, so a Star printer needs both saved.
        // mCallback receives the outcome.
        val portName = printerManager.portName!!
        val portSettings = printerManager.portSettings!!
        val timeout = 10000
        Communication.sendCommands(this, commands, portName, portSettings, timeout, activity!!, mCallback)
    }


    /**
     * Maps each Communication.Result to a message. A success shows nothing.
     */
    private val mCallback = object : Communication.SendCallback {
        override fun onStatus(result: Boolean, communicateResult: Communication.Result) {

            val title: String
            val message: String
            title = "Communication Result"

            when (communicateResult) {
                Communication.Result.Success -> message = "Success!"
                Communication.Result.ErrorOpenPort -> message = "Fail to openPort (your transaction already saved)"
                Communication.Result.ErrorBeginCheckedBlock -> message =
                        "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorEndCheckedBlock -> message =
                        "Printer is offline (your transaction already saved)"
                Communication.Result.ErrorReadPort -> message = "Read port error (your transaction already saved)"
                Communication.Result.ErrorWritePort -> message = "Write port error (your transaction already saved)"
                else -> message = "Unknown error (your transaction already saved)"
            }

            // A failure shows the message dialog and then starts MainActivity with NEW_TASK and
            // CLEAR_TASK, which replaces the activities in the current task.
            if (communicateResult != Communication.Result.Success ) {
                val dialogFragment = CommonAlertDialogFragment.newInstance("CommResultDialog")
                with(dialogFragment) {
                    setTitle(title)
                    setMessage(message)
                    setPositiveButton("OK")
                    show(this@PrinterSettingFragment.childFragmentManager)
                }
                val homeIntent = Intent(activity, MainActivity::class.java)
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(homeIntent)
            }


        }
    }


    /**
     * Creates the Epson object from the stored model and language. Any constructor exception is
     * shown and reported as false, which printEpson treats as the end of the attempt.
     */
    private fun initializeObject(): Boolean {
        try {
            val printerManager = PrinterEpsonSetting(activity!!)
            mPrinter = Printer(printerManager.model, printerManager.lang, activity!!)
        } catch (e: Exception) {
            ShowMsg.showException(e, "Printer", activity!!)
            return false
        }

        // Registers this fragment so that onPtrReceive gets the outcome of sendData.
        mPrinter!!.setReceiveEventListener(this)

        return true
    }

    /**
     * Connects, reads the status and sends the buffered commands. Warnings are only shown and
     * never block printing. If the printer is not printable or sendData throws, the error is shown
     * and the printer is disconnected. Disconnect exceptions are ignored because false is already
     * being returned.
     */
    private fun printData(): Boolean {
        if (mPrinter == null) {
            return false
        }

        if (!connectPrinter()) {
            return false
        }

        // Read after connectPrinter, so it describes the printer that was just connected.
        val status = mPrinter!!.status

        dispPrinterWarnings(status)

        if (!isPrintable(status)) {
            ShowMsg.showMsg(makeErrorMessage(status), activity!!)
            try {
                mPrinter!!.disconnect()
            } catch (e: Exception) {
                // Do nothing
            }

            return false
        }

        try {
            mPrinter!!.sendData(Printer.PARAM_DEFAULT)
        } catch (e: Exception) {
            ShowMsg.showException(e, "sendData", activity!!)
            try {
                mPrinter!!.disconnect()
            } catch (e1: Exception) {
                // Do nothing
            }

            return false
        }

        return true
    }

    /**
     * Safe to call when nothing exists. After this call a new print needs initializeObject again.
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
     * Connects to the stored target and opens a transaction. If beginTransaction fails, the
     * connection is closed again, so a false result never leaves the printer connected. A
     * successful transaction is closed by endTransaction in disconnectPrinter.
     */
    private fun connectPrinter(): Boolean {
        var isBeginTransaction = false

        if (mPrinter == null) {
            return false
        }

        try {
            val printerManager = PrinterEpsonSetting(activity!!)
            mPrinter!!.connect(
                printerManager.target,
                Printer.PARAM_DEFAULT
            )
        } catch (e: Exception) {
            ShowMsg.showException(e, "connect", activity!!)
            return false
        }

        try {
            mPrinter!!.beginTransaction()
            isBeginTransaction = true
        } catch (e: Exception) {
            ShowMsg.showException(e, "beginTransaction", activity!!)
        }

        if (!isBeginTransaction) {
            try {
                mPrinter!!.disconnect()
            } catch (e: Epos2Exception) {
                // Do nothing
                return false
            }
            return false
        }

        return true
    }

    /**
     * Messages accumulate in one string, so a later dialog repeats the earlier text. For example,
     * with paper near end and battery level 1, two dialogs open, and the second shows both
     * warnings.
     */
    internal fun dispPrinterWarnings(status: PrinterStatusInfo?) {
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
        return

    }

    /**
     * Appends one resource text per matching condition in a fixed order and returns an empty
     * string if none match. For example, an offline printer with the cover open gives the offline
     * text followed by the cover-open text. A mechanical or autocutter error adds two texts.
     */
    internal fun makeErrorMessage(status: PrinterStatusInfo): String {
        var errMsg = ""

        if (status.online == Printer.FALSE) {
            errMsg += getString(R.string.handlingmsg_err_offline)
        }

        if (status.connection == Printer.FALSE) {
            errMsg += getString(R.string.handlingmsg_err_no_response)
        }

        if (status.coverOpen == Printer.TRUE) {
            errMsg += getString(R.string.handlingmsg_err_cover_open)
        }

        if (status.paper == Printer.PAPER_EMPTY) {
            errMsg += getString(R.string.handlingmsg_err_receipt_end)
        }

        if (status.paperFeed == Printer.TRUE || status.panelSwitch == Printer.SWITCH_ON) {
            errMsg += getString(R.string.handlingmsg_err_paper_feed)
        }

        if (status.errorStatus == Printer.MECHANICAL_ERR || status.errorStatus == Printer.AUTOCUTTER_ERR) {
            errMsg += getString(R.string.handlingmsg_err_autocutter)
            errMsg += getString(R.string.handlingmsg_err_need_recover)
        }

        if (status.errorStatus == Printer.UNRECOVER_ERR) {
            errMsg += getString(R.string.handlingmsg_err_unrecover)
        }

        if (status.errorStatus == Printer.AUTORECOVER_ERR) {
            if (status.autoRecoverError == Printer.HEAD_OVERHEAT) {
                errMsg += getString(R.string.handlingmsg_err_overheat)
                errMsg += getString(R.string.handlingmsg_err_head)
            }
            if (status.autoRecoverError == Printer.MOTOR_OVERHEAT) {
                errMsg += getString(R.string.handlingmsg_err_overheat)
                errMsg += getString(R.string.handlingmsg_err_motor)
            }

            if (status.autoRecoverError == Printer.BATTERY_OVERHEAT) {
                errMsg += getString(R.string.handlingmsg_err_overheat)
                errMsg += getString(R.string.handlingmsg_err_battery)
            }

            if (status.autoRecoverError == Printer.WRONG_PAPER) {
                errMsg += getString(R.string.handlingmsg_err_wrong_paper)
            }
        }

        if (status.batteryLevel == Printer.BATTERY_LEVEL_0) {
            errMsg += getString(R.string.handlingmsg_err_battery_real_end)
        }

        return errMsg


    }

    /**
     * A null status is not printable. Otherwise the printer is printable only when connection and
     * online are both not FALSE, and paper or cover states do not count here.
     */
    private fun isPrintable(status: PrinterStatusInfo?): Boolean {
        if (status == null) {
            return false
        }

        return if (status.connection == Printer.FALSE) {
            false
        } else status.online != Printer.FALSE

    }

    /**
     * Ends the transaction before disconnecting, and each step runs even if the one before it
     * threw. Errors are posted to the UI thread, so this can be called from a background thread.
     * Ends with finalizeObject.
     */
    internal fun disconnectPrinter() {
        if (mPrinter == null) {
            return
        }

        try {
            mPrinter!!.endTransaction()
        } catch (e: Exception) {
            activity!!.runOnUiThread(Runnable {
                ShowMsg.showException(e, "endTransaction", activity!!.getApplicationContext())
            })
        }

        try {
            mPrinter!!.disconnect()
        } catch (e: Exception) {
            activity!!.runOnUiThread(Runnable {
                ShowMsg.showException(e, "disconnect", activity!!.getApplicationContext())
            })
        }

        finalizeObject()
    }

    /**
     * Only fills the Epson command buffer, and nothing reaches the printer until sendData. method
     * records the call that was running, so an exception message names it.
     */
    private fun createReceiptData(): Boolean {
        var method = ""
        val logoData = BitmapFactory.decodeResource(resources, R.drawable.checked_icon)
        val textData = StringBuilder()

        if (mPrinter == null) {
            return false
        }

        try {
            method = "addTextAlign"
            mPrinter!!.addTextAlign(Printer.ALIGN_CENTER)

            textData.append("TEST PRINT EPSON\n")
            textData.append("--------------------------------------\n")
            textData.append("Test Print\n")
            textData.append("Test Print\n")
            textData.append("Test Print\n")
            textData.append("--------------------------------------\n")
            textData.append("\n")

            method = "addText"
            mPrinter!!.addText(textData.toString())
            // Cleared after addText so the builder holds no stale text if more is appended.
            textData.delete(0, textData.length)

            method = "addCut"
            // CUT_FEED feeds the paper before cutting, so the last line is not cut off.
            mPrinter!!.addCut(Printer.CUT_FEED)
        } catch (e: Exception) {
            ShowMsg.showException(e, method, activity!!)
            return false
        }

        return true
    }


    /**
     * Used by dispPrinterWarnings, and each call opens a separate modal dialog.
     */
    private fun showAlertDialog(arg_status: String) {
        val alertDialog = AlertDialog.Builder(activity!!)
        alertDialog.setCancelable(false)
        alertDialog.setMessage(arg_status)
        alertDialog.setPositiveButton("OK", PrinterSettingFragmentShowAlertDialogClosure)
        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Called by the Epson SDK when a job finishes. Its work is moved to the UI thread along with
     * the result code and status.
     */
    override fun onPtrReceive(
        printerObj: Printer,
        code: Int,
        status: PrinterStatusInfo,
        printJobId: String?
    ) {
        activity!!.runOnUiThread(PrinterSettingFragmentOnPtrReceiveClosure(this, code, status))

    }

    /**
     * Dismisses the spinner, tells the user the connection failed, and restarts discovery on the
     * adapter field.
     */
    internal val socketErrorRunnable = Runnable {
        mProgressDialog!!.dismiss()
        Toast.makeText(context, "Tidak dapat terhubung ke printer", Toast.LENGTH_SHORT).show()
        mBluetoothAdapter!!.startDiscovery()
    }

    /**
     * Closing the socket and resetting it to null makes printMini treat the printer as not
     * connected until a new socket is set. Errors are only logged.
     */
    private fun flushData() {
        try {
            if (mbtSocket != null) {
                mbtSocket!!.close()
                mbtSocket = null
            }
            if (mBluetoothAdapter != null)
                mBluetoothAdapter!!.cancelDiscovery()
        } catch (x: Exception) {
            Log.e(TAG, x.message)
        }
    }

    /**
     * Closes any old socket first. It then restores the saved BluetoothDevice from JSON in the
     * savebtdevice preferences, and Gson returns null when no JSON is stored.
     */
    fun readFromSharedPrefs() {
        flushData()
        val shared = context!!.getSharedPreferences("savebtdevice", Context.MODE_PRIVATE)
        val gson = Gson()
        val json = shared.getString("btdevice", null)
        btDevices = gson.fromJson(json, BluetoothDevice::class.java)
        val printerUniversal = PrinterMiniSetting(context!!)
        // The closure runs on a new thread, so this method returns without waiting for it.
        Thread(PrinterSettingFragmentReadFromSharedPrefsConnectThreadClosure(this, printerUniversal)).start()
    }


    /**
     * With no socket, it dismisses the spinner and opens DeviceList for a result. Otherwise it
     * waits one second, writes a mode prefix and a fixed set of centered lines, then flushes. An
     * IOException from any write stops the rest and shows a toast on the UI thread.
     */
    fun printMini() {
        if (mbtSocket == null) {
            mProgressDialog!!.dismiss()
            startActivityForResult(Intent(context, DeviceList::class.java), DeviceList.REQUEST_CONNECT_BT)
        } else {
            try {
                outputStream = mbtSocket!!.outputStream
            } catch (e: IOException) {
                e.printStackTrace()
                outputStream = null
            }
            try {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                // The stream is fetched again here, so a failure in the first fetch above does not
                // stop this attempt.
                outputStream = mbtSocket!!.outputStream
                // Same three bytes as the small mode in printCustom, written once before the
                // lines.
                var printformat = byteArrayOf(0x1B, 0x21, 0x03)
                outputStream!!.write(printformat)

                printCustom("TEST PRINT", 1, 1)
                printCustom("--------------------------------", 1, 1)
                printCustom("TEST PRINT", 1, 1)
                printCustom("TEST PRINT", 1, 1)
                printCustom("TEST PRINT", 1, 1)
                printCustom("--------------------------------", 1, 1)
                printCustom("Powered by shopapp.example", 1, 1)
                printCustom("\n\n", 1, 1)
                outputStream!!.flush()

            } catch (e: IOException) {
                e.printStackTrace()
                activity!!.runOnUiThread {
                    Toast.makeText(context, "Gagal mencetak", Toast.LENGTH_SHORT).show()
                }
            }

            mProgressDialog!!.dismiss()
        }
        // Dismissal is posted to the UI thread, so this method can run from a background thread.
        activity!!.runOnUiThread { mProgressDialog!!.dismiss() }
    }

    /**
     * Each line is written as a mode sequence, an alignment command, the UTF-8 text and a line
     * feed. A size outside 0 to 3 or an align outside 0 to 2 skips that command and keeps the
     * previous mode. For example, ("TEST PRINT", 1, 1) writes medium, center align, the text and
     * LF.
     */
    private fun printCustom(msg: String, size: Int, align: Int) {
        //Print config "mode"
        val small = byteArrayOf(0x1B, 0x21, 0x03)  // 0- normal size text
        val medium = byteArrayOf(0x1B, 0x21, 0x08)  // 1- only bold text
        val large = byteArrayOf(0x1B, 0x21, 0x20) // 2- bold with medium text
        val extraLarge = byteArrayOf(0x1B, 0x21, 0x10) // 3- bold with large text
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
            outputStream!!.write(msg.toByteArray(Charsets.UTF_8))
            outputStream!!.write(PrinterCommands.LF)
        } catch (e: IOException) {
            e.printStackTrace()
            // Rethrown so printMini stops at the first failed write and shows its toast.
            throw e
        }

    }

    /**
     * Returns true only if the permission is already granted. Otherwise both branches send the
     * same request and return false, and the answer arrives in onRequestPermissionsResult.
     */
    private fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {

                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )


                // MY_PERMISSIONS_REQUEST_LOCATION is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
            return false
        } else {
            return true
        }
    }

    /**
     * Only the location request is handled. On API 23 and above, a denied first result shows a
     * toast and starts MainActivity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                        // permission denied, go back to the main screen
                        Toast.makeText(context, "Izin tidak diberikan", Toast.LENGTH_LONG).show()
                        val closeApps = Intent(context, MainActivity::class.java)
                        closeApps.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(closeApps)
                    }
                    return
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Filled on every resume, so a printer saved in PrinterSearchActivity shows on return.
        addPrinterInfo(view!!)

        // Runtime permissions exist only from API 23, so older devices skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission()
        }

    }

    /**
     * Runs whenever the fragment stops, for example when the search screen covers it. It empties
     * the temporary transaction and payment method tables and removes the payment method and
     * discount keys from the shared preferences.
     */
    override fun onStop() {
        super.onStop()
        TransaksiDBHelper(context).truncateTransaksiTemp()
        TransaksiDBHelper(context).truncateMetodePembayaranTemp()
        val editor = context!!.getSharedPreferences(AppURLs.NAMA_SHARED_PREF, Context.MODE_PRIVATE).edit()
        editor.remove(AppURLs.METODE_PEMBAYARAN).commit()
        editor.remove(AppURLs.JUMLAH_DISKON).commit()
        editor.apply()
    }

    /**
     * Closes any open Bluetooth socket and ignores close errors. Resetting to null keeps the
     * closed socket from being used again.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            mbtSocket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mbtSocket = null
    }
}
