/*
 * Declares a payment handler's entry points: start, stop and resume; proceed with a payment, with
 * or without location input; check or cancel an invoice given an earlier response; and print
 * either a response or a QR bitmap.
 */
package com.prirerio.android.sdk.payment.dimo;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLDimoResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

public interface ICLDimoHandler {
    void doStartDimoHandler();
    void doStopDimoHandler();
    void doResumeDimoHandler();
    void doProceedDimoPayment(CLPayment payment);
    void doProceedDimoPayment(CLPayment payment, LocationUpdater locationUpdater, LocationModel locationModel);
    void doCheckDimoStatus(CLDimoResponse response);
    void doCancelDimo(CLDimoResponse response);
    void doPrintDimo(CLDimoResponse response);
    void doPrintQR(Bitmap bitmap);
}
