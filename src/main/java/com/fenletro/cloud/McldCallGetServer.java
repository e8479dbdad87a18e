/*
 * The request is sent from the constructor: a portal_get carrying the app's package name. It goes
 * to the default host, or to the developer options' portal when assignment is on and an address is
 * set. The reply handler copies f_log, f_ticket and product_url into static fields that other code
 * reads. It caches the signal server in the shared prefs, applying the same override, and then
 * always notifies done.
 */
package com.fenletro.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;

import org.json.JSONObject;

/**
 * Asks the portal for the signal server, the product page and whether the app keeps a message log
 * (f_log) and offers feedback tickets (f_ticket). Developer options may name another portal and
 * signal server.
 */
public class McldCallGetServer {
	/**
	 * 0 until a reply arrives, and also when the reply lacks the key, since optInt defaults to 0.
	 */
	public static int f_log = 0;
	public static int f_ticket = 0;
	public static String mVimtagProductUrl = "";

	private final mcld_agent mAgent;
	private final Handler mDone;

	/**
	 * done gets a message whose obj is null, or the error, once the portal has answered.
	 */
	public McldCallGetServer(mcld_agent agent, Handler done) {
		mAgent = agent;
		mDone = done;
		DevelopOptionSingleton option = DevelopOptionSingleton.getInstance();
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		ctx.host = mAgent.mMcldCallSendMsg.mHostDefault;
		if (option.mAssignmentSign && option.mPortalServerAddress.length() > 0) {
			ctx.host = option.mPortalServerAddress;
		}
		ctx.to = "portal";
		ctx.msg_type = "portal_get";
		ctx.msg_json = "{app:'" + agent.mApp.getPackageName() + "'}";
		ctx.handler = mHandlerPortalAck;
		mAgent.send_msg(ctx);
	}

	private final Handler mHandlerPortalAck = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret = (mcld_ret_send_msg) msg.obj;
			String error = AgentUtils.getError(ret);
			if (error == null) {
				JSONObject data = (JSONObject) ret.obj;
				f_log = data.optInt("f_log");
				f_ticket = data.optInt("f_ticket");
				mVimtagProductUrl = data.optString("product_url");
				// optString gives "" for a missing key, and that empty string is still cached
				// below.
				String signal = data.optString("signal_server");
				DevelopOptionSingleton option = DevelopOptionSingleton.getInstance();
				if (option.mAssignmentSign && option.mSignalServerAddress.length() > 0) {
					signal = option.mSignalServerAddress;
				}
				SharedPrefsUtils.setParam(mAgent.mApp, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE, signal);
			}
			// Sent on failure too, so the caller always moves on. After an error the static fields
			// keep their earlier values.
			mDone.obtainMessage(0, error).sendToTarget();
		}
	};
}
