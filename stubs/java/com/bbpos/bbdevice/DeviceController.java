// A stand-in for the vendor's BBPOS device SDK class com.bbpos.bbdevice.DeviceController, which can't be had here.
package com.bbpos.bbdevice;

public class DeviceController {
    public enum CheckCardMode {
        SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
        MANUAL_PAN_ENTRY, QR_CODE
    }

    public enum TransactionType {
        GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH
    }

    public enum EmvOption {
        START, START_WITH_FORCE_ONLINE
    }
}
