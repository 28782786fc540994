/*
 * Holds the identifiers of a failed payment: transaction, bill and merchant transaction ids, plus
 * a reversal mode, all as plain strings with no checks. Fields stay null until set.
 */
package com.prirerio.android.sdk.payment.noncash;

public class CLPaymentFailed{
    /**
     * Has a setter but no getter.
     */
    private String mobileUser;
    private String transactionId;
    private String billID;
    private String reversalMode;
    private String merchantTransactionID;

    public void setMobileUser(String mobileUser) {
        this.mobileUser = mobileUser;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReversalMode() {
        return reversalMode;
    }

    public void setReversalMode(String reversalMode) {
        this.reversalMode = reversalMode;
    }

    public String getBillID() {
        return billID;
    }

    public void setBillID(String billID) {
        this.billID = billID;
    }

    public String getMerchantTransactionID() {
        return merchantTransactionID;
    }

    public void setMerchantTransactionID(String merchantTransactionID) {
        this.merchantTransactionID = merchantTransactionID;
    }
}
