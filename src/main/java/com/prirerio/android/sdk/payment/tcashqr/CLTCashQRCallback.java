package com.prirerio.android.sdk.payment.tcashqr;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;

/**
 * Receives results of the TCash QR request and of its status check. Each request ends in exactly
 * one success or one error method of its own pair, so callers can tell a failed QR request from a
 * failed status check.
 */
public interface CLTCashQRCallback {
    /**
     * Event gives when Request TCash QR success
     * @param response CLTCashQRResponse
     * @see com.prirerio.android.sdk.payment.CLTCashQRResponse
     */
    void onTCashQRSuccess(CLTCashQRResponse response);

    /**
     * Event gives when Request TCash QR failed
     * @param error CLErrorResponse
     * @see com.prirerio.android.sdk.CLErrorResponse
     */
    void onTCashQRError(CLErrorResponse error);

    /**
     * Event gives when Check Status of TCash QR success
     * @param response CLTCashQRResponse
     * @see com.prirerio.android.sdk.payment.CLTCashQRResponse
     */
    void onCheckTCashQRStatusSuccess(CLTCashQRResponse response);

    /**
     * Event gives when Check Status of TCash QR failed
     * @param error CLErrorResponse
     * @see com.prirerio.android.sdk.CLErrorResponse
     */
    void onCheckTCashQRStatusError(CLErrorResponse error);
}
