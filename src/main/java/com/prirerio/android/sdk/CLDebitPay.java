/*
 * Debit payment option identified as "DEBIT", optionally limited to a set of card schemes.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.Set;

public class CLDebitPay extends CLRegularPay {

    public CLDebitPay() {
        // Passes a null scheme set on to the main constructor.
        this(null);
    }

    public CLDebitPay(Set<CLCardScheme> cardSchemes) {
        super(TransactionType.DEBIT, cardSchemes);
        id="DEBIT";
    }
}
