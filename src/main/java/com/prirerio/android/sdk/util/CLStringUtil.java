/*
 * Static helpers with no shared state: an empty-string check, stream reading, Base64 image
 * scaling, word capitalisation and hex-pair decoding. Each works on its arguments alone.
 */
package com.prirerio.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CLStringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Copies in chunks of up to 4096 bytes until read returns -1. The finally closes the
            // stream even when a read throws.
            for (int n; (n = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
        }
        // Decoding happens once, at the end, so a multi-byte UTF-8 character split across two
        // chunks still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * Decodes a Base64 image and scales it to the given width, keeping its proportions; null when
     * it is not an image.
     */
    public static Bitmap resizedVector(String base64, float width) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        // The height keeps the aspect ratio: a 400×200 image at width 300 becomes 300×150.
        // Math.max keeps a very wide image at least 1 pixel high.
        int height = Math.round(bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.max(height, 1), true);
    }

    /**
     * Upper-cases the first letter of each word and lower-cases the rest.
     */
    public static String capitalizeSentence(String sentence) {
        StringBuilder result = new StringBuilder(sentence.length());
        boolean wordStart = true;
        for (char c : sentence.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Whitespace marks the next character as a word start, so "hELLO wORLD" becomes "Hello
            // World". The first character is always upper-cased.
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    public static String hexString2AsciiString(String hex) {
        StringBuilder result = new StringBuilder();
        // Reads two hex digits per character, and a trailing odd digit is dropped: "414" gives
        // "A". A non-hex pair throws NumberFormatException.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            result.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return result.toString();
    }
}
