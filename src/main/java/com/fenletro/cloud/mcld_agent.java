/*
 * Each screen call becomes one mcld_ctx_send_msg: the request's fields are turned into JSON, a
 * session nid is added, and McldCallSendMsg sends it. A CallHandler per call runs on the main
 * looper. It fills the reply object, lets a subclass act on a good reply (keeping mExDevs, saving
 * a picture), then posts the reply to the caller unless the request was cancelled. Each nid takes
 * the next mSeq. mIsLocalDev and mSrv, set by a local sign_in, decide whether send_msg falls back
 * to the signal server. The alarm pick runs as a separate loop on mHandlerPickAck for as long as
 * mPicking is true.
 */
package com.fenletro.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.cloud.bean.mcld.mcld_ctx;
import com.fenletro.cloud.bean.mcld.mcld_ctx_dev_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_dev_search;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_add;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_del;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdev_set;
import com.fenletro.cloud.bean.mcld.mcld_ctx_exdevs_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_net_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_net_set;
import com.fenletro.cloud.bean.mcld.mcld_ctx_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ctx_sign_in;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_set;
import com.fenletro.cloud.bean.mcld.mcld_ctx_time_zone_get;
import com.fenletro.cloud.bean.mcld.mcld_ctx_update_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ret;
import com.fenletro.cloud.bean.mcld.mcld_ret_dev_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_dev_search;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_add;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_del;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdev_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_exdevs_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_net_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_net_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_pic_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_set;
import com.fenletro.cloud.bean.mcld.mcld_ret_time_zone_get;
import com.fenletro.cloud.bean.mcld.mcld_ret_update_info_get;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fenletro.cloud.bean.McldAlarmMsg;
import com.fenletro.cloud.utils.FileUtils;
import com.fenletro.util.MLog;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's agent for one server: its session (lid, sid, seq and the shared key from the key
 * exchange) and the calls the screens make. Each call sends one message and hands its reply,
 * turned into the call's mcld_ret, to ctx.handler.
 */
public class mcld_agent {
	/** broadcast with extra "bundle", an ArrayList of McldAlarmMsg, for each batch the alarm pick gets */
	public static final String ACTION_ALARM_MSG = "com.fenletro.cloud.action.ALARM_MSG";
	/**
	 * Pause in ms before a failed mmq_pick is sent again; after a good pick the next one goes out
	 * at once.
	 */
	private static final int PICK_RETRY_DELAY = 5000;
	/** an accessory's pairing answers when it ends, which may be after the add screen's 90 s */
	private static final int EXDEV_ADD_TIMEOUT = 120000;

	public McldApp mApp;
	/**
	 * Starts empty, so getNidBaseLid gives only ":" and a number until something sets it.
	 */
	public String mLid = "";
	public long mSid = 0;
	/**
	 * Shared by both nid forms and increased before use, so each nid takes the next number.
	 */
	public int mSeq = 0;
	public String mShareKey = "";
	public MEncrypt mMEncrypt = new MEncrypt();
	public McldCallSendMsg mMcldCallSendMsg;
	/** the password digests of the local devices signed in, by serial */
	public HashMap<String, String> mLocalDevEncryptPasswd = new HashMap<String, String>();
	/**
	 * Only sign_in sets this, and nothing in this class sets it back to false. A later cloud
	 * sign-in therefore leaves the local mode in place.
	 */
	public boolean mIsLocalDev = false;
	/** the address of the local device signed in */
	public String mSrv = "";
	/** the last device's accessories that exdevs_get fetched */
	public mcld_ret_exdevs_get mExDevs = new mcld_ret_exdevs_get();
	/**
	 * Guards the pick loop so that only one mmq_pick chain is started.
	 */
	private boolean mPicking = false;

	public mcld_agent(McldApp app) {
		mApp = app;
		// One sender per agent; every message of this agent goes through it.
		mMcldCallSendMsg = new McldCallSendMsg(this);
	}

	public String getNidBaseLid() {
		// Each call uses up a sequence number; e.g. mLid "abc" with mSeq 4 gives "abc:5" and
		// leaves mSeq at 5.
		return mLid + ":" + (++mSeq);
	}

	public String getNidBaseSid() {
		// Long.toHexString writes lowercase hex without a sign, e.g. mSid 255 and mSeq 7 give
		// "0xff:8", while a negative sid gives its 16-digit two's-complement form.
		return "0x" + Long.toHexString(mSid) + ":" + (++mSeq);
	}

	/**
	 * Sends a message; before any sign-in has named a server, cloud messages go to the signal
	 * server.
	 */
	public void send_msg(mcld_ctx_send_msg ctx) {
		// A message counts as local only when a local sign-in left a non-empty mSrv.
		boolean local = mIsLocalDev && mSrv != null && mSrv.length() > 0;
		// The host is filled in only for a cloud message that has no host of its own while no
		// server is saved; a host the caller sets is always kept.
		if (!local && (ctx.host == null || ctx.host.length() == 0)
				&& ((String) SharedPrefsUtils.getParam(mApp, SharedPrefsUtils.PARAM_KEY_SERVER)).length() == 0) {
			ctx.host = (String) SharedPrefsUtils.getParam(mApp, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE);
		}
		mMcldCallSendMsg.sendMsg(ctx);
	}

	/**
	 * Reply of one call: the message's data fills the call's mcld_ret, which goes to ctx.handler
	 * unless the request was cancelled.
	 */
	private class CallHandler extends Handler {
		private final mcld_ctx mCtx;
		private final mcld_ret mRet;

		CallHandler(mcld_ctx ctx, mcld_ret ret) {
			// Bound to the main looper, so parsing, onReply and the hand-off run on the UI thread
			// whatever thread delivers the message.
			super(Looper.getMainLooper());
			mCtx = ctx;
			mRet = ret;
		}

		@Override
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret_send_msg = (mcld_ret_send_msg) msg.obj;
			// getError decides success; the JSON is parsed only when it returns null.
			mRet.result = AgentUtils.getError(ret_send_msg);
			if (mRet.result == null) {
				try {
					AgentUtils.fromJson((JSONObject) ret_send_msg.obj, mRet);
					onReply(mRet);
				} catch (Exception e) {
					// A failure in parsing or in onReply becomes err.system, and the caller still
					// gets the reply, perhaps partly filled.
					mRet.result = "err.system";
				}
			}
			// Set after parsing, so a ctx_id field in the JSON cannot replace the request's id.
			mRet.ctx_id = mCtx.getId();
			// A cancelled request gets no reply, but parsing and any onReply side effect, such as
			// replacing mExDevs, have already happened.
			if (!mCtx.isCancelled) {
				Message reply = mCtx.handler.obtainMessage();
				reply.obj = mRet;
				mCtx.handler.sendMessage(reply);
			}
		}

		/** what a call does with a good reply before handing it on */
		void onReply(mcld_ret ret) throws Exception {
		}
	}

	/**
	 * Sends the request's fields, with the session, as a message of the given type; timeout is how
	 * long to wait for the reply (0: the usual time).
	 */
	private void call(String type, mcld_ctx ctx, CallHandler handler, int timeout) {
		// A fresh wrapper per call, whose handler is the CallHandler; the request's own handler is
		// used only when CallHandler forwards the reply.
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.msg_type = type;
		ctx_send_msg.handler = handler;
		ctx_send_msg.timeout_socket = timeout;
		try {
			// The nid is taken only after toJson succeeds, so a failed serialization uses up no
			// sequence number.
			JSONObject json = AgentUtils.toJson(ctx);
			// put replaces an existing key, so this sess always wins over any sess field the
			// request produced.
			json.put("sess", new JSONObject().put("nid", getNidBaseSid()));
			ctx_send_msg.msg_json = json.toString();
		} catch (Exception e) {
			// A request that cannot be serialized is still sent, with an empty body, rather than
			// dropped.
			ctx_send_msg.msg_json = "";
		}
		send_msg(ctx_send_msg);
	}

	private void call(String type, mcld_ctx ctx, mcld_ret ret) {
		// For calls that need neither an onReply step nor a longer timeout.
		call(type, ctx, new CallHandler(ctx, ret), 0);
	}

	public void sign_in(mcld_ctx_sign_in ctx) {
		// Local mode is recorded before McldCallSignIn is created, so mIsLocalDev and mSrv are
		// already set when it runs.
		if (ctx.isLocal) {
			mIsLocalDev = true;
			mSrv = ctx.srv;
		}
		// The new object is not kept by the agent.
		new McldCallSignIn(this, ctx);
	}

	// date and time

	public void dev_info_get(mcld_ctx_dev_info_get ctx) {
		// The message name is the only thing that tells the requests apart; the reply object
		// decides what fromJson fills.
		call("ccm_dev_info_get", ctx, new mcld_ret_dev_info_get());
	}

	public void time_zone_get(mcld_ctx_time_zone_get ctx) {
		call("ccm_time_zone_get", ctx, new mcld_ret_time_zone_get());
	}

	public void time_get(mcld_ctx_time_get ctx) {
		call("ccm_time_get", ctx, new mcld_ret_time_get());
	}

	public void time_set(mcld_ctx_time_set ctx) {
		call("ccm_time_set", ctx, new mcld_ret_time_set());
	}

	// network

	public void net_get(mcld_ctx_net_get ctx) {
		call("ccm_net_get", ctx, new mcld_ret_net_get());
	}

	public void net_set(mcld_ctx_net_set ctx) {
		call("ccm_net_set", ctx, new mcld_ret_net_set());
	}

	// accessories

	public void exdevs_get(mcld_ctx_exdevs_get ctx) {
		// This anonymous CallHandler stores the parsed list in mExDevs before the caller sees it.
		// mExDevs thus holds the last good reply, even one whose request was cancelled.
		call("ccm_exdevs_get", ctx, new CallHandler(ctx, new mcld_ret_exdevs_get()) {
			@Override
			void onReply(mcld_ret ret) {
				mExDevs = (mcld_ret_exdevs_get) ret;
			}
		}, 0);
	}

	public void exdev_add(mcld_ctx_exdev_add ctx) {
		// Waits up to EXDEV_ADD_TIMEOUT, 120000 ms, instead of the usual time.
		call("ccm_exdev_add", ctx, new CallHandler(ctx, new mcld_ret_exdev_add()), EXDEV_ADD_TIMEOUT);
	}

	public void exdev_set(mcld_ctx_exdev_set ctx) {
		call("ccm_exdev_set", ctx, new mcld_ret_exdev_set());
	}

	public void exdev_del(mcld_ctx_exdev_del ctx) {
		call("ccm_exdev_del", ctx, new mcld_ret_exdev_del());
	}

	// local devices: pictures and alarms

	public void dev_search(mcld_ctx_dev_search ctx) {
		call("ccm_dev_search", ctx, new mcld_ret_dev_search());
	}

	/**
	 * Asks the device at ctx.localDevIp for its picture (no session needed), saves it as
	 * <external storage>/<folder>/<sn>.PNG, where IpcAdapterForLocal reads it, and replies with
	 * img = the Bitmap.
	 */
	public void pic_get(final mcld_ctx_pic_get ctx, final String folder) {
		// Built by hand instead of through call(): the host is the device's own address and no
		// sess nid is added, so mSeq is left as it is.
		mcld_ctx_send_msg ctx_send_msg = new mcld_ctx_send_msg();
		ctx_send_msg.msg_type = "ccm_pic_get";
		// If localDevIp is null or empty, send_msg may put the cached signal server here instead.
		ctx_send_msg.host = ctx.localDevIp;
		ctx_send_msg.handler = new CallHandler(ctx, new mcld_ret_pic_get()) {
			@Override
			void onReply(mcld_ret ret) {
				mcld_ret_pic_get pic = (mcld_ret_pic_get) ret;
				// frame arrives as Base64 text. It is decoded once and then cleared, so the reply
				// does not carry both the text and the image. Text that is not valid Base64 makes
				// decode throw, and the reply becomes err.system.
				byte[] png = Base64.decode(pic.frame, Base64.DEFAULT);
				pic.frame = null;
				// A reply without sn falls back to the request's sn, which then names the file.
				if (pic.sn == null) {
					pic.sn = ctx.sn;
				}
				// Saving is best effort: a failure is only logged, and the Bitmap is still built
				// from the same bytes.
				try {
					File dir = new File(FileUtils.getInstance(mApp).getStorageDirectory(folder));
					dir.mkdirs();
					FileOutputStream out = new FileOutputStream(new File(dir, pic.sn + ".PNG"));
					out.write(png);
					out.close();
				} catch (Exception e) {
					MLog.e("pic_get: not saved: " + e);
				}
				// decodeByteArray returns null for bytes that are not an image, so img can be null
				// on a reply whose result is null.
				pic.img = BitmapFactory.decodeByteArray(png, 0, png.length);
			}
		};
		try {
			// Only the request's fields are sent; unlike call(), no sess is added.
			ctx_send_msg.msg_json = AgentUtils.toJson(ctx).toString();
		} catch (Exception e) {
			ctx_send_msg.msg_json = "";
		}
		send_msg(ctx_send_msg);
	}

	// update check

	public void getUpdateInfo(mcld_ctx_update_info_get ctx) {
		// The message name differs in prefix from the device calls; the reply is filled like any
		// other.
		call("ccvs_update_info_get", ctx, new mcld_ret_update_info_get());
	}

	/**
	 * Starts the alarm pick: mmq_pick is sent again as soon as it is answered (after a pause when it
	 * fails), and each batch of messages is broadcast.
	 */
	public void pick_start() {
		// Calling pick_start again while the loop runs sends nothing more.
		if (!mPicking) {
			mPicking = true;
			pick();
		}
	}

	public void pick_stop() {
		// This only clears the flag. A pick already in flight is still answered and broadcast, and
		// the loop ends at its next reply or delayed run.
		mPicking = false;
	}

	private void pick() {
		// The body is empty and no host is set, so send_msg decides where the message goes.
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		ctx.msg_type = "mmq_pick";
		ctx.msg_json = "{}";
		ctx.handler = mHandlerPickAck;
		send_msg(ctx);
	}

	/**
	 * mPicking is checked again because pick_stop may have run during the delay.
	 */
	private final Runnable mPickRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPicking) {
				pick();
			}
		}
	};

	/**
	 * One shared handler serves every pick, which works because only one pick is in flight at a
	 * time.
	 */
	private final Handler mHandlerPickAck = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret = (mcld_ret_send_msg) msg.obj;
			// On an error the JSON is not read at all, and the next pick waits PICK_RETRY_DELAY.
			boolean failed = AgentUtils.getError(ret) != null;
			// A missing or empty msgs array sends no broadcast, but the loop still goes on.
			JSONArray msgs = failed ? null : ((JSONObject) ret.obj).optJSONArray("msgs");
			if (msgs != null && msgs.length() > 0) {
				ArrayList<McldAlarmMsg> batch = new ArrayList<McldAlarmMsg>();
				for (int i = 0; i < msgs.length(); i++) {
					JSONObject m = msgs.optJSONObject(i);
					HashMap<String, String> params = new HashMap<String, String>();
					// Each parameter is copied with optString, so numbers and nested objects
					// arrive as their text.
					JSONObject p = m.optJSONObject("params");
					if (p != null) {
						for (Iterator<String> keys = p.keys(); keys.hasNext();) {
							String key = keys.next();
							params.put(key, p.optString(key));
						}
					}
					// Missing fields take the defaults of optString and optInt rather than
					// failing.
					batch.add(new McldAlarmMsg(m.optString("code"), m.optString("type"), m.optString("sn"),
							m.optInt("msg_id"), params));
				}
				Intent intent = new Intent(ACTION_ALARM_MSG);
				// The whole batch goes in one broadcast; ArrayList is Serializable, so putExtra
				// stores the batch as a Serializable extra.
				intent.putExtra("bundle", batch);
				mApp.sendBroadcast(intent);
			}
			if (mPicking) {
				// A delay of 0 sends the next pick as soon as the main thread is free. After a
				// failure it waits 5000 ms, so repeated errors send at most one pick every 5 s
				// plus the reply time.
				postDelayed(mPickRunnable, failed ? PICK_RETRY_DELAY : 0);
			}
		}
	};
}
