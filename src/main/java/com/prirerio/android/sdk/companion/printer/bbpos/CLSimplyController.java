/*
 * Drives a Bluetooth receipt printer through the SimplyPrint library. Callers register a
 * connection listener, open the link with a printer companion, then send receipts built by
 * CLReceiptUtility. Each print method turns its input into one byte buffer and passes it to
 * sendPrintData, reporting progress or failure at once; the final outcome arrives later in the
 * inner listener. All shared state lives in static fields, so every instance uses one library
 * controller, one registered ICLPrinterConnection, one companion and one connection status.
 * doRegisterPrinterReceiver has to run before any other call, and doInitPrinterConnection before
 * the listener gets scan or disconnect events, since those read printerCompanion.
 */
package com.prirerio.android.sdk.companion.printer.bbpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.bbpos.simplyprint.SimplyPrintController;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.companion.CLConnectionStatus;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.printer.CLReceiptUtility;
import com.prirerio.android.sdk.companion.printer.ICLPrinterConnection;
import com.prirerio.android.sdk.companion.printer.ICLPrinterController;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.util.CLLoggingHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CLSimplyController implements ICLPrinterController {

    private static String TAG = CLSimplyController.class.getSimpleName();

    //share variable
    private static CLPrinterCompanion printerCompanion;
    /**
     * Starts DISCONNECTED, moves to CONNECTING in doInitPrinterConnection and to CONNECTED in
     * onBTConnected, and returns to DISCONNECTED on a disconnect or on an error while connecting.
     */
    private static CLConnectionStatus connectionStatus = CLConnectionStatus.DISCONNECTED;
    /**
     * Static across instances and built with a Context, hence the lint suppression; it is created
     * once and never replaced.
     */
    @SuppressLint("StaticFieldLeak")
    private static SimplyPrintController simplyPrintController = null;
    private static ICLPrinterConnection printerConnection;
    /**
     * True from the start of an automatic rescan until onBTConnected; while it is true, scan
     * timeouts restart the scan.
     */
    private static boolean isStartScan = false;
    /**
     * Set by doClosePrinterConnection so the next onBTDisconnected reports a manual close and
     * skips the rescan; that callback then clears it.
     */
    private static boolean isManualClose = false;

    private static SimplyControllerListener simplyPrintControllerListener;
    private        BluetoothAdapter         btAdapter;

    private Context context;

    public CLSimplyController(Context context) {
        this.context = context;
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Only the first instance creates the library controller and its listener. The listener is
        // an inner class of that first instance, so every callback uses that instance's context
        // and btAdapter, even when later instances make the calls.
        if (simplyPrintController == null) {
            simplyPrintControllerListener = new SimplyControllerListener();
            simplyPrintController = SimplyPrintController.getInstance(context, simplyPrintControllerListener);
        }
    }

    @Override
    public void doRegisterPrinterReceiver(ICLPrinterConnection clPrinterConnection) {
        // Must be set before any other method runs, because every result of this class is reported
        // through it.
        printerConnection = clPrinterConnection;
    }

    @Override
    public void doInitPrinterConnection(CLPrinterCompanion clPrinterCompanion) {
        // Stored even when the companion is already connected, because the listener's scan and
        // disconnect handlers read its address and name.
        printerCompanion = clPrinterCompanion;

        // A companion already flagged as connected is reported straight back with no Bluetooth
        // call.
        if (clPrinterCompanion.isConnected()) {
            connectionStatus = CLConnectionStatus.CONNECTED;
            printerConnection.onPrinterConnected(clPrinterCompanion);

            return;
        }

        // A second request while a connect is pending is dropped, so this method starts at most
        // one connectBT at a time.
        if (connectionStatus.getValue() == CLConnectionStatus.CONNECTING.getValue()) {
            return;
        }

        if (!clPrinterCompanion.isConnected()) {
            // This local companion shadows the static field; it carries only the connecting
            // message, while the static field keeps the caller's address.
            CLPrinterCompanion printerCompanion = new CLPrinterCompanion();
            printerCompanion.setConnected(false);
            printerCompanion.setMessage(context.getString(R.string.printer_connecting));
            printerConnection.onPrinterConnecting(printerCompanion);

            simplyPrintController.connectBT(btAdapter.getRemoteDevice(clPrinterCompanion.getBtAddress()));
            // onBTConnected later moves this to CONNECTED, and onError moves it back to
            // DISCONNECTED.
            connectionStatus = CLConnectionStatus.CONNECTING;
        }
    }

    @Override
    public void doPrintCash(CLPaymentResponse response) {
        printCashTransaction(response);
    }

    @Override
    public void doPrintFreeText(ArrayList<CLPrintObject> object) {
        // The list only ever holds one receipt; onPrintingFinished comes from the printer's result
        // in onReturnPrintResult. Unlike print(), an exception from sendPrintData is not caught here.
        List<byte[]> byteList = new ArrayList<>();
        byte[] bytes = CLReceiptUtility.genReceiptFreeText(object);

        if (bytes != null) {
            byteList.add(bytes);

            printerConnection.onPrintingOnProgress();
            for (int i = 0; i < byteList.size(); i++) {
                simplyPrintController.sendPrintData(byteList.get(i));
            }
            byteList.clear();
        }
        else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printCashTransaction(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptCash(response);
        print(bytes);
    }

    @Override
    public void doPrintNonCash(CLPaymentResponse response) {
        // The void flag picks the void layout of the same generator instead of a separate code
        // path.
        boolean bIsVoid = response.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();
        String bankCodeInquiry = response.getBankSetting().getBankCode();

        // Codes are matched with contains, a substring test tried in this order, so a code such as
        // 10008 takes this branch. A code that matches none of the three groups prints nothing and
        // reports no callback.
        if (bankCodeInquiry.contains("0008") || bankCodeInquiry.contains("0213")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptNoSign(response);
            }
            else {
                onPrintNonCashReceiptNoSign(response);
            }
        }
        else if (bankCodeInquiry.contains("0016") || bankCodeInquiry.contains("1016") || bankCodeInquiry.contains("0153")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptNoSignMaybank(response);
            }
            else {
                onPrintNonCashReceiptNoSignMaybank(response);
            }
        }
        else if (bankCodeInquiry.contains("0009")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptNoSignBNI(response);
            }
            else {
                onPrintNonCashReceiptNoSignBNI(response);
            }
        }
    }

    @Override
    public void doPrintNonCashWithSign(CLPaymentResponse response) {
        boolean bIsVoid = response.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();
        String bankCodeInquiry = response.getBankSetting().getBankCode();

        // Same bank routing and substring matching as doPrintNonCash, but each branch calls the
        // WithSign generators.
        if (bankCodeInquiry.contains("0008") || bankCodeInquiry.contains("0213")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptWithSign(response);
            }
            else {
                onPrintNonCashReceiptWithSign(response);
            }
        }
        else if (bankCodeInquiry.contains("0016") || bankCodeInquiry.contains("1016") || bankCodeInquiry.contains("0153")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptWithSignMaybank(response);
            }
            else {
                onPrintNonCashReceiptWithSignMaybank(response);
            }
        }
        else if (bankCodeInquiry.contains("0009")) {
            if (bIsVoid) {
                onPrintVoidNonCashReceiptWithSignBNI(response);
            }
            else {
                onPrintNonCashReceiptWithSignBNI(response);
            }
        }
    }

    @Override
    public void doPrintBtpnDebitTransfer(CLPaymentResponse response) {
        printBtpnDebitTransfer(response);
    }

    @Override
    public void doPrintOvo(CLPaymentResponse response) {
        boolean bIsVoid = response.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();
        if (bIsVoid) {
            printVoidOvoTransaction(response);
        }
        else {
            printOvoTransaction(response);
        }
    }

    private void printOvoTransaction(CLPaymentResponse response) {
        // The last argument is the void flag, false here and true in printVoidOvoTransaction.
        byte[] bytes = CLReceiptUtility.genReceiptOvo(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    private void printVoidOvoTransaction(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptOvo(context, response.getBankSetting().getbLForPrint(), response, true);
        print(bytes);
    }

    @Override
    public void doPrintDimo(CLPaymentResponse response) {
        printDimoTransaction(response);
    }

    @Override
    public void doPrintGoPay(CLPaymentResponse response) {
        // Always passes false, so a voided transaction still gets the normal layout.
        byte[] bytes = CLReceiptUtility.genReceiptGoPay(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);

    }

    @Override
    public void doPrintKredivo(CLPaymentResponse response) {
        // Like doPrintGoPay, the void flag is fixed at false.
        byte[] bytes = CLReceiptUtility.genReceiptKredivoPay(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    @Override
    public void doPrintBarcode(Bitmap bitmap) {
        // The bitmap is converted to printer bytes; a null result is reported as a failed print by
        // print().
        byte[] bytes = CLReceiptUtility.generateBarcode(bitmap);
        print(bytes);
    }

    private void printDimoTransaction(CLPaymentResponse response) {
        // The void flag is fixed at false, as in doPrintGoPay.
        byte[] bytes = CLReceiptUtility.genReceiptDimo(response, false);
        print(bytes);
    }

    private void onPrintNonCashReceiptNoSign(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashMandiri(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptNoSign(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashMandiri(context, response.getBankSetting()
                .getbLForPrint(), response, true);
        print(bytes);
    }

    private void onPrintNonCashReceiptNoSignMaybank(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashMaybank(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptNoSignMaybank(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashMaybank(context, response.getBankSetting().getbLForPrint(), response, true);
        print(bytes);
    }

    private void onPrintNonCashReceiptNoSignBNI(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashBNI(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptNoSignBNI(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashBNI(context, response.getBankSetting().getbLForPrint(), response, true);
        print(bytes);
    }

    private void onPrintNonCashReceiptWithSign(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignMandiri(context, response.getBankSetting().getbLForPrint(), response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptWithSign(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignMandiri(context, response.getBankSetting().getbLForPrint(), response, true);
        print(bytes);
    }

    private void onPrintNonCashReceiptWithSignMaybank(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignMaybank(context, response.getBankSetting()
                        .getbLForPrint(),
                response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptWithSignMaybank(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignMaybank(context, response.getBankSetting()
                        .getbLForPrint(),
                response, true);
        print(bytes);
    }

    private void onPrintNonCashReceiptWithSignBNI(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignBNI(context, response.getBankSetting()
                        .getbLForPrint(),
                response, false);
        print(bytes);
    }

    private void onPrintVoidNonCashReceiptWithSignBNI(CLPaymentResponse response) {
        byte[] bytes = CLReceiptUtility.genReceiptNonCashWithSignBNI(context, response.getBankSetting()
                        .getbLForPrint(),
                response, true);
        print(bytes);
    }

    private void printBtpnDebitTransfer(CLPaymentResponse response) {
        // Uses a fixed logo file name, while the other generators take the logo from the bank
        // setting.
        byte[] bytes = CLReceiptUtility.genReceiptBtpnDebitTransfer(context, "bank_logo_1213_print.png", response);
        print(bytes);
    }

    /**
     * Shared send path for single receipts. A null buffer is reported as a failed print. The outcome (finished, paper or heat
     * problems) comes later from onReturnPrintResult.
     */
    private void print(byte[] bytes) {
        if (bytes == null) {
            printerConnection.onPrintingFailed();
            return;
        }
        try {
            // Progress is reported before sending, so a thrown exception produces progress
            // followed by failure.
            printerConnection.onPrintingOnProgress();
            simplyPrintController.sendPrintData(bytes);
        } catch (Exception ex) {
            CLLoggingHelper.verbose(TAG, "Something wrong when printing: " + ex);
            printerConnection.onPrintingFailed();
        }
    }

    @Override
    public void doClosePrinterConnection() {
        // Only asks the library to disconnect; connectionStatus stays unchanged until
        // onBTDisconnected fires.
        simplyPrintController.disconnectBT();
        isManualClose = true;
    }

    /**
     * Leaves printerConnection registered, so callbacks still go to it.
     */
    @Override
    public void doUnregisterPrinterReceiver() {
    }

    private class SimplyControllerListener implements SimplyPrintController.SimplyPrintControllerListener {
        /**
         * Replaced by each scan result list rather than added to.
         */
        private List<BluetoothDevice>                bluetoothDevices = new ArrayList<>();

        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> list) {
            bluetoothDevices = list;
            for (BluetoothDevice device : bluetoothDevices) {
                // Matches by Bluetooth address against the static companion, so
                // doInitPrinterConnection must have stored it first.
                if (device.getAddress().equals(printerCompanion.getBtAddress())) {
                    // isStartScan is set when a scan is started, so a running scan is stopped
                    // before connecting.
                    if (isStartScan) {
                        simplyPrintController.stopBTScan();
                    }

                    // Connects to the configured address, as doInitPrinterConnection does, but
                    // leaves connectionStatus unchanged.
                    simplyPrintController.connectBT(btAdapter.getRemoteDevice(printerCompanion.getBtAddress()));
                    break;
                }
            }
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            // A fresh companion carries only the connected flag and message, not the printer's
            // address.
            CLPrinterCompanion companion = new CLPrinterCompanion();
            companion.setConnected(true);
            companion.setMessage(context.getString(R.string.printer_connected));

            printerConnection.onPrinterConnected(companion);
            connectionStatus = CLConnectionStatus.CONNECTED;

            // Clearing the flag makes later scan timeouts stop restarting the scan.
            if (isStartScan) {
                simplyPrintController.stopBTScan();
                isStartScan = false;
            }
        }

        @Override
        public void onBTDisconnected() {
            CLPrinterCompanion companion = new CLPrinterCompanion();
            companion.setConnected(false);
            companion.setMessage(context.getString(R.string.printer_disconnected));

            printerConnection.onPrinterDisconnected(companion, isManualClose);
            connectionStatus = CLConnectionStatus.DISCONNECTED;

            // Unless the printer was closed by hand, a 60 second scan is started for devices whose
            // name begins with the configured printer's name.
            if (!isManualClose) {
                String[] namePrefixes = new String[1];
                namePrefixes[0] = printerCompanion.getCompanionName();
                simplyPrintController.startBTScan(namePrefixes, 60);
                isStartScan = true;
            }
            // Reset after the disconnect is reported, so only the disconnect that follows
            // doClosePrinterConnection counts as manual.
            isManualClose = false;
        }

        @Override
        public void onBTScanStopped() {
            CLLoggingHelper.verbose(TAG);
        }

        @Override
        public void onBTScanTimeout() {
            CLLoggingHelper.verbose(TAG);
            // Once onBTConnected has cleared the flag, a timeout ends scanning; otherwise the scan
            // restarts in 15 second windows. Example: a disconnect at 0 s starts a 60 s scan, its
            // timeout at 60 s starts a 15 s scan, and this repeats until a connection is made.
            if (!isStartScan) {
                return;
            }
            String[] namePrefixes = new String[1];
            namePrefixes[0] = printerCompanion.getCompanionName();
            simplyPrintController.startBTScan(namePrefixes, 15);
        }

        @Override
        public void onReturnPrintResult(SimplyPrintController.PrinterResult printerResult) {
            // This is where the outcome of sendPrintData reaches the connection; a result not
            // tested below reaches no callback.
            if (printerResult == SimplyPrintController.PrinterResult.SUCCESS) {
                printerConnection.onPrintingFinished();
            }
            else if (printerResult == SimplyPrintController.PrinterResult.NO_PAPER_OR_COVER_OPENED) {
                printerConnection.onPaperEmpty();
            }
            else if (printerResult == SimplyPrintController.PrinterResult.WRONG_CMD) {
                // A wrong-command result is reported as a disconnect with the enum name as its
                // message, although the Bluetooth link and connectionStatus are left unchanged.
                CLPrinterCompanion companion = new CLPrinterCompanion();
                companion.setConnected(false);
                companion.setMessage(SimplyPrintController.PrinterResult.WRONG_CMD.name());
                printerConnection.onPrinterDisconnected(companion, isManualClose);
            }
            else if (printerResult == SimplyPrintController.PrinterResult.OVERHEAT) {
                printerConnection.onOverHeat();
            }
        }

        @Override
        public void onBatteryLow(SimplyPrintController.BatteryStatus batteryStatus) {
            // The battery status argument is not passed on; every low-battery event looks the same
            // to the connection.
            printerConnection.onBatteryLow();
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> hashtable) { /*not used*/ }

        @Override
        public void onReturnGetDarknessResult(int i) { /*not used*/ }

        @Override
        public void onReturnSetDarknessResult(boolean b) { /*not used*/ }

        @Override
        public void onUsbConnected() { /*not used*/ }

        @Override
        public void onUsbDisconnected() { /*not used*/ }

        @Override
        public void onError(SimplyPrintController.Error error, String s) {
            // Only a pending connect is rolled back, which lets doInitPrinterConnection try again;
            // a connected state is kept. The error value is dropped and only the message is
            // forwarded.
            if (connectionStatus == CLConnectionStatus.CONNECTING) {
                connectionStatus = CLConnectionStatus.DISCONNECTED;
            }
            printerConnection.onConnectionError(s);
        }
    }

}
