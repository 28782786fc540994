package com.prirerio.android.sdk.paymenthistory;

/**
 * The sales-history queries a caller can make; every result arrives through ICLPaymentHistoryService.
 */
public interface ICLPaymentHistoryHandler {

    void doGetSalesHistory(int pagingNo, String invoiceID, String approvalCode);

    void doGetPaymentByTransactionId(int pagingNo, String transactionId);

    void doGetPaymentByInvoiceAndApprovalCode(int pagingNo, String invoiceID, String approvalCode);

    void doGetPaymentByMerchantTransactionId(int pagingNo, String merchantTransactionId);

    void doGetPaymentByDate(int pagingNo, String transactionDate);
}
