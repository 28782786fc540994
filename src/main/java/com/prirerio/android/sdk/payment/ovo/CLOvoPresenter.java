/*
 * Sends three OVO requests to the server and reports each outcome to one callback: push-to-pay
 * payment, status inquiry and void. Each public method fills a JSONServiceDTO, defines an
 * anonymous CLRequestObjectTask whose success, failure and unauthorized handlers turn the reply
 * into a response or error object, and then posts it. All three share the session key in
 * applicationState. A successful reply replaces the key, and an unauthorized reply clears it to
 * null. Because each post reads the key at call time, the key from one reply is the one the next
 * request sends.
 */
package com.prirerio.android.sdk.payment.ovo;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ResponseCodeStatus;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLUser;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;

import java.net.HttpURLConnection;

/**
 * CLOvoPresenter, implementation for ovo services
 *
 */
class CLOvoPresenter extends CLBasePresenter {

    /**
     * Receives every outcome of the three requests. In each path exactly one of its methods is
     * called, either the matching success method or the matching error method. It is set once by
     * the constructor and is never null-checked, so callers must pass a non-null callback.
     */
    private CLOvoCallback ovoCallback;

    /**
     * applicationState is passed to the base presenter, and the handlers read it later for the
     * user, device, session key, keys and resources.
     */
    CLOvoPresenter(ICLApplicationState iCLApplicationState, CLOvoCallback callback) {
        super(iCLApplicationState);
        this.ovoCallback = callback;
    }

    /**
     * doOvoPayment(CLPayment clPayment), this method to start request ovo payment to server.
     *
     * @param clPayment the object of {@link CLPayment}.
     */
    public void doOvoPayment(CLPayment clPayment) {
        // The payment request combines caller data (amount, description, image, customer phone,
        // location, time zone, merchant transaction ID) with session data (user ID, device
        // platform). The server picks the operation from the service name, which is the enum
        // constant's name as text.
        JSONServiceDTO requestDTO = new JSONServiceDTO();
        requestDTO.setServiceName(ServiceName.OVO_PUSH_TO_PAY.name());
        requestDTO.setTotalAmount(clPayment.getAmount());
        requestDTO.setItemDesc(clPayment.getDescription());
        requestDTO.setItemImage(clPayment.getItemImage());
        requestDTO.setCustomerMobilePhone(clPayment.getCustomerMobilePhone());

        // The location model and its location are dereferenced without checks, so the payment must
        // carry a location. Each coordinate is sent as its String.valueOf text rather than as a
        // number.
        requestDTO.setLatitude(String.valueOf(clPayment.getLocationModel().getLocation().getLatitude()));
        requestDTO.setLongitude(String.valueOf(clPayment.getLocationModel().getLocation().getLongitude()));
        requestDTO.setAltitude(String.valueOf(clPayment.getLocationModel().getLocation().getAltitude()));
        requestDTO.setClientTransactionTimeZone(clPayment.getClientTimeZone());
        // The user ID comes from the logged-in user in application state, not from the payment, so
        // a user must already be set.
        requestDTO.setUserID(applicationState.getUser().getUserId());
        requestDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        requestDTO.setMerchantTransactionID(clPayment.getMerchantTransactionID());

        // The anonymous subclass decides the result. onSuccess covers any parsed reply, including
        // one that carries an error body. onFailed covers a failed request, and onUnauthorized
        // covers a rejected session.
        CLRequestObjectTask<JSONServiceDTO> task = new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // A reply can arrive successfully and still carry an error object. That case is
                // reported as an error with HTTP status 200, not as a payment.
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    // The server error code is mapped by CLErrorStatus to a string resource ID,
                    // and the text is resolved through the current Android context. This needs a
                    // live context when the reply is handled.
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    ovoCallback.onOvoPaymentError(errorResponse);
                } else {
                    // public key / sessionKey update success
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    // The transaction detail is read without a null check, so a reply without an
                    // error must include it.
                    JSONTransaction jsonTransaction = jsonServiceDTO.getTransactionDetail();
                    CLPaymentResponse response = new CLPaymentResponse();
                    response.setSuccess(true);
                    response.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    response.setAid(jsonServiceDTO.getAid());
                    response.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
                    response.setAmount(jsonTransaction.getAmountAuthorized());
                    response.setCardNo(jsonTransaction.getMaskedPAN());
                    response.setApprovalCode(jsonTransaction.getApprovalCode());
                    response.setTraceNo(jsonTransaction.getTraceNo());
                    response.setCardHolderName(jsonTransaction.getCardHolderName());
                    response.setBatchNo(jsonTransaction.getBatchNo());
                    response.setInvoiceNo(jsonTransaction.getInvoiceNumber());
                    response.setCardType(jsonTransaction.getCardType());
                    response.setApplicationLabel(jsonTransaction.getApplicationLabel());
                    response.setRefNo(jsonTransaction.getRREFNo());
                    // An empty or null item description becomes "-". For example, null or "" gives
                    // "-", and "Coffee" stays "Coffee".
                    response.setTransDesc(jsonServiceDTO.getItemDesc() != null && !jsonServiceDTO.getItemDesc().equals("") ? jsonServiceDTO.getItemDesc() : "-");
                    response.setSignature(null);
                    response.setTransactionId(jsonTransaction.getTransactionId());
                    response.setVerificationMode(jsonServiceDTO.getVerificationMode());
                    response.setHostResponseCode(jsonTransaction.getHostResponseCode());
                    // When the reply has no merchant transaction ID, the setter is skipped and the
                    // response keeps whatever value it had before.
                    if (jsonTransaction.getMerchantTransactionId() != null)
                        response.setMerchantTransactionId(jsonTransaction.getMerchantTransactionId());
                    response.setApprovedCurrencyCode(jsonTransaction.getApprovedCurrencyCode());
                    response.setTransactionType(jsonTransaction.getPaymentType());
                    response.setBankName(jsonTransaction.getAcquirerBankName());
                    // The status text is parsed as a decimal integer. For example, "1" becomes 1,
                    // and null skips the setter. Non-numeric text would throw
                    // NumberFormatException from Integer.valueOf.
                    if (jsonTransaction.getTransactionStatus() != null)
                        response.setTransactionStatus(Integer.valueOf(jsonTransaction.getTransactionStatus()));
                    response.setAIDICC(jsonTransaction.getAIDICC());
                    response.setTerminalVerificationResults(jsonTransaction.getTerminalVerificationResults());
                    // Only a null cryptogram is replaced by "-". An empty string is passed through
                    // unchanged.
                    response.setApplicationCryptogram(jsonTransaction.getApplicationCryptogram() != null ? jsonTransaction.getApplicationCryptogram() : "-");
                    response.setFooterReceiptBank(jsonTransaction.getFooterReceiptBank());
                    response.setFooterReceiptMerchant(jsonTransaction.getFooterReceiptMerchant());
                    response.setUserName(jsonServiceDTO.getUserID());
                    response.setClientTransactionTimeZone(jsonTransaction.getClientTransactionTimeZone());
                    response.setHpNo(jsonServiceDTO.getMobileNo());
                    response.setEmailAddress(jsonServiceDTO.getEmail());
                    response.setCustomerMobilePhone(jsonServiceDTO.getCustomerMobilePhone());

                    // The success callback receives a response marked successful, with HTTP 200
                    // and the SUCCESS response code, whatever the transaction status field says.
                    ovoCallback.onOvoPaymentSuccess(response);
                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // The HTTP status code is ignored here. Every failed request maps to the
                // REQUEST_FAILED code and its resource message, and no HTTP status is set on the
                // error.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                ovoCallback.onOvoPaymentError(errorResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                // user unauthorized, set session key to null
                applicationState.setSessionKey(null);
                // The key was cleared before the callback runs. A retry from inside the callback
                // therefore posts with a null session key.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                ovoCallback.onOvoPaymentError(errorResponse);
            }
        };

        // This line actually starts the request, with the session key current at this moment and
        // the JCE key. The method returns nothing, and results reach the caller only through
        // ovoCallback.
        task.post(applicationState.getJsonHttpUtil(), requestDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());
    }

    /**
     * doOvoInquiry(CLPaymentResponse clPaymentResponse), this method to start request ovo inquiry to server.
     *
     * @param clPaymentResponse the object of {@link CLPaymentResponse}.
     */
    public void doOvoInquiry(CLPaymentResponse clPaymentResponse) {
        // The inquiry sends only the service name, device, logged-in user ID and transaction ID.
        // The transaction ID is taken from a payment response, such as the one passed to
        // onOvoPaymentSuccess.
        JSONServiceDTO requestDTO = new JSONServiceDTO();
        requestDTO.setServiceName(ServiceName.OVO_CHECK_STATUS.name());
        requestDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        requestDTO.setUserID(applicationState.getUser().getUserId());
        requestDTO.setTransactionID(clPaymentResponse.getTransactionId());

        // The handlers match the payment task's, but they report through the inquiry callback
        // methods.
        CLRequestObjectTask<JSONServiceDTO> task = new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // As with payment, an error body inside a successful reply is reported with HTTP
                // 200.
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    ovoCallback.onOvoInquiryError(errorResponse);
                } else {
                    // public key / sessionKey update success
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    // This field mapping is the same as the payment mapping, so a change to one
                    // should be made in the other to keep both callbacks consistent.
                    JSONTransaction jsonTransaction = jsonServiceDTO.getTransactionDetail();
                    CLPaymentResponse response = new CLPaymentResponse();
                    response.setSuccess(true);
                    response.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    response.setAid(jsonServiceDTO.getAid());
                    response.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
                    response.setAmount(jsonTransaction.getAmountAuthorized());
                    response.setCardNo(jsonTransaction.getMaskedPAN());
                    response.setApprovalCode(jsonTransaction.getApprovalCode());
                    response.setTraceNo(jsonTransaction.getTraceNo());
                    response.setCardHolderName(jsonTransaction.getCardHolderName());
                    response.setBatchNo(jsonTransaction.getBatchNo());
                    response.setInvoiceNo(jsonTransaction.getInvoiceNumber());
                    response.setCardType(jsonTransaction.getCardType());
                    response.setApplicationLabel(jsonTransaction.getApplicationLabel());
                    response.setRefNo(jsonTransaction.getRREFNo());
                    // A null or empty description becomes "-", the same as in the payment mapping.
                    response.setTransDesc(jsonServiceDTO.getItemDesc() != null && !jsonServiceDTO.getItemDesc().equals("") ? jsonServiceDTO.getItemDesc() : "-");
                    response.setSignature(null);
                    response.setTransactionId(jsonTransaction.getTransactionId());
                    response.setVerificationMode(jsonServiceDTO.getVerificationMode());
                    response.setHostResponseCode(jsonTransaction.getHostResponseCode());
                    if (jsonTransaction.getMerchantTransactionId() != null)
                        response.setMerchantTransactionId(jsonTransaction.getMerchantTransactionId());
                    response.setApprovedCurrencyCode(jsonTransaction.getApprovedCurrencyCode());
                    response.setTransactionType(jsonTransaction.getPaymentType());
                    response.setBankName(jsonTransaction.getAcquirerBankName());
                    // The transaction status is set only when present. It must be numeric text, or
                    // Integer.valueOf throws.
                    if (jsonTransaction.getTransactionStatus() != null)
                        response.setTransactionStatus(Integer.valueOf(jsonTransaction.getTransactionStatus()));
                    response.setAIDICC(jsonTransaction.getAIDICC());
                    response.setTerminalVerificationResults(jsonTransaction.getTerminalVerificationResults());
                    response.setApplicationCryptogram(jsonTransaction.getApplicationCryptogram() != null ? jsonTransaction.getApplicationCryptogram() : "-");
                    response.setFooterReceiptBank(jsonTransaction.getFooterReceiptBank());
                    response.setFooterReceiptMerchant(jsonTransaction.getFooterReceiptMerchant());
                    response.setUserName(jsonServiceDTO.getUserID());
                    response.setClientTransactionTimeZone(jsonTransaction.getClientTransactionTimeZone());
                    response.setHpNo(jsonServiceDTO.getMobileNo());
                    response.setEmailAddress(jsonServiceDTO.getEmail());
                    response.setCustomerMobilePhone(jsonServiceDTO.getCustomerMobilePhone());

                    // An inquiry that succeeds is marked successful with the SUCCESS code. The
                    // actual state of the payment is carried in transactionStatus.
                    ovoCallback.onOvoInquirySuccess(response);
                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // Any failed request becomes REQUEST_FAILED, and statusCode is not used.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                ovoCallback.onOvoInquiryError(errorResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                // user unauthorized, set session key to null
                applicationState.setSessionKey(null);
                // This runs after the session key has been cleared. The error carries the
                // UNAUTHORIZED_USER code and message.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                ovoCallback.onOvoInquiryError(errorResponse);
            }
        };

        // The request is posted with the current session key. The outcome arrives only through the
        // inquiry callbacks.
        task.post(applicationState.getJsonHttpUtil(), requestDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());
    }

    /**
     * doOvoVoidPayment(CLUser clUser, String transactionId), this method to start request ovo void payment to server.
     *
     * @param clUser        the object of {@link CLUser}.
     * @param transactionId String transactionId.
     */
    public void doOvoVoidPayment(CLUser clUser, String transactionId) {
        // The void request carries two identities. clUser supplies the admin ID and PIN that
        // authorize the void, and application state supplies the logged-in user ID.
        JSONServiceDTO requestDTO = new JSONServiceDTO();
        requestDTO.setServiceName(ServiceName.OVO_VOID_PUSH_TO_PAY.name());
        requestDTO.setUserAdmin(clUser.getUserId());
        requestDTO.setUserPIN(clUser.getPin());
        requestDTO.setTransactionID(transactionId);
        // The time zone is computed on the device by CLDateUtil rather than taken from the
        // original payment.
        requestDTO.setClientTransactionTimeZone(CLDateUtil.getGMTCode());
        requestDTO.setUserID(applicationState.getUser().getUserId());
        requestDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());

        CLRequestObjectTask<JSONServiceDTO> task = new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {

                // As in the other tasks, an error body inside a successful reply is reported as an
                // error with HTTP 200.
                if (jsonServiceDTO.getError() != null) {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    ovoCallback.onOvoVoidPaymentError(errorResponse);
                } else {
                    // public key / sessionKey update success
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    // The void result wraps a partial CLPaymentResponse that holds only the
                    // status, void date, time and operator, and the reference number.
                    CLVoidResponse response = new CLVoidResponse();
                    response.setSuccess(true);
                    response.setHttpStatusCode(HttpURLConnection.HTTP_OK);

                    CLPaymentResponse clPaymentResponse = new CLPaymentResponse();
                    // The request status must be numeric text. For example, "2" becomes 2, while
                    // null or non-numeric text makes Integer.parseInt throw.
                    clPaymentResponse.setTransactionStatus(Integer.parseInt(jsonServiceDTO.getRequestStatus()));
                    // The transaction detail must be present. The void date, time and operator are
                    // filled only when a voided date exists.
                    if (jsonServiceDTO.getTransactionDetail().getVoidedDate() != null) {
                        // CLDateUtil returns the display pair from the reply, with the date at
                        // index 0 and the time at index 1.
                        String[] voidedDate = CLDateUtil.getDisplayVoidedDate(jsonServiceDTO);
                        clPaymentResponse.setVoidedDate(voidedDate[0]);
                        clPaymentResponse.setVoidedTime(voidedDate[1]);
                        clPaymentResponse.setVoidedBy(jsonServiceDTO.getTransactionDetail().getVoidedBy());
                    }
                    // The reference number is copied whether or not a voided date was present.
                    clPaymentResponse.setRefNo(jsonServiceDTO.getTransactionDetail().getRREFNo());
                    response.setClPaymentResponse(clPaymentResponse);

                    ovoCallback.onOvoVoidPaymentSuccess(response);
                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // Every failed void request maps to REQUEST_FAILED, whatever statusCode says.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                ovoCallback.onOvoVoidPaymentError(errorResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                // user unauthorized, set session key to null
                applicationState.setSessionKey(null);
                // This follows the clearing of the session key. The void caller receives the
                // UNAUTHORIZED_USER error.
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                ovoCallback.onOvoVoidPaymentError(errorResponse);
            }
        };

        // The void is posted with the session key current at call time. Its result comes back only
        // through the void callbacks.
        task.post(applicationState.getJsonHttpUtil(), requestDTO, applicationState.getSessionKey(), applicationState.getKeyJCE());
    }
}
