package com.prirerio.android.sdk.payment.tcashqr;

import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;
import com.prirerio.android.sdk.payment.location.LocationModel;
import com.prirerio.android.sdk.payment.location.LocationUpdater;

/**
 * Entry points for a TCash QR payment: lifecycle control, starting the payment, printing, and
 * polling its status.
 */
public interface ICLTCashQRHandler
{
	void doStartTCashHandler();

	void doResumeTCashHandler();

	void doStopTCashHandler();

	void doProceedTCashQRPayment( CLPayment clPayment );

	/**
	 * Variant that also takes the location source and model used to fill the request's
	 * coordinates.
	 */
	void doProceedTCashQRPayment( CLPayment clPayment, LocationUpdater updater, LocationModel model );

	void doPrintQR( Bitmap bitmapQRCode );

	void doCheckTCashQRStatus( CLTCashQRResponse response );
}
