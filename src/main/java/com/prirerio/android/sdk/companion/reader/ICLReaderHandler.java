/*
 * Entry point the app uses to drive whichever card reader is paired, without knowing the reader
 * model. Methods taking a CLReaderCompanion read its device type to pick a controller, while those
 * taking a CLDeviceTypeEnum use the type directly. In CLReaderCompanionHandler, a null type makes
 * them do nothing. doInitReaderConnection is the only call that binds a connection listener to a
 * controller.
 */
package com.prirerio.android.sdk.companion.reader;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLDeviceTypeEnum;

public interface ICLReaderHandler{
    /**
     * Results come back through readerConnection callbacks, not a return value.
     */
    void doInitReaderConnection(ICLReaderConnection readerConnection, CLReaderCompanion companion);
    void onGetSerialNumber(CLDeviceTypeEnum cLDeviceTypeEnum);
    void doCloseReaderConnection(CLReaderCompanion companion);
    void onUnregisterReceiver(CLReaderCompanion companion);
    /**
     * Reports the device's Bluetooth radio state, independent of any paired reader.
     */
    boolean isBtEnabled();

    void onStartNonCashTransactionFlow(CLDeviceTypeEnum cLDeviceTypeEnum, CLPayment cl);

    void onInitPaymentSuccess(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onInitPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onInitPaymentTimeout(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);


    void onStartPaymentSuccess(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onStartPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onStartPaymentTimeout(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);

    void onConfirmPaymentRequest(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onExitApplication(ICLApplicationState state);
    void doWriteIssuerScriptBeforeConfirmPayment(CLDeviceTypeEnum cLDeviceTypeEnum, String cltagData1, String cltagData2);

    void onConfirmPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void doProceedTransactionFailed(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO);
    void onCancelTransaction(ICLApplicationState state, JSONServiceDTO jsonServiceDTO);
    void onCancelCheckingHandler(CLDeviceTypeEnum cLDeviceTypeEnum);
    void doRemoveCard(CLDeviceTypeEnum cLDeviceTypeEnum);
}
