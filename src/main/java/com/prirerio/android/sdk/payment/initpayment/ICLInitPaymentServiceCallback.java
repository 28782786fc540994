package com.prirerio.android.sdk.payment.initpayment;

import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Interface for receiving callback result on CLInitPaymentModel
 */
interface ICLInitPaymentServiceCallback extends CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> {
    /**
     * Callback method from init payment (on reader not linked)
     * @param jsonServiceDTO
     * @param clPaymentResponse
     * */
    void onReaderNotLinked(JSONServiceDTO jsonServiceDTO, CLPaymentResponse clPaymentResponse);
}
