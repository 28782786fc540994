/*
 * Validates and starts card sales and mini-ATM debit transfers, and hands cash and the five QR or
 * wallet payment kinds to six sub-handlers that it builds with itself as their callback. Before a
 * request is checked, it is filled in with the shared reader companion, the current location
 * model, the client time zone and the SALE transaction name. The presenter and the sub-handlers
 * report back through the on... methods, which pass each result to the ICLPaymentService given to
 * doStartPayment. That call must come before any payment or callback, because paymentService stays
 * null until then. State is shared through applicationState (reader, transaction name and type,
 * card mode) and through locationModel, which location updates replace and which is passed to
 * every sub-handler call.
 */
package com.prirerio.android.sdk.payment.noncash;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLCardProcessingMode;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLMiniAtmTransferPay;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.CLPropertiesHolder;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.payment.cash.CLCashHandler;
import com.prirerio.android.sdk.payment.cash.ICLCashHandler;
import com.prirerio.android.sdk.payment.cash.ICLCashService;
import com.prirerio.android.sdk.payment.dimo.CLDimoHandler;
import com.prirerio.android.sdk.payment.dimo.ICLDimoHandler;
import com.prirerio.android.sdk.payment.dimo.ICLDimoService;
import com.prirerio.android.sdk.payment.gopay.CLGoPayQRHandler;
import com.prirerio.android.sdk.payment.gopay.ICLGoPayQRHandler;
import com.prirerio.android.sdk.payment.gopay.ICLGoPayQRService;
import com.prirerio.android.sdk.payment.kredivo.CLKredivoHandler;
import com.prirerio.android.sdk.payment.kredivo.ICLKredivoHandler;
import com.prirerio.android.sdk.payment.kredivo.ICLKredivoService;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.payment.mandiripay.CLMandiriPayHandler;
import com.prirerio.android.sdk.payment.mandiripay.ICLMandiriPayHandler;
import com.prirerio.android.sdk.payment.mandiripay.ICLMandiriPayService;
import com.prirerio.android.sdk.payment.tcashqr.CLTCashQRCallback;
import com.prirerio.android.sdk.payment.tcashqr.CLTCashQRHandler;
import com.prirerio.android.sdk.payment.tcashqr.ICLTCashQRHandler;
import com.prirerio.android.sdk.payment.tcashqr.ICLTCashQRService;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;
import com.prirerio.android.sdk.util.CLDeviceUtil;

import java.util.ArrayList;

public class CLPaymentHandler extends CLBaseRequestHandler implements ICLCashService, ICLDimoService,
        ICLGoPayQRService, ICLKredivoService, IOnLocationUpdater,
        ICLMandiriPayService, CLPaymentHandlerCallback, ICLPaymentHandler, CLTCashQRCallback, ICLTCashQRService {
    /**
     * One sub-handler for each non-card payment kind. Each is given this object as its callback,
     * so its results come back through the matching on... methods below.
     */
    private ICLCashHandler cashHandler;
    private ICLTCashQRHandler tCashQRHandler;
    private ICLDimoHandler dimoHandler;
    private ICLMandiriPayHandler mandiriPayHandler;
    private ICLGoPayQRHandler goPayQRHandler;
    private ICLKredivoHandler kredivoHandler;
    /**
     * Starts as an empty model. onLocationUpdate replaces the reference, and
     * addPaymentDefaultValueNonPlayService writes a 0,0 location into it. Sub-handlers get
     * whatever object this field holds when they are called.
     */
    private LocationModel locationModel = new LocationModel();
    private ICLPaymentPresenter paymentPresenter;
    /**
     * A single response object reused across requests. Its message, success flag and transfer
     * detail stay set between calls unless they are reset, as doProceedDebitTransferPayment does
     * for the transfer detail.
     */
    private CLPaymentResponse paymentResponse = new CLPaymentResponse();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Assigned only in doStartPayment. Every relay callback and validation error goes through it.
     */
    private ICLPaymentService paymentService;
    private LocationUpdater locationUpdater;
    /**
     * Cache for getReader, built once per handler instance.
     */
    private CLReaderCompanion reader;
    /**
     * Transfer detail captured by onConfirmDebitTransfer. It is cleared when a new transfer starts
     * and when the user declines.
     */
    private CLTransferDetail transferDetail;
    /**
     * Result of pairedCompanion. Index 0 is read as the reader name and index 1 as its Bluetooth
     * address. Null means no paired device matched the configured prefixes.
     */
    private String[] readerCompanion;

    /**
     * Location updates start first, with this object as the listener, so onLocationUpdate can fill
     * locationModel. The presenter is created last, so it sees the reader companion chosen here.
     */
    public CLPaymentHandler(Activity context, Bundle arguments) {
        super(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        locationUpdater = new LocationUpdater();
        locationUpdater.startLocationUpdater(context, this, arguments);
        cashHandler = new CLCashHandler(context, this);
        tCashQRHandler = new CLTCashQRHandler(context, this);
        dimoHandler = new CLDimoHandler(context, this);
        mandiriPayHandler = new CLMandiriPayHandler(context, this);
        goPayQRHandler = new CLGoPayQRHandler(context, this);

        kredivoHandler = new CLKredivoHandler(context, this);
        // Looks for a paired device whose name matches one of the reader name prefixes from the
        // shared property holder.
        readerCompanion = CLDeviceUtil.pairedCompanion(applicationState.getPropertyHolder().getReaderNamePrefixes());
        if (this.readerCompanion != null) {
            // A reader companion already stored in applicationState is kept. A matched device only
            // fills an empty slot, so rebuilding this handler does not replace a reader that is
            // already set.
            if (applicationState.getReaderCompanion() == null) {
                applicationState.setReaderCompanion(getReader(this.readerCompanion));
            }
        } else {
            // When no paired device matched, a disconnected placeholder is stored. Unlike the
            // branch above, this overwrites any companion already present.
            CLReaderCompanion emptyReaderCompanion = emptyReaderCompanion();
            applicationState.setReaderCompanion(emptyReaderCompanion);
        }
        this.paymentPresenter = new CLPaymentPresenter(context, applicationState);
    }

    /**
     * Placeholder companion: not connected, and it carries a localized message saying no reader is
     * paired.
     */
    private CLReaderCompanion emptyReaderCompanion() {
        CLReaderCompanion readerCompanion = new CLReaderCompanion();
        readerCompanion.setConnected(false);
        readerCompanion.setMessage(context.getString(R.string.you_dont_have_reader_paired));
        return readerCompanion;
    }

    /**
     * Builds the companion from the name/address pair only on the first call. Later calls return
     * the cached reader even if a different array is passed. The device type is derived from the
     * name.
     */
    private CLReaderCompanion getReader(String[] readerCompanion) {
        if (reader == null) {
            reader = new CLReaderCompanion();
            reader.setCompanionName(readerCompanion[0]);
            reader.setBtAddress(readerCompanion[1]);
            reader.setDeviceTypeEnum(CLDeviceUtil.getReaderTypeEnum(readerCompanion[0]));
            // A new CLPropertiesHolder is read here rather than the one in applicationState. A
            // name starting with the fourth prefix marks the reader as hybrid, and doStartPayment
            // then skips the separate printer connection.
            CLPropertiesHolder propertiesHolder = new CLPropertiesHolder();
            String[] nameprefix = propertiesHolder.getReaderNamePrefixes();
            if (readerCompanion[0].startsWith(nameprefix[3]))
                reader.setHybrid(true);
        }
        return reader;
    }

    /**
     * Changes the request in place and returns it. It stamps the current reader and location
     * model, the GMT code and the SALE name, and also records SALE in applicationState. This holds
     * for transfers too, where the transaction type stays MINIATM_TRANSFER.
     */
    private CLPayment addPaymentDefaultValue(CLPayment paymentRequest) {
        paymentRequest.setReaderCompanion(applicationState.getReaderCompanion());
        paymentRequest.setLocationModel(locationModel);
        paymentRequest.setClientTimeZone(CLDateUtil.getGMTCode());
        paymentRequest.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return paymentRequest;
    }

    /**
     * Used when Play Services is unavailable. It writes a latitude 0, longitude 0 Location into
     * the shared locationModel, so the request carries a non-null location. That 0,0 value also
     * stays in the model given to sub-handlers until the next location update replaces the field.
     */
    private CLPayment addPaymentDefaultValueNonPlayService(CLPayment paymentRequest) {
        paymentRequest.setReaderCompanion(applicationState.getReaderCompanion());
        Location location = new Location("");
        location.setLatitude(0);
        location.setLongitude(0);
        locationModel.setLocation(location);
        paymentRequest.setLocationModel(locationModel);
        paymentRequest.setClientTimeZone(CLDateUtil.getGMTCode());
        paymentRequest.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return paymentRequest;
    }

    /**
     * Reports only the first failure through onPaymentError with a null tag, then returns false.
     * Amount is checked first. With no card mode, DEBIT or CREDIT fails, a null type fails, and
     * any other type passes without location checks. For example, a MINIATM_TRANSFER with no mode
     * returns true at the final line.
     */
    private boolean isPaymentDefaultValueValid(CLPayment paymentRequest) {
        if (TextUtils.isEmpty(paymentRequest.getAmount())) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.AMOUNT_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))), null);
            return false;
        }
        TransactionType transactionType = paymentRequest.getTransactionType();
        if (paymentRequest.getCardProcessingMode() == null) {
            if (transactionType == TransactionType.DEBIT || transactionType == TransactionType.CREDIT) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.CARD_PROCESSING_MODE_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.CARD_PROCESSING_MODE_REQUIRED.getCode()))), null);
                return false;
            } else if (transactionType == null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))), null);
                return false;
            }
        } else {
            // The GPS and location checks run only when a card processing mode is set.
            if (!locationUpdater.isLocationEnabled()) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.GPS_OFF.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))), null);
                return false;
            }
            if (paymentRequest.getLocationModel().getLocation() == null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.UPDATING_LOCATION.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UPDATING_LOCATION.getCode()))), null);
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Checks run in this order: defaults, field validation, the base request check, Bluetooth,
     * reader state, then card mode. Each failure reports one error and stops, so at most one error
     * is sent per call.
     */
    @Override
    public void doProceedPayment(CLPayment paymentRequest) {
        if (!applicationState.isPlayServiceAvailable()) {
            paymentRequest = addPaymentDefaultValueNonPlayService(paymentRequest);
        } else {
            paymentRequest = addPaymentDefaultValue(paymentRequest);
        }

        // Because || short-circuits, the base-class isRequestValid runs only after the field
        // validation passes.
        if (!isPaymentDefaultValueValid(paymentRequest) || !isRequestValid())
            return;

        if (!bluetoothAdapter.isEnabled()) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.BLUETOOTH_OFF.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.BLUETOOTH_OFF.getCode()))), null);
            return;
        }
        // The request is stamped with the reader from applicationState again after validation.
        paymentRequest.setReaderCompanion(applicationState.getReaderCompanion());
        // Reader checks in order: missing companion or empty Bluetooth address gives
        // READER_REQUIRED, empty serial number gives READER_WAIT_CONNECTION, and not connected
        // gives READER_DISCONNECTED.
        if (applicationState.getReaderCompanion() == null) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_REQUIRED.getCode()))), null);
        } else if (applicationState.getReaderCompanion().getBtAddress().equals("")) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_REQUIRED.getCode()))), null);
        } else if (applicationState.getReaderCompanion().getSerialNumber().equals("")) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_WAIT_CONNECTION.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_WAIT_CONNECTION.getCode()))), null);
        } else if (!applicationState.getReaderCompanion().isConnected()) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_DISCONNECTED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_DISCONNECTED.getCode()))), null);
        } else if (paymentRequest.getCardProcessingMode() == CLCardProcessingMode.LOCAL_CARD) {
            if (!applicationState.isGpn()) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.GPN_IS_NOT_ENABLED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPN_IS_NOT_ENABLED.getCode()))), null);
            } else if (paymentRequest.getVerificationMode() == null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.VERIFICATION_MODE_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.VERIFICATION_MODE_REQUIRED.getCode()))), null);
            } else {
                applicationState.setCardProcessingMode(CLCardProcessingMode.LOCAL_CARD);
                applicationState.setTransactionType(TransactionType.DEBIT);
                // The swipe, insert or tap prompt goes to the caller before the presenter starts
                // reading the card on the reader companion.
                paymentResponse.setMessage(context.getResources().getString(R.string.please_swipe_insert_or_tap_card));
                paymentResponse.setSuccess(true);
                paymentService.onInsertOrSwipeDebitCard(paymentResponse);
                paymentPresenter.doStartNonCash(applicationState.getReaderCompanion(), paymentRequest);
            }
        } else if (paymentRequest.getCardProcessingMode() == CLCardProcessingMode.INTERNATIONAL_CARD) {
            if (!applicationState.isGpn()) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.GPN_IS_NOT_ENABLED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPN_IS_NOT_ENABLED.getCode()))), null);
            } else {
                applicationState.setCardProcessingMode(CLCardProcessingMode.INTERNATIONAL_CARD);
                applicationState.setTransactionType(TransactionType.CREDIT);
                paymentResponse.setMessage(context.getResources().getString(R.string.please_swipe_insert_or_tap_card));
                paymentResponse.setSuccess(true);
                paymentService.onInsertOrSwipeDebitCard(paymentResponse);
                paymentPresenter.doStartNonCash(applicationState.getReaderCompanion(), paymentRequest);
            }
        } else {
            // Any other mode, including null, ends here. For example, a request of a type other
            // than DEBIT, CREDIT or null with no mode passes validation and is then rejected as
            // CARD_PROCESSING_MODE_REQUIRED.
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.CARD_PROCESSING_MODE_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.CARD_PROCESSING_MODE_REQUIRED.getCode()))), null);
        }
    }

    /**
     * Validation and location use are left to the cash sub-handler. It gets the updater and the
     * location model object held at this moment.
     */
    @Override
    public void doProceedCashPayment(CLPayment paymentRequest) {
        cashHandler.doProceedCashPayment(paymentRequest, locationUpdater, locationModel);
    }

    /**
     * Passes the request, updater and current location model to the T-cash QR sub-handler
     * unchanged.
     */
    @Override
    public void doProceedTCashQRPayment(CLPayment paymentRequest) {
        tCashQRHandler.doProceedTCashQRPayment(paymentRequest, locationUpdater, locationModel);
    }

    /**
     * Clears any earlier transfer detail, so a detail from a previous transfer cannot reach
     * doConfirmDebitTransferPayment. The request is then fixed to MINIATM_TRANSFER with PIN
     * verification.
     */
    @Override
    public void doProceedDebitTransferPayment(CLPayment paymentRequest) {
        transferDetail = null;
        paymentResponse.setTransferDetail(null);
        paymentRequest.setTransactionType(TransactionType.MINIATM_TRANSFER);
        paymentRequest.setVerificationMode(CLVerificationMode.PIN);
        applicationState.setTransactionType(TransactionType.MINIATM_TRANSFER);
        // The transfer type comes from the mini-ATM payment capability. AUTO rejects a
        // caller-supplied detail, and MANUAL requires one with a bank code and an account. Any
        // other value skips both checks.
        CLMiniAtmTransferPay.CLTransferType transferType = applicationState.getPaymentCapability().getMiniAtm().getTransferPay().getTransferType();
        CLTransferDetail tDetail = paymentRequest.getTransferDetail();
        if (transferType == CLMiniAtmTransferPay.CLTransferType.AUTO) {
            if (tDetail != null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.TRANSFER_DETAIL_ON_AUTO.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSFER_DETAIL_ON_AUTO.getCode()))), null);
                return;
            }
        } else if (transferType == CLMiniAtmTransferPay.CLTransferType.MANUAL) {
            if (tDetail == null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.NO_TRANSFER_DETAIL_ON_MANUAL.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.NO_TRANSFER_DETAIL_ON_MANUAL.getCode()))), null);
                return;
            } else {
                String destBankCode = tDetail.getDestBankCode();
                // The bank code is rejected when null, blank after trimming, or equal to the
                // literal "xxxx". For example, "  " trims to empty and gives INVALID_BANK_CODE.
                if (destBankCode == null || destBankCode.trim().isEmpty() || "xxxx".equals(destBankCode)) {
                    paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.INVALID_BANK_CODE.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.INVALID_BANK_CODE.getCode()))), null);
                    return;
                }
                String destBankAccount = tDetail.getDestBankAccount();
                if (destBankAccount == null || destBankAccount.trim().isEmpty()) {
                    paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.INVALID_BANK_ACCOUNT_NO.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.INVALID_BANK_ACCOUNT_NO.getCode()))), null);
                    return;
                }
            }
        }

        // Defaults are applied only after the transfer checks pass, so a rejected transfer leaves
        // the transaction name in applicationState unchanged.
        if (!applicationState.isPlayServiceAvailable()) {
            paymentRequest = addPaymentDefaultValueNonPlayService(paymentRequest);
        } else {
            paymentRequest = addPaymentDefaultValue(paymentRequest);
        }

        if (!isPaymentDefaultValueValid(paymentRequest) || !isRequestValid())
            return;

        if (!bluetoothAdapter.isEnabled()) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.BLUETOOTH_OFF.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.BLUETOOTH_OFF.getCode()))), null);
            return;
        }
        paymentRequest.setReaderCompanion(applicationState.getReaderCompanion());
        if (applicationState.getReaderCompanion() == null) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_REQUIRED.getCode()))), null);
        } else if (applicationState.getReaderCompanion().getBtAddress().equals("")) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_REQUIRED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_REQUIRED.getCode()))), null);
        } else if (applicationState.getReaderCompanion().getSerialNumber().equals("")) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_WAIT_CONNECTION.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_WAIT_CONNECTION.getCode()))), null);
        } else if (!applicationState.getReaderCompanion().isConnected()) {
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.READER_DISCONNECTED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.READER_DISCONNECTED.getCode()))), null);
        } else {
            paymentResponse.setMessage(context.getResources().getString(R.string.please_swipe_card));
            paymentResponse.setSuccess(true);
            paymentService.onSwipeDebitCard(paymentResponse);
            paymentPresenter.doStartNonCash(applicationState.getReaderCompanion(), paymentRequest);
        }
    }

    /**
     * Called with the transfer detail to confirm. It stores that detail in both the field and the
     * reused paymentResponse, then asks the caller to confirm. The answer comes back through
     * doConfirmDebitTransferPayment.
     */
    @Override
    public void onConfirmDebitTransfer(CLPaymentResponse paymentResponse) {
        transferDetail = paymentResponse.getTransferDetail();
        this.paymentResponse.setTransferDetail(paymentResponse.getTransferDetail());
        paymentService.onPaymentDebitTransferRequestConfirmation(transferDetail);
    }

    @Override
    public void doConfirmDebitTransferPayment(boolean confirm) {
        if (confirm) {
            // Compare the stored transfer detail with the one in the pending response
            if (paymentResponse.getTransferDetail() == null || transferDetail == null) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.MISSING_TRANSFER_DETAIL.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.MISSING_TRANSFER_DETAIL.getCode()))), null);
                return;
            }
            // Equality is whatever CLTransferDetail.equals defines. Both values were set from the
            // same response in onConfirmDebitTransfer.
            if (!paymentResponse.getTransferDetail().equals(transferDetail)) {
                paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.TRANSFER_DETAIL_TAMPERED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSFER_DETAIL_TAMPERED.getCode()))), null);
                return;
            }
            // The presenter receives the shared paymentResponse, which carries the confirmed
            // detail.
            paymentPresenter.doStartDebitTransfer(paymentResponse);
        } else {
            // A decline clears both stored copies, cancels the transfer in the presenter, and
            // reports DEBIT_TRANSFER_CANCELLED through the error callback.
            transferDetail = null;
            paymentResponse.setTransferDetail(null);
            paymentPresenter.doCancelDebitTransfer();
            paymentService.onPaymentError(new CLErrorResponse(CLErrorStatus.DEBIT_TRANSFER_CANCELLED.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.DEBIT_TRANSFER_CANCELLED.getCode()))), null);
        }
    }

    @Override
    public void doCheckReaderCompanion() {
        paymentPresenter.doCheckReaderCompanion();
    }

    @Override
    public void doCheckPrinterCompanion() {
        paymentPresenter.doCheckPrinterCompanion();
    }

    /**
     * A null or empty signature is reported through onProvideSignatureError with REQUEST_FAILED.
     * The message is read from the current context in applicationState rather than this handler's
     * context.
     */
    @Override
    public void doProceedSignature(String signatureBase64) {
        if (TextUtils.isEmpty(signatureBase64)) {
            CLErrorResponse errorResponse = new CLErrorResponse();
            errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
            errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
            paymentService.onProvideSignatureError(errorResponse);
        } else {
            // The base request check runs only for a non-empty signature.
            if (!isRequestValid())
                return;
            paymentPresenter.doProceedSignature(signatureBase64);
        }
    }

    /**
     * Location updates start only if the updater exists, but all six sub-handlers are started
     * either way.
     */
    @Override
    public void doConnectLocationProvider() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
        cashHandler.doStartCashHandler();
        tCashQRHandler.doStartTCashHandler();
        dimoHandler.doStartDimoHandler();
        mandiriPayHandler.doStartMandiriPayHandler();
        goPayQRHandler.doStartGoPayHandler();
        kredivoHandler.doStartKredivoHandler();
    }

    /**
     * Registers the target for every later callback. Sub-handlers are resumed only when the
     * updater exists, unlike doConnectLocationProvider.
     */
    @Override
    public void doStartPayment(ICLPaymentService sdkProxy) {
        paymentService = sdkProxy;
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
            cashHandler.doResumeCashHandler();
            tCashQRHandler.doResumeTCashHandler();
            dimoHandler.doResumeDimoHandler();
            mandiriPayHandler.doResumeMandiriPayHandler();
            goPayQRHandler.doResumeGoPayHandler();
            kredivoHandler.doResumeKredivoHandler();
        }

        // With Bluetooth off, this returns without opening a reader or printer connection and
        // reports no error.
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }

        // With a reader, the reader connection is opened, and a printer connection only if the
        // reader is not hybrid. With no reader, only the printer connection is opened.
        if (applicationState.getReaderCompanion() != null) {
            paymentPresenter.doInitReaderConnection(this, applicationState.getReaderCompanion());
            if (!applicationState.getReaderCompanion().isHybrid()) {//do not check printer of hybrid reader
                paymentPresenter.doInitPrinterConnection(this);
            }
        } else {
            paymentPresenter.doInitPrinterConnection(this);
        }

    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    /**
     * Stops location updates and all six sub-handlers, but only when the updater exists.
     */
    @Override
    public void doStopUpdateLocation() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
            cashHandler.doStopCashHandler();
            tCashQRHandler.doStopTCashHandler();
            dimoHandler.doStopDimoHandler();
            mandiriPayHandler.doStopMandiriPayHandler();
            goPayQRHandler.doStopGoPayHandler();
            kredivoHandler.doStopHandler();
        }
    }

    /**
     * Sends GOOGLE_PLAY_SERVICE_NOT_AVAILABLE with a null tag. The message argument is not used;
     * the text comes from the error status resource.
     */
    public void onGooglePlayServiceNotAvailable(String message) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode());
        errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));
        paymentService.onPaymentError(errorResponse, null);
    }

    /**
     * Base-class hooks. Session and network failures are sent to the caller as payment errors with
     * a null tag.
     */
    @Override
    protected void onHandleSessionNotValid() {
        paymentService.onPaymentError(sessionNotValidResponse(), null);
    }

    @Override
    protected void onHandleNoNetwork() {
        paymentService.onPaymentError(noNetworkResponse(), null);
    }

    /**
     * From here on, presenter callbacks are passed to paymentService without change, so each one
     * needs doStartPayment to have run first.
     */
    @Override
    public void onPaymentSuccess(CLPaymentResponse paymentResponse) {
        paymentService.onPaymentSuccess(paymentResponse);
    }

    @Override
    public void onPaymentError(CLErrorResponse errorResponse, String tag) {
        paymentService.onPaymentError(errorResponse, tag);
    }

    @Override
    public void onPaymentTimeout(CLErrorResponse errorResponse) {
        paymentService.onPaymentTimeout(errorResponse);
    }

    /**
     * The presenter's signature timeout reaches the caller as onSignatureTimeout.
     */
    @Override
    public void onProvideSignatureTimeout(CLErrorResponse errorResponse) {
        paymentService.onSignatureTimeout(errorResponse);
    }

    @Override
    public void onReaderSuccess(CLReaderCompanion readerCompanion) {
        paymentService.onReaderSuccess(readerCompanion);
    }

    @Override
    public void onReaderError(CLErrorResponse errorResponse) {
        paymentService.onReaderError(errorResponse);
    }

    @Override
    public void onPrinterSuccess(CLPrinterCompanion printer) {
        paymentService.onPrinterSuccess(printer);
    }

    @Override
    public void onPrinterError(CLErrorResponse errorResponse) {
        paymentService.onPrinterError(errorResponse);
    }

    @Override
    public void onRemoveCard(String cardId) {
        paymentService.onRemoveCard(cardId);
    }

    @Override
    public void onCardRemoved(String cardId) {
        paymentService.onCardRemoved(cardId);
    }

    @Override
    public void onProvideSignatureRequest(CLPaymentResponse paymentResponse, int signatureLength) {
        paymentService.onProvideSignatureRequest(paymentResponse, signatureLength);
    }

    /**
     * Each companion connection is closed only if that companion is currently stored in
     * applicationState.
     */
    @Override
    public void doCloseCompanionConnection() {
        if (applicationState.getReaderCompanion() != null)
            paymentPresenter.doCloseReaderConnection(applicationState.getReaderCompanion());
        if (applicationState.getPrinterCompanion() != null)
            paymentPresenter.doClosePrinterConnection(applicationState.getPrinterCompanion());
    }

    /**
     * Prints the response passed in, not the shared paymentResponse field.
     */
    @Override
    public void doPrint(CLPaymentResponse paymentResponse) {
        paymentPresenter.doPrint(paymentResponse);
    }

    @Override
    public void doPrintFreeText(ArrayList<CLPrintObject> printObjects) {
        paymentPresenter.doPrintFreeText(printObjects);
    }

    /**
     * ===================== CASH ===========================
     */
    @Override
    public void onCashSuccess(CLPaymentResponse paymentResponse) {
        // Cash results go to the cash-specific callbacks, not to onPaymentSuccess or
        // onPaymentError.
        paymentService.onCashPaymentSuccess(paymentResponse);
    }


    @Override
    public void onCashError(CLErrorResponse errorResponse) {
        paymentService.onCashPaymentError(errorResponse);
    }

    /**
     * ================ Tcash qr ===================
     */

    @Override
    public void doCheckTCashQRStatus(CLTCashQRResponse tCashQRResponse) {
        // Status checks and QR printing for this kind are handled by the T-cash QR sub-handler.
        tCashQRHandler.doCheckTCashQRStatus(tCashQRResponse);
    }

    @Override
    public void doPrintTCashQr(Bitmap qr) {
        tCashQRHandler.doPrintQR(qr);
    }

    /**
     * =========== DIMO ================
     */

    @Override
    public void doProceedDimoPayment(CLPayment paymentRequest) {
        // Passes the request with the updater and current location model. The status, cancel and
        // print calls below go to the same sub-handler.
        dimoHandler.doProceedDimoPayment(paymentRequest, locationUpdater, locationModel);
    }

    @Override
    public void doCheckDimoStatus(CLDimoResponse dimoData) {
        dimoHandler.doCheckDimoStatus(dimoData);
    }

    @Override
    public void doCancelDimo(CLDimoResponse dimoData) {
        dimoHandler.doCancelDimo(dimoData);
    }

    @Override
    public void doPrintDimoQr(Bitmap qr) {
        dimoHandler.doPrintQR(qr);
    }

    @Override
    public void doPrintDimo(CLDimoResponse dimoData) {
        dimoHandler.doPrintDimo(dimoData);
    }

    @Override
    public void doProceedMandiriPayPayment(CLPayment paymentRequest) {
        // Passes the request with the updater and current location model to its sub-handler, like
        // the other non-card payments.
        mandiriPayHandler.doProceedMandiriPayPayment(paymentRequest, locationUpdater, locationModel);
    }


    @Override
    public void doCheckMandiriPayStatus(CLMandiriPayResponse mandiriPayData) {
        mandiriPayHandler.doCheckMandiriPayStatus(mandiriPayData);
    }

    @Override
    public void doPrintMandiriPayQr(Bitmap qr) {
        dimoHandler.doPrintQR(qr);
    }

    @Override
    public void doPrintMandiriPay(CLMandiriPayResponse mandiriPayData) {
        mandiriPayHandler.doPrintMandiriPay(mandiriPayData);
    }

    /**
     * ============ KREDIVO =========
     */
    @Override
    public void doProceedKredivoPayment(CLPayment paymentRequest) {
        // Status, QR and receipt calls for this payment kind follow the same delegation pattern.
        kredivoHandler.doProceedKredivoPayment(paymentRequest, locationUpdater, locationModel);
    }

    @Override
    public void doCheckKredivoStatus(CLKredivoResponse kredivoResponse) {
        kredivoHandler.doCheckKredivoStatus(kredivoResponse);
    }

    @Override
    public void doPrintKredivoQr(Bitmap qr) {
        dimoHandler.doPrintQR(qr);
    }

    @Override
    public void doPrintKredivo(CLKredivoResponse kredivoResponse) {
        kredivoHandler.doPrintKredivo(kredivoResponse);
    }

    /**
     * GOPAY
     */
    @Override
    public void doProceedGoPayPayment(CLPayment paymentRequest) {
        // Passes the request with the updater and current location model to the QR wallet
        // sub-handler.
        goPayQRHandler.doProceedGoPayPayment(paymentRequest, locationUpdater, locationModel);
    }

    @Override
    public void doCheckGoPayStatus(CLGoPayQRResponse goPayQRResponse) {
        goPayQRHandler.doCheckGoPayQRStatus(goPayQRResponse);
    }

    @Override
    public void doPrintGoPayQr(Bitmap qr) {
        dimoHandler.doPrintQR(qr);
    }

    @Override
    public void doPrintGoPay(CLGoPayQRResponse goPayQRResponse) {
        goPayQRHandler.doPrintGoPay(goPayQRResponse);
    }

    /**
     * The reader receiver is unregistered only when a reader companion exists. The printer
     * receiver is always unregistered.
     */
    @Override
    public void doUnregisterReceiver() {
        if (applicationState.getReaderCompanion() != null)
            paymentPresenter.doUnregisterReceiver(applicationState.getReaderCompanion());
        paymentPresenter.doUnregisterPrinterReceiver();
    }

    @Override
    public void doLogout() {
        // Clears only the session key in the shared state. Connections, location updates and
        // sub-handlers are left running.
        applicationState.setSessionKey(null);
    }

    /**
     * Sub-handler callbacks below are passed to the caller without change, one method for each.
     */
    @Override
    public void onTCashQRError(CLErrorResponse errorResponse) {
        paymentService.onTCashQRError(errorResponse);
    }

    @Override
    public void onTCashQRSuccess(CLTCashQRResponse tCashQRResponse) {
        paymentService.onTCashQRSuccess(tCashQRResponse);
    }

    @Override
    public void onCheckTCashQRStatusError(CLErrorResponse errorResponse) {
        paymentService.onCheckTCashQRStatusError(errorResponse);
    }

    @Override
    public void onCheckTCashQRStatusSuccess(CLTCashQRResponse tCashQRResponse) {
        paymentService.onCheckTCashQRStatusSuccess(tCashQRResponse);
    }

    @Override
    public void onKredivoSuccess(CLKredivoResponse kredivoResponse) {
        paymentService.onKredivoSuccess(kredivoResponse);
    }

    @Override
    public void onKredivoError(CLErrorResponse errorResponse) {
        paymentService.onKredivoError(errorResponse);
    }

    @Override
    public void onCheckKredivoStatusSuccess(CLKredivoResponse kredivoResponse) {
        paymentService.onCheckKredivoStatusSuccess(kredivoResponse);
    }

    @Override
    public void onCheckKredivoStatusError(CLErrorResponse errorResponse) {
        paymentService.onCheckKredivoStatusError(errorResponse);
    }

    @Override
    public void onGoPayQRSuccess(CLGoPayQRResponse goPayQRResponse) {
        // Reaches the caller as onGoPaySuccess, and the error as onGoPayError.
        paymentService.onGoPaySuccess(goPayQRResponse);
    }

    @Override
    public void onGoPayQRError(CLErrorResponse errorResponse) {
        paymentService.onGoPayError(errorResponse);
    }

    @Override
    public void onCheckGoPayStatusSuccess(CLGoPayQRResponse goPayQRResponse) {
        paymentService.onCheckGoPayStatusSuccess(goPayQRResponse);
    }

    @Override
    public void onCheckGoPayStatusError(CLErrorResponse errorResponse) {
        paymentService.onCheckGoPayStatusError(errorResponse);
    }

    /**
     * Printing results reuse onPrinterSuccess and onPrinterError, so the caller cannot tell a
     * print result from a printer connection result by the method alone.
     */
    @Override
    public void onPrintingSuccess(CLPrinterCompanion printer) {
        paymentService.onPrinterSuccess(printer);
    }

    @Override
    public void onPrintingError(CLErrorResponse errorResponse) {
        paymentService.onPrinterError(errorResponse);
    }

    /**
     * Results for create, status and cancel each go to their own caller method.
     */
    @Override
    public void onDimoSuccess(CLDimoResponse dimoData) {
        paymentService.onDimoSuccess(dimoData);
    }

    @Override
    public void onDimoError(CLErrorResponse errorResponse) {
        paymentService.onDimoError(errorResponse);
    }

    @Override
    public void onCheckDimoStatusSuccess(CLDimoResponse dimoData) {
        paymentService.onCheckDimoStatusSuccess(dimoData);
    }

    @Override
    public void onCheckDimoStatusError(CLErrorResponse errorResponse) {
        paymentService.onCheckDimoStatusError(errorResponse);
    }

    @Override
    public void onCancelDimoSuccess(CLDimoResponse dimoData) {
        paymentService.onCancelDimoSuccess(dimoData);
    }

    @Override
    public void onCancelDimoError(CLErrorResponse errorResponse) {
        paymentService.onCancelDimoError(errorResponse);
    }

    /**
     * Create and status results are passed to the caller without change.
     */
    @Override
    public void onMandiriPaySuccess(CLMandiriPayResponse mandiriPayData) {
        paymentService.onMandiriPaySuccess(mandiriPayData);
    }

    @Override
    public void onMandiriPayError(CLErrorResponse errorResponse) {
        paymentService.onMandiriPayError(errorResponse);
    }

    @Override
    public void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse mandiriPayData) {
        paymentService.onCheckMandiriPayStatusSuccess(mandiriPayData);
    }

    @Override
    public void onCheckMandiriPayStatusError(CLErrorResponse errorResponse) {
        paymentService.onCheckMandiriPayStatusError(errorResponse);
    }

}
