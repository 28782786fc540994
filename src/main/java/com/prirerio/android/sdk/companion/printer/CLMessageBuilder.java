/*
 * Formats text for the printer by building padded two-column lines and by word-wrapping long text
 * to a fixed width through recursion.
 */
package com.prirerio.android.sdk.companion.printer;

public class CLMessageBuilder {

    private static String newLine = "{br}";
    private static String resetFormat = "{reset}";

    /**
     * leftValue and rightValue are widths spliced into the format: "10" and "5" give
     * "%1$-10s%2$5s", which left-justifies leftContent in 10 columns and right-justifies
     * rightContent in 5; longer content is not cut.
     */
    static String paddingFormat(String leftValue, String leftContent, String rightValue, String rightContent) {
        String format = "%1$-" + leftValue + "s%2$" + rightValue + "s";
        return String.format(format, leftContent, rightContent);
    }

    // Wraps the text into lines of at most wrapLength characters, breaking at the last space where possible.
    static String formatting(String actual, int wrapLength) {
        String result = actual;
        try {
            String trimmedValue = actual.trim();
            try {
                // When the text is no longer than wrapLength, substring throws, and the catch
                // returns the text unchanged, which ends the recursion.
                String prefix = trimmedValue.substring(0, wrapLength + 1);
                if (prefix.lastIndexOf(' ') < 0) {
                    result = new StringBuilder().append(prefix.substring(0, wrapLength)).append("\n").append(formatting(trimmedValue.substring(wrapLength), wrapLength)).toString();
                } else {
                    // For "ab cd ef" with width 4, the prefix "ab cd" breaks at index 2, giving
                    // "ab" and recursing on " cd ef", so the result is "ab\ncd\nef".
                    result = new StringBuilder().append(prefix.substring(0, prefix.lastIndexOf(' '))).append("\n").append(formatting(trimmedValue.substring(prefix.lastIndexOf(' ')), wrapLength)).toString();
                }
                result = result.trim();
            } catch (IndexOutOfBoundsException e) {
                result = trimmedValue;
            }
        } catch (IndexOutOfBoundsException ex) {
        }
        return result;
    }
}
