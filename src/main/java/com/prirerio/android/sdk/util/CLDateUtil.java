package com.prirerio.android.sdk.util;

import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The payment host keeps dates in UTC as "yyyy-MM-dd HH:mm:ss"; the SDK shows them in the phone's
 * time zone as "dd/MM/yyyy" and "HH:mm:ss" and prints them from that display form.
 */
public class CLDateUtil {

    private static final String HOST_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DISPLAY_DATE = "dd/MM/yyyy";
    private static final String DISPLAY_TIME = "HH:mm:ss";

    /**
     * The phone's time zone as an offset, e.g. "+07:00".
     */
    public static String getGMTCode() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    public static String[] getDisplayTransDate(JSONServiceDTO dto) {
        JSONTransaction detail = dto.getTransactionDetail();
        return toDisplay(detail.getTransactionDate(), detail.getTransactionTime());
    }

    public static String[] getDisplayVoidedDate(JSONServiceDTO dto) {
        JSONTransaction detail = dto.getTransactionDetail();
        return toDisplay(detail.getVoidedDate(), detail.getVoidedTime());
    }

    /**
     * "dd/MM/yyyy" becomes "dd MMM yyyy", e.g. "05 Mar 2019".
     */
    public static String getPrintedDate(String displayDate) {
        return reformat(displayDate, "dd MMM yyyy");
    }

    public static String getPrintedDateMaybank(String displayDate) {
        return reformat(displayDate, "dd/MM/yy");
    }

    public static String getReversePrintedDate(String displayDate) {
        return reformat(displayDate, "yyyy/MM/dd");
    }

    /**
     * A date that already holds its time ("yyyy-MM-dd HH:mm:ss") or a date with its time apart;
     * anything that does not parse is shown as it came.
     */
    private static String[] toDisplay(String date, String time) {
        String hostDate = date != null && !date.contains(" ") && time != null ? date + " " + time : date;
        try {
            SimpleDateFormat host = new SimpleDateFormat(HOST_FORMAT, Locale.US);
            host.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = host.parse(hostDate);
            return new String[]{new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(parsed),
                    new SimpleDateFormat(DISPLAY_TIME, Locale.US).format(parsed)};
        } catch (ParseException | NullPointerException e) {
            return new String[]{date, time};
        }
    }

    private static String reformat(String displayDate, String pattern) {
        try {
            Date parsed = new SimpleDateFormat(DISPLAY_DATE, Locale.US).parse(displayDate);
            return new SimpleDateFormat(pattern, Locale.US).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return displayDate;
        }
    }
}
