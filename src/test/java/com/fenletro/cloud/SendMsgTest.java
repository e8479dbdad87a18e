/*
 * Tests how McldCallSendMsg flattens a JSON object into form pairs, and the error results the
 * agent delivers through a Handler: an error code in a reply's data.result, a reply that is not a
 * message, and no active network. Replies arrive on the main looper, so every call is followed by
 * idleUntil until the handler has filled its one-element box.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ctx_update_info_get;
import com.fenletro.cloud.bean.mcld.mcld_ret;
import com.fenletro.cloud.utils.ErrorUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** McldCallSendMsg's request form and its error paths, through the agent. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgTest {
	/**
	 * The Robolectric application; its mAgent sends every request in these tests.
	 */
	private final McldApp app = (McldApp) RuntimeEnvironment.getApplication();

	@Test
	public void jsonToUrlFlattensNestedObjectsAndArrays() throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Traced from the expected string: every name gets the prefix "d"; a nested object adds
		// its own pair with value 1 and joins inner keys with "_". An array adds a "__x_countz_"
		// pair with its length; element 0 takes the bare name and element i > 0 the suffix "_i".
		// For example, arr gives darr__x_countz_=2, darr=1, darr_e=3, then darr_1=1, darr_1_e=4.
		new McldCallSendMsg(app.mAgent).jsonToUrl(pairs,
				new JSONObject("{a:1, o:{b:'x', c:{d:2}}, arr:[{e:3}, {e:4, f:[5, 6]}], s:['p', 'q']}"), "");
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : pairs) {
			query.append(pair.getName()).append('=').append(pair.getValue()).append(' ');
		}
		assertEquals("da=1 do=1 do_b=x do_c=1 do_c_d=2 darr__x_countz_=2 darr=1 darr_e=3 darr_1=1 darr_1_e=4 "
				+ "darr_1_f__x_countz_=2 darr_1_f=5 darr_1_f_1=6 ds__x_countz_=2 ds=p ds_1=q ", query.toString());
	}

	/**
	 * Handler on the main looper that stores each reply's msg.obj in box[0]; callers wait until
	 * box[0] is no longer null.
	 */
	private static Handler into(final Object[] box) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				box[0] = msg.obj;
			}
		};
	}

	/**
	 * Sends a message with an empty JSON body to the recipient to, waits for the reply and returns
	 * its result field.
	 */
	private String send(String to, String type) throws Exception {
		Object[] box = { null };
		mcld_ctx_send_msg ctx = new mcld_ctx_send_msg();
		ctx.to = to;
		ctx.msg_type = type;
		ctx.msg_json = "{}";
		ctx.handler = into(box);
		app.mAgent.send_msg(ctx);
		TestSupport.idleUntil(() -> box[0] != null);
		return ((mcld_ret) box[0]).result;
	}

	@Test
	public void errorsOfAReply() throws Exception {
		StandInServer server = TestSupport.startStandIn(app);
		File log = new File(app.getFilesDir(), LogUtils.LOG_FILE);
		// The first step inside the try calls cancelRequest on a new McldCallSendMsg before it has
		// sent anything, and that call must return without throwing.
		try {
			// cancelling before anything was sent
			new McldCallSendMsg(app.mAgent).cancelRequest();

			// an error in data.result, in the form the app knows; the log keeps both lines
			server.on("ccvs_update_info_get", (req, session) -> StandInServer.result("InvalidSession"));
			// f_log is static, so it is reset to 0 in finally and later tests do not log.
			McldCallGetServer.f_log = 1;
			Object[] box = { null };
			mcld_ctx_update_info_get ctx = new mcld_ctx_update_info_get();
			ctx.handler = into(box);
			app.mAgent.getUpdateInfo(ctx);
			TestSupport.idleUntil(() -> box[0] != null);
			// The server's "InvalidSession" in data.result reaches the handler as
			// "ccms.session.invalid".
			assertEquals("ccms.session.invalid", ((mcld_ret) box[0]).result);
			String lines = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			// The log holds both the request URL on this server's port and the raw reply line,
			// spelled exactly as the app writes it.
			assertTrue(lines, lines.contains("Request--->http://127.0.0.1:" + server.getPort() + "/ccm/ccvs_update_info_get.js?")
					&& lines.contains("respose<---message({\"type\":\"ccvs_update_info_get_ack\",\"data\":{\"result\":\"InvalidSession\"}})"));

			// a reply that is not a message (the stand-in's plain extras answer text)
			server.extra("plain.js", query -> "plain text");
			// A plain-text body that is not a message yields the result "invalid response".
			assertEquals("invalid response", send("standin", "plain"));

			// With no active network, the result for a null recipient maps through ErrorUtils to
			// "No network".
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			assertEquals("No network", ErrorUtils.getError(app, send(null, "ccm_time_get")));
		} finally {
			McldCallGetServer.f_log = 0;
			// The log file is deleted, so the next run reads only its own lines.
			log.delete();
			server.stop();
		}
	}
}
