/*
 * A DNS mode plus a primary and a secondary server address, all as plain strings.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_dns {
	public String mode;
	public String dns;
	public String secondary_dns;
}
