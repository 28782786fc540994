/*
 * Declares the GoPay QR operations: starting, resuming and stopping a handler, paying, printing a
 * receipt or a QR bitmap, and checking a QR transaction's status.
 */
package com.prirerio.android.sdk.payment.gopay;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

public interface ICLGoPayQRHandler
{
	void doStartGoPayHandler();

	void doResumeGoPayHandler();

	void doStopGoPayHandler();

	void doProceedGoPayPayment( CLPayment clPayment );

	/**
	 * This overload also takes a location updater and model, while the other overload takes only
	 * the payment.
	 */
	void doProceedGoPayPayment( CLPayment clPayment, LocationUpdater updater, LocationModel model );

	void doPrintGoPay( CLGoPayQRResponse cashQRResponse );

	void doPrintGoPayQR( Bitmap bitmapQRCode );

	void doCheckGoPayQRStatus( CLGoPayQRResponse response );
}
