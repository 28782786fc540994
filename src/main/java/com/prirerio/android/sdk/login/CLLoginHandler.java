/*
 * Connects the caller's ICLLoginService to a CLLoginPresenter. doLogin checks the input and the
 * network, the presenter handles the exchange with the host, and each CLLoginHandlerCallback
 * method passes its result on to the service. The exception is activation, which passes on only
 * the message. Empty input and a missing network both reach the caller as onLoginError.
 */
package com.prirerio.android.sdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.prirerio.android.sdk.CLBaseRequestHandler;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

/**
 * Logs a user in to the payment host (handshake, keys, session) for an ICLLoginService. A login
 * needs a network but no session: it is what opens one.
 */
public class CLLoginHandler extends CLBaseRequestHandler implements CLLoginHandlerCallback {

    private ICLLoginService loginService;
    private CLLoginPresenter loginPresenter;

    public CLLoginHandler(Context context, ICLLoginService loginService) {
        super(context);
        this.loginService = loginService;
        // The presenter gets this handler as its callback, so its results come back through the
        // methods below.
        loginPresenter = new CLLoginPresenter(applicationState, this);
    }

    public void doLogin(String userId, String pin) {
        // If either field is null or empty, doLogin fails at once with USERNAME_PIN_REQUIRED and
        // sends nothing. For example, a userId of "" with any pin is rejected.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(pin)) {
            loginService.onLoginError(new CLErrorResponse(CLErrorStatus.USERNAME_PIN_REQUIRED.getCode(),
                    context.getString(CLErrorStatus.USERNAME_PIN_REQUIRED.getDefaultMessage())));
        } else if (isNetworkConnected()) {
            // The check here is isNetworkConnected, not isRequestValid. isRequestValid would also
            // demand a session key, which a login has yet to open.
            loginPresenter.doLogin(userId, pin);
        } else {
            onHandleNoNetwork();
        }
    }

    @Override
    public void onLoginSuccess(CLLoginResponse loginResponse) {
        loginService.onLoginSuccess(loginResponse);
    }

    @Override
    public void onLoginError(CLErrorResponse errorResponse) {
        loginService.onLoginError(errorResponse);
    }

    @Override
    public void onApplicationExpired(CLErrorResponse errorResponse) {
        loginService.onApplicationExpired(errorResponse);
    }

    @Override
    public void onStartActivation(CLResponse response) {
        // Only the response's message text reaches the service. Its success flag and status code
        // are dropped.
        loginService.onStartActivation(response.getMessage());
    }

    @Override
    public void onNewVersionAvailable(CLErrorResponse response) {
        loginService.onNewVersionAvailable(response);
    }

    @Override
    protected void onHandleSessionNotValid() {
        loginService.onLoginError(sessionNotValidResponse());
    }

    @Override
    protected void onHandleNoNetwork() {
        loginService.onLoginError(noNetworkResponse());
    }
}
