// A stand-in for the vendor's BBPOS device SDK class com.bbpos.bbdevice001.BbDeviceController, which can't be had here.
// It talks to no device: start() only reports ready, the other calls do nothing.
package com.bbpos.bbdevice001;

import android.content.Context;

import java.util.Hashtable;

public class BbDeviceController {
    public interface InitListener {
        void onReady();
    }

    public enum ConnectionMode {
        AUDIO, USB
    }

    private final InitListener listener;
    private ConnectionMode connectionMode;

    public BbDeviceController(Context context, InitListener listener) {
        this.listener = listener;
    }

    public static String getApiVersion() {
        return "";
    }

    public void start(Hashtable<String, String> settings) {
        connectionMode = ConnectionMode.AUDIO;
        listener.onReady();
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public void setHeadsetAudio(boolean enabled) {
    }

    public void sendText(String text) {
    }

    public void encryptDataWithSettings(Hashtable<String, Object> settings) {
    }

    public void exchangeApduBatch(Hashtable<Integer, String[]> commands) {
    }

    public void getDeviceInfo() {
    }

    public void getCAPKList() {
    }

    public void getCAPKDetail(String location) {
    }

    public void resetAudio() {
    }

    public void findCAPKLocation(Hashtable<String, String> data) {
    }

    public void updateCAPK(Hashtable<String, String> capk) {
    }

    public void getEmvReportList() {
    }

    public void getEmvReport(String tags) {
    }

    public boolean setAmount(Hashtable<String, Object> data) {
        return false;
    }

    public void cancelSetAmount() {
    }

    public void checkCard(Hashtable<String, Object> data) {
    }

    public void cancelCheckCard() {
    }

    public void encryptPin(Hashtable<String, Object> data) {
    }

    public void startEmv(Hashtable<String, Object> data) {
    }

    public void selectApplication(int index) {
    }

    public void cancelSelectApplication() {
    }

    public void sendPinEntryResult(String pin) {
    }

    public void bypassPinEntry() {
    }

    public void cancelPinEntry() {
    }

    public void sendOnlineProcessResult(String tlv) {
    }

    public void sendTerminalTime(String terminalTime) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed) {
    }

    public void sendFinalConfirmResult(boolean isConfirmed, String arqc) {
    }

    public void powerOnIcc() {
    }

    public void powerOffIcc() {
    }

    public void sendApdu(Hashtable<String, Object> data) {
    }

    public void getEmvCardData() {
    }

    public void getEmvCardNumber() {
    }

    public void startNfcDetection(Hashtable<String, Object> data) {
    }

    public void stopNfcDetection(Hashtable<String, Object> data) {
    }

    public void nfcDataExchange(Hashtable<String, Object> data) {
    }

    public void resetTerminal() {
    }

    public void updateTerminalSetting(String tlv) {
    }

    public void readTerminalSetting(String tags) {
    }

    public void readAID(String aid) {
    }

    public void updateAID(Hashtable<String, String> data) {
    }

    public void sendStringCommand(String command) {
    }

    public void requestDeviceInfo() {
    }

    public void isDeviceHere() {
    }

    public void pauseAudio() {
    }

    public void clearState() {
    }

    public void initSession(String sessionId) {
    }

    public boolean isSessionInitialized() {
        return false;
    }

    public void resetSession() {
    }

    public void startAudio() {
    }

    public void stopAudio() {
    }

    public void stopUsb() {
    }

    public void deleteBBDeviceController() {
    }
}
