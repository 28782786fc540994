/*
 * Runs GoPay QR payments and status checks for the calling screen and reports every outcome to the
 * supplied ICLGoPayQRService. A payment first gets defaults filled in: the reader companion, the
 * location, the time zone and the SALE name. It is then validated and handed to
 * CLGoPayQRPresenter, which reports back through this class's CLGoPayQRCallback methods. A
 * location updater, when present, keeps locationModel current so Play-service payments can pass
 * the GPS checks. currentFlow remembers whether a payment or an inquiry was started last, so
 * session and network failures reach the matching error callback. Printing goes through
 * CLPrinterHandler, and its results are forwarded the same way.
 */
package com.prirerio.android.sdk.payment.gopay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.printing.ICLPrintingHandler;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

public class CLGoPayQRHandler extends CLBaseRequestHandler implements CLGoPayQRCallback, ICLGoPayQRHandler, IOnLocationUpdater, ICLPrinterService {

    /**
     * Values for currentFlow; its initial 0 matches neither, so the session and network hooks
     * report nothing before the first request.
     */
    private static final int FLOW_PAYMENT = 1;
    private static final int FLOW_INQUIRY = 2;

    /**
     * Latest location snapshot, attached by reference to each payment; onLocationUpdate and the
     * three-argument payment call replace it.
     */
    private LocationModel locationModel;
    private LocationUpdater locationUpdater;

    private ICLGoPayQRService                   goPayService;
    private ICLPrintingHandler                  printerHandler;
    private CLGoPayQRPresenter        goPayPresenter;

    /**
     * Set at the top of each public request method, before isRequestValid, so a failure found
     * there is routed to the right callback.
     */
    private int currentFlow = 0;

    // Creates the handler without a location updater
    public CLGoPayQRHandler(Activity activity, ICLGoPayQRService goPayService) {
        super(activity);

        locationModel = new LocationModel();

        this.goPayService = goPayService;
        // The presenter is given this handler as its callback, so request results come back
        // through the onGoPayQR and onCheckGoPayQRStatus methods below.
        goPayPresenter = new CLGoPayQRPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    /**
     * Starts location tracking at once with the saved state, so a payment made with Play services
     * can pass the GPS-enabled check, which fails whenever locationUpdater is null.
     */
    public CLGoPayQRHandler(Activity activity, Bundle savedInstanceState, ICLGoPayQRService goPayService) {
        super(activity);
        locationModel = new LocationModel();

        locationUpdater = new LocationUpdater();
        locationUpdater.startLocationUpdater(activity, this, savedInstanceState);

        this.goPayService = goPayService;
        goPayPresenter = new CLGoPayQRPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    @Override
    public void doStartGoPayHandler() {
        // The null check is needed because the two-argument constructor leaves locationUpdater
        // unset.
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doStopGoPayHandler() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void doResumeGoPayHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }

        // Reconnects the printer on every resume with this handler as listener, so print outcomes
        // arrive in onPrintingSuccess and onPrintingError.
        printerHandler.doInitPrinterConnection(this);
    }

    @Override
    public void doProceedGoPayPayment(CLPayment payment) {
        currentFlow = FLOW_PAYMENT;
        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.GOPAY_QR);
            payment.setTransactionType(TransactionType.GOPAY_QR);
            // Picks the filler by Play-service availability: with it the live locationModel is
            // attached, without it a 0,0 location is. Both return the same mutated payment. If
            // validation fails, an error has already been sent and the presenter is not called.
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(payment) : addPaymentDefaultValueNonPlayService(payment))) {
                if (isRequestValid()) {
                    goPayPresenter.doPay(payment);
                }
            }
        }
    }

    @Override
    public void doProceedGoPayPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        currentFlow = FLOW_PAYMENT;

        // Stops the old updater only when a different instance is supplied, so an updater passed
        // back in again is not halted before being adopted.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;

        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.GOPAY_QR);
            clPayment.setTransactionType(TransactionType.GOPAY_QR);
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                if (isRequestValid()) {
                    goPayPresenter.doPay(clPayment);
                }
            }
        }
    }

    @Override
    public void doCheckGoPayQRStatus(CLGoPayQRResponse clGoPayQRResponse) {
        // Only two cases are caught here: a null response gives GOPAY_QR_RESPONSE_REQUIRED and a
        // null transaction id gives TRANSACTION_ID_REQUIRED. Both go to the status-error callback,
        // and an empty id still reaches the presenter.
        currentFlow = FLOW_INQUIRY;
        if (isRequestValid()) {
            if (clGoPayQRResponse == null) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.GOPAY_QR_RESPONSE_REQUIRED.getCode());
                errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOPAY_QR_RESPONSE_REQUIRED.getCode())));
                goPayService.onCheckGoPayStatusError(errorResponse);
            }
            else {
                if (clGoPayQRResponse.getTransactionId() == null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode());
                    errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode())));
                    goPayService.onCheckGoPayStatusError(errorResponse);
                }
                else {
                    goPayPresenter.doCheckGoPayQRStatus(clGoPayQRResponse);
                }
            }
        }
    }

    @Override
    public void doPrintGoPayQR(Bitmap bitmap) {
        printerHandler.doPrintQR(bitmap);
    }

    @Override
    public void doPrintGoPay(CLGoPayQRResponse clGoPayQRResponse) {
        printerHandler.doPrint(clGoPayQRResponse);
    }

    @Override
    protected void onHandleSessionNotValid() {
        // Chooses the callback by the flow started last; when no request has run yet, neither
        // branch fires.
        if(currentFlow == FLOW_PAYMENT){
            goPayService.onGoPayQRError(sessionNotValidResponse());
        }else if(currentFlow == FLOW_INQUIRY){
           goPayService.onCheckGoPayStatusError(sessionNotValidResponse());
        }
    }

    @Override
    protected void onHandleNoNetwork() {
        if(currentFlow == FLOW_PAYMENT){
            goPayService.onGoPayQRError(noNetworkResponse());
        }else if(currentFlow == FLOW_INQUIRY){
            goPayService.onCheckGoPayStatusError(noNetworkResponse());
        }
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    /**
     * The error text comes from the resource for GOOGLE_PLAY_SERVICE_NOT_AVAILABLE, and it is
     * always sent through the payment-error callback whatever flow is current.
     */
    public void onGooglePlayServiceNotAvailable(String message) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE
                .getCode());
        errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));

        goPayService.onGoPayQRError(errorResponse);
    }

    /**
     * Checks run in order: amount, transaction type, and then, only with Play services, GPS
     * enabled and a location present. The first failing check sends one error and skips the rest.
     * For example, an empty amount reports only AMOUNT_REQUIRED.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        boolean isValid = true;

        if (TextUtils.isEmpty(clPayment.getAmount())) {
            isValid = false;
            goPayService.onGoPayQRError(new CLErrorResponse(CLErrorStatus.AMOUNT_REQUIRED.getCode(),
                                            applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))));
        } else {
            if (clPayment.getTransactionType() == null) {
                isValid = false;
                goPayService.onGoPayQRError(new CLErrorResponse(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(),
                        applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))));
            } else {
                if (applicationState.isPlayServiceAvailable()) {
                    if (locationUpdater == null || !locationUpdater.isLocationEnabled()) {
                        isValid = false;
                        goPayService.onGoPayQRError(new CLErrorResponse(CLErrorStatus.GPS_OFF.getCode(),
                                applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))));
                    } else {
                        // This holds the locationModel attached by addPaymentDefaultValue. Its
                        // location stays null until a first update has arrived, which yields
                        // UPDATING_LOCATION.
                        if (clPayment.getLocationModel().getLocation() == null) {
                            isValid = false;
                            goPayService.onGoPayQRError(new CLErrorResponse(CLErrorStatus.UPDATING_LOCATION.getCode(),
                                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UPDATING_LOCATION.getCode()))));
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Sets SALE on both the payment and applicationState, so the shared state names the
     * transaction before the presenter sees it.
     */
    private CLPayment addPaymentDefaultValue(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());
        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);

        applicationState.setTransactionName(CLTransactionNameEnum.SALE);

        return clPayment;
    }

    private CLPayment addPaymentDefaultValueNonPlayService(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());

        // Writes a 0,0 location into the shared locationModel rather than a copy, so any real
        // location held earlier is overwritten for later payments too.
        Location location = new Location("");
        location.setLatitude(0.0);
        location.setLongitude(0.0);
        locationModel.setLocation(location);

        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);

        applicationState.setTransactionName(CLTransactionNameEnum.SALE);

        return clPayment;
    }

    /**
     * The presenter callbacks below each forward to one service method. The two status callbacks
     * map to onCheckGoPayStatusError and onCheckGoPayStatusSuccess, whose names differ from the
     * callback names.
     */
    @Override
    public void onGoPayQRError(CLErrorResponse error) {
        goPayService.onGoPayQRError(error);
    }

    @Override
    public void onGoPayQRSuccess(CLGoPayQRResponse response) {
        goPayService.onGoPayQRSuccess(response);
    }

    @Override
    public void onCheckGoPayQRStatusError(CLErrorResponse error) {
        goPayService.onCheckGoPayStatusError(error);
    }

    @Override
    public void onCheckGoPayQRStatusSuccess(CLGoPayQRResponse response) {
        goPayService.onCheckGoPayStatusSuccess(response);
    }

    /**
     * Printer results from the CLPrinterHandler connection set up in doResumeGoPayHandler are
     * passed straight to the service.
     */
    @Override
    public void onPrintingSuccess(CLPrinterCompanion printerCompanion) {
        goPayService.onPrintingSuccess(printerCompanion);
    }

    @Override
    public void onPrintingError(CLErrorResponse errorResponse) {
        goPayService.onPrintingError(errorResponse);
    }
}
