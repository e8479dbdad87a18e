/*
 * Turns an agent error code into text for the user by looking up a string resource named after the
 * code, with a general fallback.
 */
package com.fenletro.cloud.utils;

import android.content.Context;

import com.fenletro.util.MResource;

/**
 * The text to show for an error code of the agent.
 */
public class ErrorUtils {
	/**
	 * The string named "mcs_err_" and the code (other characters than letters and digits as "_"),
	 * else the unknown-error text with the code.
	 */
	public static String getError(Context context, String code) {
		String text = MResource.getStringValueByName(context,
				"mcs_err_" + String.valueOf(code).replaceAll("[^A-Za-z0-9]", "_"));
		// A null from the lookup is taken to mean there is no such string, so the general text is
		// used with the raw code appended.
		if (text == null) {
			text = MResource.getStringValueByName(context, "mcs_unknown_error") + " (" + code + ")";
		}
		return text;
	}
}
