/*
 * One device found by dev_search: serial, name, type, status, alert fields, version and its local
 * IP address.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_dev {
	public String sn;
	public String name;
	public String type;
	public String status;
	public String alert;
	public String alertType;
	public boolean hasAlert;
	public String eth_status;
	public String exsw_status;
	public String ver;
	public String localDevIp;
}
