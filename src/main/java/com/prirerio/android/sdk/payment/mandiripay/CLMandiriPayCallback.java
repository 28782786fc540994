package com.prirerio.android.sdk.payment.mandiripay;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;

/**
 * Result callbacks for creating a Mandiri Pay invoice and for checking its status; each call ends
 * in exactly one success or one error.
 */
public interface CLMandiriPayCallback {
    /**
     * This method is called when the sub sequent call of {@link ICLMandiriPayHandler#doCheckMandiriPayStatus(CLMandiriPayResponse)} is failed
     *
     * @param response This variable is holding the error response.
     * @see CLErrorResponse
     */
    void onCheckMandiriPayStatusError(CLErrorResponse response);

    /**
     * This method is called when checking the Mandiri Pay status succeeds
     *
     * @param response This variable is holding the success response.
     * @see CLMandiriPayResponse
     */
    void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse response);

    /**
     * This method is called when the Mandiri Pay service is failed
     *
     * @param response This variable is holding the error response.
     * @see CLErrorResponse
     */
    void onMandiriPayError(CLErrorResponse response);

    /**
     * This method is called when the Mandiri Pay has been generated and succeed
     *
     * @param response This variable is holding the success response.
     * @see CLMandiriPayResponse
     */
    void onMandiriPaySuccess(CLMandiriPayResponse response);

}
