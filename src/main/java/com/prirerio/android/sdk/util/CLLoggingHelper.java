/*
 * Logs at verbose level. A missing message becomes empty, and a null one is logged as "null".
 */
package com.prirerio.android.sdk.util;

import android.util.Log;

/**
 * Verbose logging under the caller's tag.
 */
public class CLLoggingHelper {

    public static void verbose(String tag) {
        verbose(tag, "");
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
