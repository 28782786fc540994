package com.prirerio.android.sdk.payment.kredivo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;

/**
 * Interface that provide delegation method to notify when kredivo process error or success, and
 * proceeding check kredivo status
 */
public interface CLKredivoCallback {
    /**
     * Provide respond when kredivo process error
     * @param sdkError
     * */
    void onKredivoError(CLErrorResponse sdkError);
    /**
     * Provide respond when kredivo process success
     * @param kredivoResponse
     * */
    void onKredivoSuccess(CLKredivoResponse kredivoResponse);
    /**
     * Provide respond when checking kredivo status error
     * @param clErrorResponse
     * */
    void onCheckKredivoStatusError(CLErrorResponse clErrorResponse);
    /**
     * Provide respond when checking kredivo status success
     * @param kredivoResponse
     * */
    void onCheckKredivoStatusSuccess(CLKredivoResponse kredivoResponse);
}
