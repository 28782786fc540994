/*
 * Splits the handler's work into three parts: connection setup and teardown for reader and
 * printer, the non-cash card flow with its debit transfer and signature steps, and printing.
 * Connection results go to the CLPaymentHandlerCallback passed to the init methods. The close and
 * unregister calls take the companion to release.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

import java.util.ArrayList;

/**
 * What CLPaymentHandler asks of its presenter: the reader and printer connections, the card
 * flow and its signature and transfer steps, and printing.
 */
interface ICLPaymentPresenter {
    void doInitReaderConnection(CLPaymentHandlerCallback paymentCallback, CLReaderCompanion readerCompanion);

    void doInitPrinterConnection(CLPaymentHandlerCallback paymentCallback);

    void doStartNonCash(CLReaderCompanion readerCompanion, CLPayment clPayment);

    /**
     * Takes the response of the started payment; doCancelDebitTransfer abandons the same step.
     */
    void doStartDebitTransfer(CLPaymentResponse paymentResponse);

    void doCancelDebitTransfer();

    void doProceedSignature(String signature);

    void doCheckReaderCompanion();

    void doCheckPrinterCompanion();

    void doCloseReaderConnection(CLReaderCompanion readerCompanion);

    void doClosePrinterConnection(CLPrinterCompanion printerCompanion);

    void doPrint(CLPaymentResponse paymentResponse);

    void doPrintFreeText(ArrayList<CLPrintObject> printObjects);

    void doUnregisterReceiver(CLReaderCompanion readerCompanion);

    void doUnregisterPrinterReceiver();
}
