/*
 * Extends mcld_ret with public fields describing a device, such as serial, version, capability,
 * model, time zone and name; it holds data only and has no logic.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_dev_info_get extends mcld_ret {
	public String	sn; 
	public String 	ver; 
	public String	cap;
	public int		hasexdev;
	public String 	model;
	public String 	logo;
	public String 	mfc;
	public int 		timeZone;
	public String	pixel;
	public String 	name;  
	public String	type;  
	public String	spvVersion;
}
