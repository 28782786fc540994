/*
 * Drives a Dimo invoice payment from the caller's request to CLDimoPresenter and routes every
 * outcome back to the caller's ICLDimoService. A payment call records the flow, checks the
 * request, tags the payment DIMOPAY, stamps reader, location, time-zone and SALE defaults on it,
 * validates amount, type and location, checks the request again and only then asks the presenter
 * to create the invoice. Status checks and cancels first check the earlier response for a null
 * response or transaction id. Location state is shared: LocationUpdater pushes new models in
 * through onLocationUpdate, and the next payment attaches whichever model is current. The
 * lifecycle methods start and stop the updater, and resume also opens the printer connection whose
 * results return through onPrintingSuccess and onPrintingError.
 */
package com.prirerio.android.sdk.payment.dimo;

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
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.printing.ICLPrintingHandler;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

/**
 * Runs the Dimo invoice payment, status-check and cancel flows, fills in payment defaults and forwards
 * presenter, location and printer events to the caller's ICLDimoService.
 */
public class CLDimoHandler extends CLBaseRequestHandler implements CLDimoCallback, ICLDimoHandler, IOnLocationUpdater, ICLPrinterService {

    /**
     * Flow markers stored in currentFlow; they decide which of the service's three error methods
     * receives a session or network failure reported by the base class.
     */
    private static final int FLOW_PAYMENT = 1;
    private static final int FLOW_INQUIRY = 2;
    private static final int FLOW_CANCEL = 3;

    /**
     * Shared by every payment. onLocationUpdate and the three-argument payment call replace it,
     * and the non-Play-Services default path writes a 0,0 location into it.
     */
    private LocationModel locationModel;
    /**
     * Null after the two-argument constructor until a three-argument payment supplies one. Every
     * lifecycle method checks for null, and while Play Services are available a null updater makes
     * validation report GPS_OFF.
     */
    private LocationUpdater locationUpdater;

    /**
     * Receives every result: presenter callbacks, validation errors, session and network failures,
     * and printing outcomes.
     */
    private ICLDimoService                   dimoService;
    private ICLPrintingHandler                  printerHandler;
    /**
     * Built with this handler as its CLDimoCallback, so invoice results come back through the
     * onDimo*, onCheckDimoStatus* and onCancelDimo* methods below.
     */
    private CLDimoPresenter        dimoPresenter;

    /**
     * Zero until the first request, so before that onHandleSessionNotValid and onHandleNoNetwork
     * report nothing. Each request overwrites it, so a base-class failure always goes to the error
     * method of the most recent request.
     */
    private int currentFlow = 0;

    // Creates the handler without a location updater
    public CLDimoHandler(Activity activity, ICLDimoService dimoService) {
        super(activity);

        // A fresh model gives the default-filling methods an object to attach or write into before
        // any location update has arrived.
        locationModel = new LocationModel();

        this.dimoService = dimoService;
        dimoPresenter = new CLDimoPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    public CLDimoHandler(Activity activity, Bundle savedInstanceState, ICLDimoService dimoService) {
        super(activity);
        locationModel = new LocationModel();

        locationUpdater = new LocationUpdater();
        // This handler is the listener, so new fixes arrive through onLocationUpdate;
        // savedInstanceState is passed through unchanged.
        locationUpdater.startLocationUpdater(activity, this, savedInstanceState);

        this.dimoService = dimoService;
        dimoPresenter = new CLDimoPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    @Override
    public void doStartDimoHandler() {
        // Only location updates start here; the printer connection is opened in
        // doResumeDimoHandler.
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doStopDimoHandler() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void doResumeDimoHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }

        // Runs on every resume, so the printer connection is initialised again each time; its
        // results come back to this handler as ICLPrinterService.
        printerHandler.doInitPrinterConnection(this);
    }

    @Override
    public void doProceedDimoPayment(CLPayment payment) {
        // The flow is set before isRequestValid so that a session or network failure found there
        // reaches onDimoError.
        currentFlow = FLOW_PAYMENT;
        if (isRequestValid()) {
            // The type is set on the shared application state and on the payment before defaults
            // are added, so the transaction-type check sees the type this call just set.
            applicationState.setTransactionType(TransactionType.DIMOPAY);
            payment.setTransactionType(TransactionType.DIMOPAY);
            // The default-filling method runs as the argument, before any check. The payment and
            // the application state's transaction name are therefore changed even when validation
            // then fails and no invoice is created.
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(payment) : addPaymentDefaultValueNonPlayService(payment))) {
                // The request is checked again just before the presenter call. currentFlow is
                // still FLOW_PAYMENT, so a failure found here also reaches onDimoError.
                if (isRequestValid()) {
                    dimoPresenter.doCreateInvoice(payment);
                }
            }
        }
    }

    @Override
    public void doProceedDimoPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        currentFlow = FLOW_PAYMENT;

        // The old updater is stopped only when a different one replaces it; passing the same
        // instance leaves its updates running.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        // From here on the caller's updater and model are used for this payment and for later
        // ones, including those made through the one-argument method.
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;

        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.DIMOPAY);
            clPayment.setTransactionType(TransactionType.DIMOPAY);
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                if (isRequestValid()) {
                    dimoPresenter.doCreateInvoice(clPayment);
                }
            }
        }
    }

    @Override
    public void doCheckDimoStatus(CLDimoResponse dimoResponse) {
        // The flow is set before isRequestValid so that a session or network failure found there
        // reaches onCheckDimoStatusError.
        currentFlow = FLOW_INQUIRY;
        if (isRequestValid()) {
            // A null response and a missing transaction id each get their own error code. Both go
            // straight to the service without reaching the presenter.
            if (dimoResponse == null) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.DIMO_RESPONSE_REQUIRED.getCode());
                errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.DIMO_RESPONSE_REQUIRED.getCode())));
                dimoService.onCheckDimoStatusError(errorResponse);
            }
            else {
                // Only null is rejected; any non-null transaction id is passed to the presenter as
                // it is.
                if (dimoResponse.getTransactionId() == null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode());
                    errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode())));
                    dimoService.onCheckDimoStatusError(errorResponse);
                }
                else {
                    dimoPresenter.doCheckInvoiceStatus(dimoResponse);
                }
            }
        }
    }

    @Override
    public void doCancelDimo(CLDimoResponse dimoResponse) {
        currentFlow = FLOW_CANCEL;
        if (isRequestValid()) {
            // The same two checks as doCheckDimoStatus, merged into one branch; the ternary picks
            // DIMO_RESPONSE_REQUIRED when the response itself is null and TRANSACTION_ID_REQUIRED
            // otherwise.
            if (dimoResponse == null || dimoResponse.getTransactionId() == null) {
                int code = dimoResponse == null ? CLErrorStatus.DIMO_RESPONSE_REQUIRED.getCode() : CLErrorStatus.TRANSACTION_ID_REQUIRED.getCode();
                // getErrorMessageByCode maps the code to a string resource id, which the context
                // resolves to the message text.
                dimoService.onCancelDimoError(new CLErrorResponse(code, context.getResources().getString(CLErrorStatus.getErrorMessageByCode(code))));
            } else {
                dimoPresenter.doCancelInvoice(dimoResponse);
            }
        }
    }

    @Override
    public void doPrintDimo(CLDimoResponse dimoResponse) {
        // Printing neither checks the request nor changes currentFlow, so a later base-class
        // failure is still reported under the last payment, status or cancel request.
        printerHandler.doPrint(dimoResponse);
    }

    @Override
    public void doPrintQR(Bitmap bitmap) {
        printerHandler.doPrintQR(bitmap);
    }

    @Override
    protected void onHandleSessionNotValid() {
        // Any other value, including the initial zero, reports nothing.
        if(currentFlow == FLOW_PAYMENT){
            dimoService.onDimoError(sessionNotValidResponse());
        }else if(currentFlow == FLOW_INQUIRY){
           dimoService.onCheckDimoStatusError(sessionNotValidResponse());
        }else if(currentFlow == FLOW_CANCEL){
            dimoService.onCancelDimoError(sessionNotValidResponse());
        }
    }

    @Override
    protected void onHandleNoNetwork() {
        // Same routing as onHandleSessionNotValid, with the no-network response instead.
        if(currentFlow == FLOW_PAYMENT){
            dimoService.onDimoError(noNetworkResponse());
        }else if(currentFlow == FLOW_INQUIRY){
            dimoService.onCheckDimoStatusError(noNetworkResponse());
        }else if(currentFlow == FLOW_CANCEL){
            dimoService.onCancelDimoError(noNetworkResponse());
        }
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        // The next addPaymentDefaultValue call attaches this model to its payment.
        this.locationModel = locationModel;
    }

    /**
     * Reported through onDimoError whatever currentFlow holds; the text comes from the resource
     * for GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.
     */
    public void onGooglePlayServiceNotAvailable(String message) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE
                .getCode());
        errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));

        dimoService.onDimoError(errorResponse);
    }

    /**
     * The checks run in a fixed order: amount, then transaction type, then GPS, then location fix.
     * Only the first failure is reported, so each call produces at most one onDimoError.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        boolean isValid = true;

        // TextUtils.isEmpty treats a null amount and a zero-length amount alike, so either gives
        // AMOUNT_REQUIRED.
        if (TextUtils.isEmpty(clPayment.getAmount())) {
            isValid = false;
            dimoService.onDimoError(new CLErrorResponse(CLErrorStatus.AMOUNT_REQUIRED.getCode(),
                                            applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))));
        } else {
            if (clPayment.getTransactionType() == null) {
                isValid = false;
                dimoService.onDimoError(new CLErrorResponse(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(),
                        applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))));
            } else {
                // The GPS and location-fix checks apply only when Play Services are available.
                // They call locationUpdater, which is set only by the Bundle constructor or the
                // three-argument doProceedDimoPayment.
                if (applicationState.isPlayServiceAvailable()) {
                    // A missing updater counts the same as GPS switched off. After the
                    // two-argument constructor, a payment that passes the amount and type checks
                    // stops here with GPS_OFF until a three-argument call supplies an updater.
                    if (locationUpdater == null || !locationUpdater.isLocationEnabled()) {
                        isValid = false;
                        dimoService.onDimoError(new CLErrorResponse(CLErrorStatus.GPS_OFF.getCode(),
                                applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))));
                    } else {
                        // The model checked is the one addPaymentDefaultValue attached, so a
                        // missing location means no fix has arrived yet and the caller gets
                        // UPDATING_LOCATION.
                        if (clPayment.getLocationModel().getLocation() == null) {
                            isValid = false;
                            dimoService.onDimoError(new CLErrorResponse(CLErrorStatus.UPDATING_LOCATION.getCode(),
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
        // The shared model is attached as it stands, so its location may still be missing;
        // isPaymentDefaultValueValid catches that case.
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
     * onCheckDimoStatus* methods.
     */
    @Override
    public void onDimoError(CLErrorResponse error) {
        // Each forwarder passes the object on untouched, and none of them resets currentFlow after
        // a result.
        dimoService.onDimoError(error);
    }

    @Override
    public void onDimoSuccess(CLDimoResponse response) {
        dimoService.onDimoSuccess(response);
    }

    @Override
    public void onCheckDimoStatusError(CLErrorResponse error) {
        dimoService.onCheckDimoStatusError(error);
    }

    @Override
    public void onCheckDimoStatusSuccess(CLDimoResponse response) {
        dimoService.onCheckDimoStatusSuccess(response);
    }

    @Override
    public void onCancelDimoSuccess(CLDimoResponse response) {
        dimoService.onCancelDimoSuccess(response);
    }

    @Override
    public void onCancelDimoError(CLErrorResponse error) {
        dimoService.onCancelDimoError(error);
    }

    @Override
    public void onPrintingSuccess(CLPrinterCompanion printerCompanion) {
        // Printer results come from printerHandler, which doResumeDimoHandler registered this
        // handler with.
        dimoService.onPrintingSuccess(printerCompanion);
    }

    @Override
    public void onPrintingError(CLErrorResponse errorResponse) {
        dimoService.onPrintingError(errorResponse);
    }
}
