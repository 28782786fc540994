/*
 * Holds the single mini ATM transfer option, which stays null until it is set.
 */
package com.prirerio.android.sdk;

public class CLMiniAtm {
    private CLMiniAtmTransferPay transferPay;

    public CLMiniAtmTransferPay getTransferPay() {
        return transferPay;
    }

    public void setTransferPay(CLMiniAtmTransferPay transferPay) {
        this.transferPay = transferPay;
    }
}
