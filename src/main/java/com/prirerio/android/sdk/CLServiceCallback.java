package com.prirerio.android.sdk;

/**
 * Callback for service calls: success and error receive parsed data, failure and unauthorized
 * receive only the general response.
 */
public interface CLServiceCallback<CLResponseDTO, T extends CLResponse> {
    /**
     * Invoked on success.
     *
     * @param responseData
     * @param response
     */
    void onServiceSuccess(CLResponseDTO responseData, T response);

    /**
     * Invoked on error.
     *
     * @param responseData
     * @param response
     */
    void onServiceError(CLResponseDTO responseData, T response);

    /**
     * Invoked on failure.
     *
     * @param response
     */
    void onServiceFailed(T response);

    /**
     * Invoked when merchant is unauthorized
     *
     * @param response
     */
    void onServiceUnauthorized(T response);
}
