/*
 * Success returns the updated payment response; error returns a CLErrorResponse describing the
 * failure.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Result of CLConfirmPaymentHandler.doProceedSignature.
 */
public interface ICLConfirmPaymentService {
    void onConfirmPaymentSuccess(CLPaymentResponse paymentResponse);

    void onConfirmPaymentError(CLErrorResponse errorResponse);
}
