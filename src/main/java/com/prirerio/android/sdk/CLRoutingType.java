/*
 * Enumerates routing kinds, each with display text and an on-us flag. getByDesc maps the text back
 * to a constant.
 */
package com.prirerio.android.sdk;

public enum CLRoutingType {
    DEBIT_ON_US("DEBIT ON US", true),
    CREDIT_ON_US("CREDIT ON US", true),
    DEBIT_OFF_US("DEBIT OFF US", false),
    CREDIT_OFF_US("CREDIT OFF US", false),
    MAESTRO_OFF_US("MAESTRO OFF US", false);

    private String desc;
    private boolean onUs;

    CLRoutingType(String desc, boolean onUs) {
        this.desc = desc;
        this.onUs = onUs;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isOnUs() {
        return onUs;
    }

    /**
     * Trims only the argument, then compares exactly and case-sensitively. For example, " DEBIT
     * OFF US " returns DEBIT_OFF_US, unknown text returns null, and a null argument throws
     * NullPointerException.
     */
    public static CLRoutingType getByDesc(String desc) {
        for (CLRoutingType routingType : CLRoutingType.values()) {
            if (routingType.getDesc().equals(desc.trim())) {
                return routingType;
            }
        }

        return null;
    }
}
