/*
 * The reply to exdev_set; only result and ctx_id carry its outcome.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_exdev_set extends mcld_ret {
}
