/*
 * Distinguishes whether a card is processed as a local or an international card.
 */
package com.prirerio.android.sdk;

public enum CLCardProcessingMode {

    LOCAL_CARD,
    INTERNATIONAL_CARD

}
