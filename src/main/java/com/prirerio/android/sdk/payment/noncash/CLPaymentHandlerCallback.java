/*
 * Callbacks a payment handler uses to tell its initiator about events: reader and printer linking,
 * payment result or error, card removal, debit-transfer confirmation, and requests or timeouts for
 * signatures. Success events carry the companion or CLPaymentResponse, and failures carry a
 * CLErrorResponse.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.payment.CLPaymentResponse;

/**
 * This is a requestHandler interface that call the initiator
 * and notify them regarding what events are occur.
 *
 */
public interface CLPaymentHandlerCallback {

    void onReaderSuccess(CLReaderCompanion device);

    void onReaderError(CLErrorResponse errorResponse);

    void onPaymentSuccess(CLPaymentResponse paymentResponse);

    /**
     * The card number is passed along with the error.
     */
    void onPaymentError(CLErrorResponse errorResponse, String cardNo);

    /**
     * The reader serial number is passed as an int.
     */
    void onProvideSignatureRequest(CLPaymentResponse paymentResponse, int readerSerialNo);

    void onProvideSignatureTimeout(CLErrorResponse errorResponse);

    void onPaymentTimeout(CLErrorResponse errorResponse);

    void onRemoveCard(String cardNo);

    void onCardRemoved(String exceptionMsg);

    void onConfirmDebitTransfer(CLPaymentResponse paymentResponse);

    void onPrinterSuccess(CLPrinterCompanion printer);

    void onPrinterError(CLErrorResponse errorResponse);

}
