/*
 * Writes debug text to Logcat and appends it, with a timestamp, to log.txt in the app's folder on
 * external storage, creating that folder when it is missing. log writes while loggingEnabled is
 * set, logDebug only while verbose is set, and deleteLogs empties the folder.
 */
package com.bbpos.simplyprint;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class Logger {
	private static String logPath = "";
	private static boolean loggingEnabled = true;
	private static boolean verbose = false;
	private static final String tag = "com.bbpos.simplyprint.f";
	private static SimplyPrintController controller;
	protected static final byte[] emptyBytes = {};
	
	/**
	 * Records the folder the log files go to.
	 */
	protected static void init() {
		logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
	}
	
	/**
	 * Deletes each file in the log folder; if the folder is missing, listFiles returns null, and
	 * the resulting exception is swallowed.
	 */
	public static void deleteLogs() {
		if (loggingEnabled) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
			
			try {
				File[] files = new File(path).listFiles();
				for (File file : files) {
					file.delete();
				}
			} catch (Exception e) {
			}
		}
	}
	
	protected static void log(String message) {
		if (loggingEnabled) {
			Log.d("testing", message);
			
			String timeStamp;
			// Puts the local time, to the second, in front of the message and ends the entry with
			// a newline. The file is opened in append mode and closed after every entry, and any
			// I/O failure is printed and otherwise ignored.
			timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
			message = "(" + timeStamp + ") " + message + "\n";
			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
			try {
				
				File dir = new File(path);
				if(!dir.isDirectory()){
					dir.mkdirs();
				}
				
				FileOutputStream file = new FileOutputStream(path + "log.txt", true);
				file.write(message.getBytes());
				file.flush();
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected static void logDebug(String message) {
		SimplyPrintController c = controller;
		
		if (verbose) {
			Log.d(tag, message);
			
			String timeStamp;
			timeStamp = new SimpleDateFormat("").format(Calendar.getInstance().getTime());
			message = "(" + timeStamp + ") " + message + "\n";
			
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.simplyprint/";
			try {
				File dir = new File(path);
				if(!dir.isDirectory()){
					dir.mkdirs();
				}
				
				FileOutputStream file = new FileOutputStream(path + "log.txt", true);
				file.write(message.getBytes());
				file.flush();
				file.close();
			} catch (Exception e) {
			}
		}
	}
}
