package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.Set;

/**
 * Card payment base that can take both a scheme filter and private labels at construction.
 */
public abstract class CLRegularGpnPay extends CLRegularPay {

    /**
     * validCardSchemes and privateLabels are left null.
     */
    public CLRegularGpnPay(TransactionType transactionType) {
        // Leaves both the card scheme filter and the private labels unset.
        this(transactionType, null, null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLRegularGpnPay(TransactionType transactionType, Set<CLCardScheme> validCardSchemes) {
        this(transactionType, validCardSchemes, null);
    }

    /**
     * Set validCardSchemes with null if you want all cards available
     */
    public CLRegularGpnPay(TransactionType transactionType, Set<CLCardScheme> validCardSchemes, Set<String> privateLabels) {
        super(transactionType);
        // Assigned after super so these values replace whatever the parent constructor set.
        this.validCardSchemes = validCardSchemes;
        this.privateLabels = privateLabels;
    }
}
