package com.fenletro.cloud.bean.mcld;

/**
 * A search for the devices on the local network.
 */
public class mcld_ctx_dev_search extends mcld_ctx {
}
