package com.prirerio.android.sdk.util.encryption;

public class CLMathUtil {

    /**
     * Convert byte array to string.
     *
     * @param bytes bytes to convert
     * @param gap   when false, the hex values are separated by spaces
     * @return upper case hex string, empty for null or empty input
     */
    public static String byteArrayToString(byte[] bytes, boolean gap) {
        if (bytes == null || bytes.length == 0) return "";

        StringBuffer sb = new StringBuffer();

        if (bytes != null && bytes.length > 0) {
            sb.append(Integer.toHexString((bytes[0] & 0xF0) >> 4));
            sb.append(Integer.toHexString((bytes[0] & 0xF)));
        }

        for (int i = 1; i < bytes.length; i++) {
            if (!gap) sb.append(" ");
            sb.append(Integer.toHexString((bytes[i] & 0xF0) >> 4));
            sb.append(Integer.toHexString((bytes[i] & 0xF)));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Convert String to byte array.
     *
     * @param s hex string, spaces are ignored
     * @return decoded bytes
     */
    public static byte[] StringToByteArray(String s) {
        s = s.replaceAll(" ", "");
        byte[] b = new byte[s.length() / 2];

        for (int i = 0; i < s.length(); i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }

        return b;
    }
}
