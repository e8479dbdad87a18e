/*
 * Extends mcld_ret with sn, frame and token strings and an untyped img object.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_pic_get extends mcld_ret {
	public String 	sn;          
	public String 	frame;       
	public Object 	img;        
	public String 	token;         
}
