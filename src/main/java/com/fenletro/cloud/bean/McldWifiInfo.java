/*
 * A mutable row model with plain getters and setters. Nothing is checked, so key and value may be
 * null and type and isClick may hold any int; only the screen that reads them gives the numbers
 * meaning.
 */
package com.fenletro.cloud.bean;

/**
 * One row of the network screen: a label, its value, the row type (2 and 5 are editable) and its
 * click code.
 */
public class McldWifiInfo {
	private String key;
	private String value;
	private int type;
	private int isClick;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsClick() {
		return isClick;
	}

	public void setIsClick(int isClick) {
		this.isClick = isClick;
	}
}
