/*
 * Fetches one sales-history transaction and turns the reply into a CLPaymentHistoryDetailResponse
 * that wraps a filled CLPaymentResponse. doProceedRequest posts the DTO through a new
 * CLRequestObjectTask, and the task's hooks report exactly one outcome to the callback given at
 * construction: service error, success, unauthorized or failed. On success, each transaction field
 * is copied with a placeholder ("-", "0" or "") where the source is empty. Both response fields
 * are rebuilt on every reply, so they only ever hold the latest result.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLMerchant;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;
import com.prirerio.android.sdk.util.CLDateUtil;

import static com.prirerio.android.sdk.util.CLDateUtil.getDisplayTransDate;
import static com.prirerio.android.sdk.util.CLStringUtil.capitalizeSentence;
import static com.prirerio.android.sdk.util.CLStringUtil.isNullOrEmpty;
import static com.prirerio.android.sdk.util.CLStringUtil.resizedVector;

class CLPaymentHistoryDetailModel extends CLBaseModel implements ICLServiceModel {
    /**
     * Set once by the constructor; every outcome of doProceedRequest is delivered here.
     */
    private CLServiceCallback<JSONServiceDTO, CLPaymentHistoryDetailResponse> transHistoryServiceCallback;
    /**
     * Recreated in each task hook, so a new reply never reuses the previous result object.
     */
    private CLPaymentHistoryDetailResponse historyDetailResponse;
    /**
     * Only built on the success path; error, unauthorized and failed replies leave it as it was.
     */
    private CLPaymentResponse paymentResponse;

    CLPaymentHistoryDetailModel(CLServiceCallback<JSONServiceDTO, CLPaymentHistoryDetailResponse> transHistoryServiceCallback) {
        this.transHistoryServiceCallback = transHistoryServiceCallback;
    }

    @Override
    public void doProceedRequest(ICLJsonHttpUtil iCLJsonHttpUtil, String version, String endPoint, JSONServiceDTO servicedto, CLKeyJCE ICLKeyJCE) {
        // A new task is created per call and posted at once with the DTO, version and key, so each
        // request has its own hooks below.
        new CLRequestObjectTask<JSONServiceDTO>(endPoint) {

            @Override
            protected void onSuccess(JSONServiceDTO responseObject) {
                // An error object marks a service-level failure even though the HTTP call
                // completed, so the status is set to the OK status and the whole DTO is passed on
                // for its error code and message.
                if (responseObject.getError() != null) {
                    historyDetailResponse = new CLPaymentHistoryDetailResponse();
                    historyDetailResponse.setSuccess(isFalse());
                    historyDetailResponse.setHttpStatusCode(okHttpStatus());
                    transHistoryServiceCallback.onServiceError(responseObject, historyDetailResponse);
                } else {
                    historyDetailResponse = new CLPaymentHistoryDetailResponse();
                    paymentResponse = new CLPaymentResponse();
                    paymentResponse.setSuccess(isTrue());
                    paymentResponse.setHttpStatusCode(okHttpStatus());

                    // Dereferenced without a null check, so a reply without an error must carry
                    // transaction details.
                    JSONTransaction transDetail = responseObject.getTransactionDetail();

                    paymentResponse.setTransactionId(transDetail.getTransactionId());
                    // Empty or null amounts become "0" so later numeric display has a value; most
                    // text fields below fall back to "-".
                    paymentResponse.setAmount(!isNullOrEmpty(transDetail.getAmountAuthorized()) ? transDetail.getAmountAuthorized() : "0");
                    paymentResponse.setCardNo(transDetail.getMaskedPAN());
                    paymentResponse.setApprovalCode(!isNullOrEmpty(transDetail.getApprovalCode()) ? transDetail.getApprovalCode() : "-");
                    paymentResponse.setTraceNo(!isNullOrEmpty(transDetail.getTraceNo()) ? transDetail.getTraceNo() : "-");
                    paymentResponse.setCardHolderName(!isNullOrEmpty(transDetail.getCardHolderName()) ? transDetail.getCardHolderName() : "-");
                    paymentResponse.setBatchNo(!isNullOrEmpty(transDetail.getBatchNo()) ? transDetail.getBatchNo() : "-");

                    // TID and MID are only checked for null, so an empty string from the bank
                    // setting is kept as is.
                    if (responseObject.getBankSetting() != null) {
                        paymentResponse.setTid(responseObject.getBankSetting().getBankTID() != null ? responseObject.getBankSetting().getBankTID() : "-");
                        paymentResponse.setMid(responseObject.getBankSetting().getBankMID() != null ? responseObject.getBankSetting().getBankMID() : "-");
                    } else {
                        paymentResponse.setTid("-");
                        paymentResponse.setMid("-");
                    }

                    // The helper returns display date at index 0 and time at index 1.
                    String[] transDate = getDisplayTransDate(responseObject);
                    paymentResponse.setTransDate(transDate[0]);
                    paymentResponse.setTransTime(transDate[1]);

                    paymentResponse.setTransDesc(!isNullOrEmpty(responseObject.getItemDesc()) ? responseObject.getItemDesc() : "-");
                    // Application label and card type fall back to an empty string rather than
                    // "-".
                    paymentResponse.setApplicationLabel(!isNullOrEmpty(transDetail.getApplicationLabel()) ? transDetail.getApplicationLabel() : "");
                    paymentResponse.setCardType(!isNullOrEmpty(transDetail.getCardType()) ? transDetail.getCardType() : "");
                    paymentResponse.setInvoiceNo(!isNullOrEmpty(transDetail.getInvoiceNumber()) ? transDetail.getInvoiceNumber() : "-");
                    // The mode follows only whether a signature image exists: present gives
                    // SIGNATURE, absent gives PIN.
                    if (responseObject.getSignatureImage() != null) {
                        paymentResponse.setVerificationMode(CLVerificationMode.SIGNATURE);
                    } else {
                        paymentResponse.setVerificationMode(CLVerificationMode.PIN);
                    }

                    if (responseObject.getSignatureImage() != null) {
                        // Only a present image is passed through resizedVector with the size
                        // argument 320; otherwise the signature stays unset.
                        paymentResponse.setSignature(resizedVector(responseObject.getSignatureImage(), 320));
                    }

                    // Merchant fields are copied raw with no placeholders, so nulls pass through.
                    CLMerchant merchant = new CLMerchant();
                    merchant.setName(transDetail.getMerchantName());
                    merchant.setAddressFirst(transDetail.getAddress1());
                    merchant.setAddressSecond(transDetail.getAddress2());
                    merchant.setCity(transDetail.getCity());

                    paymentResponse.setMerchant(merchant);
                    paymentResponse.setRefNo(!isNullOrEmpty(transDetail.getRREFNo()) ? transDetail.getRREFNo() : "-");
                    // Integer.valueOf parses the status string and throws NumberFormatException
                    // when it is null or not numeric, which aborts this success hook before any
                    // callback is made.
                    paymentResponse.setTransactionStatus(Integer.valueOf(transDetail.getTransactionStatus()));

                    paymentResponse.setAIDICC(transDetail.getAIDICC());
                    paymentResponse.setTerminalVerificationResults(transDetail.getTerminalVerificationResults());
                    paymentResponse.setApplicationCryptogram(!isNullOrEmpty(transDetail.getApplicationCryptogram()) ? transDetail.getApplicationCryptogram() : "-");
                    paymentResponse.setFooterReceiptBank(transDetail.getFooterReceiptBank());
                    paymentResponse.setFooterReceiptMerchant(transDetail.getFooterReceiptMerchant());
                    paymentResponse.setTransactionType(transDetail.getPaymentType());

                    // Only a null time zone is replaced with "+07:00"; an empty string is kept.
                    paymentResponse.setClientTransactionTimeZone(transDetail.getClientTransactionTimeZone() != null ? transDetail.getClientTransactionTimeZone() : "+07:00");
                    paymentResponse.setApprovedCurrencyCode(responseObject.getTransactionDetail().getApprovedCurrencyCode());

                    paymentResponse.setEmailAddress(responseObject.getEmail());
                    paymentResponse.setHpNo(responseObject.getMobileNo());
                    paymentResponse.setRememberMobileNo(responseObject.getRememberMobileNo());
                    paymentResponse.setRememberEmail(responseObject.getRememberEmail());
                    // The remember input is shown by default and hidden only when the application
                    // label equals the CASH transaction type value.
                    paymentResponse.setShowRememberInput(true);
                    if (!isNullOrEmpty(responseObject.getTransactionDetail().getApplicationLabel())
                            && responseObject.getTransactionDetail().getApplicationLabel().equals(TransactionType.CASH.getValue())) {
                        paymentResponse.setShowRememberInput(false);
                    }
                    // A voided transaction gets its date and time split the same way as the
                    // transaction date; otherwise both are "-".
                    if (!isNullOrEmpty(responseObject.getTransactionDetail().getVoidedDate())) {
                        String[] voidedDateTime = CLDateUtil.getDisplayVoidedDate(responseObject);
                        paymentResponse.setVoidedDate(voidedDateTime[0]);
                        paymentResponse.setVoidedTime(voidedDateTime[1]);
                    } else {
                        paymentResponse.setVoidedDate("-");
                        paymentResponse.setVoidedTime("-");
                    }

                    // A non-empty voided-by name is passed through capitalizeSentence before
                    // display.
                    paymentResponse.setVoidedBy(!isNullOrEmpty(responseObject.getTransactionDetail().getVoidedBy()) ? capitalizeSentence(responseObject.getTransactionDetail().getVoidedBy()) : "-");
                    paymentResponse.setAppBankCode(!isNullOrEmpty(responseObject.getTransactionDetail().getAppBankCode()) ? responseObject.getTransactionDetail().getAppBankCode() : "-");
                    paymentResponse.setAppBankName(!isNullOrEmpty(responseObject.getTransactionDetail().getAppBankName()) ? responseObject.getTransactionDetail().getAppBankName() : "-");
                    paymentResponse.setAppBankRefId(!isNullOrEmpty(responseObject.getTransactionDetail().getAppBankRefId()) ? responseObject.getTransactionDetail().getAppBankRefId() : "-");
                    // Discount amount falls back to "0", like the authorized amount.
                    paymentResponse.setAppDiscountAmount(!isNullOrEmpty(responseObject.getTransactionDetail().getAppDiscountAmount()) ? responseObject.getTransactionDetail().getAppDiscountAmount() : "0");
                    paymentResponse.setAppLoyaltyName(!isNullOrEmpty(responseObject.getTransactionDetail().getAppLoyaltyName()) ? responseObject.getTransactionDetail().getAppLoyaltyName() : "0");
                    paymentResponse.setAppLoyaltyType(!isNullOrEmpty(responseObject.getTransactionDetail().getAppLoyaltyType()) ? responseObject.getTransactionDetail().getAppLoyaltyType() : "-");
                    paymentResponse.setAppStatus(!isNullOrEmpty(responseObject.getTransactionDetail().getAppStatus()) ? responseObject.getTransactionDetail().getAppStatus() : "");
                    paymentResponse.setQrCodeContent(!isNullOrEmpty(responseObject.getQrCodeContent()) ? responseObject.getQrCodeContent() : "");

                    // setInvoiceNumber takes the transaction ID, separate from setInvoiceNo above,
                    // which takes the invoice number.
                    paymentResponse.setInvoiceNumber(!isNullOrEmpty(responseObject.getTransactionDetail().getTransactionId()) ? responseObject.getTransactionDetail().getTransactionId() : "-");

                    paymentResponse.setMerchantTransactionId(!isNullOrEmpty(transDetail.getMerchantTransactionId()) ? transDetail.getMerchantTransactionId() : "-");
                    paymentResponse.setTransferDetail(responseObject.getTransferDetail());
                    paymentResponse.setInstallmentName(responseObject.getTransactionDetail().getProductName());
                    // The payment response is attached before the callback, so the receiver can
                    // read it straight away.
                    historyDetailResponse.setPaymentResponse(paymentResponse);
                    transHistoryServiceCallback.onServiceSuccess(responseObject, historyDetailResponse);
                }
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO responseObject) {
                // The HTTP status from the task is kept, but the callback receives only the
                // response and not the DTO.
                historyDetailResponse = new CLPaymentHistoryDetailResponse();
                historyDetailResponse.setSuccess(isFalse());
                historyDetailResponse.setHttpStatusCode(statusCode);
                transHistoryServiceCallback.onServiceUnauthorized(historyDetailResponse);
            }

            @Override
            protected void onFailed(int statusCode) {
                // Same shape as the unauthorized case, reported through onServiceFailed.
                historyDetailResponse = new CLPaymentHistoryDetailResponse();
                historyDetailResponse.setSuccess(isFalse());
                historyDetailResponse.setHttpStatusCode(statusCode);
                transHistoryServiceCallback.onServiceFailed(historyDetailResponse);
            }
        }.post(iCLJsonHttpUtil, servicedto, version, ICLKeyJCE);
    }
}
