/*
 * Public entry point callers use to start activation with a code.
 */
package com.prirerio.android.sdk.activation;

public interface ICLActivationHandler {
	void doActivate(String activationCode);
}
