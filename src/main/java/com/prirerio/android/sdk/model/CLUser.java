package com.prirerio.android.sdk.model;

/**
 * The mobile user logged in to the payment host.
 */
public class CLUser {
    private final String userId;
    private final String pin;

    public CLUser(String userId, String pin) {
        this.userId = userId;
        this.pin = pin;
    }

    public String getUserId() {
        return userId;
    }

    public String getPin() {
        return pin;
    }
}
