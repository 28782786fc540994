/*
 * Asks the server to reverse a failed payment and reports the result to the payment callback. The
 * request is built from the failed payment's ids together with the current device, user and
 * session key, then posted. Replies that come back through onSuccess are always given status 200,
 * and their success flag depends only on whether the reply has an error object. An unauthorized
 * reply revokes the session before it is reported. Any other failure passes its HTTP status on to
 * the callback.
 */
package com.prirerio.android.sdk.payment.reversal;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.noncash.CLPaymentFailed;
import com.prirerio.android.sdk.payment.noncash.CLPaymentServiceCallback;
import com.prirerio.android.sdk.service.CLRequestObjectTask;

import java.net.HttpURLConnection;

/**
 * Asks the host to reverse a card payment the reader refused after the host approved it, and
 * reports the outcome to the payment callback.
 */
public class CLReversalPaymentPresenter extends CLBasePresenter {

    /**
     * Set once in the constructor and used by all three reply hooks, so it must not be null before
     * a reversal is posted.
     */
    private CLPaymentServiceCallback paymentServiceCallback;

    public CLReversalPaymentPresenter(ICLApplicationState applicationState, CLPaymentServiceCallback paymentServiceCallback) {
        super(applicationState);
        this.paymentServiceCallback = paymentServiceCallback;
    }

    /**
     * The failed payment's transaction id is the transaction request id INIT_PAYMENT gave.
     */
    public void doReversalPayment(CLPaymentFailed paymentFailed) {
        JSONServiceDTO reversalDto = new JSONServiceDTO();
        reversalDto.setServiceName(ServiceName.REVERSAL.name());
        reversalDto.setDevice(applicationState.getPropertyHolder().getDevicePlatform());
        reversalDto.setUserID(applicationState.getUser().getUserId());
        reversalDto.setTransactionID(paymentFailed.getTransactionId());
        reversalDto.setReversalMode(paymentFailed.getReversalMode());
        reversalDto.setBillID(paymentFailed.getBillID());
        reversalDto.setMerchantTransactionID(paymentFailed.getMerchantTransactionID());

        new CLRequestObjectTask<JSONServiceDTO>(null) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                CLPaymentResponse paymentResponse = new CLPaymentResponse();
                // A reply with an error object still means the HTTP exchange went through, so the
                // status stays 200 and only the error decides the outcome. For example, a reply
                // with an error gives success false, the server's message, and a call to
                // onReversalError.
                paymentResponse.setSuccess(jsonServiceDTO.getError() == null);
                paymentResponse.setHttpStatusCode(HttpURLConnection.HTTP_OK);
                if (jsonServiceDTO.getError() != null) {
                    paymentResponse.setMessage(jsonServiceDTO.getError().getMessage());
                    paymentServiceCallback.onReversalError(jsonServiceDTO, paymentResponse);
                } else {
                    paymentServiceCallback.onReversalSuccess(jsonServiceDTO, paymentResponse);
                }
            }

            @Override
            protected void onUnauthorized(int httpStatus, JSONServiceDTO jsonServiceDTO) {
                // The session is revoked before the callback is told, so the caller's own handling
                // runs after the revoke.
                revokeSession();
                CLPaymentResponse paymentResponse = new CLPaymentResponse();
                paymentResponse.setSuccess(false);
                // The real HTTP status is passed on here, unlike the fixed 200 in onSuccess.
                paymentResponse.setHttpStatusCode(httpStatus);
                paymentServiceCallback.onReversalUnauthorized(paymentResponse);
            }

            @Override
            protected void onFailed(int httpStatus) {
                CLPaymentResponse paymentResponse = new CLPaymentResponse();
                paymentResponse.setSuccess(false);
                paymentResponse.setHttpStatusCode(httpStatus);
                paymentServiceCallback.onReversalFailed(paymentResponse);
            }
        }.post(applicationState.getJsonHttpUtil(), reversalDto, applicationState.getSessionKey(), applicationState.getKeyJCE());
    }
}
