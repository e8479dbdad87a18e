/*
 * Starts StandInServer, sets up the launcher under Robolectric, and prints to standard output the
 * server's port, the Home tab's last loaded web URL and the visible texts of both tabs. Nothing is
 * asserted; the output only shows what the screens display.
 */
package com.fenletro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.util.MResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The README's start command (not part of the test run): starts the stand-in server, opens the
 * launcher under Robolectric and prints what its two tabs show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = TestSupport.startStandIn((McldApp) RuntimeEnvironment.getApplication());
		System.out.println("stand-in listening on 127.0.0.1:" + server.getPort());
		final FragmentManageActivity activity = Robolectric.buildActivity(FragmentManageActivity.class).setup().get();
		// The web view may not exist right after setup, so the looper runs until it is found.
		TestSupport.idleUntil(() -> activity.findViewById(MResource.getViewIdByName(activity, "webView")) != null);
		WebView webView = (WebView) activity.findViewById(MResource.getViewIdByName(activity, "webView"));
		System.out.println("== Home tab: web page " + shadowOf(webView).getLastLoadedUrl());
		// Lists every shown non-empty text in the window, one per line.
		System.out.print(TestSupport.texts(activity.getWindow().getDecorView()));
		activity.findViewById(MResource.getViewIdByName(activity, "tab_mine")).performClick();
		// After the Mine tab is clicked, the wait lasts until the Home tab's web view is no longer
		// shown.
		TestSupport.idleUntil(() -> !webView.isShown());
		System.out.println("== Mine tab");
		System.out.print(TestSupport.texts(activity.getWindow().getDecorView()));
		server.stop();
	}
}
