/*
 * Receives activation results: responses, failures included, via onActivationSuccess; session and
 * network errors via onActivationError.
 */
package com.prirerio.android.sdk.activation;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLResponse;

public interface ICLActivationService {

	void onActivationSuccess(CLResponse response);

	void onActivationError(CLErrorResponse error);

}
