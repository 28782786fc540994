package com.prirerio.android.sdk.util.encryption;

import java.io.UnsupportedEncodingException;

/**
 * Hex data.
 */
public class CLHexUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Convert array of byte to hexa string.
     *
     * @param bytes {@link byte[]}
     * @return {@link String}
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;

            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Convert hex string to array of byte.
     *
     * @param str {@link String}
     * @return {@link byte[]}
     */
    public static byte[] stringToIntByteArray(String str) {
        byte[] buffer = null;
        byte[] bStrArray;
        try {
            bStrArray = str.getBytes("ISO-8859-1");
            buffer = new byte[bStrArray.length / 2];
            for (int i = 0; i < bStrArray.length; i++) {
                if (bStrArray[i] >= 0x61 && bStrArray[i] <= 0x66) {
                    bStrArray[i] = (byte) (bStrArray[i] - 0x61 + 10);
                } else if (bStrArray[i] >= 0x41 && bStrArray[i] <= 0x46) {
                    bStrArray[i] = (byte) (bStrArray[i] - 0x41 + 10);
                } else if (bStrArray[i] >= 0x30 && bStrArray[i] <= 0x39) {
                    bStrArray[i] = (byte) (bStrArray[i] - 0x30);
                }
            }
            for (int i = 0, j = 0; i < bStrArray.length; i += 2, j++) {
                String bs = String.format("%02x", bStrArray[i] * 0x10 + bStrArray[i + 1]);
                buffer[j] = (byte) Integer.parseInt(bs, 16);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Convert ascii string to hex string.
     *
     * @param arg {@link String}
     * @return {@link String}
     */
    public static String asciiToHex(String arg) {
        char[] chars = arg.toCharArray();
        StringBuilder hex = new StringBuilder();
        for (char ch : chars) {
            hex.append(String.format("%02x", (int) ch));
        }
        return hex.toString();
    }

    /**
     * Convert dec to hex.
     *
     * @param dec int value
     * @return {@link String}
     */
    public static String decToHex(int dec) {
        StringBuilder sb = new StringBuilder(2);
        sb.setLength(2);
        for (int i = 1; i >= 0; i--) {
            int v = dec & 0xF;

            sb.setCharAt(i, HEX[v]);

            dec >>= 4;
        }

        if (sb.length() == 1) {
            sb.append("0");
            sb.append(sb);
        }
        return sb.toString();
    }
}
