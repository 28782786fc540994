/*
 * Payment option with the DIMOPAY transaction type and the id "DIMO".
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

public class CLDimoPay extends CLBasePayment {
	public CLDimoPay() {
		super(TransactionType.DIMOPAY);
		id="DIMO";
	}
}
