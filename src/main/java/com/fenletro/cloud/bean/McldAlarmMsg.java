/*
 * Holds one alarm message: every field is set once in the constructor and only read through
 * getters.
 */
package com.fenletro.cloud.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One message from the alarm pick: its code (motion_alert, sos, info, ...), type (alert, exdev,
 * ...), the device's serial, its id and its parameters.
 */
public class McldAlarmMsg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String type;
	private String sn;
	private int msg_id;
	private HashMap<String, String> hashMap;

	public McldAlarmMsg(String code, String type, String sn, int msg_id, HashMap<String, String> hashMap) {
		this.code = code;
		this.type = type;
		this.sn = sn;
		this.msg_id = msg_id;
		// The map is stored as given, not copied, so later changes the caller makes show through
		// getHashMap.
		this.hashMap = hashMap;
	}

	public String getCode() {
		return code;
	}

	public String getType() {
		return type;
	}

	public String getSn() {
		return sn;
	}

	public int getMsg_id() {
		return msg_id;
	}

	public HashMap<String, String> getHashMap() {
		return hashMap;
	}
}
