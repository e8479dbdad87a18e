/*
 * One raw message for McldCallSendMsg: its type, its JSON body, an optional host, two timeouts and
 * a refer object. A timeout_socket of 0 means the usual time.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_send_msg extends mcld_ctx {
	public String msg_type;
	public String msg_json;
	public String host;
	public String to;
	public String qid;
	public int timeout_connect;
	public int timeout_socket;
	public Object refer;
}
