/*
 * Immutable holder for six strings that are set once through the constructor and only read back
 * through getters. Nothing is validated, so any argument, null included, is stored as given.
 */
package com.prirerio.android.sdk.bean;

public class Application {

    private final String description;
    private final String AID;
    private final String version;
    private final String TACDenial;
    private final String TACOnline;
    private final String TACDefault;

    /**
     * Parameters take tacOnline before tacDenial, which is not the field order, so callers must
     * follow this parameter order or the two values end up swapped.
     */
    public Application(final String description, final String aid, final String version, final String tacOnline, final String tacDenial, final String tacDefault) {
        this.description = description;
        this.AID = aid;
        this.version = version;
        this.TACDenial = tacDenial;
        this.TACOnline = tacOnline;
        this.TACDefault = tacDefault;
    }

    public String getDescription() {
        return description;
    }

    public String getAID() {
        return AID;
    }

    public String getVersion() {
        return version;
    }

    public String getTACDenial() {
        return TACDenial;
    }

    public String getTACOnline() {
        return TACOnline;
    }

    public String getTACDefault() {
        return TACDefault;
    }
}
