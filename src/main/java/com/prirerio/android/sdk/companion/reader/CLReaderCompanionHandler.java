/*
 * Routes reader connection and payment events to a per-device controller chosen by a device type.
 * The constructor fills a map from device type to controller, and every routed method looks the
 * type up there. A null type makes a method do nothing, except doInitReaderConnection, which
 * reports that no reader is paired. The class keeps no record of where a transaction stands;
 * payment steps reach the controller in whatever order callers forward them.
 */
package com.prirerio.android.sdk.companion.reader;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.companion.hybrid.CLBBReaderHandler;
import com.prirerio.android.sdk.companion.reader.ingenico.CLICMPController;
import com.prirerio.android.sdk.model.CLDeviceTypeEnum;
import com.prirerio.android.sdk.payment.noncash.ICLPaymentFlow;

import java.util.HashMap;

public class CLReaderCompanionHandler implements ICLReaderHandler {
    private static final String TAG = "CLReaderCompanionHandler";
    private ICLReaderConnection readerConnection;
    private Context context;
    //check if BT is enable
    private BluetoothAdapter btAdapter;
    //set the type reader
    private HashMap<CLDeviceTypeEnum, ICLReaderController> readerTypes = new HashMap<>();
    private CLReaderCompanion companion;

    /**
     * Each controller is built once here with the same context and payment flow and lives as long
     * as this handler. The two BBPOS types get separate CLBBReaderHandler instances, so they share
     * no controller state. Only these three device types have a controller.
     */
    public CLReaderCompanionHandler(Context context, ICLPaymentFlow paymentFlow){
        // The adapter is fetched once. isBtEnabled asks this same adapter on every call, so it
        // reflects the radio's current state.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context;

        //add device and handler
        readerTypes.put(CLDeviceTypeEnum.INGENICO_ICMP_122, new CLICMPController(context, paymentFlow));
        readerTypes.put(CLDeviceTypeEnum.BBPOS_WISEPAD2, new CLBBReaderHandler(context, paymentFlow));
        readerTypes.put(CLDeviceTypeEnum.BBPOS_WISEPAD2_PLUS, new CLBBReaderHandler(context, paymentFlow));

    }

    @Override
    public void doInitReaderConnection(ICLReaderConnection connection, CLReaderCompanion companion) {
        this.readerConnection = connection;

        if(companion.getDeviceTypeEnum() != null) {
            readerTypes.get(companion.getDeviceTypeEnum()).registerReceiver(connection);
            readerTypes.get(companion.getDeviceTypeEnum()).startConnection(companion);
        }else{
            companion.setConnected(false);
            companion.setMessage(context.getString(R.string.no_reader_paired));
            connection.onNoReaderPaired(companion);
        }
    }

    @Override
    public void onGetSerialNumber(CLDeviceTypeEnum cLDeviceTypeEnum) {
        if(cLDeviceTypeEnum != null){
            readerTypes.get(cLDeviceTypeEnum).getSerialNumber();
        }
    }

    @Override
    public void doCloseReaderConnection(CLReaderCompanion companion) {
        if(companion.getDeviceTypeEnum() != null){
            readerTypes.get(companion.getDeviceTypeEnum()).closeReaderConnection();
        }
    }

    @Override
    public void onUnregisterReceiver(CLReaderCompanion companion) {
        if(companion.getDeviceTypeEnum() != null){
            readerTypes.get(companion.getDeviceTypeEnum()).unRegisterReceiver(companion.getBtAddress());
        }
    }

    @Override
    public boolean isBtEnabled() {
        return btAdapter.isEnabled();
    }

    @Override
    public void onStartNonCashTransactionFlow(CLDeviceTypeEnum cLDeviceTypeEnum, CLPayment cl) {
        if(cLDeviceTypeEnum != null){
            readerTypes.get(cLDeviceTypeEnum).startNonCashTransaction(cl);
        }
    }

    @Override
    public void onInitPaymentSuccess(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onInitPaymentSuccess(jsonServiceDTO);
        }
    }

    @Override
    public void onInitPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onInitPaymentError(jsonServiceDTO);
        }
    }

    @Override
    public void onInitPaymentTimeout(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onInitPaymentTimeout(jsonServiceDTO);
        }
    }

    @Override
    public void onStartPaymentSuccess(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onStartPaymentSuccess(jsonServiceDTO);
        }
    }

    @Override
    public void onStartPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onStartPaymentError(jsonServiceDTO);
        }
    }

    @Override
    public void onStartPaymentTimeout(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onStartPaymentTimeout(jsonServiceDTO);
        }
    }

    @Override
    public void onConfirmPaymentRequest(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onConfirmPaymentRequest(jsonServiceDTO);
        }
    }

    @Override
    public void onExitApplication(ICLApplicationState state) {

    }

    @Override
    public void doWriteIssuerScriptBeforeConfirmPayment(CLDeviceTypeEnum cLDeviceTypeEnum, String cltagData1, String cltagData2) {
        if(cLDeviceTypeEnum != null){
            readerTypes.get(cLDeviceTypeEnum).doWriteIssuerScriptBeforeConfirmPayment(cltagData1, cltagData2);
        }
    }

    @Override
    public void onConfirmPaymentError(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onConfirmPaymentError(jsonServiceDTO);
        }
    }

    @Override
    public void doProceedTransactionFailed(CLReaderCompanion reader, JSONServiceDTO jsonServiceDTO) {
        if(reader.getDeviceTypeEnum() != null){
            readerTypes.get(reader.getDeviceTypeEnum()).onStartPaymentError(jsonServiceDTO);
        }
    }

    @Override
    public void onCancelTransaction(ICLApplicationState state, JSONServiceDTO jsonServiceDTO) {

    }

    @Override
    public void onCancelCheckingHandler(CLDeviceTypeEnum cLDeviceTypeEnum) {
        if(cLDeviceTypeEnum != null){
            readerTypes.get(cLDeviceTypeEnum).cancelReadingCheckingHandler();
        }
    }

    @Override
    public void doRemoveCard(CLDeviceTypeEnum cLDeviceTypeEnum) {
        if(cLDeviceTypeEnum != null){
            readerTypes.get(cLDeviceTypeEnum).removeCard();
        }
    }
}
