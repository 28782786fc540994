package com.prirerio.android.sdk.payment.ovo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.voidpayment.CLVoidResponse;

/**
 * ICLOvoService, callback for any response related with ovo.
 *
 */
public interface ICLOvoService {

    /**
     * onOvoPaymentSuccess(CLPaymentResponse clPaymentResponse) method that will be called if ovo payment succeeds.
     *
     * @param clPaymentResponse the object of {@link CLPaymentResponse}.
     */
    void onOvoPaymentSuccess(CLPaymentResponse clPaymentResponse);

    /**
     * onOvoPaymentError(CLErrorResponse clErrorResponse) method that will be called if ovo payment error.
     *
     * @param clErrorResponse the object of{@link CLErrorResponse}.
     */
    void onOvoPaymentError(CLErrorResponse clErrorResponse);

    /**
     * onOvoInquirySuccess(CLPaymentResponse clPaymentResponse) method that will be called if ovo inquiry succeeds.
     *
     * @param clPaymentResponse the object of{@link CLPaymentResponse}.
     */
    void onOvoInquirySuccess(CLPaymentResponse clPaymentResponse);

    /**
     * onOvoInquiryError(CLErrorResponse clErrorResponse) method that will be called if ovo inquiry error.
     *
     * @param clErrorResponse the object of{@link CLErrorResponse}.
     */
    void onOvoInquiryError(CLErrorResponse clErrorResponse);

    /**
     * onOvoVoidPaymentSuccess(CLVoidResponse clVoidResponse) method that will be called if ovo void payment succeeds.
     *
     * @param clVoidResponse the object of {@link CLVoidResponse}.
     */
    void onOvoVoidPaymentSuccess(CLVoidResponse clVoidResponse);

    /**
     * onOvoVoidPaymentError(CLErrorResponse clErrorResponse) method that will be called if ovo void payment error.
     *
     * @param clErrorResponse the object of{@link CLErrorResponse}.
     */
    void onOvoVoidPaymentError(CLErrorResponse clErrorResponse);
}
