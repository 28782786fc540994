package com.prirerio.android.sdk.printing;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * Prints a payment's receipt or a QR image on the SDK's printer; results go to the service given
 * to doInitPrinterConnection.
 */
public interface ICLPrintingHandler {

    void doInitPrinterConnection(ICLPrinterService printerService);

    void doPrint(CLPaymentResponse paymentResponse);

    void doPrintQR(Bitmap bitmap);
}
