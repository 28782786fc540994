/*
 * Callbacks split by result: history detail success or error, and history image success or error.
 * Each error path receives a CLErrorResponse, and each success path receives its own response
 * type.
 */
package com.prirerio.android.sdk.paymenthistorydetail;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.imagehandler.CLDownloadImageResponse;

public interface ICLPaymentHistoryDetailService {
    void onSalesHistoryImageSuccess(CLDownloadImageResponse historyImageResponse);

    void onSalesHistoryImageError(CLErrorResponse errorResponse);

    void onSalesHistoryDetailSuccess(CLPaymentHistoryDetailResponse paymentResponse);

    void onSalesHistoryDetailError(CLErrorResponse errorResponse);
}
