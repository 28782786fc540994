package com.prirerio.android.sdk.companion.printer;

/**
 * The printers the SDK prints on, by the name prefix of the paired device (CLPropertiesHolder):
 * a SimplyPrint Bluetooth printer, or the printer built into the hybrid reader.
 */
public enum CLPrinterTypeEnum {
    BBPOS_SIMPLYPRINT,
    BBPOS_WISEPAD2_PLUS
}
