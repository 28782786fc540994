/*
 * Maps each device type to a fixed int code, 0 to 6 in declaration order, read through
 * getDeviceType.
 */
package com.prirerio.android.sdk.model;

public enum  CLDeviceTypeEnum {

    CASH(0),
    PINPAD(1),
    INGENICO_ICMP_122(2),
    PAX(3),
    BLUEBIRD(4),
    BBPOS_WISEPAD2_PLUS(5),
    BBPOS_WISEPAD2(6);

    private final int deviceType;

    CLDeviceTypeEnum(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        // Prints only the code, e.g. PAX gives CLDeviceTypeEnum{deviceType=3}; name() is needed to
        // see which constant it is.
        return "CLDeviceTypeEnum{" +
                "deviceType=" + deviceType +
                '}';
    }
}
