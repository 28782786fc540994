/*
 * Posts one confirm-signature request and turns the reply into a CLPaymentResponse for its
 * callback, which is the presenter. The anonymous CLRequestObjectTask has three outcomes: a body
 * (with or without an error object), an unauthorized reply, or a failed request. Each builds a
 * fresh response and calls the matching CLServiceCallbackPayment method.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallbackPayment;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

class CLConfirmPaymentModel extends CLBaseModel implements ICLServiceModel {

    /**
     * Replaced on every outcome; the presenter builds a new model for each request, so it is never
     * shared between calls.
     */
    private CLPaymentResponse clPaymentResponse;
    private CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> serviceCallbackPayment;

    CLConfirmPaymentModel(CLServiceCallbackPayment<JSONServiceDTO, CLPaymentResponse> serviceCallbackPayment) {
        this.serviceCallbackPayment = serviceCallbackPayment;
    }

    /**
     * Send HTTP Post to server using Http Post Utility
     *
     * @param httpUtil The Http Post utility
     * @param sessionKey The session key
     * @param url The URL to where the Post request should go
     * @param serviceDTO The service DTO
     * @param keyJCE The encryption key
     */
    @Override
    public void doProceedRequest(ICLJsonHttpUtil httpUtil, final String sessionKey, final String url, final JSONServiceDTO serviceDTO, final CLKeyJCE keyJCE) {
        // The url is passed through as given; the presenter passes null here.
        new CLRequestObjectTask<JSONServiceDTO>(url) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // A reply that reached the app but holds an error object counts as a service
                // error, so the response carries success false with the OK HTTP status.
                if (jsonServiceDTO.getError() != null) {
                    clPaymentResponse = new CLPaymentResponse();
                    clPaymentResponse.setSuccess(isFalse());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());
                    serviceCallbackPayment.onServiceError(jsonServiceDTO, clPaymentResponse);
                } else {
                    clPaymentResponse = new CLPaymentResponse();
                    // The request status must be numeric text; for example "1" gives status 1,
                    // while null or non-numeric text throws NumberFormatException.
                    clPaymentResponse.setTransactionStatus(Integer.parseInt(jsonServiceDTO.getRequestStatus()));
                    clPaymentResponse.setSuccess(isTrue());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());
                    serviceCallbackPayment.onServiceSuccess(jsonServiceDTO, clPaymentResponse);
                }
            }

            @Override
            protected void onUnauthorized(int code, JSONServiceDTO jsonServiceDTO) {
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                // Only the HTTP code is kept; the reply body is not read.
                clPaymentResponse.setHttpStatusCode(code);
                serviceCallbackPayment.onServiceUnauthorized(clPaymentResponse);
            }

            @Override
            protected void onFailed(int code) {
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                clPaymentResponse.setHttpStatusCode(code);
                serviceCallbackPayment.onServiceFailed(clPaymentResponse);
            }
        }.post(httpUtil, serviceDTO, sessionKey, keyJCE);
    }

}
