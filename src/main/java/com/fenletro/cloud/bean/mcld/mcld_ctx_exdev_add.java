/*
 * A request to pair a new accessory of the given type; exdev_add sends it with the longer
 * EXDEV_ADD_TIMEOUT.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_exdev_add extends mcld_ctx {
	public int type;
}
