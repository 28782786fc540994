/*
 * Receives a cash payment's outcome from CLCashHandler: the host's transaction on success,
 * otherwise an error.
 */
package com.prirerio.android.sdk.payment.cash;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Result of a cash payment.
 */
public interface ICLCashService {
    void onCashSuccess(CLPaymentResponse paymentResponse);

    void onCashError(CLErrorResponse errorResponse);
}
