package com.prirerio.android.sdk.printing;

import android.content.Context;
import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;

/**
 * Prints for the e-wallet handlers. No printer controller is joined to it yet (card printing, S8),
 * so every job ends in onPrintingError with NO_PRINTER_PAIRED.
 */
public class CLPrinterHandler implements ICLPrintingHandler {

    private Context context;
    private ICLPrinterService printerService;

    public CLPrinterHandler(Context context) {
        this.context = context;
    }

    @Override
    public void doInitPrinterConnection(ICLPrinterService printerService) {
        this.printerService = printerService;
    }

    @Override
    public void doPrint(CLPaymentResponse paymentResponse) {
        onNoPrinter();
    }

    @Override
    public void doPrintQR(Bitmap bitmap) {
        onNoPrinter();
    }

    private void onNoPrinter() {
        if (printerService != null) {
            printerService.onPrintingError(new CLErrorResponse(CLErrorStatus.NO_PRINTER_PAIRED.getCode(),
                    context.getString(CLErrorStatus.getErrorMessageByCode(CLErrorStatus.NO_PRINTER_PAIRED.getCode()))));
        }
    }
}
