/*
 * Maps invoice states to display text, which the presenter stores as descriptions; cancel stores
 * the enum name instead.
 */
package com.prirerio.android.sdk.payment.dimo;

public enum CLDimoStatus {
    NEW("Created"),
    EXE("Paid"),
    EXPIRED("Expired"),
    NOT_ACCEPTED("Not accepted");

    private String description;

    private CLDimoStatus(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
