/*
 * The reply to net_get: one entry per network plus the DNS settings.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_net_get extends mcld_ret {
	public mcld_cls_network[] networks;
	public mcld_cls_dns dns;
}
