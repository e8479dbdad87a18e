/*
 * The reply to time_set; it carries only result and ctx_id.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_time_set extends mcld_ret {
}
