/*
 * Collects every result a payment session can report, grouped by job. These are the card flow with
 * its signature and card-removal prompts, the reader and printer connections, and cash. Each QR or
 * e-wallet payment has a start and a status check, and one of them also has a cancel. Success
 * methods carry the job's own response type, and errors carry a CLErrorResponse; onPaymentError
 * adds a tag string.
 */
package com.prirerio.android.sdk.payment.noncash;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;

/**
 * Results of the jobs started through CLPaymentHandler, given to the caller that passed itself to
 * doStartPayment: card steps, reader and printer state, cash, and each QR or e-wallet payment.
 */
public interface ICLPaymentService {
    /**
     * Asks for a debit card to be inserted or swiped, while onSwipeDebitCard asks only for a
     * swipe.
     */
    void onInsertOrSwipeDebitCard(CLPaymentResponse paymentResponse);

    void onSwipeDebitCard(CLPaymentResponse paymentResponse);

    void onPaymentSuccess(CLPaymentResponse paymentResponse);

    void onPaymentError(CLErrorResponse errorResponse, String tag);

    void onPaymentTimeout(CLErrorResponse errorResponse);

    /**
     * Hands over the transfer detail for the caller to answer through
     * doConfirmDebitTransferPayment.
     */
    void onPaymentDebitTransferRequestConfirmation(CLTransferDetail transferDetail);

    /**
     * The caller answers through doProceedSignature; signatureLength comes with the request.
     */
    void onProvideSignatureRequest(CLPaymentResponse paymentResponse, int signatureLength);

    void onProvideSignatureError(CLErrorResponse errorResponse);

    void onSignatureTimeout(CLErrorResponse errorResponse);

    /**
     * onRemoveCard asks for the card to be taken out, and onCardRemoved reports that it is out;
     * both carry the text to show.
     */
    void onRemoveCard(String message);

    void onCardRemoved(String message);

    /**
     * Gives the linked reader companion once the reader connection succeeds.
     */
    void onReaderSuccess(CLReaderCompanion readerCompanion);

    void onReaderError(CLErrorResponse errorResponse);

    void onPrinterSuccess(CLPrinterCompanion printerCompanion);

    void onPrinterError(CLErrorResponse errorResponse);

    void onCashPaymentSuccess(CLPaymentResponse paymentResponse);

    void onCashPaymentError(CLErrorResponse errorResponse);

    void onTCashQRSuccess(CLTCashQRResponse tCashQRResponse);

    void onTCashQRError(CLErrorResponse errorResponse);

    void onCheckTCashQRStatusSuccess(CLTCashQRResponse tCashQRResponse);

    void onCheckTCashQRStatusError(CLErrorResponse errorResponse);

    void onDimoSuccess(CLDimoResponse dimoResponse);

    void onDimoError(CLErrorResponse errorResponse);

    void onCheckDimoStatusSuccess(CLDimoResponse dimoResponse);

    void onCheckDimoStatusError(CLErrorResponse errorResponse);

    void onCancelDimoSuccess(CLDimoResponse dimoResponse);

    void onCancelDimoError(CLErrorResponse errorResponse);

    void onMandiriPaySuccess(CLMandiriPayResponse mandiriPayResponse);

    void onMandiriPayError(CLErrorResponse errorResponse);

    void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse mandiriPayResponse);

    void onCheckMandiriPayStatusError(CLErrorResponse errorResponse);

    void onKredivoSuccess(CLKredivoResponse kredivoResponse);

    void onKredivoError(CLErrorResponse errorResponse);

    void onCheckKredivoStatusSuccess(CLKredivoResponse kredivoResponse);

    void onCheckKredivoStatusError(CLErrorResponse errorResponse);

    void onGoPaySuccess(CLGoPayQRResponse goPayQRResponse);

    void onGoPayError(CLErrorResponse errorResponse);

    void onCheckGoPayStatusSuccess(CLGoPayQRResponse goPayQRResponse);

    void onCheckGoPayStatusError(CLErrorResponse errorResponse);
}
