/*
 * Maps each transaction type to its outside string, with case-insensitive reverse lookups. Several
 * strings differ from the constant names, such as DIMOPAY as "PAY BY QR" and GOPAY_QR as "GO-PAY".
 */
package com.prirerio.android.sdk.bean;

public enum TransactionType {

    CASH("CASH"),
    CREDIT("CREDIT"),
    DEBIT("DEBIT"),
    PRIRERIO_LINK("PRIRERIO_LINK"),
    ECOMM("ECOMM"),
    TCASH_QR("TCASH_QR"),
    DIMOPAY("PAY BY QR"),
    QR("QR"),
    MINIATM_TRANSFER("MINIATM_TRANSFER"),
    INSTALLMENT("INSTALLMENT"),
    RECURRING("RECURRING"),
    PRE_AUTH("PRE-AUTH"),
    OFFLINE("OFFLINE"),
    MPAY("MANDIRI_PAY"),
    OVO_PUSH_TO_PAY("OVO"),
    GOPAY_QR("GO-PAY"),
    KREDIVO_QR("KREDIVO");

    private final String value;

    TransactionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans every constant, so "go-pay" returns GOPAY_QR; an unknown or null string returns null,
     * since equalsIgnoreCase(null) is false.
     */
    public static TransactionType getTransactionType(String transactionType) {
        for (TransactionType type : values()) {
            if (type.value.equalsIgnoreCase(transactionType))
                return type;
        }
        return null;
    }

    /**
     * Recognises only eight types, so "QR" or "OVO" returns null here; a null argument throws
     * NullPointerException because it is the receiver.
     */
    public static TransactionType getTransactionTypeByString(String transactionType) {
        if (transactionType.equalsIgnoreCase(CASH.getValue())) return CASH;
        else if (transactionType.equalsIgnoreCase(CREDIT.getValue())) return CREDIT;
        else if (transactionType.equalsIgnoreCase(DEBIT.getValue())) return DEBIT;
        else if (transactionType.equalsIgnoreCase(PRIRERIO_LINK.getValue())) return PRIRERIO_LINK;
        else if (transactionType.equalsIgnoreCase(ECOMM.getValue())) return ECOMM;
        else if (transactionType.equalsIgnoreCase(DIMOPAY.getValue())) return DIMOPAY;
        else if (transactionType.equalsIgnoreCase(MINIATM_TRANSFER.getValue())) return MINIATM_TRANSFER;
        else if (transactionType.equalsIgnoreCase(INSTALLMENT.getValue())) return INSTALLMENT;
        else return null;
    }

    /**
     * Gives e.g. TransactionType{value='PAY BY QR'}, not the constant name, so this text cannot be
     * fed to valueOf or the lookups above.
     */
    @Override
    public String toString() {
        return "TransactionType{" +
                "value='" + value + '\'' +
                '}';
    }
}
