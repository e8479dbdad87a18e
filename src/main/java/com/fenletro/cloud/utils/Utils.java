/*
 * Static helpers that decide which device features a firmware version string supports and format
 * millisecond timestamps and durations. They also turn a packed int into a dotted IPv4 address,
 * parse slash-separated dates, replace single quotes in text and recognize serial-style account
 * names. Every method is independent and keeps no state.
 */
package com.fenletro.cloud.utils;

import android.text.TextUtils;

import com.fenletro.util.MLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Features that hasFunction gates by firmware version. Each constant falls under one of its
     * version thresholds.
     */
    public enum Function {
        INFO,
        PLAY_BACK,
        NETWORK,
        OSD,
        OTHER,
        SDCARD,
        MEMORY,
        ALARM,
        ALARM_ACTION,
        MOTION_NOTIFICATION,
        PLAN_VIDEO,
        DATE_TIME,

        PHOTE,
        RECORDING,
        PUSHTASK,
        OLD_RECORD_MODE,
        NEW_RECORD_MODE,

        GUEST_PASSWORD,
        OINFO_PARAM,
        DELETE,
        /*计划警报，固件版本 >= v1.7.6 */
        PLAN_ALERT
    }
    /**
     * Returns false for a null or empty version and for any feature without a case. Most cases
     * compare with String.compareTo character by character, so 13.06.01.00.01 passes the
     * NEW_RECORD_MODE test of being greater than 13.06.01.00.00, while 13.06.01.00.00 itself does
     * not. OLD_RECORD_MODE covers the range just above 13.01.01.00.00 up to and including
     * 13.06.01.00.00, directly below the NEW_RECORD_MODE range.
     */
    public static boolean hasFunction(String mFirmwareVersion,Function function){
        boolean result = false;
        if (!TextUtils.isEmpty(mFirmwareVersion)) {
            switch (function) {

                case OLD_RECORD_MODE:
                    if (mFirmwareVersion.compareTo("13.01.01.00.00") > 0 && mFirmwareVersion.compareTo("13.06.01.00.00") <= 0) {
                        result = true;
                    }
                    break;
                case NEW_RECORD_MODE:
                case PLAY_BACK:
                case SDCARD:
                case MEMORY:
                case ALARM:
                case ALARM_ACTION:
                case MOTION_NOTIFICATION:
                case DATE_TIME:
                case PHOTE:
                case RECORDING:
                case PLAN_VIDEO:
                	if (mFirmwareVersion.compareTo("13.06.01.00.00") > 0) {
                        result = true;
                    }
                	break;
                case OTHER:
                case NETWORK:
                case OSD:
                case INFO:   
                case DELETE:
                	if (mFirmwareVersion.compareTo("13.01.01.00.00") > 0) {
                        result = true;
                    }
                    break;
                case OINFO_PARAM:
                case PUSHTASK:
                    if (mFirmwareVersion.compareTo("13.09.01.00.00") > 0) {
                        result = true;
                    }
                    break;
                case GUEST_PASSWORD:
                    if (mFirmwareVersion.compareTo("13.10.01.00.00") > 0) {
                        result = true;
                    }
                    break;
                case PLAN_ALERT:
        			if (mFirmwareVersion != null && mFirmwareVersion.startsWith("v")) {
        				// Compared number by number, so v1.10 is past v1.7.6; missing parts count as 0.
        				String[] v = (mFirmwareVersion.substring(1) + ".0.0").split("\\.");
        				try {
        					int major = Integer.parseInt(v[0]), minor = Integer.parseInt(v[1]), patch = Integer.parseInt(v[2]);
        					// For example, v1.7 gives parts 1, 7, 0 and fails the patch test,
        					// while v2 gives 2, 0, 0 and passes. A non-numeric part throws and
        					// leaves result false.
        					result = major > 1 || major == 1 && (minor > 7 || minor == 7 && patch >= 6);
        				} catch (NumberFormatException e) {
        				}
        			}
        			break;
                default:
                    break;
            }
        }
        return result;
    }

	
	/**
	 * 时间戳转换成时间
	 */
	public static String paserTime(long ms){
		  // Formats in the default time zone, so the result is the local clock time of the
		  // instant, not an elapsed duration.
		  SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");    
		  return sdf.format(new Date(ms));               
	}
	
	/**
	 * Both this and msToDate format in the default time zone. Passing a long works because
	 * DateFormat.format accepts a Number as an instant.
	 */
	public static String msToTime(long ms){
  		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  		return formatter.format(ms);
  	}
	
	public static String msToDate(long ms){
  		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
  		return formatter.format(ms);
  	}
	
	public static String getTimeLength(long ms){
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		// Pinning the zone to GMT makes the value read as an elapsed duration: 3,725,000 ms gives
		// 01:01:05. Durations of 24 hours or more wrap, so 90,000,000 ms gives 01:00:00.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
  		return formatter.format(ms);
	}
	
	/**
     * 将返回int类型IP解析为xxx.xxx.xxx.xxx格式的地址
     */
    public static String intToIp(int ip) {
        // Takes the lowest byte as the first octet, so 0x0100A8C0 gives 192.168.0.1.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }
    
    
    /**
	 * DateToMs
	 * 
	 * @param dateStr
	 *            yyyy/M/d H:m:s
	 */
	public static long dateToMs(String dateStr) {
		// Single-letter fields accept values with or without leading zeros, and parsing uses the
		// default time zone. A parse failure returns 0, and the Calendar step returns the same
		// milliseconds as the parsed Date.
		DateFormat dateFormat = new SimpleDateFormat("y/M/d H:m:s");
		Date date = null;
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (date == null) {
			return 0l;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal.getTimeInMillis();
	}
    
    /**
     * 解析单引号问题
     */
	public static String singleQuoteTranslation(String str){
		if(null == str){
			return null;
		}		
		// The replacement string escapes the quote for replaceAll, so each single quote becomes a
		// double quote and the text it's becomes it"s. The JSON round trip stores and reads back
		// that same string, and if put throws, the replaced text is returned directly.
		String doubleQuoted = str.replaceAll("'", "\\\"");
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("ss", doubleQuoted);
			String translated = jObj.optString("ss").toString();
			MLog.e("ssid:",translated);
			return translated;
		} catch (JSONException e) {
			e.printStackTrace();	
		}
		
		MLog.e("ssid:",doubleQuoted);
		return doubleQuoted;
	}
    
    public static boolean isLoginBySerial(String account){
        // True only for an account that starts with the shorter prefix, in all-lower or all-upper
        // case, and is 13 characters after trimming, or with the longer prefix and 16 characters.
        // The prefix test uses the untrimmed text, so leading spaces fail it, and null returns
        // false.
        if (account != null
                && (((account.startsWith("1jfieg") || account.startsWith("1JFIEG")) && account.trim()
                        .length() == 13) || ((account.startsWith("ipc1jfieg") || account
                        .startsWith("IPC1JFIEG")) && account.trim().length() == 16))) {
            return true;
        } else {
            return false;
        }
    }
}
