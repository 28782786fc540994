/*
 * Payment option whose protected constructor passes a null transaction type to the base.
 */
package com.prirerio.android.sdk;

public class CLOvoPushToPay extends  CLBasePayment{

    protected CLOvoPushToPay() {
        super(null);
    }
}
