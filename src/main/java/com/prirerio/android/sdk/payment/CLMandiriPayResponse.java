package com.prirerio.android.sdk.payment;

/**
 * The result of a Mandiri Pay payment or status check: a payment response like any other.
 */
public class CLMandiriPayResponse extends CLPaymentResponse {
}
