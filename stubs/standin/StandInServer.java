/*
 * Stand-in for the cloud servers and the cameras: one plain HTTP server on 127.0.0.1 that reads
 * the messages McldCallSendMsg sends (/<to>/<type>.js?<JSON flattened by jsonToUrl>) and answers
 * message({"type":"<type>_ack","data":{...}}), errors in data.result. Each feature registers its
 * message handlers and its /standin/<name> extras (for tries and tests acting as a device) from
 * its own class; the shared state (accounts, cameras, sessions) lives here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    public interface Handler {
        /** Returns the reply's data object; session is the one the request names, or null. */
        JSONObject handle(JSONObject req, Session session) throws Exception;
    }

    public interface Extra {
        /** Returns plain text. */
        String handle(Map<String, String> query) throws Exception;
    }

    public static class Camera {
        public String sn, name, type = "IPC", password, ver = "v3.2.1", status = "online", owner;

        public Camera(String sn, String name, String password, String owner) {
            this.sn = sn;
            this.name = name;
            this.password = password;
            this.owner = owner;
        }
    }

    public static class Session {
        public final long sid;
        public final String user, shareKey;
        public final boolean isCamera;
        private final StandInServer server;

        Session(StandInServer server, long sid, String user, String shareKey, boolean isCamera) {
            this.server = server;
            this.sid = sid;
            this.user = user;
            this.shareKey = shareKey;
            this.isCamera = isCamera;
        }

        /** An account session may operate its own cameras; a camera session only itself. */
        public boolean mayOperate(String sn) {
            if (sn == null) return false;
            if (isCamera) return user.equalsIgnoreCase(sn);
            Camera c = server.camera(sn);
            return c != null && user.equals(c.owner);
        }
    }

    public final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    public final Map<String, Extra> extras = new ConcurrentHashMap<String, Extra>();
    public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    /** Cameras by lowercase serial. */
    public final Map<String, Camera> cameras = Collections.synchronizedMap(new LinkedHashMap<String, Camera>());
    public final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
    /** Plain GET routes by path (a file to download). */
    public final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();

    /** Alarm messages {code, type, sn, msg_id, params} waiting for the app's mmq_pick. */
    private final List<JSONObject> mAlarms = new ArrayList<JSONObject>();
    private int mNextMsgId = 1;
    private boolean mStopping;
    private final ThreadLocal<String> mHost = new ThreadLocal<String>();
    private final int mPort;
    private HttpServer mServer;

    public StandInServer(int port) {
        mPort = port;
        accounts.put("demo", "demo1234");
        cameras.put("1jfiegbqaaaaa", new Camera("1jfiegbqaaaaa", "Front door", "admin1", "demo"));
        cameras.put("1jfiegbqbbbbb", new Camera("1jfiegbqbbbbb", "Garden", "admin2", "demo"));
        Accounts.register(this);
        DeviceSettings.register(this);
        Accessories.register(this);
        LocalCameras.register(this);
        Updates.register(this);
        AccountSettings.register(this);
        // mmq_pick: the alarms queued so far, waiting up to 20 s for one when there are none
        on("mmq_pick", (req, session) -> {
            synchronized (mAlarms) {
                long end = System.currentTimeMillis() + 20000;
                while (mAlarms.isEmpty() && !mStopping && System.currentTimeMillis() < end) {
                    mAlarms.wait(end - System.currentTimeMillis());
                }
                JSONObject data = new JSONObject().put("msgs", new JSONArray(mAlarms));
                mAlarms.clear();
                return data;
            }
        });
        // alarm?sn=&type=&code=&<param>=<value>...: a device sends an alarm message
        extra("alarm", query -> {
            Map<String, String> params = new HashMap<String, String>(query);
            queueAlarm(params.remove("sn"), params.remove("type"), params.remove("code"), params);
            return "queued";
        });
    }

    /** Queues an alarm message of device sn for the app's mmq_pick; returns its msg_id. */
    public int queueAlarm(String sn, String type, String code, Map<String, String> params) throws JSONException {
        synchronized (mAlarms) {
            int id = mNextMsgId++;
            mAlarms.add(new JSONObject().put("code", code).put("type", type).put("sn", sn).put("msg_id", id)
                    .put("params", new JSONObject(params)));
            mAlarms.notifyAll();
            return id;
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7090);
        s.start();
        System.out.println("stand-in listening on 127.0.0.1:" + s.getPort());
    }

    public void on(String type, Handler h) {
        handlers.put(type, h);
    }

    public void extra(String name, Extra e) {
        extras.put(name, e);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    /** Stops the server once a waiting mmq_pick has had its answer (at most 1 s). */
    public void stop() {
        synchronized (mAlarms) {
            mStopping = true;
            mAlarms.notifyAll();
        }
        if (mServer != null) mServer.stop(1);
    }

    /** host:port of this server as the current request reached it (its Host header). */
    public String host() {
        String h = mHost.get();
        return h != null ? h : "127.0.0.1:" + getPort();
    }

    public Camera camera(String sn) {
        return sn == null ? null : cameras.get(sn.toLowerCase());
    }

    /** A data object carrying only an error code. */
    public static JSONObject result(String code) {
        try {
            return new JSONObject().put("result", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            mHost.set(ex.getRequestHeaders().getFirst("Host"));
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/product")) {
                send(ex, 200, "text/html", "<html><body><h1>Product page</h1></body></html>");
            } else if (routes.containsKey(path)) {
                routes.get(path).handle(ex);
            } else if (path.startsWith("/standin/")) {
                Extra e = extras.get(path.substring("/standin/".length()));
                if (e == null) {
                    send(ex, 404, "text/plain", "unknown extra");
                    return;
                }
                try {
                    send(ex, 200, "text/plain", e.handle(query));
                } catch (Exception err) {
                    send(ex, 500, "text/plain", String.valueOf(err));
                }
            } else if (path.endsWith(".js")) {
                String type = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
                JSONObject data;
                try {
                    Handler h = handlers.get(type);
                    JSONObject req = decode(query);
                    data = h == null ? result("err.system") : h.handle(req, session(req));
                    if (data == null) data = new JSONObject();
                } catch (Exception err) {
                    err.printStackTrace();
                    data = result("err.system");
                }
                String msg = new JSONObject().put("type", type + "_ack").put("data", data).toString();
                send(ex, 200, "application/javascript", "message(" + msg + ")");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            mHost.remove();
            ex.close();
        }
    }

    /** The session named by sess.nid or Session.Nid ("0x<sid hex>:<seq>"), or null. */
    private Session session(JSONObject req) {
        JSONObject s = req.optJSONObject("sess");
        String nid = s != null ? s.optString("nid") : null;
        if (s == null && (s = req.optJSONObject("Session")) != null) nid = s.optString("Nid");
        if (nid == null) return null;
        if (nid.startsWith("0x") || nid.startsWith("0X")) nid = nid.substring(2);
        int end = 0;
        while (end < nid.length() && Character.digit(nid.charAt(end), 16) >= 0) end++;
        try {
            return sessions.get(Long.parseLong(nid.substring(0, end), 16));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    // ---- jsonToUrl's flattening, undone: "d"+key at the top, P_key below an object P (P = "1"),
    // an array at P as P__x_countz_ = n with element 0 at P and element i at P_i. Values stay strings.

    private static final String COUNT = "__x_countz_";

    public static JSONObject decode(Map<String, String> params) throws JSONException {
        Map<String, String> p = new HashMap<String, String>(params);
        p.remove("hfrom_handle");
        p.remove("hqid");
        return object(p, "d", 0);
    }

    /** The object whose members are named pre+key; keys that are indexes 1..skip-1 belong to the
     *  array this object is element 0 of. */
    private static JSONObject object(Map<String, String> p, String pre, int skip) throws JSONException {
        JSONObject o = new JSONObject();
        for (String name : p.keySet()) {
            String base = name.endsWith(COUNT) ? name.substring(0, name.length() - COUNT.length()) : name;
            if (!base.startsWith(pre) || base.length() == pre.length()) continue;
            String rest = base.substring(pre.length());
            String key = rest;
            for (int i = rest.indexOf('_', 1); i > 0; i = rest.indexOf('_', i + 1)) {
                if (isContainer(p, pre + rest.substring(0, i))) {
                    key = rest.substring(0, i);
                    break;
                }
            }
            if (isIndex(key, skip) || o.has(key)) continue;
            o.put(key, value(p, pre + key));
        }
        return o;
    }

    private static Object value(Map<String, String> p, String path) throws JSONException {
        String count = p.get(path + COUNT);
        if (count == null) return element(p, path, 0);
        int n = Integer.parseInt(count);
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            a.put(element(p, i == 0 ? path : path + "_" + i, i == 0 ? n : 0));
        }
        return a;
    }

    private static Object element(Map<String, String> p, String path, int skip) throws JSONException {
        if (isObject(p, path, skip)) return object(p, path + "_", skip);
        String v = p.get(path);
        return v != null ? v : JSONObject.NULL;
    }

    private static boolean isContainer(Map<String, String> p, String path) {
        return p.containsKey(path + COUNT) || isObject(p, path, 0);
    }

    private static boolean isObject(Map<String, String> p, String path, int skip) {
        if (!"1".equals(p.get(path))) return false;
        String pre = path + "_";
        for (String name : p.keySet()) {
            if (!name.startsWith(pre) || name.length() == pre.length() || name.equals(path + COUNT)) continue;
            String rest = name.substring(pre.length());
            int cut = rest.indexOf('_');
            if (!isIndex(cut < 0 ? rest : rest.substring(0, cut), skip)) return true;
        }
        return false;
    }

    private static boolean isIndex(String s, int skip) {
        if (skip == 0 || s.length() == 0 || s.length() > 9) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        int n = Integer.parseInt(s);
        return n >= 1 && n < skip;
    }
}
