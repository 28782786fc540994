/*
 * Exposes the audio-jack card reader as one class. Every request method passes its arguments
 * unchanged to the ControllerListener built in the constructor, and results come back through the
 * BaseListener given there. Apart from that controller, the class keeps no request state of its
 * own besides the static currentController, which releaseResources clears only while it still
 * points at this instance. The nested enums are the values that listener callbacks report and that
 * requests take. CapkValidator maps several of them to the vendor device's enums by constant name.
 */
package com.bbpos.audiocomm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The public face of the audio-jack reader: each request is handed to the package's
 * ControllerListener, which sends it over audio (or to the vendor device) and reports back through
 * the BaseListener.
 */
public class BaseController {
    static boolean otaEnabled = false;
    /**
     * Static, so every controller shares this one slot; this class only clears it, and only when
     * it holds this instance.
     */
    protected static BaseController currentController;

    /**
     * Final, so each controller keeps the same ControllerListener for its whole life, even after
     * releaseResources has closed it.
     */
    final ControllerListener controller;

    /**
     * Protected, so only subclasses or the package can build one; the context and the listener go
     * straight into the single ControllerListener.
     */
    protected BaseController(Context context, BaseListener listener) {
        controller = new ControllerListener(context, listener);
    }

    /**
     * Stops the audio link and unregisters the headset receiver.
     */
    protected void releaseResources() {
        // The controller is closed but not dropped, so a request made after this call still goes
        // to the same, closed ControllerListener.
        controller.close();
        // The identity check stops the release of an older controller from clearing the slot after
        // a newer one has taken it.
        if (currentController == this) {
            currentController = null;
        }
    }

    public void startAudio() {
        controller.startAudio();
    }

    public void stopAudio() {
        controller.stopAudio();
    }

    public void getDeviceInfo() {
        controller.getDeviceInfo();
    }

    public void isDeviceHere() {
        controller.isDeviceHere();
    }

    public void checkCard(Hashtable<String, Object> data) {
        controller.checkCard(data);
    }

    public void cancelCheckCard() {
        controller.cancelCheckCard();
    }

    public void startEmv(Hashtable<String, Object> data) {
        controller.startEmv(data);
    }

    /**
     * The only request here with a return value: the controller's boolean is passed back as it is.
     */
    public boolean setAmount(Hashtable<String, Object> data) {
        return controller.setAmount(data);
    }

    public void cancelSetAmount() {
        controller.cancelSetAmount();
    }

    public void selectApplication(int index) {
        controller.selectApplication(index);
    }

    public void cancelSelectApplication() {
        controller.cancelSelectApplication();
    }

    public void sendPinEntryResult(String pin) {
        controller.sendPinEntryResult(pin);
    }

    public void bypassPinEntry() {
        controller.bypassPinEntry();
    }

    public void cancelPinEntry() {
        controller.cancelPinEntry();
    }

    public void sendOnlineProcessResult(String tlv) {
        controller.sendOnlineProcessResult(tlv);
    }

    public void sendTerminalTime(String terminalTime) {
        controller.sendTerminalTime(terminalTime);
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
        controller.sendFinalConfirmResult(isConfirmed);
    }

    public void powerOnIcc() {
        controller.powerOnIcc();
    }

    public void powerOffIcc() {
        controller.powerOffIcc();
    }

    /**
     * Forwards to sendApduData; apduLength goes along unchanged, and nothing here compares it with
     * the length of apdu.
     */
    public void sendApdu(String apdu, int apduLength) {
        controller.sendApduData(apdu, apduLength);
    }

    public void encryptPin(Hashtable<String, Object> data) {
        controller.encryptPin(data);
    }

    public void encryptData(String data) {
        controller.encryptData(data);
    }

    public void getCAPKList() {
        controller.getCAPKList();
    }

    public void getCAPKDetail(String location) {
        controller.getCAPKDetail(location);
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
        controller.findCAPKLocation(data);
    }

    /**
     * Forwards to loadCapk with no checks at this level; CapkValidator.isValidCapk and
     * computeCapkChecksum are the checks available for a CapkInfo.
     */
    public void updateCAPK(CapkInfo capk) {
        controller.loadCapk(capk);
    }

    public void getEmvReportList() {
        controller.getEmvReportList();
    }

    public void getEmvReport(String tags) {
        controller.getEmvReport(tags);
    }

    public void getEmvCardData() {
        controller.getEmvCardData();
    }

    public void getEmvCardNumber() {
        controller.getEmvCardNumber();
    }

    public void resetTerminal() {
        controller.resetTerminal();
    }

    public void updateTerminalSetting(String tlv) {
        controller.updateTerminalSetting(tlv);
    }

    public void readTerminalSetting(String tags) {
        controller.readTerminalSetting(tags);
    }

    /**
     * The results of the requests above, posted on the thread that built the controller.
     */
    public interface BaseListener {
        void onWaitingForCard(CheckCardMode checkCardMode);

        void onOnlineProcessDataDetected();

        void onBatchDataDetected();

        void onReversalDataDetected();

        void notifyCheckCardResult(CardStatus cardStatus, Hashtable<String, String> decodeData);

        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnCancelCheckCardResult(boolean isSuccess);

        void notifyStartEmvResult(EmvStartResult result, String ksn);

        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        void onReturnCAPKList(List<CapkInfo> capkList);

        void notifyCapkDetail(CapkInfo capk);

        void onReturnCAPKLocation(String location);

        void onReturnUpdateCAPKResult(boolean isSuccess);

        void onReturnEmvReportList(Hashtable<String, String> data);

        void onReturnEmvReport(String tlv);

        void notifyTransactionResult(TransactionResult result, Hashtable<String, String> data);

        void onReturnBatchData(String tlv);

        void notifyTransactionLog(String tlv);

        void onReturnReversalData(String tlv);

        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void notifyApduResult(boolean isSuccess, String apdu, int apduLength);

        void notifyApduResultPkcs7(boolean isSuccess, String apdu);

        void notifyViposApduResult(String apdu);

        void notifyViposBatchApduResult(Hashtable<Integer, String> data);

        void notifyEmvCardBalance(boolean isSuccess, String balance);

        void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

        void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

        void notifyEmvLoadLogs(String[] logs);

        void notifyEmvTransactionLogs(String[] logs);

        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

        void onReturnKsn(Hashtable<String, String> ksnTable);

        void onReturnUpdateTerminalSettingResult(DeviceException status);

        void onReturnReadTerminalSettingValue(DeviceException status, String value);

        void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);

        void onReturnUpdateAIDResult(Hashtable<String, DeviceException> data);

        void onReturnReadAIDResult(Hashtable<String, Object> data);

        void onRequestSelectApplication(ArrayList<String> appList);

        void onRequestSetAmount();

        void onRequestPinEntry();

        void onRequestVerifyId(String tlv);

        void onRequestCheckServerConnectivity();

        void onRequestOnlineProcess(String tlv);

        void onRequestTerminalTime();

        void onRequestDisplayText(DisplayText displayText);

        void onRequestClearDisplay();

        void onRequestReferProcess(String pan);

        void onRequestAdviceProcess(String tlv);

        void onRequestFinalConfirm();

        void onAutoConfigProgressUpdate(double percentage);

        void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings);

        void onAutoConfigError(AutoConfigError autoConfigError);

        void onBatteryLow(BatteryLevel batteryLevel);

        void onNoDeviceDetected();

        void onDevicePlugged();

        void onDeviceUnplugged();

        void onDeviceHere(boolean isHere);

        void onError(ErrorCode errorCode, String errorMessage);

        void onPowerDown();

        void onPowerButtonPressed();

        void onDeviceReset();

        void onEnterStandbyMode();

        void onUsbConnected();

        void onUsbDisconnected();

        void onSessionInitialized();

        void onSessionError(SessionError sessionError, String errorMessage);

        void onReturnVasResult(VasResult vasResult, Hashtable<String, Object> data);

        void onRequestStartEmv();
    }

    /**
     * Passed to onError together with a message string; each constant name carries its own
     * meaning.
     */
    public enum ErrorCode {
        UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID,
        INPUT_INVALID_FORMAT, CRC_ERROR, COMM_ERROR, COMM_LINK_UNINITIALIZED, CASHBACK_NOT_SUPPORTED,
        FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_MODE, VOLUME_WARNING_NOT_ACCEPTED
    }

    public enum ConnectionState {
        NONE, AUDIO
    }

    /**
     * CapkValidator.toTransactionType accepts either a constant or its exact name as text, such as
     * "GOODS". toDeviceTransactionType then maps it to the vendor type by the same name, so
     * renaming a constant makes that mapping return null.
     */
    public enum TransactionType2 {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH
    }

    /**
     * Reported by onWaitingForCard. It is mapped by name to the vendor's CheckCardMode in
     * CapkValidator.toDeviceCheckMode, and a constant with no same-named vendor constant maps to
     * null instead of throwing.
     */
    public enum CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY, QR_CODE
    }

    /**
     * Reported by notifyCheckCardResult alongside a table of decoded string values.
     */
    public enum CardStatus {
        NONE, INSERTED_CARD, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, NO_RESPONSE, TRACK2_ONLY,
        NFC_TRACK2, USE_ICC_CARD
    }

    public enum EmvStartResult {
        SUCCESS, FAIL
    }

    /**
     * Reported by notifyTransactionResult with a string table. APPROVED is one of fifteen
     * outcomes, so code that tests only for APPROVED treats the other fourteen alike.
     */
    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, CARD_BLOCKED,
        DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA,
        CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
    }

    public enum NfcStatus {
        SUCCESS, NOT_YET_POWER_ON, NO_RESPONSE
    }

    public enum NfcDetectCardResult {
    }

    /**
     * Not a Throwable but a plain status value. It is reported on its own, or per key in a table
     * as onReturnUpdateAIDResult does, with SUCCESS among the outcomes.
     */
    public enum DeviceException {
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_ALLOWED_TO_ACCESS
    }

    public enum AutoConfigError {
    }

    public enum BatteryLevel {
        LOW, CRITICALLY_LOW
    }

    public enum DisplayText {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
        ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT,
        PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE,
        ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED,
        LAST_PIN_TRY
    }

    public enum SessionError {
    }

    public enum VasResult {
    }

    /**
     * Mapped by name into the enum of com.bbpos.bbdevice001.DeviceController by
     * CapkValidator.convertVasTerminalMode.
     */
    public enum VasTerminalMode {
    }

    /**
     * CapkValidator.convertNdefRecord turns a value into its constant name, and null stays null.
     */
    public enum NdefRecord {
    }

    public enum ApprovalResult {
        APPROVED, DECLINED
    }

    /**
     * Mapped by name in CapkValidator.toEmvOption, so both constants must keep names the vendor
     * enum also has.
     */
    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }

    /**
     * This enum and the three below become their constant names through CapkValidator's ...ToValue
     * methods, and null stays null.
     */
    public enum EncryptionMethod {
    }

    public enum EncryptionPadding {
    }

    public enum KeySource {
    }

    public enum KeyUsage {
    }
}
