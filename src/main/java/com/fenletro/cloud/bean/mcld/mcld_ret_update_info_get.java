/*
 * The reply to getUpdateInfo: a version, its text, a download url and a file size.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_update_info_get extends mcld_ret {
	public String version;
	public String text;
	public String url;
	public int fileSize;
}
