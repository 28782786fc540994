package com.prirerio.android.sdk.payment.initpayment;

import com.prirerio.android.sdk.CLPayment;

/**
 * Interface for init payment process on CLInitPaymentPresenter.
 * The use of this handler is to process init payment API
 */
public interface ICLInitPaymentHandler {
    /**
     * Do init payment process to get transactionID and transactionRequestID.
     * Be careful to handle to continue if init payment API success
     * @param clPayment
     * @param appProviderCode
     * */
    void doInitPayment(CLPayment clPayment, String appProviderCode);
}
