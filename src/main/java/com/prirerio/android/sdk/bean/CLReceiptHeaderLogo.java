/*
 * Two-value enum, DEFAULT or MERCHANT_LOGO, with no fields or methods.
 */
package com.prirerio.android.sdk.bean;

public enum CLReceiptHeaderLogo {
    DEFAULT,
    MERCHANT_LOGO
}
