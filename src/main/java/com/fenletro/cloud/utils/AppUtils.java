package com.fenletro.cloud.utils;

/**
 * Checks of what the user types.
 */
public class AppUtils {
	private static final String BYTE = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	/**
	 * Whether text is an IPv4 address such as 192.0.2.1.
	 */
	public static boolean isIP(String text) {
		return text != null && text.matches(BYTE + "(\\." + BYTE + "){3}");
	}
}
