/*
 * The device clock as separate date and time fields, plus the NTP address, the time zone and the
 * auto_sync flag.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_time_get extends mcld_ret {
	public int year;
	public int mon;
	public int day;
	public int hour;
	public int min;
	public int sec;
	public String ntp_addr;
	public String timezone;
	public int auto_sync;
}
