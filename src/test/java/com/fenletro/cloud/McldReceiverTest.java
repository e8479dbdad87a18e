/*
 * Drives McldReceiver with alarm-message intents and checks what it does to notifications,
 * app.messageMap, the devices in app.mdevslist, EventBus and the local device grid. The receiver
 * shares app.messageMap with the app. camera registers a device so the receiver can match its
 * serial, msg builds a message, and receive delivers a batch and then runs the main looper. One
 * test instead queues an alarm on StandInServer while FragmentManageActivity is open.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.activity.LocalDevlistActivity;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.cloud.broadcast.McldReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class McldReceiverTest {
	private McldApp app;
	private NotificationManager notifications;
	private McldReceiver receiver;

	@Before
	public void setUp() {
		app = (McldApp) RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		receiver = new McldReceiver(app.messageMap, new Notification(), new HashMap<String, String>(), app);
	}

	private mcld_dev camera(String sn) {
		mcld_dev dev = new mcld_dev();
		dev.sn = sn;
		app.mdevslist.add(dev);
		return dev;
	}

	private static McldAlarmMsg msg(String sn, String type, String code, int id, String... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		// params are key, value pairs; an odd count throws at params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return new McldAlarmMsg(code, type, sn, id, map);
	}

	private void receive(McldAlarmMsg... batch) {
		// The batch travels as an ArrayList extra named bundle, under mcld_agent.ACTION_ALARM_MSG.
		Intent intent = new Intent(mcld_agent.ACTION_ALARM_MSG).putExtra("bundle", new ArrayList<McldAlarmMsg>(Arrays.asList(batch)));
		receiver.onReceive(app, intent);
		// Idling runs whatever the receiver posted to the main thread before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int shown() {
		return shadowOf(notifications).getAllNotifications().size();
	}

	@Test
	public void motionAlertQueuedOnTheCameraRaisesANotification() throws Exception {
		StandInServer server = TestSupport.startStandIn(app);
		mcld_dev dev = camera("1jfiegbqaaaaa");
		ActivityController<FragmentManageActivity> controller = Robolectric.buildActivity(FragmentManageActivity.class).setup();
		try {
			server.queueAlarm("1jfiegbqaaaaa", "alert", "motion_alert", new HashMap<String, String>());
			TestSupport.idleUntil(() -> shown() == 1);
			Notification n = shadowOf(notifications).getAllNotifications().get(0);
			// The ticker text starts with the serial, a colon and the alert's readable name.
			assertTrue(String.valueOf(n.tickerText), n.tickerText.toString().startsWith("1jfiegbqaaaaa:Motion alert"));
			assertTrue(dev.hasAlert);
		} finally {
			controller.destroy();
			server.stop();
		}
	}

	@Test
	public void unknownSerialSkipsOnlyItsMessage() {
		mcld_dev dev = camera("1jfiegbqaaaaa");
		// The message for the unknown serial is dropped without stopping the one after it, and
		// only that second message reaches messageMap.
		receive(msg("1jfiegbqzzzzz", "alert", "motion_alert", 1), msg("1jfiegbqaaaaa", "alert", "motion_alert", 2));
		assertEquals(1, shown());
		assertTrue(dev.hasAlert);
		assertEquals(1, app.messageMap.size());
	}

	@Test
	public void repeatedMessageIdNotifiesOnce() {
		camera("1jfiegbqaaaaa");
		receive(msg("1jfiegbqaaaaa", "alert", "motion_alert", 5));
		assertEquals(1, shown());
		// Cancelling clears the shown list, so the repeated id 5 counts as 0 and the new id 6 as
		// 1.
		notifications.cancelAll();
		receive(msg("1jfiegbqaaaaa", "alert", "motion_alert", 5));
		assertEquals(0, shown());
		receive(msg("1jfiegbqaaaaa", "alert", "motion_alert", 6));
		assertEquals(1, shown());
	}

	/**
	 * Counts the events posted on EventBus under the ExdevAddCancle tag.
	 */
	static class Cancels {
		int count;

		@Subscriber(tag = "ExdevAddCancle")
		void cancelled(SubEvent event) {
			count++;
		}
	}

	@Test
	public void exdevExitCancelsTheAdding() {
		camera("1jfiegbqaaaaa");
		Cancels cancels = new Cancels();
		EventBus.getDefault().register(cancels);
		try {
			// An add with an sn key posts no cancel; one with exit posts exactly one.
			receive(msg("1jfiegbqaaaaa", "exdev", "add", 0, "sn", "d1"));
			assertEquals(0, cancels.count);
			receive(msg("1jfiegbqaaaaa", "exdev", "add", 0, "exit", "1"));
			assertEquals(1, cancels.count);
		} finally {
			EventBus.getDefault().unregister(cancels);
		}
	}

	@Test
	public void infoKeysUpdateTheCameraInTheList() throws Exception {
		StandInServer server = TestSupport.startStandIn(app);
		ActivityController<LocalDevlistActivity> controller = LocalDevlistActivityTest.open(app);
		try {
			GridView grid = LocalDevlistActivityTest.grid(controller.get());
			// nick renames the first cell and s.alert start shows its alarm1 icon; the second
			// camera's alarm stays invisible.
			receive(msg("1jfiegbqaaaaa", "info", "info", 0, "s.alert", "start", "nick", "Porch"));
			assertEquals("Porch\nGarden\n", TestSupport.texts(grid));
			assertEquals(View.VISIBLE, LocalDevlistActivityTest.cell(grid, 0, "alarm1").getVisibility());
			assertEquals(View.INVISIBLE, LocalDevlistActivityTest.cell(grid, 1, "alarm1").getVisibility());

			// status offline hides the alarm and sets the offline drawable on the status icon, and
			// info messages raise no notification.
			receive(msg("1jfiegbqaaaaa", "info", "info", 0, "status", "offline"));
			assertEquals(View.INVISIBLE, LocalDevlistActivityTest.cell(grid, 0, "alarm1").getVisibility());
			assertEquals(LocalDevlistActivityTest.drawable("vimtag_offline"),
					shadowOf(LocalDevlistActivityTest.cell(grid, 0, "imageview_status_vt").getDrawable()).getCreatedFromResId());
			assertEquals(0, shown());
		} finally {
			controller.destroy();
			server.stop();
		}
	}
}
