/*
 * Keeps developer-option values in one shared instance and mirrors each value into the app's
 * preferences through SharedPrefsUtils under a fixed key. A setter updates its field, and it
 * writes the preference only when the value has changed. A getter re-reads its preference,
 * overwrites the cached field and returns it, so the public fields hold whatever was last set or
 * read. judgeWhetherSetDevelopOptionAndInit loads every option by calling all the getters, and
 * reSetValue restores the defaults and removes those keys. The three logging options are also
 * pushed into the static MLog flags, so reading, setting or resetting them changes logging
 * app-wide.
 */
package com.fenletro.cloud.bean;

import android.content.Context;

import com.fenletro.cloud.SharedPrefsUtils;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

/**
 * 开发者选项参数的获取工具
 *
 */
public class DevelopOptionSingleton {
    
    /** 是否设置了开发者选项 */
    public Boolean mAssignmentSign = false;
    /** Portal服务器地址 */
    public String mPortalServerAddress = "";
    /** 信令服务器地址 */
    public String mSignalServerAddress = "";
    /** 播放模式 */
    public String mPlayMode = "";
    /** 场景开关 */
    public Boolean mSceneSwitch = false;
    /** 配件模式开关 */
    public Boolean mAccessorySwitch = false;
    /** 普通WiFi配置 */
    public Boolean mWifiCfgCommon = false;
    /** 二维码WiFi配置 */
    public Boolean mWifiCfgQrcode = false;
    /** 声波WiFi配置 */
    public Boolean mWifiCfgVoice = false;
    /** 日志打印 */
    public Boolean mLogInput = false;
    /** 日志本地保存 */
    public Boolean mLogSave = false;
    /** 日志本地全保存 */
    public Boolean mLogSaveAll = false;
    /** 声波配置高频 */
    public int mVoiceHighFreq;
    /** 声波配置低频 */
    public int mVoiceLowFreq;
    /** 透传方式 */
    public int mTransMode;
    
    /**
     * The holder class is loaded only when getInstance first touches it, and the JVM runs its
     * static initializer once under class-initialization locking. The instance is therefore
     * created lazily and exactly once without explicit synchronization; the fields themselves are
     * not synchronized.
     */
    private static class SingletonHolder {  
        static final DevelopOptionSingleton INSTANCE = new DevelopOptionSingleton();  
    }  
       
  public static DevelopOptionSingleton getInstance() {  
      return SingletonHolder.INSTANCE;  
  }
  
    /**
     * 从本地读取全部开发者选项参数并初始化
     */
    public void judgeWhetherSetDevelopOptionAndInit(Context context) {
        // Calls every getter only for its side effect of refreshing the cached field, and discards
        // the returned values. Each option is read whether or not the assignment flag is true, and
        // the three log getters also switch the MLog flags here.
        getmAssignmentSign(context);
        getmPortalServerAddress(context);
        getmSignalServerAddress(context);
        getmPlayMode(context);
        getmSceneSwitch(context);
        getmAccessorySwitch(context);
        getmWifiCfgCommon(context);
        getmWifiCfgQrcode(context);
        getmWifiCfgVoice(context);
        getmLogInput(context);
        getmLogSave(context);
        getmLogSaveAll(context);
        getmVoiceHighFreq(context);
        getmVoiceLowFreq(context);
        getmTransMode(context);
    }
    
    /**
     * Returns the fields to their initial defaults and deletes all fifteen preference keys,
     * including the assignment flag, so a later getter reads whatever SharedPrefsUtils yields for
     * an absent key rather than the old value.
     */
    public void reSetValue(Context context) {
        mAssignmentSign = false;
        mPortalServerAddress = "";
        mSignalServerAddress = "";
        mPlayMode = "";
        mSceneSwitch = false;
        mAccessorySwitch = false;
        mWifiCfgCommon = false;
        mWifiCfgQrcode = false;
        mWifiCfgVoice = false;
        // Chained assignments clear the field and the matching static MLog flag in one step, so
        // the global logging switches are turned off at the same moment as the cached values.
        MLog.isOpenLog = mLogInput = false;
        MLog.isSaveLog = mLogSave = false;
        MLog.isSaveAllLog = mLogSaveAll = false;
        mVoiceHighFreq = 0;
        mVoiceLowFreq = 0;
        mTransMode = 0;
        SharedPrefsUtils.removeAll(context, new String[] { "develop_option_portal_address",
            "develop_option_signal_address", "develop_option_playmode", "develop_option_sceneswitch",
            "develop_option_accessoryswitch", "develop_option_wificommon_cfg", "develop_option_wifiqrcode_cfg",
            "develop_option_wifivoice_cfg", "develop_option_voice_highfreq", "develop_option_voice_lowfreq",
            "develop_option_trans_mode", "develop_option_loginput", "develop_option_logsave",
            "develop_option_logsaveall", "already_set_develop_option" });
    }
    
    /**
     * 设置是否设置了开发者选项
     */
    public void setmAssignmentSign(Context context, Boolean mAssignmentSign) {
        // Persists only on a change, so repeated calls with the same value cost no preference
        // write; the comparison is against the cached field, not the stored preference.
        if (this.mAssignmentSign != mAssignmentSign) {
            this.mAssignmentSign = mAssignmentSign;
            SharedPrefsUtils.setParam(context, "already_set_develop_option", mAssignmentSign);
        }
    }
    
    /**
     * Portal服务器地址
     */
    public void setmPortalServerAddress(Context context, String mPortalServerAddress) {
        // String options compare with equals against the cached text, so setting the same address
        // again skips the write.
        if (!this.mPortalServerAddress.equals(mPortalServerAddress)) {
            this.mPortalServerAddress = mPortalServerAddress;
            SharedPrefsUtils.setParam(context, "develop_option_portal_address", mPortalServerAddress);
        }
    }
    
    /**
     * 信令服务器地址
     */
    public void setmSignalServerAddress(Context context, String mSignalServerAddress) {
        if (!this.mSignalServerAddress.equals(mSignalServerAddress)) {
            this.mSignalServerAddress = mSignalServerAddress;
            SharedPrefsUtils.setParam(context, "develop_option_signal_address", mSignalServerAddress);
        }
    }
    
    /**
     * 播放模式
     */
    public void setmPlayMode(Context context, String mPlayMode) {
        if (!this.mPlayMode.equals(mPlayMode)) {
            this.mPlayMode = mPlayMode;
            SharedPrefsUtils.setParam(context, "develop_option_playmode", mPlayMode);
        }
    }
    
    /**
     * 场景开关
     */
    public void setmSceneSwitch(Context context, Boolean mSceneSwitch) {
        if (this.mSceneSwitch != mSceneSwitch) {
            this.mSceneSwitch = mSceneSwitch;
            SharedPrefsUtils.setParam(context, "develop_option_sceneswitch", mSceneSwitch);
        }
    }
    
    /**
     * 配件开关
     */
    public void setmAccessorySwitch(Context context, Boolean mAccessorySwitch) {
        if (this.mAccessorySwitch != mAccessorySwitch) {
            this.mAccessorySwitch = mAccessorySwitch;
            SharedPrefsUtils.setParam(context, "develop_option_accessoryswitch", mAccessorySwitch);
        }
    }
    
    /**
     * 普通WiFi配置
     */
    public void setmWifiCfgCommon(Context context, Boolean mWifiCfgCommon) {
        if (this.mWifiCfgCommon != mWifiCfgCommon) {
            this.mWifiCfgCommon = mWifiCfgCommon;
            SharedPrefsUtils.setParam(context, "develop_option_wificommon_cfg", mWifiCfgCommon);
        }
    }
    
    /**
     * 二维码配置
     */
    public void setmWifiCfgQrcode(Context context, Boolean mWifiCfgQrcode) {
        if (this.mWifiCfgQrcode != mWifiCfgQrcode) {
            this.mWifiCfgQrcode = mWifiCfgQrcode;
            SharedPrefsUtils.setParam(context, "develop_option_wifiqrcode_cfg", mWifiCfgQrcode);
        }
    }
    
    /**
     * 声音配置
     */
    public void setmWifiCfgVoice(Context context, Boolean mWifiCfgVoice) {
        if (this.mWifiCfgVoice != mWifiCfgVoice) {
            this.mWifiCfgVoice = mWifiCfgVoice;
            SharedPrefsUtils.setParam(context, "develop_option_wifivoice_cfg", mWifiCfgVoice);
        }
    }
    
    /**
     * 启用日志功能，打印日志
     */
    public void setmLogInput(Context context, Boolean mLogInput) {
        // The MLog flag is assigned before and outside the change check, so the global logging
        // switch always follows the argument even when the cached value is already equal and
        // nothing is persisted.
        MLog.isOpenLog = mLogInput;
        if (this.mLogInput != mLogInput) {
            this.mLogInput = mLogInput;
            SharedPrefsUtils.setParam(context, "develop_option_loginput", mLogInput);
        }
    }
    
    /**
     * 启用日志功能，保存精简日志
     */
    public void setmLogSave(Context context, Boolean mLogSave) {
        MLog.isSaveLog = mLogSave;
        if (this.mLogSave != mLogSave) {
            this.mLogSave = mLogSave;
            SharedPrefsUtils.setParam(context, "develop_option_logsave", mLogSave);
        }
    }
    
    /**
     * 启用日志功能，保存完整日志
     */
    public void setmLogSaveAll(Context context, Boolean mLogSaveAll) {
        MLog.isSaveAllLog = mLogSaveAll;
        if (this.mLogSaveAll != mLogSaveAll) {
            this.mLogSaveAll = mLogSaveAll;
            SharedPrefsUtils.setParam(context, "develop_option_logsaveall", mLogSaveAll);
        }
    }
    
    /**
     * 设置声波配置的高频
     */
    public void setmVoiceHighFreq(Context context, int mVoiceHighFreq) {
        // Uses the same change-only persistence as the other setters: with a cached 0, an argument
        // of 0 writes nothing, while an argument of 5 caches 5 and stores it under the
        // high-frequency key.
        if (this.mVoiceHighFreq != mVoiceHighFreq) {
            this.mVoiceHighFreq = mVoiceHighFreq;
            SharedPrefsUtils.setParam(context, "develop_option_voice_highfreq", mVoiceHighFreq);
        }
    }
    
    /**
     * 设置声波配置的低频
     */
    public void setmVoiceLowFreq(Context context, int mVoiceLowFreq) {
        if (this.mVoiceLowFreq != mVoiceLowFreq) {
            this.mVoiceLowFreq = mVoiceLowFreq;
            SharedPrefsUtils.setParam(context, "develop_option_voice_lowfreq", mVoiceLowFreq);
        }
    }
    
    /**
     * 设置透传方式
     */
    public void setmTransMode(Context context, int mTransMode) {
        if (this.mTransMode != mTransMode) {
            this.mTransMode = mTransMode;
            SharedPrefsUtils.setParam(context, "develop_option_trans_mode", mTransMode);
        }
    }
    
    /**
     * Each getter re-reads the preference and overwrites the cached field in the same expression,
     * discarding any value written straight into the public field; the cast expects the key to
     * hold a Boolean.
     */
    public Boolean getmAssignmentSign(Context context) {
        return mAssignmentSign = (Boolean) SharedPrefsUtils.getParam(context, "already_set_develop_option");
    }
    
    public String getmPortalServerAddress(Context context) {
        return mPortalServerAddress = (String) SharedPrefsUtils.getParam(context, "develop_option_portal_address");
    }
    
    public String getmSignalServerAddress(Context context) {
        return mSignalServerAddress = (String) SharedPrefsUtils.getParam(context, "develop_option_signal_address");
    }
    
    public String getmPlayMode(Context context) {
        mPlayMode = (String) SharedPrefsUtils.getParam(context, "develop_option_playmode");
        // An empty stored value falls back to the first entry of the play_mode string array,
        // resolved by name through MResource. The fallback is cached but never written back, so
        // every later call that finds an empty stored value falls back again.
        if ("".equals(mPlayMode)) {
            // 未设置时取资源中的第一个播放模式
            mPlayMode = context.getResources().getStringArray(
                MResource.getArrayIdByName(context, "play_mode"))[0];
        }
        return mPlayMode;
    }
    
    public Boolean getmSceneSwitch(Context context) {
        return mSceneSwitch = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_sceneswitch");
    }
    
    public Boolean getmAccessorySwitch(Context context) {
        return mAccessorySwitch = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_accessoryswitch");
    }
    
    public Boolean getmWifiCfgCommon(Context context) {
        return mWifiCfgCommon = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_wificommon_cfg");
    }
    
    public Boolean getmWifiCfgQrcode(Context context) {
        return mWifiCfgQrcode = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_wifiqrcode_cfg");
    }
    
    public Boolean getmWifiCfgVoice(Context context) {
        return mWifiCfgVoice = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_wifivoice_cfg");
    }
    
    public Boolean getmLogInput(Context context) {
        // Reading a log option also assigns the MLog static flag, so merely loading preferences
        // turns that logging behaviour on or off.
        return MLog.isOpenLog = mLogInput = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_loginput");
    }
    
    public Boolean getmLogSave(Context context) {
        return MLog.isSaveLog = mLogSave = (Boolean) SharedPrefsUtils.getParam(context, "develop_option_logsave");
    }
    
    public Boolean getmLogSaveAll(Context context) {
        return MLog.isSaveAllLog = mLogSaveAll = (Boolean) SharedPrefsUtils.getParam(context,
            "develop_option_logsaveall");
    }
    
    /**
     * The int getters unbox the stored object, so these keys must hold an Integer; a null result
     * would throw NullPointerException during unboxing.
     */
    public int getmVoiceHighFreq(Context context) {
        return mVoiceHighFreq = (Integer) SharedPrefsUtils.getParam(context, "develop_option_voice_highfreq");
    }
    
    public int getmVoiceLowFreq(Context context) {
        return mVoiceLowFreq = (Integer) SharedPrefsUtils.getParam(context, "develop_option_voice_lowfreq");
    }
    
    public int getmTransMode(Context context) {
        return mTransMode = (Integer) SharedPrefsUtils.getParam(context, "develop_option_trans_mode");
    }
    
}
