package com.prirerio.android.sdk.login;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLResponse;

/** How CLLoginPresenter reports a handshake or login back to the handler that started it. */
public interface CLLoginHandlerCallback {

    void onLoginSuccess(CLLoginResponse loginResponse);

    void onLoginError(CLErrorResponse errorResponse);

    void onApplicationExpired(CLErrorResponse errorResponse);

    void onStartActivation(CLResponse response);

    void onNewVersionAvailable(CLErrorResponse response);
}
