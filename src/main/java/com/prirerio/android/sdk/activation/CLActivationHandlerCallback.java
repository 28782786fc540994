/*
 * Package-private route from the presenter back to the handler for activation results.
 */
package com.prirerio.android.sdk.activation;

import com.prirerio.android.sdk.CLResponse;

interface CLActivationHandlerCallback {
	void onActivationResponse(CLResponse response);
}
