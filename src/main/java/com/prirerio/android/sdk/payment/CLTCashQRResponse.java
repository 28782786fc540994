package com.prirerio.android.sdk.payment;

/**
 * The result of a TCash QR payment or status check: a payment response like any other.
 */
public class CLTCashQRResponse extends CLPaymentResponse {
}
