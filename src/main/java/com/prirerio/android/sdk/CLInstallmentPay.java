/*
 * Describes the installment payment option. The constructor fixes the transaction type to
 * INSTALLMENT, sets the id and seeds the verification modes. The installment items start as null
 * until the setter supplies them.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.HashSet;
import java.util.Set;

public class CLInstallmentPay extends CLBasePayment {

    /**
     * The setter stores the caller's set reference as is, so later changes the caller makes to
     * that set show up here.
     */
    private Set<CLInstallmentProductItem> installmentItemList;
    private Set<String> verificationModes;

    public Set<CLInstallmentProductItem> getInstallmentItemList() {
        return installmentItemList;
    }

    public void setInstallmentItemList(Set<CLInstallmentProductItem> installmentItemList) {
        this.installmentItemList = installmentItemList;
    }

    /**
     *  verificationModes by default 	: PIN, SIGNATURE
     *  installmentItemList 			: null
     */
    public CLInstallmentPay() {
        super(TransactionType.INSTALLMENT);
        this.id = "INSTALLMENT";
        this.verificationModes = new HashSet<>();
        verificationModes.add("PIN");
        verificationModes.add("SIGNATURE");
    }
}
