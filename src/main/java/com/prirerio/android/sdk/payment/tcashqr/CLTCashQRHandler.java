/*
 * Drives a TCash QR payment from the caller's request to CLTCashQRPresenter and routes every
 * outcome back to the caller's ICLTCashQRService. A payment call records the flow, checks the
 * request, tags the payment TCASH_QR, stamps reader, location, time-zone and SALE defaults on it,
 * validates it, checks the request again and only then asks the presenter to pay. A status check
 * first rejects a null response or transaction id. Location state is shared: LocationUpdater
 * replaces the model through onLocationUpdate, and the next payment attaches whichever model is
 * current. Resume also opens the printer connection whose results come back through
 * onPrintingSuccess and onPrintingError.
 */
package com.prirerio.android.sdk.payment.tcashqr;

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
import com.prirerio.android.sdk.payment.CLTCashQRResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.printing.ICLPrintingHandler;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

/**
 * Runs the TCash QR payment and status-check flows, fills in payment defaults and forwards
 * presenter, location and printer events to the caller's ICLTCashQRService.
 */
public class CLTCashQRHandler extends CLBaseRequestHandler implements CLTCashQRCallback, ICLTCashQRHandler, IOnLocationUpdater, ICLPrinterService {

    /**
     * Stored in currentFlow to pick which error method of the service gets a session or network
     * failure; this handler has no cancel flow, so there are two markers.
     */
    private static final int FLOW_PAYMENT = 1;
    private static final int FLOW_INQUIRY = 2;

    /**
     * Shared by every payment. onLocationUpdate and the three-argument payment call replace it,
     * and the non-Play-Services path writes a 0,0 location into it.
     */
    private LocationModel locationModel;
    /**
     * Null after the two-argument constructor until a three-argument payment supplies one; every
     * lifecycle method checks for null before using it.
     */
    private LocationUpdater locationUpdater;

    /**
     * Receives every result: presenter callbacks, validation errors, session and network failures,
     * and printing outcomes.
     */
    private ICLTCashQRService                   tCashService;
    private ICLPrintingHandler                  printerHandler;
    /**
     * Built with this handler as its CLTCashQRCallback, so presenter results return through the
     * four forwarding methods below.
     */
    private CLTCashQRPresenter        tCashPresenter;

    /**
     * Zero until the first request, so early base-class failures are not reported; after that it
     * holds the most recent request's flow.
     */
    private int currentFlow = 0;

    // Creates the handler without a location updater
    public CLTCashQRHandler(Activity activity, ICLTCashQRService tCashService) {
        super(activity);

        locationModel = new LocationModel();

        this.tCashService = tCashService;
        tCashPresenter = new CLTCashQRPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    public CLTCashQRHandler(Activity activity, Bundle savedInstanceState, ICLTCashQRService tCashService) {
        super(activity);
        locationModel = new LocationModel();

        locationUpdater = new LocationUpdater();
        // This handler is the listener, so new fixes arrive through onLocationUpdate;
        // savedInstanceState is passed through unchanged.
        locationUpdater.startLocationUpdater(activity, this, savedInstanceState);

        this.tCashService = tCashService;
        tCashPresenter = new CLTCashQRPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    @Override
    public void doStartTCashHandler() {
        // Only location updates start here; the printer connection is opened in
        // doResumeTCashHandler.
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doStopTCashHandler() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void doResumeTCashHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }

        // Runs on every resume, so the printer connection is initialised again each time the
        // activity returns.
        printerHandler.doInitPrinterConnection(this);
    }

    @Override
    public void doProceedTCashQRPayment(CLPayment payment) {
        // The flow is set before isRequestValid so that a session or network failure found there
        // reaches onTCashQRError.
        currentFlow = FLOW_PAYMENT;
        if (isRequestValid()) {
            // The type is set on the shared application state and on the payment before the
            // defaults are added and checked.
            applicationState.setTransactionType(TransactionType.TCASH_QR);
            payment.setTransactionType(TransactionType.TCASH_QR);
            // The default-filling method runs as the argument, before any check, so the payment
            // and the SALE transaction name are written even when validation fails.
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(payment) : addPaymentDefaultValueNonPlayService(payment))) {
                // Checked again just before the presenter call; currentFlow is still FLOW_PAYMENT,
                // so a failure here reaches onTCashQRError.
                if (isRequestValid()) {
                    tCashPresenter.doPay(payment);
                }
            }
        }
    }

    @Override
    public void doProceedTCashQRPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        currentFlow = FLOW_PAYMENT;

        // The old updater is stopped only when a different instance replaces it.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        // The caller's updater and model stay in use for later payments, including those made
        // through the one-argument method.
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;

        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.TCASH_QR);
            clPayment.setTransactionType(TransactionType.TCASH_QR);
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                if (isRequestValid()) {
                    tCashPresenter.doPay(clPayment);
                }
            }
        }
    }

    @Override
    public void doCheckTCashQRStatus(CLTCashQRResponse tCashQRResponse) {
        // The flow is set before isRequestValid so that a session or network failure found there
        // reaches onCheckTCashQRStatusError.
        currentFlow = FLOW_INQUIRY;
        if (isRequestValid()) {
            // A null response and a missing transaction id get separate codes, and both are
            // reported directly without reaching the presenter.
            if (tCashQRResponse == null) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.TCASH_QR_RESPONSE_REQUIRED.getCode());
                errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TCASH_QR_RESPONSE_REQUIRED.getCode())));
                tCashService.onCheckTCashQRStatusError(errorResponse);
            }
            else {
                // Only null is rejected; any non-null id is passed on as it is.
                if (tCashQRResponse.getTransactionId() == null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode());
                    errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode())));
                    tCashService.onCheckTCashQRStatusError(errorResponse);
                }
                else {
                    tCashPresenter.doCheckTCashQRStatus(tCashQRResponse);
                }
            }
        }
    }

    @Override
    public void doPrintQR(Bitmap bitmap) {
        // Printing neither checks the request nor changes currentFlow.
        printerHandler.doPrintQR(bitmap);
    }

    @Override
    protected void onHandleSessionNotValid() {
        // Any other value, including the initial zero, reports nothing.
        if(currentFlow == FLOW_PAYMENT){
            tCashService.onTCashQRError(sessionNotValidResponse());
        }else if(currentFlow == FLOW_INQUIRY){
           tCashService.onCheckTCashQRStatusError(sessionNotValidResponse());
        }
    }

    @Override
    protected void onHandleNoNetwork() {
        // Same routing as onHandleSessionNotValid, with the no-network response.
        if(currentFlow == FLOW_PAYMENT){
            tCashService.onTCashQRError(noNetworkResponse());
        }else if(currentFlow == FLOW_INQUIRY){
            tCashService.onCheckTCashQRStatusError(noNetworkResponse());
        }
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        // The next addPaymentDefaultValue call attaches this model to its payment.
        this.locationModel = locationModel;
    }

    /**
     * Reported through onTCashQRError whatever currentFlow holds; the message comes from the
     * resource for GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.
     */
    public void onGooglePlayServiceNotAvailable(String message) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE
                .getCode());
        errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));

        tCashService.onTCashQRError(errorResponse);
    }

    /**
     * The checks run in a fixed order: amount, then transaction type, then GPS, then location fix.
     * Only the first failure is reported, so each call produces at most one onTCashQRError.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        boolean isValid = true;

        // A null amount and a zero-length amount both give AMOUNT_REQUIRED.
        if (TextUtils.isEmpty(clPayment.getAmount())) {
            isValid = false;
            tCashService.onTCashQRError(new CLErrorResponse(CLErrorStatus.AMOUNT_REQUIRED.getCode(),
                                            applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))));
        } else {
            if (clPayment.getTransactionType() == null) {
                isValid = false;
                tCashService.onTCashQRError(new CLErrorResponse(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(),
                        applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))));
            } else {
                // The GPS and location-fix checks apply only when Play Services are available.
                // They call locationUpdater, which is set only by the Bundle constructor or the
                // three-argument doProceedTCashQRPayment.
                if (applicationState.isPlayServiceAvailable()) {
                    // GPS_OFF is reported only when an updater exists and says location is
                    // disabled. With no updater the code falls through to the location test, so
                    // the outcome depends on whether the shared model already holds a location.
                    if (locationUpdater != null && !locationUpdater.isLocationEnabled()) {
                        isValid = false;
                        tCashService.onTCashQRError(new CLErrorResponse(CLErrorStatus.GPS_OFF.getCode(),
                                applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))));
                    } else {
                        // The model checked is the one addPaymentDefaultValue attached, so a
                        // missing location means no fix yet and gives UPDATING_LOCATION.
                        if (clPayment.getLocationModel().getLocation() == null) {
                            isValid = false;
                            tCashService.onTCashQRError(new CLErrorResponse(CLErrorStatus.UPDATING_LOCATION.getCode(),
                                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UPDATING_LOCATION.getCode()))));
                        }
                    }
                }
            }
        }

        return isValid;
    }

    private CLPayment addPaymentDefaultValue(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());
        // The shared model is attached as it stands, even without a fix; validation then reports
        // UPDATING_LOCATION.
        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);

        applicationState.setTransactionName(CLTransactionNameEnum.SALE);

        return clPayment;
    }

    private CLPayment addPaymentDefaultValueNonPlayService(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());

        // Without Play Services the handler waits for no fix. A 0,0 location replaces whatever the
        // shared model held, and the location checks are skipped on this path.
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
     * Presenter callbacks are forwarded unchanged. The check-status pair maps onto the service's
     * onCheckTCashQRStatus* methods.
     */
    @Override
    public void onTCashQRError(CLErrorResponse error) {
        // Each forwarder passes the object on untouched, and none of them resets currentFlow.
        tCashService.onTCashQRError(error);
    }

    @Override
    public void onTCashQRSuccess(CLTCashQRResponse response) {
        tCashService.onTCashQRSuccess(response);
    }

    @Override
    public void onCheckTCashQRStatusError(CLErrorResponse error) {
        tCashService.onCheckTCashQRStatusError(error);
    }

    @Override
    public void onCheckTCashQRStatusSuccess(CLTCashQRResponse response) {
        tCashService.onCheckTCashQRStatusSuccess(response);
    }

    @Override
    public void onPrintingSuccess(CLPrinterCompanion printerCompanion) {
        // Printer results come from printerHandler, which doResumeTCashHandler registered this
        // handler with.
        tCashService.onPrintingSuccess(printerCompanion);
    }

    @Override
    public void onPrintingError(CLErrorResponse errorResponse) {
        tCashService.onPrintingError(errorResponse);
    }
}
