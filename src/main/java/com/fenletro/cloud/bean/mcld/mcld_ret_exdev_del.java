/*
 * The reply to exdev_del; only result and ctx_id carry its outcome.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_exdev_del extends mcld_ret {
}
