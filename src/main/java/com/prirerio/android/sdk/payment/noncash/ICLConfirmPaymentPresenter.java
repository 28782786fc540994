package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLPayment;

/**
 * Sends the signature of a payment to the host; clPayment may be null.
 */
interface ICLConfirmPaymentPresenter {
    void doConfirmPayment(String signature, CLPayment clPayment, String transactionId);
}
