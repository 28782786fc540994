package com.prirerio.android.sdk.login;

import com.prirerio.android.sdk.CLResponse;

/** The payment host's answer to a login or handshake. */
public class CLLoginResponse extends CLResponse {
}
