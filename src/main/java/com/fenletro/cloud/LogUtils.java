/*
 * Appends each message sent and each reply as one line to a file in the app's private files
 * directory. Each line starts with the local time to the millisecond, carries a direction prefix
 * and ends in CRLF.
 */
package com.fenletro.cloud;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the messages sent and their replies in a log file for troubleshooting.
 */
public class LogUtils {
	public static final String LOG_FILE = "http_log.txt";

	public static void saveRequestLogToSD(Context context, String request) {
		save(context, "Request--->" + request);
	}

	public static void saveResponseLogToSD(Context context, String response) {
		save(context, "respose<---" + response);
	}

	/**
	 * Synchronized so lines written from different threads do not interleave. The file is opened
	 * in append mode and closed for every line, and a write failure is only printed.
	 */
	private static synchronized void save(Context context, String line) {
		try {
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\r\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
