/*
 * Sends the check request through a CLRequestObjectTask and sorts its outcome into exactly one
 * presenter callback. Each outcome builds a fresh CLCompanionResponse holding only a success flag
 * and an HTTP status; no companion is set.
 */
package com.prirerio.android.sdk.checkcompanion;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.CLRequestObjectTask;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

class CLCheckCompanionModel extends CLBaseModel implements ICLServiceModel {

    private CLCheckCompanionServiceCallback checkService;
    /**
     * Reassigned on every outcome, so it holds the response built last.
     */
    private CLCompanionResponse cp;

    CLCheckCompanionModel(CLCheckCompanionServiceCallback checkService) {
        this.checkService = checkService;
    }

    @Override
    public void doProceedRequest(ICLJsonHttpUtil prirerioJsonHttpUtil, String sessionKey, String baseUrl, JSONServiceDTO jsonServiceObject, CLKeyJCE keyJCE) {
        new CLRequestObjectTask<JSONServiceDTO>(baseUrl) {
            @Override
            protected void onSuccess(JSONServiceDTO jsonDTO) {
                // An error body counts as a service error even though HTTP succeeded, so the
                // response is marked unsuccessful but keeps the OK status.
                if (jsonDTO.getError() != null) {
                    cp = new CLCompanionResponse();
                    cp.setSuccess(isFalse());
                    cp.setHttpStatusCode(okHttpStatus());

                    checkService.onServiceError(jsonDTO, cp);
                } else {
                    cp = new CLCompanionResponse();
                    cp.setSuccess(isTrue());
                    cp.setHttpStatusCode(okHttpStatus());

                    checkService.onServiceSuccess(jsonDTO, cp);
                }
            }

            @Override
            protected void onFailed(int statusCode) {
                // Transport or HTTP failure: the response keeps the status code the task received.
                cp = new CLCompanionResponse();
                cp.setSuccess(isFalse());
                cp.setHttpStatusCode(statusCode);

                checkService.onServiceFailed(cp);
            }

            @Override
            protected void onUnauthorized(int statusCode, JSONServiceDTO jsonDTO) {
                // A reader not linked to the merchant is reported as not valid rather than
                // unauthorized, so the session is not revoked on that path; the presenter builds
                // its own READER_NOT_VALID error and does not read the argument.
                if (jsonDTO.getError().getCode() == CLErrorStatus.APPLICATION_READER_NOT_LINKED_TO_MERCHANT.getCode()) {
                    checkService.onCheckCompanionNotValid(CLErrorStatus.APPLICATION_READER_NOT_LINKED_TO_MERCHANT.getDefaultMessage());
                } else {
                    cp = new CLCompanionResponse();
                    cp.setSuccess(isFalse());
                    cp.setHttpStatusCode(statusCode);

                    checkService.onServiceUnauthorized(cp);
                }
            }

        }.post(prirerioJsonHttpUtil, jsonServiceObject, sessionKey, keyJCE);
    }
}
