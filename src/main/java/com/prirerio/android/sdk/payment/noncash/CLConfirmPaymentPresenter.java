/*
 * Builds the CONFIRM_SIGNATURE request and turns model outcomes into the handler's confirm
 * callbacks. doConfirmPayment fills a JSONServiceDTO from application state and the arguments,
 * then runs a new CLConfirmPaymentModel with the current session key and key. A server error gets
 * a localized message for its error code. Success refreshes the session and adds a success
 * message. Unauthorized revokes the session and sends UNAUTHORIZED_USER, and a failed request
 * sends REQUEST_FAILED.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

public class CLConfirmPaymentPresenter extends CLBasePresenter implements CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse>, ICLConfirmPaymentPresenter {

    private CLPaymentServiceCallback paymentServiceCallback;
    private String signature;

    public CLConfirmPaymentPresenter(ICLApplicationState applicationState, CLPaymentServiceCallback paymentServiceCallback) {
        super(applicationState);
        this.paymentServiceCallback = paymentServiceCallback;
    }

    @Override
    public void doConfirmPayment(String signature, CLPayment clPayment, String transactionId) {
        this.signature = signature;
        JSONServiceDTO confirmPaymentDto = getConfirmPaymentDto(signature, clPayment, transactionId);
        // Session key, HTTP utility and key are read from application state at call time, and the
        // url is null.
        new CLConfirmPaymentModel(this).doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, confirmPaymentDto, applicationState.getKeyJCE());
    }

    private JSONServiceDTO getConfirmPaymentDto(String signature, CLPayment clPayment, String transactionId) {
        JSONServiceDTO confirmPaymentDto = new JSONServiceDTO();
        confirmPaymentDto.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        confirmPaymentDto.setUserID(applicationState.getUser().getUserId());
        confirmPaymentDto.setServiceName(ServiceName.CONFIRM_SIGNATURE.name());
        confirmPaymentDto.setSignatureImage(signature);
        // Because transactionId is a String, a null id becomes the text "null".
        confirmPaymentDto.setTransactionID(String.valueOf(transactionId));
        // When clPayment is null, as from CLConfirmPaymentHandler, reader serial, device type and
        // item fields are left unset.
        if (clPayment != null) {
            confirmPaymentDto.setReaderSerialNo(clPayment.getReaderCompanion().getSerialNumber());
            confirmPaymentDto.setDeviceTypeEnum(clPayment.getReaderCompanion().getDeviceTypeEnum());
            confirmPaymentDto.setItemDesc(clPayment.getDescription());
            confirmPaymentDto.setItemImage(clPayment.getItemImage());
        }
        return confirmPaymentDto;
    }

    @Override
    public void onServiceError(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        // The error code from the reply chooses the localized message resource.
        paymentResponse.setMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(serviceDTO.getError().getCode())));
        paymentServiceCallback.onConfirmPaymentError(serviceDTO, paymentResponse);
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        // The session is updated from the reply before the handler hears of success.
        super.updateSession(serviceDTO);
        paymentResponse.setMessage(applicationState.getCurrentContext().getResources().getString(R.string.confirm_payment_success));
        paymentServiceCallback.onConfirmPaymentSuccess(serviceDTO, paymentResponse);
    }

    @Override
    public void onServiceUnauthorized(CLPaymentResponse paymentResponse) {
        // The session is revoked before the callback, and a new error is built because the
        // response argument holds no error fields.
        super.revokeSession();
        CLErrorResponse errorResponse = new CLErrorResponse();
        errorResponse.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
        errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));
        paymentServiceCallback.onConfirmPaymentUnauthorized(errorResponse);
    }

    @Override
    public void onServiceFailed(CLPaymentResponse paymentResponse) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        // Every failed request is reported with the same REQUEST_FAILED code and message, whatever
        // HTTP code the model saw.
        errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
        paymentServiceCallback.onConfirmPaymentFailed(errorResponse);
    }

}
