/*
 * The base of every reply. CallHandler sets ctx_id last, just before it hands the reply to the
 * caller's handler.
 */
package com.fenletro.cloud.bean.mcld;

/**
 * A reply: result is null on success, else the error code; ctx_id is the request's id.
 */
public class mcld_ret {
	public String result;
	public int ctx_id;
}
