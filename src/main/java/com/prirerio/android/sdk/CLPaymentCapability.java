/*
 * Groups the available payment options, one slot per kind: cash, credit, debit, local and
 * international card, several QR or wallet options, installment and mini ATM. Each slot is a plain
 * reference that starts null and is replaced whole by its setter. The slots are never checked
 * against each other, so a caller may fill any combination, for example both debitPay and
 * localCardPay.
 */
package com.prirerio.android.sdk;

public class CLPaymentCapability {
    private CLCashPay cashPay;
    private CLCreditPay creditPay;
    private CLDebitPay debitPay;
    /**
     * The local card slot holds a debit-typed option, while the international card slot below
     * holds a credit-typed one. Both accept an optional set of card schemes.
     */
    private CLLocalCardPay localCardPay;
    private CLInternationalCardPay internationalCardPay;
    private CLDimoPay dimoPay;
    /**
     * Sits one level deeper than the other slots. Reach it through getMiniAtm().getTransferPay()
     * and check both results for null.
     */
    private CLMiniAtm miniAtm;
    /**
     * Seeded with the PIN and SIGNATURE verification modes. Its item set stays null until it is
     * set.
     */
    private CLInstallmentPay installmentPay;
    /**
     * These types, like ovoPushToPay and kredivoPay, have protected constructors, so only classes
     * in this package or subclasses can create them.
     */
    private CLTcashQRPay tcashQrPay;
    private CLGoPayQR gopayQR;
    private CLOvoPushToPay ovoPushToPay;
    private CLKredivoPay kredivoPay;

    public CLCashPay getCashPay() {
        return cashPay;
    }

    public void setCashPay(CLCashPay cashPay) {
        this.cashPay = cashPay;
    }

    public CLCreditPay getCreditPay() {
        return creditPay;
    }


    public void setCreditPay(CLCreditPay creditPay) {
        this.creditPay = creditPay;
    }


    public CLDebitPay getDebitPay() {
        return debitPay;
    }


    public void setDebitPay(CLDebitPay debitPay) {
        this.debitPay = debitPay;
    }


    public CLLocalCardPay getLocalCardPay() {
        return localCardPay;
    }

    public void setLocalCardPay(CLLocalCardPay localCardPay) {
        this.localCardPay = localCardPay;
    }

    public CLInternationalCardPay getInternationalCardPay() {
        return internationalCardPay;
    }

    public void setInternationalCardPay(CLInternationalCardPay internationalCardPay) {
        this.internationalCardPay = internationalCardPay;
    }

    public CLDimoPay getDimoPay() {
        return dimoPay;
    }

    public void setDimoPay(CLDimoPay dimoPay) {
        this.dimoPay = dimoPay;
    }

    public CLMiniAtm getMiniAtm() {
        return miniAtm;
    }

    public void setMiniAtm(CLMiniAtm miniAtm) {
        this.miniAtm = miniAtm;
    }

    public CLInstallmentPay getInstallmentPay() {
        return installmentPay;
    }

    public void setInstallmentPay(CLInstallmentPay installmentPay) {
        this.installmentPay = installmentPay;
    }

    public CLTcashQRPay getTcashQrPay() {
        return tcashQrPay;
    }

    public void setTcashQrPay(CLTcashQRPay tcashQrPay) {
        this.tcashQrPay = tcashQrPay;
    }

    public CLGoPayQR getGopayQR() {
        return gopayQR;
    }

    public void setGopayQR(CLGoPayQR gopayQR) {
        this.gopayQR = gopayQR;
    }

    public CLOvoPushToPay getOvoPushToPay() {
        return ovoPushToPay;
    }

    public void setOvoPushToPay(CLOvoPushToPay ovoPushToPay) {
        this.ovoPushToPay = ovoPushToPay;
    }

    public CLKredivoPay getKredivoPay() {
        return kredivoPay;
    }

    public void setKredivoPay(CLKredivoPay kredivoPay) {
        this.kredivoPay = kredivoPay;
    }
}
