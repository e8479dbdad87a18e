/*
 * Unchecked string fields for a DHCP server's address range and its gateway.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_dhcp_srv {
	public String start_ip;
	public String end_ip;
	public String gateway;
}
