/*
 * Handles broadcasts that carry a serialized list of alarm messages. Each message is matched to a
 * device in the app's device list by serial. An "info" message copies its key/value data into
 * device fields and app-wide maps, then posts a list refresh. Other messages record new message
 * ids, and "alert" types go through showNotify, which picks the notification text by code.
 * showNotifycation then posts one system notification. State fields such as mOdd, mAlreadyAlter
 * and mTickSound persist across onReceive calls, and the message map and Notification come from
 * the constructor's caller and are changed in place.
 */
package com.fenletro.cloud.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenletro.cloud.McldApp;
import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.SubEvent;
import com.fenletro.cloud.bean.mcld.mcld_dev;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

public class McldReceiver extends BroadcastReceiver {
	private NotificationManager mNotificationManager;
	/**
	 * Message ids already handled, keyed by msg_id; shared with the caller and filled in
	 * showNotify.
	 */
	private HashMap<Integer, McldAlarmMsg> mMessagesMap;
	private Notification mNotification;
	private HashMap<String, String> mAlarmDeviceCountsMap;
	private int mDeviceCounts;
	private McldApp mApp;
	private String mNotificationInfo;
	private String mNotificationEventText;
	private String mNotificationTickerText;
	private String mNotificationEventTitle;
	private String mNotificationSn;
	
	/**
	 * Minimum gap in milliseconds between two updates of the notification's sound and vibrate
	 * settings.
	 */
	private final long mTickInterval = 1000;
	
	/**
	 * Flipped on every showNotify call, so a trailing space is added to the ticker text on
	 * alternate calls and consecutive tickers differ.
	 */
	boolean mOdd = true;
	/**
	 * False only while a showNotify branch has prepared new text that has not been posted yet.
	 */
	boolean mAlreadyAlter = true;
	private Boolean mStyleLux = false;
	private Boolean mStyleVimtag = false;
	/**
	 * Time the sound settings were last applied; 0 means never, which lets the first notification
	 * always set them.
	 */
	private long mTickSound = 0;
	
	public McldReceiver(HashMap<Integer, McldAlarmMsg> messagesMap,
						Notification notification,
						HashMap<String, String> alarmDeviceCountsMap,
						McldApp app) {
		mMessagesMap = messagesMap;
		mNotification = notification;
		mAlarmDeviceCountsMap = alarmDeviceCountsMap;
		mApp = app;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onReceive(Context context, Intent intent) {
		String iEnableVimtag = MResource.getStringValueByName(mApp,
				"mcs_style_vimtag", "false");
		if (iEnableVimtag.equals("true")) {
			mStyleVimtag = true;
		} 
		
		MLog.e("McldReceiver onReceiver");
		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle b = intent.getExtras();
		// Expects the message list as a Serializable under the extra key "bundle"; without it
		// nothing happens.
		List<McldAlarmMsg> msgList = (List<McldAlarmMsg>)b.getSerializable("bundle");
		if(msgList != null){
			McldAlarmMsg[] msg = msgList.toArray(new McldAlarmMsg[msgList.size()]);
			MLog.e("msg", "msg is -->" +msg);
			if(msg != null){
			
				for (int i = 0; i < msg.length; i++) {
					String msgCode = msg[i].getCode();
					String msgType = msg[i].getType();
					String msgSn = msg[i].getSn();
					int msgId = msg[i].getMsg_id();
					MLog.e("alert", "msgType is " +msgType);
					MLog.e("alert", "msgCode is " +msgCode);
					MLog.e("alert", "msgId is " +msgId);

					// A message for a device not in the list is skipped; the rest of the batch goes on.
					mcld_dev dev = getIpcObjById(msgSn);
					if (dev == null) {
						continue;
					}
					// Only "alert" messages set alertType, and only for the codes sos or door.
					if (msgType.equalsIgnoreCase("alert")) {
						if (msgCode.equalsIgnoreCase("sos")) {
							dev.alertType = "sos";
						} else if (msgCode.equals("door")) {
							dev.alertType = "door";
						}
					}
					// For an exdev add message, an "exit" key tells subscribers that the add was
					// cancelled.
					if (msgCode.equalsIgnoreCase("add")
							&& msgType.equalsIgnoreCase("exdev")) {
						HashMap<String, String> msgMap = msg[i].getHashMap();
						MLog.e("exdev", "msgMap is" + msgMap);
						// A missing map ends the whole batch.
						if (msgMap == null) {
							return;
						}
						if (msgMap.containsKey("exit")) {
							EventBus.getDefault().post(new SubEvent("ExdevAddCancle"),"ExdevAddCancle");
						}
					}

					// Each key below overwrites a field only when it is present, so absent keys
					// leave earlier values in place.
					if (msgCode.equalsIgnoreCase("info")) {
						HashMap<String, String> msgMap = msg[i].getHashMap();
						if (msgMap == null) {
							return;
						}
						String iEthStat = msgMap.get("s.eifs");
						if (iEthStat != null) {
							dev.eth_status = iEthStat;
						}
						String iExsw = msgMap.get("s.exsw");
						if (iExsw != null) {
							dev.exsw_status = iExsw;
						}
						String iBp = msgMap.get("bp");
						if (iBp != null) {
							// Strips the percent sign, so "85%" is stored as "85".
							if (iBp.contains("%")) {
								iBp = iBp.split("%")[0];
							}
							mApp.mBatteryPercent.put(msgSn, iBp);
						}

						String isUbx = msgMap.get("s.ubx");
						if (isUbx != null) {
							mApp.mIsUbxCam.put(msgSn, isUbx);
						}

						String iPm25 = msgMap.get("pm25");
						if (iPm25 != null) {
							mApp.mPM25Map.put(msgSn, iPm25);
						}

						String iPmode = msgMap.get("purify_mode");

						if (iPmode != null) {
							mApp.mPurifymode.put(msgSn, iPmode);
							MLog.e("receiver_purify_mode=" + iPmode);
						}
						String iWindSpeed = msgMap.get("fan");
						if (iWindSpeed != null) {
							mApp.mWindSpeed.put(msgSn, iWindSpeed);
							MLog.e("receiver_wind_speed=" + iWindSpeed);
						}
						String devStatus = msgMap.get("status");
						if (msgMap.containsKey("firmware_version")){
							String devVersion = msgMap.get("firmware_version");
							dev.ver = devVersion;
						}
						String devNick = msgMap.get("nick");
						if (!TextUtils.isEmpty(devNick)) {
							dev.name = devNick;
						}
						// Marks the device as alerted and stamps the current time under dev.sn,
						// which is the listed serial rather than the message's own casing.
						if (msgMap.containsKey("s.alert")) {
							String devAlert = msgMap.get("s.alert");
							MLog.e("cast-alert", devAlert);
							dev.alert = devAlert;
							dev.hasAlert = true;
							long mCurrentTime = System.currentTimeMillis();
							mApp.mDevLastAlertTime.put(dev.sn, mCurrentTime);
						}
					
						// Only offline, online and InvalidAuth are recognised, in any case; any
						// other value leaves the status unchanged.
						if (devStatus != null) {
							if (devStatus.equalsIgnoreCase("offline")) {
								dev.status = "offline";
							} else if (devStatus.equalsIgnoreCase("online")) {
								dev.status = "online";
							} else if (devStatus.equalsIgnoreCase("InvalidAuth")) {
								dev.status = "InvalidAuth";
							}
						}
						// Posted after every info message, even one that changed nothing.
						EventBus.getDefault().post(new SubEvent(),"onRefreshDevList");
					} else {
						// A msg_id of 0 counts as having no id. The check runs before showNotify
						// adds the id, so the refresh fires only the first time an id is seen.
						if (msgId != 0 && !mMessagesMap.containsKey(msgId)) {
							if ("alert".equalsIgnoreCase(msgType)) {
								dev.hasAlert = true;
								long mCurrentTime = System.currentTimeMillis();
								mApp.mDevLastAlertTime.put(dev.sn,mCurrentTime);
								EventBus.getDefault().post(new SubEvent("alert"),"onRefreshDevList");
							}
						}
						if (msgType.equalsIgnoreCase("alert")) {
							// Must be set before showNotify, which builds its text from this
							// field.
							mNotificationSn = msgSn;
							// Called for every alert, including ones already seen; showNotify
							// decides whether text is produced.
							showNotify(msgCode, msgId, context, msg[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * 根据告警code生成通知内容并弹出通知栏
	 * @param msgCode 传过来通知code
	 * @param msgId
	 * @param context
	 * @param msg
	 */
	private synchronized void showNotify(String msgCode, int msgId, Context context, McldAlarmMsg msg) {


		// Motion alerts also need a nonzero id; io_alert has no such check.
		if (msgCode.equalsIgnoreCase("motion_alert") && (msgId != 0) && !mApp.messageMap.containsKey(msgId)) {
			mAlreadyAlter = false;
			mNotificationInfo = context.getResources().getString(MResource.getStringIdByName(mApp, "mcs_motion_alert"));
			mNotificationEventText = mNotificationSn + ":" + mNotificationInfo;
		}
		if (msgCode.equalsIgnoreCase("io_alert") && !mApp.messageMap.containsKey(msgId)) {
			mAlreadyAlter = false;
			mNotificationInfo = context.getResources().getString(
					MResource.getStringIdByName(mApp, "mcs_io"));
			mNotificationEventText = mNotificationSn + ":" + mNotificationInfo;
		}
		if (msgCode.equalsIgnoreCase("door")) {
			if (!mApp.messageMap.containsKey(msgId)) {
				// Door and sos texts append the external device serial from the message map, for
				// example "CAM1:<door text>(EX7)".
				HashMap<String, String> msgMap = msg.getHashMap();
				String exdevSn = msgMap.get("sn");
				mNotificationInfo = context.getResources().getString(MResource.getStringIdByName(mApp, "mcs_dooralert"));
				mAlreadyAlter = false;
				mNotificationEventText = mNotificationSn + ":" + mNotificationInfo+"(" + exdevSn + ")";
			}
		}
		if (msgCode.equalsIgnoreCase("sos")) {
			MLog.e("exdev", "sos");
			if (!mApp.messageMap.containsKey(msgId)) {
				HashMap<String, String> msgMap = msg.getHashMap();
				String exdevSn = msgMap.get("sn");
				mNotificationInfo = context.getResources().getString(
						MResource.getStringIdByName(mApp, "mcs_sosalert"));
				mAlreadyAlter = false;
				mNotificationEventText = mNotificationSn + ":"
						+ mNotificationInfo + "(" + exdevSn + ")";
			}
		}

		// Uses the last mNotificationInfo, so a call where no branch matched still rebuilds the
		// ticker from the previous text.
		mNotificationTickerText = mNotificationSn
				+ ":"
				+ mNotificationInfo
				+ (mOdd ? " "
						: "");
		mNotificationEventTitle = context.getResources().getString(MResource.getStringIdByName(mApp, "mcs_app_name"));
		mOdd = !mOdd;
		// Recording the id here is what makes onReceive skip the refresh for a repeated id.
		if (msgId != 0 && !mMessagesMap.containsKey(msgId)) {
			mMessagesMap.put(msgId, msg);

		}


		// Posts only when a branch prepared new text, then re-arms the flag for the next call.
		if(!mAlreadyAlter){
			MLog.e("notification start");
			showNotifycation(mApp ,(Boolean) mApp.GetParam("notifycation_sound"),
					(Boolean) mApp.GetParam("notifycation_vibrate"));
			mAlreadyAlter = true;
		}
			
	}

	private void showNotifycation(Context context, boolean sound, boolean vibrate) {
		long tickCurrent = System.currentTimeMillis();
		// Throttle: with the last tick at 10000 ms, a call at 10400 keeps the old sound settings,
		// while a call at 11000 reapplies them. A clock that moved backwards also skips the
		// update.
		if (mTickSound == 0 || (tickCurrent > mTickSound
				&& tickCurrent - mTickSound >= mTickInterval)) {
			// The sound is the raw resource named "msg" followed by the ringtone parameter.
			mNotification.sound = sound ? Uri.parse("android.resource://"
							+ context.getPackageName() + "/"
							+ MResource.getRawIdByName(context, "msg"
							+ mApp.GetParam("ringtone"))) : null;
			mNotification.defaults = vibrate ? Notification.DEFAULT_VIBRATE : 100;
			mTickSound = tickCurrent;
		}

		mNotification.when = tickCurrent;
		// Plain assignment replaces any flags set earlier on this shared Notification.
		mNotification.flags=Notification.FLAG_AUTO_CANCEL;

		mNotification.tickerText = mNotificationTickerText;
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClass(context, FragmentManageActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);// 当弹出通知栏点击时，又跳回原来的界面只有栈顶
		// Request code 0 and flags 0 give the same PendingIntent target each time.
		PendingIntent pi = PendingIntent.getActivity(context,0, i, 0);
		mNotification.setLatestEventInfo(context,
										mNotificationEventTitle,
										mNotificationEventText, pi);
		mNotification.icon = MResource.getDrawableIdByName(context,
				"icon_notification");
		mNotificationManager = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id of 4 makes each new alert replace the previous notification instead of adding
		// another.
		mNotificationManager.notify(4, mNotification);
	}

	/**
	 * Linear scan returning the first device whose sn matches id, ignoring case. It returns null
	 * when the app or its list is null or nothing matches, and a null id never matches.
	 */
	private mcld_dev getIpcObjById(String id) {
		if (mApp != null && mApp.mdevslist != null) {
			for (mcld_dev mcld_dev : mApp.mdevslist) {
				if (mcld_dev.sn.equalsIgnoreCase(id)) {
					return mcld_dev;
				}
			}
		}
		MLog.e("mcld dev null");
		return null;
	}
}
