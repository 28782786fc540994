/*
 * Builds a TC_ADVICE request from the application state and the reader, sends it through
 * CLConfirmPaymentModel, and routes the four reply kinds to the matching onTCAdvice callbacks. The
 * presenter hands itself to the model as its callback, so the replies to doTCAdvice come back
 * through its onService methods. Success passes the reply to the session update and turns the
 * status into readable text, while unauthorized revokes the session first.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Sends the TC advice of a chip payment the host left pending TC advice, and hands the new
 * transaction status (the reply's requestStatus) back to the payment callback.
 */
class CLTCAdvicePresenter extends CLBasePresenter implements CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> {

    private CLPaymentServiceCallback paymentServiceCallback;

    CLTCAdvicePresenter(ICLApplicationState applicationState, CLPaymentServiceCallback paymentServiceCallback) {
        super(applicationState);
        this.paymentServiceCallback = paymentServiceCallback;
    }

    /**
     * Needs a logged-in user and a linked reader, since it reads the user ID, the serial number
     * and the device type directly.
     */
    void doTCAdvice(CLReaderCompanion readerCompanion, String transactionId) {
        JSONServiceDTO tcAdviceDto = new JSONServiceDTO();
        tcAdviceDto.setServiceName(ServiceName.TC_ADVICE.name());
        tcAdviceDto.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        tcAdviceDto.setUserID(applicationState.getUser().getUserId());
        tcAdviceDto.setTransactionID(transactionId);
        tcAdviceDto.setReaderSerialNo(readerCompanion.getSerialNumber());
        tcAdviceDto.setDeviceTypeEnum(readerCompanion.getDeviceTypeEnum());
        // The confirm payment model sends the request and reads requestStatus as the new status.
        new CLConfirmPaymentModel(this).doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), null, tcAdviceDto, applicationState.getKeyJCE());
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        super.updateSession(serviceDTO);
        // When getStatus finds no match and gives null, the message falls back to the DTO's raw
        // requestStatus, so it reads "<payment_status_info text>: <requestStatus>".
        ApprovalStatus status = ApprovalStatus.getStatus(paymentResponse.getTransactionStatus());
        paymentResponse.setMessage(String.format("%s: %s", applicationState.getCurrentContext().getResources().getString(R.string.payment_status_info),
                status != null ? status.getMessage() : serviceDTO.getRequestStatus()));
        paymentServiceCallback.onTCAdviceSuccess(serviceDTO, paymentResponse);
    }

    @Override
    public void onServiceError(JSONServiceDTO serviceDTO, CLPaymentResponse paymentResponse) {
        // Expects the error reply to carry an error object; its message replaces the response
        // message.
        paymentResponse.setMessage(serviceDTO.getError().getMessage());
        paymentServiceCallback.onTCAdviceError(paymentResponse);
    }

    @Override
    public void onServiceUnauthorized(CLPaymentResponse paymentResponse) {
        // Revokes first, so the callback runs with the session already revoked.
        super.revokeSession();
        paymentServiceCallback.onTCAdviceUnAuthorized(paymentResponse);
    }

    @Override
    public void onServiceFailed(CLPaymentResponse paymentResponse) {
        // Passes the response on unchanged, with no session change.
        paymentServiceCallback.onTCAdviceFailed(paymentResponse);
    }
}
