/*
 * Holds one card reader's serial number and device type on top of the shared companion fields, and
 * carries them across Android parcels. The parcel constructor and writeToParcel must keep the same
 * order: superclass fields, then the serial number, then the type as an int.
 */
package com.prirerio.android.sdk.companion.reader;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirerio.android.sdk.companion.CLCompanion;
import com.prirerio.android.sdk.model.CLDeviceTypeEnum;

public class CLReaderCompanion extends CLCompanion implements Parcelable{

    /**
     * Starts as the empty string, so the serial alone does not stop isReaderCompanionEmpty from
     * returning true until a serial is set.
     */
    private String serialNumber = "";
    private CLDeviceTypeEnum deviceTypeEnum;

    public CLReaderCompanion(){

    }

    /**
     * Reads in exactly the order writeToParcel writes. A value of -1 restores a null type, and any
     * other value is taken as an ordinal. Reordering the enum constants therefore changes what an
     * older parcel decodes to: a stored 1 always becomes values()[1].
     */
    protected CLReaderCompanion(Parcel in) {
        super(in);
        serialNumber = in.readString();
        int tmpDeviceTypeEnum = in.readInt();
        deviceTypeEnum = tmpDeviceTypeEnum == -1 ? null : CLDeviceTypeEnum.values()[tmpDeviceTypeEnum];
    }

    public static final Creator<CLReaderCompanion> CREATOR = new Creator<CLReaderCompanion>() {
        @Override
        public CLReaderCompanion createFromParcel(Parcel in) {
            return new CLReaderCompanion(in);
        }

        @Override
        public CLReaderCompanion[] newArray(int size) {
            return new CLReaderCompanion[size];
        }
    };

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public CLDeviceTypeEnum getDeviceTypeEnum() {
        return deviceTypeEnum;
    }

    public void setDeviceTypeEnum(CLDeviceTypeEnum deviceTypeEnum) {
        this.deviceTypeEnum = deviceTypeEnum;
    }

    /**
     * True only when the inherited name and Bluetooth address and the serial are all empty strings
     * and no device type is set.
     */
    public boolean isReaderCompanionEmpty(){
        return (companionName.equals("") || companionName.length() == 0)
                && (btAddress.equals("") || btAddress.length() == 0)
                && (serialNumber.equals("") || serialNumber.length() == 0)
                && deviceTypeEnum == null;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(serialNumber);
        // A null type is written as -1, the sentinel the parcel constructor checks for.
        dest.writeInt(deviceTypeEnum == null ? -1 : deviceTypeEnum.ordinal());
    }

    @Override
    public String toString() {
        return "CLReaderCompanion{" +
                "serialNumber='" + serialNumber + '\'' +
                ", deviceTypeEnum=" + deviceTypeEnum +
                '}';
    }
}
