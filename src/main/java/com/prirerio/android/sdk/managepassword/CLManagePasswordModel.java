/*
 * Sends the change-password request through the JSON HTTP utility and sorts the asynchronous reply
 * into one of three outcomes for the presenter. doProceedRequest posts the DTO with this model as
 * receiver, so the reply arrives in onJsonHttpResult. That method builds a fresh
 * CLManagePasswordResponse and calls onServiceError, onServiceSuccess or onServiceFailed on the
 * callback given to the constructor.
 */
package com.prirerio.android.sdk.managepassword;

import com.prirerio.android.sdk.CLBaseModel;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.model.CLKeyJCE;
import com.prirerio.android.sdk.service.CLJsonHttpResult;
import com.prirerio.android.sdk.service.ICLJsonHttpReceiver;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

class CLManagePasswordModel extends CLBaseModel implements ICLServiceModel, ICLJsonHttpReceiver<JSONServiceDTO> {

    private CLServiceCallback<JSONServiceDTO, CLManagePasswordResponse> managePasswordService;
    /**
     * Rebuilt for every reply; holds the last response handed to the callback.
     */
    private CLManagePasswordResponse manageResponse;

    CLManagePasswordModel(CLServiceCallback<JSONServiceDTO, CLManagePasswordResponse> managePasswordService) {
        this.managePasswordService = managePasswordService;
    }

    @Override
    public void doProceedRequest(ICLJsonHttpUtil jsonHttpUtil, String sessionKey, String url, JSONServiceDTO requestParam, CLKeyJCE keyJCE) {
        // Returns at once; sessionKey and keyJCE are passed through untouched and the reply comes
        // back in onJsonHttpResult.
        jsonHttpUtil.postAsObjectAsync(sessionKey, url, requestParam, keyJCE, this);
    }

    @Override
    public void onJsonHttpResult(CLJsonHttpResult<JSONServiceDTO> result) {
        // Only a status equal to okHttpStatus() reads the body, and then getContent() must be
        // non-null; any other status, e.g. 404, goes to onServiceFailed with that status copied
        // into the response.
        if (result.getHttpStatusCode() == okHttpStatus()) {
            // An ok status can still carry a server error in the body; it is reported with success
            // false while the ok status is kept.
            if (result.getContent().getError() != null) {
                manageResponse = new CLManagePasswordResponse();
                manageResponse.setSuccess(isFalse());
                manageResponse.setHttpStatusCode(okHttpStatus());
                managePasswordService.onServiceError(result.getContent(), manageResponse);
            } else {
                manageResponse = new CLManagePasswordResponse();
                manageResponse.setSuccess(isTrue());
                manageResponse.setHttpStatusCode(okHttpStatus());
                managePasswordService.onServiceSuccess(result.getContent(), manageResponse);
            }
        } else {
            manageResponse = new CLManagePasswordResponse();
            manageResponse.setSuccess(isFalse());
            manageResponse.setHttpStatusCode(result.getHttpStatusCode());
            managePasswordService.onServiceFailed(manageResponse);
        }
    }
}
