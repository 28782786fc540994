/*
 * Connects a card reader with a built-in printer over Bluetooth and runs card payments and receipt
 * printing through one shared BBDeviceController. A payment begins when startNonCashTransaction
 * copies the payment and writes a verification-mode terminal setting. The setting's success
 * callback starts EMV, and the nested listener turns swipe, PIN or chip data into a pipe-separated
 * reader response that it hands to the payment flow's onInitPayment. Host outcomes come back
 * through the onInitPayment and onStartPayment methods, which send TLV results to the reader and
 * record the step in flowEnum; onReturnTransactionResult later reads that step to choose the
 * callback. The controller, listener, payment copy, receipt list, callbacks and connection flags
 * are static, so every handler instance shares them.
 */
package com.prirerio.android.sdk.companion.hybrid;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.prirerio.android.sdk.CLCardProcessingMode;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.CLPropertiesHolder;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.CLConnectionStatus;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.printer.CLReceiptUtility;
import com.prirerio.android.sdk.companion.printer.ICLPrinterConnection;
import com.prirerio.android.sdk.companion.printer.ICLPrinterController;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.companion.reader.ICLReaderConnection;
import com.prirerio.android.sdk.companion.reader.ICLReaderController;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.payment.noncash.ICLPaymentFlow;
import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.CLStringUtil;
import com.prirerio.android.sdk.util.encryption.CLHexUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as both printer controller and reader controller. Printing uses the same reader link, so
 * when isHybrid is set, reader connection events are also sent to printerConnection as printer
 * events.
 */
public class CLBBReaderHandler implements ICLPrinterController, ICLReaderController {

    private static final String TAG = "CLBBReaderHandler";

    /**
     * Created by the first constructor call and reused by every later instance. Every reader
     * command and print job goes through it, and its events arrive on listener.
     */
    @SuppressLint("StaticFieldLeak")
    private static BBDeviceController bbDeviceController;

    /**
     * Receives printer status. It is set only by doRegisterPrinterReceiver and is used directly by
     * print failures, print results and hybrid connection events, so it must be registered before
     * any of these can happen.
     */
    private static ICLPrinterConnection printerConnection;

    /**
     * Set by registerReceiver. initBBDevice, onError and onReturnDeviceInfo call it directly, so
     * it must be registered before startConnection. onBTDisconnected is the only caller that
     * returns early when it is null.
     */
    private static ICLReaderConnection readerConnection;

    private BluetoothAdapter btAdapter;

    /**
     * SWIPE for mini-ATM transfers, otherwise swipe, insert or tap. It is set in checkCard, set
     * again by the same rule in the terminal-setting callback, and then passed to startEmv.
     */
    private static BBDeviceController.CheckCardMode checkCardMode;

    /**
     * Kind of the last card seen: MSR after a swipe and USE_ICC_CARD once an online request
     * arrives. Error replies use it to choose between the fixed 8A reply and the 8A plus DF8340
     * form. It is not reset when a new payment starts.
     */
    private static BBDeviceController.CheckCardResult cardType;

    /**
     * The single listener for the shared controller. Because it is an inner class, it reads
     * context, btAdapter, tag95 and the helper methods of the handler instance that created it,
     * even when later instances exist.
     */
    private static CLBBDeviceListener listener;

    /**
     * Print queue. startPrint gets its size, the reader then asks for each entry by index in
     * onRequestPrintData, and onPrintDataEnd or onPrintDataCancelled empties it.
     */
    private static ArrayList<byte[]> receipts;

    /**
     * Payment-flow callbacks. Each call to the two-argument constructor replaces it, so the most
     * recent flow receives every reader outcome.
     */
    private static ICLPaymentFlow transactionFlow;

    /**
     * The last payment step recorded. Host-reply methods set it so onReturnTransactionResult can
     * tell a decline during card reading from one after approval or after the issuer script.
     */
    private static BBPOS_FLOW_ENUM flowEnum;

    /**
     * Copy of the payment being processed. The listener reads the amount, transaction type and
     * verification mode from it, sets the security type on it and passes it to onInitPayment.
     */
    private static CLPayment clPayment;

    /**
     * Companion from the last startConnection. Connection callbacks update its flag and message,
     * and scans search by its name and address, so startConnection must run before any Bluetooth
     * event is handled.
     */
    private static CLReaderCompanion readerCompanion;

    private static String bluetoothAddress;
    /**
     * Starts as DISCONNECTED. Only initBBDevice sets CONNECTING, and the checks compare getValue()
     * results instead of the enum constants.
     */
    private static CLConnectionStatus connectionStatus = CLConnectionStatus.DISCONNECTED;
    /**
     * Set back to false when the link connects. Until then every disconnect is reported as
     * manual and no automatic rescan starts.
     */
    private static boolean isManualClose;
    /**
     * True once a chip card's online request arrives, and false at payment start or after a swipe.
     * Only while it is true does SHOW_THANK_YOU report the card as removed.
     */
    private static boolean isDipCard;
    /**
     * Once true it stays true. doRegisterPrinterReceiver sets it, and so does device info whose
     * serial number starts with the fourth reader-name prefix.
     */
    private static boolean isHybrid;
    /**
     * True while a scan started by this class runs. A matching scan result or a connect then stops
     * the scan first. onBTScanStopped and onBTConnected clear it.
     */
    private static boolean isStartScan;
    /**
     * Tag 95 value from the latest batch data, or null until batch data arrives. Only the listener
     * writes and reads it, so it lives on the instance that created the listener, and it is kept
     * across payments.
     */
    private String tag95;
    private JSONServiceDTO serviceDTO;

    private Context context;
    private int checkReaderOnInterval = 12000;
    private Handler mHandler;
    private Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            btAdapter.startDiscovery();
        }
    };

    static {
        receipts = new ArrayList<>();
    }

    /**
     * Only the first instance builds the controller and listener. Later instances get their own
     * context and adapter for initBBDevice, but the listener keeps using those of the first
     * instance.
     */
    public CLBBReaderHandler(Context context) {
        mHandler = new Handler();
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;

        if (bbDeviceController == null) {

            listener = new CLBBDeviceListener();
            bbDeviceController = BBDeviceController.getInstance(context, listener);
            // Library debug logging is switched off and audio-jack detection is switched on once,
            // when the controller is created.
            BBDeviceController.setDebugLogEnabled(false);
            bbDeviceController.setDetectAudioDevicePlugged(true);

        }

    }

    /**
     * Same as the one-argument form, then replaces the shared payment-flow callback for all
     * instances.
     */
    public CLBBReaderHandler(Context context, ICLPaymentFlow paymentFlow) {
        this(context);

        transactionFlow = paymentFlow;
    }

    @Override
    public void doRegisterPrinterReceiver(ICLPrinterConnection connection) {
        // Registering a printer receiver is what marks this reader as printing-capable, so the
        // connection events that follow are also reported to the printer side.
        printerConnection = connection;
        isHybrid = true;
    }


    @Override
    public void doInitPrinterConnection(CLPrinterCompanion printerCompanion) {

    }

    @Override
    public void doUnregisterPrinterReceiver() {

    }

    @Override
    public void startConnection(CLReaderCompanion clReaderCompanion) {
        // Connection progress is reported asynchronously through readerConnection and, for hybrid
        // readers, printerConnection.
        initBBDevice(clReaderCompanion);
    }

    @Override
    public void checkConnectionStatus(String btAddress) {


    }

    /**
     * Decides from the companion's own connected flag. A connected companion is announced as
     * connected at once with no Bluetooth call. Otherwise, unless a connect is already in flight,
     * it is announced as connecting and connectBT is issued for its address.
     */
    private void initBBDevice(CLReaderCompanion clReaderCompanion) {
        // Saved on every call, before the connected check, so later scans and callbacks refer to
        // this companion.
        bluetoothAddress = clReaderCompanion.getBtAddress();
        readerCompanion = clReaderCompanion;

        if (clReaderCompanion.isConnected()) {
            // Status is trusted from the companion here; no link check is made with the
            // controller.
            connectionStatus = CLConnectionStatus.CONNECTED;

            clReaderCompanion.setConnected(true);
            clReaderCompanion.setMessage(context.getString(R.string.reader_connected));

            readerConnection.onReaderConnected(clReaderCompanion);

            // This branch checks the static isHybrid, while the connecting branch checks the
            // companion's own isHybrid, so the two can disagree for the same reader.
            if (isHybrid) {
                CLPrinterCompanion clPrinterCompanion = new CLPrinterCompanion();
                clPrinterCompanion.setConnected(true);
                clPrinterCompanion.setMessage(context.getString(R.string.printer_connected));

                printerConnection.onPrinterConnected(clPrinterCompanion);
            }

        } else {
            // A connection attempt is already running, so a second connectBT is not issued. The
            // status leaves CONNECTING in onBTConnected, onBTDisconnected or onError.
            if (connectionStatus.getValue() == CLConnectionStatus.CONNECTING.getValue()) {
                return;
            }

            // Always true in this branch, because the else runs only when isConnected returned
            // false.
            if (!clReaderCompanion.isConnected()) {
                connectionStatus = CLConnectionStatus.CONNECTING;

                clReaderCompanion.setConnected(false);
                clReaderCompanion.setMessage(context.getString(R.string.reader_connecting));

                readerConnection.onReaderConnecting(clReaderCompanion);


                if (clReaderCompanion.isHybrid()) {
                    CLPrinterCompanion clPrinterCompanion = new CLPrinterCompanion();
                    clPrinterCompanion.setConnected(false);
                    clPrinterCompanion.setMessage(context.getString(R.string.printer_connecting));

                    printerConnection.onPrinterConnecting(clPrinterCompanion);
                }

                // getRemoteDevice needs a valid Bluetooth address string. The result of connectBT
                // arrives later, in onBTConnected on success or in onError.
                bbDeviceController.connectBT(btAdapter.getRemoteDevice(clReaderCompanion.getBtAddress()));
            }

        }
    }

    @Override
    public void closeReaderConnection() {
        // Setting the flag before disconnecting makes onBTDisconnected report a user close and
        // skip the automatic rescan.
        isManualClose = true;
        bbDeviceController.disconnectBT();
    }


    /**
     * The reply depends on the card type. A swipe or a null DTO gets only the fixed tag 8A reply.
     * A chip card gets tag 8A plus the error code in DF8340, or only the fixed tag 8A reply if the
     * DTO has no error. Any other card type, including null, gets nothing.
     */
    @Override
    public void proceedTransactionError(JSONServiceDTO jsonServiceDTO) {
        // Worked example for a chip card whose error has a host response code: if the code
        // hex-encodes to four hex digits, the length is 2 and the reply is 8A023035, then DF8340,
        // then 02, then those four digits.
        CLLoggingHelper.verbose(TAG);

        // The null-DTO test comes after the MSR test in the same condition, so a swipe gets the
        // fixed reply whether or not a DTO is given.
        if (cardType == BBDeviceController.CheckCardResult.MSR || jsonServiceDTO == null) {
            bbDeviceController.sendOnlineProcessResult("8A023035");
            return;
        }

        if (cardType == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
            if (jsonServiceDTO.getError() == null) {
                bbDeviceController.sendOnlineProcessResult("8A023035");
                return;
            }

            String value;

            // Only a null host response code falls back to the numeric code here. An empty code
            // gives an empty value and length 0, while the init and start error handlers also fall
            // back when the code is empty.
            if (jsonServiceDTO.getError().getHostResponseCode() != null) {
                value = CLHexUtil.asciiToHex(jsonServiceDTO.getError().getHostResponseCode());
            } else {
                value = CLHexUtil.asciiToHex(String.valueOf(jsonServiceDTO.getError().getCode()));
            }

            // Byte count of the value, at two hex digits per byte. For example, 6 digits give 3,
            // which the "0" below turns into the length field "03".
            int length = value.length() / 2;

            String tag8A = "8A";
            String result = tag8A + "02" + "3035";
            result += "DF83" + "40" + "0" + length + value;

            bbDeviceController.sendOnlineProcessResult(result);

        }
    }

    @Override
    public void getSerialNumber() {
        // The answer arrives asynchronously in onReturnDeviceInfo, which passes the serial number
        // to onGetSerialNumberSucceeded.
        bbDeviceController.getDeviceInfo();
    }

    @Override
    public void registerReceiver(ICLReaderConnection connection) {
        readerConnection = connection;
    }

    @Override
    public void unRegisterReceiver(String action) {

    }

    @Override
    public void startNonCashTransaction(CLPayment clPayment) {
        // Set before reading starts, so a DECLINED result during card reading is handled as a
        // card-request decline, which checks tag 95.
        flowEnum = BBPOS_FLOW_ENUM.START_CARD_REQUEST;
        isDipCard = false;

        try {
            // The listener later sets the security type on this copy. If clone throws, the field
            // keeps the payment it held before, which is null on the first call, and checkCard
            // reads that.
            CLBBReaderHandler.clPayment = (CLPayment) clPayment.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Card reading does not start here. It starts only after the reader confirms the terminal
        // setting, in onReturnUpdateTerminalSettingResult.
        checkCard();
    }

    private void checkCard() {
        // This value is replaced by the same rule in the terminal-setting callback before startEmv
        // runs.
        if (clPayment.getTransactionType() == TransactionType.MINIATM_TRANSFER) {
            checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
        } else {
            checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
        }

        CLVerificationMode verificationMode = clPayment.getVerificationMode();

        // terminal setting DF8400 is chosen from the payment's verification mode
        if (verificationMode == CLVerificationMode.PIN) {
            // Only the last byte of the setting differs: 02 for PIN, 01 for signature or no PIN,
            // and 00 for any other mode, including null.
            bbDeviceController.updateTerminalSetting("DF84000102");
        } else {
            if (verificationMode == CLVerificationMode.SIGNATURE ||
                    verificationMode == CLVerificationMode.NO_PIN) {
                bbDeviceController.updateTerminalSetting("DF84000101");
            } else {
                bbDeviceController.updateTerminalSetting("DF84000100");
            }

        }

    }

    @Override
    public void cancelReadingCheckingHandler() {

    }

    @Override
    public void cancelTransaction(JSONServiceDTO jsonServiceDTO) {

    }

    @Override
    public void removeCard() {

    }

    @Override
    public void onInitPaymentSuccess(JSONServiceDTO jsonServiceDTO) {
        // Only recorded. Nothing is sent to the reader at this step.
        flowEnum = BBPOS_FLOW_ENUM.INIT_PAYMENT_SUCCESS;
    }

    @Override
    public void onInitPaymentError(JSONServiceDTO jsonServiceDTO) {
        // Recording the step moves flowEnum away from the card-request step, so a later DECLINED
        // result no longer checks tag 95 and gets no callback.
        flowEnum = BBPOS_FLOW_ENUM.INIT_PAYMENT_ERROR;

        this.serviceDTO = jsonServiceDTO;

        // jsonServiceDTO must not be null, since getError() is called on it before any card-type
        // test. A swipe or a DTO without an error gets the fixed 8A reply.
        if (cardType == BBDeviceController.CheckCardResult.MSR || jsonServiceDTO.getError() == null) {
            bbDeviceController.sendOnlineProcessResult("8A023035");
            return;
        }

        // Cards that are neither MSR nor ICC get no reply at all.
        if (cardType == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
            String value;
            // Both a null and an empty host response code fall back to the numeric error code
            // turned into text, for example 12 becomes "12" before hex encoding.
            if (!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getError().getHostResponseCode())) {
                value = CLHexUtil.asciiToHex(jsonServiceDTO.getError().getHostResponseCode());
            } else {
                value = CLHexUtil.asciiToHex(String.valueOf(jsonServiceDTO.getError().getCode()));
            }
            int length = value.length() / 2;

            // Same layout as in proceedTransactionError: 8A023035, then DF8340, a length of two
            // characters for values under ten bytes, then the hex value.
            String result = "8A023035" + "DF83" + "40" + "0" + length + value;

            bbDeviceController.sendOnlineProcessResult(result);
        }

    }

    @Override
    public void onInitPaymentTimeout(JSONServiceDTO jsonServiceDTO) {
        // Answered exactly like an init error; only the recorded step differs.
        flowEnum = BBPOS_FLOW_ENUM.INIT_PAYMENT_TIMEOUT;

        this.serviceDTO = jsonServiceDTO;

        if (cardType == BBDeviceController.CheckCardResult.MSR || jsonServiceDTO.getError() == null) {
            bbDeviceController.sendOnlineProcessResult("8A023035");
            return;
        }

        if (cardType == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
            String value;
            if (!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getError().getHostResponseCode())) {
                value = CLHexUtil.asciiToHex(jsonServiceDTO.getError().getHostResponseCode());
            } else {
                value = CLHexUtil.asciiToHex(String.valueOf(jsonServiceDTO.getError().getCode()));
            }
            int length = value.length() / 2;

            String result = "8A023035" + "DF83" + "40" + "0" + length + value;

            bbDeviceController.sendOnlineProcessResult(result);
        }

    }

    @Override
    public void onStartPaymentSuccess(JSONServiceDTO jsonServiceDTO) {
        // This step makes a later DECLINED result trigger onReversalRequest.
        flowEnum = BBPOS_FLOW_ENUM.START_PAYMENT_SUCCESS;

        serviceDTO = jsonServiceDTO;

        // The DF8340 length field is fixed at 06, so it matches the data for a six-character
        // approval code, which becomes twelve hex digits. getTransactionDetail() must be non-null.
        String approvalCode = String.format("8A023030DF834006%s", CLHexUtil.asciiToHex(jsonServiceDTO.getTransactionDetail().getApprovalCode()));

        // A non-empty response container from the host goes first, and the approval TLV is
        // appended after it.
        if (!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getResponseContainer())) {
            bbDeviceController.sendOnlineProcessResult(String.format("%s%s", jsonServiceDTO.getResponseContainer(), approvalCode));
        } else {
            bbDeviceController.sendOnlineProcessResult(approvalCode);
        }

        // Only a swipe reports success at once. For a chip card, the outcome comes later through
        // onReturnTransactionResult.
        if (cardType == BBDeviceController.CheckCardResult.MSR) {
            transactionFlow.onTransactionSuccess();
        }

    }

    @Override
    public void onStartPaymentError(JSONServiceDTO jsonServiceDTO) {
        // Same reply rules as onInitPaymentError. The recorded step means a later DECLINED result
        // gets no callback.
        flowEnum = BBPOS_FLOW_ENUM.START_PAYMENT_ERROR;

        // Stored on this instance, but no method of this class reads it.
        this.serviceDTO = jsonServiceDTO;

        if (cardType == BBDeviceController.CheckCardResult.MSR || jsonServiceDTO.getError() == null) {
            bbDeviceController.sendOnlineProcessResult("8A023035");
            return;
        }

        if (cardType == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
            String value;
            if (!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getError().getHostResponseCode())) {
                value = CLHexUtil.asciiToHex(jsonServiceDTO.getError().getHostResponseCode());
            } else {
                value = CLHexUtil.asciiToHex(String.valueOf(jsonServiceDTO.getError().getCode()));
            }
            int length = value.length() / 2;

            String result = "8A023035" + "DF83" + "40" + "0" + length + value;

            bbDeviceController.sendOnlineProcessResult(result);
        }

    }

    /**
     * Disconnects instead of answering the reader. It is marked manual so onBTDisconnected does
     * not rescan, and this marking stays in place until the link connects again.
     */
    @Override
    public void onStartPaymentTimeout(JSONServiceDTO jsonServiceDTO) {
        // No step is recorded and no online result is sent; flowEnum keeps its previous value
        // while the link is closed.
        isManualClose = true;
        bbDeviceController.disconnectBT();
    }

    @Override
    public void onConfirmPaymentRequest(JSONServiceDTO jsonServiceDTO) {
        // While this step is recorded, a DECLINED result from the reader is reported as
        // onConfirmPaymentReaderTimeout.
        flowEnum = BBPOS_FLOW_ENUM.CONFIRM_PAYMENT_REQUEST;
    }

    @Override
    public void doWriteIssuerScriptBeforeConfirmPayment(String authCode, String issuerScriptHex) {
        CLLoggingHelper.verbose(TAG, "Writing issuer script before confirm payment");

        // Recorded so that APPROVED or ICC_CARD_REMOVED count as issuer-script success and
        // DECLINED triggers a reversal.
        flowEnum = BBPOS_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT;
        // Same fixed 06 length as onStartPaymentSuccess, so a six-character authCode fills the
        // field exactly.
        String approvalCode = String.format("8A023030DF834006%s", CLHexUtil.asciiToHex(authCode));

        // A non-empty issuer script goes in front of the approval TLV; an empty or null one sends
        // the approval TLV alone.
        if (!CLStringUtil.isNullOrEmpty(issuerScriptHex)) {
            bbDeviceController.sendOnlineProcessResult(String.format("%s%s", issuerScriptHex, approvalCode));
        } else {
            bbDeviceController.sendOnlineProcessResult(approvalCode);
        }
    }

    @Override
    public void onConfirmPaymentError(JSONServiceDTO jsonServiceDTO) {
        // Only recorded. onReturnTransactionResult has no DECLINED branch for this step, so a
        // decline that follows gets no callback.
        flowEnum = BBPOS_FLOW_ENUM.CONFIRM_PAYMENT_ERROR;
    }

    @Override
    public void exitApplication(Context context) {
        // Disconnects only when the controller reports an audio device plugged; otherwise the link
        // stays open. isManualClose is not set here, so unless it was already set, the drop counts
        // as unplanned and restarts a scan.
        if (bbDeviceController.isAudioDevicePlugged()) {
            bbDeviceController.disconnectBT();
        }
    }

    private void onPromptForAmount() {
        // Reached from the listener's onRequestSetAmount.
        promptForAmount();
    }

    /**
     * Answers the reader's amount request. If setAmount does not accept the amount, the failure
     * is only logged.
     */
    private void promptForAmount() {

        // Currency characters for the amount; startEmv is sent the same set.
        BBDeviceController.CurrencyCharacter[] currencyCharacters = {
                BBDeviceController.CurrencyCharacter.R,
                BBDeviceController.CurrencyCharacter.P,
                BBDeviceController.CurrencyCharacter.DOT,
        };


        // Sends the payment copy's amount, cashback "0", currency code "360" and GOODS type.
        // startEmv in the terminal-setting callback uses the same amount and currency code. The
        // boolean only tells whether the controller accepted the call.
        boolean isSetAmount = bbDeviceController.setAmount(
                clPayment.getAmount(),
                "0",
                "360",
                BBDeviceController.TransactionType.GOODS,
                currencyCharacters);

        if (isSetAmount) {
            CLLoggingHelper.verbose(TAG, "Amount set successfully.");
        } else {
            CLLoggingHelper.verbose(TAG, "Amount was not accepted.");
        }
    }

    /**
     * Asks the reader to collect a PIN for a swiped card. onReturnPinEntryResult gets the outcome
     * and finishes the reader response.
     */
    private void doInputPinRequest() {
        CLLoggingHelper.verbose(TAG, "inputPinRequest");

        Hashtable<String, Object> param = new Hashtable<>();
        param.put("pinEntryTimeout", "120"); // time out in seconds
        // The same fixed random-number value goes with every PIN request.
        param.put("randomNumber", "0123456789ABCDEF");

        bbDeviceController.startPinEntry(param);
    }

    @Override
    public void doPrintCash(CLPaymentResponse paymentDTO) {
        printCashTransaction(paymentDTO);
    }


    @Override
    public void doPrintFreeText(ArrayList<CLPrintObject> printObjects) {
        // A fresh list drops any queued receipts, so this job prints the free text alone.
        receipts = new ArrayList<>();
        byte[] receipt = CLReceiptUtility.genReceiptFreeText(printObjects);

        if (receipt != null) {
            receipts.add(receipt);

            // The first argument is how many receipts the reader will request by index; every
            // print call here passes 0 as the second.
            bbDeviceController.startPrint(receipts.size(), 0);
        } else {
            // A null receipt is reported as a failed print and nothing is queued.
            printerConnection.onPrintingFailed();
        }
    }

    @Override
    public void doPrintNonCash(CLPaymentResponse paymentDTO) {
        // A transaction status equal to the VOIDED code selects the void receipt; any other status
        // prints the sale receipt.
        boolean isVoid = paymentDTO.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();

        if (isVoid) {
            printVoidNonCashTransaction(paymentDTO);
        } else {
            printNonCashTransaction(paymentDTO);
        }
    }

    @Override
    public void doPrintNonCashWithSign(CLPaymentResponse paymentDTO) {
        // Same void test as doPrintNonCash, choosing between the two signature receipt layouts.
        boolean isVoid = paymentDTO.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();

        if (isVoid) {
            printVoidNonCashTransactionWithSign(paymentDTO);
        } else {
            printNonCashTransactionWithSign(paymentDTO);
        }

    }

    @Override
    public void doPrintBtpnDebitTransfer(CLPaymentResponse paymentDTO) {
        printBtpnDebitTransfer(paymentDTO);
    }

    @Override
    public void doPrintDimo(CLPaymentResponse paymentDTO) {
        printDimoTransaction(paymentDTO);
    }

    @Override
    public void doPrintOvo(CLPaymentResponse paymentDTO) {
        // Same void test, choosing between the void and sale receipts for this payment kind.
        boolean isVoid = paymentDTO.getTransactionStatus() == ApprovalStatus.VOIDED.getCode();

        if (isVoid) {
            printVoidOvoTransaction(paymentDTO);
        } else {
            printOvoTransaction(paymentDTO);
        }
    }

    @Override
    public void doPrintGoPay(CLPaymentResponse paymentDTO) {
        printGoPayTransaction(paymentDTO);
    }

    @Override
    public void doPrintKredivo(CLPaymentResponse paymentDTO) {
        printKredivoPayTransaction(paymentDTO);
    }

    @Override
    public void doPrintBarcode(Bitmap barcode) {
        // Like free text, the barcode replaces the queue instead of appending to it.
        receipts = new ArrayList<>();

        byte[] dataBarcode = CLReceiptUtility.generateBarcode(barcode);

        if (dataBarcode != null) {
            receipts.add(dataBarcode);

            bbDeviceController.startPrint(receipts.size(), 0);
        } else {
            printerConnection.onPrintingFailed();
        }

    }

    @Override
    public void doClosePrinterConnection() {
        // Does not disconnect. For a companion that is not hybrid, it only marks the next
        // disconnect as manual, so that disconnect is reported as a user close and no rescan
        // starts. readerCompanion must already be set.
        if (!readerCompanion.isHybrid()) {
            isManualClose = true;
        }
    }

    private void printCashTransaction(CLPaymentResponse paymentDTO) {
        // Appends to the shared queue instead of replacing it, so startPrint's count covers this
        // receipt plus any left in the queue before onPrintDataEnd or onPrintDataCancelled emptied
        // it.
        byte[] receipt = CLReceiptUtility.genReceiptCash(paymentDTO);

        if (receipt != null) {
            receipts.add(receipt);

            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printNonCashTransaction(CLPaymentResponse paymentDTO) {

        // The last argument is false here. printVoidNonCashTransaction calls the same generator
        // with true. getBankSetting() must be non-null.
        byte[] receipt = CLReceiptUtility.genReceiptNonCashMandiri(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printBtpnDebitTransfer(CLPaymentResponse paymentDTO) {

        // Passes a fixed logo file name instead of the bank setting's value used by the other
        // receipts.
        byte[] receipt = CLReceiptUtility.genReceiptBtpnDebitTransfer(context, "bank_logo_1213_print.png", paymentDTO);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printDimoTransaction(CLPaymentResponse paymentDTO) {
        // Needs no context or bank setting; the second argument is fixed at false.
        byte[] receipt = CLReceiptUtility.genReceiptDimo(paymentDTO, false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printVoidNonCashTransaction(CLPaymentResponse paymentDTO) {

        // Same generator as the sale receipt, with true as the last argument.
        byte[] receipt = CLReceiptUtility.genReceiptNonCashMandiri(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                true);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printNonCashTransactionWithSign(CLPaymentResponse paymentDTO) {

        // Signature variant of the receipt, false for the sale layout.
        byte[] receipt = CLReceiptUtility.genReceiptNonCashWithSignMandiri(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printVoidNonCashTransactionWithSign(CLPaymentResponse paymentDTO) {

        // Signature variant with true, used for voided payments.
        byte[] receipt = CLReceiptUtility.genReceiptNonCashWithSignMandiri(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                true);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printOvoTransaction(CLPaymentResponse paymentDTO) {

        // Sale layout, last argument false; the void call passes true.
        byte[] receipt = CLReceiptUtility.genReceiptOvo(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printVoidOvoTransaction(CLPaymentResponse paymentDTO) {

        // Void layout of the same receipt generator.
        byte[] receipt = CLReceiptUtility.genReceiptOvo(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                true);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printGoPayTransaction(CLPaymentResponse paymentDTO) {

        // Only a sale layout exists for this payment kind; doPrintGoPay does no void check.
        byte[] receipt = CLReceiptUtility.genReceiptGoPay(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    private void printKredivoPayTransaction(CLPaymentResponse paymentDTO) {

        // Like the previous receipts, appended to the queue and printed with the whole queue's
        // count.
        byte[] receipt = CLReceiptUtility.genReceiptKredivoPay(
                context,
                paymentDTO.getBankSetting().getbLForPrint(),
                paymentDTO,
                false);

        if (receipt != null) {
            receipts.add(receipt);
            bbDeviceController.startPrint(receipts.size(), 0);

        } else {
            printerConnection.onPrintingFailed();
        }
    }

    /**
     * Receives every controller event. Payment events become transactionFlow calls, connection
     * events become readerConnection and printerConnection calls, and print-data requests are
     * served from receipts. Many other events are only logged or left empty.
     */
    class CLBBDeviceListener implements BBDeviceController.BBDeviceControllerListener {

        /**
         * Pipe-separated card data given to onInitPayment. A swipe or an online request builds it,
         * and PIN entry extends it.
         */
        private String readerResponse;

        /**
         * Cardholder name from the last swipe, trimmed and, if not empty, hex-encoded in upper
         * case. It is appended as the last field after PIN entry.
         */
        private String cardHolderName;

        /**
         * Cleared for each online request, so a card without a PIN block does not send the
         * previous card's onlinePinKsn and epb.
         */
        HashMap<String, String> cardDataMap = new HashMap<>();

        /**
         * Resolves strings through the creating instance's context.
         */
        private String getString(int stringId) {
            return context.getResources().getString(stringId);
        }


        @Override
        public void onRequestSetAmount() {
            CLLoggingHelper.verbose("CLBBDeviceListener");
            // The reader asked for the amount, so it is answered from the stored payment copy.
            onPromptForAmount();
        }

        @Override
        public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
            CLLoggingHelper.verbose("CLBBDeviceListener");
            // Only logs which PIN source the reader asks for; no PIN data is sent back.
            if (pinEntrySource == BBDeviceController.PinEntrySource.KEYPAD) {
                if (clPayment.getCardProcessingMode() == CLCardProcessingMode.INTERNATIONAL_CARD) {
                    CLLoggingHelper.verbose("CLBBDeviceListener", "KEYPAD getIsUsingPIN " + clPayment.getCardProcessingMode().name());
                } else {
                    CLLoggingHelper.verbose("CLBBDeviceListener", "KEYPAD getIsUsingPIN " + String.valueOf(clPayment.getVerificationMode()));
                }

            } else {
                CLLoggingHelper.verbose("CLBBDeviceListener", "pin source non-keypad, get from Android/app ?");

            }
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            proceedOnlineProcess(tlv);
        }

        /**
         * Builds the chip-card reader response from the reader's TLV and passes it to the payment
         * flow.
         */
        private void proceedOnlineProcess(String tlv) {
            // Set before the response is built, so any host reply to this request uses the chip
            // form with DF8340.
            CLBBReaderHandler.cardType = BBDeviceController.CheckCardResult.USE_ICC_CARD;
            isDipCard = true;

            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(tlv);

            cardDataMap.clear();
            Object[] keys = decodeData.keySet().toArray();
            Arrays.sort(keys);
            for (Object key : keys) {
                String keyValue = decodeData.get(key);
                cardDataMap.put(key.toString(), keyValue);

            }

            // Logs only the key names, never the card values.
            for (Map.Entry<String, String> entry : cardDataMap.entrySet()) {
                CLLoggingHelper.verbose("CLBBDeviceListener", entry.getKey());
            }

            // With all four parts present: onlineMessageKsn|encOnlineMessage|onlinePinKsn|epb.
            // Without a PIN block the last two are left out. A missing KSN or message is written
            // as the text "null" by StringBuilder.
            StringBuilder builder = new StringBuilder();
            builder.append(cardDataMap.get("onlineMessageKsn")).append("|");
            builder.append(cardDataMap.get("encOnlineMessage"));

            if (cardDataMap.get("onlinePinKsn") != null) {
                String onlinePinKsn = cardDataMap.get("onlinePinKsn");
                builder.append("|").append(onlinePinKsn);
            }

            if (cardDataMap.get("epb") != null) {
                builder.append("|").append(cardDataMap.get("epb"));
            }

            readerResponse = builder.toString();
            CLLoggingHelper.verbose("CLBBDeviceListener", "reader response BBPOS EMV/Credit received");

            // Chip cards go straight to init payment; their PIN data, if any, is already part of
            // the TLV.
            initPaymentBBPOS(readerResponse);
        }

        @Override
        public void onRequestTerminalTime() {
            // Twelve digits, two each for year, month, day, hour, minute and second. Locale.US
            // keeps the digits ASCII.
            String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
            bbDeviceController.sendTerminalTime(terminalTime);
            CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.request_terminal_time) + " " + terminalTime);
        }

        @Override
        public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
            // REMOVE_CARD asks the flow to prompt for removal; any other text except
            // SHOW_THANK_YOU is ignored.
            if (displayText == BBDeviceController.DisplayText.REMOVE_CARD) {
                transactionFlow.onRemoveCard();
            } else if (displayText == BBDeviceController.DisplayText.SHOW_THANK_YOU) {
                // SHOW_THANK_YOU counts as card removal only for a chip card; a swipe has nothing
                // inserted.
                if (isDipCard) {
                    transactionFlow.onCardRemoved();
                }
            }
        }

        @Override
        public void onRequestFinalConfirm() {
            CLLoggingHelper.verbose("CLBBDeviceListener");
            // Always confirms; no prompt is shown to the user.
            bbDeviceController.sendFinalConfirmResult(true);
        }

        @Override
        public void onRequestPrintData(int index, boolean isPrintLast) {
            // index comes from the reader and must be below the count given to startPrint, or get
            // throws.
            bbDeviceController.sendPrintData(receipts.get(index));
        }

        @Override
        public void onPrintDataCancelled() {
            // A cancelled job is dropped, so it is not printed again with the next receipt.
            receipts.clear();
        }

        @Override
        public void onPrintDataEnd() {
            // Emptying the queue before reporting success keeps the next print's count right.
            receipts.clear();
            printerConnection.onPrintingFinished();
        }

        @Override
        public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
            CLLoggingHelper.verbose("CLBBDeviceListener", checkCardMode.toString());
        }

        @Override
        public void onWaitingReprintOrPrintNext() {
            CLLoggingHelper.verbose("CLBBDeviceListener", "onWaitingReprintOrPrintNext");

        }

        @Override
        public void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
            CLLoggingHelper.verbose("CLBBDeviceListener", "onReturnScanResults");

            // Only the first device in the list is compared with the companion's address; a match
            // later in the list is ignored.
            if (foundDevices.size() > 0) {
                String deviceAddress = foundDevices.get(0).getAddress();

                if (deviceAddress.equals(readerCompanion.getBtAddress())) {

                    // A running scan is stopped before connecting, so it does not report the
                    // device again.
                    if (isStartScan) {
                        bbDeviceController.stopBTScan();

                    }

                    // The address comes from the found device, which equals the companion's
                    // address at this point.
                    bbDeviceController.connectBT(btAdapter.getRemoteDevice(foundDevices.get(0).getAddress()));
                }
            }
        }

        @Override
        public void onBTScanTimeout() {
            // A scan that ends without a match starts another one for the companion's name, so
            // scanning repeats after every timeout.
            CLLoggingHelper.verbose("CLBBDeviceListener");

            String[] deviceNameNearby = {readerCompanion.getCompanionName()};
            // 60 is passed as the scan's timeout argument, the same value used after an unplanned
            // disconnect.
            bbDeviceController.startBTScan(deviceNameNearby, 60);

            isStartScan = true;
        }

        @Override
        public void onBTScanStopped() {
            CLLoggingHelper.verbose("CLBBDeviceListener");

            // Cleared so a later connect or scan result does not call stopBTScan again.
            isStartScan = false;
        }

        @Override
        public void onBTRequestPairing() {
        }

        @Override
        public void onBTConnected(BluetoothDevice bluetoothDevice) {
            // Moves the status out of CONNECTING, so initBBDevice accepts a later call.
            connectionStatus = CLConnectionStatus.CONNECTED;
            // Clearing the flag means the next unplanned drop starts a rescan.
            isManualClose = false;

            readerCompanion.setConnected(true);
            readerCompanion.setMessage(context.getString(R.string.reader_connected));

            // readerConnection must be registered; unlike onBTDisconnected there is no null check
            // here.
            readerConnection.onReaderConnected(readerCompanion);

            if (isHybrid) {
                CLPrinterCompanion clPrinterCompanion = new CLPrinterCompanion();
                clPrinterCompanion.setConnected(true);
                clPrinterCompanion.setMessage(context.getString(R.string.printer_connected));

                printerConnection.onPrinterConnected(clPrinterCompanion);
            }

            // An empty serial number starts a device-info request; onReturnDeviceInfo then reports
            // the serial and may set isHybrid.
            if (readerCompanion.getSerialNumber().equals("")) {
                getSerialNumber();
            }

            // A connect reached through a scan ends that scan.
            if (isStartScan) {
                bbDeviceController.stopBTScan();
                isStartScan = false;
            }
        }

        @Override
        public void onBTDisconnected() {
            // The status is updated even when no receiver is registered and the method returns
            // early.
            connectionStatus = CLConnectionStatus.DISCONNECTED;

            CLLoggingHelper.verbose("CLBBDeviceListener", "Disconnected");

            if (readerConnection == null) {
                return;
            }

            readerCompanion.setConnected(false);
            readerCompanion.setMessage(context.getString(R.string.reader_disconnected));

            // isManualClose tells the receivers whether the drop was requested through this class.
            readerConnection.onReaderDisconnected(readerCompanion, isManualClose);

            if (isHybrid) {
                CLPrinterCompanion clPrinterCompanion = new CLPrinterCompanion();
                clPrinterCompanion.setConnected(false);
                clPrinterCompanion.setMessage(context.getString(R.string.printer_disconnected));

                printerConnection.onPrinterDisconnected(clPrinterCompanion, isManualClose);
            }

            // Only an unplanned drop starts a rescan by the companion's name; scan timeouts then
            // restart it in onBTScanTimeout.
            if (!isManualClose) {
                String[] deviceNameNearby = {readerCompanion.getCompanionName()};
                bbDeviceController.startBTScan(deviceNameNearby, 60);

                isStartScan = true;
            }

        }

        @Override
        public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
            CLLoggingHelper.verbose("CLBBDeviceListener", "check card result: " + checkCardResult.toString());

            // The outcome of card detection. Failures go to the flow as interaction errors, a chip
            // card is only marked as EMV, and a swipe builds the reader response.
            if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD) {
                String s = getString(R.string.no_card_detected);
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (checkCardResult == BBDeviceController.CheckCardResult.USE_ICC_CARD) {
                // Card data for a chip card arrives later through onRequestOnlineProcess.
                clPayment.setSecurityType(JSONServiceDTO.SECURITY_TYPE.EMV);

                CLLoggingHelper.verbose("CLBBDeviceListener", "old flow for EMV/credit");
            } else if (checkCardResult == BBDeviceController.CheckCardResult.NOT_ICC) {

                String s = getString(R.string.card_inserted);

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
                String s = getString(R.string.bad_swipe);

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {

                CLLoggingHelper.verbose("flow", "swiped card / debit");

                clPayment.setSecurityType(JSONServiceDTO.SECURITY_TYPE.MSR);

                // Recorded at once, so host error replies for this payment use the fixed 8A form.
                cardType = BBDeviceController.CheckCardResult.MSR;
                isDipCard = false;

                String ksn = decodeData.get("ksn");
                String encTrack2 = decodeData.get("encTrack2");
                CLLoggingHelper.verbose("CLBBDeviceListener", "encTrack2 received");
                // For example, ksn K and track T give K|T. PIN entry later adds more fields.
                readerResponse = ksn + "|" + encTrack2;
                cardHolderName = decodeData.get("cardholderName");
                // decodeData must contain cardholderName, since trim is called on it directly.
                cardHolderName = cardHolderName.trim();
                if (!cardHolderName.isEmpty()) {
                    // An empty name stays empty and is not hex-encoded.
                    cardHolderName = CLHexUtil.asciiToHex(cardHolderName);
                    cardHolderName = cardHolderName.toUpperCase();

                }

                // The local variable shadows the static field's name but refers to the same
                // object.
                CLPayment clPayment = CLBBReaderHandler.clPayment;

                // An empty encrypted track is reported as a bad swipe instead of starting payment.
                if (!encTrack2.isEmpty()) {
                    CLVerificationMode clVerificationMode = clPayment.getVerificationMode();

                    // PIN mode, or no mode at all, asks for a PIN first. Signature and no-PIN
                    // modes send ksn|encTrack2 at once. Any other mode value gets no further
                    // action.
                    if (clVerificationMode == CLVerificationMode.PIN) {
                        doInputPinRequest();
                    } else if (clVerificationMode == CLVerificationMode.SIGNATURE ||
                            clVerificationMode == CLVerificationMode.NO_PIN) {
                        initPaymentBBPOS(readerResponse);
                    } else if (clVerificationMode == null) {
                        doInputPinRequest();
                    }

                } else {
                    String s = getString(R.string.bad_swipe);

                    transactionFlow.onTransactionErrorByInteraction(s);
                }

            } else if (checkCardResult == BBDeviceController.CheckCardResult.MAG_HEAD_FAIL) {
                // A magnetic-head failure is only logged; the flow gets no callback.
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.mag_head_fail));

            } else if (checkCardResult == BBDeviceController.CheckCardResult.USE_ICC_CARD) {

                String s = getString(R.string.use_icc_card) + "\n";
                if (decodeData != null) {
                    String formatID = decodeData.get("formatID");
                    String maskedPAN = decodeData.get("maskedPAN");
                    String ksn = decodeData.get("ksn");
                    String serviceCode = decodeData.get("serviceCode");
                    String track1Length = decodeData.get("track1Length");
                    String track2Length = decodeData.get("track2Length");
                    String track3Length = decodeData.get("track3Length");
                    String encTracks = decodeData.get("encTracks");
                    String encTrack1 = decodeData.get("encTrack1");
                    String encTrack2 = decodeData.get("encTrack2");
                    String encTrack3 = decodeData.get("encTrack3");
                    String track1Status = decodeData.get("track1Status");
                    String track2Status = decodeData.get("track2Status");
                    String track3Status = decodeData.get("track3Status");
                    String partialTrack = decodeData.get("partialTrack");
                    String productType = decodeData.get("productType");
                    String trackEncoding = decodeData.get("trackEncoding");
                    String randomNumber = decodeData.get("randomNumber");
                    String encWorkingKey = decodeData.get("encWorkingKey");
                    String mac = decodeData.get("mac");

                    s += getString(R.string.format_id) + " " + formatID + "\n";
                    s += getString(R.string.masked_pan) + " " + maskedPAN + "\n";
                    s += getString(R.string.ksn) + " " + ksn + "\n";
                    s += getString(R.string.service_code) + " " + serviceCode + "\n";
                    s += getString(R.string.track_1_length) + " " + track1Length + "\n";
                    s += getString(R.string.track_2_length) + " " + track2Length + "\n";
                    s += getString(R.string.track_3_length) + " " + track3Length + "\n";
                    s += getString(R.string.encrypted_tracks) + " " + encTracks + "\n";
                    s += getString(R.string.encrypted_track_1) + " " + encTrack1 + "\n";
                    s += getString(R.string.encrypted_track_2) + " " + encTrack2 + "\n";
                    s += getString(R.string.encrypted_track_3) + " " + encTrack3 + "\n";
                    s += getString(R.string.track_1_status) + " " + track1Status + "\n";
                    s += getString(R.string.track_2_status) + " " + track2Status + "\n";
                    s += getString(R.string.track_3_status) + " " + track3Status + "\n";
                    s += getString(R.string.partial_track) + " " + partialTrack + "\n";
                    s += getString(R.string.product_type) + " " + productType + "\n";
                    s += getString(R.string.track_encoding) + " " + trackEncoding + "\n";
                    s += getString(R.string.random_number) + " " + randomNumber + "\n";
                    s += getString(R.string.encrypted_working_key) + " " + encWorkingKey + "\n";
                    s += getString(R.string.mac) + " " + mac + "\n";

                }

                CLLoggingHelper.verbose("CLBBDeviceListener", s);


            } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {

                // A detected tap is only logged; the flow gets no callback.
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.tap_card_detected));

            } else if (checkCardResult == BBDeviceController.CheckCardResult.TAP_CARD_DETECTED) {

                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.start_emv));

            }

        }


        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
            // Reads every device-info field and logs them, but only the serial number affects
            // state or callbacks.
            String isSupportedTrack1 = deviceInfoData.get("isSupportedTrack1");
            String isSupportedTrack2 = deviceInfoData.get("isSupportedTrack2");
            String isSupportedTrack3 = deviceInfoData.get("isSupportedTrack3");
            String bootLoaderVersion = deviceInfoData.get("bootloaderVersion");
            String firmwareVersion = deviceInfoData.get("firmwareVersion");
            String mainProcessorVersion = deviceInfoData.get("mainProcessorVersion");
            String coProcessorVersion = deviceInfoData.get("coprocessorVersion");
            String coProcessorBootLoaderVersion = deviceInfoData.get("coprocessorBootloaderVersion");
            String isUSBConnected = deviceInfoData.get("isUsbConnected");
            String isCharging = deviceInfoData.get("isCharging");
            String batteryLevel = deviceInfoData.get("batteryLevel");
            String batteryPercentage = deviceInfoData.get("batteryPercentage");
            String hardwareVersion = deviceInfoData.get("hardwareVersion");
            String productID = deviceInfoData.get("productId");
            String pinKsn = deviceInfoData.get("pinKsn");
            String emvKsn = deviceInfoData.get("emvKsn");
            String trackKsn = deviceInfoData.get("trackKsn");
            String terminalSettingVersion = deviceInfoData.get("terminalSettingVersion");
            String deviceSettingVersion = deviceInfoData.get("deviceSettingVersion");
            String formatId = deviceInfoData.get("formatID");
            String vendorIdHex = deviceInfoData.get("vendorID");
            String vendorIdAscii = "";
            String csn = deviceInfoData.get("csn");
            String uid = deviceInfoData.get("uid");
            String serialNumber = deviceInfoData.get("serialNumber");
            String modelName = deviceInfoData.get("modelName");
            String macKsn = deviceInfoData.get("macKsn");
            String nfcKsn = deviceInfoData.get("nfcKsn");
            String messageKsn = deviceInfoData.get("messageKsn");
            String bID = deviceInfoData.get("bID");
            String publicKeyVersion = deviceInfoData.get("publicKeyVersion");

            // The vendor ID is converted to ASCII only when it is non-empty and does not start
            // with "00"; otherwise vendorIdAscii stays empty.
            if (vendorIdHex != null && !vendorIdHex.equals("") && !vendorIdHex.substring(0, 2).equalsIgnoreCase("00")) {
                vendorIdAscii = CLStringUtil.hexString2AsciiString(vendorIdHex);
            }

            String s = getString(R.string.format_id) + formatId + "\n";
            s += getString(R.string.vendor_id_hex) + vendorIdHex + "\n";
            s += getString(R.string.vendor_id_ascii) + vendorIdAscii + "\n";
            s += getString(R.string.bootloader_version) + bootLoaderVersion + "\n";
            s += getString(R.string.firmware_version) + firmwareVersion + "\n";
            s += getString(R.string.main_processor_version) + mainProcessorVersion + "\n";
            s += getString(R.string.coprocessor_version) + coProcessorVersion + "\n";
            s += getString(R.string.coprocessor_bootloader_version) + coProcessorBootLoaderVersion + "\n";
            s += getString(R.string.usb) + isUSBConnected + "\n";
            s += getString(R.string.charge) + isCharging + "\n";
            s += getString(R.string.battery_level) + batteryLevel + "\n";
            s += getString(R.string.battery_percentage) + batteryPercentage + "\n";
            s += getString(R.string.hardware_version) + hardwareVersion + "\n";
            s += getString(R.string.track_1_supported) + isSupportedTrack1 + "\n";
            s += getString(R.string.track_2_supported) + isSupportedTrack2 + "\n";
            s += getString(R.string.track_3_supported) + isSupportedTrack3 + "\n";
            s += getString(R.string.product_id) + productID + "\n";
            s += getString(R.string.pin_ksn) + pinKsn + "\n";
            s += getString(R.string.emv_ksn) + emvKsn + "\n";
            s += getString(R.string.track_ksn) + trackKsn + "\n";
            s += getString(R.string.terminal_setting_version) + terminalSettingVersion + "\n";
            s += getString(R.string.device_setting_version) + deviceSettingVersion + "\n";
            s += getString(R.string.csn) + csn + "\n";
            s += getString(R.string.uid) + uid + "\n";
            s += getString(R.string.serial_number) + serialNumber + "\n";
            // Optional fields are logged only when they are present and non-empty.
            if (modelName != null && !modelName.equals("")) {
                s += getString(R.string.model_name) + modelName + "\n";
            }
            if (macKsn != null && !macKsn.equals("")) {
                s += getString(R.string.mac_ksn) + macKsn + "\n";
            }
            if (nfcKsn != null && !nfcKsn.equals("")) {
                s += getString(R.string.nfc_ksn) + nfcKsn + "\n";
            }
            if (messageKsn != null && !messageKsn.equals("")) {
                s += getString(R.string.message_ksn) + messageKsn + "\n";
            }
            if (bID != null && !bID.equals("")) {
                s += getString(R.string.b_id) + "  :" + bID + "\n";
            }
            if (publicKeyVersion != null && !publicKeyVersion.equals("")) {
                s += getString(R.string.public_key_version) + "  :" + publicKeyVersion + "\n";
            }


            CLLoggingHelper.verbose("CLBBDeviceListener", s);

            // A serial number starting with the fourth reader-name prefix marks a reader with a
            // printer: isHybrid is set and the printer is reported connected. serialNumber must be
            // present.
            CLPropertiesHolder clPropertiesHolder = new CLPropertiesHolder();
            if (serialNumber.startsWith(clPropertiesHolder.getReaderNamePrefixes()[3])) {
                isHybrid = true;

                CLPrinterCompanion clPrinterCompanion = new CLPrinterCompanion();
                clPrinterCompanion.setConnected(true);
                clPrinterCompanion.setMessage(context.getString(R.string.printer_connected));

                printerConnection.onPrinterConnected(clPrinterCompanion);
            }

            // Reported after any hybrid detection, so the receiver sees the printer state first.
            readerConnection.onGetSerialNumberSucceeded(serialNumber);
        }


        @Override
        public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
            // Maps the reader's final result to a flow callback. For APPROVED and DECLINED, the
            // recorded step decides which callback runs.
            if (transactionResult == BBDeviceController.TransactionResult.APPROVED) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "on Return transaction result: APPROVED");

                // After an issuer-script write, approval means the script succeeded; otherwise
                // approval triggers onTcAdvice.
                if (flowEnum == BBPOS_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT) {
                    transactionFlow.onWriteIssuerScriptBeforeConfirmPaymentSuccess();
                } else {
                    transactionFlow.onTcAdvice();
                }

            } else if (transactionResult == BBDeviceController.TransactionResult.TERMINATED) {

                String s = "";
                s += getString(R.string.transaction_terminated) + "";

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.DECLINED) {

                // A decline while a confirm request is recorded is reported as a reader timeout on
                // confirmation.
                if (flowEnum == BBPOS_FLOW_ENUM.CONFIRM_PAYMENT_REQUEST) {

                    transactionFlow.onConfirmPaymentReaderTimeout();

                } else if (flowEnum == BBPOS_FLOW_ENUM.START_CARD_REQUEST) {

                    // A decline during card reading looks at tag 95 if batch data supplied one, to
                    // tell a wrong verification mode from a plain decline.
                    if (tag95 != null) {
                        handleWrongVerificationMode();
                    } else {
                        String s = "";
                        s += getString(R.string.transaction_declined) + "";

                        transactionFlow.onTransactionErrorByInteraction(s);
                    }

                } else if (flowEnum == BBPOS_FLOW_ENUM.START_PAYMENT_SUCCESS ||
                        flowEnum == BBPOS_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT) {

                    // A decline after approval or after the issuer script asks the flow for a
                    // reversal. Other recorded steps get no callback.
                    transactionFlow.onReversalRequest();

                }
            } else if (transactionResult == BBDeviceController.TransactionResult.CANCELED) {

                String s = "";
                s += context.getString(R.string.transaction_cancel) + "";

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.TIMEOUT) {
                String s = "";
                s += getString(R.string.timeout) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT) {

                // The combined cancel-or-timeout result reuses the timeout message.
                String s = "";
                s += getString(R.string.timeout) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.CAPK_FAIL) {

                String s = "";
                s += getString(R.string.transaction_capk_fail) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.NOT_ICC) {

                String s = "";
                s += getString(R.string.transaction_not_icc) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.SELECT_APP_FAIL) {

                String s = "";
                s += getString(R.string.transaction_app_fail) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.DEVICE_ERROR) {

                String s = "";
                s += getString(R.string.transaction_device_error) + "";

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.APPLICATION_BLOCKED) {

                String s = "";
                s += getString(R.string.transaction_application_blocked) + "";

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.ICC_CARD_REMOVED) {

                // Card removal after the issuer script counts as issuer-script success; at any
                // other step it is an unexpected removal.
                if (flowEnum == BBPOS_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT) {

                    transactionFlow.onWriteIssuerScriptBeforeConfirmPaymentSuccess();

                } else {
                    String s = "";
                    s += getString(R.string.transaction_icc_card_removed) + "";

                    transactionFlow.onCardRemovedUnexpected(s);
                }

            } else if (transactionResult == BBDeviceController.TransactionResult.CARD_BLOCKED) {

                String s = "";
                s += getString(R.string.transaction_card_blocked) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED) {

                String s = "";
                s += getString(R.string.transaction_card_not_supported) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED) {

                String s = "";
                s += getString(R.string.transaction_condition_not_satisfied) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.INVALID_ICC_DATA) {

                String s = "";
                s += getString(R.string.transaction_invalid_icc_data) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA) {

                String s = "";
                s += getString(R.string.transaction_missing_mandatory_data) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (transactionResult == BBDeviceController.TransactionResult.NO_EMV_APPS) {

                String s = "";
                s += getString(R.string.transaction_no_emv_apps) + "";
                transactionFlow.onTransactionErrorByInteraction(s);

            }
        }

        private void handleWrongVerificationMode() {
            // inspects one bit of the third byte of tag 95 (hex) to tell a verification mode problem apart
            String thirdByte = tag95.substring(4, 6);
            // tag95 must have at least six hex digits. For example, a third byte of 08 parses to
            // 8, which is 1000 in binary and is padded to 00001000.
            int value = Integer.parseInt(thirdByte, 16);
            String bits = String.format("%8s", Integer.toBinaryString(value)).replace(' ', '0');

            // Index 4 of the padded string, counting from the most significant bit at index 0, is
            // the bit worth 8; in the example it is '1'.
            if (bits.charAt(4) == '1') {

                // This message is fixed text, not a string resource like the other errors.
                transactionFlow.onTransactionErrorByInteraction("Wrong card verification mode");
            } else {

                String s = "";
                s += getString(R.string.declined) + "";
                transactionFlow.onTransactionErrorByInteraction(s);
            }
        }

        @Override
        public void onReturnBatchData(String data) {
            Hashtable<String, String> decodeData = BBDeviceController.decodeTlv(data);

            // Kept for handleWrongVerificationMode; it is null when the batch data has no tag 95.
            tag95 = decodeData.get("95");

            Object[] keys = decodeData.keySet().toArray();
            Arrays.sort(keys);
            StringBuilder s = new StringBuilder(getString(R.string.batch_data) + "\n");
            for (Object key : keys) {
                String keyValue = decodeData.get(key);
                s.append(key).append(": ").append(keyValue).append("\n");
            }
        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
            // Logs only the keys that are present; a failure logs just the tag.
            if (isSuccess) {
                String s = "";
                if (decodeData.containsKey("ksn")) {
                    s += getString(R.string.ksn) + decodeData.get("ksn") + "\n";
                }
                if (decodeData.containsKey("randomNumber")) {
                    s += getString(R.string.random_number) + decodeData.get("randomNumber") + "\n";
                }
                if (decodeData.containsKey("encData")) {
                    s += getString(R.string.encrypted_data) + decodeData.get("encData") + "\n";
                }

                if (decodeData.containsKey("mac")) {
                    s += getString(R.string.mac) + decodeData.get("mac") + "\n";
                }
                CLLoggingHelper.verbose("CLBBDeviceListener", s);
            } else {

                CLLoggingHelper.verbose("CLBBDeviceListener");
            }
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {
            // The ICC power-off result is only logged.
            if (isSuccess) {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.power_off_icc_success));
            } else {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.power_off_icc_failed));
            }
        }

        @Override
        public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
            // Battery warnings are only logged; other statuses are ignored.
            if (batteryStatus == BBDeviceController.BatteryStatus.LOW) {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.battery_low));
            } else if (batteryStatus == BBDeviceController.BatteryStatus.CRITICALLY_LOW) {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.battery_critically_low));
            }
        }

        @Override
        public void onAudioDevicePlugged() {
            CLLoggingHelper.verbose("CLBBDeviceListener", "Device plugged");

        }

        @Override
        public void onAudioDeviceUnplugged() {
            CLLoggingHelper.verbose("CLBBDeviceListener", "Device Unplugged");

        }

        @Override
        public void onError(BBDeviceController.Error error, String s) {

            String errorMsg = "";
            // Turns the error into a message. An error not listed here leaves errorMsg empty, and
            // the empty text is still sent to the receivers.
            if (error == BBDeviceController.Error.CMD_NOT_AVAILABLE) {
                errorMsg = getString(R.string.command_not_available);
            } else if (error == BBDeviceController.Error.TIMEOUT) {
                errorMsg = getString(R.string.device_no_response);
            } else if (error == BBDeviceController.Error.UNKNOWN) {
                errorMsg = getString(R.string.unknown_error);
            } else if (error == BBDeviceController.Error.DEVICE_BUSY) {
                errorMsg = getString(R.string.device_busy);
            } else if (error == BBDeviceController.Error.INPUT_OUT_OF_RANGE) {
                errorMsg = getString(R.string.out_of_range);
            } else if (error == BBDeviceController.Error.INPUT_INVALID_FORMAT) {
                errorMsg = getString(R.string.invalid_format);
            } else if (error == BBDeviceController.Error.INPUT_INVALID) {
                errorMsg = getString(R.string.input_invalid);
            } else if (error == BBDeviceController.Error.CASHBACK_NOT_SUPPORTED) {
                errorMsg = getString(R.string.cashback_not_supported);
            } else if (error == BBDeviceController.Error.CRC_ERROR) {
                errorMsg = getString(R.string.crc_error);
            } else if (error == BBDeviceController.Error.COMM_ERROR) {
                errorMsg = getString(R.string.comm_error);
            } else if (error == BBDeviceController.Error.FAIL_TO_START_BT) {
                errorMsg = getString(R.string.fail_to_start_bluetooth);
            } else if (error == BBDeviceController.Error.FAIL_TO_START_AUDIO) {
                errorMsg = getString(R.string.fail_to_start_audio);
            } else if (error == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
                errorMsg = getString(R.string.invalid_function);
            } else if (error == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
                errorMsg = getString(R.string.comm_link_uninitialized);
            } else if (error == BBDeviceController.Error.BTV4_NOT_SUPPORTED) {
                errorMsg = getString(R.string.bluetooth_4_not_supported);
            } else if (error == BBDeviceController.Error.CHANNEL_BUFFER_FULL) {
                errorMsg = getString(R.string.channel_buffer_full);
            } else if (error == BBDeviceController.Error.BLUETOOTH_PERMISSION_DENIED) {
                errorMsg = getString(R.string.bluetooth_permission_denied);
            } else if (error == BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED) {
                errorMsg = getString(R.string.volume_warning_not_accepted);
            } else if (error == BBDeviceController.Error.FAIL_TO_START_SERIAL) {
                errorMsg = getString(R.string.fail_to_start_serial);
            } else if (error == BBDeviceController.Error.USB_DEVICE_NOT_FOUND) {
                errorMsg = getString(R.string.usb_device_not_found);
            } else if (error == BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED) {
                errorMsg = getString(R.string.usb_device_permission_denied);
            } else if (error == BBDeviceController.Error.USB_NOT_SUPPORTED) {
                errorMsg = getString(R.string.usb_not_supported);
            }
            CLLoggingHelper.verbose("CLBBDeviceListener", errorMsg);
            // Only a pending connect is reset, so initBBDevice may try again; a CONNECTED status
            // is left unchanged.
            if (connectionStatus.getValue() == CLConnectionStatus.CONNECTING.getValue()) {
                connectionStatus = CLConnectionStatus.DISCONNECTED;
            }
            // readerConnection must be registered; it is called without a null check.
            readerConnection.onConnectionError(errorMsg);

            // Uses the companion's own hybrid flag, not the static isHybrid.
            if (readerCompanion.isHybrid()) {
                printerConnection.onConnectionError(errorMsg);
            }
        }


        @Override
        public void onDeviceHere(boolean isHere) {
            CLLoggingHelper.verbose("CLBBDeviceListener", "onDeviceHere: " + isHere);

        }


        @Override
        public void onSessionError(BBDeviceController.SessionError sessionError, String s) {

        }

        @Override
        public void onSessionInitialized() {

        }

        @Override
        public void onPowerButtonPressed() {

        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
            // A successful cancel of card reading ends the payment as aborted by the user; a
            // failed cancel is ignored.
            if (isSuccess) {
                transactionFlow.onTransactionErrorByInteraction(context.getResources().getString(R.string.aborted_by_user));
            }
        }

        @Override
        public void onReturnReversalData(String s) {
            CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.reversal_data) + s);
        }

        @Override
        public void onReturnAmountConfirmResult(boolean isSuccess) {
            // A rejected amount confirmation is reported as a connection error, not as a
            // transaction error.
            if (isSuccess) {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.amount_confirmed));
            } else {
                CLLoggingHelper.verbose("CLBBDeviceListener", getString(R.string.amount_canceled));
                readerConnection.onConnectionError(getString(R.string.amount_canceled));

            }
        }

        @Override
        public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
            CLLoggingHelper.verbose("CLBBDeviceListener");

            // Start empty, so a result without epb or ksn still adds empty fields in their place.
            String epb = "";
            String pinKsn = "";

            if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED) {

                String s = getString(R.string.pin_entered);

                if (decodeData.containsKey("epb")) {
                    epb = decodeData.get("epb");
                }
                if (decodeData.containsKey("ksn")) {
                    pinKsn = decodeData.get("ksn");
                }

                CLLoggingHelper.verbose("CLBBDeviceListener", "card data:" + s);

                // For example, K|T becomes K|T|P|E|N, adding the PIN KSN, the encrypted PIN block
                // and the hex name. A missing key leaves an empty part, so there are still five
                // fields.
                readerResponse += "|" + pinKsn + "|" + epb + "|" + cardHolderName;

                CLLoggingHelper.verbose("CLBBDeviceListener", "final reader response for Debit received");

                initPaymentBBPOS(readerResponse);

            } else if (pinEntryResult == BBDeviceController.PinEntryResult.BYPASS) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "PIN BYPASS");

                // Bypass sends the swipe data without PIN fields or the cardholder name.
                initPaymentBBPOS(readerResponse);

            } else if (pinEntryResult == BBDeviceController.PinEntryResult.CANCEL) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "PIN CANCEL");

                // Cancel, timeout and wrong length each end the payment with their own message.
                String s = getString(R.string.pin_canceled);

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (pinEntryResult == BBDeviceController.PinEntryResult.TIMEOUT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TIMEOUT");

                String s = getString(R.string.pin_timeout);

                transactionFlow.onTransactionErrorByInteraction(s);

            } else if (pinEntryResult == BBDeviceController.PinEntryResult.WRONG_PIN_LENGTH) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "WRONG_PIN_LENGTH");

                String s = getString(R.string.wrong_length);

                transactionFlow.onTransactionErrorByInteraction(s);

            }

        }

        @Override
        public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
            // Only missing paper, overheating and printer errors reach printerConnection; success
            // and wrong-command results are only logged.
            if (printResult == BBDeviceController.PrintResult.SUCCESS) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "SUCCESS");
            } else if (printResult == BBDeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED) {
                printerConnection.onPaperEmpty();
            } else if (printResult == BBDeviceController.PrintResult.WRONG_PRINTER_COMMAND) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "WRONG_CMD");
            } else if (printResult == BBDeviceController.PrintResult.OVERHEAT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "OVERHEAT");
                printerConnection.onOverHeat();
            } else if (printResult == BBDeviceController.PrintResult.PRINTER_ERROR) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "PRINTER_ERROR");
                // The enum name itself is sent as the error text.
                printerConnection.onConnectionError(printResult.toString());
            }

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> decodeData) {
            String amount = decodeData.get("amount");
            String cashbackAmount = decodeData.get("cashbackAmount");
            String currencyCode = decodeData.get("currencyCode");

            String s = getString(R.string.amount_with_colon) + amount + "\n";
            s += getString(R.string.cashback_with_colon) + cashbackAmount + "\n";
            s += getString(R.string.currency_with_colon) + currencyCode + "\n";
        }


        @Override
        public void onAudioAutoConfigProgressUpdate(double v) {

        }

        @Override
        public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError audioAutoConfigError) {

        }

        @Override
        public void onAudioAutoConfigCompleted(boolean b, String s) {

        }

        @Override
        public void onDeviceReset() {

        }

        @Override
        public void onBarcodeReaderConnected() {

        }

        @Override
        public void onBarcodeReaderDisconnected() {

        }

        @Override
        public void onNoAudioDeviceDetected() {

        }

        @Override
        public void onSerialConnected() {

        }

        @Override
        public void onSerialDisconnected() {

        }

        @Override
        public void onUsbConnected() {

        }

        @Override
        public void onUsbDisconnected() {

        }


        @Override
        public void onRequestSelectApplication(ArrayList<String> arrayList) {

        }

        @Override
        public void onReturnFunctionKey(BBDeviceController.FunctionKey functionKey) {

        }

        @Override
        public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> list) {

        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {

        }

        @Override
        public void onReturnCAPKLocation(String s) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnEmvReport(String s) {

        }

        @Override
        public void onRequestKeypadResponse() {

        }

        @Override
        public void onRequestDisplayAsterisk(int i) {

        }

        @Override
        public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

        }

        @Override
        public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean b) {

        }

        @Override
        public void onReturnDisableAccountSelectionResult(boolean b) {

        }

        @Override
        public void onDeviceDisplayingPrompt() {

        }

        @Override
        public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

        }

        @Override
        public void onRequestClearDisplay() {

        }

        @Override
        public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnControlLEDResult(boolean b, String s) {

        }

        @Override
        public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {

        }

        @Override
        public void onReturnEnableAccountSelectionResult(boolean b) {

        }

        @Override
        public void onEnterStandbyMode() {

        }

        @Override
        public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnBarcode(String s) {

        }

        @Override
        public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

        }

        @Override
        public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean b) {

        }

        @Override
        public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnRemoveCAPKResult(boolean b) {

        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean b) {

        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

        }

        @Override
        public void onReturnSetPinPadButtonsResult(boolean b) {

        }

        @Override
        public void onRequestStartEmv() {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {
            // Success is the signal to start reading the card. It builds the startEmv options from
            // the payment copy. Any other status is only logged, so the payment waits with no card
            // read and no flow callback.
            if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.SUCCESS) {

                if (clPayment.getTransactionType() == TransactionType.MINIATM_TRANSFER) {
                    checkCardMode = BBDeviceController.CheckCardMode.SWIPE;
                } else {
                    checkCardMode = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                }

                Hashtable<String, Object> emvOptionHashTable = new Hashtable<>();
                // START_WITH_FORCE_ONLINE is the EMV option for every payment started here.
                emvOptionHashTable.put("emvOption", BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE);

                // Always true here, since checkCardMode was just assigned.
                if (checkCardMode != null) {
                    emvOptionHashTable.put("checkCardMode", checkCardMode);
                }

                // The payment is marked EMV before reading starts; a swipe later changes it to
                // MSR.
                clPayment.setSecurityType(JSONServiceDTO.SECURITY_TYPE.EMV);

                BBDeviceController.CurrencyCharacter[] currencyCharacters = {
                        BBDeviceController.CurrencyCharacter.R,
                        BBDeviceController.CurrencyCharacter.P,
                        BBDeviceController.CurrencyCharacter.DOT,
                };

                emvOptionHashTable.put("amount", clPayment.getAmount());
                // Cashback is empty here, while setAmount sends "0".
                emvOptionHashTable.put("cashbackAmount", "");
                emvOptionHashTable.put("currencyCode", "360");
                emvOptionHashTable.put("transactionType", BBDeviceController.TransactionType.GOODS);
                emvOptionHashTable.put("currencyCharacters", currencyCharacters);

                // The set-amount timeout is passed as the string "200", just like the other
                // string-valued options.
                emvOptionHashTable.put("setAmountTimeout", "200");

                // Card-detection, online-request, amount and final-result callbacks follow from
                // this call.
                bbDeviceController.startEmv(emvOptionHashTable);

            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_FOUND");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "LENGTH_INCORRECT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TLV_INCORRECT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TLV_INCORRECT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "BOOTLOADER_NOT_SUPPORT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_ALLOWED_TO_ACCESS");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "USER_DEFINED_DATA_NOT_ENALBLED");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_WRITTEN_CORRECTLY");
            }

        }

        @Override
        public void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable) {
            // The status is read from the map's terminalSettingStatus key and cast; a missing key
            // gives null, which matches no branch.
            BBDeviceController.TerminalSettingStatus terminalSettingStatus = (BBDeviceController.TerminalSettingStatus) hashtable.get("terminalSettingStatus");
            if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.SUCCESS) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "SUCCESS");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_FOUND");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "LENGTH_INCORRECT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TLV_INCORRECT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TLV_INCORRECT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "BOOTLOADER_NOT_SUPPORT");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_ALLOWED_TO_ACCESS");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "USER_DEFINED_DATA_NOT_ENALBLED");
            } else if (terminalSettingStatus == BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY) {
                CLLoggingHelper.verbose("CLBBDeviceListener", "TAG_NOT_WRITTEN_CORRECTLY");
            }

        }

        @Override
        public void onReturnEmvCardDataResult(boolean b, String s) {
            CLLoggingHelper.verbose("CLBBDeviceListener");
        }

        @Override
        public void onReturnEmvCardNumber(boolean b, String s) {
            CLLoggingHelper.verbose("CLBBDeviceListener");
        }

        @Override
        public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

        }

        private void initPaymentBBPOS(String readerResponse) {
            // Every card path ends here. The second argument is always true, and the shared
            // payment copy goes with the reader response.
            transactionFlow.onInitPayment(
                    readerResponse,
                    true,
                    clPayment);
        }
    }

    /**
     * Steps stored in flowEnum. onReturnTransactionResult compares against START_CARD_REQUEST,
     * START_PAYMENT_SUCCESS, CONFIRM_PAYMENT_REQUEST and
     * WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT; any other recorded step gets no callback on a
     * decline.
     */
    private enum BBPOS_FLOW_ENUM {
        START_CARD_REQUEST,
        INIT_PAYMENT_SUCCESS,
        INIT_PAYMENT_ERROR,
        INIT_PAYMENT_TIMEOUT,
        START_PAYMENT_SUCCESS,
        START_PAYMENT_ERROR,
        START_PAYMENT_TIMEOUT,
        CONFIRM_PAYMENT_REQUEST,
        CONFIRM_PAYMENT_SUCCESS,
        CONFIRM_PAYMENT_ERROR,
        WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT,
        PAYMENT_ERROR,
        PAYMENT_CANCELLED,
        READER_ERROR,
        READER_TIMEOUT,
        PROCESSING_ERROR,
        INVALID_CARD,
        CARD_EXPIRED,
        PAYMENT_DECLINED,
        IPEK_NULL,
    }
}
