/*
 * Runs the printer settings screen, which shows the saved printer and prints a test receipt on
 * whichever kind is configured: Star, Epson ePOS2 or a raw Bluetooth serial printer, checked in
 * that order. The test button picks the branch. The Star path may ask for paper size through a
 * dialog that returns via onDialogResult, then hands a built receipt to Communication with
 * mCallback. The Epson path queues commands on mPrinter, sends them, and releases them later in
 * onPtrReceive. The raw path connects an RFCOMM socket on a worker thread, then writes ESC bytes
 * from the UI thread through printMini and printCustom. mProgressDialog is shown on click and must
 * be dismissed by every branch.
 */
package com.zalririx.iposlite

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.model.RiwayatDetailModel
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
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener
import com.google.gson.Gson
import com.starmicronics.starioextension.StarIoExt

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

class PrinterSettingActivity : AppCompatActivity(), CommonAlertDialogFragment.Callback,
	ReceiveListener {
	
	lateinit var list: List<ItemList>
	lateinit var adapter: ItemStarListAdapter
	/**
	 * Built once in onCreate and read by addPrinterInfo on every resume; the test button builds
	 * fresh copies so it reads the current saved values.
	 */
	private lateinit var printerStar: PrinterSetting
	private lateinit var printerEpson: PrinterEpsonSetting
	private lateinit var printerBtUniversal: PrinterMiniSetting
	private lateinit var logo_struk: Bitmap
	/**
	 * Non-null only between initializeObject and finalizeObject; every Epson helper returns early
	 * when it is null.
	 */
	private var mPrinter: Printer? = null
	/**
	 * Both lists hold the same single sample item, added in onCreate, and feed the Star test
	 * receipt.
	 */
	private var listpesanan: ArrayList<RiwayatDetailModel>? = null
	private var listpembayaran: ArrayList<RiwayatDetailModel>? = null
	var mBluetoothAdapter: BluetoothAdapter? = null
	/**
	 * Set only by the connect thread in readFromSharedPrefs after connect() succeeds; printMini
	 * uses a null value to decide whether to open DeviceList instead of printing.
	 */
	var mbtSocket: BluetoothSocket? = null
	private var btDevices: BluetoothDevice? = null
	private var outputStream: OutputStream? = null
	private val TAG = PrinterSettingFragment::class.java.simpleName
	var mProgressDialog: ProgressDialog? = null
	/**
	 * Request code matched again in onRequestPermissionsResult.
	 */
	private val MY_PERMISSIONS_REQUEST_LOCATION = 99
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_printer_setting)
		
		// Non-cancellable, so each print branch must dismiss it itself, on success or on error.
		mProgressDialog = ProgressDialog(this)
		mProgressDialog!!.setMessage("Communicating...")
		mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
		mProgressDialog!!.setCancelable(false)
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
		printerStar = PrinterSetting(this)
		printerEpson = PrinterEpsonSetting(this)
		printerBtUniversal = PrinterMiniSetting(this)
		
		logo_struk = BitmapFactory.decodeResource(resources, R.drawable.logo_receipt)
		
		val b = findViewById<Button>(R.id.searchPrinter)
		val bp = findViewById<Button>(R.id.testPrinter)
		
		listpesanan = ArrayList<RiwayatDetailModel>()
		listpembayaran = ArrayList<RiwayatDetailModel>()
		val item = RiwayatDetailModel(
			null, null,
			null, "Test Item", "10", 1, 0, "Test Pembayaran",
			"10", "pesanan"
		)
		listpesanan!!.add(item)
		listpembayaran!!.add(item)
		
		b.setOnClickListener {
			val h = Intent(this, PrinterSearchActivity::class.java)
			startActivity(h)
			
		}
		bp.setOnClickListener {
			
			mProgressDialog!!.show()
			
			val printerStar = PrinterSetting(this)
			val printerEpson = PrinterEpsonSetting(this)
			val printerBtUniversal = PrinterMiniSetting(this)
			val namaStar = printerStar.modelName
			val namaEpson = printerEpson.target
			val namaUni = printerBtUniversal.target
			
			// Counts a printer as configured only when its saved name or target is longer than one
			// character; for example, three empty strings show the "no printer" alert and stop
			// here.
			if (namaStar!!.length <= 1 && namaEpson!!.length <= 1 && namaUni!!.length <= 1) {
				mProgressDialog!!.dismiss()
				alertDialog("Tidak ada printer yang terhubung")
				return@setOnClickListener
			}
			
			// Star wins over Epson, and Epson over the raw Bluetooth printer, when more than one
			// flag is set.
			if (printerStar.star!!) {
				ShowPaperSizeDialog()
			} else if (printerEpson.epson) {
				if (isBluetoothEnabled())
					printEpson()
				else
					alertDialogTurnOnBluetooth()
			} else {
				//Raw bt Printer
				if (isBluetoothEnabled())
					readFromSharedPrefs()
				else
					alertDialogTurnOnBluetooth()
			}
			
		}
		
	}
	
	override fun onResume() {
		super.onResume()
		// Called on every resume so a printer chosen in PrinterSearchActivity shows as soon as the
		// user returns.
		addPrinterInfo()
		if (Build.VERSION.SDK_INT >= 23) {
			// The returned flag is ignored; the call only triggers the runtime request when the
			// permission is missing.
			checkLocationPermission()
		}
	}
	
	private fun alertDialog(msg: String) {
		val alertDialog = AlertDialog.Builder(this)
		alertDialog.setCancelable(false)
		alertDialog.setMessage(msg)
		alertDialog.setPositiveButton("Tutup") { dialog, _ -> dialog.dismiss() }
		val ad = alertDialog.create()
		ad.show()
	}
	
	
	private fun isBluetoothEnabled(): Boolean {
		val btAdapter = BluetoothAdapter.getDefaultAdapter()
		return btAdapter.isEnabled
	}
	
	private fun alertDialogTurnOnBluetooth() {
		// Called after the progress dialog has been shown by the test button, so it closes it
		// before showing the alert.
		mProgressDialog!!.dismiss()
		val alertDialog = AlertDialog.Builder(this)
		alertDialog.setCancelable(false)
		alertDialog.setMessage("Harap nyalakan bluetooth terlebih dahulu")
		alertDialog.setPositiveButton("Tutup") { dialog, _ -> dialog.dismiss() }
		val ad = alertDialog.create()
		ad.show()
		
	}
	
	override fun onDialogResult(tag: String?, data: Intent) {
		
		// A negative-button result is ignored, so cancelling the paper-size dialog prints nothing.
		if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
			return
		}
		
		// The paper-size tag starts printing; closing "CommResultDialog" restarts this activity.
		when (tag) {
			"CommResultDialog" -> {
				val i = Intent(this, PrinterSettingActivity::class.java)
				i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
				startActivity(i)
			}
			"PrinterPaperSizeSelectDialog" -> {
				// Falls back to three-inch paper and English when the extras are absent.
				val paperSize = data.getIntExtra(
					"bundle_key_paper_size",
					PrinterSetting.PAPER_SIZE_THREE_INCH
				)
				val language = data.getIntExtra(
					"bundle_key_language",
					PrinterSetting.LANGUAGE_ENGLISH
				)
				loadStore(language, paperSize)
			}
		}
	}
	
	private fun loadStore(language: Int, paperSize: Int) {
		
		printStar(language, paperSize)
		
	}
	
	private fun addPrinterInfo() {
		
		val printerName = findViewById<TextView>(R.id.printerNameSave)
		val interFace = findViewById<TextView>(R.id.printerPortSave)
		// Runs in onResume, after onCreate has set printerStar, so the lateinit fields are ready.
		if (printerStar.star!!) {
			
			val modelName = printerStar.modelName
			// An empty model name means no Star printer is saved, and both labels show the literal
			// text "null".
			if (modelName!!.isEmpty()) {
				printerName.text = "null"
				interFace.text = "null"
			} else {
				val portName = printerStar.portName
				val macAddress = printerStar.macAddress
				// Ethernet and Bluetooth ports show as "port (mac)" when a MAC is saved and as the
				// bare port otherwise; other port types never show the MAC.
				if (portName!!.startsWith(PrinterSetting.IF_TYPE_ETHERNET)) {
					printerName.text = modelName
					if (macAddress!!.isEmpty()) {
						interFace.text = portName
					} else {
						interFace.text = "${portName} (${macAddress})"
					}
				} else if (portName.startsWith(PrinterSetting.IF_TYPE_BLUETOOTH)) {
					printerName.text = modelName
					if (macAddress!!.isEmpty()) {
						interFace.text = portName
					} else {
						interFace.text = "${portName} (${macAddress})"
					}
				} else {
					printerName.text = modelName
					interFace.text = portName
				}
				
				
			}
		} else if (printerEpson.epson) {
			printerName.text = printerEpson.printname
			interFace.text = printerEpson.target
			
		} else {
			printerName.text = printerBtUniversal.model
			interFace.text = printerBtUniversal.target
		}
		
		
	}
	
	private fun ShowPaperSizeDialog() {
		val setting = PrinterSetting(this)
		val emulation = setting.emulation
		// Dismissed before either branch, because printing goes on through Communication or
		// through the dialog result.
		mProgressDialog!!.dismiss()
		// These emulations skip the dialog with language 0; for example, EscPos prints straight
		// away with PAPER_SIZE_ESCPOS_THREE_INCH.
		if (emulation == StarIoExt.Emulation.EscPos
			|| emulation == StarIoExt.Emulation.StarDotImpact
			|| PrinterSetting.LANGUAGE_CJK_UNIFIED_IDEOGRAPH == 0
		) {
			printStar(
				0, when {
					emulation == StarIoExt.Emulation.EscPos -> PrinterSetting.PAPER_SIZE_ESCPOS_THREE_INCH
					emulation == StarIoExt.Emulation.StarDotImpact -> PrinterSetting.PAPER_SIZE_DOT_THREE_INCH
					else -> PrinterSetting.PAPER_SIZE_THREE_INCH
				}
			)
		} else {
			
			val dialog =
				PaperSizeSelectDialogFragment.newInstance("PrinterPaperSizeSelectDialog", 0)
			dialog.show(supportFragmentManager)
			
		}
	}
	
	private fun printEpson() {
		// Each stage returns false after showing its own error; buffered commands are released
		// through finalizeObject. On success the printer stays connected until onPtrReceive calls
		// disconnectPrinter.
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
		mProgressDialog!!.dismiss()
	}
	
	private fun printStar(language: Int, paperSize: Int) {
		
		val setting = PrinterSetting(this)
		val emulation = setting.emulation
		val receipts: ILocalizeReceipts
		
		// Builds a sample receipt with fixed header values and the one-item lists from onCreate.
		receipts = ILocalizeReceipts.createLocalizeReceipts(
			language,
			paperSize,
			logo_struk,
			"Test Print",
			"TEST PRINT STAR",
			"08xxxxxxxxxx",
			"0000-00-00 00:00:00",
			"amdin",
			"000",
			"sukses",
			"0",
			"0",
			listpesanan!!,
			listpembayaran!!,
			1,
			null,
			null
		)
		
		
		// Only StarGraphic makes both flags false and takes the raster builder; EscPos and
		// EscPosMobile clear only bitmapFlag and, like every other emulation, get text data.
		val graphicsFlag = emulation != StarIoExt.Emulation.StarGraphic
		val bitmapFlag = emulation != StarIoExt.Emulation.StarGraphic
				&& emulation != StarIoExt.Emulation.EscPos
				&& emulation != StarIoExt.Emulation.EscPosMobile
		
		val builder = if (!graphicsFlag && !bitmapFlag) {
			PrinterFunctions.createRasterReceiptData(
				emulation,
				receipts,
				resources
			)
		} else {
			PrinterFunctions.createTextReceiptData(emulation, receipts, false)
		}
		
		val portName = setting.portName!!
		val portSettings = setting.portSettings!!
		// The result comes back through mCallback.
		Communication.sendCommands(
			this,
			builder,
			portName,
			portSettings,
			10000,
			this,
			mCallback
		)
		
	}
	
	private val mCallback = object : Communication.SendCallback {
		override fun onStatus(result: Boolean, communicateResult: Communication.Result) {
			
			// Maps each failure result to a message; results not listed fall to the unknown-error
			// text.
			val msg = when (communicateResult) {
				Communication.Result.Success -> "Success!"
				Communication.Result.ErrorOpenPort -> "Fail to openPort (your transaction already saved)"
				Communication.Result.ErrorBeginCheckedBlock -> "Printer is offline (your transaction already saved)"
				Communication.Result.ErrorEndCheckedBlock -> "Printer is offline (your transaction already saved)"
				Communication.Result.ErrorReadPort -> "Read port error (your transaction already saved)"
				Communication.Result.ErrorWritePort -> "Write port error (your transaction already saved)"
				else -> "Unknown error (your transaction already saved)"
			}
			
			// Success shows nothing. Any failure shows the dialog; closing it restarts this activity
			// with NEW_TASK and CLEAR_TASK through onDialogResult.
			if (communicateResult != Communication.Result.Success) {
				val dialog = CommonAlertDialogFragment.newInstance(
					"CommResultDialog"
				)
				dialog.setTitle("Communication Result")
				dialog.setMessage(msg)
				dialog.setPositiveButton("OK")
				dialog.show(supportFragmentManager)
			}
		}
	}
	
	private fun initializeObject(): Boolean {
		try {
			val printer = PrinterEpsonSetting(this)
			// Model and language come from the saved Epson settings; a constructor exception is
			// shown and leaves mPrinter unchanged.
			mPrinter = Printer(
				printer.model,
				printer.lang,
				this
			)
		} catch (e: Exception) {
			ShowMsg.showException(e, "Printer", this)
			return false
		}
		
		// Registers this activity so the SDK reports the send result through onPtrReceive.
		mPrinter!!.setReceiveEventListener(this)
		
		return true
	}
	
	private fun printData(): Boolean {
		if (mPrinter == null) {
			return false
		}
		
		if (!connectPrinter()) {
			return false
		}
		
		// Status is read after connecting; warnings are shown even when printing then goes ahead.
		val status = mPrinter!!.status
		
		dispPrinterWarnings(status)
		
		// On a non-printable status it disconnects and swallows disconnect errors, so the status
		// message is the one the user sees.
		if (!isPrintable(status)) {
			ShowMsg.showMsg(makeErrorMessage(status), this)
			try {
				mPrinter!!.disconnect()
			} catch (e: Exception) {
				// Do nothing
			}
			return false
		}
		try {
			// Sends the queued commands; completion is reported asynchronously to onPtrReceive.
			mPrinter!!.sendData(Printer.PARAM_DEFAULT)
		} catch (e: Exception) {
			ShowMsg.showException(e, "sendData", this)
			try {
				mPrinter!!.disconnect()
			} catch (e1: Exception) {
				// Do nothing
			}
			return false
		}
		
		return true
	}
	
	private fun finalizeObject() {
		if (mPrinter == null) {
			return
		}
		
		// Drops queued commands and detaches the listener before clearing the field, so the next
		// print starts from a new Printer.
		mPrinter!!.clearCommandBuffer()
		
		mPrinter!!.setReceiveEventListener(null)
		
		mPrinter = null
	}
	
	private fun connectPrinter(): Boolean {
		var isBeginTransaction = false
		
		if (mPrinter == null) {
			return false
		}
		
		try {
			val printerType = PrinterEpsonSetting(this)
			// Connects to the saved Epson target string.
			mPrinter!!.connect(printerType.target, Printer.PARAM_DEFAULT)
		} catch (e: Exception) {
			ShowMsg.showException(e, "connect", this)
			return false
		}
		
		try {
			// The transaction begun here is closed by endTransaction in disconnectPrinter.
			mPrinter!!.beginTransaction()
			isBeginTransaction = true
		} catch (e: Exception) {
			ShowMsg.showException(e, "beginTransaction", this)
		}
		
		// When beginTransaction failed, the connection is closed at once.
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
	
	fun dispPrinterWarnings(status: PrinterStatusInfo?) {
		
		// Warnings build up in one string, so when paper is near its end and the battery is at
		// level 1, the second dialog shows both texts.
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
	
	fun makeErrorMessage(status: PrinterStatusInfo): String {
		// Appends one text for each failing condition in a fixed order and returns an empty string
		// when none applies.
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
		// Mechanical and autocutter errors share the same two texts.
		if (status.errorStatus == Printer.MECHANICAL_ERR || status.errorStatus == Printer.AUTOCUTTER_ERR) {
			msg += getString(R.string.handlingmsg_err_autocutter)
			msg += getString(R.string.handlingmsg_err_need_recover)
		}
		if (status.errorStatus == Printer.UNRECOVER_ERR) {
			msg += getString(R.string.handlingmsg_err_unrecover)
		}
		// The overheat and wrong-paper texts are checked only when the error status is
		// AUTORECOVER_ERR.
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
	
	private fun isPrintable(status: PrinterStatusInfo?): Boolean {
		// A null status, a lost connection or an offline printer all count as not printable;
		// everything else, such as near-end paper, still prints.
		if (status == null) {
			return false
		}
		
		if (status.connection == Printer.FALSE) {
			return false
		} else if (status.online == Printer.FALSE) {
			return false
		}
		
		return true
	}
	
	
	/**
	 * Runs on a worker thread from onPtrReceive, so exceptions are shown through runOnUiThread.
	 */
	fun disconnectPrinter() {
		if (mPrinter == null) {
			return
		}
		
		try {
			// Ends the transaction before disconnecting, and tries to disconnect even if ending
			// fails.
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
		
		// Always runs last, so mPrinter is null after a print whatever the outcome.
		finalizeObject()
	}
	
	private fun createReceiptData(): Boolean {
		// Holds the name of the current SDK call, so the error message names the call that threw.
		var method = ""
		val bitmapLogo = BitmapFactory.decodeResource(resources, R.drawable.checked_icon)
		val textData = StringBuilder()
		
		if (mPrinter == null) {
			return false
		}
		
		// Only queues commands into the printer's buffer; nothing reaches the device until
		// printData calls sendData.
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
			// Empties the builder after its contents have been queued.
			textData.delete(0, textData.length)
			
			method = "addCut"
			mPrinter!!.addCut(Printer.CUT_FEED)
		} catch (e: Exception) {
			ShowMsg.showException(e, method, this)
			return false
		}
		
		return true
	}
	
	private fun showAlertDialog(msg: String) {
		val alertDialog = AlertDialog.Builder(this)
		alertDialog.setCancelable(false)
		alertDialog.setMessage(msg)
		alertDialog.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
		val ad = alertDialog.create()
		ad.show()
	}
	
	override fun onPtrReceive(
		printerObj: Printer,
		code: Int,
		status: PrinterStatusInfo,
		printJobId: String?
	) {
		runOnUiThread {
			// A non-success code shows the status errors before the warnings are displayed.
			if (code != Epos2CallbackCode.CODE_SUCCESS) {
				ShowMsg.showMsg(makeErrorMessage(status), this)
			}
			dispPrinterWarnings(status)
			// disconnecting blocks, so it runs off the UI thread
			Thread(Runnable { disconnectPrinter() }).start()
		}
	}
	
	private fun flushData() {
		try {
			// Closes any socket left from an earlier attempt and stops discovery before a new
			// connection is opened.
			if (mbtSocket != null) {
				mbtSocket!!.close()
				mbtSocket = null
			}
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter!!.cancelDiscovery()
			}
		} catch (e: Exception) {
			// Errors are only logged, so a failed close never stops the new connection attempt.
			Log.e(TAG, e.message)
		}
	}
	
	fun printMini() {
		// With no connected socket it opens DeviceList for a result and prints nothing this time.
		if (mbtSocket == null) {
			mProgressDialog!!.dismiss()
			val BTIntent = Intent(this, DeviceList::class.java)
			startActivityForResult(
				BTIntent,
				DeviceList.REQUEST_CONNECT_BT
			)
		} else {
			var stream: OutputStream? = null
			try {
				stream = mbtSocket!!.outputStream
				
			} catch (e1: IOException) {
				e1.printStackTrace()
			}
			outputStream = stream
			
			try {
				try {
					// Pauses one second on the calling thread before writing.
					Thread.sleep(1000)
				} catch (e: InterruptedException) {
					e.printStackTrace()
				}
				outputStream = mbtSocket!!.outputStream
				// Writes this mode sequence before the lines; each printCustom call then sets its
				// own mode and alignment.
				val printformat = byteArrayOf(0x1b, 0x21, 0x03)
				outputStream!!.write(printformat)
				// Every line uses size 1 and align 1, so it is written as the bold bytes, then
				// ESC_ALIGN_CENTER, then the text, then LF.
				printCustom("TEST PRINT", 1, 1)
				printCustom("--------------------------------", 1, 1)
				printCustom("TEST PRINT", 1, 1)
				printCustom("TEST PRINT", 1, 1)
				printCustom("TEST PRINT", 1, 1)
				printCustom("--------------------------------", 1, 1)
				printCustom("Powered by ipos.id", 1, 1)
				printCustom("\n\n", 1, 1)
				outputStream!!.flush()
				
			} catch (e: IOException) {
				e.printStackTrace()
				ShowMsg.showException(e, "write", this)
			}
			mProgressDialog!!.dismiss()
			
		}
		// Dismisses again through the UI thread; it covers the DeviceList branch and any
		// IOException path.
		runOnUiThread(Runnable {
			
			mProgressDialog!!.dismiss()
		})
	}
	
	private fun printCustom(msg: String, size: Int, align: Int) {
		//Print config "mode"
		val small = byteArrayOf(0x1B, 0x21, 0x03) // 0- normal size text
		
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
				0 ->             //left align
					outputStream!!.write(PrinterCommands.ESC_ALIGN_LEFT)
				1 ->                     //center align
					outputStream!!.write(PrinterCommands.ESC_ALIGN_CENTER)
				2 ->                     //right align
					outputStream!!.write(PrinterCommands.ESC_ALIGN_RIGHT)
			}
			
			// Text bytes come from Kotlin's default UTF-8 encoding.
			outputStream!!.write(msg.toByteArray())
			outputStream!!.write(PrinterCommands.LF)
		} catch (e: IOException) {
			e.printStackTrace()
			throw e
		}
		
	}
	
	fun readFromSharedPrefs() {
		// Clears the previous socket first, so mbtSocket is null until the new connect succeeds.
		flushData()
		var prefs = getSharedPreferences("savebtdevice", MODE_PRIVATE)
		val gson = Gson()
		// Decodes the saved device JSON into btDevices; a missing key gives a null json string.
		val json = prefs.getString("btdevice", null)
		btDevices = gson.fromJson<BluetoothDevice>(json, BluetoothDevice::class.java)
		val printBT = PrinterMiniSetting(this)
		
		Thread(Runnable {
			// Runs off the UI thread because connect() blocks; the device is looked up by the
			// saved target address.
			val mBTDevice = mBluetoothAdapter!!.getRemoteDevice(printBT.target)
			// standard serial port profile UUID
			val mBTSocket =
				mBTDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
			
			// blocking call, interrupted on close()
			var socketValid = false
			try {
				mBTSocket.connect()
				socketValid = true
			} catch (e: IOException) {
				try {
					mBTSocket.close()
				} catch (e2: IOException) {
				}
			}
			
			// if connect() is successful, do stuff with socket
			if (socketValid) {
				// The socket is published before printMini runs, so printMini takes its printing
				// branch.
				mbtSocket = mBTSocket
				runOnUiThread(Runnable {
					printMini()
				})
				
				
			} else {
				runOnUiThread(socketErrorRunnable)
				
			}
		}).start()
		
	}
	
	/**
	 * Runs on the UI thread after a failed connect, closing the progress dialog and restarting
	 * Bluetooth discovery.
	 */
	val socketErrorRunnable = Runnable {
		mProgressDialog!!.dismiss()
		Toast.makeText(applicationContext, "Tidak dapat terhubung ke printer", Toast.LENGTH_SHORT)
			.show()
		mBluetoothAdapter!!.startDiscovery()
	}
	
	private fun checkLocationPermission(): Boolean {
		// ContextCompat.checkSelfPermission --> checks whether the permission is granted
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.ACCESS_COARSE_LOCATION
			) != PackageManager.PERMISSION_GRANTED
		) { // not granted
			// Both branches make the same request; the method returns false whenever the
			// permission is not yet granted, and the outcome arrives in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.ACCESS_COARSE_LOCATION
				)
			) {
				ActivityCompat.requestPermissions(
					this,
					arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
					MY_PERMISSIONS_REQUEST_LOCATION
				)
				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
					MY_PERMISSIONS_REQUEST_LOCATION
				)
				
			}
			return false
		} else {
			return true
		}
		
	}
	
	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		when (requestCode) {
			MY_PERMISSIONS_REQUEST_LOCATION -> {
				// If request is cancelled, the result arrays are empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// A denial, or a cancelled request with an empty array, shows a toast and
					// opens MainActivity in a new task.
					if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(
							applicationContext,
							"Izin tidak diberikan",
							Toast.LENGTH_LONG
						).show()
						val j = Intent(applicationContext, MainActivity::class.java)
						j.flags = Intent.FLAG_ACTIVITY_NEW_TASK
						startActivity(j)
						
					}
				}
				return
			}
			
		}
	}
	
	override fun onDestroy() {
		flushData()
		super.onDestroy()
	}
	
	override fun onBackPressed() {
		// The base call finishes this activity; afterwards PembayaranSuksesActivity is started,
		// and FLAG_ACTIVITY_NO_HISTORY keeps it out of the back stack once the user leaves it.
		super.onBackPressed()
		val h = Intent(this, PembayaranSuksesActivity::class.java)
		h.flags =
			Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
		startActivity(h)
	}
	
	
}
