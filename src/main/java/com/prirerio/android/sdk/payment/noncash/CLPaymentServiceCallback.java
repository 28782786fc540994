/*
 * Splits each request's results into success, error, unauthorized and failure cases, and init
 * payment adds onReaderNotLinked. Successes pass the request DTO with the parsed
 * CLPaymentResponse, as do the error cases of confirmation and reversal. The remaining cases carry
 * only a CLErrorResponse or a CLPaymentResponse.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Outcomes of the requests around a card payment: init payment, signature confirmation, reversal and TC advice.
 */
public interface CLPaymentServiceCallback {
    void onInitPaymentSuccess(JSONServiceDTO payload, CLPaymentResponse paymentResponse);
    void onInitPaymentError(CLErrorResponse errorResponse);
    void onInitPaymentUnauthorized(CLErrorResponse errorResponse);
    void onInitPaymentFailure(CLErrorResponse errorResponse);
    void onReaderNotLinked(CLErrorResponse errorResponse);

    void onConfirmPaymentSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse);
    void onConfirmPaymentError(JSONServiceDTO payload, CLPaymentResponse errorResponse);
    void onConfirmPaymentUnauthorized(CLErrorResponse errorResponse);
    void onConfirmPaymentFailed(CLErrorResponse errorResponse);

    void onReversalSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse);
    void onReversalError(JSONServiceDTO payload, CLPaymentResponse errorResponse);
    void onReversalUnauthorized(CLPaymentResponse unauthorizedResponse);
    void onReversalFailed(CLPaymentResponse failDescription);

    void onTCAdviceSuccess(JSONServiceDTO payload, CLPaymentResponse successResponse);
    /**
     * CLTCAdvicePresenter sets the response message from the DTO's error before calling this.
     */
    void onTCAdviceError(CLPaymentResponse errorResponse);
    /**
     * CLTCAdvicePresenter revokes the session before calling this.
     */
    void onTCAdviceUnAuthorized(CLPaymentResponse unauthorizedResponse);
    void onTCAdviceFailed(CLPaymentResponse failDescription);
}
