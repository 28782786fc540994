/*
 * Printer response with no fields of its own: the parcel constructor and writeToParcel do nothing,
 * so parcelling yields a fresh empty instance.
 */
package com.prirerio.android.sdk.companion.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLResponse;

public class CLPrinterResponse extends CLResponse implements Parcelable {
    protected CLPrinterResponse(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel; it calls the
     * constructor, which reads nothing.
     */
    public static final Parcelable.Creator<CLPrinterResponse> CREATOR = new Parcelable.Creator<CLPrinterResponse>() {
        @Override
        public CLPrinterResponse createFromParcel(Parcel source) {
            return new CLPrinterResponse(source);
        }

        @Override
        public CLPrinterResponse[] newArray(int size) {
            return new CLPrinterResponse[size];
        }
    };

    public CLPrinterResponse() {
    }
}
