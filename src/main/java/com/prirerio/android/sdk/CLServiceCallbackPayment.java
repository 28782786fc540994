package com.prirerio.android.sdk;

/**
 * Same four outcomes as CLServiceCallback, for payment responses.
 */
public interface CLServiceCallbackPayment<CLPaymentResponse, T extends CLResponse> {
    /**
     * Invoked on success.
     *
     * @param response
     * @param generalResponse
     */
    void onServiceSuccess(CLPaymentResponse response, T generalResponse);

    /**
     * Invoked on error.
     *
     * @param response
     * @param generalResponse
     */
    void onServiceError(CLPaymentResponse response, T generalResponse);

    /**
     * Invoked on failure.
     *
     * @param generalResponse
     */
    void onServiceFailed(T generalResponse);

    /**
     * Invoked when merchant is unauthorized
     *
     * @param generalResponse
     */
    void onServiceUnauthorized(T generalResponse);
}
