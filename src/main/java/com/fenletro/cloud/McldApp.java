/*
 * Creates one cloud agent and one local agent when the process starts and hands the local one to
 * FragmentManageActivity. It also holds device lists and per-device maps that screens read and
 * fill. Settings live in one private SharedPreferences file. GetParam answers only for keys listed
 * in mParams, whose default also decides whether the value is read as an int or a boolean, while
 * SetParam writes any key.
 */
package com.fenletro.cloud;

import android.app.Application;
import android.content.SharedPreferences;

import com.fenletro.cloud.activity.FragmentManageActivity;
import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.bean.mcld.mcld_cls_exdev;
import com.fenletro.cloud.bean.mcld.mcld_dev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The application: its two agents (cloud and local devices), the device lists and per-device
 * state the screens share, and the app's own settings.
 */
public class McldApp extends Application {
	private static final String PREFS_NAME = "mcld_sharedPrefs";

	public final String CACHE_PATH = "Cache";
	public final String DEVICE_PATH = "Device";
	public final String LOCAL_VIDEO = "LocalVideo";
	public final String LOCAL_VIDEO_INFO = "LocalVideoInfo";
	public final String LOCAL_BOX_VIDEO = "LocalBoxVideo";
	public final String LOCAL_BOX_VIDEO_INFO = "LocalBoxVideoInfo";

	public mcld_agent mAgent;
	public mcld_agent mAgent_Local;

	public List<mcld_dev> mdevslist = new ArrayList<mcld_dev>();
	public List<mcld_cls_exdev> mexdevslist = new ArrayList<mcld_cls_exdev>();
	public HashMap<Integer, McldAlarmMsg> messageMap = new HashMap<Integer, McldAlarmMsg>();

	public boolean isLogin = false;
	public String userName;
	/** whether the update check may still offer a new version in this run */
	public boolean isshow = true;
	public boolean mDevListForceRefresh = false;

	public HashMap<String, String> mBatteryPercent = new HashMap<String, String>();
	public HashMap<String, String> mIsUbxCam = new HashMap<String, String>();
	public HashMap<String, String> mPM25Map = new HashMap<String, String>();
	public HashMap<String, String> mPurifymode = new HashMap<String, String>();
	public HashMap<String, String> mWindSpeed = new HashMap<String, String>();
	public HashMap<String, Long> mDevLastAlertTime = new HashMap<String, Long>();

	/**
	 * Each row is a key and its default. The default's type picks getInt or getBoolean in
	 * GetParam, so a new setting must have an Integer or Boolean default.
	 */
	private static final Object[][] mParams = {
			{ "butter_time", 3000 },
			{ "fullscreen", false },
			{ "notifycation_sound", true },
			{ "notifycation_vibrate", true },
			{ "ringtone", 1 },
			{ "manual", false } };

	@Override
	public void onCreate() {
		super.onCreate();
		mAgent = new mcld_agent(this);
		mAgent_Local = new mcld_agent(this);
		// Set in the static field here, so the launcher's agent exists before any activity's
		// onCreate runs.
		FragmentManageActivity.mAgent = mAgent_Local;
		DevelopOptionSingleton.getInstance().judgeWhetherSetDevelopOptionAndInit(this);
	}

	/**
	 * The stored value of an app setting, or its default; null for an unknown key.
	 */
	public Object GetParam(String key) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		for (Object[] param : mParams) {
			if (param[0].equals(key)) {
				// For example, GetParam("ringtone") returns the stored int or 1, and
				// GetParam("fullscreen") returns false until it is set. A key must be stored with
				// the same type as its default.
				if (param[1] instanceof Integer) {
					return sp.getInt(key, (Integer) param[1]);
				}
				return sp.getBoolean(key, (Boolean) param[1]);
			}
		}
		return null;
	}

	public void SetParam(String key, Object value) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		// A value that is neither Integer nor Boolean is ignored, though commit still runs.
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		}
		// commit writes synchronously, so a following GetParam sees the new value.
		editor.commit();
	}
}
