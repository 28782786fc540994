/*
 * Result object for a change-password request that holds only what CLResponse holds and is
 * Parcelable without writing any fields of its own.
 */
package com.prirerio.android.sdk.managepassword;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLResponse;

public class CLManagePasswordResponse extends CLResponse implements Parcelable {

    public CLManagePasswordResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so values set through CLResponse setters, such as success or message, are
     * not in the parcel; a copy read back starts from the CLResponse no-argument constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    protected CLManagePasswordResponse(Parcel in) {

    }

    /**
     * Android rebuilds instances through this field; newArray gives an array of nulls.
     */
    public static final Parcelable.Creator<CLManagePasswordResponse> CREATOR = new Parcelable.Creator<CLManagePasswordResponse>() {
        @Override
        public CLManagePasswordResponse createFromParcel(Parcel source) {
            return new CLManagePasswordResponse(source);
        }

        @Override
        public CLManagePasswordResponse[] newArray(int size) {
            return new CLManagePasswordResponse[size];
        }
    };

}
