/*
 * Result of a download, carrying the decoded Bitmap and made Parcelable so it can travel through
 * Android bundles and intents.
 */
package com.prirerio.android.sdk.imagehandler;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.CLResponse;

public class CLDownloadImageResponse extends CLResponse implements Parcelable {

    private Bitmap photo;

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the photo is written, and nothing inherited from CLResponse is, so the message set
        // by the download task is lost once the object is parcelled.
        dest.writeParcelable(photo, flags);
    }

    public CLDownloadImageResponse() {
    }

    protected CLDownloadImageResponse(Parcel in) {
        // Reads back the single field written by writeToParcel.
        this.photo = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Parcelable.Creator<CLDownloadImageResponse> CREATOR = new Parcelable.Creator<CLDownloadImageResponse>() {
        @Override
        public CLDownloadImageResponse createFromParcel(Parcel source) {
            return new CLDownloadImageResponse(source);
        }

        @Override
        public CLDownloadImageResponse[] newArray(int size) {
            return new CLDownloadImageResponse[size];
        }
    };
}
