/*
 * Posts the send-receipt request and sorts each reply into one of four callbacks on the presenter
 * passed to the constructor. Each reply builds a fresh CLSendReceiptResponse with a success flag
 * and HTTP status before it is handed on.
 */
package com.prirerio.android.sdk.sendreceipt;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

class CLSendReceiptModel extends CLBaseModel implements ICLServiceModel {

    private CLServiceCallback<JSONServiceDTO, CLSendReceiptResponse> receiptService;
    /**
     * Overwritten by every reply, so it holds only the latest response object.
     */
    private CLSendReceiptResponse sendReceiptResponse;

    CLSendReceiptModel(CLServiceCallback<JSONServiceDTO, CLSendReceiptResponse> receiptService) {
        this.receiptService = receiptService;
    }

    @Override
    public void doProceedRequest(ICLJsonHttpUtil httpUtil, String sessionID, String url,
                                 JSONServiceDTO jsonServiceDTO, CLKeyJCE clKeyJCE) {
        // url comes from the caller, and the presenter passes null.
        new CLRequestObjectTask<JSONServiceDTO>(url) {

            @Override
            protected void onSuccess(JSONServiceDTO body) {

                // A reply that reaches onSuccess but carries an error object is still an error:
                // success is false while the status stays the OK value from okHttpStatus.
                if (body.getError() != null) {
                    sendReceiptResponse = new CLSendReceiptResponse();
                    sendReceiptResponse.setSuccess(isFalse());
                    sendReceiptResponse.setHttpStatusCode(okHttpStatus());

                    receiptService.onServiceError(body, sendReceiptResponse);

                } else {
                    sendReceiptResponse = new CLSendReceiptResponse();
                    sendReceiptResponse.setSuccess(isTrue());
                    sendReceiptResponse.setHttpStatusCode(okHttpStatus());

                    receiptService.onServiceSuccess(body, sendReceiptResponse);
                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // No usable reply: the response records the status code it was given before the
                // presenter's failure path runs.
                sendReceiptResponse = new CLSendReceiptResponse();
                sendReceiptResponse.setSuccess(isFalse());
                sendReceiptResponse.setHttpStatusCode(statusCode);

                receiptService.onServiceFailed(sendReceiptResponse);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO dto) {
                // The returned dto is not passed on; the presenter gets only the response with its
                // status code.
                sendReceiptResponse = new CLSendReceiptResponse();
                sendReceiptResponse.setSuccess(isFalse());
                sendReceiptResponse.setHttpStatusCode(statusCode);

                receiptService.onServiceUnauthorized(sendReceiptResponse);
            }
        }.post(httpUtil, jsonServiceDTO, sessionID, clKeyJCE);
    }
}
