/*
 * Stand-in server (stubs/server): the in-memory state of the local replacement for the app's
 * backend, seeded from seed.json beside this file, plus the helpers every endpoint shares
 * (credentials wire format, tokens, times, the device and location shapes). Nothing is persisted.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
final class Store {

    /** Key of GtcTracker.encrypt/decrypt (CONVENTIONS.md, wire format). */
    static final byte[] KEY = "XenoticTrackerKey".getBytes(StandardCharsets.UTF_8);

    /**
     * Seeded times are offsets from this instant, which is fixed when the store is built. So
     * time(90) is 90 minutes before start, and a negative argument lies in the future.
     */
    final long now = System.currentTimeMillis();
    String baseUrl = "http://127.0.0.1/";

    final Map<String, Object> app;
    final List<Map<String, Object>> users, devices, stock, alarmTypes, alarms, fences, tickets, news, banks,
            renewPrices, discounts;
    final Map<String, Object> recharge, emergency;
    /** deviceId -> locations, oldest first; the last one is the device's last location. */
    final Map<Integer, List<Map<String, Object>>> tracks = new HashMap<>();
    /** "deviceId:alarmId" -> switched off. */
    final Map<String, Boolean> alarmOff = new HashMap<>();
    /** deviceId -> what the device commands set (SOS numbers, alarm switches, ...). */
    final Map<Integer, Map<String, Object>> control = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    /** SMS and e-mails this server "sent" (activation codes, new passwords); GET /outbox shows them. */
    final List<String> outbox = new ArrayList<>();
    final List<Map<String, Object>> payments = new ArrayList<>();
    private int nextId = 1000;

    Store(String seedText) {
        Map<String, Object> seed = (Map<String, Object>) Json.parse(seedText);
        app = (Map<String, Object>) seed.get("app");
        users = list(seed, "users");
        devices = list(seed, "devices");
        stock = list(seed, "stock");
        alarmTypes = list(seed, "alarmTypes");
        alarms = list(seed, "alarms");
        fences = list(seed, "fences");
        tickets = list(seed, "tickets");
        news = list(seed, "news");
        banks = list(seed, "banks");
        renewPrices = list(seed, "renewPrices");
        discounts = list(seed, "discounts");
        recharge = (Map<String, Object>) seed.get("recharge");
        emergency = (Map<String, Object>) seed.get("emergencyRenew");
        // expireDays counts days ahead: time(-days * 1440) turns 30 into a date 30 days after
        // start.
        for (Map<String, Object> d : devices) d.put("expireDate", time(-num(d.remove("expireDays")) * 1440));
        for (Map<String, Object> t : list(seed, "tracks")) {
            List<Map<String, Object>> pts = new ArrayList<>();
            for (Object o : (List<Object>) t.get("points")) {
                List<Object> p = (List<Object>) o;
                // Each seeded point is [latitude, longitude, speed, course, minutesAgo].
                pts.add(location(p.get(0), p.get(1), p.get(2), p.get(3), time(num(p.get(4)))));
            }
            tracks.put(num(t.get("deviceId")), pts);
        }
        for (Map<String, Object> s : list(seed, "alarmSettingsOff")) alarmOff.put(s.get("deviceId") + ":" + s.get("alarmId"), true);
        for (List<Map<String, Object>> l : List.of(alarms, tickets, news)) {
            for (Map<String, Object> m : l) m.put("createdAt", time(num(m.remove("minutesAgo"))));
        }
        for (Map<String, Object> a : alarms) a.put("isRead", 0);
    }

    private static List<Map<String, Object>> list(Map<String, Object> seed, String key) {
        Object v = seed.get(key);
        return v == null ? new ArrayList<>() : new ArrayList<>((List<Map<String, Object>>) v);
    }

    int newId() {
        return ++nextId;
    }

    // ---- values -------------------------------------------------------------------------------

    static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        return Integer.parseInt(String.valueOf(o).trim());
    }

    static String str(Object o) {
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
        return o == null ? "" : String.valueOf(o);
    }

    /** The server's date format, e.g. 2024-05-01 13:45:00 (expireDate, createdAt, ...). */
    static SimpleDateFormat fmt() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    }

    String time(long minutesAgo) {
        return fmt().format(new Date(now - minutesAgo * 60000L));
    }

    String nowText() {
        return fmt().format(new Date());
    }

    /** Parses yyyy-MM-dd HH:mm:ss, yyyy-MM-dd HH:mm or yyyy-MM-dd ('/' also allowed); null if none fits. */
    static Date parseTime(String s) {
        if (s == null) return null;
        s = digits(s).trim().replace('/', '-').replace('T', ' ');
        for (String p : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT);
                // Non-lenient parsing rejects values such as month 13. The patterns go longest
                // first because parse reads only a prefix, so yyyy-MM-dd alone would accept
                // 2024-05-01 13:45 and drop the time.
                f.setLenient(false);
                return f.parse(s);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** ResponseErrorHandler.encode: Persian and Arabic-Indic digits become ASCII digits. */
    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0'));
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
            else b.append(c);
        }
        return b.toString();
    }

    /** GtcTracker.decrypt: Base64, then XOR with the cyclic key; null when it is not valid Base64. */
    static String decrypt(String s) {
        try {
            byte[] b = Base64.getDecoder().decode(s.trim());
            // Byte k is XORed with KEY[k % KEY.length], so the key repeats across longer inputs.
            for (int k = 0; k < b.length; k++) b[k] ^= KEY[k % KEY.length];
            return new String(b, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Phone numbers compare by digits, with +98 / 0098 written as a leading 0. */
    static String phone(String s) {
        String d = digits(s == null ? "" : s).replaceAll("[^0-9+]", "");
        // Spaces, dashes and other non-digits are dropped first, then a +98 or 0098 prefix turns
        // into a single leading 0.
        if (d.startsWith("+98")) d = "0" + d.substring(3);
        else if (d.startsWith("0098")) d = "0" + d.substring(4);
        return d.replace("+", "");
    }

    // ---- users and tokens ----------------------------------------------------------------------

    Map<String, Object> userByPhone(String p) {
        String want = phone(p);
        // An empty wanted phone never matches.
        for (Map<String, Object> u : users) if (!want.isEmpty() && want.equals(phone(str(u.get("phone"))))) return u;
        return null;
    }

    Map<String, Object> userByEmail(String e) {
        String want = e == null ? "" : e.trim().toLowerCase();
        for (Map<String, Object> u : users) if (!want.isEmpty() && want.equals(str(u.get("email")).toLowerCase())) return u;
        return null;
    }

    Map<String, Object> userById(int id) {
        for (Map<String, Object> u : users) if (num(u.get("pkId")) == id) return u;
        return null;
    }

    Map<String, Object> userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : userById(id);
    }

    String newToken(Map<String, Object> u) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, num(u.get("pkId")));
        return t;
    }

    Map<String, Object> userInfo(Map<String, Object> u) {
        return Json.obj("pkId", u.get("pkId"), "firstName", u.get("firstName"), "lastName", u.get("lastName"),
                "email", u.get("email"), "phone", u.get("phone"), "cellPhone", u.get("phone"), "lang", u.get("lang"));
    }

    /** Body of a successful login or activation. */
    Map<String, Object> loginBody(Map<String, Object> u) {
        return Json.obj("token", newToken(u), "userInfo", userInfo(u),
                "playBackMonthCount", u.get("playBackMonthCount"), "playBackMaxWeek", u.get("playBackMaxWeek"));
    }

    void send(String to, String text) {
        outbox.add(nowText() + "  to " + to + ": " + text);
        System.out.println("[stub outbox] to " + to + ": " + text);
    }

    // ---- devices -------------------------------------------------------------------------------

    Map<String, Object> device(Integer id) {
        if (id == null) return null;
        for (Map<String, Object> d : devices) if (num(d.get("id")) == id) return d;
        return null;
    }

    List<Map<String, Object>> devicesOf(Map<String, Object> u) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> d : devices) if (num(d.get("userId")) == num(u.get("pkId"))) l.add(d);
        return l;
    }

    boolean expired(Map<String, Object> d) {
        return parseTime(str(d.get("expireDate"))).getTime() < System.currentTimeMillis();
    }

    Map<String, Object> location(Object lat, Object lng, Object speed, Object course, String at) {
        return Json.obj("id", newId(), "latitude", str(lat), "longitude", str(lng), "speed", str(speed),
                "createdAt", at, "updatedAt", at, "gpsInformation", "9", "course", str(course));
    }

    Map<String, Object> lastLocation(int deviceId) {
        List<Map<String, Object>> t = tracks.get(deviceId);
        if (t == null || t.isEmpty()) {
            // A device that never reported has no last location.
            return null;
        }
        return t.get(t.size() - 1);
    }

    /** One element of /api/v2/userDevices. */
    Map<String, Object> deviceBody(Map<String, Object> d) {
        int id = num(d.get("id"));
        Map<String, Object> last = lastLocation(id);
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[]{"id", "userId", "deviceName", "deviceModel", "deviceType", "deviceImei", "devicePhone",
                "carPelak", "carOwner", "carOwnerPhone", "carOwnerCellPhone", "color", "expireDate", "deviceIp", "devicePort"}) {
            m.put(k, d.get(k));
        }
        m.put("isConnected", Boolean.TRUE.equals(d.get("connected")) ? 1 : 0);
        m.put("expire", expired(d));
        m.put("staticTime", staticTime(id));
        m.put("inFreeSupport", d.get("inFreeSupport"));
        m.put("modelName", d.get("modelName"));
        m.put("hasDev", d.get("hasDev"));
        m.put("lastLocation", last);
        return m;
    }

    /** How long the device has stood still, in minutes, from its track (speed 0 at the end). */
    private String staticTime(int id) {
        List<Map<String, Object>> t = tracks.get(id);
        if (t == null || t.isEmpty()) return "0";
        int k = t.size() - 1;
        while (k > 0 && "0".equals(str(t.get(k - 1).get("speed")))) k--;
        if (!"0".equals(str(t.get(t.size() - 1).get("speed")))) return "0";
        Date since = parseTime(str(t.get(k).get("createdAt")));
        return String.valueOf((System.currentTimeMillis() - since.getTime()) / 60000L);
    }

    Map<String, Object> control(int deviceId) {
        // Created on first use, so each device has its own empty map until a command writes to it.
        return control.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
    }

    Map<String, Object> alarmType(int id) {
        for (Map<String, Object> t : alarmTypes) if (num(t.get("id")) == id) return t;
        return null;
    }

    /** One alarm as the lists and the detail answer it. */
    Map<String, Object> alarmBody(Map<String, Object> a) {
        Map<String, Object> t = alarmType(num(a.get("alarmType")));
        Map<String, Object> d = device(num(a.get("deviceId")));
        return Json.obj("id", a.get("id"), "deviceId", a.get("deviceId"), "deviceName", d == null ? "" : d.get("deviceName"),
                "alarmType", a.get("alarmType"), "alarmName", t == null ? "" : t.get("name"),
                "message", t == null ? "" : t.get("name"),
                "latitude", str(a.get("latitude")), "longitude", str(a.get("longitude")), "speed", str(a.get("speed")),
                "createdAt", a.get("createdAt"), "isRead", a.get("isRead"));
    }
}
