package com.prirerio.android.sdk.service;

/**
 * How one free-text print line is formatted.
 */
public enum CLPrintEnum {
    TITLE, BARCODE, SMALL_LOGO, QR_CODE, NORMAL, NORMAL_BIG, BOLD
}
