/*
 * Returns fixed reader and printer name prefixes and the platform name. Each call builds a fresh
 * array.
 */
package com.prirerio.android.sdk;

public class CLPropertiesHolder {
    public String[] getReaderNamePrefixes() {
        return new String[]{"null", "iCMP", "CP100S", "CP100P"};
    }

    public String[] getPrinterNamePrefixes() {
        return new String[]{"null", "CP100P", "SIMPLYP"};
    }

    public String getDevicePlatform() {
        return "Android";
    }
}
