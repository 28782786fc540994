/*
 * Result of a companion check that carries an optional CLCompanion and can pass between Android
 * components as a Parcelable.
 */
package com.prirerio.android.sdk.checkcompanion;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLResponse;
import com.prirerio.android.sdk.companion.CLCompanion;

public class CLCompanionResponse extends CLResponse implements Parcelable {

    private CLCompanion companion;

    public CLCompanion getCompanion() {
        return companion;
    }

    public void setCompanion(CLCompanion companion) {
        this.companion = companion;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the companion is written, so the success flag, status and message set through
        // CLResponse do not survive parcelling; the Parcel constructor must read fields in this
        // same order.
        dest.writeParcelable(this.companion, flags);
    }

    public CLCompanionResponse() {

    }

    protected CLCompanionResponse(Parcel in) {
        this.companion = in.readParcelable(CLCompanion.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable to rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<CLCompanionResponse> CREATOR = new Parcelable.Creator<CLCompanionResponse>() {
        @Override
        public CLCompanionResponse createFromParcel(Parcel source) {
            return new CLCompanionResponse(source);
        }

        @Override
        public CLCompanionResponse[] newArray(int size) {
            return new CLCompanionResponse[size];
        }
    };
}
