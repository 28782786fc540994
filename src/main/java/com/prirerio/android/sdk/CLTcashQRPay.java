/*
 * Payment option whose protected constructor passes a null transaction type to the base.
 */
package com.prirerio.android.sdk;

public class CLTcashQRPay extends  CLBasePayment{

    protected CLTcashQRPay() {
        super(null);
    }
}
