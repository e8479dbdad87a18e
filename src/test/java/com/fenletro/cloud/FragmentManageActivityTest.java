/*
 * Launches the main tab screen against a StandInServer and checks that the Home tab loads the
 * server's /product page in its WebView while Mine is hidden. It then checks that tapping tab_mine
 * swaps the two and shows Mine's rows. After recreation, the container must hold exactly two tab
 * views, with one of them shown.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentManageActivityTest {

	@Test
	public void launcherOpensWithHomeAndMineTabs() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startStandIn(app);
		ActivityController<FragmentManageActivity> controller = Robolectric.buildActivity(FragmentManageActivity.class).setup();
		try {
			final FragmentManageActivity activity = controller.get();
			// The test waits for the WebView to exist before reading its last loaded URL.
			TestSupport.idleUntil(() -> activity.findViewById(MResource.getViewIdByName(activity, "webView")) != null);
			WebView webView = (WebView) activity.findViewById(MResource.getViewIdByName(activity, "webView"));
			assertEquals("http://127.0.0.1:" + server.getPort() + "/product", shadowOf(webView).getLastLoadedUrl());
			View mine = activity.findViewById(MResource.getViewIdByName(activity, "layout_local_device"));
			assertTrue(webView.isShown());
			assertTrue(!mine.isShown());

			activity.findViewById(MResource.getViewIdByName(activity, "tab_mine")).performClick();
			// The Mine layout becomes shown only after the tab click is handled, so the test waits
			// rather than checking at once.
			TestSupport.idleUntil(() -> mine.isShown());
			assertTrue(!webView.isShown());
			String shown = TestSupport.texts(activity.getWindow().getDecorView());
			for (String row : new String[] { "mcs_click_login", "mcs_settings" }) {
				assertTrue(shown, shown.contains(MResource.getStringValueByName(activity, row)));
			}
			for (String row : new String[] { "layout_login", "rl_setting", "layout_local_download", "layout_feedback",
					"layout_trouble_shooting" }) {
				assertTrue(row, activity.findViewById(MResource.getViewIdByName(activity, row)).isShown());
			}

			// turning the phone: one Home and one Mine tab, one of them shown
			controller.recreate();
			FragmentManageActivity again = controller.get();
			ViewGroup tabs = (ViewGroup) again.findViewById(MResource.getViewIdByName(again, "fragment_container"));
			// There must be exactly two children, and != on isShown means one is shown and the
			// other is not, so recreation added no second copy of either tab.
			TestSupport.idleUntil(() -> tabs.getChildCount() == 2 && tabs.getChildAt(0).isShown() != tabs.getChildAt(1).isShown());
		} finally {
			controller.destroy();
			server.stop();
		}
	}
}
