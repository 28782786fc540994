/*
 * Mutable holder for one payment transaction record: card and terminal data, amounts, approval
 * references, merchant and receipt text, loyalty details and void information. Every field is a
 * String except paymentType and responseCode. Each field has a plain getter and setter that store
 * or return the value unchanged. Nothing is validated, parsed or derived, and all fields start
 * null except approvedCurrencyCode, which starts as IDR. When the record passes through the Gson
 * from JSONFactory, responseCode is written as a code-and-message object and read back by matching
 * its code.
 */
package com.prirerio.android.sdk.bean;

public class JSONTransaction {

    /**
     * AIDICC and RREFNo keep their upper-case spelling in the getter and setter names. Gson, which
     * uses field names by default, writes these exact names as JSON keys.
     */
    private String AIDICC;
    /**
     * Amounts are kept as text exactly as received. This class does no parsing, rounding or
     * currency conversion, so any arithmetic must parse the string first.
     */
    private String amountAuthorized;
    private String applicationLabel;
    private String approvalCode;
    /**
     * batchNo, traceNo and invoiceNumber are independent strings; nothing checks their length or
     * that they are numeric.
     */
    private String batchNo;
    private String cardHolderName;
    /**
     * cardType and applicationLabel are free text with no link to paymentType.
     */
    private String cardType;
    private String invoiceNumber;
    /**
     * Stored as given; this class does not mask or truncate the number itself.
     */
    private String maskedPAN;
    private String RREFNo;
    private String traceNo;
    private String transactionCert;
    /**
     * Date and time are separate strings with no enforced format, and clientTransactionTimeZone is
     * kept apart from both. Combining them into an instant is up to the caller.
     */
    private String transactionDate;
    /**
     * The accessors are spelled getTransactionId and setTransactionId, but Gson reads the field,
     * so the JSON key stays transactionID. The same holds for merchantTransactionID and
     * appBankRefID.
     */
    private String transactionID;
    private String merchantTransactionID;
    /**
     * transactionStatus is a free string and is not derived from responseCode or the voided
     * fields.
     */
    private String transactionStatus;
    private String transactionTime;
    /**
     * walkinMID is a separate field from mid below; setting one does not touch the other.
     */
    private String walkinMID;
    /**
     * Kept as an opaque string, with no decoding or length check here.
     */
    private String terminalVerificationResults;
    private String prirerioAppID;
    /**
     * The only field with an initial value. A Gson read with no approvedCurrencyCode key keeps
     * IDR, because the no-argument constructor runs the initializer first.
     */
    private String approvedCurrencyCode = "IDR";

    private TransactionType paymentType;
    private String acquirerBankName;

    /**
     * Typed as Status rather than String, so under JSONFactory it serializes as an object with
     * code and message. On reading, a code with no match in StatusMapper leaves it null.
     */
    private Status responseCode;
    /**
     * hostResponseCode is a plain string kept alongside responseCode; the two are not
     * cross-checked.
     */
    private String hostResponseCode;
    /**
     * Lower-case tid and mid are distinct from the MID and TID fields of JSONApplication, so their
     * JSON keys differ in case.
     */
    private String tid;
    private String mid;
    private String merchantName;
    /**
     * Address lines and city are separate fields, and toString prints them in this order.
     */
    private String address1;
    private String address2;
    private String city;
    /**
     * applicationCryptogram and transactionCert are held as opaque text and never decoded or
     * verified here.
     */
    private String applicationCryptogram;
    private String footerReceiptMerchant;
    private String footerReceiptBank;
    private String clientTransactionTimeZone;
    /**
     * The app-prefixed fields from appBankName to appStatus are independent strings.
     * appDiscountAmount and appPointRedeemed are text like amountAuthorized and are not summed or
     * checked against it.
     */
    private String appBankName;
    private String appBankCode;
    private String appBankRefID;
    private String appLoyaltyName;
    private String appLoyaltyType;
    private String appDiscountAmount;
    private String appPointRedeemed;
    private String appStatus;
    /**
     * activePeriod and paymentUrl are plain strings with no format or validity check.
     */
    private String activePeriod;
    private String paymentUrl;
    /**
     * The voided fields stay null until set, and nothing here ties them to transactionStatus.
     */
    private String voidedDate;
    private String voidedTime;
    private String voidedBy;
    private String productName;


    /**
     * Gson uses a no-argument constructor when one is present, so field initializers such as the
     * IDR default run on deserialized instances.
     */
    public JSONTransaction() {
    }

    public String getAIDICC() {
        return AIDICC;
    }

    public void setAIDICC(String AIDICC) {
        this.AIDICC = AIDICC;
    }

    public String getAmountAuthorized() {
        return amountAuthorized;
    }

    public void setAmountAuthorized(String amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getRREFNo() {
        return RREFNo;
    }

    public void setRREFNo(String RREFNo) {
        this.RREFNo = RREFNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransactionCert() {
        return transactionCert;
    }

    public void setTransactionCert(String transactionCert) {
        this.transactionCert = transactionCert;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionId() {
        return transactionID;
    }

    /**
     * Writes transactionID. Because the field's capitalization differs from the accessor names,
     * renaming the field changes the JSON key even though these methods keep their names.
     */
    public void setTransactionId(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionID;
    }

    public void setMerchantTransactionId(String merchantTransactionID) {
        this.merchantTransactionID = merchantTransactionID;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getWalkinMID() {
        return walkinMID;
    }

    public void setWalkinMID(String walkinMID) {
        this.walkinMID = walkinMID;
    }

    public String getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public String getPrirerioAppID() {
        return prirerioAppID;
    }

    public void setPrirerioAppID(String prirerioAppID) {
        this.prirerioAppID = prirerioAppID;
    }

    /**
     * Returns IDR until replaced; setting null makes it return null.
     */
    public String getApprovedCurrencyCode() {
        return approvedCurrencyCode;
    }

    public void setApprovedCurrencyCode(String approvedCurrencyCode) {
        this.approvedCurrencyCode = approvedCurrencyCode;
    }

    public TransactionType getPaymentType() {
        return paymentType;
    }

    /**
     * Stores the given TransactionType reference, null allowed.
     */
    public void setPaymentType(TransactionType paymentType) {
        this.paymentType = paymentType;
    }

    public String getAcquirerBankName() {
        return acquirerBankName;
    }

    public void setAcquirerBankName(String acquirerBankName) {
        this.acquirerBankName = acquirerBankName;
    }

    public Status getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Status responseCode) {
        this.responseCode = responseCode;
    }

    public String getHostResponseCode() {
        return hostResponseCode;
    }

    public void setHostResponseCode(String hostResponseCode) {
        this.hostResponseCode = hostResponseCode;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getApplicationCryptogram() {
        return applicationCryptogram;
    }

    public void setApplicationCryptogram(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public String getFooterReceiptMerchant() {
        return footerReceiptMerchant;
    }

    public void setFooterReceiptMerchant(String footerReceiptMerchant) {
        this.footerReceiptMerchant = footerReceiptMerchant;
    }

    public String getFooterReceiptBank() {
        return footerReceiptBank;
    }

    public void setFooterReceiptBank(String footerReceiptBank) {
        this.footerReceiptBank = footerReceiptBank;
    }

    public String getClientTransactionTimeZone() {
        return clientTransactionTimeZone;
    }

    public void setClientTransactionTimeZone(String clientTransactionTimeZone) {
        this.clientTransactionTimeZone = clientTransactionTimeZone;
    }

    public String getAppBankName() {
        return appBankName;
    }

    public void setAppBankName(String appBankName) {
        this.appBankName = appBankName;
    }

    public String getAppBankCode() {
        return appBankCode;
    }

    public void setAppBankCode(String appBankCode) {
        this.appBankCode = appBankCode;
    }

    public String getAppBankRefId() {
        return appBankRefID;
    }

    public void setAppBankRefId(String appBankRefID) {
        this.appBankRefID = appBankRefID;
    }

    public String getAppLoyaltyName() {
        return appLoyaltyName;
    }

    public void setAppLoyaltyName(String appLoyaltyName) {
        this.appLoyaltyName = appLoyaltyName;
    }

    public String getAppLoyaltyType() {
        return appLoyaltyType;
    }

    public void setAppLoyaltyType(String appLoyaltyType) {
        this.appLoyaltyType = appLoyaltyType;
    }

    public String getAppDiscountAmount() {
        return appDiscountAmount;
    }

    public void setAppDiscountAmount(String appDiscountAmount) {
        this.appDiscountAmount = appDiscountAmount;
    }

    public String getAppPointRedeemed() {
        return appPointRedeemed;
    }

    public void setAppPointRedeemed(String appPointRedeemed) {
        this.appPointRedeemed = appPointRedeemed;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getActivePeriod() {
        return activePeriod;
    }

    public void setActivePeriod(String activePeriod) {
        this.activePeriod = activePeriod;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public String getVoidedDate() {
        return voidedDate;
    }

    public void setVoidedDate(String voidedDate) {
        this.voidedDate = voidedDate;
    }

    public String getVoidedTime() {
        return voidedTime;
    }

    public void setVoidedTime(String voidedTime) {
        this.voidedTime = voidedTime;
    }

    public String getVoidedBy() {
        return voidedBy;
    }

    /**
     * voidedBy is set independently of voidedDate and voidedTime; setting one leaves the other two
     * as they were.
     */
    public void setVoidedBy(String voidedBy) {
        this.voidedBy = voidedBy;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public String toString() {
        // Prints all fields in declaration order. Strings are quoted, paymentType and responseCode
        // use their own toString, and nulls appear as the text null.
        return "JSONTransaction{" +
                "AIDICC='" + AIDICC + '\'' +
                ", amountAuthorized='" + amountAuthorized + '\'' +
                ", applicationLabel='" + applicationLabel + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", batchNo='" + batchNo + '\'' +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", cardType='" + cardType + '\'' +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", maskedPAN='" + maskedPAN + '\'' +
                ", RREFNo='" + RREFNo + '\'' +
                ", traceNo='" + traceNo + '\'' +
                ", transactionCert='" + transactionCert + '\'' +
                ", transactionDate='" + transactionDate + '\'' +
                ", transactionID='" + transactionID + '\'' +
                ", merchantTransactionID='" + merchantTransactionID + '\'' +
                ", transactionStatus='" + transactionStatus + '\'' +
                ", transactionTime='" + transactionTime + '\'' +
                ", walkinMID='" + walkinMID + '\'' +
                ", terminalVerificationResults='" + terminalVerificationResults + '\'' +
                ", prirerioAppID='" + prirerioAppID + '\'' +
                ", approvedCurrencyCode='" + approvedCurrencyCode + '\'' +
                ", paymentType=" + paymentType +
                ", acquirerBankName='" + acquirerBankName + '\'' +
                ", responseCode=" + responseCode +
                ", hostResponseCode='" + hostResponseCode + '\'' +
                ", tid='" + tid + '\'' +
                ", mid='" + mid + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", city='" + city + '\'' +
                ", applicationCryptogram='" + applicationCryptogram + '\'' +
                ", footerReceiptMerchant='" + footerReceiptMerchant + '\'' +
                ", footerReceiptBank='" + footerReceiptBank + '\'' +
                ", clientTransactionTimeZone='" + clientTransactionTimeZone + '\'' +
                ", appBankName='" + appBankName + '\'' +
                ", appBankCode='" + appBankCode + '\'' +
                ", appBankRefID='" + appBankRefID + '\'' +
                ", appLoyaltyName='" + appLoyaltyName + '\'' +
                ", appLoyaltyType='" + appLoyaltyType + '\'' +
                ", appDiscountAmount='" + appDiscountAmount + '\'' +
                ", appPointRedeemed='" + appPointRedeemed + '\'' +
                ", appStatus='" + appStatus + '\'' +
                ", activePeriod='" + activePeriod + '\'' +
                ", paymentUrl='" + paymentUrl + '\'' +
                ", voidedDate='" + voidedDate + '\'' +
                ", voidedTime='" + voidedTime + '\'' +
                ", voidedBy='" + voidedBy + '\'' +
                ", productName='" + productName + '\'' +
                '}';
    }
}
