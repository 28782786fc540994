/*
 * Sends the init payment request and turns each outcome of the HTTP task into a CLPaymentResponse,
 * which it hands to the callback given at construction. doProceedRequest builds an anonymous
 * CLRequestObjectTask. Each of its onSuccess, onUnauthorized and onFailed overrides creates a
 * fresh response, fills it from the reply and calls exactly one callback method. The response is
 * kept in a field that each outcome overwrites.
 */
package com.prirerio.android.sdk.payment.initpayment;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

import java.net.HttpURLConnection;

/**
 * Model class for init payment API network request
 */
class CLInitPaymentModel extends CLBaseModel implements ICLServiceModel {

    /**
     * Object for CLPaymentResponse
     * */
    private CLPaymentResponse clPaymentResponse;

    /**
     * Object for ICLInitPaymentServiceCallback
     * */
    private ICLInitPaymentServiceCallback serviceCallback;

    /**
     * CLInitPaymentModel Constructor
     * @param serviceCallback
     * */
    CLInitPaymentModel(ICLInitPaymentServiceCallback serviceCallback) {
        // The callback receives every outcome of the request; CLInitPaymentPresenter passes itself
        // here.
        this.serviceCallback = serviceCallback;
    }

    /**
     * Do process network request for init payment API
     * @param jsonHttpUtil
     * @param sessionKey
     * @param url
     * @param jsonServiceDTO
     * @param keyJCE
     * */
    @Override
    public void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String sessionKey, String url, final JSONServiceDTO jsonServiceDTO, CLKeyJCE keyJCE) {
        // A new task is built for each call, and its overrides write to this model's response
        // field and report to its callback.
        final CLRequestObjectTask<JSONServiceDTO> task = new CLRequestObjectTask<JSONServiceDTO>(url) {

            @Override
            protected void onSuccess(JSONServiceDTO jsonServiceDTO) {
                // A reply that reaches onSuccess can still carry an error object; it is then
                // reported through onServiceError, with the success flag taken from isFalse(),
                // rather than as a success.
                if (jsonServiceDTO.getError() != null){
                    clPaymentResponse = new CLPaymentResponse();
                    clPaymentResponse.setSuccess(isFalse());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());

                    serviceCallback.onServiceError(jsonServiceDTO, clPaymentResponse);
                }else{
                    clPaymentResponse = new CLPaymentResponse();
                    clPaymentResponse.setSuccess(isTrue());
                    clPaymentResponse.setHttpStatusCode(okHttpStatus());
                    // Only the success branch copies the transaction request id and transaction id
                    // issued by the server.
                    clPaymentResponse.setTransactionRequestId(jsonServiceDTO.getTransactionRequestID());
                    clPaymentResponse.setTransactionId(jsonServiceDTO.getTransactionID());

                    serviceCallback.onServiceSuccess(jsonServiceDTO, clPaymentResponse);
                }
            }

            @Override
            protected void onUnauthorized(int httpStatus, JSONServiceDTO jsonServiceDTO) {
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                clPaymentResponse.setHttpStatusCode(httpStatus);
                clPaymentResponse.setHostResponseCode(jsonServiceDTO.getHostResponseCode());
                // The error code is prefixed with two zeros as text, so a code of 12 becomes
                // "0012" and a code of 5 becomes "005".
                clPaymentResponse.setResponseCode(String.format("00%s", jsonServiceDTO.getError().getCode()));

                // Only HTTP 408 together with the reader-not-linked error code goes to
                // onReaderNotLinked; any other status or code, including 408 with a different
                // code, is reported as unauthorized.
                if(httpStatus == HttpURLConnection.HTTP_CLIENT_TIMEOUT && jsonServiceDTO.getError().getCode() == CLErrorStatus.APPLICATION_READER_NOT_LINKED_TO_MERCHANT.getCode()) {
                    serviceCallback.onReaderNotLinked(jsonServiceDTO, clPaymentResponse);
                }else {
                    serviceCallback.onServiceUnauthorized(clPaymentResponse);
                }
            }

            @Override
            protected void onFailed(int i) {
                // The status code passed to onFailed is kept as the HTTP status, and no reply body
                // is read on this path.
                clPaymentResponse = new CLPaymentResponse();
                clPaymentResponse.setSuccess(isFalse());
                clPaymentResponse.setHttpStatusCode(i);

                serviceCallback.onServiceFailed(clPaymentResponse);
            }
        };

        task.post(jsonHttpUtil, jsonServiceDTO, sessionKey, keyJCE);
    }

}
