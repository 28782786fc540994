/*
 * Declares the public surface of a payment session, whose results arrive on the ICLPaymentService
 * given to doStartPayment. Proceed methods start one kind of payment from a CLPayment. Check
 * methods poll a QR or e-wallet payment using the response of its start call. Print methods send a
 * QR bitmap, a receipt or free text to the printer. The companion, receiver and location methods
 * open and release the connections a session uses.
 */
package com.prirerio.android.sdk.payment.noncash;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;

import java.util.ArrayList;

/**
 * The jobs a caller runs through CLPaymentHandler: card, debit transfer, cash and the QR or
 * e-wallet payments, signature, printing, and the reader, printer and location connections.
 */
public interface ICLPaymentHandler {
    void doStartPayment(ICLPaymentService paymentService);

    void doProceedPayment(CLPayment paymentRequest);

    void doProceedDebitTransferPayment(CLPayment paymentRequest);

    /**
     * Carries the caller's answer to onPaymentDebitTransferRequestConfirmation.
     */
    void doConfirmDebitTransferPayment(boolean confirm);

    /**
     * The signature goes as a Base64 string, answering onProvideSignatureRequest.
     */
    void doProceedSignature(String signatureBase64);

    void doProceedCashPayment(CLPayment paymentRequest);

    void doProceedTCashQRPayment(CLPayment paymentRequest);

    /**
     * Takes the response returned by the matching success callback, which identifies the payment
     * to poll.
     */
    void doCheckTCashQRStatus(CLTCashQRResponse tCashQRResponse);

    void doPrintTCashQr(Bitmap qr);

    void doProceedDimoPayment(CLPayment paymentRequest);

    void doCheckDimoStatus(CLDimoResponse dimoData);

    void doCancelDimo(CLDimoResponse dimoData);

    void doPrintDimoQr(Bitmap qr);

    void doPrintDimo(CLDimoResponse dimoData);

    void doProceedMandiriPayPayment(CLPayment paymentRequest);

    void doCheckMandiriPayStatus(CLMandiriPayResponse mandiriPayData);

    void doPrintMandiriPayQr(Bitmap qr);

    void doPrintMandiriPay(CLMandiriPayResponse mandiriPayData);

    void doProceedKredivoPayment(CLPayment paymentRequest);

    void doCheckKredivoStatus(CLKredivoResponse kredivoResponse);

    void doPrintKredivoQr(Bitmap qr);

    void doPrintKredivo(CLKredivoResponse kredivoResponse);

    void doProceedGoPayPayment(CLPayment paymentRequest);

    void doCheckGoPayStatus(CLGoPayQRResponse goPayQRResponse);

    void doPrintGoPayQr(Bitmap qr);

    void doPrintGoPay(CLGoPayQRResponse goPayQRResponse);

    void doPrint(CLPaymentResponse paymentResponse);

    void doPrintFreeText(ArrayList<CLPrintObject> printObjects);

    void doCheckReaderCompanion();

    void doCheckPrinterCompanion();

    void doCloseCompanionConnection();

    void doUnregisterReceiver();

    void doConnectLocationProvider();

    void doStopUpdateLocation();

    void doLogout();
}
