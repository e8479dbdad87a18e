/*
 * A request for a device's accessory list; flag, id, counts and start become fields of the message
 * body.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_exdevs_get extends mcld_ctx {
	public int flag;
	public String id;
	public int counts;
	public int start;
}
