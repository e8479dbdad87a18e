/*
 * Extends mcld_ctx with a flag, an image token and a local device IP.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_pic_get extends mcld_ctx {
	public int		flag;
	public String 	token;		/* image current token */
	public String 	localDevIp;
}
