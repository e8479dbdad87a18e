/*
 * A request for a device's network settings; its reply is mcld_ret_net_get.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_net_get extends mcld_ctx {
}
