/*
 * Holds four strings for one application entry: MID, TID, applicationName and bankCode, all set by
 * the one constructor. MID, TID and applicationName can be changed later through setters, but
 * bankCode has no setter and keeps the value it was built with.
 */
package com.prirerio.android.sdk.bean;

public class JSONApplication {

    private String MID;
    private String TID;
    private String applicationName;
    private String bankCode;

    public JSONApplication(String MID, String TID, String applicationName, String bankCode) {
        this.MID = MID;
        this.TID = TID;
        this.applicationName = applicationName;
        this.bankCode = bankCode;
    }

    public String getMID() {
        return MID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public String getTID() {
        return TID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Read-only from outside, because bankCode is fixed when the object is built.
     */
    public String getBankCode() {
        return bankCode;
    }

    @Override
    public String toString() {
        // Lists applicationName first, then MID, TID and bankCode; null fields print as the text
        // null.
        return "JSONApplication{" +
                "applicationName='" + applicationName + '\'' +
                ", MID='" + MID + '\'' +
                ", TID='" + TID + '\'' +
                ", bankCode='" + bankCode + '\'' +
                '}';
    }
}
