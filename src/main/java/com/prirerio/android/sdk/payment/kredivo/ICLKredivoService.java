/*
 * Declares callbacks for Kredivo results, with one success and one error method each for QR
 * creation, status checks and printing. Every error arrives as a CLErrorResponse.
 */
package com.prirerio.android.sdk.payment.kredivo;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.payment.CLKredivoResponse;

public interface ICLKredivoService {

    void onKredivoSuccess(CLKredivoResponse kredivoResponse);

    void onKredivoError(CLErrorResponse errorResponse);

    void onCheckKredivoStatusSuccess(CLKredivoResponse checkKredivoResponse);

    void onCheckKredivoStatusError(CLErrorResponse errorResponse);

    /**
     * Success for printing receives the printer companion used.
     */
    void onPrintingSuccess(CLPrinterCompanion printerCompanion);

    void onPrintingError(CLErrorResponse errorResponse);

}
