/*
 * Holds a fixed set of terminal configuration strings and a list of supported Application entries,
 * all set from literals in the no-argument constructor. Every field is final and there are no
 * setters, so every instance carries identical values, and changing them means editing the
 * constructor. Getters return the stored values, and toString prints all of them, including the
 * array contents.
 */
package com.prirerio.android.sdk.model;

import com.prirerio.android.sdk.bean.Application;

import java.util.Arrays;

public class CLHost {

    /**
     * Each configuration field is a String kept exactly as written, with no parsing or length
     * checks.
     */
    private final String terminalType;
    private final String additionalTerminalCapabilities;
    private final String terminalCapabilities;
    private final String consecutiveTransactionCounter9F53;
    /**
     * Holds the same literal as TDOL, but the two are independent fields; editing one leaves the
     * other unchanged.
     */
    private final String DDOL;
    private final String countryCode;
    /**
     * Holds the same literal as countryCode; editing one does not change the other.
     */
    private final String transactionCurrencyCode;
    private final String transactionCurrencyExponent;
    private final String floorLimit;
    private final String forceTRM;
    private final String recommendedCDAProcessing;
    private final String TDOL;
    private final String transactionSequenceCounter;
    /**
     * Set from a literal, not from the device clock, like transactionDate and
     * transactionSequenceCounter, so it is the same for every instance and every call.
     */
    private final String transactionTime;
    private final String transactionDate;
    /**
     * final only stops reassignment; the array's elements can still be replaced through the
     * reference getSupportedApplicationList returns.
     */
    private final Application[] supportedApplicationList;

    /**
     * Takes no arguments, so configuration cannot vary per instance; each call builds a new array
     * of eight new Application objects.
     */
    public CLHost() {
        this.terminalType = "21";
        this.additionalTerminalCapabilities = "600000A001";
        this.terminalCapabilities = "E040C0";
        this.consecutiveTransactionCounter9F53 = "52";
        this.DDOL = "9F3704";
        this.countryCode = "0458";
        this.transactionCurrencyCode = "0458";
        this.transactionCurrencyExponent = "02";
        // A String like the rest; any numeric use has to parse it first.
        this.floorLimit = "00000000";
        this.forceTRM = "03";
        this.recommendedCDAProcessing = "03";
        this.TDOL = "9F3704";
        this.transactionSequenceCounter = "0001";
        this.transactionTime = "170505";
        this.transactionDate = "150511";
        // Eight entries in a fixed order, in two groups of four; within each group only the first
        // two constructor arguments differ and the last four are the same strings.
        this.supportedApplicationList = new Application[] {
                new Application("VISA Debit/Credit (Classic)",
                        "A0000000031010",
                        "008C",
                        "DC4004F800",
                        "0010000000",
                        "DC4000A800"),
                new Application("VISA Electron",
                        "A0000000032010",
                        "008C",
                        "DC4004F800",
                        "0010000000",
                        "DC4000A800"),
                new Application("Visa",
                        "A0000000032020",
                        "008C",
                        "DC4004F800",
                        "0010000000",
                        "DC4000A800"),
                new Application("VISA Plus",
                        "A0000000038010",
                        "008C",
                        "DC4004F800",
                        "0010000000",
                        "DC4000A800"),
                new Application("MasterCard Credit",
                        "A0000000041010",
                        "0002",
                        "FC50A88000",
                        "0000000000",
                        "FC50A80000"),
                new Application("Maestro (Debit)",
                        "A0000000043060",
                        "0002",
                        "FC50A88000",
                        "0000000000",
                        "FC50A80000"),
                new Application("MasterCard PayPass",
                        "A0000000049999",
                        "0002",
                        "FC50A88000",
                        "0000000000",
                        "FC50A80000"),
                new Application("Cirrus",
                        "A0000000046000",
                        "0002",
                        "FC50A88000",
                        "0000000000",
                        "FC50A80000")};
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show in later calls
     * and in toString for this instance.
     */
    public Application[] getSupportedApplicationList() {
        return supportedApplicationList;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each Application through its own toString instead of the array's
        // identity string.
        return "CLHost{" +
                "terminalType='" + terminalType + '\'' +
                ", additionalTerminalCapabilities='" + additionalTerminalCapabilities + '\'' +
                ", terminalCapabilities='" + terminalCapabilities + '\'' +
                ", consecutiveTransactionCounter9F53='" + consecutiveTransactionCounter9F53 + '\'' +
                ", DDOL='" + DDOL + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", transactionCurrencyCode='" + transactionCurrencyCode + '\'' +
                ", transactionCurrencyExponent='" + transactionCurrencyExponent + '\'' +
                ", floorLimit='" + floorLimit + '\'' +
                ", forceTRM='" + forceTRM + '\'' +
                ", recommendedCDAProcessing='" + recommendedCDAProcessing + '\'' +
                ", TDOL='" + TDOL + '\'' +
                ", transactionSequenceCounter='" + transactionSequenceCounter + '\'' +
                ", transactionTime='" + transactionTime + '\'' +
                ", transactionDate='" + transactionDate + '\'' +
                ", supportedApplicationList=" + Arrays.toString(supportedApplicationList) +
                '}';
    }

    /**
     * Each getter from here on returns its constructor literal unchanged.
     */
    public String getAdditionalTerminalCapabilities() {
        return additionalTerminalCapabilities;
    }

    public String getConsecutiveTransactionCounter9F53() {
        return consecutiveTransactionCounter9F53;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDDOL() {
        return DDOL;
    }

    public String getFloorLimit() {
        return floorLimit;
    }

    public String getForceTRM() {
        return forceTRM;
    }

    public String getRecommendedCDAProcessing() {
        return recommendedCDAProcessing;
    }

    public String getTDOL() {
        return TDOL;
    }

    public String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    public String getTransactionCurrencyExponent() {
        return transactionCurrencyExponent;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionSequenceCounter() {
        return transactionSequenceCounter;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

}
