/*
 * Maps every login, payment, companion-check, reader and printer listener method of the SDK onto
 * one abstract answer(name, value) call, passing the method's own name as a string and its main
 * argument as the value. A subclass implements answer to record what arrived, so its tests assert
 * on the name instead of overriding each listener method themselves.
 */
package com.zalririx.iposlite;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.checkcompanion.CLCompanionResponse;
import com.prirerio.android.sdk.checkcompanion.ICLCheckCompanionService;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.login.CLLoginResponse;
import com.prirerio.android.sdk.login.ICLLoginService;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;
import com.prirerio.android.sdk.payment.noncash.ICLPaymentService;

/** The SDK's login, payment and reader-check callbacks, each handed to answer(name, value) for the card, cash and e-wallet tests. */
abstract class PaymentServiceCallbacks implements ICLLoginService, ICLPaymentService, ICLCheckCompanionService {

    /**
     * Receives every callback below. Each name string matches its method name, so a test waiting
     * for a name depends on that string being spelled exactly the same.
     */
    abstract void answer(String name, Object value);

    @Override public void onLoginSuccess(CLLoginResponse response) { answer("onLoginSuccess", response); }
    @Override public void onLoginError(CLErrorResponse error) { answer("onLoginError", error); }
    @Override public void onNewVersionAvailable(CLErrorResponse error) { answer("onNewVersionAvailable", error); }
    @Override public void onApplicationExpired(CLErrorResponse error) { answer("onApplicationExpired", error); }
    @Override public void onStartActivation(String message) { answer("onStartActivation", message); }
    @Override public void onCompanionSuccess(CLCompanionResponse response) { answer("onCompanionSuccess", response); }
    @Override public void onCompanionError(CLErrorResponse error) { answer("onCompanionError", error); }
    /**
     * The card-prompt callbacks pass the in-progress payment response through unchanged.
     */
    @Override public void onInsertOrSwipeDebitCard(CLPaymentResponse response) { answer("onInsertOrSwipeDebitCard", response); }
    @Override public void onSwipeDebitCard(CLPaymentResponse response) { answer("onSwipeDebitCard", response); }
    @Override public void onPaymentSuccess(CLPaymentResponse response) { answer("onPaymentSuccess", response); }
    /**
     * Only the error is passed on; the tag argument is dropped.
     */
    @Override public void onPaymentError(CLErrorResponse error, String tag) { answer("onPaymentError", error); }
    @Override public void onPaymentTimeout(CLErrorResponse error) { answer("onPaymentTimeout", error); }
    /**
     * The transfer detail itself is the value recorded for this confirmation.
     */
    @Override public void onPaymentDebitTransferRequestConfirmation(CLTransferDetail detail) { answer("onPaymentDebitTransferRequestConfirmation", detail); }
    /**
     * Only the response is passed on; signatureLength is dropped.
     */
    @Override public void onProvideSignatureRequest(CLPaymentResponse response, int signatureLength) { answer("onProvideSignatureRequest", response); }
    @Override public void onProvideSignatureError(CLErrorResponse error) { answer("onProvideSignatureError", error); }
    @Override public void onSignatureTimeout(CLErrorResponse error) { answer("onSignatureTimeout", error); }
    /**
     * The card-removal callbacks carry a message string rather than a response object.
     */
    @Override public void onRemoveCard(String message) { answer("onRemoveCard", message); }
    @Override public void onCardRemoved(String message) { answer("onCardRemoved", message); }
    /**
     * Reader and printer callbacks record the companion object that was found.
     */
    @Override public void onReaderSuccess(CLReaderCompanion reader) { answer("onReaderSuccess", reader); }
    @Override public void onReaderError(CLErrorResponse error) { answer("onReaderError", error); }
    @Override public void onPrinterSuccess(CLPrinterCompanion printer) { answer("onPrinterSuccess", printer); }
    @Override public void onPrinterError(CLErrorResponse error) { answer("onPrinterError", error); }
    /**
     * Cash results use their own callbacks, separate from onPaymentSuccess and onPaymentError.
     */
    @Override public void onCashPaymentSuccess(CLPaymentResponse response) { answer("onCashPaymentSuccess", response); }
    @Override public void onCashPaymentError(CLErrorResponse error) { answer("onCashPaymentError", error); }
    /**
     * Each e-wallet has paired success and error callbacks for both the initial request and the
     * later status check.
     */
    @Override public void onTCashQRSuccess(CLTCashQRResponse response) { answer("onTCashQRSuccess", response); }
    @Override public void onTCashQRError(CLErrorResponse error) { answer("onTCashQRError", error); }
    @Override public void onCheckTCashQRStatusSuccess(CLTCashQRResponse response) { answer("onCheckTCashQRStatusSuccess", response); }
    @Override public void onCheckTCashQRStatusError(CLErrorResponse error) { answer("onCheckTCashQRStatusError", error); }
    @Override public void onDimoSuccess(CLDimoResponse response) { answer("onDimoSuccess", response); }
    @Override public void onDimoError(CLErrorResponse error) { answer("onDimoError", error); }
    @Override public void onCheckDimoStatusSuccess(CLDimoResponse response) { answer("onCheckDimoStatusSuccess", response); }
    @Override public void onCheckDimoStatusError(CLErrorResponse error) { answer("onCheckDimoStatusError", error); }
    /**
     * Cancelling has its own callbacks for one e-wallet only.
     */
    @Override public void onCancelDimoSuccess(CLDimoResponse response) { answer("onCancelDimoSuccess", response); }
    @Override public void onCancelDimoError(CLErrorResponse error) { answer("onCancelDimoError", error); }
    @Override public void onMandiriPaySuccess(CLMandiriPayResponse response) { answer("onMandiriPaySuccess", response); }
    @Override public void onMandiriPayError(CLErrorResponse error) { answer("onMandiriPayError", error); }
    @Override public void onCheckMandiriPayStatusSuccess(CLMandiriPayResponse response) { answer("onCheckMandiriPayStatusSuccess", response); }
    @Override public void onCheckMandiriPayStatusError(CLErrorResponse error) { answer("onCheckMandiriPayStatusError", error); }
    @Override public void onKredivoSuccess(CLKredivoResponse response) { answer("onKredivoSuccess", response); }
    @Override public void onKredivoError(CLErrorResponse error) { answer("onKredivoError", error); }
    @Override public void onCheckKredivoStatusSuccess(CLKredivoResponse response) { answer("onCheckKredivoStatusSuccess", response); }
    @Override public void onCheckKredivoStatusError(CLErrorResponse error) { answer("onCheckKredivoStatusError", error); }
    @Override public void onGoPaySuccess(CLGoPayQRResponse response) { answer("onGoPaySuccess", response); }
    @Override public void onGoPayError(CLErrorResponse error) { answer("onGoPayError", error); }
    @Override public void onCheckGoPayStatusSuccess(CLGoPayQRResponse response) { answer("onCheckGoPayStatusSuccess", response); }
    @Override public void onCheckGoPayStatusError(CLErrorResponse error) { answer("onCheckGoPayStatusError", error); }
}
