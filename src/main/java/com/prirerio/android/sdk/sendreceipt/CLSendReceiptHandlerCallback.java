/*
 * Package-private channel through which the presenter returns send-receipt results to its handler.
 */
package com.prirerio.android.sdk.sendreceipt;

import com.prirerio.android.sdk.CLErrorResponse;

interface CLSendReceiptHandlerCallback {
	void onSendReceiptSuccess(CLSendReceiptResponse clSendReceiptResponse);
	void onSendReceiptError(CLErrorResponse clErrorResponse);
}
