/*
 * The raw reply to one message. When there is no error, the agent reads obj as the JSONObject of
 * the answer.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ret_send_msg extends mcld_ret {
	public Object refer;
	public Object obj;
}
