/*
 * The reply to net_set; it carries only result and ctx_id.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_net_set extends mcld_ret {
}
