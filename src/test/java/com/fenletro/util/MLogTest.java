/*
 * Checks MLog's saving to a file: which tags are kept, the line layout, reading back by time span,
 * truncation at a maximum length, and clearing. MLog's settings are static, so the finally block
 * restores the limit, both flags and the file name for later tests.
 */
package com.fenletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

	/**
	 * Idling the main looper first lets queued writes reach the file before it is read.
	 */
	private static String saved() {
		shadowOf(Looper.getMainLooper()).idle();
		return MLog.getSaveAllLog();
	}

	@Test
	public void savesByTagOrAllTruncatesReadsByTimeAndClears() {
		String fileName = MLog.fileName;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(MLog.dirPath).mkdirs();
		MLog.setSaveFileName("mlog_test");
		new File(MLog.getFilePath()).delete();
		try {
			MLog.isSaveLog = true;
			// With isSaveLog on, Request---> lines are kept, while other tags need addSaveTag. A
			// tag that is removed stops being kept.
			MLog.e("Request--->", "kept");
			MLog.e("Other", "dropped");
			MLog.addSaveTag("Camera");
			MLog.i("Camera", "tag added");
			MLog.removeSaveTag("Camera");
			MLog.w("Camera", "tag removed");
			String log = saved();
			// Line layout: [MLog], the date, a 12-character time, the tag, two spaces, the
			// message, a period, then the calling file and line.
			assertTrue(log, log.matches("\\[MLog\\]\\d{4}-\\d\\d-\\d\\d [\\d:.]{12} Request--->  kept\\. MLogTest\\.java:\\d+.*"));
			assertTrue(log, log.contains("Camera  tag added") && !log.contains("dropped") && !log.contains("tag removed"));

			MLog.isSaveAllLog = true;
			MLog.v("Other", "all");
			assertTrue(saved().contains("Other  all"));

			long now = System.currentTimeMillis();
			String range = MLog.getSaveTimeLog(now, 60000);
			assertTrue(range, range.contains("kept") && range.contains("all") && range.endsWith("\r\n"));
			// A 60000 ms span at now covers the lines just written. A 1000 ms span a minute
			// earlier finds none and gives an empty string.
			assertEquals("", MLog.getSaveTimeLog(now - 60000, 1000));

			MLog.setMaxLength(10);
			// With the limit at 10, the next write starts the file afresh and drops the earlier
			// lines.
			MLog.e("Other", "after the limit");
			log = saved();
			assertTrue(log, log.contains("after the limit") && !log.contains("kept"));

			MLog.clearLogFile();
			assertFalse(new File(MLog.dirPath).exists());
			assertEquals("", MLog.getSaveAllLog());
		} finally {
			MLog.setMaxLength(2 * 1024 * 1024);
			MLog.isSaveLog = MLog.isSaveAllLog = false;
			MLog.fileName = fileName;
		}
	}
}
