/*
 * Credit payment option identified as "CREDIT", optionally limited to a set of card schemes.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.Set;

public class CLCreditPay extends CLRegularPay {

    public CLCreditPay() {
        // Passes a null scheme set on to the main constructor.
        this(null);
    }

    public CLCreditPay(Set<CLCardScheme> cardSchemes) {
        super(TransactionType.CREDIT, cardSchemes);
        id="CREDIT";
    }
}
