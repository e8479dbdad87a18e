/*
 * Extends mcld_ctx with public type and version strings, and holds data only.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_update_info_get extends mcld_ctx {
	public String type;
	public String version;
}
