/*
 * Declares outcome callbacks in success and error pairs. Three pairs, for creating, checking and
 * cancelling an invoice, match the calls the presenter makes on its callback. A fourth pair covers
 * printing and hands over the printer companion on success.
 */
package com.prirerio.android.sdk.payment.dimo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.payment.CLDimoResponse;

public interface ICLDimoService {
    void onDimoSuccess(CLDimoResponse response);
    void onDimoError(CLErrorResponse errorResponse);
    void onCheckDimoStatusSuccess(CLDimoResponse response);
    void onCheckDimoStatusError(CLErrorResponse errorResponse);
    void onCancelDimoSuccess(CLDimoResponse response);
    void onCancelDimoError(CLErrorResponse errorResponse);
    void onPrintingSuccess(CLPrinterCompanion printerCompanion);
    void onPrintingError(CLErrorResponse response);
}
