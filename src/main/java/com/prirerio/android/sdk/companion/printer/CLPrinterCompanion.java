package com.prirerio.android.sdk.companion.printer;

import android.os.Parcel;

import com.prirerio.android.sdk.companion.CLCompanion;

/**
 * The printer the SDK prints on; handed to the caller with the outcome of a print job.
 */
public class CLPrinterCompanion extends CLCompanion {

    private CLPrinterTypeEnum printerTypeEnum;

    public CLPrinterCompanion() {
    }

    /**
     * Reads the base fields, then the printer type as writeToParcel wrote it.
     */
    protected CLPrinterCompanion(Parcel in) {
        super(in);
        int tmpPrinterTypeEnum = in.readInt();
        printerTypeEnum = tmpPrinterTypeEnum == -1 ? null : CLPrinterTypeEnum.values()[tmpPrinterTypeEnum];
    }

    public static final Creator<CLPrinterCompanion> CREATOR = new Creator<CLPrinterCompanion>() {
        @Override
        public CLPrinterCompanion createFromParcel(Parcel in) {
            return new CLPrinterCompanion(in);
        }

        @Override
        public CLPrinterCompanion[] newArray(int size) {
            return new CLPrinterCompanion[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The ordinal, or -1 when no type is set.
        dest.writeInt(printerTypeEnum == null ? -1 : printerTypeEnum.ordinal());
    }

    public CLPrinterTypeEnum getCLPrinterTypeEnum() {
        return printerTypeEnum;
    }

    public void setCLPrinterTypeEnum(CLPrinterTypeEnum printerTypeEnum) {
        this.printerTypeEnum = printerTypeEnum;
    }
}
