package com.prirerio.android.sdk.payment.mandiripay;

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
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.printing.CLPrinterHandler;
import com.prirerio.android.sdk.printing.ICLPrinterService;
import com.prirerio.android.sdk.printing.ICLPrintingHandler;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

/**
 * This class is to handle all the scope of the Mandiri Pay related transaction and features.
 *
 * <p>Below is the list of available methods and services<br />
 *    <ul>
 *    <li>{@link #CLMandiriPayHandler(Activity, Bundle, ICLMandiriPayService)} to initiate the service of Mandiri Pay and start the location updater.</li>
 *    <li>{@link #CLMandiriPayHandler(Activity, ICLMandiriPayService)} to initiate the service of Mandiri Pay.</li>
 *    <li>{@link #doStartMandiriPayHandler()} to start the location updates in Activity's onStart phase.</li>
 *    <li>{@link #doStopMandiriPayHandler()} to stop the location updates in Activity's onStop phase.</li>
 *    <li>{@link #doResumeMandiriPayHandler()} to restore the service in Activity's onResume phase.</li>
 *    <li>{@link #doProceedMandiriPayPayment(CLPayment)} or other method to proceed in the payment phase<br />
 *        Usage: the current location and the client time zone are set automatically whenever this method is called.</li>
 *    <li>{@link #doPrintMandiriPay(CLMandiriPayResponse)} to print the Mandiri Pay response.</li>
 *    <li>{@link #doCheckMandiriPayStatus(CLMandiriPayResponse)} to check the already generated Mandiri Pay feature.</li>
 *    </ul>
 *
 * @see ICLMandiriPayHandler
 */
public class CLMandiriPayHandler extends CLBaseRequestHandler implements
        IOnLocationUpdater,
        CLMandiriPayCallback,
        ICLMandiriPayHandler,
        ICLPrinterService {

    /**
     * Starts out as an empty model so it is never null; it is replaced by each location update or
     * by the overload that takes a model.
     */
    private LocationModel locationModel = new LocationModel();
    private LocationUpdater locationUpdater;
    private ICLMandiriPayService mandiriPayService;
    private CLMandiriPayPresenter mandiriPayPresenter;
    private ICLPrintingHandler printerHandler;

    /**
     * This constructor is to instantiate the location service by an instance of Activity and Bundle.
     *
     * @param activity           (WARN: Must Not null)
     * @param savedInstanceState (WARN: Could be null)
     * @param mandiriPayService  this is the instance of service class, to delegate the callback.
     * @see LocationModel
     */
    public CLMandiriPayHandler(Activity activity, Bundle savedInstanceState,
                               ICLMandiriPayService mandiriPayService) {
        super(activity);
        locationUpdater = new LocationUpdater();
        // The updater starts before the presenter exists, so a location can reach onLocationUpdate
        // during construction, which touches only locationModel.
        locationUpdater.startLocationUpdater(activity, this, savedInstanceState);
        this.mandiriPayService = mandiriPayService;
        this.mandiriPayPresenter = new CLMandiriPayPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    /**
     * This is constructor to initiate the instance of Mandiri Pay
     *
     * @param activity          (WARN: Must Not null)
     * @param mandiriPayService  this is the instance of service class, to delegate the callback.
     */
    public CLMandiriPayHandler(Activity activity, ICLMandiriPayService mandiriPayService) {
        // Without a locationUpdater, isPaymentDefaultValueValid skips the location-enabled check
        // unless the overload that passes an updater is used.
        super(activity);
        this.mandiriPayService = mandiriPayService;
        this.mandiriPayPresenter = new CLMandiriPayPresenter(applicationState, this);
        printerHandler = new CLPrinterHandler(applicationState.getCurrentContext());
    }

    @Override
    public void doStartMandiriPayHandler() {
        if(locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doResumeMandiriPayHandler() {
        if(locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }

            // The printer connection is set up on every resume, whichever constructor was used.
            printerHandler.doInitPrinterConnection(this);
    }

    @Override
    public void doProceedMandiriPayPayment(CLPayment payment) {

        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.MPAY);
            payment.setTransactionType(TransactionType.MPAY);

            // The transaction type is set first because validation rejects a null type.
            // isRequestValid is checked a second time after the defaults are added, just before
            // the invoice is created.
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(payment) : addPaymentDefaultValueNonPlayService(payment)) && isRequestValid()) {
                mandiriPayPresenter.doCreateInvoice(payment);
            }
        }
    }

    @Override
    public void doProceedMandiriPayPayment(CLPayment payment, LocationUpdater locationUpdater, LocationModel locationModel) {
        // Replaces this handler's updater and model with the caller's, so later start, stop and
        // location checks use the passed updater.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;

        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.MPAY);
            payment.setTransactionType(TransactionType.MPAY);

            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(payment) : addPaymentDefaultValueNonPlayService(payment)) && isRequestValid()) {
                mandiriPayPresenter.doCreateInvoice(payment);
            }
        }
    }

    @Override
    public void doPrintQR(Bitmap bmp){
        printerHandler.doPrintQR(bmp);
    }

    @Override
    public void doPrintMandiriPay(CLMandiriPayResponse response){
        printerHandler.doPrint(response);
    }

    /**
     * Checks are made in order and only the first failure is reported: amount, transaction type,
     * location enabled, then location present.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        if (TextUtils.isEmpty(clPayment.getAmount())) {
            mandiriPayService.onMandiriPayError(new CLErrorResponse(CLErrorStatus.AMOUNT_REQUIRED.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.AMOUNT_REQUIRED.getCode()))));
            return false;
        } else if (clPayment.getTransactionType() == null) {
            mandiriPayService.onMandiriPayError(new CLErrorResponse(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.TRANSACTION_TYPE_REQUIRED.getCode()))));
            return false;
        } else if (locationUpdater != null && !locationUpdater.isLocationEnabled()) {
            mandiriPayService.onMandiriPayError(new CLErrorResponse(CLErrorStatus.GPS_OFF.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GPS_OFF.getCode()))));
            return false;
        } else if (clPayment.getLocationModel().getLocation() == null) {
            mandiriPayService.onMandiriPayError(new CLErrorResponse(CLErrorStatus.UPDATING_LOCATION.getCode(),
                    applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UPDATING_LOCATION.getCode()))));
            return false;
        } else {
            return true;
        }
    }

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

        // Without Play Services the payment always carries 0,0, and the shared locationModel is
        // overwritten, so earlier real fixes are lost.
        Location loc = new Location("");
        loc.setLatitude(0);
        loc.setLongitude(0);

        locationModel.setLocation(loc);

        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return clPayment;
    }

    @Override
    public void doCheckMandiriPayStatus(CLMandiriPayResponse clMandiriPayResponse) {
        // A null response and a missing transaction id are reported through the status-error
        // callback, never the create-error one.
        if (isRequestValid()) {
            if (clMandiriPayResponse == null) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.MANDIRIPAY_RESPONSE_REQUIRED.getCode());
                errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.MANDIRIPAY_RESPONSE_REQUIRED.getCode())));
                mandiriPayService.onCheckMandiriPayStatusError(errorResponse);
            } else if (clMandiriPayResponse.getTransactionId() == null) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.INVOICE_ID_REQUIRED.getCode());
                errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.INVOICE_ID_REQUIRED.getCode())));
                mandiriPayService.onCheckMandiriPayStatusError(errorResponse);
            } else {
                mandiriPayPresenter.doCheckInvoiceStatus(clMandiriPayResponse);
            }
        }
    }

    @Override
    public void doStopMandiriPayHandler() {
        if(locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }


    // ================= Printer, request handler and IOnLocationUpdater callbacks ======================== //

    @Override
    public void onPrintingSuccess(CLPrinterCompanion printerCompanion){
        mandiriPayService.onPrintingSuccess(printerCompanion);
    }

    @Override
    public void onPrintingError(CLErrorResponse errorResponse){
        mandiriPayService.onPrintingError(errorResponse);
    }

    @Override
    protected void onHandleSessionNotValid() {
        mandiriPayService.onMandiriPayError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        mandiriPayService.onMandiriPayError(noNetworkResponse());
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        // Keeps only the latest model; it is read when the next payment fills in its defaults.
        this.locationModel = locationModel;
    }

    /**
     * The string argument is ignored; the message always comes from the fixed error code.
     */
    public void onGooglePlayServiceNotAvailable(String value) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode());
        errorResponse.setErrorMessage(context.getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.GOOGLE_PLAY_SERVICE_NOT_AVAILABLE.getCode())));
        mandiriPayService.onMandiriPayError(errorResponse);
    }

    // ================= End of printer, request handler and IOnLocationUpdater callbacks ==================== //


    // ================= Implementation of CLMandiriPayCallback Interface ======================== //

    @Override
    public void onMandiriPayError(CLErrorResponse errorResponse) {
        mandiriPayService.onMandiriPayError(errorResponse);
    }

    @Override
    public void onMandiriPaySuccess(CLMandiriPayResponse clMandiriPayResponse) {
        mandiriPayService.onMandiriPaySuccess(clMandiriPayResponse);
    }

    @Override
    public void onCheckMandiriPayStatusError(CLErrorResponse errorResponse) {
        mandiriPayService.onCheckMandiriPayStatusError(errorResponse);
    }

    @Override
    public void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse clMandiriPayResponse) {
        mandiriPayService.onCheckMandiriPayStatusSuccess(clMandiriPayResponse);
    }

    // ================= End Implementation of CLMandiriPayCallback Interface ==================== //

}
