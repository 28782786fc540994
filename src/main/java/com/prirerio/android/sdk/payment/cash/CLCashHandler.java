/*
 * Records a cash sale with the payment host. doProceedCashPayment takes the caller's location
 * updater and model and continues only after isRequestValid from the base class passes. It marks
 * the payment CASH and SALE, fills in its location and time zone, and validates the amount and
 * location. It then posts START_PAYMENT_CASH with the stored session key and KeyJCE. A successful
 * answer becomes a CLPaymentResponse for onCashSuccess, and every refusal, failure or invalid
 * input goes to onCashError. The start, resume and stop hooks act only on the updater stored by
 * the most recent payment call.
 */
package com.prirerio.android.sdk.payment.cash;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;

import java.net.HttpURLConnection;

/**
 * Sends a cash payment (START_PAYMENT_CASH) with the payment defaults filled in, and reports the
 * host's answer to the caller's ICLCashService.
 */
public class CLCashHandler extends CLBaseRequestHandler implements ICLCashHandler {

    private ICLCashService cashService;
    /**
     * Null until the first doProceedCashPayment, so the lifecycle hooks do nothing before then.
     */
    private LocationUpdater locationUpdater;
    /**
     * Replaced by each doProceedCashPayment; without Play Services it receives the fixed 0/0
     * location.
     */
    private LocationModel locationModel = new LocationModel();

    public CLCashHandler(Activity activity, ICLCashService cashService) {
        super(activity);
        this.cashService = cashService;
    }

    @Override
    public void doStartCashHandler() {
        // Only an updater stored by a payment call is started; this handler never creates one.
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doResumeCashHandler() {
        if (locationUpdater != null) {
            locationUpdater.startLocationUpdates();
        }
    }

    @Override
    public void doStopCashHandler() {
        if (locationUpdater != null) {
            locationUpdater.stopLocationUpdates();
        }
    }

    @Override
    public void doProceedCashPayment(CLPayment clPayment, LocationUpdater locationUpdater, LocationModel locationModel) {
        // The updater and model are stored before any check, so they are kept even when the
        // request is then refused.
        this.locationUpdater = locationUpdater;
        this.locationModel = locationModel;

        if (isRequestValid()) {
            // The type is set on both the application state and the payment, because the request
            // DTO reads it from the payment.
            applicationState.setTransactionType(TransactionType.CASH);
            clPayment.setTransactionType(TransactionType.CASH);
            // Defaults are written first, because validation reads the location model that
            // addPaymentDefaultValue attaches.
            if (isPaymentDefaultValueValid(addPaymentDefaultValue(clPayment))) {
                doPay(clPayment);
            }
        }
    }

    /**
     * Without Play Services the location is a 0/0 fix, so the GPS and location checks run only
     * with them, as in the other payment handlers.
     */
    private CLPayment addPaymentDefaultValue(CLPayment clPayment) {
        if (!applicationState.isPlayServiceAvailable()) {
            // This writes into the caller's model object, so the 0/0 fix stays there after this
            // payment.
            Location location = new Location("");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            locationModel.setLocation(location);
        }
        clPayment.setLocationModel(locationModel);
        // The GMT code is later sent as clientTransactionTimeZone.
        clPayment.setClientTimeZone(CLDateUtil.getGMTCode());
        clPayment.setTransactionNameEnum(CLTransactionNameEnum.SALE);
        applicationState.setTransactionName(CLTransactionNameEnum.SALE);
        return clPayment;
    }

    /**
     * Checks run in the order amount, GPS, location fix, and stop at the first failure, so each
     * call reports at most one error; without Play Services only the amount is checked.
     */
    private boolean isPaymentDefaultValueValid(CLPayment clPayment) {
        // TextUtils.isEmpty treats both null and an empty string as a missing amount.
        if (TextUtils.isEmpty(clPayment.getAmount())) {
            cashService.onCashError(errorResponse(CLErrorStatus.AMOUNT_REQUIRED));
            return false;
        }
        if (applicationState.isPlayServiceAvailable()) {
            // A null updater counts as GPS off, for example when the payment call passed no
            // updater.
            if (locationUpdater == null || !locationUpdater.isLocationEnabled()) {
                cashService.onCashError(errorResponse(CLErrorStatus.GPS_OFF));
                return false;
            }
            // No Location in the model means no fix has arrived yet, so the sale is refused
            // instead of being sent without coordinates.
            if (clPayment.getLocationModel().getLocation() == null) {
                cashService.onCashError(errorResponse(CLErrorStatus.UPDATING_LOCATION));
                return false;
            }
        }
        return true;
    }

    private CLErrorResponse errorResponse(CLErrorStatus status) {
        // The message is always the SDK's resource text for the status, never the host's text.
        return new CLErrorResponse(status.getCode(), context.getString(CLErrorStatus.getErrorMessageByCode(status.getCode())));
    }

    private void doPay(CLPayment clPayment) {
        JSONServiceDTO serviceDto = new JSONServiceDTO();
        serviceDto.setServiceName(ServiceName.START_PAYMENT_CASH.name());
        serviceDto.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        // Reads the user stored by a successful login; here the device field carries the platform,
        // unlike the login request, where it holds the OS string.
        serviceDto.setUserID(applicationState.getUser().getUserId());
        serviceDto.setTotalAmount(clPayment.getAmount());
        serviceDto.setItemDesc(clPayment.getDescription());
        serviceDto.setItemImage(clPayment.getItemImage());
        serviceDto.setTransactionType(clPayment.getTransactionType());
        // getLocation is non-null here, because the Play Services path checked it and the other
        // path set the 0/0 fix, which is sent as "0.0" for each coordinate.
        serviceDto.setAltitude(String.valueOf(clPayment.getLocationModel().getLocation().getAltitude()));
        serviceDto.setLongitude(String.valueOf(clPayment.getLocationModel().getLocation().getLongitude()));
        serviceDto.setLatitude(String.valueOf(clPayment.getLocationModel().getLocation().getLatitude()));
        serviceDto.setClientTransactionTimeZone(clPayment.getClientTimeZone());
        serviceDto.setMerchantTransactionID(clPayment.getMerchantTransactionID());
        serviceDto.setBillID(clPayment.getBillID());

        new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonResponse) {
                // A host-side refusal arrives inside a successful HTTP answer, so it is reported
                // with the host's own code and message and status 200.
                if (jsonResponse.getError() != null) {
                    CLErrorResponse error = new CLErrorResponse(jsonResponse.getError().getCode(), jsonResponse.getError().getMessage());
                    error.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    cashService.onCashError(error);
                    return;
                }
                // The session key returned with the sale replaces the stored one for the next
                // request.
                applicationState.setSessionKey(jsonResponse.getSessionKey());

                // A successful answer must carry transaction detail, because its fields fill the
                // response below.
                JSONTransaction transaction = jsonResponse.getTransactionDetail();
                CLPaymentResponse cashResponse = new CLPaymentResponse();
                cashResponse.setSuccess(true);
                cashResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                cashResponse.setTransactionId(transaction.getTransactionId());
                cashResponse.setAmount(transaction.getAmountAuthorized());
                cashResponse.setInvoiceNo(transaction.getInvoiceNumber());
                cashResponse.setApprovalCode(transaction.getApprovalCode());
                // Index 0 is the display date and index 1 the time.
                String[] transactionDateTime = CLDateUtil.getDisplayTransDate(jsonResponse);
                cashResponse.setTransDate(transactionDateTime[0]);
                cashResponse.setTransTime(transactionDateTime[1]);
                // An empty or missing description is shown as "-".
                cashResponse.setTransDesc(TextUtils.isEmpty(jsonResponse.getItemDesc()) ? "-" : jsonResponse.getItemDesc());
                cashResponse.setMerchantTransactionId(transaction.getMerchantTransactionId());
                cashResponse.setTransactionType(TransactionType.CASH);
                cashResponse.setTransactionNameEnum(CLTransactionNameEnum.SALE);
                cashResponse.setClientTransactionTimeZone(transaction.getClientTransactionTimeZone());
                cashResponse.setUserName(jsonResponse.getUserID());
                cashResponse.setMerchant(applicationState.getMerchant());
                // An unknown host status gives null: the response's status code then stays unset,
                // and the message shows the payment_status_info text, a colon and the raw status.
                ApprovalStatus status = ApprovalStatus.getApprovalCode(transaction.getTransactionStatus());
                if (status != null) {
                    cashResponse.setTransactionStatus(status.getCode());
                }
                cashResponse.setMessage(String.format("%s: %s", context.getResources().getString(R.string.payment_status_info),
                        status != null ? status.getMessage() : transaction.getTransactionStatus()));
                cashService.onCashSuccess(cashResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonResponse) {
                // The session key is cleared, so the next request goes without one.
                applicationState.setSessionKey(null);
                cashService.onCashError(errorResponse(CLErrorStatus.UNAUTHORIZED_USER));
            }

            @Override
            protected void onFailed(int statusCode) {
                // The HTTP status code is not carried into the error.
                cashService.onCashError(errorResponse(CLErrorStatus.REQUEST_FAILED));
            }
        }.post(applicationState.getJsonHttpUtil(), serviceDto, applicationState.getSessionKey(), applicationState.getKeyJCE());
    }

    @Override
    protected void onHandleSessionNotValid() {
        // A cash handler has only one flow, so this hook always reports through onCashError.
        cashService.onCashError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        cashService.onCashError(noNetworkResponse());
    }
}
