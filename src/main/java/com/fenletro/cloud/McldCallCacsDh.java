/*
 * Runs one key exchange with the server. start draws a private exponent and sends p, g and the
 * public value as a cacs_dh_req. The reply handler raises the server's y to the same exponent to
 * get the shared secret. The first 8 bytes of md5_ex_encrypt over that secret's hex become a
 * 16-character hex key in mAgent.mShareKey, next to the reply's lid. The listener must be set
 * before the reply arrives, because the handler always calls it.
 */
package com.fenletro.cloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The key exchange before a sign-in (Diffie-Hellman): sets the agent's lid and the key it shares
 * with the server.
 */
public class McldCallCacsDh {
	public interface OnDhCompletedListener {
		/** error is null when the agent now holds a lid and a shared key */
		void onDhCompleted(String error);
	}

	private final mcld_agent mAgent;
	private OnDhCompletedListener mListener;
	/** the 1024-bit safe prime of RFC 2409's second Oakley group (generator 2): fixed, so no prime is made per exchange */
	private static final BigInteger P = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
			+ "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9"
			+ "A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private final SecureRandom mRandom = new SecureRandom();
	/**
	 * Kept from start until the reply. A second start before the first reply replaces it, so that
	 * earlier reply would be combined with the wrong exponent.
	 */
	private BigInteger mX;

	public McldCallCacsDh(mcld_agent agent) {
		mAgent = agent;
	}

	public void setOnDhCompletedListener(OnDhCompletedListener listener) {
		mListener = listener;
	}

	/**
	 * Runs the exchange with srv, or with the agent's server when srv is empty.
	 */
	public void start(String srv) {
		// 256 random bits, so the exponent lies in [0, 2^256).
		mX = new BigInteger(256, mRandom);
		BigInteger g = BigInteger.valueOf(2);
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		ctx.host = srv;
		ctx.msg_type = "cacs_dh_req";
		// All three numbers go as lowercase hex without a prefix, in single-quoted JSON-like text.
		ctx.msg_json = "{p:'" + P.toString(16) + "', g:'" + g.toString(16) + "', y:'" + g.modPow(mX, P).toString(16) + "'}";
		ctx.handler = mHandlerDhAck;
		mAgent.send_msg(ctx);
	}

	private final Handler mHandlerDhAck = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mcld_ret_send_msg ret = (mcld_ret_send_msg) msg.obj;
			String error = AgentUtils.getError(ret);
			if (error == null) {
				JSONObject data = (JSONObject) ret.obj;
				try {
					// The server's y to the power mX mod P is the same secret the server gets from
					// our public value and its own exponent.
					BigInteger secret = new BigInteger(data.getString("y"), 16).modPow(mX, P);
					byte[] digest = mAgent.mMEncrypt.md5_ex_encrypt(secret.toString(16).getBytes("UTF-8"));
					StringBuilder key = new StringBuilder();
					// 8 bytes at two hex digits each give 16 characters. The & 0xff makes a byte
					// of -1 print as "ff" rather than a sign-extended value.
					for (int i = 0; i < 8; i++) {
						key.append(String.format("%02x", digest[i] & 0xff));
					}
					mAgent.mShareKey = key.toString();
					mAgent.mLid = data.getString("lid");
				} catch (Exception e) {
					// A missing y or lid, or bad hex, ends as err.system. If only lid is missing,
					// mShareKey has already been replaced.
					error = "err.system";
				}
			}
			mListener.onDhCompleted(error);
		}
	};
}
