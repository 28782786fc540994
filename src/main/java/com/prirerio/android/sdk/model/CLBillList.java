/*
 * Holds one bill's amounts, ids, description, currency, picture reference, status and creation
 * date, time and time zone as a mutable bean with no validation. amount reads back as a primitive
 * long, while amountExtra stays a nullable Integer. Date, time and zone are kept as plain strings
 * with no parsing.
 */
package com.prirerio.android.sdk.model;

public class CLBillList {

    /**
     * Boxed Long: the no-arg constructor leaves it null, and getAmount then returns 0.
     */
    private Long amount;
    /**
     * May be null; getAmountExtra returns it as is, so callers that unbox it must check for null
     * first.
     */
    private Integer amountExtra;
    private String merchantTxid;
    private String description;
    private String currencyCode;
    private String productPicture;
    private String billID;
    /**
     * Null until setBillStatus is called; neither constructor sets it.
     */
    private BillStatus billStatus;
    /**
     * Stored as given; no format is checked for the date, time or time zone strings.
     */
    private String createdDate;
    private String clientTransactionTimeZone;
    private String createdTime;

    public CLBillList() {
    }

    /**
     * Sets only the transaction id, amount and currency; a bill built here with amount 0 reports 0
     * from getAmount, the same as a bill whose amount was never set.
     */
    public CLBillList(String merchantTxid, long amount, String currencyCode) {
        this.merchantTxid = merchantTxid;
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    /**
     * Takes a primitive, so once set the amount cannot go back to null.
     */
    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getAmount() {
        return amount == null ? 0L : amount;
    }

    public void setAmountExtra(Integer amountExtra) {
        this.amountExtra = amountExtra;
    }

    public Integer getAmountExtra() {
        return amountExtra;
    }

    public void setMerchantTxid(String merchantTxid) {
        this.merchantTxid = merchantTxid;
    }

    public String getMerchantTxid() {
        return merchantTxid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setProductPicture(String productPicture) {
        this.productPicture = productPicture;
    }

    public String getProductPicture() {
        return productPicture;
    }

    public void setBillID(String billID) {
        this.billID = billID;
    }

    public String getBillID() {
        return billID;
    }

    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getClientTransactionTimeZone() {
        return clientTransactionTimeZone;
    }

    public void setClientTransactionTimeZone(String clientTransactionTimeZone) {
        this.clientTransactionTimeZone = clientTransactionTimeZone;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public String toString() {
        // Prints the raw boxed amount, so an unset amount shows as null here while getAmount
        // returns 0.
        return "CLBillList{" +
                "amount=" + amount +
                ", amountExtra=" + amountExtra +
                ", merchantTxid='" + merchantTxid + '\'' +
                ", description='" + description + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", productPicture='" + productPicture + '\'' +
                ", billID='" + billID + '\'' +
                ", billStatus=" + billStatus +
                ", createdDate='" + createdDate +
                ", clientTransactionTimeZone='" + clientTransactionTimeZone +
                ", createdTime='" + createdTime + '\'' +
                '}';
    }

    /**
     * Declaration order fixes ordinal(): CREATED 0, PAID 1, FAILED 2, REMOVED 3; reordering the
     * constants changes those values.
     */
    public enum BillStatus {
        CREATED,
        PAID,
        FAILED,
        REMOVED
    }
}
