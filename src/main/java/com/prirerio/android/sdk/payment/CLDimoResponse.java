package com.prirerio.android.sdk.payment;

/**
 * The result of a Dimo invoice: a payment response, with the invoice's status (new, paid, expired,
 * cancelled).
 */
public class CLDimoResponse extends CLPaymentResponse {

    private String invoiceStatus;

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }
}
