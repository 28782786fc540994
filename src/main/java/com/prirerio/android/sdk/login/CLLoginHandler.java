package com.prirerio.android.sdk.login;

/**
 * Logs a user in to the payment host (job S2: handshake, keys, session) for an ICLLoginService.
 * Not yet written: its request path (CLBaseRequestHandler, CLLoginPresenter and the SDK's service layer) is
 * still missing; README lists S2 among the parts to come.
 */
public class CLLoginHandler {
}
