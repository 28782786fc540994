/*
 * Maps left, centre and right print alignment to the codes 0, 1 and 2, exposed as an int or as its
 * decimal string.
 */
package com.prirerio.android.sdk.service;

public enum CLPrintAlignEnum {

    LEFT(0), CENTER(1), RIGHT(2);

    private final int applicationType;

    CLPrintAlignEnum(int applicationType) {
        this.applicationType = applicationType;
    }

    public int getValue() {
        return this.applicationType;
    }

    public String getDisplayValue() {
        return String.valueOf(applicationType);
    }
}
