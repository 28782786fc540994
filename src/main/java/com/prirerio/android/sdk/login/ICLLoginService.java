package com.prirerio.android.sdk.login;

import com.prirerio.android.sdk.CLErrorResponse;

/** What the caller of CLLoginHandler is told: logged in, refused, expired, a new version, or activation first. */
public interface ICLLoginService {

    void onLoginSuccess(CLLoginResponse clLoginResponse);

    void onLoginError(CLErrorResponse errorResponse);

    void onNewVersionAvailable(CLErrorResponse errorResponse);

    void onApplicationExpired(CLErrorResponse errorResponse);

    void onStartActivation(String mobileUpdateURL);
}
