/*
 * One accessory as it appears in the exdevs array of mcld_ret_exdevs_get: its id and name and its
 * type, rtime and status numbers.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_cls_exdev {
	public String id;
	public String name;
	public int type;
	public int rtime;
	public int status;
}
