/*
 * One network's settings, used both in net_get replies and in net_set requests: token, enable
 * flag, listed SSIDs, the wifi in use, and nested info, IP and DHCP objects.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_network {
	public String token;
	public int enable;
	public mcld_cls_wifi[] wifi;
	public String use_wifi_ssid;
	public String use_wifi_passwd;
	public String use_wifi_status;
	public String use_wifi_mode;
	public mcld_cls_net_info net_info;
	public mcld_cls_ip ip_obj;
	public mcld_cls_dhcp_srv dhcp_srv_obj;
}
