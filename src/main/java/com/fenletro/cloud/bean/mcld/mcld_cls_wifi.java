/*
 * One entry of a network's wifi list, holding only its SSID.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_wifi {
	public String ssid;
}
