/*
 * Maps server error strings to the codes the app knows, and turns request and reply beans into
 * org.json objects and back by reflection over their public instance fields. toJson and fromJson
 * recurse through toJsonValue and fromJsonValue for arrays and nested beans. Both directions
 * filter fields through isMessageField, so a bean's handler, isCancelled, result and ctx_id are
 * never read from or written to a message. getError picks a reply's error, preferring the
 * sending's own result over the error carried in its data.
 */
package com.fenletro.cloud;

import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the agent: error codes in one form, and the request and reply beans to and from the
 * JSON of the messages (a bean's public fields are the message's keys).
 */
public class AgentUtils {

	/**
	 * Older servers name some errors differently; this gives the code the app knows.
	 */
	public static String err_adjust(String result) {
		// The match ignores case, so "INVALID SID" maps too; any other string passes through
		// unchanged, and a null result stays null.
		if ("InvalidSession".equalsIgnoreCase(result)) {
			return "ccms.session.invalid";
		} else if ("invalid sid".equalsIgnoreCase(result)) {
			return "accounts.sid.invalid";
		} else if ("invalid nid".equalsIgnoreCase(result)) {
			return "accounts.nid.invalid";
		} else if ("invalid lid".equalsIgnoreCase(result)) {
			return "accounts.lid.invalid";
		}
		return result;
	}

	/**
	 * The error of a message's reply: the sending's, else the one in its data; null for none.
	 */
	public static String getError(mcld_ret_send_msg ret) {
		if (ret.result != null) {
			return ret.result;
		}
		// An empty string from getErrorString means no error. For example, "invalid nid" in the
		// data becomes "accounts.nid.invalid". The result checked above is returned without
		// err_adjust.
		String error = McldCallSendMsg.getErrorString((JSONObject) ret.obj);
		return error.length() > 0 ? err_adjust(error) : null;
	}

	/**
	 * Only public non-static fields count, minus four names of the agent's bookkeeping; toJson and
	 * fromJson share this test so both directions see the same keys.
	 */
	private static boolean isMessageField(Field f) {
		int m = f.getModifiers();
		return Modifier.isPublic(m) && !Modifier.isStatic(m) && !f.getName().equals("handler")
				&& !f.getName().equals("isCancelled") && !f.getName().equals("result") && !f.getName().equals("ctx_id");
	}

	/**
	 * The bean's set fields as a JSON object.
	 */
	public static JSONObject toJson(Object bean) throws Exception {
		JSONObject json = new JSONObject();
		for (Field f : bean.getClass().getFields()) {
			// Null fields are left out entirely rather than written as JSON null.
			if (isMessageField(f) && f.get(bean) != null) {
				json.put(f.getName(), toJsonValue(f.get(bean)));
			}
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws Exception {
		// Array items keep their positions: a null item becomes JSONObject.NULL, not a gap.
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				Object item = Array.get(value, i);
				array.put(item == null ? JSONObject.NULL : toJsonValue(item));
			}
			return array;
		}
		// Anything that is not a String, Number or Boolean is treated as a nested bean and
		// converted through toJson.
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return toJson(value);
	}

	/**
	 * Sets the bean's fields from the keys of json that name them.
	 */
	public static <T> T fromJson(JSONObject json, T bean) throws Exception {
		for (Field f : bean.getClass().getFields()) {
			// A missing or null key leaves the field as it was, so the bean's defaults survive a
			// partial reply.
			if (isMessageField(f) && json.has(f.getName()) && !json.isNull(f.getName())) {
				f.set(bean, fromJsonValue(json.get(f.getName()), f.getType()));
			}
		}
		return bean;
	}

	private static Object fromJsonValue(Object value, Class<?> type) throws Exception {
		if (type == String.class) {
			return value.toString();
		} else if (type == int.class || type == Integer.class) {
			// Accepts either a JSON number or a numeric string: "42" gives 42, and 3.7 gives 3. A
			// non-numeric string throws out of fromJson.
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		} else if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf is true only for "true" in any case, so "1" or "yes" give false.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		} else if (type.isArray()) {
			// A lone value where an array is expected becomes a one-item array; for example "a"
			// read into a String[] gives {"a"}.
			JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
			Object result = Array.newInstance(type.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++) {
				Array.set(result, i, fromJsonValue(array.get(i), type.getComponentType()));
			}
			return result;
		}
		// Any other type is read as a nested bean: it needs a public no-argument constructor, and
		// the value must be a JSONObject.
		return fromJson((JSONObject) value, type.newInstance());
	}
}
