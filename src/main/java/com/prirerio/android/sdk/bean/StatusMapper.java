/*
 * Looks up ApprovalStatus constants by numeric code or by message and turns a status back into its
 * code string. It also exposes the full status list and a fixed subset of thirteen statuses in two
 * index-aligned forms. Every method is static and builds a new array or list on each call, so
 * callers may change what they get.
 */
package com.prirerio.android.sdk.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusMapper {

    /**
     * Returns the matching Status, not a string, or null when no code matches; the loop never
     * breaks, so if two constants shared a code the last one would win.
     */
    public static Status convertStatusCodeToString(int status) {
        Status result = null;

        for (Status s : ApprovalStatus.values()) {
            if (status == s.getCode()) {
                result = s;
            }
        }

        return result;
    }

    /**
     * A null status throws NullPointerException; a code of 5 becomes "5".
     */
    public static String convertStatusEnumToCode(Status status) {
        return Integer.toString(status.getCode());
    }

    public static Status getStatusFromMessage(String message) {
        Status result = null;

        for (Status s : ApprovalStatus.values()) {
            // The message is the receiver of equals, so a null message throws NullPointerException
            // instead of returning null, while a constant whose own message is null just never
            // matches.
            if (message.equals(s.getMessage())) {
                result = s;
            }
        }

        return result;
    }

    public static int getCombinedStatusSize() {
        return ApprovalStatus.values().length;
    }

    public static List<Status> getCombinedStatus() {
        List<Status> result = new ArrayList<>();
        Collections.addAll(result, ApprovalStatus.values());
        return result;
    }

    public static Status[] getSearchableStatuses() {
        return new Status[]{
                ApprovalStatus.APPROVED,
                ApprovalStatus.REVERSED,
                ApprovalStatus.VOIDED,
                ApprovalStatus.PENDING_SIGNATURE,
                ApprovalStatus.PENDING_TC_ADVICE,
                ApprovalStatus.SETTLED,
                ApprovalStatus.ISSUER_REFERRAL,
                ApprovalStatus.NOT_ACCEPTED,
                ApprovalStatus.DO_NOT_HONOR,
                ApprovalStatus.DECLINED,
                ApprovalStatus.EXPIRED_CARD,
                ApprovalStatus.ERROR_CALL_HELP,
                ApprovalStatus.PROCESSING_ERROR
        };
    }

    /**
     * Holds the same thirteen statuses in the same order as getSearchableStatuses, so index i of
     * both arrays names one status; edit the two lists together.
     */
    public static String[] getSearchableStatusCodesInStringFormat() {
        return new String[]{
                ApprovalStatus.APPROVED.getCodeInStringFormat(),
                ApprovalStatus.REVERSED.getCodeInStringFormat(),
                ApprovalStatus.VOIDED.getCodeInStringFormat(),
                ApprovalStatus.PENDING_SIGNATURE.getCodeInStringFormat(),
                ApprovalStatus.PENDING_TC_ADVICE.getCodeInStringFormat(),
                ApprovalStatus.SETTLED.getCodeInStringFormat(),
                ApprovalStatus.ISSUER_REFERRAL.getCodeInStringFormat(),
                ApprovalStatus.NOT_ACCEPTED.getCodeInStringFormat(),
                ApprovalStatus.DO_NOT_HONOR.getCodeInStringFormat(),
                ApprovalStatus.DECLINED.getCodeInStringFormat(),
                ApprovalStatus.EXPIRED_CARD.getCodeInStringFormat(),
                ApprovalStatus.ERROR_CALL_HELP.getCodeInStringFormat(),
                ApprovalStatus.PROCESSING_ERROR.getCodeInStringFormat(),
        };
    }
}
