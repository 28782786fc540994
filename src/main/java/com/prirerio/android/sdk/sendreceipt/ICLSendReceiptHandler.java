package com.prirerio.android.sdk.sendreceipt;

import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Entry point that SDK users call to send a receipt by SMS or email.
 */
public interface ICLSendReceiptHandler {
    /**
     * Method untuk send receipt menggunakan SMS dan Email
     *
     * @param response sebuah object {@link CLPaymentResponse}
     */
    void doSendReceipt(CLPaymentResponse response);
}
