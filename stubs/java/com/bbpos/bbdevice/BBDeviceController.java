// A stand-in for the vendor's BBPOS reader SDK class com.bbpos.bbdevice.BBDeviceController, which can't be had here.
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Acts as one WisePad reader reached over Bluetooth. It links to a bonded device when Bluetooth is
 * on, and its serial number is that device's name. A test gives it the card the customer presents
 * through system properties, read when the reader needs them:
 * <ul>
 * <li>bbdevice.card: "swipe" or "chip"; unset means no card is presented (NO_CARD).</li>
 * <li>bbdevice.card.pan, bbdevice.card.name: the card number and the cardholder's name.</li>
 * <li>bbdevice.card.pin: the PIN typed when the reader asks for one; unset means it is bypassed.</li>
 * <li>bbdevice.card.declines: "true" makes a chip refuse the host's approval.</li>
 * </ul>
 * Card data is not encrypted: tracks are BCD hex (PAN, D, YYMM, service code), the PIN block is a
 * clear ISO 9564 format 0 block. Every answer is posted to the main looper, as the reader's are.
 */
public class BBDeviceController {
    private static final String KSN = "FFFF9876543210E00001";
    private static final String EXPIRY = "3012";

    private static BBDeviceController instance;

    private BBDeviceControllerListener listener;
    private BluetoothDevice device;
    private boolean scanning;
    private Hashtable<String, String> terminalSetting = new Hashtable<>();
    private String amount;
    private boolean chipInserted;
    private boolean swiped;
    private int printCount;
    private int printIndex;

    public enum AccountSelectionResult {}

    public enum AudioAutoConfigError {}

    public enum BatteryStatus {LOW, CRITICALLY_LOW}

    public enum CheckCardMode {SWIPE, SWIPE_OR_INSERT_OR_TAP}

    public enum CheckCardResult {NO_CARD, MSR, BAD_SWIPE, NOT_ICC, MAG_HEAD_FAIL, USE_ICC_CARD, TAP_CARD_DETECTED}

    public enum ContactlessStatus {}

    public enum ContactlessStatusTone {}

    public enum CurrencyCharacter {R, P, DOT}

    public enum DisplayPromptResult {}

    public enum DisplayText {REMOVE_CARD, SHOW_THANK_YOU}

    public enum EmvOption {START_WITH_FORCE_ONLINE}

    public enum Error {
        CMD_NOT_AVAILABLE, TIMEOUT, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BT, FAIL_TO_START_AUDIO,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, COMM_LINK_UNINITIALIZED, BTV4_NOT_SUPPORTED, CHANNEL_BUFFER_FULL,
        BLUETOOTH_PERMISSION_DENIED, VOLUME_WARNING_NOT_ACCEPTED, FAIL_TO_START_SERIAL, USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED
    }

    public enum FunctionKey {}

    public enum NfcDetectCardResult {}

    public enum PhoneEntryResult {}

    public enum PinEntryResult {ENTERED, BYPASS, CANCEL, TIMEOUT, WRONG_PIN_LENGTH}

    public enum PinEntrySource {KEYPAD}

    public enum PrintResult {SUCCESS, NO_PAPER_OR_COVER_OPENED, WRONG_PRINTER_COMMAND, OVERHEAT, PRINTER_ERROR}

    public enum SessionError {}

    public enum TerminalSettingStatus {
        SUCCESS, LENGTH_INCORRECT, TLV_INCORRECT, TAG_NOT_FOUND, BOOTLOADER_NOT_SUPPORT, TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED, TAG_NOT_WRITTEN_CORRECTLY
    }

    public enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCELED, TIMEOUT, CANCELED_OR_TIMEOUT, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL,
        DEVICE_ERROR, APPLICATION_BLOCKED, ICC_CARD_REMOVED, CARD_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED,
        INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS
    }

    public enum TransactionType {GOODS}

    public enum VASResult {}

    public interface BBDeviceControllerListener {
        void onRequestSetAmount();
        void onRequestPinEntry(PinEntrySource pinEntrySource);
        void onRequestOnlineProcess(String tlv);
        void onRequestTerminalTime();
        void onRequestDisplayText(DisplayText displayText);
        void onRequestFinalConfirm();
        void onRequestPrintData(int index, boolean isPrintLast);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onWaitingForCard(CheckCardMode checkCardMode);
        void onWaitingReprintOrPrintNext();
        void onBTReturnScanResults(List<BluetoothDevice> foundDevices);
        void onBTScanTimeout();
        void onBTScanStopped();
        void onBTRequestPairing();
        void onBTConnected(BluetoothDevice bluetoothDevice);
        void onBTDisconnected();
        void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
        void onReturnTransactionResult(TransactionResult transactionResult);
        void onReturnBatchData(String data);
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onBatteryLow(BatteryStatus batteryStatus);
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onError(Error error, String s);
        void onDeviceHere(boolean isHere);
        void onSessionError(SessionError sessionError, String s);
        void onSessionInitialized();
        void onPowerButtonPressed();
        void onPowerDown();
        void onReturnCancelCheckCardResult(boolean isSuccess);
        void onReturnReversalData(String s);
        void onReturnAmountConfirmResult(boolean isSuccess);
        void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData);
        void onReturnPrintResult(PrintResult printResult);
        void onReturnAmount(Hashtable<String, String> decodeData);
        void onAudioAutoConfigProgressUpdate(double v);
        void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError);
        void onAudioAutoConfigCompleted(boolean b, String s);
        void onDeviceReset();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onNoAudioDeviceDetected();
        void onSerialConnected();
        void onSerialDisconnected();
        void onUsbConnected();
        void onUsbDisconnected();
        void onRequestSelectApplication(ArrayList<String> arrayList);
        void onReturnFunctionKey(FunctionKey functionKey);
        void onReturnReadAIDResult(Hashtable<String, Object> hashtable);
        void onReturnCAPKList(List<CAPK> list);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String s);
        void onReturnEmvReportList(Hashtable<String, String> hashtable);
        void onReturnEmvReport(String s);
        void onRequestKeypadResponse();
        void onRequestDisplayAsterisk(int i);
        void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus);
        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);
        void onReturnDisableInputAmountResult(boolean b);
        void onReturnDisableAccountSelectionResult(boolean b);
        void onDeviceDisplayingPrompt();
        void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone);
        void onRequestClearDisplay();
        void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnControlLEDResult(boolean b, String s);
        void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int i);
        void onReturnEnableAccountSelectionResult(boolean b);
        void onEnterStandbyMode();
        void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable);
        void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnBarcode(String s);
        void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
        void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s);
        void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable);
        void onReturnEnableInputAmountResult(boolean b);
        void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> hashtable);
        void onReturnRemoveCAPKResult(boolean b);
        void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable);
        void onReturnUpdateCAPKResult(boolean b);
        void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable);
        void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable);
        void onReturnSetPinPadButtonsResult(boolean b);
        void onRequestStartEmv();
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> hashtable);
        void onReturnEmvCardDataResult(boolean b, String s);
        void onReturnEmvCardNumber(boolean b, String s);
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> hashtable);
    }

    public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null) {
            instance = new BBDeviceController();
        }
        instance.listener = listener;
        return instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
    }

    public void setDetectAudioDevicePlugged(boolean detect) {
    }

    public boolean isAudioDevicePlugged() {
        return false;
    }

    /**
     * Links to the device when Bluetooth is on and the device is bonded, else reports
     * FAIL_TO_START_BT.
     */
    public void connectBT(final BluetoothDevice bluetoothDevice) {
        post(() -> {
            for (BluetoothDevice bonded : bondedDevices()) {
                if (bonded.getAddress().equals(bluetoothDevice.getAddress())) {
                    device = bonded;
                    listener.onBTConnected(bonded);
                    return;
                }
            }
            listener.onError(Error.FAIL_TO_START_BT, "");
        });
    }

    public void disconnectBT() {
        if (device != null) {
            device = null;
            chipInserted = false;
            post(() -> listener.onBTDisconnected());
        }
    }

    /**
     * Finds the bonded devices whose names start with one of the given names; with none, the scan
     * times out after scanTimeout seconds.
     */
    public void startBTScan(String[] deviceNames, int scanTimeout) {
        scanning = true;
        final List<BluetoothDevice> found = new ArrayList<>();
        for (BluetoothDevice bonded : bondedDevices()) {
            for (String name : deviceNames) {
                if (bonded.getName() != null && bonded.getName().startsWith(name) && !found.contains(bonded)) {
                    found.add(bonded);
                }
            }
        }
        if (!found.isEmpty()) {
            post(() -> listener.onBTReturnScanResults(found));
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (scanning) {
                    scanning = false;
                    listener.onBTScanTimeout();
                }
            }, scanTimeout * 1000L);
        }
    }

    public void stopBTScan() {
        scanning = false;
        post(() -> listener.onBTScanStopped());
    }

    /**
     * The serial number is the linked device's Bluetooth name.
     */
    public void getDeviceInfo() {
        if (!linked()) {
            return;
        }
        final Hashtable<String, String> info = new Hashtable<>();
        info.put("serialNumber", String.valueOf(device.getName()));
        post(() -> listener.onReturnDeviceInfo(info));
    }

    /**
     * Keeps the settings by tag; DF8400 02 makes a chip ask for the PIN.
     */
    public void updateTerminalSetting(String tlv) {
        if (!linked()) {
            return;
        }
        terminalSetting.putAll(decodeTlv(tlv));
        post(() -> listener.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.SUCCESS));
    }

    /**
     * Waits for the card given in the system properties: a swipe reports its track data, a chip
     * asks for the final confirmation first, and no card (or a chip in swipe-only mode) is
     * NO_CARD.
     */
    public void startEmv(Hashtable<String, Object> emvOptions) {
        if (!linked()) {
            return;
        }
        final CheckCardMode mode = (CheckCardMode) emvOptions.get("checkCardMode");
        final String card = System.getProperty("bbdevice.card", "");
        chipInserted = false;
        swiped = card.equals("swipe");
        post(() -> {
            listener.onWaitingForCard(mode);
            if (card.equals("swipe")) {
                Hashtable<String, String> data = new Hashtable<>();
                data.put("ksn", KSN);
                data.put("encTrack2", track2("101"));
                data.put("cardholderName", cardholderName());
                listener.onReturnCheckCardResult(CheckCardResult.MSR, data);
            } else if (card.equals("chip") && mode != CheckCardMode.SWIPE) {
                chipInserted = true;
                listener.onRequestFinalConfirm();
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.NO_CARD, new Hashtable<String, String>());
            }
        });
    }

    /**
     * Once confirmed, a chip asks for the PIN on the keypad when the terminal setting wants one,
     * then sends its online message (with the PIN block when a PIN was typed).
     */
    public void sendFinalConfirmResult(final boolean isConfirmed) {
        if (!linked() || !chipInserted) {
            return;
        }
        post(() -> {
            if (!isConfirmed) {
                listener.onReturnTransactionResult(TransactionResult.CANCELED);
                return;
            }
            String pin = System.getProperty("bbdevice.card.pin");
            String message = tlv("5A", even(pan())) + tlv("5F20", asciiHex(cardholderName())) + tlv("57", track2("201"));
            String online = tlv("C0", KSN) + tlv("C2", message);
            if ("02".equals(terminalSetting.get("DF8400"))) {
                listener.onRequestPinEntry(PinEntrySource.KEYPAD);
                if (pin != null) {
                    online += tlv("C1", KSN) + tlv("C7", pinBlock(pin));
                }
            }
            listener.onRequestOnlineProcess(online);
        });
    }

    /**
     * The host's answer to a chip, or to a swipe not verified at the keypad (written before its
     * signature is confirmed): 8A "00" is approved unless the card declines; a chip is then taken
     * out. A swipe verified by its PIN is settled by the host alone, so its answer is ignored, as
     * is one outside a card transaction.
     */
    public void sendOnlineProcessResult(String tlv) {
        if (!linked() || !(chipInserted || swiped)) {
            return;
        }
        final boolean approved = "3030".equals(decodeTlv(tlv).get("8A")) && !Boolean.getBoolean("bbdevice.card.declines");
        final boolean chip = chipInserted;
        chipInserted = false;
        swiped = false;
        post(() -> {
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
            if (chip) {
                listener.onRequestDisplayText(DisplayText.REMOVE_CARD);
                listener.onRequestDisplayText(DisplayText.SHOW_THANK_YOU);
            }
        });
    }

    /**
     * PIN entry for a swiped card: the PIN from the system properties, or a bypass when there is
     * none.
     */
    public void startPinEntry(Hashtable<String, Object> params) {
        if (!linked()) {
            return;
        }
        final String pin = System.getProperty("bbdevice.card.pin");
        swiped = false;
        post(() -> {
            Hashtable<String, String> data = new Hashtable<>();
            if (pin == null) {
                listener.onReturnPinEntryResult(PinEntryResult.BYPASS, data);
            } else {
                data.put("epb", pinBlock(pin));
                data.put("ksn", KSN);
                listener.onReturnPinEntryResult(PinEntryResult.ENTERED, data);
            }
        });
    }

    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType,
                             CurrencyCharacter[] currencyCharacters) {
        return true;
    }

    public void sendTerminalTime(String terminalTime) {
    }

    /**
     * Asks for each of the numOfData receipts in turn, then reports the print done.
     */
    public void startPrint(final int numOfData, int reprintOrPrintNextTimeout) {
        if (!linked()) {
            return;
        }
        printCount = numOfData;
        printIndex = 0;
        post(() -> listener.onRequestPrintData(0, numOfData == 1));
    }

    public void sendPrintData(byte[] data) {
        if (!linked() || printIndex >= printCount) {
            return;
        }
        final int next = ++printIndex;
        post(() -> {
            if (next < printCount) {
                listener.onRequestPrintData(next, next == printCount - 1);
            } else {
                listener.onReturnPrintResult(PrintResult.SUCCESS);
                listener.onPrintDataEnd();
            }
        });
    }

    /**
     * The bitmap as a raster image command (GS v 0), one bit per pixel, set for opaque pixels
     * darker than the threshold (0-255).
     */
    public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[4] = (byte) bytesPerRow;
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) height;
        command[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < threshold) {
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }

    /**
     * BER-TLV hex into values by tag; the reader's own tags C0, C1, C2 and C7 come under their
     * names. Reading stops at the first malformed item.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> decoded = new Hashtable<>();
        int i = 0;
        try {
            while (i + 4 <= tlv.length()) {
                int start = i;
                i += 2;
                if ((Integer.parseInt(tlv.substring(start, i), 16) & 0x1F) == 0x1F) {
                    while ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x80) != 0) {
                        i += 2;
                    }
                    i += 2;
                }
                String tag = tlv.substring(start, i).toUpperCase();
                int length = Integer.parseInt(tlv.substring(i, i + 2), 16);
                i += 2;
                if (length > 0x80) {
                    int lengthBytes = length - 0x80;
                    length = Integer.parseInt(tlv.substring(i, i + 2 * lengthBytes), 16);
                    i += 2 * lengthBytes;
                }
                decoded.put(name(tag), tlv.substring(i, i + 2 * length));
                i += 2 * length;
            }
        } catch (RuntimeException e) {
            // the rest is not TLV
        }
        return decoded;
    }

    private static String name(String tag) {
        switch (tag) {
            case "C0":
                return "onlineMessageKsn";
            case "C1":
                return "onlinePinKsn";
            case "C2":
                return "encOnlineMessage";
            case "C7":
                return "epb";
            default:
                return tag;
        }
    }

    private static String tlv(String tag, String value) {
        int length = value.length() / 2;
        return tag + (length > 0x7F ? "81" : "") + String.format("%02X", length) + value;
    }

    private static String pan() {
        return System.getProperty("bbdevice.card.pan", "4111111111111111");
    }

    private static String cardholderName() {
        return System.getProperty("bbdevice.card.name", "TEST CARD");
    }

    private static String even(String hex) {
        return hex.length() % 2 == 0 ? hex : hex + "F";
    }

    private static String track2(String serviceCode) {
        return even(pan() + "D" + EXPIRY + serviceCode);
    }

    private static String asciiHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /**
     * ISO 9564 format 0, in the clear.
     */
    private static String pinBlock(String pin) {
        String pan = pan();
        String pinField = (String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        return String.format("%016X", Long.parseLong(pinField, 16) ^ Long.parseLong(panField, 16));
    }

    private List<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? new ArrayList<>(adapter.getBondedDevices()) : new ArrayList<BluetoothDevice>();
    }

    private boolean linked() {
        if (device == null) {
            post(() -> listener.onError(Error.COMM_LINK_UNINITIALIZED, ""));
        }
        return device != null;
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
