/*
 * A request for a device's information; it adds no fields to mcld_ctx.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_dev_info_get extends mcld_ctx {
}
