/*
 * Checks how the launcher's server lookup picks the signal server address. An address in the
 * developer options wins over the portal's, and an empty one keeps the portal's. The flags that
 * StandInServer is told to return end up in McldCallGetServer's static f_log and f_ticket. They
 * are set through the server's /standin/flags URL before the launcher starts, so its first lookup
 * already sees them.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.util.MResource;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The launcher asks the portal for the signal server and the two flags. */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {

	@Test
	public void launcherFollowsPortalAndDeveloperOptions() throws Exception {
		McldApp app = (McldApp) RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startStandIn(app);
		String portalSignal = "127.0.0.1:" + server.getPort();
		String developSignal = "http://" + portalSignal;
		DevelopOptionSingleton.getInstance().setmSignalServerAddress(app, developSignal);
		// The cache is emptied, so the value asserted later can only come from the launcher's
		// lookup.
		SharedPrefsUtils.setParam(app, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE, "");
		// Opening and closing the stream is enough for the server to take the flag values; the
		// body is not read.
		new URL("http://" + portalSignal + "/standin/flags?f_log=0&f_ticket=1").openStream().close();
		ActivityController<FragmentManageActivity> controller = Robolectric.buildActivity(FragmentManageActivity.class).setup();
		try {
			final FragmentManageActivity activity = controller.get();
			TestSupport.idleUntil(() -> activity.findViewById(MResource.getViewIdByName(activity, "layout_feedback")) != null);
			assertEquals(developSignal, SharedPrefsUtils.getParam(app, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE));
			activity.findViewById(MResource.getViewIdByName(activity, "tab_mine")).performClick();
			TestSupport.idleUntil(() -> activity.findViewById(MResource.getViewIdByName(activity, "layout_feedback")).isShown());
			// With f_log set to 0, the trouble-shooting row stays hidden while the feedback row is
			// shown.
			assertFalse(activity.findViewById(MResource.getViewIdByName(activity, "layout_trouble_shooting")).isShown());

			// without a signal address in the developer options, the portal's is kept
			DevelopOptionSingleton.getInstance().setmSignalServerAddress(app, "");
			final boolean[] done = { false };
			// Constructing McldCallGetServer starts the lookup; a null msg.obj marks success, and
			// that ends the wait.
			new McldCallGetServer(app.mAgent, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					done[0] = msg.obj == null;
				}
			});
			TestSupport.idleUntil(() -> done[0]);
			assertEquals(portalSignal, SharedPrefsUtils.getParam(app, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE));
			assertTrue(McldCallGetServer.f_ticket == 1 && McldCallGetServer.f_log == 0);
		} finally {
			controller.destroy();
			server.stop();
		}
	}
}
