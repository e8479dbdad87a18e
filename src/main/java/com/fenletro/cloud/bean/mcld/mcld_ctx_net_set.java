/*
 * A request to write network settings: one entry per network plus the DNS settings.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_net_set extends mcld_ctx {
	public mcld_cls_network[] networks;
	public mcld_cls_dns dns;
}
