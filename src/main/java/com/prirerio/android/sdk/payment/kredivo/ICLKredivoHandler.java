/*
 * Declares what a Kredivo payment handler offers: starting a payment with or without location
 * sources, starting, stopping and resuming the handler, checking a transaction's status, and
 * printing a receipt or a QR bitmap.
 */
package com.prirerio.android.sdk.payment.kredivo;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLKredivoResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

public interface ICLKredivoHandler {

    void doProceedKredivoPayment(CLPayment payment, LocationUpdater locationUpdater, LocationModel locationModel);

    void doProceedKredivoPayment(CLPayment payment);
    void doStartKredivoHandler();
    void doStopHandler();
    void doResumeKredivoHandler();
    /**
     * Takes a response that carries the transaction ID to check.
     */
    void doCheckKredivoStatus(CLKredivoResponse kredivoResponse);
    void doPrintKredivo(CLKredivoResponse clKredivoResponse);
    void doPrintKredivoQR(Bitmap qrCode);
}
