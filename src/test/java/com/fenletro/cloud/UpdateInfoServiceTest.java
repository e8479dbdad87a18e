/*
 * Tests the update check run by the launcher and the block download under it. The first test sets
 * on StandInServer the version to offer and builds the launcher. It expects no dialog for the same
 * version, and for a newer one a dialog whose download saves the APK and starts the package
 * installer. The second runs DownloadThread for three 20000-byte blocks against StandInServer and
 * against a plain HttpServer that ignores Range, and expects the same file from both.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.utils.DownloadThread;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoServiceTest {

	/**
	 * Reads the whole body of url into memory; used both to set the offered version and to fetch
	 * the expected APK bytes.
	 */
	private static byte[] get(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	@Test
	public void newerVersionIsDownloadedAndInstalledSameVersionOffersNothing() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startStandIn(app);
		String standIn = "http://127.0.0.1:" + server.getPort();
		// Logging is turned on so that the "ccvs" line starting with "localversion" is captured by
		// ShadowLog and marks the end of the check.
		MLog.isOpenLog = true;
		get(standIn + "/standin/update?version=1.0.0");
		ActivityController<FragmentManageActivity> launcher = Robolectric.buildActivity(FragmentManageActivity.class).setup();
		try {
			// Only after the check has logged does the missing dialog show that nothing was
			// offered.
			TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("ccvs").stream().anyMatch(l -> l.msg.startsWith("localversion")));
			assertNull(ShadowDialog.getLatestDialog());
			// The first launcher is destroyed before the second is built; the variable is
			// reassigned, so finally destroys the second one.
			launcher.destroy();

			get(standIn + "/standin/update?version=1.2.0");
			launcher = Robolectric.buildActivity(FragmentManageActivity.class).setup();
			TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog shows, in this order, the title, the version, its notes and both buttons.
			assertEquals("New version\n1.2.0\nWhat is new in version 1.2.0\nCancel\nDownload\n", TestSupport.texts(dialog.getWindow().getDecorView()));
			// an empty download folder left by an earlier run
			new File(Environment.getExternalStorageDirectory(), "Vimtag_Download").mkdirs();
			// The download must succeed although the target folder already exists.
			dialog.findViewById(MResource.getViewIdByName(app, "download_btn")).performClick();
			// The progress bar is shown as soon as the download button is clicked.
			assertTrue(dialog.findViewById(MResource.getViewIdByName(app, "progressBar")).isShown());
			// Waits until the application records the installer start.
			TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent install = shadowOf(app).getNextStartedActivity();
			// When the installer starts, the progress text reads 100% and the dialog is closed.
			assertEquals("100%", ((TextView) dialog.findViewById(MResource.getViewIdByName(app, "dwn_progress"))).getText());
			assertFalse(dialog.isShowing());
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The file is named after the offered version and saved in the download folder.
			assertTrue(install.getData().getPath().endsWith("/Vimtag_Download/vimtag.1.2.0.apk"));
			// The saved file equals, byte for byte, what the server serves at /update/app.apk.
			assertArrayEquals(get(standIn + "/update/app.apk"), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			MLog.isOpenLog = false;
			launcher.destroy();
			server.stop();
		}
	}

	@Test
	public void blocksEndAtTheFileAndSkipWhereTheServerIgnoresRange() throws Exception {
		StandInServer server = new StandInServer(0);
		server.start();
		String url = "http://127.0.0.1:" + server.getPort() + "/update/app.apk";
		final byte[] data = get(url);
		// This server always answers 200 with the full body, whatever Range header it is sent.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		plain.createContext("/", ex -> {
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
			ex.close();
		});
		plain.start();
		try {
			// Both sources must produce the same file.
			for (String from : new String[] { url, "http://127.0.0.1:" + plain.getAddress().getPort() + "/" }) {
				File file = File.createTempFile("block", ".apk");
				DownloadThread last = null;
				// Ids 1 to 3 with a block size of 20000 run in turn on this thread. The third
				// block starts at byte 40000 and ends at the file's end, so its length is
				// data.length - 40000; for example, a 50000-byte file gives 10000.
				for (int id = 1; id <= 3; id++) {
					last = new DownloadThread(new URL(from), file, 20000, id);
					last.run();
				}
				// Only the last block is checked for completion and length.
				assertTrue(last.isCompleted());
				assertEquals(data.length - 40000, last.getDownloadLength());
				assertArrayEquals(from, data, Files.readAllBytes(file.toPath()));
			}
		} finally {
			plain.stop(0);
			server.stop();
		}
	}
}
