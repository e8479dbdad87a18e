/*
 * Mode, MAC and status of one network, kept as plain strings.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_net_info {
	public String mode;
	public String mac;
	public String status;
}
