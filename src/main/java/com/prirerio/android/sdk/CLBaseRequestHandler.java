package com.prirerio.android.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.prirerio.android.sdk.service.CLErrorStatus;

/**
 * Base of every handler a caller creates: holds the shared application state and checks, before a
 * request goes out, that there is a network and a session.
 */
public abstract class CLBaseRequestHandler {

    protected ICLApplicationState applicationState;
    protected Context context;

    public CLBaseRequestHandler(Context context) {
        this.context = context;
        this.applicationState = CLApplicationState.getInstance(context);
    }

    /**
     * True when a network is up and a session is held; otherwise the handler's onHandleNoNetwork or
     * onHandleSessionNotValid has been called and nothing may be sent.
     */
    protected boolean isRequestValid() {
        if (!isNetworkConnected()) {
            onHandleNoNetwork();
            return false;
        }
        if (TextUtils.isEmpty(applicationState.getSessionKey())) {
            onHandleSessionNotValid();
            return false;
        }
        return true;
    }

    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    protected CLErrorResponse sessionNotValidResponse() {
        return new CLErrorResponse(CLErrorStatus.UNAUTHORIZED_USER.getCode(), context.getString(R.string.session_not_valid_info));
    }

    protected CLErrorResponse noNetworkResponse() {
        return new CLErrorResponse(CLErrorStatus.CONNECTION_ERROR.getCode(), context.getString(R.string.no_network_info));
    }

    protected abstract void onHandleSessionNotValid();

    protected abstract void onHandleNoNetwork();
}
