/*
 * Walks the accessory screens for device SN against StandInServer: adding from the list, pairing,
 * renaming, deleting, the scene choice after an add, a refused add, the device leaving pairing,
 * leaving the add screen, and the countdown running out. Screens are built from the intents the
 * previous screen started, through start and startNext. Every controller goes into mControllers,
 * which tearDown destroys newest first before stopping the server. extra reads the server's
 * /standin/ URLs, which drive the device side of pairing and return its state as text.
 */
package com.fenletro.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.TestSupport;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_add;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccessoriesTest {
	/**
	 * Passed to every screen as the "SerialNumber" extra.
	 */
	private static final String SN = "1jfiegbqaaaaa";
	/**
	 * Controllers in the order they were built; tearDown destroys them newest first.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
	private McldApp mApp;
	private StandInServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = (McldApp) RuntimeEnvironment.getApplication();
		// A fresh server for each test, so state such as added accessories does not carry over.
		mServer = TestSupport.startStandIn(mApp);
	}

	@After
	public void tearDown() {
		for (int i = mControllers.size() - 1; i >= 0; i--) {
			mControllers.get(i).destroy();
		}
		mServer.stop();
	}

	@Test
	public void addRenameAndDeleteAnAccessory() throws Exception {
		// Signs in to the cloud account (localSrv is null) before the list is opened.
		TestSupport.signIn(mApp.mAgent, "demo", "demo1234", null);
		McldActivityAttachmentList list = start(McldActivityAttachmentList.class, new Intent().putExtra("SerialNumber", SN));
		// an add left with Back while the device pairs: its late reply does not reach the next add
		view(list, "button_add_sos").performClick();
		// The first add is opened and destroyed at once, as Back would do; its late reply must not
		// affect the door add that follows.
		startNext(list);
		mControllers.remove(mControllers.size() - 1).destroy();
		view(list, "button_add_door").performClick();
		McldActivityExdevAdd add = startNext(list);
		TextView left = (TextView) view(add, "movetext");
		// The countdown label reads like "87s"; the wait lasts until it shows a value in the
		// eighties.
		TestSupport.idleUntil(() -> left.getText().toString().matches("8[0-9]s"));
		// Polls the server's trigger URL until it reports the door sensor added.
		TestSupport.idleUntil(() -> extra("exdev_trigger?sn=" + SN).startsWith("added"));
		TestSupport.idleUntil(() -> view(add, "add_success_layout").isShown());
		// Only the success layout is shown, with neither the countdown nor a failure layout.
		assertFalse(view(add, "time_layout").isShown() || view(add, "add_fail_layout2").isShown());

		view(add, "ok_layout").performClick();
		McldActivityAttachmentList list2 = startNext(add);
		// Kept so the list can be paused and resumed, which makes it reload.
		ActivityController<?> list2Controller = mControllers.get(mControllers.size() - 1);
		ListView rows = (ListView) view(list2, "list_exdevs");
		TestSupport.idleUntil(() -> rows.getCount() == 1);
		// Rows read "<nick> - <type name>", and the new sensor is named "Door 2".
		assertEquals("Door 2 - Door sensor", rows.getItemAtPosition(0));
		rows.performItemClick(null, 0, 0);
		McldActivityParameterSet set = startNext(list2);
		EditText nick = (EditText) view(set, "edit_nick");
		assertEquals("Door 2", nick.getText().toString());
		// The video time starts at 10 before it is changed to 30.
		assertEquals("10", ((EditText) view(set, "edit_video_time")).getText().toString());
		nick.setText("Back door");
		((EditText) view(set, "edit_video_time")).setText("30");
		view(set, "button_apply").performClick();
		TestSupport.idleUntil(() -> "Set successfully".equals(ShadowToast.getTextOfLatestToast()));
		// A pause and resume reload the list, so the new nick shows in the row.
		list2Controller.pause().resume();
		TestSupport.idleUntil(() -> "Back door - Door sensor".equals(rows.getItemAtPosition(0)));
		rows.performItemClick(null, 0, 0);
		McldActivityParameterSet reopened = startNext(list2);
		// The reopened settings screen shows the saved video time.
		assertEquals("30", ((EditText) view(reopened, "edit_video_time")).getText().toString());

		view(reopened, "button_delete").performClick();
		// Delete finishes the settings screen; the reloaded list is then empty and shows its
		// no-accessory text.
		TestSupport.idleUntil(reopened::isFinishing);
		list2Controller.pause().resume();
		TestSupport.idleUntil(() -> rows.getCount() == 0 && view(list2, "text_no_exdev").isShown());
	}

	@Test
	public void addCompleteLinksToTheSceneChoice() throws Exception {
		McldActivityExdevAddComplete done = start(McldActivityExdevAddComplete.class, new Intent().putExtra("SerialNumber", SN));
		// The tip text starts the scene screen; with the scene switch off, text_scene_off is shown
		// and the third option is disabled.
		view(done, "txt_tip2").performClick();
		Intent open = shadowOf(done).getNextStartedActivity();
		Activity off = start(McldActivitySceneSet.class, open);
		assertTrue(view(off, "text_scene_off").isShown());
		assertFalse(((RadioGroup) view(off, "group_scene")).getChildAt(2).isEnabled());

		// With the switch on, the same intent gives a new screen with the first option checked,
		// and clicking the third stores "out" as the scene; the switch is turned off again for
		// later tests.
		DevelopOptionSingleton.getInstance().setmSceneSwitch(mApp, true);
		RadioGroup scenes = (RadioGroup) view(start(McldActivitySceneSet.class, open), "group_scene");
		assertTrue(((RadioButton) scenes.getChildAt(0)).isChecked());
		scenes.getChildAt(2).performClick();
		assertEquals("out", SharedPrefsUtils.getParam(mApp, SharedPrefsUtils.PARAM_KEY_SCENE));
		DevelopOptionSingleton.getInstance().setmSceneSwitch(mApp, false);
	}

	@Test
	public void aRefusedAddFailsAtOnce() throws Exception {
		// not signed in: the device refuses the list and the add
		McldActivityAttachmentList list = start(McldActivityAttachmentList.class, new Intent().putExtra("SerialNumber", SN));
		// Without a sign-in, both the list and the add are refused, which gives two toasts, the
		// last with the accounts.sid.invalid text.
		view(list, "button_add_sos").performClick();
		McldActivityExdevAdd add = startNext(list);
		TestSupport.idleUntil(() -> view(add, "add_fail_layout2").isShown() && ShadowToast.shownToastCount() == 2);
		assertEquals(ErrorUtils.getError(add, "accounts.sid.invalid"), ShadowToast.getTextOfLatestToast());
		assertFalse(view(add, "time_layout").isShown() || view(add, "add_fail_layout1").isShown());
	}

	@Test
	public void theDeviceLeavingPairingCancelsTheAdd() throws Exception {
		TestSupport.signIn(mApp.mAgent, "demo", "demo1234", null);
		// The launcher is started and the device is put in mdevslist, so the add screen finds it
		// as a listed device.
		start(FragmentManageActivity.class, new Intent());
		mcld_dev dev = new mcld_dev(); // as the local devices screen lists it
		dev.sn = SN;
		mApp.mdevslist.add(dev);
		McldActivityAttachmentList list = start(McldActivityAttachmentList.class, new Intent().putExtra("SerialNumber", SN));
		view(list, "button_add_sos").performClick();
		McldActivityExdevAdd add = startNext(list);
		// The server reports the device leaving pairing as "cancelled", and the add screen then
		// shows add_fail_layout1.
		TestSupport.idleUntil(() -> extra("exdev_exit?sn=" + SN).equals("cancelled"));
		TestSupport.idleUntil(() -> view(add, "add_fail_layout1").isShown());
		// the add's error reply, a second later, leaves the cancel's view
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(view(add, "add_fail_layout2").isShown() || view(add, "time_layout").isShown());
		assertNotEquals(ErrorUtils.getError(add, "exdev.add.cancel"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheAddStopsItsPolling() throws Exception {
		TestSupport.signIn(mApp.mAgent, "demo", "demo1234", null);
		// Counting starts here, so only polls made by the add screen are counted.
		AtomicInteger polls = TestSupport.countCalls(mServer, "ccm_exdevs_get");
		start(McldActivityExdevAdd.class, new Intent().putExtra("SerialNumber", SN).putExtra("type", 5));
		mControllers.remove(mControllers.size() - 1).destroy();
		// Two seconds of looper time plus 500 ms of real time cover both posted and background
		// polls; none may reach the server after the destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(500);
		assertEquals(0, polls.get());
	}

	@Test
	public void theCountdownEndingFailsTheAdd() throws Exception {
		McldActivityExdevAdd add = start(McldActivityExdevAdd.class, new Intent().putExtra("SerialNumber", SN).putExtra("type", 6));
		// 89 s on: the screen's own timer makes the last tick
		Field progress = McldActivityExdevAdd.class.getDeclaredField("progress");
		progress.setAccessible(true);
		progress.setInt(add, 0);
		TestSupport.idleUntil(() -> view(add, "add_fail_layout2").isShown());
		assertFalse(view(add, "time_layout").isShown());
		// a cancel or a reply after the end changes nothing
		EventBus.getDefault().post(new SubEvent("ExdevAddCancle"), "ExdevAddCancle");
		EventBus.getDefault().post(new SubEvent("ExdevAddResult", new mcld_ret_exdev_add()), "ExdevAddResult");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view(add, "add_fail_layout1").isShown() || view(add, "add_success_layout").isShown());
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Builds and sets up the screen with intent, and records its controller for tearDown.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		mControllers.add(controller);
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T startNext(Activity from) throws Exception {
		// Reads the intent that from started and builds that class from its component name, so the
		// test follows whatever screen the app opens; the unchecked cast relies on the caller's T.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	private static View view(Activity activity, String name) {
		return activity.findViewById(MResource.getViewIdByName(activity, name));
	}

	/**
	 * GETs /standin/query on the server; the "\\A" delimiter makes next() return the whole body as
	 * one string, and try-with-resources closes the Scanner and its stream.
	 */
	private String extra(String query) throws Exception {
		try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + mServer.getPort() + "/standin/" + query).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}
}
