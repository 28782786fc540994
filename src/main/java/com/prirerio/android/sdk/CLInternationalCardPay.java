/*
 * Configures the international card option as a credit transaction with id "INT. CARD". It passes
 * the allowed card schemes up through the regular GPN base, which leaves private labels null.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.Set;

public class CLInternationalCardPay extends CLRegularGpnPay {

    public CLInternationalCardPay() {
        // Delegates with a null scheme set, which by the constructor note means no scheme is
        // excluded.
        this(null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLInternationalCardPay(Set<CLCardScheme> validCardSchemes) {
        super(TransactionType.CREDIT, validCardSchemes);
        this.id = "INT. CARD";
    }

    @Override
    public String toString() {
        // Prints fields inherited from the regular payment base as well as the id and type.
        return "InternationalCardPay{" +
                "id='" + id + '\'' +
                ", transactionType=" + transactionType +
                ", validCardSchemes=" + validCardSchemes +
                ", privateLabels=" + privateLabels +
                '}';
    }
}
