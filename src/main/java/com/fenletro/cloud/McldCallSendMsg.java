/*
 * Sends request messages to a remote HTTP service and posts each decoded reply back to the
 * caller's Handler. sendMsg fills in the host, path prefix and timeouts on the request context,
 * converts its type and JSON body through the agent's mMEncrypt, flattens the JSON into URL query
 * parameters with jsonToUrl, then runs the POST on a five-thread pool. The worker reads the body,
 * strips the text outside the outermost parentheses, converts the data back and hands it to
 * sendRet, which every success and error path funnels through. Pending contexts live in a
 * synchronized list shared with cancelRequest, which flags them cancelled so sendRet drops their
 * replies.
 */
package com.fenletro.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.fenletro.cloud.bean.mcld.mcld_ctx_send_msg;
import com.fenletro.cloud.bean.mcld.mcld_ret_send_msg;
import com.fenletro.util.MLog;
import com.fenletro.util.MResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McldCallSendMsg {
    /**
     * Holds only the Future of the most recent sendMsg call, so cancelRequest can interrupt that
     * one worker thread; earlier workers are reached only through their isCancelled flag.
     */
    private Future<?> mFuture;
    /**
     * Contexts that have been accepted but not yet answered; wrapped synchronized because workers
     * remove entries from pool threads while cancelRequest iterates it.
     */
    private List<mcld_ctx_send_msg> mRequestList;

    /**
     * Incremented before each request and sent as hfrom_handle, so successive requests carry 2, 3,
     * 4 and so on.
     */
    public Integer mFromHandle = 1;
    public String mHostDefault = "203.0.113.10:7080";
    /**
     * Path prefix used when a context arrives with no to value, giving URLs of the form
     * /ccm/<type>.js.
     */
    public String mToDefault = "ccm";

    mcld_agent mAgent = null;

    /**
     * Up to five requests run at once; further submissions wait in the pool's queue.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(5);

    /**
     * Passed to both msg_convert calls when encoding outgoing messages; replies are decoded with 1
     * instead.
     */
    public int mSpv;

    public McldCallSendMsg(mcld_agent agent) {
        this.mAgent = agent;
        mRequestList = Collections.synchronizedList(new ArrayList<mcld_ctx_send_msg>());
    }

    /**
     * Returns true when a server error code is one of the listed identity or session failures,
     * compared ignoring case; a null code matches nothing and yields false.
     */
    public static boolean handleIdError(String code) {
        if ("accounts.sid.invalid".equalsIgnoreCase(code)
                || "invalid sid".equalsIgnoreCase(code)
                || "accounts.nid.invalid".equalsIgnoreCase(code)
                || "invalid nid".equalsIgnoreCase(code)
                || "accounts.lid.invalid".equalsIgnoreCase(code)
                || "invalid lid".equalsIgnoreCase(code)
                || "ccms.session.invalid".equalsIgnoreCase(code)
                || "InvalidSession".equalsIgnoreCase(code)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the error text from a reply: when a ret object exists, its code is kept only for the
     * two listed codes and its sub field is used otherwise; without ret the top-level result
     * string is returned, and optString gives an empty string for a missing key.
     */
    public static String getErrorString(JSONObject jsonData) {
        String result;
        if (jsonData.has("ret")) {
            JSONObject resultJsonObject = jsonData.optJSONObject("ret");
            result = resultJsonObject.optString("code");
            if (!"subdev.exceed.user".equalsIgnoreCase(result) && !"accounts.pass.invalid".equalsIgnoreCase(result)) {
                result = resultJsonObject.optString("sub");
            }
        } else {
            result =jsonData.optString("result");
        }
        return result;
    }

    /**
     * Any exception while reading the package name yields an empty string, which matches neither
     * package check in sendMsg, so the push request's host is left untouched.
     */
    private String getAppPkName() {
        String packageName = "";
        try {
            packageName = mAgent.mApp.getPackageName();
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * The context's handler must be set, since every outcome, including early validation failures,
     * is posted to it. The context is registered as pending first, so cancelRequest can flag it
     * even while its URI is still being built.
     */
    public void sendMsg(final mcld_ctx_send_msg ctx) {

        mRequestList.add(ctx);

        // 区分推送接口、本地设备与云接口的服务器地址
        if (ctx.msg_type.equals("cpns_get_req")) {
            // Push requests get a fixed host and the cpns path only for the two known package
            // names; other apps keep whatever host the context already had.
            if (getAppPkName().equalsIgnoreCase("com.fenletro.app.mipca")) {
                ctx.host = "http://push-a.example";
                ctx.to = "cpns";
            } else if (getAppPkName().equalsIgnoreCase("com.vimtag.vimtaga")) {
                ctx.host = "http://push-b.example";
                ctx.to = "cpns";
            }
        } else if (mAgent.mIsLocalDev && mAgent.mSrv != null && !mAgent.mSrv.equals("")) {
            ctx.host = mAgent.mSrv;
            MLog.e("ctx.host is local:" + ctx.host);
        } else if (ctx.host == null || ctx.host.equals("")) {
            ctx.host = (String) SharedPrefsUtils.getParam(mAgent.mApp,"server");
            MLog.e("ctx.host is cloud:" + ctx.host);
        }

        if (ctx.to == null) {
            ctx.to = mToDefault;
        }
        // Zero or negative timeouts mean unset: connect defaults to 10 seconds and socket to 60
        // seconds, while mmq_pick always gets 330 seconds, overriding any caller value.
        if (ctx.timeout_connect <= 0) {
            ctx.timeout_connect = 10000;
        }
        if (ctx.timeout_socket <= 0) {
            ctx.timeout_socket = 60000;
        }
        if ("mmq_pick".equals(ctx.msg_type)) {
            ctx.timeout_socket = 330000;
        }

        // 构造Request
        final URI uri;
        try {
            String dstMsgType = mAgent.mMEncrypt.msg_convert_type(ctx.msg_type, mSpv);
            String dstMsgJson = mAgent.mMEncrypt.msg_convert_json(ctx.msg_type, ctx.msg_json, mSpv);
            // A null or empty conversion result ends the request with err.system before any
            // network work.
            if (dstMsgType == null || dstMsgJson == null
                    || dstMsgType.length() == 0 || dstMsgJson.length() == 0) {
                MLog.e("Fail to msg_convert_json");
                this.sendRetErr(ctx, "err.system");
                return;
            }
            this.mFromHandle++;
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();
            qparams.add(new BasicNameValuePair("hfrom_handle", this.mFromHandle + ""));
            if (ctx.qid != null) {
                qparams.add(new BasicNameValuePair("hqid", ctx.qid));
            }

            // Flattens the converted body into query parameters, so the POST carries all of its
            // data in the URL rather than in an entity.
            JSONObject jsonMsg = new JSONObject(dstMsgJson);
            jsonToUrl(qparams, jsonMsg, "");

            if (ctx.host.startsWith("https://")) {
                String hostCut=ctx.host.substring(8, ctx.host.length());
                uri = URIUtils.createURI("https", hostCut, -1, "/" + ctx.to
                        + "/" + dstMsgType + ".js", URLEncodedUtils.format(qparams, "UTF-8"), null);
                MLog.e("Request--->", uri.toString());
                // Request URLs are also written to storage, but only when logging is switched on
                // and a style resource reads true.
                if (McldCallGetServer.f_log == 1) {
                    if ("true".equals(MResource.getStringValueByName(mAgent.mApp, "mcs_style_vimtag", "false"))) {
                        LogUtils.saveRequestLogToSD(mAgent.mApp,uri.toString());
                    }
                }
            } else if (ctx.host.startsWith("http://")) {
                String hostCut=ctx.host.substring(7, ctx.host.length());
                uri = URIUtils.createURI("http", hostCut, -1, "/" + ctx.to
                        + "/" + dstMsgType + ".js", URLEncodedUtils.format(qparams, "UTF-8"), null);
                MLog.e("Request--->", uri.toString());
                if (McldCallGetServer.f_log == 1) {
                    if ("true".equals(MResource.getStringValueByName(mAgent.mApp, "mcs_style_vimtag", "false"))) {
                        LogUtils.saveRequestLogToSD(mAgent.mApp,uri.toString());
                    }
                }
            } else {
                uri = URIUtils.createURI("http", ctx.host, -1, "/" + ctx.to + "/"
                        + dstMsgType + ".js", URLEncodedUtils.format(qparams, "UTF-8"),
                        null);
                MLog.e("Request--->", uri.toString());
                if (McldCallGetServer.f_log == 1) {
                    if ("true".equals(MResource.getStringValueByName(mAgent.mApp, "mcs_style_vimtag", "false"))) {
                        LogUtils.saveRequestLogToSD(mAgent.mApp,uri.toString());
                    }
                }
            }
        } catch (JSONException e) {
            MLog.e(e.getMessage());
            e.printStackTrace();
            this.sendRetErr(ctx, e.getMessage());
            return;
        } catch (URISyntaxException e) {
            MLog.e(e.getReason());
            e.printStackTrace();
            this.sendRetErr(ctx, e.getMessage());
            return;
        }

        // 网络状态监测
        ConnectivityManager connManager = (ConnectivityManager) mAgent.mApp
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // The connectivity check runs after the URI is built, so conversion errors are reported
        // before err.network.
        if (networkInfo == null || !networkInfo.isAvailable()) {
            this.sendRetErr(ctx, "err.network");
            return;
        }

        // 提交请求，保留Future以便取消
        mFuture = mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // http请求
                final HttpPost httpPost = new HttpPost(uri);
                // A URI without an explicit port gets 80 before the client is looked up by scheme,
                // port and socket timeout.
                int port = uri.getPort();
                String scheme = uri.getScheme();
                if (port < 0) {
                    port = 80;
                }
                final HttpResponse httpResponse;
                // An IOException from execute is reported as err.timeout and a
                // NullPointerException as err.network; anything else is reported with its own
                // message.
                try {
                    HttpClient httpClient = MyHttpClient.getHttpClient(scheme,	port, ctx.timeout_socket);
                    httpResponse = httpClient.execute(httpPost);
                } catch (IOException e) {
                    MLog.i("IOException<---" + e.getMessage());
                    e.printStackTrace();
                    sendRetErr(ctx, "err.timeout");
                    return;
                } catch (NullPointerException e) {
                    MLog.i("NULLException<---" + e.getMessage());
                    e.printStackTrace();
                    sendRetErr(ctx, "err.network");
                    return;
                } catch (Exception e) {
                    MLog.i("Exception<---" + e.getMessage());
                    e.printStackTrace();
                    sendRetErr(ctx, e.getMessage());
                    return;
                }

                // cancel(true) interrupts this thread; an interrupted request stops here without
                // posting any result.
                if (Thread.currentThread().isInterrupted()){
                    MLog.i("Thread interrupted");
                    return;
                }

                // 读取到builder中
                BufferedReader read = null;
                StringBuilder builder = new StringBuilder();
                try {
                    read = new BufferedReader(new InputStreamReader(
                            httpResponse.getEntity().getContent()));
                    // Lines are joined without separators, so the reply text loses its line breaks
                    // before parsing.
                    String str = read.readLine();
                    while (str != null) {
                        builder.append(str);
                        str = read.readLine();
                    }
                } catch (IllegalStateException e) {
                    MLog.e("IllegalStateException");
                    e.printStackTrace();
                    sendRetErr(ctx, e.getMessage());
                    return;
                } catch (IOException e) {
                    MLog.e("IOException");
                    e.printStackTrace();
                    sendRetErr(ctx, e.getMessage());
                    return;
                } finally {
                    if (read != null) {
                        try {
                            read.close();
                        } catch (IOException e) {
                            MLog.e("IOException");
                            e.printStackTrace();
                        }
                    }
                }

                // A request flagged by cancelRequest returns silently; otherwise it leaves the
                // pending list before its reply is processed.
                if (ctx.isCancelled) return;
                mRequestList.remove(ctx);

                // 解析httpResponse转JSON，再转JSONObject
                String stringAck = builder.toString();
                if (McldCallGetServer.f_log == 1) {
                    if ("true".equals(MResource.getStringValueByName(mAgent.mApp, "mcs_style_vimtag", "false"))) {
                        LogUtils.saveResponseLogToSD(mAgent.mApp, stringAck);
                    }
                }
                MLog.e("respose<---", stringAck);
                // The reply must look like name({...}). For cb({"a":1}), begin is 2 and end is 10,
                // characters 3 and 9 are the braces, and substring(3, 10) yields {"a":1}. A
                // missing ')' makes end -1, which fails the first check.
                int begin = stringAck.indexOf('(');
                int end = stringAck.lastIndexOf(')');
                if (end <= begin + 2 || stringAck.charAt(begin + 1) != '{'
                        || stringAck.charAt(end - 1) != '}') {
                    MLog.e("invalid response");
                    sendRetErr(ctx, "invalid response");
                    return;
                }
                String jsonStringAck = stringAck.substring(begin + 1, end);

                // 消息处理
                ctx.handler.obtainMessage();
                try {
                    // The reply carries type and data; data is run back through msg_convert_json
                    // with mode 1, and the result is posted as the success object with a null
                    // result.
                    JSONObject jsonObject = new JSONObject(jsonStringAck);
                    String iType = jsonObject.optString("type");
                    JSONObject jsonOrgData = jsonObject.optJSONObject("data");
                    if (iType == null || jsonOrgData == null) {
                        MLog.e("fail when optJSONObject");
                        sendRetErr(ctx, "err.system");
                        return;
                    }
                    String iStringNewData = mAgent.mMEncrypt.msg_convert_json(
                            iType, jsonOrgData.toString(), 1);
                    if (iStringNewData == null || iStringNewData.length() == 0) {
                        MLog.e("fail when msg_convert_json");
                        sendRetErr(ctx, "err.system");
                        return;
                    }
                    JSONObject jsonData = new JSONObject(iStringNewData);
                    // An interrupt arriving during parsing suppresses the reply.
                    if (!Thread.currentThread().isInterrupted())
                        sendRet(ctx, null, jsonData);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendRetErr(ctx, e.getMessage());
                }
            }
        });

    }

    /**
     * Interrupts only the last submitted worker, then flags every pending context as cancelled and
     * empties the list. The explicit lock on the list is needed because iterating a synchronized
     * list is not atomic.
     */
    public void cancelRequest() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        synchronized (mRequestList) {
            Iterator<mcld_ctx_send_msg> iterator = mRequestList.iterator();
            while (iterator.hasNext()) {
                mcld_ctx_send_msg next = iterator.next();
                next.isCancelled = true;
                iterator.remove();
            }
        }

        MLog.i(String.valueOf(mRequestList.size()));

    }

    /**
     * A null result means success, with obj holding the decoded reply; errors carry a result
     * string and a null obj. Removing the context first keeps error paths from leaving it in the
     * pending list, and cancelled contexts get no message.
     */
    private void sendRet(mcld_ctx_send_msg ctx, String result, Object obj) {
        mRequestList.remove(ctx);
        if (ctx == null || ctx.isCancelled) {
            return;
        }
        mcld_ret_send_msg ret_send_msg = new mcld_ret_send_msg();
        ret_send_msg.refer = ctx.refer;
        ret_send_msg.result = result;
        ret_send_msg.obj = obj;
        Message retMessage = ctx.handler.obtainMessage();
        retMessage.obj = ret_send_msg;
        retMessage.sendToTarget();
    }

    private void sendRetErr(mcld_ctx_send_msg ctx, String result) {
        sendRet(ctx, result, null);
    }

	/**
	 * Flattens nested JSON into flat name/value pairs. Object keys get a d prefix at the top level
	 * and _ below, nested objects add a marker value of 1, and arrays add a __x_countz_ count,
	 * with element 0 under the bare path and element i under path_i. For
	 * {"a":1,"b":{"c":2},"l":[5,6]} this gives da=1, db=1, db_c=2, dl__x_countz_=2, dl=5 and
	 * dl_1=6.
	 */
	@SuppressWarnings("deprecation")
    public void jsonToUrl(List<NameValuePair> qparams, Object obj, String path) {
		if (obj instanceof JSONArray) {
			JSONArray valueJSONArray = (JSONArray) obj;

			qparams.add(new BasicNameValuePair(path + "__x_countz_", ""
					+ valueJSONArray.length()));
			for (int i = 0; i < valueJSONArray.length(); i++) {
				// At the top level of an array the path is empty, so element 0 gets an empty name
				// and element i is named with a d prefix, such as d1.
				String n_path = path
						+ (i == 0 ? ""
								: (path.length() == 0 ? "d" : "_") + i);
				if (valueJSONArray.opt(i) instanceof JSONObject) {
					qparams.add(new BasicNameValuePair(n_path, "1"));
					jsonToUrl(qparams, valueJSONArray.opt(i), n_path);
				} else {
					qparams.add(new BasicNameValuePair(n_path, valueJSONArray
							.opt(i).toString()));
				}
			}
		} else {
			// Any obj that is not a JSONArray is cast to JSONObject, so callers must pass only
			// these two types.
			JSONObject valueJSONObject = (JSONObject) obj;
			Iterator<String> iter = valueJSONObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = valueJSONObject.opt(key);
				String n_path = path + (path.length() > 0 ? "_" : "d") + key;
				if (value instanceof JSONArray) {
					jsonToUrl(qparams, value, n_path);
					continue;
				}
				if (value instanceof JSONObject) {
					qparams.add(new BasicNameValuePair(n_path, "1"));
					jsonToUrl(qparams, value, n_path);
					continue;
				}
				// Scalars use toString, so numbers and booleans are sent in their text form.
				qparams.add(new BasicNameValuePair(n_path, value.toString()));
			}
		}
	}
}
