package com.prirerio.android.sdk.printing;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;

/**
 * Outcome of a print job: the printer it went to, or the error.
 */
public interface ICLPrinterService {

    void onPrintingSuccess(CLPrinterCompanion printerCompanion);

    void onPrintingError(CLErrorResponse errorResponse);
}
