/*
 * Pairs a message tag with an optional payload object, both set only by the constructors and
 * exposed through getters with no setters. The public string constants supply tag values, and each
 * constant's value matches its name after the EVENT_TAG_ prefix. A receiver can read the tag and
 * the payload but cannot change either after construction.
 */
package com.fenletro.cloud.bean;

/**
 * 
 * 发送标签事件bean
 * 
 */
public class SubEvent {
    
    /** 标签退出时清空handle */
    public static final String EVENT_TAG_exit_handle = "exit_handle";
    
    /** 设备退出时清空handle */
    public static final String EVENT_TAG_exit_handle_dev = "exit_handle_dev";
    
    /** 刷新界面 */
    public static final String EVENT_TAG_onRefreshView = "onRefreshView";
    /** 公共的标题是否显示添加设备按钮 **/
    public static final String EVENT_TAG_isShowDeviceTitleAddButton = "isShowDeviceTitleAddButton";
    /** 公共的标题是否显示帮助按钮 **/
    public static final String EVENT_TAG_isShowDeviceTitleHelpButton = "isShowDeviceTitleHelpButton";
    
    /** 注册设备列表广播接收器 */
    public static final String EVENT_TAG_RegisterReceiver_DevList = "RegisterReceiver_DevList";
    
    /** 刷新本地设备适配器 */
    public static final String EVENT_TAG_refreshIpcAdapterForLocal = "refreshIpcAdapterForLocal";
    
    
    /** 登陆回收，退出 */
    public static final String EVENT_TAG_exitLoginRecycle = "exitLoginRecycle";   
    /** 云监控设备回收，退出 */
    public static final String EVENT_TAG_cloud_dev = "cloud_dev";
    /** 创建MMQ */
    public static final String EVENT_TAG_create_mmq = "create_mmq";   
    /** 刷新devList */
    public static final String EVENT_TAG_onRefreshDevList = "onRefreshDevList";
    /**
     * These four tags have no description, but each follows the same rule: the value equals the
     * name after the prefix.
     */
    public static final String EVENT_TAG_ExdevAddCancle = "ExdevAddCancle";
    public static final String EVENT_TAG_ExdevAddResult = "ExdevAddResult";
    public static final String EVENT_TAG_ExdevAddReturn = "ExdevAddReturn";
    public static final String EVENT_TAG_ExdevAddmmq = "ExdevAddmmq";
    
    
    /** 开启精灵服务 */
    public static final String EVENT_TAG_startPickService = "startPickService";
    /** 关闭精灵服务 */
    public static final String EVENT_TAG_stopPickService = "stopPickService";  
    
    /** 是否显示产品 */
    public static final String EVENT_TAG_isShowProduct = "isShowProduct";
    /** 重置服务等待时间 */
    public static final String EVENT_TAG_ReSetWiteTime_service = "ReSetWiteTime_service";
    /** 验证体验账号密码  */
    public static final String EVENT_TAG_checkTryItAccount = "checkTryItAccount";
    
    
    
    
    
    /**
     * Holds the tag text given at construction, which stays null when the no-argument constructor
     * is used.
     */
    private String mMsg;
    /**
     * 事件附带的数据对象
     */
    private Object object;
    
    /**
     * Leaves both the tag and the payload null, so getMsg and getObject return null for an event
     * built this way.
     */
    public SubEvent(){
        super();
    }
    
    public SubEvent(String msg) {
        this.mMsg = msg;
    }
    
    /**
     * Delegates to the one-argument constructor for the tag, then stores the payload reference
     * exactly as given.
     */
    public SubEvent(String msg, Object object) {
        this(msg);
        this.object = object;
    }
    
    public String getMsg() {
        return mMsg;
    }
    
    /**
     * Returns the payload typed as Object, so callers must cast it to whatever type the sender
     * supplied; it is null when no payload was given.
     */
    public Object getObject() {
        return object;
    }
}
