/*
 * Stand-in for the cloud servers and the cameras: server info (portal_get), the Diffie-Hellman
 * key exchange (cacs_dh_req), sign-in to an account or to a camera (cacs_login_req) and the
 * protocol version a signed-in camera speaks (CcmGetDeviceRequest).
 */
package standin;

import com.fenletro.cloud.MEncrypt;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Accounts {
    private final StandInServer s;
    private final SecureRandom rnd = new SecureRandom();
    /** lid -> share key of a finished key exchange. */
    private final Map<String, String> lids = new ConcurrentHashMap<String, String>();
    private volatile int fLog = 1, fTicket = 1;

    private Accounts(StandInServer s) {
        this.s = s;
    }

    static void register(StandInServer s) {
        final Accounts a = new Accounts(s);
        s.on("portal_get", (req, session) -> new JSONObject().put("signal_server", s.host())
                .put("product_url", "http://" + s.host() + "/product")
                .put("f_log", a.fLog).put("f_ticket", a.fTicket));
        s.on("cacs_dh_req", (req, session) -> a.dh(req));
        s.on("cacs_login_req", (req, session) -> a.login(req));
        s.on("CcmGetDeviceRequest", (req, session) -> session == null
                ? StandInServer.result("accounts.sid.invalid") : new JSONObject().put("spv", "v1"));
        s.extra("flags", q -> {
            if (q.containsKey("f_log")) a.fLog = Integer.parseInt(q.get("f_log"));
            if (q.containsKey("f_ticket")) a.fTicket = Integer.parseInt(q.get("f_ticket"));
            return "f_log=" + a.fLog + " f_ticket=" + a.fTicket;
        });
    }

    /** {p, g, y} in hex -> {lid, y = g^x mod p}; keeps lid -> first 16 hex digits of MD5(secret in hex). */
    private JSONObject dh(JSONObject req) throws Exception {
        BigInteger p, g, y;
        try {
            p = new BigInteger(req.optString("p"), 16);
            g = new BigInteger(req.optString("g"), 16);
            y = new BigInteger(req.optString("y"), 16);
        } catch (NumberFormatException e) {
            return StandInServer.result("err.param");
        }
        if (p.bitLength() < 3 || g.compareTo(BigInteger.ONE) <= 0 || g.compareTo(p) >= 0
                || y.compareTo(BigInteger.ONE) <= 0 || y.compareTo(p) >= 0) {
            return StandInServer.result("err.param");
        }
        BigInteger x;
        do {
            x = new BigInteger(p.bitLength() - 1, rnd);
        } while (x.compareTo(BigInteger.ONE) <= 0);
        BigInteger secret = y.modPow(x, p);
        byte[] md5 = new MEncrypt().md5_ex_encrypt(secret.toString(16).getBytes(StandardCharsets.UTF_8));
        String lid = new BigInteger(64, rnd).toString(16);
        lids.put(lid, String.format("%032x", new BigInteger(1, md5)).substring(0, 16));
        return new JSONObject().put("lid", lid).put("y", g.modPow(x, p).toString(16));
    }

    /** {lid, user, pass = DES-hex(MD5(password), share key)} -> {sid: "0x<hex>", seq: 1}. */
    private JSONObject login(JSONObject req) throws Exception {
        String shareKey = lids.get(req.optString("lid"));
        if (shareKey == null) return StandInServer.result("accounts.lid.invalid");
        String user = req.optString("user");
        boolean isCamera = user.toLowerCase().startsWith("1jfie");
        StandInServer.Camera camera = isCamera ? s.camera(user) : null;
        String password = isCamera ? (camera == null ? null : camera.password) : s.accounts.get(user);
        if (password == null) return StandInServer.result("accounts.user.unknown");
        MEncrypt enc = new MEncrypt();
        String expected = enc.mdes_enc_hex(enc.md5_ex_encrypt(password.getBytes(StandardCharsets.ISO_8859_1)),
                shareKey.getBytes());
        if (!expected.equalsIgnoreCase(req.optString("pass"))) return StandInServer.result("accounts.pass.invalid");
        long sid;
        do {
            sid = rnd.nextLong() & Long.MAX_VALUE;
        } while (sid == 0 || s.sessions.containsKey(sid));
        s.sessions.put(sid, new StandInServer.Session(s, sid, isCamera ? camera.sn : user, shareKey, isCamera));
        return new JSONObject().put("sid", "0x" + Long.toHexString(sid)).put("seq", 1);
    }
}
