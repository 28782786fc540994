/*
 * Drives Kredivo QR payments and status checks for the host app. It fills payment defaults,
 * validates them and forwards requests to a CLKredivoPresenter, whose results come back through
 * the CLKredivoCallback methods and are passed unchanged to the app's ICLKredivoService. Location
 * comes from a LocationUpdater that reports into locationModel, and printing goes through a
 * CLPrinterHandler whose results also reach the app. currentFlow records whether the latest
 * request was a payment or an inquiry, so session and network errors from the base handler reach
 * the matching error callback.
 */
package com.prirerio.android.sdk.payment.kredivo;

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
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.printing.ICLPrintingHandler;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

/**
 * Class that handle request from SDK main application thru ICLKredivoHandler and provide callback /
 * delegate from ICLKredivoService to SDK main application
 */
public class CLKredivoHandler extends CLBaseRequestHandler implements CLKredivoCallback, ICLKredivoHandler, IOnLocationUpdater, ICLPrinterService {

    /**
     * Object for ICLKredivoService
     * */
    private ICLKredivoService kredivoQRService;

    /**
     * Object for CLKredivoPresenter
     * */
    private CLKredivoPresenter kredivoPresenter;

    /**
     * Object for LocationUpdater
     * */
    private LocationUpdater locationUpdater;

    /**
     * Object for LocationModel
     * */
    private LocationModel locationModel = new LocationModel();

    /**
     * Object for ICLPrintingHandler
     * */
    private ICLPrintingHandler printerHandler;

    /**
     * Constants for flow inquiry
     * */
    private static final int FLOW_INQUIRY = 2;

    /**
     * Constants for flow payment
     * */
    private static final int FLOW_PAYMENT = 1;

    /**
     * currentFlow for flow payment and inquiry
     * */
    private int currentFlow = 0;

    /**
     * CLKredivoHandler Constructor
     * @param context
     * @param savedInstanceState
     * @param kredivoQRService
     * */
    public CLKredivoHandler(Activity context, Bundle savedInstanceState, ICLKredivoService kredivoQRService) {
        // This constructor starts location tracking at once and passes the saved state bundle on
        // to the updater.
        super(context);
        locationUpdater = new LocationUpdater();
        locationUpdater.startLocationUpdater(context, this, savedInstanceState);
        this.kredivoQRService = kredivoQRService;
        this.kredivoPresenter = new CLKredivoPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    /**
     * CLKredivoHandler Constructor
     * @param context
     * @param kredivoQRService
     * */
    public CLKredivoHandler(Activity context, ICLKredivoService kredivoQRService) {
        // This constructor leaves locationUpdater null. When Play services are available, a
        // payment then fails with GPS_OFF unless the overload that takes a LocationUpdater
        // supplies one.
        super(context);
        this.kredivoQRService = kredivoQRService;
        this.kredivoPresenter = new CLKredivoPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    /**
     * Do start location updater in onStart fragment
     * */
    @Override
    public void doStartKredivoHandler() {
        // For a handler built without an updater this does nothing.
        if(locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    /**
     * Do resume location updater in onResume fragment
     * */
    @Override
    public void doResumeKredivoHandler() {
        if(locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
        // The printer connection is set up with this handler as its service, so print results come
        // back through onPrintingSuccess and onPrintingError.
        printerHandler.doInitPrinterConnection(this);
    }

    /**
     * Do processing payment for kredivo API
     * @param clPayment
     * */
    @Override
    public void doProceedKredivoPayment(final CLPayment clPayment) {
        // The flow is set before any check, so session or network errors reported to this handler
        // from here on go to onKredivoError.
        currentFlow = FLOW_PAYMENT;
        if(isRequestValid()) {
            applicationState.setTransactionType(TransactionType.KREDIVO_QR);
            // The Kredivo QR type is set on both the application state and the payment before
            // defaults are added and validated.
            clPayment.setTransactionType(TransactionType.KREDIVO_QR);
            // Play service availability picks the defaulting path. With Play services the tracked
            // location model is attached; without them a fixed 0,0 location is used and the
            // location checks in validation are skipped.
            if(isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                // The request is checked again after defaults are added and validation passes,
                // right before the presenter sends the payment.
                if(isRequestValid()) {
                    kredivoPresenter.doPay(clPayment);
                }
            }
        }
    }

    /**
     * Do processing payment for kredivo API
     * @param clPayment
     * @param locationUpdater
     * @param locationModel
     * */
    @Override
    public void doProceedKredivoPayment(final CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        currentFlow = FLOW_PAYMENT;
        // A previous updater is stopped only when a different one replaces it, so two updaters do
        // not both keep running; passing the same instance leaves it running.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        this.locationUpdater = locationUpdater;
        // The caller's model replaces the tracked one, and a later onLocationUpdate will replace
        // it again.
        this.locationModel = locationModel;
        if(isRequestValid()) {
            applicationState.setTransactionType(TransactionType.KREDIVO_QR);
            clPayment.setTransactionType(TransactionType.KREDIVO_QR);
            if(isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                if(isRequestValid()) {
                    kredivoPresenter.doPay(clPayment);
                }
            }
        }
    }

    /**
     * Checks run in this order: amount, transaction type, then, only with Play services, whether
     * location is enabled and a fix is known. The first failure is reported through onKredivoError
     * and false is returned, so at most one error is sent per call.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        // TextUtils.isEmpty treats both a null and an empty amount as missing.
        if(TextUtils.isEmpty(clPayment.getAmount())) {
            kredivoQRService.onKredivoError(new CLErrorResponse(
                    CLErrorStatus.AMOUNT_REQUIRED.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))
            ));
            return false;
        }

        if(clPayment.getTransactionType() == null) {
            kredivoQRService.onKredivoError(new CLErrorResponse(
                    CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))
            ));
            return false;
        }

        if(applicationState.isPlayServiceAvailable()) {
            // Without a locationUpdater the location cannot be checked, so it counts as off.
            if (locationUpdater == null || !locationUpdater.isLocationEnabled()) {
                kredivoQRService.onKredivoError(new CLErrorResponse(
                        CLErrorStatus.GPS_OFF.getCode(),
                        applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))
                ));
                return false;
            }

            // The location model here is the one attached by addPaymentDefaultValue. Until the
            // updater delivers a fix its location is null, and the app is told that the location
            // is still updating.
            if (clPayment.getLocationModel().getLocation() == null) {
                kredivoQRService.onKredivoError(new CLErrorResponse(
                        CLErrorStatus.UPDATING_LOCATION.getCode(),
                        applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UPDATING_LOCATION.getCode()))
                ));
                return false;
            }
        }
        return true;
    }

    private CLPayment addPaymentDefaultValue(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());
        // The payment shares the handler's current LocationModel object; a later onLocationUpdate
        // replaces the field but not the model already attached to this payment.
        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        // SALE is recorded both on the payment and in the shared application state.
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return clPayment;
    }

    private CLPayment addPaymentDefaultValueNonPlayService(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());
        Location location = new Location("");
        location.setLatitude(0.0);
        location.setLongitude(0.0);
        // This writes the 0,0 location into the handler's own locationModel object, which is then
        // attached to the payment.
        locationModel.setLocation(location);
        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return clPayment;
    }

    /** Do processing print qr code for kredivo API */
    @Override
    public void doPrintKredivoQR(Bitmap bmpQr) {
        printerHandler.doPrintQR(bmpQr);
    }

    /** Do processing print for kredivo API */
    @Override
    public void doPrintKredivo(CLKredivoResponse kredivoResponse) {
        printerHandler.doPrint(kredivoResponse);
    }

    /**
     * Override method from callback when session not valid and handler to display Notification
     * about session has ended
     * */
    @Override
    protected void onHandleSessionNotValid() {
        // While currentFlow is still 0, before any payment or inquiry, neither branch runs and the
        // error is not reported.
        if ( currentFlow == FLOW_PAYMENT) {
            kredivoQRService.onKredivoError(sessionNotValidResponse());
        } else if (currentFlow == FLOW_INQUIRY) {
            kredivoQRService.onCheckKredivoStatusError(sessionNotValidResponse());
        }
    }

    /**
     * Override method from callback when no network and handler to display Notification about
     * client has no internet connection
     * */
    @Override
    protected void onHandleNoNetwork() {
        // Routed by currentFlow in the same way as an invalid session.
        if (currentFlow == FLOW_PAYMENT) {
            kredivoQRService.onKredivoError(noNetworkResponse());
        } else if (currentFlow == FLOW_INQUIRY) {
            kredivoQRService.onCheckKredivoStatusError(noNetworkResponse());
        }
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    /**
     * Play service unavailability is always reported as a Kredivo payment error, whatever the
     * current flow.
     */
    public void onGooglePlayServiceNotAvailable(String errorMessage) {
        CLErrorResponse clErrorResponse = new CLErrorResponse();
        clErrorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode());
        clErrorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));
        kredivoQRService.onKredivoError(clErrorResponse);
    }

    /**
     * Do checking kredivo status
     * @param kredivoResponse
     * */
    @Override
    public void doCheckKredivoStatus(CLKredivoResponse kredivoResponse) {
        // The inquiry flow is set first, so session and network errors during the check go to
        // onCheckKredivoStatusError.
        currentFlow = FLOW_INQUIRY;
        if(isRequestValid()) {
            // A null response is rejected with KREDIVO_RESPONSE_REQUIRED and a response without a
            // transaction id with TRANSACTION_ID_REQUIRED; only a response that has an id reaches
            // the presenter.
            if (kredivoResponse == null) {
                CLErrorResponse clErrorResponse = new CLErrorResponse();
                clErrorResponse.setErrorCode(CLErrorStatus.KREDIVO_RESPONSE_REQUIRED.getCode());
                clErrorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.KREDIVO_RESPONSE_REQUIRED.getCode())));
                kredivoQRService.onCheckKredivoStatusError(clErrorResponse);
            } else {
                if (kredivoResponse.getTransactionId() == null) {
                    CLErrorResponse clErrorResponse = new CLErrorResponse();
                    clErrorResponse.setErrorCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode());
                    clErrorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode())));
                    kredivoQRService.onCheckKredivoStatusError(clErrorResponse);
                } else {
                    kredivoPresenter.doCheckStatus(kredivoResponse);
                }
            }
        }
    }

    /** Do stop handler and stop updating location. */
    @Override
    public void doStopHandler() {
        // Only location updates are stopped; the printer connection opened on resume is left as it
        // is.
        if(locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    /**
     * On kredivo error callback
     * @param sdkError
     * */
    @Override
    public void onKredivoError(CLErrorResponse sdkError) {
        // This and the three callback methods below pass presenter results straight to the app's
        // service without change.
        kredivoQRService.onKredivoError(sdkError);
    }

    /**
     * On kredivo success callback
     * @param kredivoResponse
     * */
    @Override
    public void onKredivoSuccess(CLKredivoResponse kredivoResponse) {
        kredivoQRService.onKredivoSuccess(kredivoResponse);
    }

    /**
     * On check kredivo status error callback
     * @param clErrorResponse
     * */
    @Override
    public void onCheckKredivoStatusError(CLErrorResponse clErrorResponse) {
        kredivoQRService.onCheckKredivoStatusError(clErrorResponse);
    }

    /**
     * On check kredivo status success callback
     * @param kredivoResponse
     * */
    @Override
    public void onCheckKredivoStatusSuccess(CLKredivoResponse kredivoResponse) {
        kredivoQRService.onCheckKredivoStatusSuccess(kredivoResponse);
    }

    /**
     * On printing success callback
     * @param printerCompanion
     * */
    @Override
    public void onPrintingSuccess(CLPrinterCompanion printerCompanion) {
        // Printer results are forwarded to the app's service in the same way.
        kredivoQRService.onPrintingSuccess(printerCompanion);
    }

    /**
     * On printing error callback
     * @param clErrorResponse
     * */
    @Override
    public void onPrintingError(CLErrorResponse clErrorResponse) {
        kredivoQRService.onPrintingError(clErrorResponse);
    }
}
