/*
 * The reply to exdev_add; only result and ctx_id carry its outcome.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_exdev_add extends mcld_ret {
}
