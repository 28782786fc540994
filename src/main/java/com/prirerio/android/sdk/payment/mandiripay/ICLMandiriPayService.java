/*
 * Declares success and error callbacks for the Mandiri Pay invoice and status requests and for
 * printing. The first four have the same names and parameter types as the methods
 * CLMandiriPayPresenter calls on its callback.
 */
package com.prirerio.android.sdk.payment.mandiripay;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;

public interface ICLMandiriPayService {

    void onMandiriPaySuccess(CLMandiriPayResponse response);

    void onMandiriPayError(CLErrorResponse error);

    void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse response);

    void onCheckMandiriPayStatusError(CLErrorResponse response);

    void onPrintingSuccess(CLPrinterCompanion printerCompanion);

    void onPrintingError(CLErrorResponse error);
}
