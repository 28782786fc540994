/*
 * Sends two kinds of Kredivo requests to the backend and turns each reply into a CLKredivoResponse
 * or CLErrorResponse for the callback. doPay builds a QR-generation request from a CLPayment, and
 * doCheckStatus asks for the status of one transaction ID, filling a receipt-style response. Both
 * flows share the session key held in the application state: it is sent with each post, replaced
 * by the key in every successful reply, and cleared on an unauthorized reply. A status check needs
 * the transaction ID from an earlier successful QR reply.
 */
package com.prirerio.android.sdk.payment.kredivo;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ResponseCodeStatus;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;

import java.net.HttpURLConnection;

/**
 * This presenter builds Kredivo QR and status requests and reports each outcome through the
 * callback. A status check asks for the transaction of the QR response that it is given.
 */
public class CLKredivoPresenter extends CLBasePresenter {

    /**
     * Latest successful QR reply; replaced on each successful doPay and passed to the callback.
     */
    private CLKredivoResponse qrResponse;
    /**
     * Latest successful status reply; a new object is built on each successful check.
     */
    private CLKredivoResponse responses;
    /**
     * Receives every outcome of both flows and is called without a null check, so it must be set.
     */
    private CLKredivoCallback clKredivoCallback;

    /**
     * Package-private, so only code in this package creates the presenter.
     */
    CLKredivoPresenter(ICLApplicationState applicationState, CLKredivoCallback clKredivoCallback) {
        super(applicationState);
        this.clKredivoCallback = clKredivoCallback;
    }

    /**
     * Posts the request and returns; the result arrives later in one of the three overrides below.
     * The payment's location model and its location must be present, because the coordinates are
     * read without null checks.
     */
    public void doPay(CLPayment payment)
    {
        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setServiceName(ServiceName.KREDIVO_GENERATE_QRCODE.name());
        jsonServiceDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        jsonServiceDTO.setUserID(applicationState.getUser().getUserId());
        jsonServiceDTO.setTotalAmount(payment.getAmount());
        jsonServiceDTO.setItemDesc(payment.getDescription());
        jsonServiceDTO.setItemImage(payment.getItemImage());
        jsonServiceDTO.setTransactionType(payment.getTransactionType());
        // Coordinates are sent as text made with String.valueOf, so a numeric value goes as its
        // decimal form.
        jsonServiceDTO.setAltitude(String.valueOf(payment.getLocationModel().getLocation().getAltitude()));
        jsonServiceDTO.setLongitude(String.valueOf(payment.getLocationModel().getLocation().getLongitude()));
        jsonServiceDTO.setLatitude(String.valueOf(payment.getLocationModel().getLocation().getLatitude()));
        jsonServiceDTO.setClientTransactionTimeZone(payment.getClientTimeZone());
        jsonServiceDTO.setMerchantTransactionID(payment.getMerchantTransactionID());

        // The request is posted with the current session key and the key from the application
        // state.
        new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // A reply can arrive normally yet carry an error object. That case takes its
                // message from the error code and is marked HTTP 200, while the failure paths
                // below set no HTTP status.
                if(jsonServiceDTO.getError() != null)
                {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                            .getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    clKredivoCallback.onKredivoError(errorResponse);
                }else
                {
                    // The session key from this reply replaces the stored one, so the next post
                    // sends it.
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    qrResponse = new CLKredivoResponse();
                    qrResponse.setSuccess(true);
                    qrResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.kredivo_qr_created));
                    qrResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    // This transaction ID is what doCheckStatus later sends.
                    qrResponse.setTransactionId(jsonServiceDTO.getTransactionID());
                    qrResponse.setQrCodeContent(jsonServiceDTO.getQrCodeContent());

                    clKredivoCallback.onKredivoSuccess(qrResponse);
                }
            }

            @Override
            protected void onUnauthorized(int statusCode,JSONServiceDTO jsonServiceDTO) {
                // Clears the stored key, so later requests are posted without a session.
                applicationState.setSessionKey(null);
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                        .getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                clKredivoCallback.onKredivoError(errorResponse);
            }

            @Override
            protected void onFailed(int statusCode) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                        .getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                clKredivoCallback.onKredivoError(errorResponse);
            }
        }.post(applicationState.getJsonHttpUtil(), jsonServiceDTO, applicationState.getSessionKey() ,applicationState.getKeyJCE());
    }

    /**
     * This polls the status of the given QR response's transaction, and on success fills a
     * receipt-ready response.
     */
    public void doCheckStatus(CLKredivoResponse checkStatusResponse)
    {
        // Only the service name, device, user ID and transaction ID are sent; payment details are
        // not needed here.
        JSONServiceDTO jsonServiceDTO = new JSONServiceDTO();
        jsonServiceDTO.setServiceName(ServiceName.KREDIVO_CHECK_STATUS.name());
        jsonServiceDTO.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        jsonServiceDTO.setUserID(applicationState.getUser().getUserId());
        // checkStatusResponse must be non-null and should hold the transaction ID from a QR reply.
        jsonServiceDTO.setTransactionID(checkStatusResponse.getTransactionId());

        new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // Same error mapping as in doPay, but reported through onCheckKredivoStatusError.
                if(jsonServiceDTO.getError() != null)
                {
                    CLErrorResponse errorResponse = new CLErrorResponse();
                    errorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
                    errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                            .getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
                    errorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    clKredivoCallback.onCheckKredivoStatusError(errorResponse);
                }else
                {
                    // As in doPay, a successful reply rotates the stored session key.
                    applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
                    final JSONTransaction transactionDetail = jsonServiceDTO.getTransactionDetail();

                    responses = new CLKredivoResponse();
                    responses.setSuccess(true);
                    responses.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    responses.setAid(jsonServiceDTO.getAid());
                    // The response code is SUCCESS whenever the reply has no error object,
                    // whatever the transaction status is; the status itself goes into the message
                    // and transactionStatus.
                    responses.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
                    // Joins two texts with ": ", so a resource text A and an approval message B
                    // give "A: B".
                    responses.setMessage(String.format("%s: %s", applicationState.getCurrentContext().getResources().getString(R.string.payment_status_info), ApprovalStatus.getApprovalCode(jsonServiceDTO.getTransactionDetail().getTransactionStatus()).getMessage()));
                    // getBankSetting() may be null, as the helper below allows, so the TID and
                    // MID are read only when it is present.
                    responses.setTid(jsonServiceDTO.getBankSetting() != null ? jsonServiceDTO.getBankSetting().getBankTID() : null);
                    responses.setAmount(transactionDetail.getAmountAuthorized());
                    responses.setCardNo(transactionDetail.getMaskedPAN());
                    responses.setApprovalCode(transactionDetail.getApprovalCode());
                    responses.setTraceNo(transactionDetail.getTraceNo());
                    responses.setCardHolderName(transactionDetail.getCardHolderName());
                    responses.setBatchNo(transactionDetail.getBatchNo());

                    // The returned array holds the display date at index 0 and the time at index
                    // 1.
                    String[] arrTransDate = CLDateUtil.getDisplayTransDate(jsonServiceDTO);

                    responses.setTransDate(arrTransDate[0]);
                    responses.setTransTime(arrTransDate[1]);
                    responses.setMid(jsonServiceDTO.getBankSetting() != null ? jsonServiceDTO.getBankSetting().getBankMID() : null);
                    responses.setInvoiceNo(transactionDetail.getInvoiceNumber());
                    responses.setCardType(transactionDetail.getCardType());
                    responses.setApplicationLabel(transactionDetail.getApplicationLabel());
                    responses.setRefNo(transactionDetail.getRREFNo());

                    String transactionDesc;
                    // A null or empty item description becomes "-", so the receipt field is never
                    // blank.
                    if (jsonServiceDTO.getItemDesc() == null || jsonServiceDTO.getItemDesc().equals("")) {
                        transactionDesc = "-";
                    } else {
                        transactionDesc = jsonServiceDTO.getItemDesc();
                    }
                    responses.setTransDesc(transactionDesc);
                    // Sets the signature explicitly to null.
                    responses.setSignature(null);
                    responses.setTransactionId(transactionDetail.getTransactionId());
                    responses.setVerificationMode(jsonServiceDTO.getVerificationMode());
                    responses.setHostResponseCode(transactionDetail.getHostResponseCode());

                    // The merchant transaction ID is copied only when present; otherwise the field
                    // keeps its default.
                    if(transactionDetail.getMerchantTransactionId() != null)
                    {
                        responses.setMerchantTransactionId(transactionDetail.getMerchantTransactionId());
                    }

                    responses.setApprovedCurrencyCode(transactionDetail.getApprovedCurrencyCode());
                    responses.setTransactionType(transactionDetail.getPaymentType());
                    responses.setBankName(transactionDetail.getAcquirerBankName());

                    // The status is copied only when present; Integer.valueOf turns it into the
                    // numeric status.
                    if(transactionDetail.getTransactionStatus() != null)
                    {
                        responses.setTransactionStatus(Integer.valueOf(transactionDetail.getTransactionStatus()));
                    }

                    responses.setAIDICC(transactionDetail.getAIDICC());
                    responses.setTerminalVerificationResults(transactionDetail.getTerminalVerificationResults());

                    String applicationCryptogram;
                    // Only null becomes "-"; an empty cryptogram is kept as it is, unlike the item
                    // description above.
                    if (transactionDetail.getApplicationCryptogram() == null) {
                        applicationCryptogram = "-";
                    } else {
                        applicationCryptogram = transactionDetail.getApplicationCryptogram();
                    }
                    responses.setApplicationCryptogram(applicationCryptogram);
                    responses.setFooterReceiptBank(transactionDetail.getFooterReceiptBank());
                    responses.setFooterReceiptMerchant(transactionDetail.getFooterReceiptMerchant());
                    // The user name comes from the user ID in the reply, not from the local user.
                    responses.setUserName(jsonServiceDTO.getUserID());
                    responses.setMerchant(applicationState.getMerchant());
                    responses.setClientTransactionTimeZone(transactionDetail.getClientTransactionTimeZone());
                    responses.setInstallmentName(transactionDetail.getProductName());

                    // The helper changes the reply's own bank setting object and returns that same
                    // object, or null.
                    CLBankSetting clBankSetting = getBankSetting(jsonServiceDTO);
                    responses.setBankSetting(clBankSetting);

                    // if success
                    clKredivoCallback.onCheckKredivoStatusSuccess(responses);
                }
            }

            // Resolves the logo name to a drawable resource ID with getIdentifier, which gives 0
            // when no drawable has that name. A ".png" suffix is added to the print logo name, so
            // "logo" becomes "logo.png".
            private CLBankSetting getBankSetting(JSONServiceDTO jsonServiceDTO) {
                CLBankSetting bankSetting;
                if (jsonServiceDTO.getBankSetting() != null) {
                    bankSetting = jsonServiceDTO.getBankSetting();
                    bankSetting.setbLogo(applicationState.getCurrentContext().getResources()
                            .getIdentifier(jsonServiceDTO.getBankSetting().getBankLogo(), "drawable",
                                    applicationState.getCurrentContext().getPackageName()));
                    bankSetting.setbLForPrint(jsonServiceDTO.getBankSetting().getBankLogoForPrint() + ".png");
                    bankSetting.setBankCode(jsonServiceDTO.getBankSetting().getBankCode());
                } else {
                    bankSetting = null;
                }
                return bankSetting;
            }

            @Override
            protected void onFailed(int statusCode) {
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                        .getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                clKredivoCallback.onCheckKredivoStatusError(errorResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonServiceDTO) {
                // Clears the session key before reporting, so the next request starts without a
                // session.
                applicationState.setSessionKey(null);
                CLErrorResponse errorResponse = new CLErrorResponse();
                errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources()
                        .getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                clKredivoCallback.onCheckKredivoStatusError(errorResponse);
            }

        }.post(applicationState.getJsonHttpUtil(), jsonServiceDTO, applicationState.getSessionKey() ,applicationState.getKeyJCE());
    }
}
