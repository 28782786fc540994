package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

/**
 * A way of paying the merchant may accept: its id and the transaction type it is sent as.
 */
public abstract class CLBasePayment {
    protected String id;
    protected TransactionType transactionType;

    public CLBasePayment() {
    }

    public CLBasePayment(TransactionType transactionType) {
        this.transactionType = transactionType;
    }
}
