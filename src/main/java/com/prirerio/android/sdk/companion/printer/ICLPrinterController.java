/*
 * The operations a printer implementation provides. The methods come in pairs:
 * doRegisterPrinterReceiver with doUnregisterPrinterReceiver, and doInitPrinterConnection with
 * doClosePrinterConnection. Each receipt kind has its own method that takes the whole
 * CLPaymentResponse.
 */
package com.prirerio.android.sdk.companion.printer;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

import java.util.ArrayList;

/**
 * A printer the SDK can print receipts on: a SimplyPrint printer or the printer of a hybrid reader.
 */
public interface ICLPrinterController {
    void doRegisterPrinterReceiver(ICLPrinterConnection printerConnection);
    void doInitPrinterConnection(CLPrinterCompanion printerCompanion);
    void doPrintCash(CLPaymentResponse response);
    void doPrintNonCash(CLPaymentResponse response);
    void doPrintNonCashWithSign(CLPaymentResponse response);
    void doPrintBtpnDebitTransfer(CLPaymentResponse response);
    void doPrintOvo(CLPaymentResponse response);
    void doPrintDimo(CLPaymentResponse response);
    void doPrintGoPay(CLPaymentResponse response);
    void doPrintKredivo(CLPaymentResponse response);
    /**
     * Prints caller-supplied lines that are not tied to a payment response.
     */
    void doPrintFreeText(ArrayList<CLPrintObject> printObjects);
    void doPrintBarcode(Bitmap bitmap);
    void doClosePrinterConnection();
    void doUnregisterPrinterReceiver();
}
