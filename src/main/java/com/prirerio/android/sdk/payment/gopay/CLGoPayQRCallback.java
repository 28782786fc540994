package com.prirerio.android.sdk.payment.gopay;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;

/**
 * Receives results of the GoPay QR request and of its status check. Each request ends in exactly
 * one success or one error method of its own pair, so callers can tell a failed QR request from a
 * failed status check.
 */
public interface CLGoPayQRCallback {
    /**
     * Event gives when Request GoPay QR success
     * @param response CLGoPayQRResponse
     * @see com.prirerio.android.sdk.payment.CLGoPayQRResponse
     */
    void onGoPayQRSuccess(CLGoPayQRResponse response);

    /**
     * Event gives when Request GoPay QR failed
     * @param error CLErrorResponse
     * @see com.prirerio.android.sdk.CLErrorResponse
     */
    void onGoPayQRError(CLErrorResponse error);

    /**
     * Event gives when Check Status of GoPay QR success
     * @param response CLGoPayQRResponse
     * @see com.prirerio.android.sdk.payment.CLGoPayQRResponse
     */
    void onCheckGoPayQRStatusSuccess(CLGoPayQRResponse response);

    /**
     * Event gives when Check Status of GoPay QR failed
     * @param error CLErrorResponse
     * @see com.prirerio.android.sdk.CLErrorResponse
     */
    void onCheckGoPayQRStatusError(CLErrorResponse error);
}
