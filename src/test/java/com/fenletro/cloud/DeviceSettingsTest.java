/*
 * Tests the date-and-time and network settings screens against a StandInServer that setUp starts
 * and tearDown stops. Each test signs in on the cloud agent (app.mAgent) or the local one
 * (app.mAgent_Local) and opens the screen with open. It then reads and drives views looked up by
 * name through MResource and checks toasts and dialogs through Robolectric shadows. pick plays a
 * list picker through by hand, since Robolectric only records activities started for a result. The
 * network tests set how a device's join turns out through the server's "net" extra, and every
 * controller a test opens is destroyed in finally.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.cloud.activity.McldActivityDateAndTime;
import com.fenletro.cloud.activity.McldActivityNetworkTab;
import com.fenletro.cloud.custom.view.SwitcherButton;
import com.fenletro.cloud.utils.ErrorUtils;
import com.fenletro.util.MResource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	private static final String SN = "1jfiegbqaaaaa", OTHER = "1jfiegbqbbbbb";
	private McldApp app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = (McldApp) RuntimeEnvironment.getApplication();
		// A fresh server for every test; tearDown stops it whether the test passed or failed.
		server = TestSupport.startStandIn(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> cls, String sn, boolean local) {
		// Every test pairs isLocalDevOperation true with a sign-in on app.mAgent_Local, and false
		// with a sign-in on app.mAgent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("SerialNumber", sn)
				.putExtra("isLocalDevOperation", local);
		// setup() takes the activity through create, start and resume to a visible state before
		// any view is read.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	private static View view(Activity a, String name) {
		return a.findViewById(MResource.getViewIdByName(a, name));
	}

	private static String text(Activity a, String name) {
		return ((TextView) view(a, name)).getText().toString();
	}

	private static String string(String name) {
		return MResource.getStringValueByName(RuntimeEnvironment.getApplication(), name);
	}

	private static String shown(Activity a) {
		// Collects all the text under the window's decor view, so checks use contains on it rather
		// than finding one view.
		return TestSupport.texts(a.getWindow().getDecorView());
	}

	/** The shown TextView (or Button, EditText) under root whose text is text. */
	private static TextView find(View root, String text) {
		// Searches depth-first in pre-order and the first match wins; isShown is false for any
		// view under a hidden parent, so a hidden subtree never yields a match.
		if (root.isShown() && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		// Views that are not groups skip the loop through the instanceof test in its condition.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs only the main-looper tasks already due; the clock does not move, so delayed posts
		// stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row position of the list, picks choice in the picker it opens and hands back its answer; the number of choices. */
	private static int pick(Activity host, String list, int position, String choice) throws Exception {
		ListView listView = (ListView) view(host, list);
		// The row view must be laid out, so position has to be a visible row; position also serves
		// as the row id.
		listView.performItemClick(listView.getChildAt(position), position, position);
		// Robolectric only records the picker started for a result, so the test builds it from the
		// recorded intent. A tap that starts nothing leaves started null and fails here.
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
		ActivityController<Activity> picker = Robolectric.buildActivity(cls, started.intent).setup();
		ListView choices = (ListView) view(picker.get(), "setting_list");
		// choice must be one of the adapter's strings; its index is used as both the position and
		// the id clicked.
		int index = ((android.widget.ArrayAdapter<String>) choices.getAdapter()).getPosition(choice);
		choices.performItemClick(null, index, index);
		ShadowActivity shadow = shadowOf(picker.get());
		// Hands the result the picker set to the host's onActivityResult, matched to the original
		// request by its intent.
		shadowOf(host).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		picker.destroy();
		// Runs what the host posted while handling the result, before the caller checks the
		// screen.
		idle();
		// The count is read after the pick, so for wifi_check it is how many networks the picker
		// offered.
		return choices.getCount();
	}

	@Test
	public void dateAndTimeShowsTheDeviceClockTicksAndSetsManualTimeAndZone() throws Exception {
		TestSupport.signIn(app.mAgent, "demo", "demo1234", null);
		ActivityController<McldActivityDateAndTime> c = open(McldActivityDateAndTime.class, SN, false);
		ActivityController<McldActivityDateAndTime> again = null;
		try {
			final McldActivityDateAndTime a = c.get();
			TestSupport.idleUntil(() -> text(a, "time_view").length() > 0);
			// The shown date and time are read in GMT+08:00, the zone the screen reports next, and
			// they must lie within 5 s of the host clock.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			long shown = format.parse(text(a, "date_view") + " " + text(a, "time_view")).getTime();
			assertTrue(text(a, "date_view") + " " + text(a, "time_view"), Math.abs(shown - System.currentTimeMillis()) < 5000);
			assertEquals("(UTC+08:00) Beijing", text(a, "show_timezone"));
			assertEquals("192.168.1.1", text(a, "time_server"));
			String before = text(a, "time_view");
			// Advancing the main looper clock by 3 s must change the shown time, so the screen
			// keeps its own clock running.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertFalse(before.equals(text(a, "time_view")));

			((TextView) view(a, "time_server")).setText("time.example.org");
			// A host name instead of a dotted address is refused on Apply, with a toast and an
			// animation set on the field.
			view(a, "button_apply").performClick();
			assertEquals(string("mcs_ip_format_incorrect"), ShadowToast.getTextOfLatestToast());
			assertTrue(view(a, "time_server").getAnimation() != null);

			// One click turns sync off; the reopened screen at the end confirms that it stays
			// unchecked.
			view(a, "switcher_sync").performClick();
			String day = text(a, "date_view");
			view(a, "layout_time").performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			assertTrue(before.startsWith(String.format("%02d:%02d", shadowOf(time).getHourOfDay(), shadowOf(time).getMinute())));
			time.updateTime(23, 30);
			time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			view(a, "layout_date").performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			assertEquals(day, String.format("%d-%02d-%02d", date.getDatePicker().getYear(),
					date.getDatePicker().getMonth() + 1, date.getDatePicker().getDayOfMonth()));
			// DatePicker months count from 0, so 5 is June and the screen reads 2025-06-01.
			date.updateDate(2025, 5, 1);
			date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("2025-06-01 23:30", text(a, "date_view") + " " + text(a, "time_view").substring(0, 5));
			view(a, "layout_timezone").performClick();
			AlertDialog zones = ShadowAlertDialog.getLatestAlertDialog();
			// Item 5 of the zone list is the zone the reopened screen shows as (UTC+09:00) Tokyo.
			shadowOf(zones).clickOnItem(5);
			((TextView) view(a, "time_server")).setText("192.168.1.5");
			view(a, "button_apply").performClick();
			TestSupport.idleUntil(() -> string("mcs_set_successfully").equals(ShadowToast.getTextOfLatestToast()));

			// A new activity instance reads the settings back, so nothing here comes from the
			// first screen's views.
			again = open(McldActivityDateAndTime.class, SN, false);
			final McldActivityDateAndTime b = again.get();
			TestSupport.idleUntil(() -> text(b, "time_view").length() > 0);
			assertEquals("(UTC+09:00) Tokyo", text(b, "show_timezone"));
			assertEquals("192.168.1.5", text(b, "time_server"));
			// 23:30 in Beijing is 00:30 the next day in Tokyo
			assertEquals("2025-06-02 00:30", text(b, "date_view") + " " + text(b, "time_view").substring(0, 5));
			assertFalse(((SwitcherButton) view(b, "switcher_sync")).isChecked());
		} finally {
			c.destroy();
			if (again != null) {
				again.destroy();
			}
		}
	}

	@Test
	public void networkScreenOfALocalDeviceSwitchesIpPicksWifiAppliesAndTurnsOff() throws Exception {
		// Signs in with the serial as the user and points the local agent at the server's own
		// port.
		TestSupport.signIn(app.mAgent_Local, SN, "admin1", "http://127.0.0.1:" + server.getPort());
		ActivityController<McldActivityNetworkTab> c = open(McldActivityNetworkTab.class, SN, true);
		ActivityController<McldActivityNetworkTab> again = null;
		try {
			final McldActivityNetworkTab a = c.get();
			TestSupport.idleUntil(() -> shown(a).contains("HomeNet"));
			String shown = shown(a);
			assertTrue(shown, shown.contains(string("mcs_connection_successfully")) && shown.contains(string("mcs_client_mode")));

			pick(a, "wifi_ip", 0, "static");
			assertTrue(view(a, "static_ip").isShown() && !view(a, "wifi_ip").isShown());
			View row = ((ListView) view(a, "static_ip")).getChildAt(1);
			((TextView) row.findViewById(MResource.getViewIdByName(a, "wifi_edit"))).setText("192.168.1.300");
			view(a, "button_apply").performClick();
			assertEquals(string("mcs_ip_format_incorrect"), ShadowToast.getTextOfLatestToast());
			// Goes back to DHCP and then to static again. find then needs the typed address to
			// have been kept; otherwise it returns null and the test fails.
			pick(a, "static_ip", 0, "dhcp");
			assertTrue(!view(a, "static_ip").isShown() && view(a, "wifi_ip").isShown());
			pick(a, "wifi_ip", 0, "static");
			find(a.getWindow().getDecorView(), "192.168.1.300").setText("192.168.1.77");
			pick(a, "wifi_check", 0, "Office");
			assertTrue(shown(a).contains("Office"));

			view(a, "button_apply").performClick();
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string("mcs_action_ok")).performClick();
			TestSupport.idleUntil(() -> shown(a).contains(string("mcs_connecting")));
			// while the device keeps failing to join, each poll (every 5 s) leaves the list as it was
			server.extras.get("net").handle(Collections.singletonMap("sn", SN));
			// A map without status keeps the device failing; 7 s covers the first 5 s poll with 2
			// s to spare.
			long firstPoll = System.currentTimeMillis() + 7000;
			TestSupport.idleUntil(() -> System.currentTimeMillis() > firstPoll);
			assertEquals(3, pick(a, "wifi_check", 0, "Office"));
			server.extras.get("net").handle(java.util.Map.of("sn", SN, "status", "ok"));
			try { // the next poll comes 5 s later
				TestSupport.idleUntil(() -> shown(a).contains(string("mcs_connection_successfully")));
			} catch (AssertionError slow) {
				// Waits once more if the first wait ends before the next poll; a second timeout
				// fails the test.
				TestSupport.idleUntil(() -> shown(a).contains(string("mcs_connection_successfully")));
			}
			shown = shown(a);
			assertTrue(shown, shown.contains("Office") && shown.contains("192.168.1.77"));
			assertEquals(3, pick(a, "wifi_check", 0, "Office"));

			view(a, "enable").performClick();
			view(a, "button_apply").performClick();
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string("mcs_action_ok")).performClick();
			TestSupport.idleUntil(() -> string("mcs_set_successfully").equals(ShadowToast.getTextOfLatestToast()));
			// Reopened with the switch off, the screen shows no network names.
			again = open(McldActivityNetworkTab.class, SN, true);
			final McldActivityNetworkTab b = again.get();
			TestSupport.idleUntil(() -> view(b, "button_apply").isShown());
			assertFalse(((SwitcherButton) view(b, "enable")).isChecked());
			assertFalse(shown(b).contains("Office"));
			// on again: the device's static address stays
			view(b, "enable").performClick();
			view(b, "button_apply").performClick();
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string("mcs_action_ok")).performClick();
			TestSupport.idleUntil(() -> shown(b).contains(string("mcs_connecting")));
			assertTrue(view(b, "static_ip").isShown() && shown(b).contains("192.168.1.77"));
		} finally {
			c.destroy();
			if (again != null) {
				again.destroy();
			}
		}
	}

	@Test
	public void aNetworkThatFailsAfterAnApplyAndThenConnectsShowsOnAgain() throws Exception {
		TestSupport.signIn(app.mAgent, "demo", "demo1234", null);
		ActivityController<McldActivityNetworkTab> c = open(McldActivityNetworkTab.class, OTHER, false);
		try {
			final McldActivityNetworkTab a = c.get();
			TestSupport.idleUntil(() -> shown(a).contains("HomeNet"));
			// Marking OTHER failing after the screen has loaded makes the first apply fail and
			// show err_status. The later ok status brings the connection back with the switch
			// still on.
			server.extras.get("net").handle(Collections.singletonMap("sn", OTHER));
			view(a, "button_apply").performClick();
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string("mcs_action_ok")).performClick();
			TestSupport.idleUntil(() -> view(a, "err_status").isShown());
			server.extras.get("net").handle(java.util.Map.of("sn", OTHER, "status", "ok"));
			TestSupport.idleUntil(() -> shown(a).contains(string("mcs_connection_successfully")));
			assertTrue(((SwitcherButton) view(a, "enable")).isChecked());
			assertFalse(view(a, "err_status").isShown());
		} finally {
			c.destroy();
		}
	}

	@Test
	public void aDeviceInErrShowsTheFailureAloneAndARefusedRequestShowsItsError() throws Exception {
		// The device is marked failing before the screen opens, so the screen starts in the error
		// state with only err_status shown.
		server.extras.get("net").handle(Collections.singletonMap("sn", OTHER));
		TestSupport.signIn(app.mAgent, "demo", "demo1234", null);
		ActivityController<McldActivityNetworkTab> c = open(McldActivityNetworkTab.class, OTHER, false);
		ActivityController<McldActivityDateAndTime> d = null;
		try {
			final McldActivityNetworkTab a = c.get();
			TestSupport.idleUntil(() -> view(a, "err_status").isShown());
			assertFalse(view(a, "wifi_listview").isShown() || view(a, "wifi_check").isShown() || view(a, "button_apply").isShown());

			TestSupport.signIn(app.mAgent_Local, SN, "admin1", "http://127.0.0.1:" + server.getPort());
			// Opening OTHER on the local agent, which is signed in for SN, ends in the
			// accounts.sid.invalid error toast and an empty time view.
			d = open(McldActivityDateAndTime.class, OTHER, true);
			String error = ErrorUtils.getError(app, "accounts.sid.invalid");
			TestSupport.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("", text(d.get(), "time_view"));
		} finally {
			c.destroy();
			if (d != null) {
				d.destroy();
			}
		}
	}
}
