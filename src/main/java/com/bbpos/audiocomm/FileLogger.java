/*
 * Static logging helpers. logToFile and logToBbDeviceFile each send a line to logcat and append
 * it, timestamped, to log.txt in a package directory in external storage. debugEnabled gates
 * logToFile and fileLogEnabled gates logToBbDeviceFile; log and flush do nothing.
 */
package com.bbpos.audiocomm;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

final class FileLogger {
    private static boolean fileLogEnabled = false;
    /**
     * Nothing in this class sets it, so logToFile writes only if it is changed elsewhere.
     */
    private static boolean debugEnabled = false;
    private static String logDir = "";

    final static byte[] keyBytes = new byte[] { 0, 0, 0, 0 };

    static void setFileLogEnabled(boolean mode) {
        fileLogEnabled = mode;
    }

    /**
     * Empty body, so callers such as AudioReceiver get no output from it.
     */
    static void log(String logString) {
    }

    /**
     * Each call opens, writes, flushes and closes the file in append mode. A line looks like
     * "(yyyy-MM-dd HH:mm:ss.SSS) message" with a trailing newline, and any I/O error is ignored.
     */
    static void logToFile(String logString) {
        if (debugEnabled) {
            Log.d("com.bbpos", logString);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            logString = "(" + sdf.format(cal.getTime()) + ") " + logString + "\n";

            // Write in /Android/data/[package]/
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/com.bbpos.emvswipe.ui/";

            try {
                File dir = new File(dirPath);
                // The directory is created on first use if it is missing.
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                String filePath = dirPath + "log.txt";
                FileOutputStream out = new FileOutputStream(filePath, true);
                try {
                    // getBytes uses the platform default charset.
                    out.write(logString.getBytes());
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Same steps as logToFile, but gated by fileLogEnabled and written to a different directory.
     */
    static void logToBbDeviceFile(String logString) {
        if (fileLogEnabled) {
            Log.d("com.bbpos", logString);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            logString = "(" + sdf.format(cal.getTime()) + ") " + logString + "\n";

            // Write in /Android/data/[package]/
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/com.bbpos.bbdevice/";

            try {
                File dir = new File(dirPath);
                if (!dir.isDirectory()) {
                    dir.mkdirs();
                }

                String filePath = dirPath + "log.txt";
                FileOutputStream out = new FileOutputStream(filePath, true);
                try {
                    out.write(logString.getBytes());
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Each write is already flushed and closed, so there is nothing buffered to flush.
     */
    static void flush() {
    }

}
