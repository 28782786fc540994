package com.prirerio.android.sdk.paymenthistory;

/**
 * Package-internal entry points the handler uses to send a sales-history query.
 */
interface ICLPaymentHistoryPresenter {

    void doGetSalesHistory(int pagingNo, String invoiceID, String approvalCode);

    void doGetPaymentByTransactionId(int pagingNo, String transactionId);

    void doGetPaymentByInvoiceAndApprovalCode(int pagingNo, String invoiceID, String approvalCode);

    void doGetPaymentByMerchantTransactionId(int pagingNo, String merchantTransactionId);

    void doGetPaymentByDate(int pagingNo, String transactionDate);
}
