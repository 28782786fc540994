/*
 * Turns a checked payment result into a SEND_RECEIPT service request, posts it through the model,
 * and converts the model's four outcomes into the handler's success or error calls. Session key,
 * user, device, HTTP helper, key and resources all come from the shared application state. On
 * success it renews the session from the reply, and on an unauthorized reply it revokes the
 * session before reporting.
 */
package com.prirerio.android.sdk.sendreceipt;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

class CLSendReceiptPresenter extends CLBasePresenter implements CLServiceCallback<JSONServiceDTO, CLSendReceiptResponse> {
    private ICLServiceModel clSendReceiptModel;
    private CLSendReceiptHandlerCallback handlerCallback;
	private ICLApplicationState applicationState;
	
	CLSendReceiptPresenter(ICLApplicationState applicationState, CLSendReceiptHandlerCallback handlerCallback) {
		super(applicationState);
		this.applicationState = applicationState;
		this.handlerCallback = handlerCallback;
		// The model calls back into this presenter, so results flow from model to presenter to
		// handler.
		clSendReceiptModel = new CLSendReceiptModel(this);
	}

	/**
	 * Sends whatever contacts the payment holds at call time, so the handler clears the phone
	 * before calling this. The URL argument is null.
	 */
	public void doSendReceipt(CLPaymentResponse paymentResponse) {
		JSONServiceDTO clServiceDTO = getSendReceiptRequest(paymentResponse);
		clSendReceiptModel.doProceedRequest(
				applicationState.getJsonHttpUtil(), 
				applicationState.getSessionKey(), 
				null, 
				clServiceDTO, 
				applicationState.getKeyJCE()
		);
	}

    /**
     * Copies the email and phone with their remember flags, the transaction id and the
     * hide-location flag from the payment, and the device and user id from the application state;
     * a cleared phone is sent as null.
     */
    private JSONServiceDTO getSendReceiptRequest(CLPaymentResponse paymentResponse) {
        JSONServiceDTO request = new JSONServiceDTO();
        request.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        request.setUserID(applicationState.getUser().getUserId());
        request.setEmail(paymentResponse.getEmailAddress());
		request.setRememberEmail(paymentResponse.isEmailAddressChecked());
		request.setMobileNo(paymentResponse.getHpNo());
		request.setRememberMobileNo(paymentResponse.isHPChecked());
        request.setTransactionID(paymentResponse.getTransactionId());
        request.setServiceName(ServiceName.SEND_RECEIPT.name());
        request.setHideLocation(paymentResponse.isHideLocation());
        return request;
    }

    @Override
    public void onServiceError(JSONServiceDTO clServiceDTO, CLSendReceiptResponse clServiceResponse) {
        CLErrorResponse errMsg = new CLErrorResponse();
        // The error code and message are taken from the server reply as they are.
        errMsg.setErrorCode(clServiceDTO.getError().getCode());
        errMsg.setErrorMessage(clServiceDTO.getError().getMessage());

        handlerCallback.onSendReceiptError(errMsg);
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO body, CLSendReceiptResponse clServiceResponse) {
        // The session is updated from the reply before the success is reported.
        super.updateSession(body);
		clServiceResponse.setMessage(applicationState.getCurrentContext().
				getString(R.string.send_receipt_success_info));
        handlerCallback.onSendReceiptSuccess(clServiceResponse);
    }

    @Override
    public void onServiceUnauthorized(CLSendReceiptResponse clServiceResponse) {
        // The session is revoked before the error reaches the app, which then gets
        // UNAUTHORIZED_USER.
        super.revokeSession();

        CLErrorResponse errMsg = new CLErrorResponse();
        errMsg.setErrorCode(CLErrorStatus.UNAUTHORIZED_USER.getCode());
        errMsg.setErrorMessage(applicationState.getCurrentContext().getResources().
                getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.UNAUTHORIZED_USER.getCode())));

        handlerCallback.onSendReceiptError(errMsg);
    }

    @Override
    public void onServiceFailed(CLSendReceiptResponse clServiceResponse) {
        // The HTTP status in the response is not read; every failure maps to REQUEST_FAILED.
        CLErrorResponse errMsg = new CLErrorResponse();
        errMsg.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        errMsg.setErrorMessage(applicationState.getCurrentContext().getResources().
                getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));

        handlerCallback.onSendReceiptError(errMsg);
    }
}
