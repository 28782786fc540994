package com.prirerio.android.sdk.paymenthistory;

import com.prirerio.android.sdk.CLErrorResponse;

/**
 * Receives the result of a sales-history query: one page of payments, or an error.
 */
public interface ICLPaymentHistoryService {

    void onSalesHistorySuccess(CLPaymentHistoryResponse paymentHistoryResponse);

    void onSalesHistoryError(CLErrorResponse errorResponse);
}
