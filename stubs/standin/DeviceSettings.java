/*
 * Stand-in for the cameras: a device's date, time and time zones (ccm_dev_info_get,
 * ccm_time_zone_get, ccm_time_get, ccm_time_set) and its "ra0" network (ccm_net_get, ccm_net_set),
 * kept per serial. A manual clock is kept as an offset from this server's clock, an NTP one follows
 * the server's clock; times are in UTC and dev_info_get's timeZone is the zone's offset in hours.
 * After net_set the network reads "connecting", then "ok" a few seconds later; enable 0 turns it off.
 * Extra: /standin/net?sn=<serial>&status=err (or ok) sets the device's network status.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

class DeviceSettings {
    /** Display name, UTC form, city of each zone the devices know. */
    private static final String[][] ZONES = {
            { "(UTC-08:00) Los Angeles", "GMT-08:00", "America/Los_Angeles" },
            { "(UTC-05:00) New York", "GMT-05:00", "America/New_York" },
            { "(UTC+00:00) London", "GMT+00:00", "Europe/London" },
            { "(UTC+01:00) Berlin", "GMT+01:00", "Europe/Berlin" },
            { "(UTC+08:00) Beijing", "GMT+08:00", "Asia/Shanghai" },
            { "(UTC+09:00) Tokyo", "GMT+09:00", "Asia/Tokyo" } };
    private static final String IP = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}";
    private static final long CONNECT_MS = 3000;

    private static class Device {
        long clockOffset;
        int autoSync = 1;
        String ntpAddr = "192.168.1.1", zone = "Asia/Shanghai";
        /** the network as net_get gives it, the DNS, and what DHCP gave the device */
        JSONObject net, dns, leaseIp, leaseDns;
        long connectedAt;

        Device(int n) throws Exception {
            String ip = "192.168.1." + (20 + n);
            leaseIp = new JSONObject().put("mode", "dhcp").put("ip", ip).put("gateway", "192.168.1.1").put("mask", "255.255.255.0");
            leaseDns = new JSONObject().put("mode", "dhcp").put("dns", "192.168.1.1").put("secondary_dns", "192.168.1.2");
            dns = new JSONObject(leaseDns.toString());
            net = new JSONObject().put("token", "ra0").put("enable", 1)
                    .put("wifi", new JSONArray().put(ssid("HomeNet")).put(ssid("Office")).put(ssid("Guest")))
                    .put("use_wifi_ssid", "HomeNet").put("use_wifi_passwd", "home1234").put("use_wifi_status", "ok")
                    .put("use_wifi_mode", "wificlient")
                    .put("net_info", new JSONObject().put("mode", "wificlient").put("mac", "00:1a:2b:3c:4d:" + (10 + n)).put("status", "ok"))
                    .put("ip_obj", new JSONObject(leaseIp.toString()))
                    .put("dhcp_srv_obj", new JSONObject().put("start_ip", "192.168.188.100").put("end_ip", "192.168.188.200")
                            .put("gateway", "192.168.188.1"));
        }

        long now() {
            return System.currentTimeMillis() + (autoSync == 1 ? 0 : clockOffset);
        }
    }

    private final StandInServer s;
    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    private DeviceSettings(StandInServer s) {
        this.s = s;
    }

    private static JSONObject ssid(String name) throws Exception {
        return new JSONObject().put("ssid", name);
    }

    static void register(StandInServer s) {
        final DeviceSettings d = new DeviceSettings(s);
        for (String type : new String[] { "dev_info_get", "time_zone_get", "time_get", "time_set", "net_get", "net_set" }) {
            s.on("ccm_" + type, (req, session) -> d.call(req, session, type));
        }
        s.extra("net", q -> {
            Device dev = d.device(q.get("sn"));
            if (dev == null) return "unknown device";
            synchronized (dev) {
                String status = q.containsKey("status") ? q.get("status") : "err";
                dev.net.getJSONObject("net_info").put("status", status);
                dev.net.put("use_wifi_status", status);
                return "status=" + status;
            }
        });
    }

    private Device device(String sn) throws Exception {
        StandInServer.Camera c = s.camera(sn);
        if (c == null) return null;
        synchronized (devices) {
            Device dev = devices.get(c.sn);
            if (dev == null) devices.put(c.sn, dev = new Device(devices.size() + 1));
            return dev;
        }
    }

    private JSONObject call(JSONObject req, StandInServer.Session session, String what) throws Exception {
        String sn = req.optString("sn");
        Device dev = device(sn);
        if (session == null || !session.mayOperate(sn) || dev == null) return StandInServer.result("accounts.sid.invalid");
        synchronized (dev) {
            switch (what) {
            case "dev_info_get":
                StandInServer.Camera c = s.camera(sn);
                return new JSONObject().put("sn", c.sn).put("name", c.name).put("type", c.type).put("ver", c.ver)
                        .put("spvVersion", "v1").put("timeZone", offset(dev.zone));
            case "time_zone_get":
                JSONArray zones = new JSONArray(), utcs = new JSONArray(), cities = new JSONArray();
                for (String[] z : ZONES) {
                    zones.put(z[0]);
                    utcs.put(z[1]);
                    cities.put(z[2]);
                }
                return new JSONObject().put("zoneArray", zones).put("utcArray", utcs).put("cityArray", cities);
            case "time_get":
                Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                t.setTimeInMillis(dev.now());
                return new JSONObject().put("year", t.get(Calendar.YEAR)).put("mon", t.get(Calendar.MONTH) + 1)
                        .put("day", t.get(Calendar.DAY_OF_MONTH)).put("hour", t.get(Calendar.HOUR_OF_DAY))
                        .put("min", t.get(Calendar.MINUTE)).put("sec", t.get(Calendar.SECOND))
                        .put("ntp_addr", dev.ntpAddr).put("timezone", dev.zone).put("auto_sync", dev.autoSync);
            case "time_set":
                return timeSet(dev, req);
            case "net_get":
                if ("connecting".equals(dev.net.optString("use_wifi_status"))
                        && System.currentTimeMillis() >= dev.connectedAt) {
                    dev.net.put("use_wifi_status", "ok");
                }
                return new JSONObject(new JSONObject().put("networks", new JSONArray().put(dev.net)).put("dns", dev.dns).toString());
            default:
                return netSet(dev, req);
            }
        }
    }

    /** The zone's offset in hours (a known zone, or a "GMT+hh:mm" / "UTC-hh:mm" form), else null. */
    private static Integer offset(String zone) {
        String utc = zone;
        for (String[] z : ZONES) {
            if (zone.equals(z[0]) || zone.equals(z[1]) || zone.equals(z[2])) utc = z[1];
        }
        return utc.matches("(GMT|UTC)[+-]\\d\\d(:\\d\\d)?") ? Integer.valueOf(utc.substring(3, 6)) : null;
    }

    private JSONObject timeSet(Device dev, JSONObject req) throws Exception {
        String zone = req.optString("timezone", dev.zone), ntp = req.optString("ntp_addr", dev.ntpAddr);
        int autoSync = req.optInt("auto_sync", dev.autoSync);
        if (offset(zone) == null || !ntp.matches(IP) || (autoSync != 0 && autoSync != 1)) {
            return StandInServer.result("err.param");
        }
        if (autoSync == 0) {
            Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            t.setLenient(false);
            t.clear();
            t.set(req.optInt("year"), req.optInt("mon") - 1, req.optInt("day"), req.optInt("hour"), req.optInt("min"),
                    req.optInt("sec"));
            try {
                dev.clockOffset = t.getTimeInMillis() - System.currentTimeMillis();
            } catch (IllegalArgumentException e) {
                return StandInServer.result("err.param");
            }
        }
        dev.zone = zone;
        dev.ntpAddr = ntp;
        dev.autoSync = autoSync;
        return new JSONObject();
    }

    private JSONObject netSet(Device dev, JSONObject req) throws Exception {
        JSONArray nets = req.optJSONArray("networks");
        JSONObject n = nets == null ? null : nets.optJSONObject(0);
        if (n == null || !"ra0".equals(n.optString("token"))) return StandInServer.result("err.param");
        JSONObject net = dev.net;
        if (n.optInt("enable", 1) == 0) {
            net.put("enable", 0).put("use_wifi_status", "off");
            return new JSONObject();
        }
        String mode = n.optString("use_wifi_mode", net.getString("use_wifi_mode"));
        String ssid = n.optString("use_wifi_ssid", net.getString("use_wifi_ssid"));
        JSONObject ip = n.optJSONObject("ip_obj"), dhcp = n.optJSONObject("dhcp_srv_obj"), dns = req.optJSONObject("dns");
        boolean staticIp = ip != null && "static".equals(ip.optString("mode"));
        boolean staticDns = dns != null && "static".equals(dns.optString("mode"));
        boolean known = false;
        for (int i = 0; i < net.getJSONArray("wifi").length(); i++) {
            known |= ssid.equals(net.getJSONArray("wifi").getJSONObject(i).getString("ssid"));
        }
        if (!(mode.equals("wificlient") && known || mode.equals("adhoc"))
                || staticIp && !(addresses(ip, "ip", "gateway", "mask"))
                || staticDns && !addresses(dns, "dns", "secondary_dns")
                || mode.equals("adhoc") && dhcp != null && !addresses(dhcp, "start_ip", "end_ip", "gateway")) {
            return StandInServer.result("err.param");
        }
        net.put("enable", 1).put("use_wifi_mode", mode).put("use_wifi_ssid", ssid)
                .put("use_wifi_passwd", n.optString("use_wifi_passwd", net.getString("use_wifi_passwd")))
                .put("use_wifi_status", "connecting");
        net.getJSONObject("net_info").put("mode", mode);
        net.put("ip_obj", staticIp ? copy(ip, "mode", "ip", "gateway", "mask") : new JSONObject(dev.leaseIp.toString()));
        dev.dns = staticDns ? copy(dns, "mode", "dns", "secondary_dns") : new JSONObject(dev.leaseDns.toString());
        if (mode.equals("adhoc") && dhcp != null) net.put("dhcp_srv_obj", copy(dhcp, "start_ip", "end_ip", "gateway"));
        dev.connectedAt = System.currentTimeMillis() + CONNECT_MS;
        return new JSONObject();
    }

    /** Whether each of o's keys holds an IP address. */
    private static boolean addresses(JSONObject o, String... keys) {
        for (String k : keys) {
            if (!o.optString(k).matches(IP)) return false;
        }
        return true;
    }

    private static JSONObject copy(JSONObject from, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, from.optString(k));
        return o;
    }
}
