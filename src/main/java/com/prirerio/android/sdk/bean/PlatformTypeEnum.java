/*
 * Six platform constants, each storing its own name as value. platformTypeEnum starts null, and
 * because each constant is a single shared instance, setPlatformTypeEnum changes what every reader
 * of that constant sees.
 */
package com.prirerio.android.sdk.bean;

public enum  PlatformTypeEnum {

    ANDROID("ANDROID"),
    ANDROID_SDK("ANDROID_SDK"),
    IOS("IOS"),
    WIN_DESKTOP("WIN_DESKTOP"),
    WIN_PHONE("WIN_PHONE"),
    WIN_UNIVERSAL("WIN_UNIVERSAL");

    private final String value;

    private PlatformTypeEnum platformTypeEnum;

    PlatformTypeEnum(String value) {
        this.value = value;
    }

    public PlatformTypeEnum getPlatformTypeEnum() {
        return platformTypeEnum;
    }

    public void setPlatformTypeEnum(PlatformTypeEnum platformTypeEnum) {
        this.platformTypeEnum = platformTypeEnum;
    }
}
