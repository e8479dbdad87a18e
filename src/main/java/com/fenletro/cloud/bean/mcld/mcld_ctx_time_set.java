/*
 * A request to set the device clock, either from date and time fields or through NTP and a time
 * zone, with an auto_sync flag.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_time_set extends mcld_ctx {
	public String type;
	public int auto_sync;
	public int year;
	public int mon;
	public int day;
	public int hour;
	public int min;
	public int sec;
	public String ntp_addr;
	public String timezone;
}
