/*
 * Gives subclasses the HTTP status 200 and the constants true and false.
 */
package com.prirerio.android.sdk;

public abstract class CLBaseModel {

    protected int okHttpStatus() {
        return 200;
    }

    protected boolean isFalse() {
        return false;
    }

    protected boolean isTrue() {
        return true;
    }

}
