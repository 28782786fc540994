package com.prirerio.android.sdk.payment.cash;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

/**
 * Records a cash payment with the host; the location comes from the caller's updater and model.
 */
public interface ICLCashHandler {
    void doStartCashHandler();

    void doResumeCashHandler();

    void doStopCashHandler();

    void doProceedCashPayment(CLPayment clPayment, LocationUpdater updater, LocationModel model);
}
