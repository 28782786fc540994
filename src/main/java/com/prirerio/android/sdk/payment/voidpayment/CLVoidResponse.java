package com.prirerio.android.sdk.payment.voidpayment;

import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * The result of a void: the voided payment's status, void date and time, voided-by and reference.
 */
public class CLVoidResponse extends CLResponse {

    private CLPaymentResponse clPaymentResponse;

    public CLPaymentResponse getClPaymentResponse() {
        return clPaymentResponse;
    }

    public void setClPaymentResponse(CLPaymentResponse clPaymentResponse) {
        this.clPaymentResponse = clPaymentResponse;
    }
}
