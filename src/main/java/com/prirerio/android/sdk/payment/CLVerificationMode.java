package com.prirerio.android.sdk.payment;

/**
 * How the cardholder confirms a card payment.
 */
public enum CLVerificationMode {
    PIN, SIGNATURE, NO_PIN
}
