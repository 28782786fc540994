/*
 * Builds the change-password request, hands it to its own CLManagePasswordModel and turns the
 * model's three outcomes into CLManagePasswordCallback calls. The constructor wires the model back
 * to this presenter, so each reply returns here. Successes first update the session and add a
 * localized message, while errors become CLErrorResponse objects.
 */
package com.prirerio.android.sdk.managepassword;

import com.prirerio.android.sdk.CLBasePresenter;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLServiceCallback;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.ICLServiceModel;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.ServiceName;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLUrlDecider;

class CLManagePasswordPresenter extends CLBasePresenter
        implements CLServiceCallback<JSONServiceDTO, CLManagePasswordResponse> {

    private ICLServiceModel managePasswordModel;
    private CLManagePasswordCallback managePasswordCallback;

    CLManagePasswordPresenter(ICLApplicationState applicationState, CLManagePasswordCallback managePasswordCallback) {
        super(applicationState);
        this.managePasswordCallback = managePasswordCallback;
        // Made with this as its callback, so the model's replies come back to the methods below.
        this.managePasswordModel = new CLManagePasswordModel(this);
    }

    /**
     * do change password
     */
    public void doChangePassword(String userId) {
        JSONServiceDTO requestParam = doChangePasswordRequest(userId);
        // JSON HTTP utility, session key, URL and key material are read at call time, so a session
        // updated by an earlier reply is the one sent.
        managePasswordModel.doProceedRequest(applicationState.getJsonHttpUtil(), applicationState.getSessionKey(), CLUrlDecider.getUrl(),
                requestParam, applicationState.getKeyJCE());
    }

    private JSONServiceDTO doChangePasswordRequest(String userId) {
        JSONServiceDTO requestParam = new JSONServiceDTO();
        requestParam.setUserID(userId);
        // The service is named by the enum constant's name() string; no other DTO field is set
        // here.
        requestParam.setServiceName(ServiceName.FORGOT_PASSWORD.name());

        return requestParam;
    }

    @Override
    public void onServiceError(JSONServiceDTO serviceDTO, CLManagePasswordResponse response) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        // The model calls this only when getError() is non-null; the server's code and message are
        // passed on unchanged.
        errorResponse.setErrorCode(serviceDTO.getError().getCode());
        errorResponse.setErrorMessage(serviceDTO.getError().getMessage());

        managePasswordCallback.onManagePasswordError(errorResponse);
    }

    @Override
    public void onServiceSuccess(JSONServiceDTO serviceDTO, CLManagePasswordResponse response) {
        // The session is updated before the callback fires, so anything the callback starts runs
        // against the updated session.
        super.updateSession(serviceDTO);
        // The response already carries success and the ok status from the model; only the message
        // is added here.
        response.setMessage(applicationState.getCurrentContext().getString(R.string.check_your_email));
        managePasswordCallback.onManagePasswordSuccess(response);
    }

    @Override
    public void onServiceFailed(CLManagePasswordResponse response) {
        CLErrorResponse errorResponse = new CLErrorResponse();
        // The HTTP status in the response is not passed on; every transport failure becomes the
        // same REQUEST_FAILED code and its localized message.
        errorResponse.setErrorCode(CLErrorStatus.REQUEST_FAILED.getCode());
        errorResponse.setErrorMessage(applicationState.getCurrentContext().getResources().getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.REQUEST_FAILED.getCode())));
        managePasswordCallback.onManagePasswordError(errorResponse);
    }

    /**
     * Reports nothing to the callback, so an unauthorized outcome yields neither success nor
     * error.
     */
    @Override
    public void onServiceUnauthorized(CLManagePasswordResponse response) {
        // do nothing
    }
}
