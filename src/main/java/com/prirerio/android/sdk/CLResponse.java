/*
 * Generic service result holding a message, a success flag and an HTTP status code. It is
 * Parcelable so it can pass between Android components. writeToParcel and the Parcel constructor
 * must keep the same field order: message, success byte, status.
 */
package com.prirerio.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Response GeneralResponse for each services.
 *
 */
public class CLResponse implements Parcelable {
    private String message;
    private boolean isSuccess;
    /**
     * Reads as 0 until setHttpStatusCode is called.
     */
    private int httpStatusCode;

    /**
     * @param httpStatusCode
     */
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return HTTP status code.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Determine response is successful or not.
     *
     * @return true if success, otherwise false.
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        // The flag is stored as one byte, 1 for true and 0 for false. Reading treats any non-zero
        // byte as true.
        dest.writeByte(this.isSuccess ? (byte) 1 : (byte) 0);
        dest.writeInt(this.httpStatusCode);
    }

    public CLResponse() {
    }

    /**
     * Reads in the same order writeToParcel wrote, so a reordering in one method must be mirrored
     * in the other.
     */
    protected CLResponse(Parcel in) {
        this.message = in.readString();
        this.isSuccess = in.readByte() != 0;
        this.httpStatusCode = in.readInt();
    }

    /**
     * Android uses this static field to rebuild responses from a Parcel.
     */
    public static final Parcelable.Creator<CLResponse> CREATOR = new Parcelable.Creator<CLResponse>() {
        @Override
        public CLResponse createFromParcel(Parcel source) {
            return new CLResponse(source);
        }

        @Override
        public CLResponse[] newArray(int size) {
            return new CLResponse[size];
        }
    };
}
