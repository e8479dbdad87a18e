/*
 * Exercises McldActivitySignIn against StandInServer: input checks, a wrong and then a right
 * password from the Mine tab's login row, a local sign-in with an empty password, and
 * McldCallSignIn's throttle. signTime and signinCount are static, so @Before zeroes them;
 * otherwise sign-ins from an earlier test would count toward the six allowed within 3 s.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.activity.McldActivitySignIn;
import com.fenletro.util.MResource;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Signing in from the Mine tab's login row. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The Robolectric application, whose agents and isLogin flag the tests read.
	 */
	private final McldApp app = (McldApp) RuntimeEnvironment.getApplication();

	@Before
	public void resetSignInCount() {
		McldCallSignIn.signTime = 0;
		McldCallSignIn.signinCount = 0;
	}

	/**
	 * Fills both fields and clicks the sign-in button, as a user would.
	 */
	private static void signIn(Activity a, String user, String passwd) {
		((EditText) a.findViewById(MResource.getViewIdByName(a, "edit_user"))).setText(user);
		((EditText) a.findViewById(MResource.getViewIdByName(a, "edit_passwd"))).setText(passwd);
		a.findViewById(MResource.getViewIdByName(a, "button_sign_in")).performClick();
	}

	/**
	 * Expected texts are read from the app's string resources by name, so they match whatever the
	 * toasts show.
	 */
	private String text(String name) {
		return MResource.getStringValueByName(app, name);
	}

	@Test
	public void signInFromMineTabShowsUser() throws Exception {
		StandInServer server = TestSupport.startStandIn(app);
		// the stand-in answers one key exchange per sign-in sent
		AtomicInteger sent = TestSupport.countCalls(server, "cacs_dh_req");
		ActivityController<FragmentManageActivity> main = Robolectric.buildActivity(FragmentManageActivity.class).setup();
		ActivityController<McldActivitySignIn> signInController = null;
		try {
			final FragmentManageActivity home = main.get();
			TestSupport.idleUntil(() -> home.findViewById(MResource.getViewIdByName(home, "layout_login")) != null);
			home.findViewById(MResource.getViewIdByName(home, "tab_mine")).performClick();
			home.findViewById(MResource.getViewIdByName(home, "layout_login")).performClick();
			// The login row starts the sign-in screen for a result, so the intent comes from the
			// for-result queue and is handed back later with receiveResult.
			Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
			assertEquals(McldActivitySignIn.class.getName(), intent.getComponent().getClassName());
			signInController = Robolectric.buildActivity(McldActivitySignIn.class, intent).setup();
			final McldActivitySignIn signIn = signInController.get();

			// An empty password is refused on the screen; idleUntil with a condition that is
			// always true runs one looper pass, so the toast is shown.
			signIn(signIn, "demo", "");
			TestSupport.idleUntil(() -> true);
			assertEquals(text("mcs_input_user_passwd"), ShadowToast.getTextOfLatestToast());

			// A wrong password shows the invalid-password toast, and the screen stays open without
			// signing in.
			signIn(signIn, "demo", "wrong");
			TestSupport.idleUntil(() -> ShadowToast.showedToast(text("mcs_err_accounts_pass_invalid")));
			assertFalse(signIn.isFinishing());
			assertFalse(app.isLogin);

			signIn(signIn, "demo", "demo1234");
			TestSupport.idleUntil(() -> signIn.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
			// Only the wrong and the right attempts made a key exchange, so the count is 2; the
			// empty-password attempt sent none.
			assertEquals(2, sent.get());
			// The result is delivered to the launcher by hand, and a pause and resume let the Mine
			// tab redraw with the user name.
			shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
			main.pause().resume();
			TextView user = (TextView) home.findViewById(MResource.getViewIdByName(home, "txt_login"));
			TestSupport.idleUntil(() -> user.isShown() && user.getText().toString().equals("demo"));
			assertTrue(app.isLogin);
		} finally {
			if (signInController != null) {
				signInController.destroy();
			}
			main.destroy();
			server.stop();
		}
	}

	/** A camera's sign-in with an empty password is answered, as a wrong password. */
	@Test
	public void anEmptyPasswordIsAnswered() throws Exception {
		assertEquals("accounts.pass.invalid",
				TestSupport.signInReply(app.mAgent_Local, "1jfiegbqaaaaa", "", "http://127.0.0.1:1").result);
	}

	/** McldCallSignIn lets six sign-ins through within 3 s and refuses the next. */
	@Test
	public void refusesSignInsPastSixWithin3s() throws Exception {
		// Sign-ins are counted from zero because of @Before, so all seven attempts below fall
		// inside one 3 s window.
		StandInServer server = TestSupport.startStandIn(app);
		ActivityController<McldActivitySignIn> controller = Robolectric.buildActivity(McldActivitySignIn.class).setup();
		try {
			McldActivitySignIn signIn = controller.get();
			String refused = text("mcs_err_accounts_system");
			// The first six quick wrong attempts all go through, so the refusal text must not have
			// been shown yet.
			for (int i = 1; i <= 6; i++) {
				signIn(signIn, "demo", "wrong");
			}
			TestSupport.idleUntil(() -> true);
			assertFalse(ShadowToast.showedToast(refused));
			// The seventh attempt within the window is refused with the mcs_err_accounts_system
			// text.
			signIn(signIn, "demo", "wrong");
			TestSupport.idleUntil(() -> true);
			assertTrue(ShadowToast.showedToast(refused));
		} finally {
			controller.destroy();
			server.stop();
		}
	}
}
