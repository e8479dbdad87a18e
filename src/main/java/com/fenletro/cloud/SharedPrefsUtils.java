/*
 * Wraps one private SharedPreferences file in static typed get and set helpers. A write picks the
 * editor call from the runtime class of the value. A read looks up the key's default in the
 * mParams table, and the class of that default decides which getter runs and what comes back when
 * nothing is stored. Counters are floats raised by setParamAddOne, and the removal helpers delete
 * keys so that later reads fall back to the table defaults. Every write is committed before the
 * method returns.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
    /**
     * Each constant's value is the name under which data is stored in FILE_NAME, so changing one
     * leaves values saved under the old name unreachable. PARAM_KEY_LID and PARAM_KEY_LID_LOCAL
     * both have the value "lid", so they read, write and remove the same entry.
     */
    public static final String PARAM_KEY_NAME = "uservt";
    public static final String PARAM_KEY_MANUAL_SERVER = "manual_server";
    public static final String PARAM_KEY_SERVER = "server";
    public static final String PARAM_KEY_SIGNAL_SERVER_CACHE = "signal_server_cache";
    public static final String PARAM_KEY_PROTO = "proto";
    public static final String PARAM_KEY_SERVER_LOCAL = "server_local";
    public static final String PARAM_KEY_SERVER_HTTP_URL = "http_url";

    public static final String PARAM_KEY_T_P = "t_p";
    public static final String PARAM_KEY_T_A = "t_a";
    public static final String PARAM_KEY_NEW_MIPCGW_SERVER_URL = "new_mipcgw_server_url";
    public static final String PARAM_KEY_NEW_MIPCGW_SERVER_TO = "new_mipcgw_server_to";

    public static final String PARAM_KEY_LID = "lid";
    public static final String PARAM_KEY_LID_LOCAL = "lid";
    public static final String PARAM_KEY_SHARE_KEY = "share_key";
    public static final String PARAM_KEY_SHARE_KEY_LOCAL = "share_local_key";
    public static final String PARAM_KEY_ENCRYPTED = "encrypted";
    public static final String PARAM_KEY_USER = "user";
    public static final String PARAM_KEY_QID = "qid";
    public static final String PARAM_KEY_PASS = "pass";
    public static final String PARAM_KEY_VT = "pd_faq";
    public static final String PARAM_KEY_NOTICE_ID = "notice_id";

    public static int mSeq = 0;
    public static long mSid = 0;

    /**
     * Every method opens this file with MODE_PRIVATE, so all keys here share one preferences store
     * private to the app, and clear() empties all of it.
     */
    public static final String FILE_NAME = "mipca_agent_sharedPrefs";

    public static final String PARAM_KEY_FRIST_ENTER_APP = "frist_enter_app";
    public static final String PARAM_KEY_HAVE_CONDITIONTO_REMIND = "have_condition_to_remind";
    public static final String PARAM_KEY_ALREADY_REMIND = "already_remind";
    public static final String PARAM_KEY_ALREADY_REMIND_TIME = "remind_time";
    public static final String PARAM_KEY_START_USE_TIME = "start_use_time";
    public static final String PARAM_KEY_RECENTLY_USE_TIME = "recently_use_time";

    // 登录操作算一次消息
    public static final String PARAM_KEY_LOGIN_SUCC_TIMES = "login_succ_time";
    /**
     * Counter keys like these default to 0.0f in mParams and are stored as floats by
     * setParamAddOne, so they must be read as Float; reading one as an int or a long would not
     * match the stored type.
     */
    public static final String PARAM_KEY_LOGIN_FAIL_TIMES = "login_fail_time";

    // 设备列表刷新操作算一次消息
    public static final String PARAM_KEY_DEVLIST_REFRESH_SUCC_TIME = "devlist_refresh_succ_time";
    public static final String PARAM_KEY_DEVLIST_REFRESH_FAIL_TIME = "devlist_refresh_fail_time";

    // 开始和停止播放操作
    public static final String PARAM_KEY_PLAY_SUCC_TIME = "play_succ_time";
    public static final String PARAM_KEY_PLAY_FAIL_TIME = "play_fail_time";
    public static final String PARAM_KEY_PLAY_TOKENP0_TIME = "play_tokenp0_time";
    public static final String PARAM_KEY_PLAY_TOKENP1_TIME = "play_tokenp1_time";
    public static final String PARAM_KEY_PLAY_TOKENP2_TIME = "play_tokenp2_time";
    public static final String PARAM_KEY_PLAY_TOKENP3_TIME = "play_tokenp3_time";
	
    // 截图操作算一次消息
    public static final String PARAM_KEY_SNAPS_SUCC_TIME = "snaps_succ_time";
    public static final String PARAM_KEY_SNAPS_FAIL_TIME = "snaps_fail_time";

    // 录像回放操作算一次消息
    public static final String PARAM_KEY_REPLAY_SUCC_TIME = "replay_succ_time";
    public static final String PARAM_KEY_REPLAY_FAIL_TIME = "replay_fail_time";

    // 设备添加,一次消息
    public static final String PARAM_KEY_DEV_ADD_SUCC_TIME = "dev_add_succ_time";
    public static final String PARAM_KEY_DEV_ADD_FAIL_TIME = "dev_add_fail_time";

    // 设备WIFI参数相关信息设置,一次消息
    public static final String PARAM_KEY_DEV_ADD_WIFI_SUCC_TIME = "dev_add_wifi_succ_time";
    public static final String PARAM_KEY_DEV_ADD_WIFI_FAIL_TIME = "dev_add_wifi_fail_time";

    /**
     * The develop_option settings default to empty strings, false or 0 in mParams, and the type of
     * that default decides how getParam reads each of them.
     */
    public static final String PARAM_KEY_ALREADY_SET_DEVELOP_OPTION = "already_set_develop_option";
    public static final String PARAM_KEY_DEVELOP_OPTION_PORTAL_ADDRESS = "develop_option_portal_address";
    public static final String PARAM_KEY_DEVELOP_OPTION_SIGNAL_ADDRESS = "develop_option_signal_address";
    public static final String PARAM_KEY_DEVELOP_OPTION_PLAYMODE = "develop_option_playmode";
    public static final String PARAM_KEY_DEVELOP_OPTION_SCENESWITCH = "develop_option_sceneswitch";
    public static final String PARAM_KEY_DEVELOP_OPTION_ACCESSORYSWITCH = "develop_option_accessoryswitch";

    public static final String PARAM_KEY_DEVELOP_OPTION_WIFICOMMON_CFG = "develop_option_wificommon_cfg";
    public static final String PARAM_KEY_DEVELOP_OPTION_WIFIQRCODE_CFG = "develop_option_wifiqrcode_cfg";
    public static final String PARAM_KEY_DEVELOP_OPTION_WIFIVOICE_CFG = "develop_option_wifivoice_cfg";
    public static final String PARAM_KEY_DEVELOP_OPTION_LOGINPUT = "develop_option_loginput";
    public static final String PARAM_KEY_DEVELOP_OPTION_LOGSAVE = "develop_option_logsave";
    public static final String PARAM_KEY_DEVELOP_OPTION_LOGSAVEALL = "develop_option_logsaveall";
    public static final String PARAM_KEY_DEVELOP_OPTION_VOICE_HIGHFREQ = "develop_option_voice_highfreq";
    public static final String PARAM_KEY_DEVELOP_OPTION_VOICE_LOWFREQ = "develop_option_voice_lowfreq";
    public static final String PARAM_KEY_DEVELOP_OPTION_TRANS_MODE = "develop_option_trans_mode";

    public static final String PARAM_KEY_SCENE_HELP = "scene_help";
    public static final String PARAM_KEY_AUTO_HELP = "auto_help";

    public static final String PARAM_KEY_SCENE = "scene";

    public static final String PARAM_KEY_DOWNLOAD = "download";
    
    public static final String PARAM_KEY_UPDATE_LASTTIME = "lasttime";

    public static final String PARAM_KEY_FLAG_TICKET = "flag_ticket";
    public static final String PARAM_KEY_FLAG_LOG = "flag_log";
    public static final String PARAM_KEY_FLAG_CRASH = "flag_crash";

    public static final String PARAM_KEY_LOG_LAST_CLEAN_TIME = "log_last_clean_time";
    public static final String PARAM_KEY_LOG_CURRENT_TIME = "log_current_time";
    /**
     * The mParams table below pairs each key with its default. The Java class of the default fixes
     * the stored type: if a key is written with another type, the typed getter in getParam throws
     * ClassCastException when it reads it back.
     */
    public static final String PARAM_KEY_IS_FIRST_TIME_RECORD_LOG = "is_first_time_record_log";

    /*
     * 缺省值
     */
    private static Object[][] mParams = {
            {PARAM_KEY_MANUAL_SERVER, ""},
            {PARAM_KEY_SERVER, ""},
            {PARAM_KEY_SIGNAL_SERVER_CACHE, ""},
            {PARAM_KEY_PROTO, "rtdp"},
            {PARAM_KEY_NEW_MIPCGW_SERVER_URL, ""},
            {PARAM_KEY_NEW_MIPCGW_SERVER_TO, ""},

            {PARAM_KEY_LID, ""},
            {PARAM_KEY_LID_LOCAL, ""},
            {PARAM_KEY_SHARE_KEY, ""},
            {PARAM_KEY_SHARE_KEY_LOCAL, ""},
            {PARAM_KEY_ENCRYPTED, 0},
            {PARAM_KEY_USER, "admin"},
            {PARAM_KEY_QID, ""},
            {PARAM_KEY_PASS, "admin"},
            {PARAM_KEY_VT, "false"},
            {PARAM_KEY_NAME, "admin1"},
            {PARAM_KEY_NOTICE_ID, ""},

            {PARAM_KEY_SERVER_LOCAL, ""},
            {PARAM_KEY_SERVER_HTTP_URL, ""},
            {PARAM_KEY_FRIST_ENTER_APP, true},
            {PARAM_KEY_HAVE_CONDITIONTO_REMIND, false},
            {PARAM_KEY_ALREADY_REMIND, false},
            {PARAM_KEY_ALREADY_REMIND_TIME, 0L},
            {PARAM_KEY_START_USE_TIME, 0L},
            {PARAM_KEY_RECENTLY_USE_TIME, 0L},

            {PARAM_KEY_LOGIN_SUCC_TIMES, 0.0f},
            {PARAM_KEY_LOGIN_FAIL_TIMES, 0.0f},
            {PARAM_KEY_DEVLIST_REFRESH_SUCC_TIME, 0.0f},
            {PARAM_KEY_DEVLIST_REFRESH_FAIL_TIME, 0.0f},
            {PARAM_KEY_PLAY_SUCC_TIME, 0.0f},
            {PARAM_KEY_PLAY_FAIL_TIME, 0.0f},
            {PARAM_KEY_PLAY_TOKENP0_TIME, 0.0f},
            {PARAM_KEY_PLAY_TOKENP1_TIME, 0.0f},
            {PARAM_KEY_PLAY_TOKENP2_TIME, 0.0f},
            {PARAM_KEY_PLAY_TOKENP3_TIME, 0.0f},
            {PARAM_KEY_SNAPS_SUCC_TIME, 0.0f},
            {PARAM_KEY_SNAPS_FAIL_TIME, 0.0f},
            {PARAM_KEY_REPLAY_SUCC_TIME, 0.0f},
            {PARAM_KEY_REPLAY_FAIL_TIME, 0.0f},
            {PARAM_KEY_DEV_ADD_SUCC_TIME, 0.0f},
            {PARAM_KEY_DEV_ADD_FAIL_TIME, 0.0f},
            {PARAM_KEY_DEV_ADD_WIFI_SUCC_TIME, 0.0f},
            {PARAM_KEY_DEV_ADD_WIFI_FAIL_TIME, 0.0f},

            {PARAM_KEY_ALREADY_SET_DEVELOP_OPTION, false},
            {PARAM_KEY_DEVELOP_OPTION_PORTAL_ADDRESS, ""},
            {PARAM_KEY_DEVELOP_OPTION_SIGNAL_ADDRESS, ""},
            {PARAM_KEY_DEVELOP_OPTION_PLAYMODE, ""},
            {PARAM_KEY_DEVELOP_OPTION_SCENESWITCH, false},
            {PARAM_KEY_DEVELOP_OPTION_ACCESSORYSWITCH, false},
            {PARAM_KEY_DEVELOP_OPTION_WIFICOMMON_CFG, false},
            {PARAM_KEY_DEVELOP_OPTION_WIFIQRCODE_CFG, false},
            {PARAM_KEY_DEVELOP_OPTION_WIFIVOICE_CFG, false},
            {PARAM_KEY_DEVELOP_OPTION_LOGINPUT, false},
            {PARAM_KEY_DEVELOP_OPTION_LOGSAVE, false},
            {PARAM_KEY_DEVELOP_OPTION_LOGSAVEALL, false},
            {PARAM_KEY_DEVELOP_OPTION_VOICE_HIGHFREQ, 0},
            {PARAM_KEY_DEVELOP_OPTION_VOICE_LOWFREQ, 0},
            {PARAM_KEY_DEVELOP_OPTION_TRANS_MODE, 0},
            {PARAM_KEY_SCENE_HELP, true},
            {PARAM_KEY_AUTO_HELP, true},
            {PARAM_KEY_SCENE, "auto"},
            {PARAM_KEY_DOWNLOAD, false},
            {PARAM_KEY_UPDATE_LASTTIME, ""},
            {PARAM_KEY_FLAG_TICKET, 0},
            {PARAM_KEY_FLAG_LOG, 0},
            {PARAM_KEY_LOG_LAST_CLEAN_TIME, 0L},
            {PARAM_KEY_LOG_CURRENT_TIME, 0L},
            {PARAM_KEY_IS_FIRST_TIME_RECORD_LOG, false},
            {PARAM_KEY_FLAG_CRASH, false}
    };

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    @SuppressWarnings("unused")
    private SharedPrefsUtils() {
    }

    /**
     * Does nothing when context, key or value is null, so a null value never removes an existing
     * entry; remove() is the way to delete one.
     */
    public static void setParam(Context context, final String mKey,
                                final Object mValue) {
        if (context == null || mKey == null || mValue == null) {
            return;
        }

        // getSimpleName of the boxed value picks the editor call. For example, setParam(ctx,
        // PARAM_KEY_ENCRYPTED, 1) autoboxes 1 to Integer and uses putInt. A value of any other
        // class, such as a Double, reaches commit with an empty edit and stores nothing.
        String type = mValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("String".equals(type)) {
            editor.putString(mKey, (String) mValue);
        } else if ("Integer".equals(type)) {
            editor.putInt(mKey, (Integer) mValue);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(mKey, (Boolean) mValue);
        } else if ("Float".equals(type)) {
            editor.putFloat(mKey, (Float) mValue);
        } else if ("Long".equals(type)) {
            editor.putLong(mKey, (Long) mValue);
        }

        // commit writes to disk before returning, on the calling thread.
        editor.commit();
    }

    /**
     * Finds the key's default in mParams, then delegates to GetParam, so the stored type and the
     * fallback value both come from the table.
     */
    public static Object getParam(Context context, final String mKey) {
        Object defObj = null;
        if (context == null || mKey == null) {
            return null;
        }

        for (int i = 0; i < mParams.length; i++) {
            // Keys are compared with ==, so the argument must be the same String object as the
            // table entry, such as the PARAM_KEY constant itself. The first matching row wins, so
            // "lid" takes its default from the PARAM_KEY_LID row.
            if (mParams[i][0] == mKey) {
                defObj = mParams[i][1];
                break;
            }
        }
        return GetParam(context, mKey, defObj);
    }

    /**
     * Reads mKey with the getter that matches the class of mDef and returns mDef when nothing is
     * stored; for example, GetParam(ctx, PARAM_KEY_FLAG_LOG, 0) returns the stored int or 0. A
     * null context or key gives null, and a default of any other class leaves defObj null.
     */
    public static Object GetParam(Context context, final String mKey,
                                  final Object mDef) {
        Object defObj = null;
        if (context == null || mKey == null) {
            return null;
        }

        String type = mDef.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("String".equals(type)) {
            defObj = sharedPreferences.getString(mKey, (String) mDef);
        } else if ("Integer".equals(type)) {
            defObj = sharedPreferences.getInt(mKey, (Integer) mDef);
        } else if ("Boolean".equals(type)) {
            defObj = sharedPreferences.getBoolean(mKey, (Boolean) mDef);
        } else if ("Float".equals(type)) {
            defObj = sharedPreferences.getFloat(mKey, (Float) mDef);
        } else if ("Long".equals(type)) {
            defObj = sharedPreferences.getLong(mKey, (Long) mDef);
        }

        return defObj;

    }

    /**
     * Reads the float, adds 1 and writes it back; a missing key counts from 0, so the first call
     * stores 1.0 and a counter at 3.0 becomes 4.0. A float counts every step only up to 16777216;
     * past that, adding 1 no longer changes the value. A null key is ignored.
     */
    public static void setParamAddOne(Context context, final String mKey) {
        if (mKey == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        float oldNum = sp.getFloat(mKey, 0);
        editor.putFloat(mKey, oldNum + 1);

        editor.commit();

    }

    /**
     * Removes every key in the file, so all later getParam calls return the mParams defaults.
     */
    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        settings.edit().clear().commit();
    }

    /**
     * Commits the removal of one key, after which getParam returns that key's table default.
     */
    public static void remove(Context context, String key) {

        SharedPreferences settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        settings.edit().remove(key).commit();


    }

    /**
     * All keys are removed through one editor and committed in one write.
     */
    public static void removeAll(Context c, String[] key) {
        SharedPreferences settings = c.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for (int i = 0; i < key.length; i++) {
            editor.remove(key[i]);
        }
        editor.commit();
    }

    /**
     * Drops the stored user, password and encrypted flag, so reads fall back to their mParams
     * defaults until a later sign-in in McldCallSignIn stores them again.
     */
    public static void clearSign(Context c) {
        removeAll(c, new String[]{PARAM_KEY_PASS, PARAM_KEY_USER, PARAM_KEY_ENCRYPTED});
    }

    /**
     * Both constants name "lid", so this removes that single entry.
     */
    public static void clearCache(Context c) {
        removeAll(c, new String[]{PARAM_KEY_LID, PARAM_KEY_LID_LOCAL});
    }

}
