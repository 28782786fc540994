package com.prirerio.android.sdk.model;

/**
 * What a card transaction does; stored in parcels by ordinal, so the order of the values matters.
 */
public enum CLTransactionNameEnum {
    SALE,
    CARD_VER,
    COMPLETION,
    BILL
}
