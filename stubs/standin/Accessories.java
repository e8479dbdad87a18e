/*
 * Stand-in for the cameras: each device's accessories, SOS buttons (type 5) and door sensors (type 6),
 * as {id, name, type, rtime (recording seconds), status: 2 while pairing, 1 once added}.
 * exdevs_get lists those whose status is in the flag's bits (1 added, 2 pairing), only the one with
 * the given id if any, from start, at most counts. exdev_add puts the device in pairing and answers
 * once the accessory is triggered (extra exdev_trigger?sn=), the device leaves pairing (extra
 * exdev_exit?sn=: its "exdev add exit" alarm, the add ends as cancelled) or PAIRING_MS pass.
 * exdev_set renames an accessory / sets its recording time; exdev_del deletes it.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Accessories {
    /** How long a device waits for the accessory it pairs: past the app's 90 s countdown, within
     *  the 120 s the app waits for exdev_add's reply. */
    static final long PAIRING_MS = 100000;
    static final String CANCEL = "exdev.add.cancel", TIMEOUT = "exdev.add.timeout";

    private static class Pairing {
        final JSONObject exdev;
        /** null while pairing, "" once triggered, else the error the add ends with */
        String end;

        Pairing(JSONObject exdev) {
            this.exdev = exdev;
        }
    }

    /** Accessories and pairings by lowercase serial. */
    private final Map<String, List<JSONObject>> mExdevs = new HashMap<String, List<JSONObject>>();
    private final Map<String, Pairing> mPairings = new HashMap<String, Pairing>();
    private int mNextId = 1;

    static void register(final StandInServer s) {
        final Accessories a = new Accessories();
        s.on("ccm_exdevs_get", (req, session) -> denied(req, session) ? denial() : a.get(req));
        s.on("ccm_exdev_add", (req, session) -> denied(req, session) ? denial() : a.add(req));
        s.on("ccm_exdev_set", (req, session) -> denied(req, session) ? denial() : a.set(req));
        s.on("ccm_exdev_del", (req, session) -> denied(req, session) ? denial() : a.del(req));
        s.extra("exdev_trigger", q -> {
            synchronized (a) {
                Pairing p = a.mPairings.get(q.get("sn").toLowerCase());
                return a.end(q.get("sn"), "") ? "added " + p.exdev.getString("id") : "not pairing";
            }
        });
        s.extra("exdev_exit", q -> {
            s.queueAlarm(q.get("sn"), "exdev", "add", Collections.singletonMap("exit", "1"));
            synchronized (a) {
                return a.end(q.get("sn"), CANCEL) ? "cancelled" : "exit sent";
            }
        });
    }

    private static boolean denied(JSONObject req, StandInServer.Session session) {
        return session == null || !session.mayOperate(req.optString("sn"));
    }

    private static JSONObject denial() {
        return StandInServer.result("accounts.sid.invalid");
    }

    private List<JSONObject> list(String sn) {
        List<JSONObject> l = mExdevs.get(sn.toLowerCase());
        if (l == null) mExdevs.put(sn.toLowerCase(), l = new ArrayList<JSONObject>());
        return l;
    }

    private JSONObject find(JSONObject req) throws JSONException {
        for (JSONObject e : list(req.optString("sn"))) {
            if (e.getString("id").equals(req.optString("id"))) return e;
        }
        return null;
    }

    private synchronized JSONObject get(JSONObject req) throws JSONException {
        int flag = req.optInt("flag"), start = req.optInt("start"), counts = req.optInt("counts"), skipped = 0;
        String id = req.optString("id");
        JSONArray out = new JSONArray();
        for (JSONObject e : list(req.optString("sn"))) {
            if ((flag & e.getInt("status")) == 0 || (id.length() > 0 && !id.equals(e.getString("id")))) continue;
            if (skipped++ >= start && out.length() < counts) out.put(new JSONObject(e.toString()));
        }
        return new JSONObject().put("exdevs", out);
    }

    private JSONObject add(JSONObject req) throws Exception {
        String sn = req.optString("sn");
        int type = req.optInt("type");
        if (type != 5 && type != 6) return StandInServer.result("err.param");
        Pairing p;
        synchronized (this) {
            end(sn, CANCEL);
            int id = mNextId++;
            p = new Pairing(new JSONObject().put("id", String.valueOf(id)).put("name", (type == 5 ? "SOS " : "Door ") + id)
                    .put("type", type).put("rtime", type == 6 ? 10 : 0).put("status", 2));
            list(sn).add(p.exdev);
            mPairings.put(sn.toLowerCase(), p);
            long deadline = System.currentTimeMillis() + PAIRING_MS;
            while (p.end == null && System.currentTimeMillis() < deadline) {
                wait(deadline - System.currentTimeMillis());
            }
            if (p.end == null) end(sn, TIMEOUT);
        }
        // the device answers the add after its exit message, so that the app hears the cancel first
        if (p.end.equals(CANCEL)) Thread.sleep(1000);
        return p.end.length() == 0 ? new JSONObject() : StandInServer.result(p.end);
    }

    /** Ends sn's pairing, if any: "" adds the accessory, an error drops it. */
    private boolean end(String sn, String how) throws JSONException {
        Pairing p = mPairings.remove(sn.toLowerCase());
        if (p == null) return false;
        p.end = how;
        if (how.length() == 0) p.exdev.put("status", 1);
        else list(sn).remove(p.exdev);
        notifyAll();
        return true;
    }

    private synchronized JSONObject set(JSONObject req) throws JSONException {
        JSONObject e = find(req);
        if (e == null) return StandInServer.result("err.param");
        if (req.optString("name").length() > 0) e.put("name", req.optString("name"));
        if (req.optInt("recordtime") > 0) e.put("rtime", req.optInt("recordtime"));
        return new JSONObject();
    }

    private synchronized JSONObject del(JSONObject req) throws JSONException {
        JSONObject e = find(req);
        if (e == null) return StandInServer.result("err.param");
        list(req.optString("sn")).remove(e);
        return new JSONObject();
    }
}
