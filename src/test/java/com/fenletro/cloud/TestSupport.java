/*
 * Helpers the tests share. startStandIn points the app's portal and signal settings, and the
 * signal server cache, at a freshly started StandInServer. signIn and signInReply drive
 * mcld_agent.sign_in and wait for its Handler reply. idleUntil runs the main looper until a
 * condition holds. texts lists what a view tree shows.
 */
package com.fenletro.cloud;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletro.cloud.bean.DevelopOptionSingleton;
import com.fenletro.cloud.bean.mcld.mcld_ctx_sign_in;
import com.fenletro.cloud.bean.mcld.mcld_ret;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * Shared by the tests: the stand-in server with the app pointed at it, waiting for replies, and
 * what a screen shows.
 */
public class TestSupport {

	/**
	 * Starts the stand-in on a free port and points the developer options (portal and signal
	 * server) and the signal server cache at it.
	 */
	public static StandInServer startStandIn(McldApp app) throws Exception {
		// Port 0 lets the system pick a free port; getPort then reports the actual one.
		StandInServer server = new StandInServer(0);
		server.start();
		String address = "127.0.0.1:" + server.getPort();
		DevelopOptionSingleton option = DevelopOptionSingleton.getInstance();
		option.setmPortalServerAddress(app, address);
		option.setmSignalServerAddress(app, address);
		option.setmAssignmentSign(app, true);
		// The cache is set as well, so code that reads the cached signal server reaches the same
		// server.
		SharedPrefsUtils.setParam(app, SharedPrefsUtils.PARAM_KEY_SIGNAL_SERVER_CACHE, address);
		return server;
	}

	/**
	 * Counts the messages of type that server answers, each still answered by its handler.
	 */
	public static AtomicInteger countCalls(StandInServer server, String type) {
		final AtomicInteger count = new AtomicInteger();
		// The current handler is fetched before on replaces it; the wrapper calls it, so counting
		// does not change the reply. With no handler registered for type, handler is null and the
		// first counted call throws.
		final StandInServer.Handler handler = server.handlers.get(type);
		server.on(type, (req, session) -> {
			count.incrementAndGet();
			return handler.handle(req, session);
		});
		return count;
	}

	/**
	 * Signs agent in as user, to the camera at localSrv (a local sign-in) or, when it is null, to
	 * the cloud account; fails on an error.
	 */
	public static void signIn(mcld_agent agent, String user, String passwd, String localSrv) throws Exception {
		// A null result means the sign-in succeeded; any error code fails the test.
		assertNull(signInReply(agent, user, passwd, localSrv).result);
	}

	/**
	 * The reply to signing agent in, as signIn does.
	 */
	public static mcld_ret signInReply(mcld_agent agent, String user, String passwd, String localSrv) throws Exception {
		final mcld_ret[] ret = { null };
		mcld_ctx_sign_in ctx = new mcld_ctx_sign_in();
		ctx.user = user;
		ctx.passwd = passwd;
		// A non-null localSrv makes this a local sign-in to that address; null signs in to the
		// cloud account.
		ctx.isLocal = localSrv != null;
		ctx.srv = localSrv;
		ctx.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ret[0] = (mcld_ret) msg.obj;
			}
		};
		agent.sign_in(ctx);
		// The reply is posted to the main looper, so the wait has to idle it; it fails after 10 s.
		idleUntil(() -> ret[0] != null);
		return ret[0];
	}

	/**
	 * Runs the main looper until condition holds, failing after 10 s.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 10000 ms; with a 20 ms sleep per round, the loop runs about 500
		// rounds before it fails.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after the idle, so even a condition that is already true
			// gets one looper pass; callers use idleUntil(() -> true) that way.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			// The sleep gives background threads time to post their replies before the next idle.
			Thread.sleep(20);
		}
	}

	/**
	 * The texts of the shown views under view, one per line.
	 */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// A view that is not VISIBLE hides its whole subtree, so none of its children is visited.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty texts add no line, and each text ends with '\n', giving for example
		// "Cancel\nDownload\n" for two buttons.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
