/*
 * Carries the details of one payment request as a mutable bean: the amount as text, the
 * description, verification and security choices, reader and bank settings, customer contacts and
 * merchant references. Parcel lets it cross Android component boundaries. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, because a Parcel is read back
 * by position, not by name. Enum fields travel as ordinals, with -1 standing for null, and nested
 * objects go through writeParcelable and readParcelable. clone returns a shallow copy.
 */
package com.prirerio.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.payment.location.LocationModel;

public class CLPayment implements Parcelable, Cloneable {
    private CLVerificationMode verificationMode;
    private String description;
    /**
     * The amount is kept as a String, so no numeric format or scale is checked here. It is written
     * to and read from the Parcel unchanged.
     */
    private String amount;
    private CLReaderCompanion readerCompanion;
    private CLBankSetting bankSetting;
    private TransactionType transactionType;
    private CLTransactionNameEnum transactionNameEnum;
    /**
     * Backs both getImage/setImage and getItemImage/setItemImage, so either pair reads and writes
     * this one field.
     */
    private String image;
    private LocationModel locationModel;
    private String clientTimeZone;
    private String email;
    private String phoneNo;
    private String merchantTransactionID;
    private String billID;
    private JSONServiceDTO.SECURITY_TYPE securityType;
    private CLTransferDetail transferDetail;
    private CLCardProcessingMode cardProcessingMode;
    private String customerMobilePhone;

    /**
     * Leaves every field null. Callers fill in only what the transaction needs, and the Parcel
     * methods accept nulls for all of them.
     */
    public CLPayment() {
    }

    public JSONServiceDTO.SECURITY_TYPE getSecurityType() {
        return securityType;
    }

    public void setSecurityType(JSONServiceDTO.SECURITY_TYPE securityType) {
        this.securityType = securityType;
    }

    public CLVerificationMode getVerificationMode() {
        return verificationMode;
    }

    public void setVerificationMode(CLVerificationMode verificationMode) {
        this.verificationMode = verificationMode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public CLReaderCompanion getReaderCompanion() {
        return readerCompanion;
    }

    public void setReaderCompanion(CLReaderCompanion readerCompanion) {
        this.readerCompanion = readerCompanion;
    }

    public CLBankSetting getBankSetting() {
        return bankSetting;
    }

    public void setBankSetting(CLBankSetting bankSetting) {
        this.bankSetting = bankSetting;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public CLTransactionNameEnum getTransactionNameEnum() {
        return transactionNameEnum;
    }

    public void setTransactionNameEnum(CLTransactionNameEnum transactionNameEnum) {
        this.transactionNameEnum = transactionNameEnum;
    }

    /**
     * Same as {@link #setImage(String)}.
     *
     * @param image
     */
    public void setItemImage(String image) {
        this.image = image;
    }

    /**
     * @return same as {@link #getImage()}.
     */
    public String getItemImage() {
        return image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public LocationModel getLocationModel() {
        return locationModel;
    }

    public void setLocationModel(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    public void setClientTimeZone(String clientTimeZone) {
        this.clientTimeZone = clientTimeZone;
    }

    public String getClientTimeZone() {
        return clientTimeZone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) { this.email = email; }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getMerchantTransactionID() {
        return merchantTransactionID;
    }

    public void setMerchantTransactionID(String merchantTransactionID) {
        this.merchantTransactionID = merchantTransactionID;
    }

    public String getBillID() {
        return billID;
    }

    public void setBillID(String billID) {
        this.billID = billID;
    }

    public CLTransferDetail getTransferDetail() {
        return transferDetail;
    }

    public void setTransferDetail(CLTransferDetail transferDetail) {
        this.transferDetail = transferDetail;
    }

    public void setCardProcessingMode(CLCardProcessingMode cardProcessingMode) {
        this.cardProcessingMode = cardProcessingMode;
    }

    public CLCardProcessingMode getCardProcessingMode() {
        return cardProcessingMode;
    }

    public String getCustomerMobilePhone() {
        return customerMobilePhone;
    }

    public void setCustomerMobilePhone(String customerMobilePhone) {
        this.customerMobilePhone = customerMobilePhone;
    }

    /**
     * Object.clone copies field references. The clone therefore shares readerCompanion,
     * bankSetting, locationModel and transferDetail with the source, and a change to one of those
     * objects shows in both. Strings and enums are immutable and need no copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no special contents are reported.
        return 0;
    }

    /**
     * Enum values are written as their ordinal, or -1 for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: a null verificationMode writes -1, and a mode at ordinal 2 writes 2. Reordering
        // the constants of CLVerificationMode changes what an already written ordinal decodes to.
        dest.writeInt(this.verificationMode == null ? -1 : this.verificationMode.ordinal());
        dest.writeString(this.description);
        dest.writeString(this.amount);
        // Parcel records the class name with each nested Parcelable and writes a null marker for a
        // null reference, which reads back as null.
        dest.writeParcelable(this.readerCompanion, flags);
        dest.writeParcelable(this.bankSetting, flags);
        dest.writeInt(this.transactionType == null ? -1 : this.transactionType.ordinal());
        dest.writeInt(this.transactionNameEnum == null ? -1 : this.transactionNameEnum.ordinal());
        dest.writeString(this.image);
        dest.writeParcelable(this.locationModel, flags);
        dest.writeString(this.clientTimeZone);
        dest.writeString(this.email);
        dest.writeString(this.phoneNo);
        dest.writeString(this.merchantTransactionID);
        dest.writeString(this.billID);
        // Written after billID and before transferDetail. The Parcel constructor reads it from
        // that same slot.
        dest.writeInt(securityType == null ? -1 : securityType.ordinal());
        dest.writeParcelable(this.transferDetail, flags);
        dest.writeInt(this.cardProcessingMode == null ? -1 : this.cardProcessingMode.ordinal());
        dest.writeString(this.customerMobilePhone);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A new field must be inserted at
     * the same position in both methods, or every later field is read from the wrong offset.
     */
    protected CLPayment(Parcel in) {
        int tmpVerificationMode = in.readInt();
        // -1 maps back to null. Any other int indexes values(), so an ordinal outside the current
        // enum range throws ArrayIndexOutOfBoundsException.
        this.verificationMode = tmpVerificationMode == -1 ? null : CLVerificationMode.values()[tmpVerificationMode];
        this.description = in.readString();
        this.amount = in.readString();
        // Passing the expected type's class loader lets Parcel instantiate the nested object from
        // its recorded class name.
        this.readerCompanion = in.readParcelable(CLReaderCompanion.class.getClassLoader());
        this.bankSetting = in.readParcelable(CLBankSetting.class.getClassLoader());
        int tmpTransactionType = in.readInt();
        this.transactionType = tmpTransactionType == -1 ? null : TransactionType.values()[tmpTransactionType];
        int tmpTransactionNameEnum = in.readInt();
        this.transactionNameEnum = tmpTransactionNameEnum == -1 ? null : CLTransactionNameEnum.values()[tmpTransactionNameEnum];
        this.image = in.readString();
        this.locationModel = in.readParcelable(LocationModel.class.getClassLoader());
        this.clientTimeZone = in.readString();
        this.email = in.readString();
        this.phoneNo = in.readString();
        this.merchantTransactionID = in.readString();
        this.billID = in.readString();

        int tmpSecurityType = in.readInt();
        this.securityType = tmpSecurityType == -1 ? null : JSONServiceDTO.SECURITY_TYPE.values()[tmpSecurityType];

        this.transferDetail = in.readParcelable(CLTransferDetail.class.getClassLoader());
        int tmpCardProcessingMode = in.readInt();
        this.cardProcessingMode = tmpCardProcessingMode == -1 ? null : CLCardProcessingMode.values()[tmpCardProcessingMode];
        this.customerMobilePhone = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild CLPayment instances from a Parcel.
     * newArray supplies typed arrays.
     */
    public static final Creator<CLPayment> CREATOR = new Creator<CLPayment>() {
        @Override
        public CLPayment createFromParcel(Parcel source) {
            return new CLPayment(source);
        }

        @Override
        public CLPayment[] newArray(int size) {
            return new CLPayment[size];
        }
    };
}
