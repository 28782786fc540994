/*
 * Payment option whose constructor passes a null transaction type and sets no id.
 */
package com.prirerio.android.sdk;

public class CLGoPayQR extends CLBasePayment {
    protected CLGoPayQR() {
		super(null);
	}
}
