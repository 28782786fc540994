package com.prirerio.android.sdk.payment.ovo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse;

/**
 * Receives the results of the OVO push-to-pay, status-check and void requests from the presenter.
 */
interface CLOvoCallback {

    void onOvoPaymentSuccess(CLPaymentResponse response);

    void onOvoPaymentError(CLErrorResponse error);

    void onOvoInquirySuccess(CLPaymentResponse response);

    void onOvoInquiryError(CLErrorResponse error);

    void onOvoVoidPaymentSuccess(CLVoidResponse response);

    void onOvoVoidPaymentError(CLErrorResponse error);
}
