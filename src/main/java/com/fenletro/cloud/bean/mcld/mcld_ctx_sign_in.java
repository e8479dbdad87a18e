/*
 * A sign-in request. When isLocal is set, sign_in records srv as the local device's address before
 * the sign-in starts.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_sign_in extends mcld_ctx {
	public String srv;
	public String user;
	public String passwd;
	public int is_encrypted;
	public boolean isLocal;
	public boolean isTry;
}
