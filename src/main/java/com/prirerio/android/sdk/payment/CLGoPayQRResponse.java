package com.prirerio.android.sdk.payment;

/**
 * The result of a GoPay QR payment or status check: a payment response like any other.
 */
public class CLGoPayQRResponse extends CLPaymentResponse {
}
