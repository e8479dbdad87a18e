/*
 * On creation it registers for events, asks the portal for the servers through the cloud agent,
 * and listens for alarm broadcasts. Only when the portal has answered, with or without an error,
 * does it build the Home and Mine fragments. It then shows Home, starts the update check and
 * starts the local agent's alarm pick. onDestroy stops the pick and undoes both registrations.
 */
package com.fenletro.cloud.activity;

import android.app.Notification;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.fenletro.cloud.McldCallGetServer;
import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.cloud.base.McldActivity;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.broadcast.McldReceiver;
import com.fenletro.cloud.fragment.HomeFragment;
import com.fenletro.cloud.fragment.MineFragment;
import com.fenletro.cloud.mcld_agent;
import com.fenletro.cloud.utils.UpdateInfoService;
import com.fenletro.util.MResource;

import java.util.HashMap;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * The launcher: the Home and Mine tabs, shown once the portal has told the servers. Then it also
 * runs the update check and the alarm pick of the local devices, whose messages McldReceiver handles.
 */
public class FragmentManageActivity extends McldActivity implements MineFragment.OnHeadlineSelectedListener {
	/** the app's local agent, mApp.mAgent_Local */
	public static mcld_agent mAgent;

	private Fragment[] mTabs;
	private McldReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// no tabs are restored after a recreate: the portal's reply adds the pair again
		super.onCreate(null);
		setContentView(MResource.getLayoutIdByName(this, "activity_fragment_manage"));
		findViewById(MResource.getViewIdByName(this, "tab_home")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArticleSelected(0);
			}
		});
		findViewById(MResource.getViewIdByName(this, "tab_mine")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onArticleSelected(1);
			}
		});
		EventBus.getDefault().register(this);
		// The reply reaches mServerHandler whatever its error, so the tabs appear even when the
		// portal fails.
		new McldCallGetServer(mApp.mAgent, mServerHandler);

		// The receiver is given the app's shared alarm map, a fresh Notification and an empty map.
		mReceiver = new McldReceiver(mApp.messageMap, new Notification(), new HashMap<String, String>(), mApp);
		registerReceiver(mReceiver, new IntentFilter(mcld_agent.ACTION_ALARM_MSG));
	}

	private final Handler mServerHandler = new AgentHandler() {
		@Override
		public void handleMsg(Message msg) {
			// msg.obj, the portal's error or null, is not read: the tabs and the alarm pick start
			// either way.
			mTabs = new Fragment[] { new HomeFragment(), new MineFragment() };
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (Fragment tab : mTabs) {
				transaction.add(MResource.getViewIdByName(FragmentManageActivity.this, "fragment_container"), tab);
			}
			transaction.commit();
			onArticleSelected(0);
			new UpdateInfoService(FragmentManageActivity.this).getUpdateInfo();
			mAgent.pick_start();
		}
	};

	/**
	 * Shows tab position (0 Home, 1 Mine).
	 */
	@Override
	public void onArticleSelected(int position) {
		// Taps before the portal has answered are ignored, since no fragments exist yet.
		if (mTabs == null) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// For example, position 1 hides Home and shows Mine in a single transaction.
		for (int i = 0; i < mTabs.length; i++) {
			if (i == position) {
				transaction.show(mTabs[i]);
			} else {
				transaction.hide(mTabs[i]);
			}
		}
		transaction.commit();
	}

	/**
	 * Signs out, then lets the tabs reset.
	 */
	@Subscriber(tag = "exitLoginRecycle")
	private void exitLoginRecycle(SubEvent event) {
		// The signed-in flag and the stored sign are cleared before "exit_handle" is posted, so
		// subscribers already see the signed-out state.
		mApp.isLogin = false;
		SharedPrefsUtils.clearSign(this);
		EventBus.getDefault().post(new SubEvent(), "exit_handle");
	}

	@Override
	public void onDestroy() {
		// The pick is stopped before the receiver is removed, while broadcasts can still be
		// handled.
		mAgent.pick_stop();
		unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
