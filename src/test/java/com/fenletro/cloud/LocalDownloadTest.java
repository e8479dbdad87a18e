/*
 * Seeds the app's files with three recordings, two for one serial and one for another, each made
 * of a video, a JPEG snapshot and a JSON info file. It checks that the download list groups them
 * by serial with counts. Opening a serial lists its videos with duration, size and snapshot. Edit
 * mode, a tick and Delete then remove one recording's three files, and the list screen recounts on
 * resume.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenletro.cloud.activity.McldActivityMyLocalDownload;
import com.fenletro.cloud.activity.McldActivityMyLocalDownloadSimpleDev;
import com.fenletro.util.MResource;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocalDownloadTest {

	private static View view(Activity activity, String id) {
		return activity.findViewById(MResource.getViewIdByName(activity, id));
	}

	private static void write(File file, byte[] data) throws Exception {
		// Creates the parent folders so that the first write into each folder succeeds.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	@Test
	public void twoVideosOfACameraListedWithSizesAndOneDeleted() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		File videos = new File(app.getFilesDir(), app.LOCAL_VIDEO);
		String[] serials = { "1jfiegbqaaaaa", "1jfiegbqaaaaa", "1jfiegbqbbbbb" };
		for (int i = 0; i < 3; i++) {
			// Sizes are 1536, 3072 and 4608 bytes; the first two belong to one serial and show as
			// 1.50K and 3.00K. Each video name is its videoAddress followed by picAddress and
			// .mp4, e.g. video0_ + 0.jpg + .mp4.
			write(new File(videos, "video" + i + "_" + i + ".jpg.mp4"), new byte[1536 * (i + 1)]);
			FileOutputStream picture = new FileOutputStream(new File(videos, i + ".jpg"));
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
			picture.close();
			// A duration of 65000 ms is the 00:01:05 asserted later.
			write(new File(new File(app.getFilesDir(), app.LOCAL_VIDEO_INFO), i + ".json"), new JSONObject()
					.put("serialNumber", serials[i]).put("duration", "65000").put("date", "1700000000000")
					.put("videoAddress", "video" + i + "_").put("picAddress", i + ".jpg").toString().getBytes());
		}
		ActivityController<McldActivityMyLocalDownload> list = Robolectric.buildActivity(McldActivityMyLocalDownload.class).setup();
		ActivityController<McldActivityMyLocalDownloadSimpleDev> dev = null;
		try {
			ListView serialList = (ListView) view(list.get(), "list_download");
			assertEquals("1jfiegbqaaaaa (2)\n1jfiegbqbbbbb (1)\n", TestSupport.texts(serialList));
			// The click only records the next activity, so the test builds the per-serial screen
			// from that intent.
			shadowOf(serialList).performItemClick(0);
			dev = Robolectric.buildActivity(McldActivityMyLocalDownloadSimpleDev.class,
					shadowOf(list.get()).getNextStartedActivity()).setup();
			final Activity activity = dev.get();
			ListView videoList = (ListView) view(activity, "list_download");
			String shown = TestSupport.texts(activity.getWindow().getDecorView());
			assertTrue(shown, shown.contains("1jfiegbqaaaaa\nEdit\nID:1jfiegbqaaaaa\nDuration:00:01:05\n"));
			assertTrue(shown, shown.contains("Size:1.50K\n") && shown.contains("Size:3.00K\n") && !shown.contains("bbbbb"));
			ImageView snap = (ImageView) videoList.getChildAt(0).findViewById(MResource.getViewIdByName(activity, "image_snap"));
			// The row's snapshot keeps the 4 pixel width of the 4 by 3 bitmap saved as its
			// picture.
			assertEquals(4, ((BitmapDrawable) snap.getDrawable()).getBitmap().getWidth());

			// The first click enters edit mode, where the same control reads Delete; the second
			// click deletes the ticked rows.
			view(activity, "text_manager").performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Delete", TestSupport.texts(view(activity, "text_manager")).trim());
			videoList.getChildAt(0).findViewById(MResource.getViewIdByName(activity, "checkbox")).performClick();
			// a row bound again (as on scrolling) keeps its tick
			((BaseAdapter) videoList.getAdapter()).getView(0, videoList.getChildAt(0), videoList);
			assertTrue(((CheckBox) videoList.getChildAt(0).findViewById(MResource.getViewIdByName(activity, "checkbox"))).isChecked());
			view(activity, "text_manager").performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shown = TestSupport.texts(videoList);
			assertTrue(shown, !shown.contains("Size:1.50K") && shown.contains("Size:3.00K"));
			// Deleting removes the row's video, snapshot and info file, while the other
			// recording's video stays.
			assertFalse(new File(videos, "video0_0.jpg.mp4").exists() || new File(videos, "0.jpg").exists()
					|| new File(app.getFilesDir(), app.LOCAL_VIDEO_INFO + "/0.json").exists());
			assertTrue(new File(videos, "video1_1.jpg.mp4").exists());
			// Pausing and resuming the list screen makes it count again, now one recording per
			// serial.
			list.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("1jfiegbqaaaaa (1)\n1jfiegbqbbbbb (1)\n", TestSupport.texts(serialList));
		} finally {
			list.destroy();
			if (dev != null) {
				dev.destroy();
			}
		}
	}
}
