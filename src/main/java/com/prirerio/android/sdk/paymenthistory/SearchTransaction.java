/*
 * Holds the five search values of one query, set once in the constructor. There are no setters, so
 * the values cannot change after construction.
 */
package com.prirerio.android.sdk.paymenthistory;

/**
 * What a sales-history query searches by; fields not searched by are empty.
 */
public class SearchTransaction {
    private String transactionDate;
    private String transactionId;
    private String merchantTransactionId;
    private String approvalCode;
    private String invoiceNo;

    /**
     * Arguments are stored as given, with no null or empty check. The order is date, transaction
     * id, merchant transaction id, approval code, invoice number.
     */
    public SearchTransaction(String transactionDate, String transactionId, String merchantTransactionId, String approvalCode, String invoiceNo) {
        this.transactionDate = transactionDate;
        this.transactionId = transactionId;
        this.merchantTransactionId = merchantTransactionId;
        this.approvalCode = approvalCode;
        this.invoiceNo = invoiceNo;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }
}
