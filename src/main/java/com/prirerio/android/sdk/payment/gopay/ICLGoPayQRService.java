/*
 * Declares the callbacks for GoPay QR creation, status checks and printing. Each operation has a
 * success method and a matching error method taking a CLErrorResponse.
 */
package com.prirerio.android.sdk.payment.gopay;

import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.payment.CLGoPayQRResponse;

public interface ICLGoPayQRService
{
	void onGoPayQRError( CLErrorResponse error );

	void onGoPayQRSuccess( CLGoPayQRResponse CLGoPayQRResponse );

	void onCheckGoPayStatusError( CLErrorResponse error );

	void onCheckGoPayStatusSuccess( CLGoPayQRResponse CLGoPayQRResponse );

	void onPrintingSuccess( CLPrinterCompanion prirerioPrinter );

	void onPrintingError( CLErrorResponse error );
}
