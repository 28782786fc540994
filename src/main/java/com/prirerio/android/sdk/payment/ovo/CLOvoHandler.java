/*
 * Validates and starts push-to-pay payments, checks their status and voids them through
 * CLOvoPresenter, then passes each result unchanged to the caller's ICLOvoService. Before a
 * payment it fills in reader, location, time zone and SALE defaults, then checks amount, phone and
 * location. currentFlow records which request ran last, so session or network failures from the
 * base class reach the matching error callback. Location comes from a LocationUpdater that this
 * handler starts or the caller supplies, and onLocationUpdate replaces the stored LocationModel.
 */
package com.prirerio.android.sdk.payment.ovo;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.model.CLUser;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.location.IOnLocationUpdater;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDateUtil;

/**
 * Runs the OVO push-to-pay payment, its status check and its void, fills in payment defaults and
 * forwards presenter and location events to the caller's ICLOvoService.
 */
public class CLOvoHandler extends CLBaseRequestHandler implements CLOvoCallback, ICLOvoHandler, IOnLocationUpdater {

    /**
     * Codes stored in currentFlow; it starts at 0, which matches none of them.
     */
    private static final int FLOW_PAYMENT = 1;
    private static final int FLOW_INQUIRY = 2;
    private static final int FLOW_VOID = 3;

    /**
     * The latest fix, copied into each payment and replaced by onLocationUpdate or by the
     * three-argument doOvoPayment.
     */
    private LocationModel locationModel;
    /**
     * With the two-argument constructor this stays null unless doOvoPayment supplies one. The
     * start, stop and resume methods then do nothing, and payments with Play Services fail with
     * GPS_OFF.
     */
    private LocationUpdater locationUpdater;

    private ICLOvoService ovoService;
    private CLOvoPresenter ovoPresenter;

    private int currentFlow = 0;

    public CLOvoHandler(Activity activity, ICLOvoService ovoService) {
        super(activity);
        locationModel = new LocationModel();

        this.ovoService = ovoService;
        ovoPresenter = new CLOvoPresenter(applicationState, this);
    }

    public CLOvoHandler(Activity activity, Bundle savedInstanceState, ICLOvoService ovoService) {
        super(activity);
        locationModel = new LocationModel();

        // Registers this handler as the listener, so fixes arrive through onLocationUpdate.
        locationUpdater = new LocationUpdater();
        locationUpdater.startLocationUpdater(activity, this, savedInstanceState);

        this.ovoService = ovoService;
        ovoPresenter = new CLOvoPresenter(applicationState, this);
    }

    @Override
    public void doStartOvoHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doStopOvoHandler() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void doResumeOvoHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doOvoPayment(CLPayment clPayment) {
        // Set first, so onHandleSessionNotValid and onHandleNoNetwork route to the payment error
        // callback whenever the base class calls them.
        currentFlow = FLOW_PAYMENT;
        if (isRequestValid()) {
            applicationState.setTransactionType(TransactionType.OVO_PUSH_TO_PAY);
            clPayment.setTransactionType(TransactionType.OVO_PUSH_TO_PAY);
            // Defaults go into clPayment and the application state before validation, so they stay
            // even when validation rejects the payment. Without Play Services a 0.0, 0.0 fix is
            // set and the location checks are skipped.
            if (isPaymentDefaultValueValid(applicationState.isPlayServiceAvailable() ? addPaymentDefaultValue(clPayment) : addPaymentDefaultValueNonPlayService(clPayment))) {
                ovoPresenter.doOvoPayment(clPayment);
            }
        }
    }

    @Override
    public void doOvoPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        // Stops the previous updater only if it is a different object, so passing the same updater
        // again keeps it running.
        if (this.locationUpdater != null && this.locationUpdater != locationUpdater) {
            this.locationUpdater.stopLocationUpdates();
        }
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;
        // Runs after the swap, so validation sees the caller's updater and location model.
        doOvoPayment(clPayment);
    }

    @Override
    public void doOvoInquiry(CLPaymentResponse clPaymentResponse) {
        currentFlow = FLOW_INQUIRY;
        if (isRequestValid()) {
            // A null response and a response without an ID both give TRANSACTION_ID_REQUIRED.
            if (clPaymentResponse == null || clPaymentResponse.getTransactionId() == null) {
                ovoService.onOvoInquiryError(errorResponse(CLErrorStatus.TRANSACTION_ID_REQUIRED));
            } else {
                ovoPresenter.doOvoInquiry(clPaymentResponse);
            }
        }
    }

    /**
     * Voids a stored OVO payment on behalf of the logged-in user, who confirms with the PIN.
     */
    @Override
    public void doOvoVoidPayment(String transactionId, String userPin, CLPaymentResponse clPaymentResponse) {
        currentFlow = FLOW_VOID;
        if (isRequestValid()) {
            // Checks the transaction ID and then the PIN, treating null and "" alike; only the
            // first missing value is reported.
            if (TextUtils.isEmpty(transactionId)) {
                ovoService.onOvoVoidPaymentError(errorResponse(CLErrorStatus.TRANSACTION_ID_REQUIRED));
            } else if (TextUtils.isEmpty(userPin)) {
                ovoService.onOvoVoidPaymentError(errorResponse(CLErrorStatus.PIN_REQUIRED));
            } else {
                // Pairs the logged-in user's ID with the PIN entered for this void.
                ovoPresenter.doOvoVoidPayment(new CLUser(applicationState.getUser().getUserId(), userPin), transactionId);
            }
        }
    }

    @Override
    protected void onHandleSessionNotValid() {
        onFlowError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        onFlowError(noNetworkResponse());
    }

    /**
     * Any other currentFlow value, such as the initial 0, drops the error without a callback.
     */
    private void onFlowError(CLErrorResponse error) {
        if (currentFlow == FLOW_PAYMENT) {
            ovoService.onOvoPaymentError(error);
        } else if (currentFlow == FLOW_INQUIRY) {
            ovoService.onOvoInquiryError(error);
        } else if (currentFlow == FLOW_VOID) {
            ovoService.onOvoVoidPaymentError(error);
        }
    }

    @Override
    public void onLocationUpdate(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    /**
     * getErrorMessageByCode gives a string resource ID, which is loaded from the current context;
     * for example, PHONE_REQUIRED yields its code with its localized text.
     */
    private CLErrorResponse errorResponse(CLErrorStatus status) {
        return new CLErrorResponse(status.getCode(),
                applicationState.getCurrentContext().getString(CLErrorStatus.getErrorMessageByCode(status.getCode())));
    }

    /**
     * Amount, then the customer's OVO phone, then (with Play Services) GPS and a location fix; only
     * the first failure is reported.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        CLErrorStatus status = null;
        if (TextUtils.isEmpty(clPayment.getAmount())) {
            status = CLErrorStatus.AMOUNT_REQUIRED;
        } else if (TextUtils.isEmpty(clPayment.getCustomerMobilePhone())) {
            status = CLErrorStatus.PHONE_REQUIRED;
        } else if (applicationState.isPlayServiceAvailable()) {
            if (locationUpdater == null || !locationUpdater.isLocationEnabled()) {
                status = CLErrorStatus.GPS_OFF;
            } else if (clPayment.getLocationModel().getLocation() == null) {
                status = CLErrorStatus.UPDATING_LOCATION;
            }
        }
        if (status != null) {
            ovoService.onOvoPaymentError(errorResponse(status));
            return false;
        }
        return true;
    }

    private CLPayment addPaymentDefaultValue(CLPayment clPayment) {
        clPayment.setReaderCompanion(applicationState.getReaderCompanion());
        clPayment.setLocationModel(locationModel);
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);

        // Records SALE in the application state too, alongside the transaction type set in
        // doOvoPayment.
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);

        return clPayment;
    }

    private CLPayment addPaymentDefaultValueNonPlayService(CLPayment clPayment) {
        // Writes into the handler's own locationModel, so the 0.0, 0.0 fix replaces any earlier
        // fix until onLocationUpdate supplies another.
        Location location = new Location("");
        location.setLatitude(0.0);
        location.setLongitude(0.0);
        locationModel.setLocation(location);

        return addPaymentDefaultValue(clPayment);
    }

    /**
     * These presenter callbacks forward results unchanged and leave currentFlow as it was.
     */
    @Override
    public void onOvoPaymentSuccess(CLPaymentResponse response) {
        ovoService.onOvoPaymentSuccess(response);
    }

    @Override
    public void onOvoPaymentError(CLErrorResponse error) {
        ovoService.onOvoPaymentError(error);
    }

    @Override
    public void onOvoInquirySuccess(CLPaymentResponse response) {
        ovoService.onOvoInquirySuccess(response);
    }

    @Override
    public void onOvoInquiryError(CLErrorResponse error) {
        ovoService.onOvoInquiryError(error);
    }

    @Override
    public void onOvoVoidPaymentSuccess(CLVoidResponse response) {
        ovoService.onOvoVoidPaymentSuccess(response);
    }

    @Override
    public void onOvoVoidPaymentError(CLErrorResponse error) {
        ovoService.onOvoVoidPaymentError(error);
    }
}
