/*
 * Lists the supported card schemes. Each has a short app identifier, a display name, and a note on
 * its card-number prefixes or brand; getCardSchemeByString maps an identifier back to its
 * constant.
 */
package com.prirerio.android.sdk;

public enum CLCardScheme {
    VISA("VISA", "VISA","prefix 4 (including related/partner brands: Dankort, Electron, etc.)"),
    MASTERCARD("MASTER", "MASTERCARD","prefix 5/2221-2720 (including related/partner brands: Diner's Club US, Maestro, etc.)"),
    JCB("JCB", "JCB","prefix 3528-3589"),
    DINERS("DINERS", "Diners Club International","prefix 300-305, 309, 36, 38-39"),
    AMEX("AMEX", "AMERICAN EXPRESS","prefix 34, 37"),
    MAESTRO("MAESTRO", "MAESTRO","prefix 50, 56-69"),
    CUP("CUP", "CHINA UNIONPAY","prefix 62"),
    PRIVATE("PRIVATE", "PRIVATE LABEL","Private Label"),
    GPN("GPN","GPN","Gerbang Pembayaran Nasional");

    private String appIdentifier;
    private String descriptionalName;
    private String additionalInfo;

    CLCardScheme(String appIdentifier, String descriptionalName, String additionalInfo) {
        this.appIdentifier = appIdentifier;
        this.descriptionalName = descriptionalName;
        this.additionalInfo = additionalInfo;
    }


    public String getDescriptionalName() {
        return descriptionalName;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }


    /**
     * Linear search in declaration order where the first exact, case-sensitive appIdentifier match
     * wins; it returns null when nothing matches or value is null. "MASTER" gives MASTERCARD, but
     * the display name "MASTERCARD" gives null.
     */
    public static CLCardScheme getCardSchemeByString(String value) {
        CLCardScheme tmpCardScheme = null;
        for (CLCardScheme each : CLCardScheme.values()) {
            if (each.getAppIdentifier().equals(value)) {
                tmpCardScheme = each;
                break;
            }
        }
        return tmpCardScheme;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }
}
