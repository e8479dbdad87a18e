/*
 * The reply to a sign-in; only result and ctx_id carry its outcome.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_sign_in extends mcld_ret {
}
