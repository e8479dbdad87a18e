/*
 * Stand-in for the cloud servers and the cameras: the app's update check (ccvs_update_info_get
 * offers a version, its notes, the url of its package and the package's size), the package itself
 * at FILE (whole, or the byte range a Range header asks for) and the users' feedback (ticket_add,
 * kept in memory). Extra update?version=<v> sets the version on offer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Updates {
    static final String FILE = "/update/app.apk";
    private volatile String version = "1.1.0";
    private final byte[] apk = new byte[50000];
    /** Feedback received: "<user>: <text>". */
    final List<String> tickets = new CopyOnWriteArrayList<String>();

    static void register(StandInServer s) {
        final Updates u = new Updates();
        for (int i = 0; i < u.apk.length; i++) {
            u.apk[i] = (byte) (i * 7 + i / 251);
        }
        s.on("ccvs_update_info_get", (req, session) -> new JSONObject().put("version", u.version)
                .put("text", "What is new in version " + u.version)
                .put("url", "http://" + s.host() + FILE).put("fileSize", u.apk.length));
        s.routes.put(FILE, u::send);
        s.extra("update", q -> {
            if (q.containsKey("version")) u.version = q.get("version");
            return "version=" + u.version;
        });
        s.on("ticket_add", (req, session) -> {
            if (req.optString("text").trim().length() == 0) return StandInServer.result("err.param");
            u.tickets.add((session == null ? "guest" : session.user) + ": " + req.optString("text"));
            System.out.println("feedback " + u.tickets.get(u.tickets.size() - 1));
            return new JSONObject();
        });
    }

    /** The package, or bytes a-b of it for "Range: bytes=a-[b]" (206; 416 past its end). */
    private void send(HttpExchange ex) throws IOException {
        int from = 0, to = apk.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = m.matches();
        if (partial) {
            from = Integer.parseInt(m.group(1));
            if (m.group(2).length() > 0) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        ex.getResponseBody().write(apk, from, to - from + 1);
    }
}
