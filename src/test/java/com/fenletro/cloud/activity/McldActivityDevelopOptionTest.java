/*
 * Drives the developer options screen under Robolectric. Values preset through
 * DevelopOptionSingleton must show in the form. The share button must serve the MLog file over a
 * local HTTP server until its dialog is closed. Applied and typed settings must reach
 * SharedPrefsUtils when the activity is torn down. A second activity then checks that the saved
 * values come back and that the clean button removes them all.
 */
package com.fenletro.cloud.activity;

import static com.fenletro.cloud.activity.McldActivityOptionTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class McldActivityDevelopOptionTest {

	/**
	 * Reads a whole response as one string, because the \A delimiter makes Scanner return
	 * everything up to the end of input. A refused connection surfaces as IOException, which the
	 * test uses to prove the share server has stopped.
	 */
	private static String get(String path) throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:7080/" + path.replace(" ", "%20")).openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private static EditText edit(ActivityController<?> c, String id) {
		return (EditText) view(c.get(), id);
	}

	@Test
	public void showsAppliesResetsAndSharesTheLog() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		DevelopOptionSingleton option = DevelopOptionSingleton.getInstance();
		option.setmPortalServerAddress(app, "127.0.0.1:1");
		option.setmLogInput(app, true);
		// Mounted storage and an existing MLog.dirPath let the error line be written. Idling the
		// main looper runs the work MLog queued there, so the file holds the line before the
		// activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(MLog.dirPath).mkdirs();
		MLog.e("Request--->", "line to share");
		shadowOf(Looper.getMainLooper()).idle();

		ActivityController<McldActivityDevelopOption> c = Robolectric.buildActivity(McldActivityDevelopOption.class).setup();
		try {
			assertEquals("127.0.0.1:1", edit(c, "textview_portal_address").getText().toString());
			assertTrue(((CheckBox) view(c.get(), "log_checkbox")).isChecked());
			// Gives the shadow ConnectivityManager an active, connected Wi-Fi network before share
			// is pressed.
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			view(c.get(), "share").performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// The server root answers with JSON naming the log file as download_name. The file
			// itself holds the tag, two spaces, then the message, as MLog writes it.
			assertTrue(get("").contains("\"download_name\":\"" + MLog.fileName + "\""));
			assertTrue(get(MLog.fileName).contains("Request--->  line to share"));
			dialog.findViewById(MResource.getViewIdByName(app, "close_share")).performClick();
			assertFalse(dialog.isShowing());
			// Once close_share has run, the same request must fail to connect.
			try {
				get("");
				fail("still served");
			} catch (IOException expected) {
			}

			edit(c, "textview_signal_server").setText("127.0.0.1:2");
			view(c.get(), "enable").performClick();
			// Only the signal address is applied here. The frequencies and the checkbox below
			// change afterwards, so the asserts after teardown check what the activity saved while
			// closing.
			view(c.get(), "button_apply").performClick();
			assertEquals("127.0.0.1:2", SharedPrefsUtils.getParam(app, "develop_option_signal_address"));
			edit(c, "textview_voice_highfreq").setText("18000");
			edit(c, "textview_voice_lowfreq").setText("");
			view(c.get(), "log_checkbox").performClick();
			c.pause().stop().destroy();
			assertEquals(18000, SharedPrefsUtils.getParam(app, "develop_option_voice_highfreq"));
			// a cleared frequency is not saved, and the settings after it are
			assertFalse(option.getmLogInput(app));

			c = Robolectric.buildActivity(McldActivityDevelopOption.class).setup();
			assertEquals("127.0.0.1:2", edit(c, "textview_signal_server").getText().toString());
			assertEquals("18000", edit(c, "textview_voice_highfreq").getText().toString());
			view(c.get(), "button_clean_set").performClick();
			assertTrue(c.get().isFinishing());
			// Clean finishes the activity, and pause and stop run before the keys are checked.
			// Destroy is left to the finally block, which destroys whichever controller c holds at
			// that moment.
			c.pause().stop();
			for (String key : new String[] { "already_set_develop_option", "develop_option_portal_address",
					"develop_option_signal_address", "develop_option_voice_highfreq", "develop_option_loginput" }) {
				assertFalse(key, app.getSharedPreferences(SharedPrefsUtils.FILE_NAME, 0).contains(key));
			}
			assertFalse(option.mAssignmentSign || MLog.isOpenLog);
		} finally {
			c.destroy();
		}
	}
}
