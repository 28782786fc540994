/*
 * Lets the user choose a receipt printer and saves its connection settings. onCreate sets up two
 * lists: one of StarIO search results shown through ItemStarListAdapter, and one of ePOS2 devices
 * held as name/target maps in a SimpleAdapter. It then opens a printer-type chooser. Choosing a
 * Star row starts a chain of dialog fragments whose results all come back through onDialogResult.
 * Each step fills one or more of the m-prefixed fields until registerPrinter writes them all with
 * PrinterSetting. An Epson row is saved at once through PrinterEpsonSetting, and the Bluetooth
 * choice hands off to DeviceList. Every finished path ends in onBackPressed.
 */
package com.zalririx.iposlite

import android.Manifest
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import com.zalririx.iposlite.printer.CommonAlertDialogFragment
import com.zalririx.iposlite.printer.DrawerOpenActiveSelectDialogFragment
import com.zalririx.iposlite.printer.ImgInfo
import com.zalririx.iposlite.printer.ItemList
import com.zalririx.iposlite.printer.ItemStarListAdapter
import com.zalririx.iposlite.printer.ModelCapability
import com.zalririx.iposlite.printer.ModelConfirmDialogFragment
import com.zalririx.iposlite.printer.ModelSelectDialogFragment
import com.zalririx.iposlite.printer.PortNameDialogFragment
import com.zalririx.iposlite.printer.PortSettingsDialogFragment
import com.zalririx.iposlite.printer.PrinterEpsonSetting
import com.zalririx.iposlite.printer.PrinterSetting
import com.zalririx.iposlite.printer.ShowMsg
import com.zalririx.iposlite.printer.TextInfo
import com.epson.epos2.Epos2Exception
import com.epson.epos2.discovery.Discovery
import com.epson.epos2.discovery.DiscoveryListener
import com.epson.epos2.discovery.FilterOption
import com.starmicronics.stario.PortInfo
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.starioextension.StarIoExt

import java.util.ArrayList
import java.util.HashMap

class PrinterSearchActivity : AppCompatActivity(), CommonAlertDialogFragment.Callback {
    /**
     * Tags that identify each dialog fragment; onDialogResult compares the returned tag against
     * these strings to decide which step of the setup chain just finished.
     */
    private val INTERFACE_SELECT_DIALOG = "InterfaceSelectDialog"
    private val MODEL_CONFIRM_DIALOG = "ModelConfirmDialog"
    private val MODEL_SELECT_DIALOG_0 = "ModelSelectDialog0"
    private val MODEL_SELECT_DIALOG_1 = "ModelSelectDialog1"
    private val DRAWER_OPEN_ACTIVE_SELECT_DIALOG = "DrawerOpenSelectDialog"
    private val PORT_NAME_INPUT_DIALOG = "PortNameInputDialog"
    private val PORT_SETTINGS_INPUT_DIALOG = "PortSettingsInputDialog"

    /**
     * One spinner is shared by all SearchTasks. The first task to finish dismisses it, and later
     * tasks still append their rows afterwards.
     */
    var mProgressDialog: ProgressDialog? = null
    /**
     * Each Epson row is a map with keys "PrinterName" and "Target", the same keys the
     * SimpleAdapter binds to its two text views.
     */
    var mPrinterList: ArrayList<HashMap<String, String>>? = null
    var mPrinterListAdapter: SimpleAdapter? = null
    /**
     * list and mPrinterListStar point to the same ArrayList (set in onCreate). Clearing
     * mPrinterListStar and notifying adapter therefore empties the visible Star list.
     */
    lateinit var list: List<ItemList>
    lateinit var adapter: ItemStarListAdapter
    private var mPrinterListStar: ArrayList<ItemList>? = null
    private var mListView: ListView? = null
    private var mListViewEpson: ListView? = null

    /**
     * Values gathered for the selected Star printer, either from a clicked row or from the manual
     * dialogs. registerPrinter reads them with !! and needs them set by then.
     */
    private var mPortName: String? = null
    private var mMacAddress: String? = null
    private var mModelName: String? = null

    private var mEmulation: StarIoExt.Emulation? = null
    private var mPortSettings: String? = null
    private var mDrawerOpenStatus: Boolean? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var btsocket: BluetoothSocket? = null
    private var mContext: Context? = null
    private var btDevices: BluetoothDevice? = null
    private var mbtSocket: BluetoothSocket? = null
    private val MY_PERMISSIONS_REQUEST_LOCATION = 99
    private var mFilterOption: FilterOption? = null

    /**
     * Set by the printer-type chooser: true after STAR, false once the Bluetooth device list has
     * been launched.
     */
    private var isStar: Boolean =true

    /**
     * When this activity is the root of its task, there is nothing beneath it to return to. It
     * therefore starts MainActivity with menuFragment set to "Printer", using CLEAR_TOP, NEW_TASK
     * and NO_HISTORY, and then finishes. Otherwise the normal back behaviour applies.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            val i = Intent(this, MainActivity::class.java)
            i.putExtra("menuFragment", "Printer")
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(i)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_search)
        mProgressDialog = ProgressDialog(this@PrinterSearchActivity)
        mProgressDialog!!.setMessage("Communicating...")
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        supportActionBar!!.setTitle("Search Printer")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        mPrinterList = ArrayList()
        // Binds the "PrinterName" and "Target" map entries to the model-name and port-name views
        // of the same row layout the Star list uses.
        mPrinterListAdapter = SimpleAdapter(this@PrinterSearchActivity,
                mPrinterList,
                R.layout.item_list_device_search,
                arrayOf("PrinterName", "Target"),
                intArrayOf(R.id.modelNameTextView, R.id.portNameTextView))
        // Discovery filter limited to printers, with the name filter option set.
        mFilterOption = FilterOption()
        mFilterOption!!.deviceType = Discovery.TYPE_PRINTER
        mFilterOption!!.epsonFilter = Discovery.FILTER_NAME

        mPrinterListStar = ArrayList()
        list = mPrinterListStar!!
        adapter = ItemStarListAdapter(this@PrinterSearchActivity, list)

        mListView = findViewById(R.id.listDeviceSearch)
        mListViewEpson = findViewById(R.id.listDeviceEpson)
        mListView!!.adapter = adapter
        mListViewEpson!!.adapter = mPrinterListAdapter

        // A Star row click marks the row as checked and copies its text fields into mModelName,
        // mPortName and mMacAddress by view id. It then asks the user to confirm the recognised
        // model, or to pick one when the displayed name is not recognised.
        mListView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            //Get selected row
            switchSelectedRow(position)

            val modelNameText = view.findViewById<TextView>(R.id.modelNameTextView).text.toString()
            // Looks the model up from the displayed name; ModelCapability.NONE is the value the
            // branch below treats as unrecognised.
            val selectedModel = ModelCapability.getModel(modelNameText)

            val selectedItemList = adapter.getItem(position) as ItemList
            for (itemInfo in selectedItemList.textList) {
                when (itemInfo.textResourceID) {
                    R.id.modelNameTextView -> {
                        mModelName = itemInfo.text
                    }
                    R.id.portNameTextView -> {
                        mPortName = itemInfo.text
                    }
                    R.id.macAddressTextView -> {
                        mMacAddress = itemInfo.text
                        // addItem shows the MAC wrapped in parentheses, so they are stripped
                        // before saving. For example, "(12:34)" becomes "12:34", and a value
                        // without both brackets is kept as is.
                        if ((mMacAddress as String).startsWith("(") && (mMacAddress as String).endsWith(")")) {
                            mMacAddress = (mMacAddress as String).substring(1, (mMacAddress as String).length - 1)
                        }
                    }
                }
            }

            if (selectedModel == ModelCapability.NONE) {
                ModelSelectDialogFragment.newInstance(MODEL_SELECT_DIALOG_0).show(supportFragmentManager)
            } else {
                ModelConfirmDialogFragment.newInstance(MODEL_CONFIRM_DIALOG, selectedModel).show(supportFragmentManager)
            }
        }
        // The Epson row at the clicked position maps directly to the same index in mPrinterList,
        // which is saved straight away without further dialogs.
        mListViewEpson!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            //Get selected row
           registerPrinterEpson(mPrinterList!![position])

        }
        mContext=this@PrinterSearchActivity
        // Called last so that both list views and adapters exist before any chooser option can
        // touch them.
        selectPrinter()
    }

    // Shows the printer type choice; when not in Star mode, Epson discovery is stopped first
    private fun selectPrinter() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Select Printer")
        val listItems = arrayOf<CharSequence>("STAR", "BLUETOOTH")
        builder.setItems(listItems, mOnPrinterClickListener)
        if (!isStar) {
            // Loops on Discovery.stop with no pause for as long as the error status is 6. Any
            // other error shows the exception and returns, so the printer chooser is not shown in
            // that case.
            while (true) {
                try {
                    Discovery.stop()
                    break
                } catch (e: Epos2Exception) {
                    if (e.errorStatus == 6) {
                        // still processing, retry
                    } else {
                        ShowMsg.showException(e, "stop", mContext!!)
                        return
                    }
                }
            }
        }
        builder.show()


    }


    /**
     * Position 0 (STAR) shows the Star list, hides the Epson list, drops old rows and asks for the
     * interface. Position 1 (BLUETOOTH) opens DeviceList if Bluetooth is on; its result arrives in
     * onActivityResult. If Bluetooth is off, an alert is shown instead.
     */
    private val mOnPrinterClickListener = DialogInterface.OnClickListener { di, position ->
        when (position) {
            0 -> {
                isStar = true
                mListView!!.visibility = View.VISIBLE
                mListViewEpson!!.visibility = View.GONE
                mPrinterListStar!!.clear()
                adapter.notifyDataSetChanged()
                    selectInterface()
            }
            1 -> {
                if (isBluetoothEnabled()){
                    // ePOS2 printers are looked for at the same time; they fill the Epson list,
                    // which is what this screen shows when the device list is left without a choice.
                    Discovery.start(this@PrinterSearchActivity, mFilterOption, DiscoveryCallback(this@PrinterSearchActivity))
                    val connectIntent = Intent(this@PrinterSearchActivity, DeviceList::class.java)
                    startActivityForResult(connectIntent, DeviceList.REQUEST_CONNECT_BT)
                    // Set only after the device list has actually been launched, so a refused
                    // Bluetooth choice leaves the earlier mode in place.
                    isStar =false
                }else{
                   alertDialogTurnOnBluetooth()
                }
            }
            else -> {
                selectInterface()
            }
        }
    }

    /**
     * Reports whether the default Bluetooth adapter is switched on.
     */
    private fun isBluetoothEnabled(): Boolean {
        val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        return mBluetoothAdapter.isEnabled
    }

    /**
     * The dialog cannot be cancelled; its only button closes it and leaves this screen through
     * onBackPressed.
     */
    private fun alertDialogTurnOnBluetooth() {
        val dialog: AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("Harap hidupkan bluetooth terlebih dahulu")
        builder.setPositiveButton("Tutup") { dialog1, which ->
            dialog1.dismiss()
            onBackPressed()
        }
        dialog = builder.create()
        dialog.show()
    }

    private fun selectInterface() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Select Interface")
        val listItems = arrayOf<CharSequence>("All", "Manual")
        builder.setItems(listItems, mOnInterfaceClickListener)
        builder.show()
    }

    /**
     * "All" starts one SearchTask per interface type: three searches run at once and each appends
     * its own results. "Manual" begins the typed-in path: port name, then port settings, then
     * model.
     */
    private val mOnInterfaceClickListener = DialogInterface.OnClickListener { di, position ->
        when (position) {
            0 -> {
                for (interfaceType in arrayOf(
                        PrinterSetting.IF_TYPE_ETHERNET,
                        PrinterSetting.IF_TYPE_BLUETOOTH,
                        PrinterSetting.IF_TYPE_USB)) {
                    SearchTask().execute(interfaceType)
                }
                di.dismiss()
                mProgressDialog!!.show()
            }
            1 -> {
                // The manual path has no MAC, so an empty string is stored to satisfy the !! in
                // registerPrinter.
                mMacAddress = ""
                // The port-name dialog is prefilled with the port name already saved in
                // PrinterSetting.
                PortNameDialogFragment.newInstance(PORT_NAME_INPUT_DIALOG, PrinterSetting(applicationContext).portName!!).show(supportFragmentManager)
            }
            else -> Toast.makeText(this@PrinterSearchActivity, "Default", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Turns one StarIO search result into a list row. For Bluetooth, the text after the interface
     * prefix is taken as the model name, and the port name is rebuilt from the prefix plus the
     * MAC. For example, a port name of the prefix followed by "ABC" gives the model "ABC" and the
     * port prefix+MAC.
     */
    private fun addItem(info: PortInfo) {
        val modelName: String
        val portName: String
        val macAddress: String
        if (info.portName.startsWith(PrinterSetting.IF_TYPE_BLUETOOTH)) {
            modelName = info.portName.substring(PrinterSetting.IF_TYPE_BLUETOOTH.length)
            portName = PrinterSetting.IF_TYPE_BLUETOOTH + info.macAddress
            macAddress = info.macAddress
        } else {
            modelName = info.modelName
            portName = info.portName
            macAddress = info.macAddress
        }

        val textList = ArrayList<TextInfo>()
        textList.add(TextInfo(modelName, R.id.modelNameTextView))
        textList.add(TextInfo(portName, R.id.portNameTextView))
        // A MAC is shown only for Ethernet and Bluetooth ports, in parentheses that the row click
        // handler removes again.
        if (info.portName.startsWith(PrinterSetting.IF_TYPE_ETHERNET) || info.portName.startsWith(PrinterSetting.IF_TYPE_BLUETOOTH)) {
            textList.add(TextInfo("($macAddress)", R.id.macAddressTextView))
        }

        val imgList = ArrayList<ImgInfo>()
        // The row whose port name equals the saved one gets the checked icon, so a previously
        // registered printer appears selected when it is found again.
        if (PrinterSetting(this@PrinterSearchActivity).portName == portName) {
            imgList.add(ImgInfo(R.drawable.checked_icon, R.id.checkedIconImageView))
        } else {
            imgList.add(ImgInfo(R.drawable.unchecked_icon, R.id.checkedIconImageView))
        }
        adapter.add(ItemList(R.layout.item_list_device_search, textList, imgList))
    }

    /**
     * Rebuilds every row's image list so that only selectedPosition shows the checked icon. Rows
     * with a null imgList are skipped and keep their images. Removing the item and inserting it at
     * the same index makes the adapter redraw that row.
     */
    private fun switchSelectedRow(selectedPosition: Int) {
        //Switch row images
        for (position in 0 until adapter.count) {
            val itemList = adapter.getItem(position)
            if (itemList!!.imgList == null) {
                continue
            }

            val imgList = ArrayList<ImgInfo>()
            val img = if (position == selectedPosition) R.drawable.checked_icon else R.drawable.unchecked_icon
            imgList.add(ImgInfo(img, R.id.checkedIconImageView))
            itemList.imgList = imgList

            //Refresh list item
            adapter.remove(itemList)
            adapter.insert(itemList, position)
        }
    }


    /**
     * Routes each dialog result by tag. The manual path runs port name, then port settings, then
     * MODEL_SELECT_DIALOG_1. A found row runs MODEL_CONFIRM_DIALOG, or MODEL_SELECT_DIALOG_0 if
     * the user declines. Each chain ends either in the drawer dialog or directly in
     * registerPrinter followed by onBackPressed.
     */
    override fun onDialogResult(tag: String?, data: Intent) {
        if (tag == PORT_NAME_INPUT_DIALOG) {
            val inputTxt = data.getStringExtra("intent_key_port_name")

            // Cancelling either port dialog leaves the screen. Cancelling a model or drawer dialog
            // only returns, keeping the screen open.
            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                onBackPressed()
                return
            }

            // An empty name re-opens the dialog prefilled with the saved port name, not with what
            // was typed.
            if (inputTxt.isEmpty()) {
                Toast.makeText(this@PrinterSearchActivity, "Fill in the port name.", Toast.LENGTH_LONG).show()
                PortNameDialogFragment.newInstance(PORT_NAME_INPUT_DIALOG, PrinterSetting(this@PrinterSearchActivity).portName!!).show(supportFragmentManager)
            } else {
                mPortName = inputTxt
                PortSettingsDialogFragment.newInstance(PORT_SETTINGS_INPUT_DIALOG, PrinterSetting(this@PrinterSearchActivity).portSettings!!).show(supportFragmentManager)
            }

        } else if (tag == PORT_SETTINGS_INPUT_DIALOG) {
            val inputTxt = data.getStringExtra("intent_key_port_settings")

            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                onBackPressed()
                return
            }

            // Port settings are taken exactly as typed, with no check for emptiness.
            mPortSettings = inputTxt

            ModelSelectDialogFragment.newInstance(MODEL_SELECT_DIALOG_1).show(supportFragmentManager)

        } else if (tag == MODEL_CONFIRM_DIALOG) {
            val status = data.hasExtra(CommonAlertDialogFragment.LABEL_POSITIVE)
            // NONE is used when the dialog returns no model.
            val selectedModel = data.getIntExtra("bundle_selected_model", ModelCapability.NONE)

            if (status) {
                mPortSettings = ModelCapability.getPortSettings(selectedModel)
                mEmulation = ModelCapability.getEmulation(selectedModel)

                // Only models with a configurable drawer-open status ask the user; all others
                // register with the status true.
                if (ModelCapability.getDrawerOpenStatus(selectedModel)) {
                    DrawerOpenActiveSelectDialogFragment.newInstance(DRAWER_OPEN_ACTIVE_SELECT_DIALOG).show(supportFragmentManager)
                } else {
                    mDrawerOpenStatus = true
                    registerPrinter()

                    onBackPressed()
                }
            } else {
                // Declining the suggested model lets the user choose another. The port name and
                // MAC from the clicked row are kept.
                ModelSelectDialogFragment.newInstance(MODEL_SELECT_DIALOG_0).show(supportFragmentManager)
            }

        } else if (tag == MODEL_SELECT_DIALOG_0) {
            val selectedModel = data.getIntExtra("bundle_selected_model", ModelCapability.NONE)

            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                return
            }

            // On this path the model name stays as read from the row; only port settings and
            // emulation come from the chosen model.
            mPortSettings = ModelCapability.getPortSettings(selectedModel)
            mEmulation = ModelCapability.getEmulation(selectedModel)

            if (ModelCapability.getDrawerOpenStatus(selectedModel)) {
                DrawerOpenActiveSelectDialogFragment.newInstance(DRAWER_OPEN_ACTIVE_SELECT_DIALOG).show(supportFragmentManager)
            } else {
                mDrawerOpenStatus = true
                registerPrinter()

                onBackPressed()
            }

        } else if (tag == MODEL_SELECT_DIALOG_1) {
            val selectedModel = data.getIntExtra("bundle_selected_model", ModelCapability.NONE)

            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                return
            }

            // On the manual path the model title comes from the selection, while the port settings
            // typed earlier are kept.
            mModelName = ModelCapability.getModelTitle(selectedModel)
            mEmulation = ModelCapability.getEmulation(selectedModel)

            if (ModelCapability.getDrawerOpenStatus(selectedModel)) {
                DrawerOpenActiveSelectDialogFragment.newInstance(DRAWER_OPEN_ACTIVE_SELECT_DIALOG).show(supportFragmentManager)
            } else {
                mDrawerOpenStatus = true
                registerPrinter()

                onBackPressed()
            }

        } else if (tag == DRAWER_OPEN_ACTIVE_SELECT_DIALOG) {
            // The status defaults to false if the dialog returns no value.
            val status = data.getBooleanExtra("bundle_key_drawer_open_status", false)

            if (data.hasExtra(CommonAlertDialogFragment.LABEL_NEGATIVE)) {
                return
            }

            mDrawerOpenStatus = status
            registerPrinter()

            onBackPressed()
        }
    }

    /**
     * Saves the collected Star settings. The model name, port name, MAC, port settings and
     * emulation must all be non-null or the !! throws. The drawer status is passed through even if
     * null.
     */
    private fun registerPrinter() {
        PrinterSetting(this@PrinterSearchActivity).write(
                mModelName!!,
                mPortName!!,
                mMacAddress!!,
                mPortSettings!!,
                mEmulation!!,
                mDrawerOpenStatus)
    }
    /**
     * Saves an Epson row using the code that getPrinterCode derives from the device name, plus the
     * name, the target and 0. A name matching no known model is stored with code -1. The row must
     * contain both "PrinterName" and "Target".
     */
    private fun registerPrinterEpson(printerInfo: HashMap<String, String>) {
        val printerName = printerInfo["PrinterName"]
        val printerCode = printerName?.let { getPrinterCode(it) }
        PrinterEpsonSetting(this@PrinterSearchActivity).write(
                printerCode!!,
                printerInfo["PrinterName"]!!,
                printerInfo["Target"]!!,0)
        onBackPressed()
    }

    /**
     * Searches one interface type for Star printers. A StarIOPortException becomes an empty list,
     * so onPostExecute always has a list to iterate. onPostExecute runs on the main thread, where
     * rows are appended and the shared spinner is dismissed.
     */
    private inner class SearchTask : AsyncTask<String, Void, Void>() {
        private var mPortList: List<PortInfo>? = null

        override fun doInBackground(vararg interfaceType: String): Void? {
            try {
                mPortList = StarIOPort.searchPrinter(interfaceType[0], applicationContext)
            } catch (e: StarIOPortException) {
                mPortList = ArrayList()
            }

            return null
        }

        override fun onPostExecute(unused: Void?) {
            for (portInfo in mPortList!!) {
                addItem(portInfo)
            }

            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }

        }
    }

    /**
     * Ignores the request and result codes: whenever DeviceList.socket holds a socket after any
     * returned activity, this screen is left.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            btsocket = DeviceList.socket
            if (btsocket != null) {
                onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Collects discovered Epson printers into the Epson list
    private val mDiscoveryListener = DiscoveryListener { deviceInfo ->
        runOnUiThread {
            // The work runs inside runOnUiThread because mPrinterList backs mPrinterListAdapter,
            // and the change is announced with notifyDataSetChanged right after adding.
            val item = HashMap<String, String>()
            item["PrinterName"] = deviceInfo.deviceName
            item["Target"] = deviceInfo.target
            mPrinterList!!.add(item)
            mPrinterListAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Matches the lower-cased name against model substrings in order; the first match wins. Longer
     * variants come first: "TM-P60II" also contains "tm-p60", so it is tested earlier to give 4
     * rather than 3, and likewise "tm-t90kp" gives 14 before "tm-t90" gives 13. Anything unmatched
     * gives -1.
     */
    private fun getPrinterCode(printerName: String): Int {
        Log.d("printer", "getPrinterCode: "+printerName.toLowerCase())
        return when {
            printerName.toLowerCase().contains("tm-m10") -> 0
            printerName.toLowerCase().contains("tm-m30") -> 1
            printerName.toLowerCase().contains("tm-p20") -> 2
            printerName.toLowerCase().contains("tm-p60ii") -> 4
            printerName.toLowerCase().contains("tm-p60") -> 3
            printerName.toLowerCase().contains("tm-p80") -> 5
            printerName.toLowerCase().contains("tm-t20") -> 6
            printerName.toLowerCase().contains("tm-t60") -> 7
            printerName.toLowerCase().contains("tm-t70") -> 8
            printerName.toLowerCase().contains("tm-t81") -> 9
            printerName.toLowerCase().contains("tm-t82") -> 10
            printerName.toLowerCase().contains("tm-t83") -> 11
            printerName.toLowerCase().contains("tm-t88") -> 12
            printerName.toLowerCase().contains("tm-t90kp") -> 14
            printerName.toLowerCase().contains("tm-t90") -> 13
            printerName.toLowerCase().contains("tm-u220") -> 15
            printerName.toLowerCase().contains("tm-u330") -> 16
            printerName.toLowerCase().contains("tm-l90") -> 17
            printerName.toLowerCase().contains("tm-h6000") -> 18
            else -> -1
        }
    }


    /**
     * Returns true if coarse location is already granted. Otherwise it requests the permission
     * with MY_PERMISSIONS_REQUEST_LOCATION and returns false; both branches send the same request
     * and show no rationale.
     */
    fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION)
            }
            return false
        } else {
            return true
        }
    }
    /**
     * For the location request, an empty result or a denial asks for the permission again; a grant
     * leads to no further action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    }

                } else {
                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                            MY_PERMISSIONS_REQUEST_LOCATION)
                }
                return
            }
        }
    }
    /**
     * The toolbar up arrow follows the same exit path as the back button, including the return to
     * MainActivity when this is the task root.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        if (!isStar) {
            while (true) {
                try {
                    Discovery.stop()
                    break
                } catch (e: Epos2Exception) {
                    if (e.errorStatus != 6) {
                        // any other status ends the attempt; the screen is closing anyway
                        break
                    }
                    // still processing, retry
                }
            }
        }
        super.onDestroy()

    }
}
