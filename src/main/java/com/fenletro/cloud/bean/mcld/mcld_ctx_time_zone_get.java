/*
 * A request for the time zones the device offers; it adds no fields.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_time_zone_get extends mcld_ctx {
}
