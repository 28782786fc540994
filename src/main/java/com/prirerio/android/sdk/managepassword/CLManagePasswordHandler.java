/*
 * Runs a change-password request in two network steps for an injected ICLManagePasswordService.
 * doChangePassword checks the user name, stores it lowercased and starts a handshake through
 * CLLoginPresenter with this handler as the login callback. onLoginSuccess then builds a
 * CLManagePasswordPresenter, again with this handler as callback, and sends the stored name.
 * Results from validation, connectivity checks, the login step and the presenter end as a call on
 * the service, except the three login callbacks that do nothing. The userName field links the two
 * steps, so it must be set before the handshake reports back.
 */
package com.prirerio.android.sdk.managepassword;

import android.content.Context;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.login.CLLoginHandlerCallback;
import com.prirerio.android.sdk.login.CLLoginPresenter;
import com.prirerio.android.sdk.login.CLLoginResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

public class CLManagePasswordHandler extends CLBaseRequestHandler
        implements CLLoginHandlerCallback, CLManagePasswordCallback, ICLManagePasswordHandler {

    /**
     * Receives the successes and errors produced here; only the constructor assigns it.
     */
    private ICLManagePasswordService managePasswordService;
    private CLManagePasswordPresenter presenter;
    private CLLoginPresenter loginPresenter;
    /**
     * Lowercased name kept between doChangePassword and onLoginSuccess; a second doChangePassword
     * before the first handshake returns overwrites it.
     */
    private String userName;

    public CLManagePasswordHandler(Context context, ICLManagePasswordService managePasswordService) {
        super(context);
        this.managePasswordService = managePasswordService;
    }

    @Override
    public void doChangePassword(String userName) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the network; the
        // message is the localized string looked up by the same error code.
        if (TextUtils.isEmpty(userName)) {
            CLErrorResponse errorResponse = new CLErrorResponse();
            errorResponse.setErrorCode(CLErrorStatus.USERNAME_REQUIRED.getCode());
            errorResponse.setErrorMessage(context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.USERNAME_REQUIRED.getCode())));
            managePasswordService.onManagePasswordError(errorResponse);
        } else {
            if (isNetworkConnected()) {
                // Lowercased with the default locale, e.g. "AbC" is stored and later sent as
                // "abc".
                this.userName = userName.toLowerCase();
                loginPresenter = new CLLoginPresenter(applicationState, this);
                loginPresenter.doHandshake();
            } else {
                onHandleNoNetwork();
            }
        }
    }

    @Override
    protected void onHandleSessionNotValid() {
        managePasswordService.onManagePasswordError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        managePasswordService.onManagePasswordError(noNetworkResponse());
    }

    @Override
    public void onManagePasswordSuccess(CLManagePasswordResponse response) {
        managePasswordService.onManagePasswordSuccess(response);
    }

    @Override
    public void onManagePasswordError(CLErrorResponse errorResponse) {
        managePasswordService.onManagePasswordError(errorResponse);
    }

    @Override
    public void onLoginSuccess(CLLoginResponse loginResponse) {
        // Connectivity is checked again because the handshake was a separate round trip; a new
        // presenter is made for each request and sends the name stored by doChangePassword.
        if (isNetworkConnected()) {
            presenter = new CLManagePasswordPresenter(applicationState, this);
            presenter.doChangePassword(userName);
        } else {
            onHandleNoNetwork();
        }
    }

    /**
     * This and the next two login callbacks report nothing, so the service gets neither success
     * nor error for these outcomes.
     */
    @Override
    public void onApplicationExpired(CLErrorResponse errorResponse) {
        // do nothing
    }

    @Override
    public void onStartActivation(CLResponse response) {
        // do nothing
    }

    @Override
    public void onNewVersionAvailable(CLErrorResponse response) {
        // do nothing
    }

    /**
     * A failed handshake ends the request; the login error reaches the service unchanged as a
     * manage-password error.
     */
    @Override
    public void onLoginError(CLErrorResponse errorResponse) {
        managePasswordService.onManagePasswordError(errorResponse);
    }
}
