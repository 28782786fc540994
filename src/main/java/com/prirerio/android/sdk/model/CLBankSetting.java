/*
 * Holds a bank's ids, name, currency, address, country, code and logo references as a mutable
 * Parcelable bean, so it can be passed between Android components. Fields are set through the
 * nine-argument constructor or the setters. writeToParcel and the Parcel constructor copy all
 * eleven fields in one fixed order.
 */
package com.prirerio.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CLBankSetting implements Parcelable {
    private String bankTID;
    private String bankMID;
    private String bankName;
    private String currency;
    private String address;
    private String country;
    private String bankLogo;
    private String bankLogoForPrint;
    /**
     * An int, unlike the String bankLogo; it defaults to 0 and is set only by setbLogo or the
     * Parcel constructor.
     */
    private int bLogo;
    /**
     * Taken by no constructor that takes values; null until setbLForPrint or the Parcel
     * constructor sets it.
     */
    private String bLForPrint;
    private String bankCode;

    public CLBankSetting() {
    }

    /**
     * Sets nine of the eleven fields, so bLogo stays 0 and bLForPrint stays null; a setting built
     * here and parcelled reads back with the same 0 and null.
     */
    public CLBankSetting(String bankTID, String bankMID, String bankName, String currency, String address, String country, String bankLogo, String bankLogoForPrint, String bankCode) {
        this.bankTID = bankTID;
        this.bankMID = bankMID;
        this.bankName = bankName;
        this.currency = currency;
        this.address = address;
        this.country = country;
        this.bankLogo = bankLogo;
        this.bankLogoForPrint = bankLogoForPrint;
        this.bankCode = bankCode;
    }

    public String getBankTID() {
        return bankTID;
    }

    public void setBankTID(String bankTID) {
        this.bankTID = bankTID;
    }

    public String getBankMID() {
        return bankMID;
    }

    public void setBankMID(String bankMID) {
        this.bankMID = bankMID;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getBankLogoForPrint() {
        return bankLogoForPrint;
    }

    public void setBankLogoForPrint(String bankLogoForPrint) {
        this.bankLogoForPrint = bankLogoForPrint;
    }

    public int getbLogo() {
        return bLogo;
    }

    public void setbLogo(int bLogo) {
        this.bLogo = bLogo;
    }

    public String getbLForPrint() {
        return bLForPrint;
    }

    public void setbLForPrint(String bLForPrint) {
        this.bLForPrint = bLForPrint;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    @Override
    public String toString() {
        // Lists all eleven fields; a null string is printed as null inside the quotes.
        return "CLBankSetting{" +
                "bankTID='" + bankTID + '\'' +
                ", bankMID='" + bankMID + '\'' +
                ", bankName='" + bankName + '\'' +
                ", currency='" + currency + '\'' +
                ", address='" + address + '\'' +
                ", country='" + country + '\'' +
                ", bankLogo='" + bankLogo + '\'' +
                ", bankLogoForPrint='" + bankLogoForPrint + '\'' +
                ", bLogo=" + bLogo +
                ", bLForPrint='" + bLForPrint + '\'' +
                ", bankCode='" + bankCode + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0, since the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in CLBankSetting(Parcel) exactly; a new field has to go
        // at the same position in both, or every later value shifts into the wrong field.
        dest.writeString(this.bankTID);
        dest.writeString(this.bankMID);
        dest.writeString(this.bankName);
        dest.writeString(this.currency);
        dest.writeString(this.address);
        dest.writeString(this.country);
        dest.writeString(this.bankLogo);
        dest.writeString(this.bankLogoForPrint);
        // The only int in the sequence, written between the two logo strings; reading it as a
        // string would misalign everything after it.
        dest.writeInt(this.bLogo);
        dest.writeString(this.bLForPrint);
        dest.writeString(this.bankCode);
    }

    /**
     * Reads in the order written; Parcel strings may be null, so a null field comes back as null.
     */
    protected CLBankSetting(Parcel in) {
        this.bankTID = in.readString();
        this.bankMID = in.readString();
        this.bankName = in.readString();
        this.currency = in.readString();
        this.address = in.readString();
        this.country = in.readString();
        this.bankLogo = in.readString();
        this.bankLogoForPrint = in.readString();
        this.bLogo = in.readInt();
        this.bLForPrint = in.readString();
        this.bankCode = in.readString();
    }

    /**
     * Android rebuilds instances through this field; newArray returns an array of nulls.
     */
    public static final Creator<CLBankSetting> CREATOR = new Creator<CLBankSetting>() {
        @Override
        public CLBankSetting createFromParcel(Parcel source) {
            return new CLBankSetting(source);
        }

        @Override
        public CLBankSetting[] newArray(int size) {
            return new CLBankSetting[size];
        }
    };
}
