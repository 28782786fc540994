package com.prirerio.android.sdk.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Amounts as printed on receipts, grouped by thousands.
 */
public class CLNumberUtil {

    /**
     * 1500000 becomes "1,500,000".
     */
    public static String commaFormatter(int amount) {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(amount);
    }

    /**
     * BNI receipts group with dots: 1500000 becomes "1.500.000".
     */
    public static String commaFormatterBNI(int amount) {
        return commaFormatter(amount).replace(',', '.');
    }
}
