/*
 * exdevs starts as an empty array. get_dev_by_index needs an index from 0 to get_exdev_counts() -
 * 1; any other index makes the array access throw.
 */
package com.fenletro.cloud.bean.mcld;

/**
 * A device's accessories; the agent keeps the last one as mExDevs.
 */
public class mcld_ret_exdevs_get extends mcld_ret {
	public mcld_cls_exdev[] exdevs = new mcld_cls_exdev[0];

	public int get_exdev_counts() {
		return exdevs.length;
	}

	public mcld_cls_exdev get_dev_by_index(int index) {
		return exdevs[index];
	}
}
