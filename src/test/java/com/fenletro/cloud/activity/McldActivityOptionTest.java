/*
 * Covers the settings screen. The ringtone chosen on McldActivityRingtone and the sound switch
 * must survive into a new activity. Clearing the cache must delete the app's storage folders and
 * reset the main preferences. Three long clicks on the version row must lead through a password
 * screen to the developer options. Started intents are taken from the shadow activity and replayed
 * into new controllers, and view is shared with McldActivityDevelopOptionTest.
 */
package com.fenletro.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class McldActivityOptionTest {

	/**
	 * Looks up the numeric id for a layout name at run time through MResource, so the tests refer
	 * to views by name alone.
	 */
	static View view(Activity activity, String id) {
		return activity.findViewById(MResource.getViewIdByName(activity, id));
	}

	/**
	 * Searches a view tree depth first for a Button whose text is exactly OK. Children are visited
	 * in order and the first hit wins; the result is null if there is none. The instanceof test in
	 * the loop condition ends the loop at once for views that are not groups.
	 */
	private static Button ok(View view) {
		if (view instanceof Button && ((Button) view).getText().toString().equals("OK")) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = ok(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void keepsRingtoneAndSwitchesClearsCacheAndGuardsDeveloperOptions() {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		ActivityController<McldActivityOption> first = Robolectric.buildActivity(McldActivityOption.class).setup();
		McldActivityOption activity = first.get();
		// this style has no video buffer time and no full screen
		assertFalse(view(activity, "video_viewgroup").isShown() || view(activity, "switcherButtonFullScreen").isShown());
		assertEquals("1", ((TextView) view(activity, "ringtone_choose")).getText().toString());
		view(activity, "notify_ringtone").performClick();
		// The ringtone screen is built from the intent the option screen started, so it receives
		// the same extras.
		ActivityController<McldActivityRingtone> ringtone = Robolectric.buildActivity(McldActivityRingtone.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		RadioGroup group = (RadioGroup) view(ringtone.get(), "ringtone_group");
		assertEquals(3, group.getChildCount());
		// The checked id 1 matches the ringtone 1 shown earlier. Clicking the child at index 2
		// later makes the option screen show 3.
		assertEquals(1, group.getCheckedRadioButtonId());
		group.getChildAt(2).performClick();
		view(ringtone.get(), "button_back").performClick();
		assertTrue(ringtone.get().isFinishing());
		ringtone.destroy();
		// Pause then resume makes the option screen reread the choice that the ringtone screen
		// saved.
		first.pause().resume();
		assertEquals("3", ((TextView) view(activity, "ringtone_choose")).getText().toString());
		view(activity, "switcherButtonSound").performClick();
		first.pause().stop().destroy();

		ActivityController<McldActivityOption> second = Robolectric.buildActivity(McldActivityOption.class).setup();
		activity = second.get();
		try {
			assertEquals("3", ((TextView) view(activity, "ringtone_choose")).getText().toString());
			assertFalse(((SwitcherButton) view(activity, "switcherButtonSound")).isChecked());
			assertTrue(((SwitcherButton) view(activity, "switcherButtonVibrate")).isChecked());

			FileUtils files = FileUtils.getInstance(app);
			String[] folders = { app.CACHE_PATH, app.DEVICE_PATH, app.LOCAL_VIDEO, app.LOCAL_BOX_VIDEO_INFO, "Crash" };
			for (String folder : folders) {
				// mkdirs returning true also proves each folder was absent beforehand, so the
				// later exists checks mean something.
				assertTrue(new File(files.getStorageDirectory(folder), "sub").mkdirs());
			}
			view(activity, "cache_clear").performClick();
			ok(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
			for (String folder : folders) {
				assertFalse(folder, new File(files.getStorageDirectory(folder)).exists());
			}
			// Clearing the cache also empties mcld_sharedPrefs, so the ringtone falls back from 3
			// to its default of 1.
			assertTrue(app.getSharedPreferences("mcld_sharedPrefs", 0).getAll().isEmpty());
			assertEquals(1, app.GetParam("ringtone"));

			View version = view(activity, "ipc_version_viewgroup");
			version.performLongClick();
			version.performLongClick();
			// Two long clicks start nothing; the third starts the password check.
			assertNull(shadowOf(activity).getNextStartedActivity());
			version.performLongClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			ActivityController<McldActivityDevelopOptionPwdValidate> validate = Robolectric.buildActivity(
					McldActivityDevelopOptionPwdValidate.class, intent).setup();
			EditText password = (EditText) view(validate.get(), "form_edit1");
			password.setText("wrong");
			view(validate.get(), "form_ok").performClick();
			// A wrong password keeps the screen open with only an error toast. The
			// mcs_develop_option_password string opens the developer options and finishes the
			// check screen.
			assertEquals(MResource.getStringValueByName(app, "mcs_password_error"), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(validate.get()).getNextStartedActivity());
			assertFalse(validate.get().isFinishing());
			password.setText(MResource.getStringValueByName(app, "mcs_develop_option_password"));
			view(validate.get(), "form_ok").performClick();
			assertEquals(McldActivityDevelopOption.class.getName(),
					shadowOf(validate.get()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(validate.get().isFinishing());
			validate.destroy();
		} finally {
			second.destroy();
		}
	}
}
