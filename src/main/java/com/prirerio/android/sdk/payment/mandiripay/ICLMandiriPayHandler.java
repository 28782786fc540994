/*
 * Declares what a Mandiri Pay handler must support: its lifecycle, starting a QR payment, checking
 * that payment's status, and printing either the receipt or the QR image.
 */
package com.prirerio.android.sdk.payment.mandiripay;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLMandiriPayResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

public interface ICLMandiriPayHandler {
    void doStartMandiriPayHandler();

    void doResumeMandiriPayHandler();

    void doStopMandiriPayHandler();

    void doProceedMandiriPayPayment(CLPayment payment);

    /**
     * This variant also receives a location updater and model. The presenter's invoice request
     * needs a payment whose location model holds a location.
     */
    void doProceedMandiriPayPayment(CLPayment payment, LocationUpdater locationUpdater, LocationModel locationModel);

    void doCheckMandiriPayStatus(CLMandiriPayResponse mandiriPayResponse);

    void doPrintMandiriPay(CLMandiriPayResponse mandiriPayResponse);

    void doPrintQR(Bitmap bitmap);
}
