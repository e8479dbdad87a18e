/*
 * Every request object takes the next number from a counter shared by the class. CallHandler
 * copies that id into the reply's ctx_id, so replies can be matched to requests.
 */
package com.fenletro.cloud.bean.mcld;

import android.os.Handler;

/**
 * A request to the agent: its reply, a mcld_ret, goes to handler unless the request is cancelled.
 */
public class mcld_ctx {
	private static int sNextId = 1;

	private final int mId;
	public Handler handler;
	public String sn;
	public boolean isCancelled;

	public mcld_ctx() {
		// The class lock makes the read and the increment one step, so requests built on different
		// threads never share an id.
		synchronized (mcld_ctx.class) {
			mId = sNextId++;
		}
	}

	public int getId() {
		return mId;
	}
}
