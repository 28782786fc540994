/*
 * Configures the local card option as a debit transaction with id "LOCAL DEBIT". Card schemes pass
 * through the regular GPN base, and private labels stay null.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.Set;

public class CLLocalCardPay extends CLRegularGpnPay {

    public CLLocalCardPay() {
        // A null scheme set leaves every card scheme available.
        this(null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLLocalCardPay(Set<CLCardScheme> validCardSchemes) {
        super(TransactionType.DEBIT, validCardSchemes);
        this.id = "LOCAL DEBIT";
    }

    @Override
    public String toString() {
        return "LocalCardPay{" +
                "id='" + id + '\'' +
                ", transactionType=" + transactionType +
                ", validCardSchemes=" + validCardSchemes +
                ", privateLabels=" + privateLabels +
                '}';
    }
}
