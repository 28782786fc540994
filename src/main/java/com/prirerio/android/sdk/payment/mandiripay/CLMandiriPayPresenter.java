/*
 * Runs the Mandiri Pay QR flow against the server. doCreateInvoice posts a QR inquiry and passes
 * the returned transaction ID and QR content to the callback. doCheckInvoiceStatus posts a status
 * inquiry for that transaction ID and fills a response with the returned transaction detail. Both
 * requests go through CLRequestObjectTask with the session key and JCE key from the shared
 * application state; a successful reply replaces that session key and an unauthorized reply clears
 * it, so each request uses the key left by the one before. Server errors, failed requests and
 * unauthorized replies each become a CLErrorResponse with a localized message.
 */
package com.prirerio.android.sdk.payment.mandiripay;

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
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.util.CLDateUtil;
import com.prirerio.android.sdk.util.CLStringUtil;

import java.net.HttpURLConnection;

class CLMandiriPayPresenter extends CLBasePresenter {

    /**
     * Receives every outcome of both requests; it is set once in the constructor.
     */
    private CLMandiriPayCallback mandiriPayCallback;
    /**
     * Written only by a successful invoice creation; doCheckInvoiceStatus has a parameter with the
     * same name, which shadows this field.
     */
    private CLMandiriPayResponse mandiriPayResponse;


    CLMandiriPayPresenter(ICLApplicationState applicationState, CLMandiriPayCallback mandiriPayCallback) {
        super(applicationState);
        this.mandiriPayCallback = mandiriPayCallback;
    }

    /**
     * Needs a user in the application state and a payment whose location model holds a non-null
     * location, because altitude, longitude and latitude are read from it without checks and sent
     * as strings. The result reaches the caller only through mandiriPayCallback.
     */
    public void doCreateInvoice(final CLPayment payment){
        JSONServiceDTO requestDto = new JSONServiceDTO();
        requestDto.setServiceName(ServiceName.INQUIRY_QR_MPAY.name());
        requestDto.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        requestDto.setUserID(applicationState.getUser().getUserId());
        requestDto.setTotalAmount(payment.getAmount());
        requestDto.setItemDesc(payment.getDescription());
        requestDto.setItemImage(payment.getItemImage());
        requestDto.setTransactionType(payment.getTransactionType());
        requestDto.setAltitude(String.valueOf(payment.getLocationModel().getLocation().getAltitude()));
        requestDto.setLongitude(String.valueOf(payment.getLocationModel().getLocation().getLongitude()));
        requestDto.setLatitude(String.valueOf(payment.getLocationModel().getLocation().getLatitude()));
        requestDto.setClientTransactionTimeZone(payment.getClientTimeZone());

        // Each handler below ends in exactly one callback method.
        CLRequestObjectTask<JSONServiceDTO> requestObjectTask = new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(final JSONServiceDTO response) {
                // A reply can arrive normally yet carry a server error. CLErrorStatus maps its
                // code to a string resource id, and the HTTP status is recorded as 200 because the
                // request itself went through.
                if (response.getError() != null) {
                    CLErrorResponse clErrorResponse = new CLErrorResponse();
                    clErrorResponse.setErrorCode(response.getError().getCode());
                    clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                            CLErrorStatus.getErrorMessageByCode(response.getError().getCode())));
                    clErrorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    mandiriPayCallback.onMandiriPayError(clErrorResponse);

                } else {
                    // The server returns a session key with each success, and the next request
                    // posts whatever key is stored here.
                    applicationState.setSessionKey(response.getSessionKey());
                    // A new response is built and kept in the field. Only the transaction ID and
                    // QR content come from the server, and that transaction ID is what
                    // doCheckInvoiceStatus later sends.
                    mandiriPayResponse = new CLMandiriPayResponse();
                    mandiriPayResponse.setSuccess(true);
                    mandiriPayResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.mandiripay_qr_created));
                    mandiriPayResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    mandiriPayResponse.setTransactionId(response.getTransactionID());
                    mandiriPayResponse.setQrCodeContent(response.getQrCodeContent());
                    mandiriPayCallback.onMandiriPaySuccess(mandiriPayResponse);

                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // There is no server error code here, so the generic REQUEST_FAILED code is used.
                // Unlike the server-error branch, no HTTP status code is set, and statusCode is
                // not passed on.
                CLErrorResponse clErrorResponse = new CLErrorResponse();
                clErrorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                mandiriPayCallback.onMandiriPayError(clErrorResponse);
            }

            @Override
            protected void onUnauthorized(int errorCode, JSONServiceDTO response) {
                // After clearing the session key, the next request posts with a null key instead
                // of the rejected one.
                applicationState.setSessionKey(null);
                CLErrorResponse clErrorResponse = new CLErrorResponse();
                clErrorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                mandiriPayCallback.onMandiriPayError(clErrorResponse);
            }
        };

        requestObjectTask.post(applicationState.getJsonHttpUtil(), requestDto, applicationState.getSessionKey(),
                applicationState.getKeyJCE());
    }


    /**
     * The parameter must carry the transaction ID from doCreateInvoice. On success this same
     * object is filled in place and handed back, so the caller's instance is changed.
     */
    public void doCheckInvoiceStatus(final CLMandiriPayResponse mandiriPayResponse){
        JSONServiceDTO requestDto = new JSONServiceDTO();
        requestDto.setUserID(applicationState.getUser().getUserId());
        requestDto.setTransactionID(mandiriPayResponse.getTransactionId());
        requestDto.setServiceName(ServiceName.INQUIRY_STATUS_MPAY.name());

        CLRequestObjectTask<JSONServiceDTO> requestObjectTask = new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO responseDto) {
                if (responseDto.getError() != null) {
                    CLErrorResponse clErrorResponse = new CLErrorResponse();
                    clErrorResponse.setErrorCode(responseDto.getError().getCode());
                    clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                            CLErrorStatus.getErrorMessageByCode(responseDto.getError().getCode())));
                    clErrorResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                    mandiriPayCallback.onCheckMandiriPayStatusError(clErrorResponse);

                } else {
                    // As in doCreateInvoice, the returned session key replaces the stored one
                    // before the detail is copied.
                    applicationState.setSessionKey(responseDto.getSessionKey());
                    mandiriPayCallback.onCheckMandiriPayStatusSuccess(getPaymentResponse(mandiriPayResponse, responseDto));
                }
            }

            @Override
            protected void onUnauthorized(int errorCode, JSONServiceDTO response) {
                applicationState.setSessionKey(null);
                CLErrorResponse clErrorResponse = new CLErrorResponse();
                clErrorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
                clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
                mandiriPayCallback.onCheckMandiriPayStatusError(clErrorResponse);
            }

            @Override
            protected void onFailed(int statusCode) {
                CLErrorResponse clErrorResponse = new CLErrorResponse();
                clErrorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
                clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(
                        CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
                mandiriPayCallback.onCheckMandiriPayStatusError(clErrorResponse);
            }
        };

        requestObjectTask.post(applicationState.getJsonHttpUtil(), requestDto, applicationState.getSessionKey(),
                applicationState.getKeyJCE());

    }

    /**
     * Copies the server's transaction detail into the given response and returns that same object.
     * Transaction detail must be non-null; a missing bank setting leaves TID and MID null. Missing
     * text fields mostly become "-", while card number and holder name become "".
     */
    private CLMandiriPayResponse getPaymentResponse(CLMandiriPayResponse mandiriPayResponse, JSONServiceDTO response) {

        // This method is reached only on a reply without a server error, so the response code is
        // always set to success here.
        mandiriPayResponse.setResponseCode(ResponseCodeStatus.SUCCESS.getCode());
        mandiriPayResponse.setMerchant(applicationState.getMerchant());
        // The bank setting may be null, as getBankSetting below allows, so the TID and MID are read
        // only when it is present.
        mandiriPayResponse.setTid(response.getBankSetting() != null ? response.getBankSetting().getBankTID() : null);
        JSONTransaction tr = response.getTransactionDetail();
        mandiriPayResponse.setAmount(tr.getAmountAuthorized());
        mandiriPayResponse.setCardNo(tr.getMaskedPAN()!=null?tr.getMaskedPAN():"");
        mandiriPayResponse.setApprovalCode(tr.getApprovalCode()!=null?tr.getApprovalCode():"-");
        // Fields checked with isNullOrEmpty also turn an empty string into the default, while the
        // plain null checks keep it: a trace number of "" becomes "-", but an approval code of ""
        // stays "".
        mandiriPayResponse.setTraceNo(!CLStringUtil.isNullOrEmpty(tr.getTraceNo())?tr.getTraceNo():"-");
        mandiriPayResponse.setCardHolderName(tr.getCardHolderName()!=null?tr.getCardHolderName():"");
        mandiriPayResponse.setBatchNo(tr.getBatchNo());
        mandiriPayResponse.setTransTime(tr.getTransactionTime());
        mandiriPayResponse.setTransDate(tr.getTransactionDate());
        // The response keeps the display date and time from CLDateUtil, at index 0 and 1, which
        // replace the raw values set just above.
        String[] displayedDates = CLDateUtil.getDisplayTransDate(response);
        mandiriPayResponse.setTransDate(displayedDates[0]);
        mandiriPayResponse.setTransTime(displayedDates[1]);
        mandiriPayResponse.setMid(response.getBankSetting() != null ? response.getBankSetting().getBankMID() : null);
        // The server's invoice number goes to InvoiceNo. The separate InvoiceNumber field below is
        // filled from the transaction ID.
        mandiriPayResponse.setInvoiceNo(!CLStringUtil.isNullOrEmpty(tr.getInvoiceNumber())?tr.getInvoiceNumber():"-" );
        mandiriPayResponse.setCardType(tr.getCardType());
        mandiriPayResponse.setApplicationLabel(tr.getApplicationLabel());
        mandiriPayResponse.setRefNo(tr.getRREFNo()!=null?tr.getRREFNo():"-");
        mandiriPayResponse.setTransDesc(response.getItemDesc());
        mandiriPayResponse.setTransactionId(tr.getTransactionId());
        mandiriPayResponse.setHostResponseCode(tr.getHostResponseCode() !=null ? tr.getHostResponseCode() : "-" );
        mandiriPayResponse.setMerchantTransactionId(tr.getMerchantTransactionId() !=null ? tr.getMerchantTransactionId() : "-");
        mandiriPayResponse.setApprovedCurrencyCode(tr.getApprovedCurrencyCode());
        mandiriPayResponse.setTransactionType(tr.getPaymentType());
        mandiriPayResponse.setBankName(tr.getAcquirerBankName()!=null?tr.getAcquirerBankName():"-");
        // The status arrives as a string. When present it is parsed as an int, which throws
        // NumberFormatException for non-numeric text; when it is null the response keeps whatever
        // status it already had.
        if (tr.getTransactionStatus()!=null){
            mandiriPayResponse.setTransactionStatus(Integer.parseInt(tr.getTransactionStatus()));
        }
        mandiriPayResponse.setAIDICC(tr.getAIDICC());
        mandiriPayResponse.setTerminalVerificationResults(tr.getTerminalVerificationResults());
        mandiriPayResponse.setApplicationCryptogram(tr.getApplicationCryptogram()!=null?tr.getApplicationCryptogram():"-");
        mandiriPayResponse.setFooterReceiptBank(tr.getFooterReceiptBank());
        mandiriPayResponse.setFooterReceiptMerchant(tr.getFooterReceiptMerchant());
        mandiriPayResponse.setTransactionType(tr.getPaymentType());
        mandiriPayResponse.setUserName(applicationState.getUser().getUserId());
        mandiriPayResponse.setClientTransactionTimeZone(tr.getClientTransactionTimeZone());
        mandiriPayResponse.setAppBankCode(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppBankCode()) ? response.getTransactionDetail().getAppBankCode() : "-");

        mandiriPayResponse.setAppBankName(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppBankName()) ? response.getTransactionDetail().getAppBankName() : "-");

        mandiriPayResponse.setAppBankRefId(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppBankRefId()) ? response.getTransactionDetail().getAppBankRefId() : "-");

        // A missing discount amount or loyalty name defaults to "0" rather than "-".
        mandiriPayResponse.setAppDiscountAmount(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppDiscountAmount()) ? response.getTransactionDetail().getAppDiscountAmount() : "0");

        mandiriPayResponse.setAppLoyaltyName(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppLoyaltyName()) ? response.getTransactionDetail().getAppLoyaltyName() : "0");

        // A missing loyalty type, app status or QR content defaults to an empty string.
        mandiriPayResponse.setAppLoyaltyType(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppLoyaltyType()) ? response.getTransactionDetail().getAppLoyaltyType() : "");
        mandiriPayResponse.setAppStatus(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getAppStatus()) ? response.getTransactionDetail().getAppStatus() : "");
        mandiriPayResponse.setQrCodeContent(!CLStringUtil.isNullOrEmpty(response.getQrCodeContent()) ? response.getQrCodeContent() : "");
        mandiriPayResponse.setInvoiceNumber(!CLStringUtil.isNullOrEmpty(response.getTransactionDetail().getTransactionId()) ? response.getTransactionDetail().getTransactionId() : "-");

        // Contact fields are copied as they are, with no default for null.
        mandiriPayResponse.setEmailAddress(response.getEmail());
        mandiriPayResponse.setHpNo(response.getMobileNo());
        mandiriPayResponse.setRememberMobileNo(response.getRememberMobileNo());
        mandiriPayResponse.setRememberEmail(response.getRememberEmail());

        // The bank setting attached here has its logo fields filled by getBankSetting, or is null
        // when the reply has none.
        mandiriPayResponse.setBankSetting(getBankSetting(response));

        return mandiriPayResponse;
    }

    /**
     * Returns null when the reply has no bank setting. Otherwise it sets the logo fields on the
     * object that getBankSetting returns and returns that object.
     */
    private CLBankSetting getBankSetting(JSONServiceDTO respDTO) {
        CLBankSetting bankSetting = null;
        if (respDTO.getBankSetting() != null) {
            bankSetting = respDTO.getBankSetting();
            // The bank logo name is resolved to a drawable resource id in the current context's
            // package. Android's getIdentifier returns 0 when no such drawable exists.
            bankSetting.setbLogo(applicationState.getCurrentContext().getResources().getIdentifier(respDTO.getBankSetting().getBankLogo(), "drawable",
                    applicationState.getCurrentContext().getPackageName()));
            // The print logo is stored as a file name by appending ".png", so a logo name "abc"
            // becomes "abc.png", and a null name becomes "null.png".
            bankSetting.setbLForPrint(respDTO.getBankSetting().getBankLogoForPrint() + ".png");
            bankSetting.setBankCode(respDTO.getBankSetting().getBankCode());
        }
        return bankSetting;
    }
}
