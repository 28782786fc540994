package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Confirms a payment that waits for the cardholder's signature.
 */
public interface ICLConfirmPaymentHandler {
    void doProceedSignature(CLPaymentResponse paymentResponse, String signature);
}
