/*
 * Drives the launcher's Mine tab under Robolectric against a local StandInServer while a user is
 * signed in. Each row is clicked, and the activity it asks for is built from the captured intent
 * and checked. Sign-out is then confirmed through its dialog, and the tab's reset is checked.
 * Every controller built goes into one list, so the finally block can destroy them all before the
 * server stops.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.activity.McldActivityFaq;
import com.fenletro.cloud.activity.McldActivityMyLocalDownload;
import com.fenletro.cloud.activity.McldActivityTroubleShooting;
import com.fenletro.cloud.activity.McldActivityUserFeedback;
import com.fenletro.util.MResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
	/**
	 * Holds every ActivityController the test builds, with the launcher at index 0, so the finally
	 * block destroys each one even after a failed assertion.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	/**
	 * The view id is resolved from its resource name at run time through MResource, so a null
	 * return means no view with that name is in the activity's current layout.
	 */
	private static View view(Activity activity, String id) {
		return activity.findViewById(MResource.getViewIdByName(activity, id));
	}

	/**
	 * Depth-first search that returns the first TextView whose text equals text exactly, or null
	 * when none does; the test uses it to reach the dialog's "OK" button by its label.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the row and starts the screen it asks for. */
	private Activity open(Activity host, String row, Class<? extends Activity> screen) {
		// The row must be visible before the click; when it is not, the failure message names the
		// row.
		assertTrue(row, view(host, row).isShown());
		view(host, row).performClick();
		// Robolectric records the start request instead of launching the screen, so the intent is
		// taken from the host's queue, its target class is checked, and a new controller is set up
		// with that intent so the screen sees the same extras.
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Added to mControllers, so the finally block of the test destroys it.
		mControllers.add(Robolectric.buildActivity(screen, intent).setup());
		return (Activity) mControllers.get(mControllers.size() - 1).get();
	}

	@Test
	public void rowsOpenTheirScreensAndSignOutResetsTheTab() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startStandIn(app);
		app.isLogin = true;
		app.userName = "demo";
		SharedPrefsUtils.setParam(app, "pd_faq", "true");
		mControllers.add(Robolectric.buildActivity(FragmentManageActivity.class).setup());
		try {
			final Activity host = (Activity) mControllers.get(0).get();
			// The Mine tab's views may not exist right after setup, so the looper is idled until
			// layout_exit is found, and after the tab click until it is shown.
			TestSupport.idleUntil(() -> view(host, "layout_exit") != null);
			view(host, "tab_mine").performClick();
			TestSupport.idleUntil(() -> view(host, "layout_exit").isShown());
			assertEquals("demo", ((TextView) view(host, "txt_login")).getText().toString());

			Activity faq = open(host, "layout_help", McldActivityFaq.class);
			// The FAQ content must start with a question line, which shows that its text was
			// loaded.
			assertTrue(TestSupport.texts(view(faq, "text_content")).startsWith("Q: "));
			open(host, "layout_local_download", McldActivityMyLocalDownload.class);

			final Activity feedback = open(host, "layout_feedback", McldActivityUserFeedback.class);
			((EditText) view(feedback, "edit_feedback")).setText("The picture freezes at night");
			// Sending finishes the feedback screen once the reply arrives; the test waits for
			// that, then compares the latest toast with the sent-confirmation string.
			view(feedback, "button_send").performClick();
			TestSupport.idleUntil(() -> feedback.isFinishing());
			assertEquals(MResource.getStringValueByName(app, "mcs_feedback_sent"), ShadowToast.getTextOfLatestToast());

			Activity log = open(host, "layout_trouble_shooting", McldActivityTroubleShooting.class);
			// The trouble-shooting screen lists request URLs, so the feedback request sent just
			// before must appear in it.
			assertTrue(TestSupport.texts(view(log, "text_content")).contains("/ticket_add.js?"));
			view(log, "button_clear").performClick();
			// After clearing, the content is exactly the empty-log string resource.
			assertEquals(MResource.getStringValueByName(app, "mcs_log_empty"), ((TextView) view(log, "text_content")).getText());

			view(host, "layout_exit").performClick();
			// The exit row opens a confirmation dialog; its OK button is found by its text in the
			// dialog's decor view.
			withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
			assertFalse(app.isLogin);
			// After sign-out, the exit and help rows are GONE, and the login row shows the
			// click-to-login prompt again.
			assertEquals(View.GONE, view(host, "layout_exit").getVisibility());
			assertEquals(View.GONE, view(host, "layout_help").getVisibility());
			assertEquals(MResource.getStringValueByName(app, "mcs_click_login"), ((TextView) view(host, "txt_login")).getText());
			// The launcher returns to the Home tab, whose web view becomes visible.
			TestSupport.idleUntil(() -> view(host, "webView").isShown());
		} finally {
			// Controllers are destroyed in creation order, launcher first, and then the server is
			// stopped so its port is freed.
			for (ActivityController<?> controller : mControllers) {
				controller.destroy();
			}
			server.stop();
		}
	}
}
