/*
 * A plain bean of four merchant strings that can be passed between Android components as a
 * Parcelable. A Parcel carries no field names, so writeToParcel and the Parcel constructor must
 * handle the fields in the same order: name, first address line, second address line, city.
 * Android rebuilds the object through CREATOR.
 */
package com.prirerio.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The merchant a payment was made at, as printed on receipts: name, two address lines and city.
 */
public class CLMerchant implements Parcelable {
    private String name;
    private String addressFirst;
    private String addressSecond;
    private String city;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressFirst() {
        return addressFirst;
    }

    public void setAddressFirst(String addressFirst) {
        this.addressFirst = addressFirst;
    }

    public String getAddressSecond() {
        return addressSecond;
    }

    public void setAddressSecond(String addressSecond) {
        this.addressSecond = addressSecond;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format. A field that is added or moved here must be added or
        // moved at the same place in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.addressFirst);
        dest.writeString(this.addressSecond);
        dest.writeString(this.city);
    }

    public CLMerchant() {
    }

    /**
     * Only CREATOR calls this constructor, and it reads in the order writeToParcel wrote. A null
     * field comes back as null, because writeString and readString both carry null.
     */
    protected CLMerchant(Parcel in) {
        this.name = in.readString();
        this.addressFirst = in.readString();
        this.addressSecond = in.readString();
        this.city = in.readString();
    }

    public static final Parcelable.Creator<CLMerchant> CREATOR = new Parcelable.Creator<CLMerchant>() {
        @Override
        public CLMerchant createFromParcel(Parcel source) {
            return new CLMerchant(source);
        }

        @Override
        public CLMerchant[] newArray(int size) {
            return new CLMerchant[size];
        }
    };
}
