package com.prirerio.android.sdk.paymenthistorydetail;

import com.prirerio.android.sdk.CLErrorResponse;

/**
 * Internal link from the presenter back to the handler; SDK users implement
 * ICLPaymentHistoryDetailService instead.
 */
interface CLPaymentHistoryDetailHandlerCallback {
    void onTransHistoryDetailSuccess(String itemImage, CLPaymentHistoryDetailResponse response);

    void onTransHistoryDetailError(CLErrorResponse errorResponse);
}
