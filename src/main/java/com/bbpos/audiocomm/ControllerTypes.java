package com.bbpos.audiocomm;

/**
 * The results ResponseParser reads from the device's replies; ControllerListener passes each on
 * as the listener type of the same name.
 */
final class ControllerTypes {

    enum ResultStatus {
        SUCCESS, FAIL
    }

    enum PowerStatus {
        SUCCESS, NOT_YET_POWER_ON, NO_RESPONSE
    }

    enum TlvResult {
        SUCCESS, TAG_NOT_FOUND, LENGTH_INCORRECT, TLV_INCORRECT
    }

    enum DisplayMessage {
        AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, CALL_YOUR_BANK, CANCEL_OR_ENTER, CARD_ERROR, DECLINED,
        ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, NOT_ACCEPTED, PIN_OK, PLEASE_WAIT,
        PROCESSING_ERROR, REMOVE_CARD, USE_CHIP_READER, USE_MAG_STRIPE, TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE, TRANSACTION_TERMINATED, TRY_ANOTHER_INTERFACE,
        ONLINE_REQUIRED, PROCESSING, WELCOME, PRESENT_ONLY_ONE_CARD, CAPK_LOADING_FAILED,
        LAST_PIN_TRY
    }
}
