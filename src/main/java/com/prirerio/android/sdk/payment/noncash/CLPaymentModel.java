/*
 * Posts a payment request and maps the reply into a CLPaymentResponse for its callback. A reply
 * holding an error object becomes a failed response with prefixed error code and host details.
 * Otherwise the transaction detail, bank settings and reply fields are copied into a successful
 * response, with receipt defaults filled in. Unauthorized and failed replies carry only the HTTP
 * code. Each outcome builds a fresh response and calls one CLServiceCallbackPayment method.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.ResponseCodeStatus;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;
import com.prirerio.android.sdk.util.CLDateUtil;

class CLPaymentModel extends CLBaseModel implements ICLPaymentModel {

    /**
     * Replaced on every outcome and only passed to the callback.
     */
    private CLPaymentResponse clPaymentResponse;
    private CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> serviceCallback;

    CLPaymentModel(CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * Send HTTP Post to server using Http Post Utility
     *
     * @param httpUtil   The Http Post utility
     * @param sessionKey The session key
     * @param url        The URL to where the Post request should go
     * @param serviceDTO The service DTO
     * @param keyJCE     The encryption key
     */
    @Override
    public void doStartPayment(ICLJsonHttpUtil httpUtil, final String sessionKey, final String url, final JSONServiceDTO serviceDTO, final CLKeyJCE keyJCE, final String isClientIssuedChip) {
        new CLRequestObjectTask<JSONServiceDTO>(url) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                if (jsonServiceDTO.getError() != null) {
                    clPaymentResponse = new CLPaymentResponse();
                    // The server code is prefixed with two zeros, for example code 12 becomes
                    // "0012".
                    clPaymentResponse.setErrorCode(String.format("00%s", jsonServiceDTO.getError().getCode()));
                    clPaymentResponse.setErrorMessage(jsonServiceDTO.getError().getMessage());
                    // A missing host code or message becomes an empty string, so the callback
                    // never receives null in these two fields.
                    clPaymentResponse.setHostResponseCode(jsonServiceDTO.getError().getHostResponseCode() != null ? jsonServiceDTO.getError().getHostResponseCode() : "");
                    clPaymentResponse.setHostErrorMessage(jsonServiceDTO.getError().getHostErrorMessage() != null ? jsonServiceDTO.getError().getHostErrorMessage() : "");
                    // Success is false, but the HTTP status is still OK, because the reply itself
                    // arrived.
                    clPaymentResponse.setSuccess(isFalse());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());
                    serviceCallback.onServiceError(jsonServiceDTO, clPaymentResponse);
                } else {
                    // The success branch dereferences both the transaction detail and the bank
                    // settings, so a reply without an error must contain both.
                    JSONTransaction jsonTransaction = jsonServiceDTO.getTransactionDetail();
                    clPaymentResponse = new CLPaymentResponse();
                    clPaymentResponse.setSuccess(isTrue());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());
                    clPaymentResponse.setAid(jsonServiceDTO.getAid());
                    // The response code is the fixed SUCCESS constant; the host's own code is kept
                    // separately below.
                    clPaymentResponse.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
                    clPaymentResponse.setTid(jsonServiceDTO.getBankSetting().getBankTID());
                    clPaymentResponse.setAmount(jsonTransaction.getAmountAuthorized());
                    clPaymentResponse.setCardNo(jsonTransaction.getMaskedPAN());
                    clPaymentResponse.setApprovalCode(jsonTransaction.getApprovalCode());
                    clPaymentResponse.setTraceNo(jsonTransaction.getTraceNo());
                    clPaymentResponse.setCardHolderName(jsonTransaction.getCardHolderName());
                    clPaymentResponse.setBatchNo(jsonTransaction.getBatchNo());
                    // The helper returns a pair: index 0 is the display date and index 1 the
                    // display time.
                    String[] transDateTime = CLDateUtil.getDisplayTransDate(jsonServiceDTO);
                    clPaymentResponse.setTransDate(transDateTime[0]);
                    clPaymentResponse.setTransTime(transDateTime[1]);
                    clPaymentResponse.setMid(jsonServiceDTO.getBankSetting().getBankMID());
                    clPaymentResponse.setInvoiceNo(jsonTransaction.getInvoiceNumber());
                    clPaymentResponse.setCardType(jsonTransaction.getCardType());
                    clPaymentResponse.setApplicationLabel(jsonTransaction.getApplicationLabel());
                    clPaymentResponse.setRefNo(jsonTransaction.getRREFNo());
                    // A null or empty item description is shown as "-".
                    clPaymentResponse.setTransDesc(jsonServiceDTO.getItemDesc() != null && !jsonServiceDTO.getItemDesc().equals("") ? jsonServiceDTO.getItemDesc() : "-");
                    // No signature exists yet; CLConfirmPaymentHandler sets one on a response
                    // after the signature is confirmed.
                    clPaymentResponse.setSignature(null);
                    clPaymentResponse.setTransactionId(jsonTransaction.getTransactionId());
                    clPaymentResponse.setVerificationMode(jsonServiceDTO.getVerificationMode());
                    clPaymentResponse.setHostResponseCode(jsonTransaction.getHostResponseCode());
                    // The merchant transaction id is set only when present, so otherwise the
                    // response keeps its default.
                    if (jsonTransaction.getMerchantTransactionId() != null)
                        clPaymentResponse.setMerchantTransactionId(jsonTransaction.getMerchantTransactionId());
                    clPaymentResponse.setApprovedCurrencyCode(jsonTransaction.getApprovedCurrencyCode());
                    clPaymentResponse.setTransactionType(jsonTransaction.getPaymentType());
                    clPaymentResponse.setBankName(jsonTransaction.getAcquirerBankName());
                    // Status is parsed only when present and must be numeric text; for example "3"
                    // gives 3.
                    if (jsonTransaction.getTransactionStatus() != null) {
                        clPaymentResponse.setTransactionStatus(Integer.valueOf(jsonTransaction.getTransactionStatus()));
                    }
                    clPaymentResponse.setAIDICC(jsonTransaction.getAIDICC());
                    clPaymentResponse.setTerminalVerificationResults(jsonTransaction.getTerminalVerificationResults());
                    // A missing cryptogram becomes "-", unlike most other copied fields, which may
                    // stay null.
                    clPaymentResponse.setApplicationCryptogram(jsonTransaction.getApplicationCryptogram() != null ? jsonTransaction.getApplicationCryptogram() : "-");
                    clPaymentResponse.setFooterReceiptBank(jsonTransaction.getFooterReceiptBank());
                    clPaymentResponse.setFooterReceiptMerchant(jsonTransaction.getFooterReceiptMerchant());
                    // The user name is taken from the reply's user ID, not from the transaction.
                    clPaymentResponse.setUserName(jsonServiceDTO.getUserID());
                    clPaymentResponse.setClientTransactionTimeZone(jsonTransaction.getClientTransactionTimeZone());
                    clPaymentResponse.setHpNo(jsonServiceDTO.getMobileNo());
                    clPaymentResponse.setEmailAddress(jsonServiceDTO.getEmail());
                    clPaymentResponse.setTransferDetail(jsonServiceDTO.getTransferDetail());
                    serviceCallback.onServiceSuccess(jsonServiceDTO, clPaymentResponse);
                }
            }

            @Override
            protected void onUnauthorized(int code, JSONServiceDTO jsonServiceDTO) {
                // The reply body is ignored, and only the HTTP code reaches the callback.
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                clPaymentResponse.setHttpStatusCode(code);
                serviceCallback.onServiceUnauthorized(clPaymentResponse);
            }

            @Override
            protected void onFailed(int code) {
                // A failed request carries only its HTTP code; no error code or message is set
                // here.
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                clPaymentResponse.setHttpStatusCode(code);
                serviceCallback.onServiceFailed(clPaymentResponse);
            }
        }.post(httpUtil, serviceDTO, sessionKey, keyJCE);
    }

}
