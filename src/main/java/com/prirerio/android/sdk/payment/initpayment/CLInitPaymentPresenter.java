/*
 * Runs the init payment call for a CLPayment and converts the model's outcomes into the results
 * the SDK reports through CLPaymentServiceCallback. doInitPayment builds the request DTO from the
 * payment and the application state, logs it and hands it to a new CLInitPaymentModel that calls
 * back into this presenter. Errors become CLErrorResponse objects with localized messages. The
 * success outcome updates the session held by the base presenter, while the unauthorized and
 * reader-not-linked outcomes revoke it.
 */
package com.prirerio.android.sdk.payment.initpayment;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLMiniAtmTransferPay;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.noncash.CLPaymentServiceCallback;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLLoggingHelper;

/**
 * Class for initialization payment API
 */
public class CLInitPaymentPresenter extends CLBasePresenter implements ICLInitPaymentHandler, ICLInitPaymentServiceCallback{

    /**
     * Object for CLPaymentServiceCallback
     * */
    private CLPaymentServiceCallback serviceCallback;

    /**
     * CLInitPaymentPresenter Constructor
     * @param applicationState
     * @param clPaymentServiceCallback
     * */
    public CLInitPaymentPresenter(ICLApplicationState applicationState, CLPaymentServiceCallback clPaymentServiceCallback){
        super(applicationState);
        this.serviceCallback = clPaymentServiceCallback;
    }

    /**
     * Do init payment API
     * @param clPayment
     * @param appProviderCode
     * */
    @Override
    public void doInitPayment(CLPayment clPayment, String appProviderCode) {
        JSONServiceDTO dto = initPaymentDto(clPayment, appProviderCode);
        CLLoggingHelper.verbose(CLInitPaymentPresenter.class.getSimpleName(), dto.toString());

        // A new model is created for each call and reports back to this presenter through the
        // ICLInitPaymentServiceCallback methods below.
        CLInitPaymentModel initPaymentModel = new CLInitPaymentModel(this);
        // The HTTP helper, session key and key material are read from the shared application state
        // at the moment of the call.
        initPaymentModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, dto, applicationState.getKeyJCE());
    }

    /**
     * Set object params for DTO init payment
     * @param clPayment
     * @param appProviderCode
     * @return JSONServiceDTO
     * */
    private JSONServiceDTO initPaymentDto(CLPayment clPayment, String appProviderCode) {
        JSONServiceDTO dto = new JSONServiceDTO();
        // EMV is the default security type; the mini ATM transfer branch below replaces it with
        // the payment's own value.
        dto.setSecurityType(JSONServiceDTO.SECURITY_TYPE.EMV);
        dto.setServiceName(ServiceName.INIT_PAYMENT.name());
        dto.setUserID(applicationState.getUser().getUserId());
        dto.setReaderSerialNo(clPayment.getReaderCompanion().getSerialNumber());
        dto.setTotalAmount(clPayment.getAmount());

        dto.setItemImage(clPayment.getItemImage());
        dto.setItemDesc(clPayment.getDescription());

        // Only mini ATM transfers add the transaction type, device type, verification mode and the
        // app provider code as request container; every other payment sends just the base fields
        // above.
        if (clPayment.getTransactionType() == TransactionType.MINIATM_TRANSFER){
            dto.setTransactionType(clPayment.getTransactionType());
            dto.setDeviceTypeEnum(clPayment.getReaderCompanion().getDeviceTypeEnum());
            dto.setSecurityType(clPayment.getSecurityType());
            dto.setVerificationMode(clPayment.getVerificationMode());
            dto.setRequestContainer(appProviderCode);

            // Transfer detail is attached only when the mini ATM transfer capability is MANUAL and
            // the payment actually has a detail, so a missing detail is left out of the request.
            if(applicationState.getPaymentCapability().getMiniAtm().getTransferPay().getTransferType() == CLMiniAtmTransferPay.CLTransferType.MANUAL) {
                if (clPayment.getTransferDetail() != null) {
                    dto.setTransferDetail(clPayment.getTransferDetail());
                }
            }
        }
        return dto;
    }

    /**
     * Callback method from init payment (on service error)
     * @param jsonServiceDTO
     * @param clPaymentResponse
     * */
    @Override
    public void onServiceError(JSONServiceDTO jsonServiceDTO, CLPaymentResponse clPaymentResponse) {
        CLErrorResponse clErrorResponse = new CLErrorResponse();
        clErrorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
        clErrorResponse.setErrorMessage(jsonServiceDTO.getError().getMessage());
        // A missing host response code becomes 0 and a missing host message becomes an empty
        // string. A present code that is not numeric also becomes 0.
        int hostErrorCode = 0;
        // For example, a host code of "05" parses to 5.
        try {
            hostErrorCode = jsonServiceDTO.getError().getHostResponseCode() != null ? Integer.parseInt(jsonServiceDTO.getError().getHostResponseCode()) : 0;
        } catch (NumberFormatException e) {
            hostErrorCode = 0;
        }
        clErrorResponse.setHostErrorCode(hostErrorCode);
        clErrorResponse.setHostErrorMessage(jsonServiceDTO.getError().getHostErrorMessage() != null ? jsonServiceDTO.getError().getHostErrorMessage() : "");
        serviceCallback.onInitPaymentError(clErrorResponse);
    }

    /**
     * Callback method from init payment (on service success)
     * @param jsonServiceDTO
     * @param clPaymentResponse
     * */
    @Override
    public void onServiceSuccess(JSONServiceDTO jsonServiceDTO, CLPaymentResponse clPaymentResponse) {
        // The session is updated from the reply before the app is notified, so code run in the
        // success callback already sees the new session.
        super.updateSession(jsonServiceDTO);
        // The success message comes from the SDK's string resources, not from the server reply.
        clPaymentResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.init_payment_success));
        serviceCallback.onInitPaymentSuccess(jsonServiceDTO,clPaymentResponse);
    }

    /**
     * Callback method from init payment (on service unauthorized)
     * @param clPaymentResponse
     * */
    @Override
    public void onServiceUnauthorized(CLPaymentResponse clPaymentResponse) {
        // The session is revoked first. The error then reported is always UNAUTHORIZED_USER with
        // its localized message, whatever code the server sent.
        super.revokeSession();
        CLErrorResponse clErrorResponse = new CLErrorResponse();
        clErrorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
        clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
        serviceCallback.onInitPaymentUnauthorized(clErrorResponse);
    }

    /**
     * Callback method from init payment (on service failed / request failed)
     * @param clPaymentResponse
     * */
    @Override
    public void onServiceFailed(CLPaymentResponse clPaymentResponse) {
        CLErrorResponse clErrorResponse = new CLErrorResponse();
        // Every transport failure is reported to the app as REQUEST_FAILED with its localized
        // message.
        clErrorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        clErrorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
        serviceCallback.onInitPaymentFailure(clErrorResponse);
    }

    /**
     * Callback method from init payment (on reader not linked)
     * @param jsonServiceDTO
     * @param clPaymentResponse
     * */
    @Override
    public void onReaderNotLinked(JSONServiceDTO jsonServiceDTO, CLPaymentResponse clPaymentResponse) {
        // The session is revoked here too, before the server's error code and message are passed
        // on unchanged.
        super.revokeSession();
        // The message is looked up in the SDK's resources by the error code the server returned.
        clPaymentResponse.setMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(jsonServiceDTO.getError().getCode())));
        CLErrorResponse clErrorResponse = new CLErrorResponse();
        clErrorResponse.setErrorCode(jsonServiceDTO.getError().getCode());
        clErrorResponse.setErrorMessage(jsonServiceDTO.getError().getMessage());
        serviceCallback.onReaderNotLinked(clErrorResponse);
    }
}
