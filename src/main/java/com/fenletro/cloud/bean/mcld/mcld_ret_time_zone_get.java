/*
 * The reply to time_zone_get, with zone, UTC and city names in three string arrays.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_time_zone_get extends mcld_ret {
	public String[] zoneArray;
	public String[] utcArray;
	public String[] cityArray;
}
