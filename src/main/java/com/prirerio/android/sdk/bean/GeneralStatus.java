/*
 * Deprecated set of status constants, each pairing a code with a message and implementing Status,
 * with lookups by code and by exact message that return null when nothing matches.
 */
package com.prirerio.android.sdk.bean;

/**
 * Contain enum definition related to list of transaction status
 */
@Deprecated
public enum GeneralStatus implements Status {
    CASH_SUCCESS(90, "Cash Successful"),
    APPROVED(100, "Approved"),
    REVERSED(101, "Reversed"),
    VOIDED(102, "Voided"),
    PENDING_SIGNATURE(103, "Pending Signature"),
    SETTLED(104, "Settled"),
    PENDING_TC_ADVICE(105, "Pending TC Advice"),
    NOT_ACCEPTED(120, "Not accepted"),
    PROCESSING_ERROR(199, "Processing Error"),
    PENDING(200, "Pending"),
    UNPAID(300, "Unpaid"),
    AUTHORIZING(301, "Authorizing"),
    /**
     * DECLINED uses code 302 here but 250 in ApprovalStatus, and codes 100 to 105 exist in both
     * enums, so a bare code does not show which enum it came from.
     */
    DECLINED(302, "Declined");

    private final int code;
    private final String message;

    GeneralStatus(final int code,
                  final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getCodeInStringFormat() {
        return Integer.toString(code);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getName() {
        return name();
    }

    public static com.prirerio.android.sdk.bean.GeneralStatus getStatus(final int code) {
        for (com.prirerio.android.sdk.bean.GeneralStatus status : com.prirerio.android.sdk.bean.GeneralStatus.values()) {
            if (status.code == code) {
                return status;
            }
        }

        return null;
    }

    /**
     * Matches case-sensitively: "Settled" returns SETTLED but "settled" returns null, and a null
     * argument also returns null.
     */
    public static GeneralStatus getStatusByMessage(String message) {
        for (GeneralStatus status : GeneralStatus.values()) {
            if(status.message.equals(message)){
                return status;
            }
        }

        return null;
    }
}
