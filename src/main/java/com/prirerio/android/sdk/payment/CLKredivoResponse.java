package com.prirerio.android.sdk.payment;

/**
 * The result of a Kredivo payment or status check: a payment response like any other.
 */
public class CLKredivoResponse extends CLPaymentResponse {
}
