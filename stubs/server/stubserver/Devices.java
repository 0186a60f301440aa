/*
 * Stand-in server (stubs/server): device endpoints of the local replacement backend: the device
 * list, add/edit device, tracks and playback, safe zones (fences), alarm history and per-device
 * alarm settings. Everything is read from and written to the in-memory Store.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

@SuppressWarnings("unchecked")
final class Devices {

    static final Set<String> TYPES = Set.of("truck", "car", "bus", "taxi", "motor", "other");
    static final int ALARM_PAGE = 10;
    static final int PLAYBACK_PAGE = 500;

    /** The caller's own device, or null. */
    static Map<String, Object> own(Store st, Req r, Integer id) {
        Map<String, Object> d = st.device(id);
        return d != null && Store.num(d.get("userId")) == r.userId() ? d : null;
    }

    static Reply handle(Store st, Req r) {
        switch (r.path) {
            case "/api/v2/userDevices": {
                if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> d : st.devicesOf(r.user)) l.add(st.deviceBody(d));
                return Reply.json(l);
            }
            case "/api/userAddDevice":
                return addDevice(st, r);
            case "/api/userEditDevice": {
                Map<String, Object> d = own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                if (r.s("deviceType") != null && !TYPES.contains(r.s("deviceType"))) return Reply.error(406, "unknown device type");
                put(d, r, "deviceName", "deviceName");
                put(d, r, "deviceType", "deviceType");
                fill(d, r);
                return Reply.json(st.deviceBody(d));
            }
            case "/api/userDeviceTracks":
                return tracks(st, r);
            case "/api/devicePlayBack":
                return playback(st, r);
            case "/api/deviceFences": {
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> f : st.fences) {
                    Map<String, Object> d = own(st, r, Store.num(f.get("deviceId")));
                    if (d == null) continue;
                    Map<String, Object> m = Json.obj();
                    m.putAll(f);
                    m.put("deviceName", d.get("deviceName"));
                    l.add(m);
                }
                return Reply.json(l);
            }
            case "/api/deviceAddFence":
            case "/api/deviceEditFence": {
                boolean add = r.path.equals("/api/deviceAddFence");
                Map<String, Object> f = add ? null : fence(st, r, r.i("fenceId"));
                Map<String, Object> d = add ? own(st, r, r.i("deviceId")) : f == null ? null : st.device(Store.num(f.get("deviceId")));
                if (d == null) return Reply.error(404, add ? "device not found" : "safe zone not found");
                Integer radius = r.i("radius");
                if (radius == null || radius <= 0 || !coordinate(r.s("latitude"), 90) || !coordinate(r.s("longitude"), 180)) {
                    return Reply.error(406, "safe zone needs a centre and a radius");
                }
                if (add) {
                    f = Json.obj("id", st.newId(), "deviceId", d.get("id"), "fenceName", "", "latitude", "", "longitude", "",
                            "radius", 0, "mode", "in", "alarmType", 1, "isActive", 1);
                    st.fences.add(f);
                }
                f.put("latitude", Store.digits(r.s("latitude")).trim());
                f.put("longitude", Store.digits(r.s("longitude")).trim());
                f.put("radius", radius);
                if (r.s("fenceName") != null) f.put("fenceName", r.s("fenceName"));
                if (Store.str(f.get("fenceName")).isEmpty()) f.put("fenceName", "Safe zone " + f.get("id"));
                if (r.s("mode") != null) f.put("mode", r.s("mode"));
                if (r.i("alarmType") != null) f.put("alarmType", r.i("alarmType"));
                return Reply.text("OK");
            }
            case "/api/deviceStatusFence": {
                Map<String, Object> f = fence(st, r, r.i("fenceId"));
                if (f == null) return Reply.error(404, "safe zone not found");
                Integer on = r.i("isActive");
                if (on == null || on < 0 || on > 1) return Reply.error(406, "isActive must be 0 or 1");
                f.put("isActive", on);
                return Reply.text("OK");
            }
            case "/api/getAlarmSetting": {
                Map<String, Object> d = own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                List<Object> l = new ArrayList<>();
                for (Map<String, Object> t : st.alarmTypes) {
                    boolean off = st.alarmOff.getOrDefault(d.get("id") + ":" + t.get("id"), false);
                    l.add(Json.obj("id", t.get("id"), "name", t.get("name"), "setting", off ? 0 : 1));
                }
                return Reply.json(l);
            }
            case "/api/setAlarmSetting": {
                Map<String, Object> d = own(st, r, r.i("deviceId"));
                if (d == null) return Reply.error(404, "device not found");
                if (r.i("alarmId") == null || st.alarmType(r.i("alarmId")) == null) return Reply.error(404, "alarm type not found");
                st.alarmOff.put(d.get("id") + ":" + r.i("alarmId"), !Boolean.TRUE.equals(r.b("setting")));
                return Reply.text("OK");
            }
            case "/api/getDeviceAlarms":
                return alarms(st, r);
            case "/api/getAlarmDetail": {
                for (Map<String, Object> a : st.alarms) {
                    if (Store.str(a.get("id")).equals(Store.digits(Store.str(r.s("alarmId"))).trim())
                            && own(st, r, Store.num(a.get("deviceId"))) != null) {
                        a.put("isRead", 1);
                        return Reply.json(st.alarmBody(a));
                    }
                }
                return Reply.error(404, "alarm not found");
            }
            default:
                return null;
        }
    }

    private static void put(Map<String, Object> d, Req r, String field, String key) {
        if (r.s(field) != null) d.put(key, r.s(field));
    }

    private static void fill(Map<String, Object> d, Req r) {
        put(d, r, "devicePhone", "devicePhone");
        put(d, r, "deviceColor", "color");
        put(d, r, "devicePlate", "carPelak");
        put(d, r, "deviceOwner", "carOwner");
        put(d, r, "deviceOwnerPhone", "carOwnerPhone");
        put(d, r, "deviceOwnerCellPhone", "carOwnerCellPhone");
    }

    private static boolean coordinate(String s, double max) {
        try {
            return Math.abs(Double.parseDouble(Store.digits(s).trim())) <= max;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Map<String, Object> fence(Store st, Req r, Integer id) {
        for (Map<String, Object> f : st.fences) {
            if (id != null && Store.num(f.get("id")) == id && own(st, r, Store.num(f.get("deviceId"))) != null) return f;
        }
        return null;
    }

    private static Reply addDevice(Store st, Req r) {
        if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
        String imei = Store.digits(r.s("deviceImei") == null ? "" : r.s("deviceImei")).trim();
        if (!imei.matches("[0-9]{15}")) return Reply.error(406, "IMEI must have 15 digits");
        for (Map<String, Object> d : st.devices) if (imei.equals(d.get("deviceImei"))) return Reply.error(406, "device already registered");
        Map<String, Object> stock = null;
        for (Map<String, Object> s : st.stock) if (imei.equals(s.get("imei"))) stock = s;
        if (stock == null) return Reply.error(404, "no tracker with this IMEI");
        String type = r.s("deviceType") == null ? "other" : r.s("deviceType");
        if (!TYPES.contains(type)) return Reply.error(406, "unknown device type");
        st.stock.remove(stock);
        Map<String, Object> d = Json.obj("id", st.newId(), "userId", r.userId(),
                "deviceName", r.s("deviceName") == null ? imei : r.s("deviceName"), "deviceModel", stock.get("model"),
                "modelName", stock.get("model"), "deviceType", type, "deviceImei", imei, "devicePhone", "", "carPelak", "",
                "carOwner", "", "carOwnerPhone", "", "carOwnerCellPhone", "", "color", "",
                "expireDate", st.time(-Store.num(stock.get("expireDays")) * 1440L), "deviceIp", "", "devicePort", "",
                "connected", false, "inFreeSupport", "1", "hasDev", "0");
        fill(d, r);
        st.devices.add(d);
        return Reply.json(st.deviceBody(d));
    }

    /** data: a JSON array of device ids, or of {"deviceId": .., "lastLocationId": ..}; count caps each list. */
    private static Reply tracks(Store st, Req r) {
        Object data;
        try {
            data = Json.parse(Store.digits(r.s("data") == null ? "" : r.s("data")).trim());
        } catch (RuntimeException e) {
            return Reply.error(406, "data must be a JSON array of device ids");
        }
        if (!(data instanceof List)) data = List.of(data);
        int count = r.i("count") == null ? 100 : r.i("count");
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) data) {
            Object id = o instanceof Map ? ((Map<String, Object>) o).get("deviceId") : o;
            Object last = o instanceof Map ? ((Map<String, Object>) o).get("lastLocationId") : null;
            Map<String, Object> d;
            try {
                d = own(st, r, Store.num(id));
            } catch (RuntimeException e) {
                d = null;
            }
            if (d == null) continue;
            int after = last == null ? 0 : Store.num(last);
            List<Object> pts = new ArrayList<>();
            if (!st.expired(d)) {
                for (Map<String, Object> p : st.tracks.getOrDefault(Store.num(id), List.of())) {
                    if (Store.num(p.get("id")) > after) pts.add(p);
                }
            }
            while (pts.size() > count) pts.remove(0);
            out.add(Json.obj("deviceId", d.get("id"), "expire", st.expired(d), "tracks", pts));
        }
        return Reply.json(out);
    }

    private static Reply playback(Store st, Req r) {
        Map<String, Object> d = own(st, r, r.i("deviceId"));
        if (d == null) return Reply.error(404, "device not found");
        if (st.expired(d)) return Reply.error(403, "the device subscription has expired");
        Date from = Store.parseTime(r.s("startDate")), to = Store.parseTime(r.s("endDate"));
        if (from == null || to == null || to.before(from)) return Reply.error(406, "startDate and endDate must be yyyy-MM-dd HH:mm:ss");
        if (r.s("endDate").trim().length() <= 10) to = new Date(to.getTime() + 86399999L);
        long weeks = Store.num(r.user.get("playBackMaxWeek"));
        if (to.getTime() - from.getTime() > weeks * 7 * 86400000L) return Reply.error(406, "playback range is at most " + weeks + " week(s)");
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.MONTH, -Store.num(r.user.get("playBackMonthCount")));
        if (from.before(oldest.getTime())) return Reply.error(406, "playback reaches back at most " + r.user.get("playBackMonthCount") + " month(s)");
        int after = Boolean.TRUE.equals(r.b("new")) || r.i("lastLocationId") == null ? 0 : r.i("lastLocationId");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : st.tracks.getOrDefault(Store.num(d.get("id")), List.of())) {
            Date at = Store.parseTime(Store.str(p.get("createdAt")));
            if (Store.num(p.get("id")) > after && !at.before(from) && !at.after(to) && out.size() < PLAYBACK_PAGE) out.add(p);
        }
        return Reply.json(out);
    }

    /** Both forms: devices=[ids] (latest page per device, in the order sent) or deviceId + offset (page number). */
    private static Reply alarms(Store st, Req r) {
        List<Object> ids = new ArrayList<>();
        int page = 0;
        if (r.s("devices") != null) {
            try {
                Object v = Json.parse(Store.digits(r.s("devices")).trim());
                ids.addAll(v instanceof List ? (List<Object>) v : List.of(v));
            } catch (RuntimeException e) {
                return Reply.error(406, "devices must be a JSON array of device ids");
            }
        } else {
            if (r.i("deviceId") == null) return Reply.error(406, "deviceId or devices is needed");
            ids.add(r.i("deviceId"));
            page = r.i("offset") == null ? 0 : Math.max(0, r.i("offset"));
        }
        List<Object> out = new ArrayList<>();
        for (Object id : ids) {
            int dev = Store.num(id);
            List<Map<String, Object>> all = new ArrayList<>();
            if (own(st, r, dev) != null) {
                for (Map<String, Object> a : st.alarms) if (Store.num(a.get("deviceId")) == dev) all.add(0, a);
                all.sort((a, b) -> Store.str(b.get("createdAt")).compareTo(Store.str(a.get("createdAt"))));
            }
            List<Object> pageList = new ArrayList<>();
            for (int k = page * ALARM_PAGE; k < Math.min(all.size(), (page + 1) * ALARM_PAGE); k++) pageList.add(st.alarmBody(all.get(k)));
            out.add(Json.obj("deviceId", dev, "total", all.size(), "alarm", pageList));
        }
        return Reply.json(out);
    }
}
