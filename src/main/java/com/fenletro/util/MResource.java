/*
 * Turns a resource type and entry name into an id at run time through Resources.getIdentifier in
 * the app's own package. The typed getters only fix the type string, and getStringValueByName goes
 * on to read the text for an id it finds.
 */
package com.fenletro.util;

import android.content.Context;

/**
 * Looks up resource ids by name, so code can refer to resources without the generated R class.
 */
public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		// getIdentifier answers 0 when no resource of that type and name exists, so every getter
		// here returns 0 for an unknown name.
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}

	public static int getLayoutIdByName(Context context, String name) {
		return getIdByName(context, "layout", name);
	}

	public static int getViewIdByName(Context context, String name) {
		return getIdByName(context, "id", name);
	}

	public static int getStringIdByName(Context context, String name) {
		return getIdByName(context, "string", name);
	}

	public static int getDrawableIdByName(Context context, String name) {
		return getIdByName(context, "drawable", name);
	}

	public static int getColorIdByNamecolor(Context context, String name) {
		return getIdByName(context, "color", name);
	}

	public static int getArrayIdByName(Context context, String name) {
		return getIdByName(context, "array", name);
	}

	public static int getStyleIdByName(Context context, String name) {
		return getIdByName(context, "style", name);
	}

	public static int getRawIdByName(Context context, String name) {
		return getIdByName(context, "raw", name);
	}

	/**
	 * The string's text, or null when no string has that name.
	 */
	public static String getStringValueByName(Context context, String name) {
		return getStringValueByName(context, name, null);
	}

	public static String getStringValueByName(Context context, String name, String defaultValue) {
		int id = getStringIdByName(context, name);
		// Id 0 is the not-found answer, so the default is returned rather than passing 0 to
		// getString.
		return id == 0 ? defaultValue : context.getString(id);
	}
}
