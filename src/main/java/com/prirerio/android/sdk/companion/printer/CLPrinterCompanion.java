package com.prirerio.android.sdk.companion.printer;

import com.prirerio.android.sdk.companion.CLCompanion;

/**
 * The printer the SDK prints on; handed to the caller with the outcome of a print job.
 */
public class CLPrinterCompanion extends CLCompanion {

    private CLPrinterTypeEnum printerTypeEnum;

    public CLPrinterTypeEnum getCLPrinterTypeEnum() {
        return printerTypeEnum;
    }

    public void setCLPrinterTypeEnum(CLPrinterTypeEnum printerTypeEnum) {
        this.printerTypeEnum = printerTypeEnum;
    }
}
