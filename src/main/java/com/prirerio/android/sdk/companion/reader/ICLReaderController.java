/*
 * Operations one reader model must support, from connecting and tearing down to each step of a
 * card payment. CLReaderCompanionHandler holds one implementation per device type and forwards
 * calls to it. Four of these methods are not reached through that handler:
 * proceedTransactionError, cancelTransaction, checkConnectionStatus and exitApplication.
 */
package com.prirerio.android.sdk.companion.reader;

import android.content.Context;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.bean.JSONServiceDTO;

public interface ICLReaderController {
    void startConnection(CLReaderCompanion reader);
    void registerReceiver(ICLReaderConnection readerConnection);
    /**
     * Receives the reader's Bluetooth address, as passed by the handler.
     */
    void unRegisterReceiver(String deviceId);
    void closeReaderConnection();
    void startNonCashTransaction(CLPayment clPayment);
    void onInitPaymentSuccess(JSONServiceDTO json);
    void onInitPaymentError(JSONServiceDTO json);
    void onInitPaymentTimeout(JSONServiceDTO json);
    void onStartPaymentSuccess(JSONServiceDTO json);
    void onStartPaymentError(JSONServiceDTO json);
    void onStartPaymentTimeout(JSONServiceDTO json);
    void onConfirmPaymentRequest(JSONServiceDTO json);
    void onConfirmPaymentError(JSONServiceDTO json);
    void proceedTransactionError(JSONServiceDTO json);
    void doWriteIssuerScriptBeforeConfirmPayment(String tag55Data, String tag71Data);
    void cancelReadingCheckingHandler();
    void removeCard();
    void cancelTransaction(JSONServiceDTO json);
    void checkConnectionStatus(String btDeviceAddress);
    void exitApplication(Context context);
    void getSerialNumber();
}
