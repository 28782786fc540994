/*
 * Lists the three connection states, each tied to a fixed integer from 0 to 2 that getValue
 * returns.
 */
package com.prirerio.android.sdk.companion;

public enum CLConnectionStatus {
    CONNECTING(0),
    CONNECTED(1),
    DISCONNECTED(2);

    private final int value;

    CLConnectionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
