package com.prirerio.android.sdk.payment.tcashqr;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.payment.CLTCashQRResponse;

/**
 * Results for TCash QR payments; each request ends in its matching success or error method.
 */
public interface ICLTCashQRService
{
	void onTCashQRError( CLErrorResponse error );

	void onTCashQRSuccess( CLTCashQRResponse CLTCashQRResponse );

	void onCheckTCashQRStatusError( CLErrorResponse error );

	void onCheckTCashQRStatusSuccess( CLTCashQRResponse CLTCashQRResponse );

	void onPrintingSuccess( CLPrinterCompanion prirerioPrinter );

	void onPrintingError( CLErrorResponse error );
}
