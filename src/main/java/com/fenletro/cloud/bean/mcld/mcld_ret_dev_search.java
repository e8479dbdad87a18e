/*
 * devs starts as an empty array rather than null, until a reply fills it.
 */
package com.fenletro.cloud.bean.mcld;

/**
 * The devices the local search found.
 */
public class mcld_ret_dev_search extends mcld_ret {
	public mcld_dev[] devs = new mcld_dev[0];
}
