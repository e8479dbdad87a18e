/*
 * Address settings of one network: mode, IP, gateway and mask, all as unchecked strings.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_ip {
	public String mode;
	public String ip;
	public String gateway;
	public String mask;
}
