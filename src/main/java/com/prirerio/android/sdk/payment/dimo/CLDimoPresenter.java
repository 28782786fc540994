/*
 * Builds and posts three service requests for an invoice payment whose reply carries QR code
 * content: create, check status and cancel. Each outcome is reported through the callback given to
 * the constructor. Each request is a JSONServiceDTO posted by an anonymous CLRequestObjectTask
 * with the application state's current session key and key. The task's onSuccess, onFailed and
 * onUnauthorized hooks decide which callback fires. An error-free reply replaces the shared
 * session key and an unauthorized reply clears it, so every call reads and rotates the same key.
 * Check and cancel expect the response produced by an earlier create: they send its transaction ID
 * and update that same object.
 */
package com.prirerio.android.sdk.payment.dimo;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ResponseCodeStatus;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;
import com.prirerio.android.sdk.util.CLStringUtil;

import java.net.HttpURLConnection;

class CLDimoPresenter extends CLBasePresenter {

    /**
     * Receives every success and error result. It is set once in the constructor, and the public
     * methods report only through it, never through a return value.
     */
    private CLDimoCallback dimoCallback;
    /**
     * Holds the response built by the latest successful create and is overwritten on each one.
     * Check and cancel work on the response passed to them, not on this field.
     */
    private CLDimoResponse dimoResponse;

    CLDimoPresenter(ICLApplicationState pApplicationState, CLDimoCallback pDimoCallback) {
        super(pApplicationState);
        this.dimoCallback = pDimoCallback;
    }

    /**
     * Sends amount, description, image, transaction type, time zone and the three location
     * coordinates. The payment's location model and its location are dereferenced directly, so
     * both must be non-null. Each coordinate goes out as text via String.valueOf, so a latitude of
     * -6.2 is sent as "-6.2".
     */
    public void doCreateInvoice(CLPayment payment) {
        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setServiceName(ServiceName.DIMO_CREATE_INVOICE.name());
        jsonServiceDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        jsonServiceDTO.setUserID(applicationState.getUser().getUserId());
        jsonServiceDTO.setTotalAmount(payment.getAmount());
        jsonServiceDTO.setItemDesc(payment.getDescription());
        jsonServiceDTO.setItemImage(payment.getItemImage());
        jsonServiceDTO.setTransactionType(payment.getTransactionType());
        jsonServiceDTO.setAltitude(String.valueOf(payment.getLocationModel().getLocation().getAltitude()));
        jsonServiceDTO.setLongitude(String.valueOf(payment.getLocationModel().getLocation().getLongitude()));
        jsonServiceDTO.setLatitude(String.valueOf(payment.getLocationModel().getLocation().getLatitude()));
        jsonServiceDTO.setClientTransactionTimeZone(payment.getClientTimeZone());

        // The task overrides three outcome hooks, and post sends the DTO with the session key read
        // at this moment, before any rotation caused by this reply.
        new CLRequestObjectTask<JSONServiceDTO>(null) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // A reply carrying an error object is a failure even though the transport
                // succeeded. The error therefore gets HTTP 200, and the server's code is mapped
                // through CLErrorStatus to a string resource ID that Resources.getString turns
                // into a localized message.
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);

                    dimoCallback.onDimoError(errorResponse);

                } else {

                    // Stores the new session key before the callback fires, so a check or cancel
                    // started from inside the callback already posts with the rotated key.
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());

                    // Only the transaction ID and QR code content come from the reply. The caller
                    // later passes this same object back to check or cancel.
                    dimoResponse = new CLDimoResponse();
                    dimoResponse.setSuccess(true);
                    dimoResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.dimo_qr_created));
                    dimoResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    dimoResponse.setTransactionId(jsonServiceDTO.getTransactionID());
                    dimoResponse.setQrCodeContent(jsonServiceDTO.getQrCodeContent());

                    dimoCallback.onDimoSuccess(dimoResponse);

                }
            }

            // The status code is ignored: any failure becomes REQUEST_FAILED, and unlike the
            // reply-error branch, no HTTP status is set on the error.
            @Override
            protected void onFailed(int statusCode) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));

                dimoCallback.onDimoError(errorResponse);
            }

            @Override
            protected void onUnauthorized(int statuscode, JSONServiceDTO jsonServiceDTO) {
                // Clearing the key means the next request from any of these methods posts with a
                // null session key.
                applicationState.setSessionKey(null);
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                dimoCallback.onDimoError(errorResponse);
            }

        }.post(applicationState.getJsonHttpUtil(), jsonServiceDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());

    }

    /**
     * Sends only the user ID, the transaction ID from the given response and the service name,
     * with no device or location data. The result is written into the given response, and that
     * same object is passed to the callback.
     */
    public void doCheckInvoiceStatus(final CLDimoResponse pDimoResponse) {

        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setUserID(applicationState.getUser().getUserId());
        jsonServiceDTO.setTransactionID(pDimoResponse.getTransactionId());
        jsonServiceDTO.setServiceName(ServiceName.DIMO_CHECK_INVOICE.name());

        new CLRequestObjectTask<JSONServiceDTO>(null) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);

                    dimoCallback.onCheckDimoStatusError(errorResponse);

                } else {

                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    // The reply must carry transaction detail with a non-null app status, because
                    // a switch on a null string throws. "NEW" keeps the response as is apart from
                    // its status, "EXE" fills the receipt fields, and any other code, including
                    // unknown ones, is reported as expired.
                    switch (jsonServiceDTO.getTransactionDetail().getAppStatus()) {
                        case "NEW":
                            // The description text is stored here ("Created"), not the enum name.
                            pDimoResponse.setInvoiceStatus(CLDimoStatus.NEW.getDescription());
                            dimoCallback.onCheckDimoStatusSuccess(pDimoResponse);
                            break;
                        case "EXE":
                            // getPaymentResponse also sets the status description, "Paid", along
                            // with the receipt fields.
                            dimoCallback.onCheckDimoStatusSuccess(getPaymentResponse(pDimoResponse, jsonServiceDTO));
                            break;
                        default:
                            // Any app status other than the two above is reported with the
                            // description "Expired", but it still reaches the success callback.
                            pDimoResponse.setInvoiceStatus(CLDimoStatus.EXPIRED.getDescription());
                            dimoCallback.onCheckDimoStatusSuccess(pDimoResponse);
                            break;
                    }
                }

            }

            // Same handling as in create: the session key is cleared and UNAUTHORIZED_USER is
            // raised, here routed to the status-check error callback.
            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                applicationState.setSessionKey(null);
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                dimoCallback.onCheckDimoStatusError(errorResponse);
            }

            // Any transport failure becomes REQUEST_FAILED regardless of status code, with no HTTP
            // status set.
            @Override
            protected void onFailed(int statuscode) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                dimoCallback.onCheckDimoStatusError(errorResponse);
            }
        }.post(applicationState.getJsonHttpUtil(), jsonServiceDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());

    }

    /**
     * Copies receipt fields from the reply onto the given response. Missing text fields become "-"
     * or "" so receipt rendering gets a value; transaction detail must be present, and a missing
     * bank setting leaves TID and MID null.
     */
    private CLDimoResponse getPaymentResponse(CLDimoResponse pDimoResponse, JSONServiceDTO jsonServiceDTO) {
        pDimoResponse.setInvoiceStatus(CLDimoStatus.EXE.getDescription());
        pDimoResponse.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
        pDimoResponse.setMerchant(applicationState.getMerchant());
        pDimoResponse.setTid(jsonServiceDTO.getBankSetting() != null ? jsonServiceDTO.getBankSetting().getBankTID() : null);
        JSONTransaction transactionResponseModel = jsonServiceDTO.getTransactionDetail();
        pDimoResponse.setAmount(transactionResponseModel.getAmountAuthorized());
        pDimoResponse.setCardNo(transactionResponseModel.getMaskedPAN() != null ? transactionResponseModel.getMaskedPAN() : "");
        pDimoResponse.setApprovalCode(transactionResponseModel.getApprovalCode() != null ? transactionResponseModel.getApprovalCode() : "-");
        pDimoResponse.setTraceNo(!CLStringUtil.isNullOrEmpty(transactionResponseModel.getTraceNo()) ? transactionResponseModel.getTraceNo() : "-");
        pDimoResponse.setCardHolderName(transactionResponseModel.getCardHolderName() != null ? transactionResponseModel.getCardHolderName() : "");
        pDimoResponse.setBatchNo(transactionResponseModel.getBatchNo());
        // These raw values are then replaced by the display values computed below.
        pDimoResponse.setTransTime(transactionResponseModel.getTransactionTime());
        pDimoResponse.setTransDate(transactionResponseModel.getTransactionDate());

        // CLDateUtil derives a two-element array from the whole reply: index 0 holds the date and
        // index 1 holds the time.
        String[] dateTimeUTCToUTC0700 = CLDateUtil.getDisplayTransDate(jsonServiceDTO);
        pDimoResponse.setTransDate(dateTimeUTCToUTC0700[0]);
        pDimoResponse.setTransTime(dateTimeUTCToUTC0700[1]);
        pDimoResponse.setMid(jsonServiceDTO.getBankSetting() != null ? jsonServiceDTO.getBankSetting().getBankMID() : null);
        pDimoResponse.setInvoiceNo(!CLStringUtil.isNullOrEmpty(transactionResponseModel.getInvoiceNumber()) ? transactionResponseModel.getInvoiceNumber() : "-");
        pDimoResponse.setCardType(transactionResponseModel.getCardType());
        pDimoResponse.setApplicationLabel(transactionResponseModel.getApplicationLabel());
        pDimoResponse.setRefNo(transactionResponseModel.getRREFNo() != null ? transactionResponseModel.getRREFNo() : "-");
        pDimoResponse.setTransDesc(jsonServiceDTO.getItemDesc());
        pDimoResponse.setTransactionId(transactionResponseModel.getTransactionId());
        pDimoResponse.setHostResponseCode(transactionResponseModel.getHostResponseCode() != null ? transactionResponseModel.getHostResponseCode() : "-");
        pDimoResponse.setMerchantTransactionId(transactionResponseModel.getMerchantTransactionId() != null ? transactionResponseModel.getMerchantTransactionId() : "-");
        pDimoResponse.setApprovedCurrencyCode(transactionResponseModel.getApprovedCurrencyCode());
        pDimoResponse.setTransactionType(transactionResponseModel.getPaymentType());
        pDimoResponse.setBankName(transactionResponseModel.getAcquirerBankName() != null ? transactionResponseModel.getAcquirerBankName() : "-");
        // A null status leaves the response's existing value unchanged. A non-numeric string makes
        // Integer.parseInt throw NumberFormatException; for example, "2" is stored as 2.
        if (transactionResponseModel.getTransactionStatus() != null) {
            pDimoResponse.setTransactionStatus(Integer.parseInt(transactionResponseModel.getTransactionStatus()));
        }
        pDimoResponse.setAIDICC(transactionResponseModel.getAIDICC());
        pDimoResponse.setTerminalVerificationResults(transactionResponseModel.getTerminalVerificationResults());
        pDimoResponse.setApplicationCryptogram(transactionResponseModel.getApplicationCryptogram() != null ? transactionResponseModel.getApplicationCryptogram() : "-");
        pDimoResponse.setFooterReceiptBank(transactionResponseModel.getFooterReceiptBank());
        pDimoResponse.setFooterReceiptMerchant(transactionResponseModel.getFooterReceiptMerchant());
        pDimoResponse.setTransactionType(transactionResponseModel.getPaymentType());
        // The user name field receives the user ID, not a display name.
        pDimoResponse.setUserName(applicationState.getUser().getUserId());
        pDimoResponse.setClientTransactionTimeZone(transactionResponseModel.getClientTransactionTimeZone());
        pDimoResponse.setAppBankCode(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppBankCode()) ? jsonServiceDTO.getTransactionDetail().getAppBankCode() : "-");
        pDimoResponse.setAppBankName(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppBankName()) ? jsonServiceDTO.getTransactionDetail().getAppBankName() : "-");
        pDimoResponse.setAppBankRefId(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppBankRefId()) ? jsonServiceDTO.getTransactionDetail().getAppBankRefId() : "-");
        // Empty or missing discount and loyalty name default to "0", while the other app fields
        // here default to "-" or "".
        pDimoResponse.setAppDiscountAmount(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppDiscountAmount()) ? jsonServiceDTO.getTransactionDetail().getAppDiscountAmount() : "0");
        pDimoResponse.setAppLoyaltyName(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppLoyaltyName()) ? jsonServiceDTO.getTransactionDetail().getAppLoyaltyName() : "0");
        pDimoResponse.setAppLoyaltyType(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppLoyaltyType()) ? jsonServiceDTO.getTransactionDetail().getAppLoyaltyType() : "");
        pDimoResponse.setAppStatus(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getAppStatus()) ? jsonServiceDTO.getTransactionDetail().getAppStatus() : "");
        pDimoResponse.setQrCodeContent(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getQrCodeContent()) ? jsonServiceDTO.getQrCodeContent() : "");
        // The invoice number is filled from the transaction detail's transaction ID, or "-" when
        // that ID is empty.
        pDimoResponse.setInvoiceNumber(!CLStringUtil.isNullOrEmpty(jsonServiceDTO.getTransactionDetail().getTransactionId()) ? jsonServiceDTO.getTransactionDetail().getTransactionId() : "-");
        pDimoResponse.setEmailAddress(jsonServiceDTO.getEmail());
        pDimoResponse.setHpNo(jsonServiceDTO.getMobileNo());
        pDimoResponse.setRememberMobileNo(jsonServiceDTO.getRememberMobileNo());
        pDimoResponse.setRememberEmail(jsonServiceDTO.getRememberEmail());

        // Null when the reply has no bank setting, matching the null TID and MID above.
        pDimoResponse.setBankSetting(getBankSetting(jsonServiceDTO));

        return pDimoResponse;
    }

    /**
     * Fills derived fields on the reply's own bank setting object and returns that object, not a
     * copy. It returns null when the reply has none.
     */
    private CLBankSetting getBankSetting(JSONServiceDTO jsonServiceDTO) {
        CLBankSetting bankSettingModel = null;
        if (jsonServiceDTO.getBankSetting() != null) {
            bankSettingModel = jsonServiceDTO.getBankSetting();
            // The logo name is resolved to a drawable resource ID in the current package.
            // Resources.getIdentifier returns 0 when no drawable has that name.
            bankSettingModel.setbLogo(applicationState.getCurrentContext().getResources().getIdentifier(jsonServiceDTO.getBankSetting().getBankLogo(), "drawable", applicationState.getCurrentContext().getPackageName()));
            // The print logo is the logo-for-print name with ".png" appended, so "abc" becomes
            // "abc.png".
            bankSettingModel.setbLForPrint(jsonServiceDTO.getBankSetting().getBankLogoForPrint() + ".png");
            bankSettingModel.setBankCode(jsonServiceDTO.getBankSetting().getBankCode());
        }
        return bankSettingModel;
    }

    /**
     * Builds the same request shape as the status check, but with the cancel service name. The
     * outcome is written into the given response.
     */
    public void doCancelInvoice(final CLDimoResponse pDimoResponse) {

        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setUserID(applicationState.getUser().getUserId());
        jsonServiceDTO.setTransactionID(pDimoResponse.getTransactionId());
        jsonServiceDTO.setServiceName(ServiceName.DIMO_CANCEL_INVOICE.name());

        new CLRequestObjectTask<JSONServiceDTO>(null) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);

                    dimoCallback.onCancelDimoError(errorResponse);

                } else {
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    // With detail present, the raw transaction status string is stored, which may
                    // be null. Without detail, the enum name "NOT_ACCEPTED" is stored, not its
                    // description "Not accepted". Unlike the status check, these values are not
                    // descriptions.
                    String status = (jsonServiceDTO.getTransactionDetail() != null) ? jsonServiceDTO.getTransactionDetail().getTransactionStatus() : CLDimoStatus.NOT_ACCEPTED.name();
                    pDimoResponse.setInvoiceStatus(status);
                    dimoCallback.onCancelDimoSuccess(pDimoResponse);
                }

            }

            // Clears the session key and reports UNAUTHORIZED_USER to the cancel error callback.
            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                applicationState.setSessionKey(null);
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                dimoCallback.onCancelDimoError(errorResponse);
            }

            // Any transport failure becomes REQUEST_FAILED regardless of status code.
            @Override
            protected void onFailed(int statuscode) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                dimoCallback.onCancelDimoError(errorResponse);
            }
        }.post(applicationState.getJsonHttpUtil(), jsonServiceDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());

    }

}
