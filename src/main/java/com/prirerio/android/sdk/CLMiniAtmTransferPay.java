/*
 * Describes the mini ATM transfer option, with transaction type MINIATM_TRANSFER and id
 * "TRANSFER". It carries a set of bank codes, a transfer type and a preset bank code, and all
 * three stay null until the caller sets them. addBank creates the bank set on first use, so
 * callers need not set one up first.
 */
package com.prirerio.android.sdk;

import com.prirerio.android.sdk.bean.TransactionType;

import java.util.HashSet;
import java.util.Set;

public class CLMiniAtmTransferPay extends CLBasePayment {

    public static final String ALL_BANK_CODES = "xxxx";
    private Set<String> banks;
    private CLTransferType transferType; // AUTO or MANUAL
    private String transferBankCodePreset;

    public CLMiniAtmTransferPay() {
        super(TransactionType.MINIATM_TRANSFER);
        this.id = "TRANSFER";
    }

    public Set<String> getBanks() {
        return banks;
    }

    /**
     * Replaces the set reference. Passing null drops every bank, and the next addBank then starts
     * a fresh set.
     */
    public void setBanks(Set<String> banks) {
        this.banks = banks;
    }

    /**
     * Creates a HashSet lazily, so the first call works even when no set was given, and a repeated
     * code is stored once. If a set came in through setBanks, the code is added to that same set
     * object.
     */
    public void addBank(String bank) {
        if (banks == null) {
            banks = new HashSet<>();
        }
        banks.add(bank);
    }

    public CLTransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(CLTransferType transferType) {
        this.transferType = transferType;
    }

    public String getTransferBankCodePreset() {
        return transferBankCodePreset;
    }

    public void setTransferBankCodePreset(String transferBankCodePreset) {
        this.transferBankCodePreset = transferBankCodePreset;
    }

    /**
     * Wraps the preset in quotes but prints the bank set and the transfer type through their own
     * toString.
     */
    @Override
    public String toString() {
        return "MiniAtmTransferPay{" +
                "id='" + id + '\'' +
                ", transactionType=" + transactionType +
                ", banks=" + banks +
                ", transferType=" + transferType +
                ", transferBankCodePreset='" + transferBankCodePreset + '\'' +
                '}';
    }

    /**
     * Only these two modes exist, matching the field's inline note.
     */
    public enum CLTransferType {
        MANUAL,
        AUTO
    }
}
