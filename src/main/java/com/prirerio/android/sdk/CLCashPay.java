/*
 * Cash payment option that carries a list of verification modes, stored and returned as passed,
 * without copying.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.List;

public class CLCashPay extends CLBasePayment {

	private List<String> cashVerModes;

	/**
	 * Tags the payment with the CASH transaction type and the id "CASH".
	 */
	public CLCashPay() {
		super(TransactionType.CASH);
		id="CASH";
	}

	
	public List<String> getCashVerModes() {
		return cashVerModes;
	}

	public void setCashVerModes(List<String> cashVerModes) {
		this.cashVerModes = cashVerModes;
	}
}
