/*
 * Holds the outcome of one payment as a flat, mutable set of card, receipt, host-reply, void, app
 * and customer fields, each read and written through a plain getter and setter. The only derived
 * value is isSignatureRequired, which reads transactionStatus, signature and verificationMode
 * together. To pass the object between Android components, writeToParcel writes every field
 * declared here in one fixed order, and the protected Parcel constructor reads them back in that
 * same order. CREATOR calls that constructor. Enums travel as ordinals with -1 for null, booleans
 * as single bytes, and the nullable Integer and Long through writeValue; fields inherited from the
 * superclass are not part of this parcel format.
 */
package com.prirerio.android.sdk.payment;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLMerchant;
import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.bean.ApprovalStatus;
import com.prirerio.android.sdk.bean.CLReceiptHeaderLogo;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;

/**
 * Implements Parcelable for transfer between components and Cloneable so the inherited clone can
 * copy it. The parcel methods below neither write nor read any CLResponse fields, so on the
 * receiving side those hold whatever the superclass no-arg constructor, implicitly called by the
 * Parcel constructor, sets.
 */
public class CLPaymentResponse extends CLResponse implements Parcelable, Cloneable {
    /**
     * Field order here mirrors the write order in writeToParcel and the read order in the Parcel
     * constructor. A new field must be added at the same position in both methods, or every value
     * after it is read into the wrong field.
     */
    private String							batchNo;
    private String							amount;
    private String							cardNo;
    private String							refNo;
    private String							bankName;
    private String							hpNo;
    /**
     * Written with writeParcelable and read with the CLMerchant class loader, so it may be null
     * and its own layout is decided by CLMerchant.
     */
    private CLMerchant						merchant;
    private String							transDate;
    private String							transTime;
    private String							invoiceNo;
    private String							transDesc;
    private String							transactionId;
    private String							footerReceiptMerchant;
    private String							clientTransactionTimeZone;
    /**
     * Stored in the parcel as its ordinal, so reordering or inserting TransactionType constants
     * changes what an already written parcel decodes to.
     */
    private TransactionType					transactionType;
    private String							userName;
    private String							merchantTransactionId;
    private String							responseCode;
    private String							aid;
    private String							tid;
    private String							approvalCode;
    private String							traceNo;
    private String							cardHolderName;
    private String							mid;
    private String							cardType;
    private String							applicationLabel;
    private String							approvedCurrencyCode;
    /**
     * Boxed so that no status (null) is distinct from every code. isSignatureRequired compares it
     * against ApprovalStatus codes and treats null as not requiring a signature.
     */
    private Integer							transactionStatus;
    private String							AIDICC;
    private String							terminalVerificationResults;
    private String							applicationCryptogram;
    private String							footerReceiptBank;
    private CLBankSetting					bankSetting;
    /**
     * Compared by enum identity in isSignatureRequired. Only SIGNATURE, together with a settled
     * status and no captured bitmap, makes that method's second case true.
     */
    private CLVerificationMode				verificationMode;
    /**
     * A null signature matters: with a settled status and SIGNATURE mode it makes
     * isSignatureRequired return true, and setting a bitmap turns that case off.
     */
    private Bitmap							signature;
    private Bitmap							itemImage;
    /**
     * Boxed Long so that an absent id survives parceling as null; it is written and read with
     * writeValue and readValue.
     */
    private Long							transactionRequestId;
    private String							maskedPAN;
    private String							appStatus;
    private String							qrCodeContent;
    /**
     * Also parceled as an ordinal with -1 for null, so the CLTransactionNameEnum constant order is
     * part of the format.
     */
    private CLTransactionNameEnum		    transactionNameEnum;
    private String							emailAddress;
    /**
     * This and the other boolean fields each take one byte in the parcel, 1 for true and 0 for
     * false.
     */
    private boolean							emailAddressChecked;
    private boolean							HPChecked;
    private boolean							hideLocation;
    private String							errorCode;
    private String							errorMessage;
    private String							hostResponseCode;
    private String							hostErrorMessage;
    private String							voidedDate;
    private String							voidedTime;
    private String							voidedBy;
    private String							appBankRefId;
    private String							appBankName;
    private String							appBankCode;
    private String							appDiscountAmount;
    private String							appLoyaltyName;
    private String							appLoyaltyType;
    /**
     * A field separate from invoiceNo. Nothing here copies one into the other, so setting one
     * leaves the other unchanged, and each has its own parcel slot.
     */
    private String							invoiceNumber;
    private boolean							showRememberInput;
    private boolean							rememberMobileNo;
    private boolean							rememberEmail;
    private CLTransferDetail				transferDetail;
    private String							customerMobilePhone;
    /**
     * Enum parceled by ordinal with -1 for null, like the other enum fields.
     */
    private CLReceiptHeaderLogo 			receiptHeaderLogo;
    private Bitmap							merchantLogo;
    private String 							installmentName;

    /**
     * Leaves every field declared here null or false for callers to fill through the setters. On a
     * fresh instance isSignatureRequired returns false because transactionStatus is null.
     */
    public CLPaymentResponse() {
    }


    /**
     * Returns true in two cases: the status code equals PENDING_SIGNATURE; or the status code
     * equals SETTLED while no signature bitmap is held and the verification mode is SIGNATURE.
     * Example: status SETTLED, signature null, mode SIGNATURE gives true. The same values with a
     * bitmap set, or with any other mode, give false. A null status always gives false.
     */
    public boolean isSignatureRequired() {
        // The null test comes first, so the && short-circuits and the code comparison is reached
        // only with a non-null status.
        boolean isPendingSignature = transactionStatus != null && transactionStatus == ApprovalStatus.PENDING_SIGNATURE.getCode();
        // The second case depends on three fields at once. A call to setTransactionStatus,
        // setSignature or setVerificationMode can each flip the result.
        boolean isSettledNoSignatureRequired = transactionStatus != null && transactionStatus == ApprovalStatus.SETTLED.getCode() && signature == null && verificationMode == CLVerificationMode.SIGNATURE;
        return isPendingSignature || isSettledNoSignatureRequired;
    }


    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * The amount is kept as text exactly as set; nothing here parses, validates or formats it.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getHpNo() {
        return hpNo;
    }

    public void setHpNo(String hpNo) {
        this.hpNo = hpNo;
    }

    public CLMerchant getMerchant() {
        return merchant;
    }

    public void setMerchant(CLMerchant merchant) {
        this.merchant = merchant;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    /**
     * Reads invoiceNo only; invoiceNumber is a different field with its own accessors.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getTransDesc() {
        return transDesc;
    }

    public void setTransDesc(String transDesc) {
        this.transDesc = transDesc;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getFooterReceiptMerchant() {
        return footerReceiptMerchant;
    }

    public void setFooterReceiptMerchant(String footerReceiptMerchant) {
        this.footerReceiptMerchant = footerReceiptMerchant;
    }

    public String getClientTransactionTimeZone() {
        return clientTransactionTimeZone;
    }

    public void setClientTransactionTimeZone(String clientTransactionTimeZone) {
        this.clientTransactionTimeZone = clientTransactionTimeZone;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMerchantTransactionId() {
        return merchantTransactionId;
    }

    public void setMerchantTransactionId(String merchantTransactionId) {
        this.merchantTransactionId = merchantTransactionId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getApprovedCurrencyCode() {
        return approvedCurrencyCode;
    }

    public void setApprovedCurrencyCode(String approvedCurrencyCode) {
        this.approvedCurrencyCode = approvedCurrencyCode;
    }

    /**
     * May return null, both before a status is set and after a parcel carried none. Unboxing it to
     * int without a check throws NullPointerException.
     */
    public Integer getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(Integer transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    /**
     * AIDICC is held apart from aid; the two have separate getters, setters and parcel slots.
     */
    public String getAIDICC() {
        return AIDICC;
    }

    public void setAIDICC(String AIDICC) {
        this.AIDICC = AIDICC;
    }

    public String getTerminalVerificationResults() {
        return terminalVerificationResults;
    }

    public void setTerminalVerificationResults(String terminalVerificationResults) {
        this.terminalVerificationResults = terminalVerificationResults;
    }

    public String getApplicationCryptogram() {
        return applicationCryptogram;
    }

    public void setApplicationCryptogram(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public String getFooterReceiptBank() {
        return footerReceiptBank;
    }

    public void setFooterReceiptBank(String footerReceiptBank) {
        this.footerReceiptBank = footerReceiptBank;
    }

    public CLBankSetting getBankSetting() {
        return bankSetting;
    }

    public void setBankSetting(CLBankSetting bankSetting) {
        this.bankSetting = bankSetting;
    }

    public CLVerificationMode getVerificationMode() {
        return verificationMode;
    }

    /**
     * Changing the mode can change isSignatureRequired for a settled transaction that has no
     * signature bitmap.
     */
    public void setVerificationMode(CLVerificationMode verificationMode) {
        this.verificationMode = verificationMode;
    }

    /**
     * Returns the held Bitmap reference itself, or null when none has been captured.
     */
    public Bitmap getSignature() {
        return signature;
    }

    public void setSignature(Bitmap signature) {
        this.signature = signature;
    }

    public Bitmap getItemImage() {
        return itemImage;
    }

    public void setItemImage(Bitmap itemImage) {
        this.itemImage = itemImage;
    }

    public Long getTransactionRequestId() {
        return transactionRequestId;
    }

    public void setTransactionRequestId(Long transactionRequestId) {
        this.transactionRequestId = transactionRequestId;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public String getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public CLTransactionNameEnum getTransactionNameEnum() {
        return transactionNameEnum;
    }

    public void setTransactionNameEnum(CLTransactionNameEnum transactionNameEnum) {
        this.transactionNameEnum = transactionNameEnum;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isEmailAddressChecked() {
        return emailAddressChecked;
    }

    public void setEmailAddressChecked(boolean emailAddressChecked) {
        this.emailAddressChecked = emailAddressChecked;
    }

    public boolean isHPChecked() {
        return HPChecked;
    }

    public void setHPChecked(boolean HPChecked) {
        this.HPChecked = HPChecked;
    }

    public boolean isHideLocation() {
        return hideLocation;
    }

    public void setHideLocation(boolean hideLocation) {
        this.hideLocation = hideLocation;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getHostResponseCode() {
        return hostResponseCode;
    }

    public void setHostResponseCode(String hostResponseCode) {
        this.hostResponseCode = hostResponseCode;
    }

    public String getHostErrorMessage() {
        return hostErrorMessage;
    }

    public void setHostErrorMessage(String hostErrorMessage) {
        this.hostErrorMessage = hostErrorMessage;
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

    public void setVoidedBy(String voidedBy) {
        this.voidedBy = voidedBy;
    }

    public String getAppBankRefId() {
        return appBankRefId;
    }

    public void setAppBankRefId(String appBankRefId) {
        this.appBankRefId = appBankRefId;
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

    public String getAppDiscountAmount() {
        return appDiscountAmount;
    }

    public void setAppDiscountAmount(String appDiscountAmount) {
        this.appDiscountAmount = appDiscountAmount;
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

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public boolean isShowRememberInput() {
        return showRememberInput;
    }

    public void setShowRememberInput(boolean showRememberInput) {
        this.showRememberInput = showRememberInput;
    }

    public boolean isRememberMobileNo() {
        return rememberMobileNo;
    }

    public void setRememberMobileNo(boolean rememberMobileNo) {
        this.rememberMobileNo = rememberMobileNo;
    }

    public boolean isRememberEmail() {
        return rememberEmail;
    }

    public void setRememberEmail(boolean rememberEmail) {
        this.rememberEmail = rememberEmail;
    }

    public CLTransferDetail getTransferDetail() {
        return transferDetail;
    }

    public void setTransferDetail(CLTransferDetail transferDetail) {
        this.transferDetail = transferDetail;
    }

    public String getCustomerMobilePhone() {
        return customerMobilePhone;
    }

    public void setCustomerMobilePhone(String customerMobilePhone) {
        this.customerMobilePhone = customerMobilePhone;
    }

    public CLReceiptHeaderLogo getReceiptHeaderLogo() {
        return receiptHeaderLogo;
    }
    public void setReceiptHeaderLogo(CLReceiptHeaderLogo receiptHeaderLogo) {
        this.receiptHeaderLogo = receiptHeaderLogo;
    }

    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }

    public void setMerchantLogo(Bitmap merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public String getInstallmentName() {
        return installmentName;
    }

    public void setInstallmentName(String installmentName) {
        this.installmentName = installmentName;
    }

    /**
     * Delegates to the superclass clone and returns Object, so callers must cast to
     * CLPaymentResponse. Because this class implements Cloneable, a call that reaches Object.clone
     * does not throw. In that case reference fields such as merchant, bankSetting, transferDetail
     * and the Bitmaps are shared between the copy and the original, not duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the same static CREATOR instance, for callers that reach it through a method instead
     * of the field.
     */
    public static Parcelable.Creator<CLPaymentResponse> getCREATOR() {
        return CREATOR;
    }

    /**
     * Returns 0, declaring no special contents flags for this object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in declaration order, and the Parcel constructor must read the same sequence
     * of types, because a Parcel carries no field names. Swapping two adjacent writeString calls
     * would silently swap those two values on the other side. Swapping a writeString with a
     * writeInt would misalign every read after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.batchNo);
        dest.writeString(this.amount);
        dest.writeString(this.cardNo);
        dest.writeString(this.refNo);
        dest.writeString(this.bankName);
        dest.writeString(this.hpNo);
        // writeParcelable accepts null and records it, so a missing merchant reads back as null.
        dest.writeParcelable(this.merchant, flags);
        dest.writeString(this.transDate);
        dest.writeString(this.transTime);
        dest.writeString(this.invoiceNo);
        dest.writeString(this.transDesc);
        dest.writeString(this.transactionId);
        dest.writeString(this.footerReceiptMerchant);
        dest.writeString(this.clientTransactionTimeZone);
        // Encodes the enum as its ordinal with -1 for null. A null transactionType writes -1 and
        // reads back as null; the third constant writes 2 and reads back as values()[2].
        dest.writeInt(this.transactionType == null ? -1 : this.transactionType.ordinal());
        dest.writeString(this.userName);
        dest.writeString(this.merchantTransactionId);
        dest.writeString(this.responseCode);
        dest.writeString(this.aid);
        dest.writeString(this.tid);
        dest.writeString(this.approvalCode);
        dest.writeString(this.traceNo);
        dest.writeString(this.cardHolderName);
        dest.writeString(this.mid);
        dest.writeString(this.cardType);
        dest.writeString(this.applicationLabel);
        dest.writeString(this.approvedCurrencyCode);
        // writeValue tags the value with its type, so a null Integer comes back as null instead of
        // being forced to a number.
        dest.writeValue(this.transactionStatus);
        dest.writeString(this.AIDICC);
        dest.writeString(this.terminalVerificationResults);
        dest.writeString(this.applicationCryptogram);
        dest.writeString(this.footerReceiptBank);
        dest.writeParcelable(this.bankSetting, flags);
        dest.writeInt(this.verificationMode == null ? -1 : this.verificationMode.ordinal());
        // The signature, the item image and, further down, the merchant logo are Bitmaps written
        // through writeParcelable; a null is recorded and read back as null.
        dest.writeParcelable(this.signature, flags);
        dest.writeParcelable(this.itemImage, flags);
        dest.writeValue(this.transactionRequestId);
        dest.writeString(this.maskedPAN);
        dest.writeString(this.appStatus);
        dest.writeString(this.qrCodeContent);
        dest.writeInt(this.transactionNameEnum == null ? -1 : this.transactionNameEnum.ordinal());
        dest.writeString(this.emailAddress);
        // Each boolean becomes a single byte, 1 for true and 0 for false.
        dest.writeByte(this.emailAddressChecked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.HPChecked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hideLocation ? (byte) 1 : (byte) 0);
        dest.writeString(this.errorCode);
        dest.writeString(this.errorMessage);
        dest.writeString(this.hostResponseCode);
        dest.writeString(this.hostErrorMessage);
        dest.writeString(this.voidedDate);
        dest.writeString(this.voidedTime);
        dest.writeString(this.voidedBy);
        dest.writeString(this.appBankRefId);
        dest.writeString(this.appBankName);
        dest.writeString(this.appBankCode);
        dest.writeString(this.appDiscountAmount);
        dest.writeString(this.appLoyaltyName);
        dest.writeString(this.appLoyaltyType);
        dest.writeString(this.invoiceNumber);
        dest.writeByte(this.showRememberInput ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rememberMobileNo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.rememberEmail ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.transferDetail, flags);
        dest.writeString(this.customerMobilePhone);
        // Uses the same ordinal-or-minus-one scheme as the other enums, with the ternary written
        // the other way round.
        dest.writeInt(this.receiptHeaderLogo != null ? this.receiptHeaderLogo.ordinal() : -1);
        dest.writeParcelable(this.merchantLogo, flags);
        dest.writeString(this.installmentName);
    }

    /**
     * Reads every field in exactly the writeToParcel order, and CREATOR calls it to rebuild the
     * object. Being protected, it lets subclasses chain to it.
     */
    protected CLPaymentResponse(Parcel in) {
        this.batchNo = in.readString();
        this.amount = in.readString();
        this.cardNo = in.readString();
        this.refNo = in.readString();
        this.bankName = in.readString();
        this.hpNo = in.readString();
        // Each nested Parcelable is read with its own class's loader so that its Creator can be
        // found.
        this.merchant = in.readParcelable(CLMerchant.class.getClassLoader());
        this.transDate = in.readString();
        this.transTime = in.readString();
        this.invoiceNo = in.readString();
        this.transDesc = in.readString();
        this.transactionId = in.readString();
        this.footerReceiptMerchant = in.readString();
        this.clientTransactionTimeZone = in.readString();
        int tmpTransactionType = in.readInt();
        // Maps the ordinal back through values(), and -1 becomes null. If the reading side's enum
        // has fewer constants than the ordinal written, the index throws
        // ArrayIndexOutOfBoundsException.
        this.transactionType = tmpTransactionType == -1 ? null : TransactionType.values()[tmpTransactionType];
        this.userName = in.readString();
        this.merchantTransactionId = in.readString();
        this.responseCode = in.readString();
        this.aid = in.readString();
        this.tid = in.readString();
        this.approvalCode = in.readString();
        this.traceNo = in.readString();
        this.cardHolderName = in.readString();
        this.mid = in.readString();
        this.cardType = in.readString();
        this.applicationLabel = in.readString();
        this.approvedCurrencyCode = in.readString();
        // readValue returns Object, so the cast restores the Integer; a null written by writeValue
        // comes back as null.
        this.transactionStatus = (Integer) in.readValue(Integer.class.getClassLoader());
        this.AIDICC = in.readString();
        this.terminalVerificationResults = in.readString();
        this.applicationCryptogram = in.readString();
        this.footerReceiptBank = in.readString();
        this.bankSetting = in.readParcelable(CLBankSetting.class.getClassLoader());
        int tmpVerificationMode = in.readInt();
        // A -1 here gives a null mode, and after transfer the settled-without-signature case of
        // isSignatureRequired cannot be true.
        this.verificationMode = tmpVerificationMode == -1 ? null : CLVerificationMode.values()[tmpVerificationMode];
        this.signature = in.readParcelable(Bitmap.class.getClassLoader());
        this.itemImage = in.readParcelable(Bitmap.class.getClassLoader());
        // Restores the boxed Long the same way, keeping null as null.
        this.transactionRequestId = (Long) in.readValue(Long.class.getClassLoader());
        this.maskedPAN = in.readString();
        this.appStatus = in.readString();
        this.qrCodeContent = in.readString();
        int tmpTransactionNameEnum = in.readInt();
        this.transactionNameEnum = tmpTransactionNameEnum == -1 ? null : CLTransactionNameEnum.values()[tmpTransactionNameEnum];
        this.emailAddress = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 that was written.
        this.emailAddressChecked = in.readByte() != 0;
        this.HPChecked = in.readByte() != 0;
        this.hideLocation = in.readByte() != 0;
        this.errorCode = in.readString();
        this.errorMessage = in.readString();
        this.hostResponseCode = in.readString();
        this.hostErrorMessage = in.readString();
        this.voidedDate = in.readString();
        this.voidedTime = in.readString();
        this.voidedBy = in.readString();
        this.appBankRefId = in.readString();
        this.appBankName = in.readString();
        this.appBankCode = in.readString();
        this.appDiscountAmount = in.readString();
        this.appLoyaltyName = in.readString();
        this.appLoyaltyType = in.readString();
        this.invoiceNumber = in.readString();
        this.showRememberInput = in.readByte() != 0;
        this.rememberMobileNo = in.readByte() != 0;
        this.rememberEmail = in.readByte() != 0;
        this.transferDetail = in.readParcelable(CLTransferDetail.class.getClassLoader());
        this.customerMobilePhone = in.readString();
        int tmpReceiptHeaderLogo = in.readInt();
        // Decodes the receipt header logo ordinal, with -1 giving null.
        this.receiptHeaderLogo = tmpReceiptHeaderLogo == -1 ? null : CLReceiptHeaderLogo.values()[tmpReceiptHeaderLogo];
        this.merchantLogo = in.readParcelable(Bitmap.class.getClassLoader());
        // The last read matches the last write. Both methods must end at the same field, or
        // trailing values are lost or misread.
        this.installmentName = in.readString();

    }

    /**
     * Android looks up this static field by name. createFromParcel delegates to the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CLPaymentResponse> CREATOR = new Parcelable.Creator<CLPaymentResponse>() {
        @Override
        public CLPaymentResponse createFromParcel(Parcel source) {
            return new CLPaymentResponse(source);
        }

        @Override
        public CLPaymentResponse[] newArray(int size) {
            // Returns an array of the requested size with every slot null, for the caller to fill.
            return new CLPaymentResponse[size];
        }
    };

    @Override
    public String toString() {
        // Builds one line that lists every field declared here in declaration order. String fields
        // are quoted and a null prints as the word null. Enums, nested objects and Bitmaps appear
        // through their own toString. Superclass fields are not included.
        return "CLPaymentResponse{" +
                "batchNo='" + batchNo + '\'' +
                ", amount='" + amount + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", refNo='" + refNo + '\'' +
                ", bankName='" + bankName + '\'' +
                ", hpNo='" + hpNo + '\'' +
                ", merchant=" + merchant +
                ", transDate='" + transDate + '\'' +
                ", transTime='" + transTime + '\'' +
                ", invoiceNo='" + invoiceNo + '\'' +
                ", transDesc='" + transDesc + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", footerReceiptMerchant='" + footerReceiptMerchant + '\'' +
                ", clientTransactionTimeZone='" + clientTransactionTimeZone + '\'' +
                ", transactionType=" + transactionType +
                ", userName='" + userName + '\'' +
                ", merchantTransactionId='" + merchantTransactionId + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", aid='" + aid + '\'' +
                ", tid='" + tid + '\'' +
                ", approvalCode='" + approvalCode + '\'' +
                ", traceNo='" + traceNo + '\'' +
                ", cardHolderName='" + cardHolderName + '\'' +
                ", mid='" + mid + '\'' +
                ", cardType='" + cardType + '\'' +
                ", applicationLabel='" + applicationLabel + '\'' +
                ", approvedCurrencyCode='" + approvedCurrencyCode + '\'' +
                ", transactionStatus=" + transactionStatus +
                ", AIDICC='" + AIDICC + '\'' +
                ", terminalVerificationResults='" + terminalVerificationResults + '\'' +
                ", applicationCryptogram='" + applicationCryptogram + '\'' +
                ", footerReceiptBank='" + footerReceiptBank + '\'' +
                ", bankSetting=" + bankSetting +
                ", verificationMode=" + verificationMode +
                ", signature=" + signature +
                ", itemImage=" + itemImage +
                ", transactionRequestId=" + transactionRequestId +
                ", maskedPAN='" + maskedPAN + '\'' +
                ", appStatus='" + appStatus + '\'' +
                ", qrCodeContent='" + qrCodeContent + '\'' +
                ", transactionNameEnum=" + transactionNameEnum +
                ", emailAddress='" + emailAddress + '\'' +
                ", emailAddressChecked=" + emailAddressChecked +
                ", HPChecked=" + HPChecked +
                ", hideLocation=" + hideLocation +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", hostResponseCode='" + hostResponseCode + '\'' +
                ", hostErrorMessage='" + hostErrorMessage + '\'' +
                ", voidedDate='" + voidedDate + '\'' +
                ", voidedTime='" + voidedTime + '\'' +
                ", voidedBy='" + voidedBy + '\'' +
                ", appBankRefId='" + appBankRefId + '\'' +
                ", appBankName='" + appBankName + '\'' +
                ", appBankCode='" + appBankCode + '\'' +
                ", appDiscountAmount='" + appDiscountAmount + '\'' +
                ", appLoyaltyName='" + appLoyaltyName + '\'' +
                ", appLoyaltyType='" + appLoyaltyType + '\'' +
                ", invoiceNumber='" + invoiceNumber + '\'' +
                ", showRememberInput=" + showRememberInput +
                ", rememberMobileNo=" + rememberMobileNo +
                ", rememberEmail=" + rememberEmail +
                ", transferDetail=" + transferDetail +
                ", customerMobilePhone='" + customerMobilePhone + '\'' +
                ", receiptHeaderLogo=" + receiptHeaderLogo +
                ", merchantLogo=" + merchantLogo +
                ", installmentName='" + installmentName + '\'' +
                '}';
    }
}
