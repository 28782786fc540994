package com.prirerio.android.sdk.paymenthistory;

import com.prirerio.android.sdk.CLErrorResponse;

/**
 * The Interface CLPaymentHistoryHandlerCallback.
 */
interface CLPaymentHistoryHandlerCallback {

	/**
	 * On successful transaction history response.
	 *
	 * @param resp the Clez transaction history response
	 */
	void onTransHistorySuccess(CLPaymentHistoryResponse resp);
	
	/**
	 * On failed transaction history response.
	 *
	 * @param respError the Clez service error response
	 */
	void onTransHistoryError(CLErrorResponse respError);
	
}
