/*
 * Holds a paired device's state and lets it pass between Android components as a Parcelable.
 * CLPrinterCompanion calls this Parcel constructor and this writeToParcel first, then reads and
 * writes its own printer type after them. Because subclass fields follow the base fields, the base
 * order must stay fixed.
 */
package com.prirerio.android.sdk.companion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A paired device the SDK talks to (reader or printer): its name, Bluetooth address, whether it is
 * connected and the last message it reported.
 */
public class CLCompanion implements Parcelable {

    /**
     * Name and address start as empty strings, not null. message starts as null.
     */
    protected String companionName = "";
    protected String btAddress = "";
    protected boolean connected;
    protected boolean hybrid;
    protected String message;

    public CLCompanion() {
    }

    /**
     * Reads in the order writeToParcel writes: name, address, connected, hybrid, message. A
     * subclass's own fields come after these.
     */
    protected CLCompanion(Parcel in) {
        companionName = in.readString();
        btAddress = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        connected = in.readByte() != 0;
        hybrid = in.readByte() != 0;
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companionName);
        dest.writeString(btAddress);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeByte((byte) (hybrid ? 1 : 0));
        dest.writeString(message);
    }

    public String getCompanionName() {
        return companionName;
    }

    public void setCompanionName(String companionName) {
        this.companionName = companionName;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public void setBtAddress(String btAddress) {
        this.btAddress = btAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public void setHybrid(boolean hybrid) {
        this.hybrid = hybrid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
