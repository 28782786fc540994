/*
 * Base for presenters, holding the application state and the JSON HTTP helper taken from it. It
 * also provides helpers for the session key and for error messages read from the current context's
 * string resources.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.service.ICLJsonHttpUtil;

public class CLBasePresenter {

    protected ICLApplicationState applicationState;

    protected ICLJsonHttpUtil jsonHttpUtil;

    /**
     * The HTTP helper is read from the application state once here and kept for the presenter's
     * lifetime.
     */
    public CLBasePresenter(final ICLApplicationState applicationState) {
        this.applicationState = applicationState;
        this.jsonHttpUtil = applicationState.getJsonHttpUtil();
    }

    protected void updateSession(JSONServiceDTO jsonServiceDTO) {
        applicationState.setSessionKey(jsonServiceDTO.getSessionKey());
    }

    /**
     * Clears the session by setting the stored key to null.
     */
    protected void revokeSession() {
        applicationState.setSessionKey(null);
    }

    protected String failedResponseMessage() {
        return applicationState.getCurrentContext().getResources().getString(R.string.failure_response);
    }

    protected String unAuthorizedResponseMessage() {
        return applicationState.getCurrentContext().getResources().getString(R.string.unauthorized_response);
    }


    /**
     * The error status code is used twice: as the response code, and as the resource id passed to
     * getString for the message.
     */
    protected CLErrorResponse unAuthorizedResponse() {
        return new CLErrorResponse(CLErrorStatus.UNAUTHORIZED_USER.getCode(),
                applicationState.getCurrentContext().getString(CLErrorStatus.UNAUTHORIZED_USER.getCode()));
    }

}
