/*
 * Stand-in server (stubs/server): device command endpoints of the local replacement backend. The
 * tracker server that commands real devices is not rebuilt: each command answers
 * {"message": "..."} naming the command and its value, and remembers what it set, so the status
 * queries (SOS numbers, centre number, engine cut-off, alarm switches, time zone, ignition and door
 * alarms, car alarm notifications) report it back.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

@SuppressWarnings("unchecked")
final class Commands {

    private static final Set<String> PATHS = Set.of("/api/sosNumber", "/api/getSosNumbers", "/api/centerNumber",
            "/api/getCenterNumber", "/api/remoteControl", "/api/getOilStatus", "/api/vibrationAlarm", "/api/getVibration",
            "/api/movingAlarm", "/api/getDisplacement", "/api/powerOffAlarm", "/api/getPowerOff", "/api/lowBatteryAlarm",
            "/api/getBatteryLow", "/api/overSpeedAlarm", "/api/getOverSpeed", "/api/accAlarm", "/api/doorAlarm",
            "/api/manualCommand", "/api/changeGmt", "/api/x3Control");

    static Reply handle(Store st, Req r) {
        if (!PATHS.contains(r.path)) return null;
        Map<String, Object> d = Devices.own(st, r, r.i("deviceId"));
        if (d == null) return Reply.error(404, "device not found");
        if (st.expired(d)) return Reply.error(403, "the subscription of " + d.get("deviceName") + " has expired");
        Map<String, Object> c = st.control(Store.num(d.get("id")));
        String name = Store.str(d.get("deviceName"));
        String sent = Boolean.TRUE.equals(d.get("connected")) ? ""
                : " The device is offline; it receives the command when it connects again.";
        switch (r.path) {
            case "/api/sosNumber": {
                List<String> sos = (List<String>) c.computeIfAbsent("sos", k -> new ArrayList<>(List.of("", "", "")));
                String numbers = nz(r.s("phoneNumbers")), delete = nz(r.s("delete"));
                if (numbers.isEmpty() && delete.isEmpty()) return Reply.error(406, "no SOS number given");
                if (!numbers.isEmpty()) {
                    List<Object> v = values(numbers);
                    for (int k = 0; k < 3 && k < v.size(); k++) {
                        String n = Store.phone(Store.str(v.get(k)));
                        if (!n.isEmpty()) sos.set(k, n);
                    }
                    return msg("SOS numbers (SOS,A) sent to " + name + ": " + sos(sos) + "." + sent);
                }
                List<Object> v = values(delete);
                List<String> gone = new ArrayList<>();
                for (int k = 0; k < 3 && k < v.size(); k++) {
                    if (Boolean.TRUE.equals(v.get(k)) || "true".equals(v.get(k))) {
                        gone.add(String.valueOf(k + 1));
                        sos.set(k, "");
                    }
                }
                if (gone.isEmpty()) return Reply.error(406, "no SOS number chosen to delete");
                return msg("Delete SOS number(s) " + String.join(", ", gone) + " (SOS,D) sent to " + name + ": " + sos(sos) + "." + sent);
            }
            case "/api/getSosNumbers": {
                List<String> sos = (List<String>) c.computeIfAbsent("sos", k -> new ArrayList<>(List.of("", "", "")));
                return msg("SOS numbers on " + name + ": " + sos(sos) + ".");
            }
            case "/api/centerNumber":
                if (Boolean.TRUE.equals(r.b("delete"))) {
                    c.remove("center");
                    return msg("Delete centre number (CENTER,D) sent to " + name + "." + sent);
                }
                if (Store.phone(r.s("phoneNumber")).isEmpty()) return Reply.error(406, "no centre number given");
                c.put("center", Store.phone(r.s("phoneNumber")));
                return msg("Centre number " + c.get("center") + " (CENTER,A) sent to " + name + "." + sent);
            case "/api/getCenterNumber":
                return msg("Centre number of " + name + ": " + (c.containsKey("center") ? c.get("center") : "not set") + ".");
            case "/api/remoteControl": {
                String pw = r.s("password") == null ? null : Store.decrypt(Store.digits(r.s("password")));
                if (pw == null || !Store.digits(pw).equals(Store.digits(Store.str(r.user.get("password"))))) {
                    return msg("Wrong password: the engine cut-off command was not sent to " + name + ".");
                }
                boolean cut = Boolean.TRUE.equals(r.b("disable"));
                c.put("oilCut", cut);
                return msg((cut ? "Engine cut-off (RELAY,1)" : "Engine restore (RELAY,0)") + " sent to " + name + "." + sent);
            }
            case "/api/getOilStatus":
                return msg("Engine of " + name + ": " + (Boolean.TRUE.equals(c.get("oilCut")) ? "cut off" : "connected") + ".");
            case "/api/vibrationAlarm":
                return set(c, "vibration", "Vibration alarm", name, sent, r, "mode");
            case "/api/movingAlarm":
                return set(c, "moving", "Displacement alarm", name, sent, r, "mode", "radius");
            case "/api/powerOffAlarm":
                return set(c, "powerOff", "Power cut alarm", name, sent, r, "mode", "time1", "time2");
            case "/api/lowBatteryAlarm":
                return set(c, "lowBattery", "Low battery alarm", name, sent, r, "mode");
            case "/api/overSpeedAlarm":
                return set(c, "overSpeed", "Over speed alarm", name, sent, r, "speed", "time", "mode");
            case "/api/getVibration":
                return status(c, "vibration", "Vibration alarm", name);
            case "/api/getDisplacement":
                return status(c, "moving", "Displacement alarm", name);
            case "/api/getPowerOff":
                return status(c, "powerOff", "Power cut alarm", name);
            case "/api/getBatteryLow":
                return status(c, "lowBattery", "Low battery alarm", name);
            case "/api/getOverSpeed":
                return status(c, "overSpeed", "Over speed alarm", name);
            case "/api/accAlarm":
            case "/api/doorAlarm": {
                String cmd = nz(r.s("command")).trim();
                if (cmd.isEmpty()) return Reply.error(406, "no command given");
                boolean acc = r.path.equals("/api/accAlarm");
                if (!cmd.contains(",")) { // ACCALM# / DOORALM#: the status query
                    return msg((acc ? "Ignition" : "Door") + " alarm of " + name + ": "
                            + (Boolean.TRUE.equals(c.get(acc ? "accAlarm" : "doorAlarm")) ? "on" : "off") + ".");
                }
                c.put(acc ? "accAlarm" : "doorAlarm", !cmd.toUpperCase().contains("OFF"));
                return msg("Command " + cmd + " (" + (acc ? "ignition" : "door") + " alarm "
                        + (cmd.toUpperCase().contains("OFF") ? "off" : "on") + ") sent to " + name + "." + sent);
            }
            case "/api/manualCommand":
            case "/api/x3Control": {
                String cmd = nz(r.s("command")).trim();
                if (cmd.isEmpty()) return Reply.error(406, "no command given");
                if (r.path.equals("/api/x3Control") && cmd.startsWith("CAR")) { // alarm notifications: CAR,ON,<mode># CAR,OFF# CAR# (status)
                    if (cmd.equals("CAR#")) {
                        return msg("Alarm notifications of " + name + ": " + c.getOrDefault("carAlarm", "off (never set)") + ".");
                    }
                    c.put("carAlarm", cmd.startsWith("CAR,ON") ? "on, mode " + cmd.replaceAll("\\D", "") : "off");
                }
                return msg("Command " + cmd + " sent to " + name + "." + sent);
            }
            case "/api/changeGmt": {
                if (Boolean.TRUE.equals(r.b("check"))) {
                    return msg("Time zone of " + name + ": " + (c.containsKey("gmt") ? c.get("gmt") : "not set") + ".");
                }
                if (r.s("gZone") == null || r.i("gHour") == null) return Reply.error(406, "time zone needs gZone and gHour");
                int min = r.i("gMinute") == null ? 0 : r.i("gMinute");
                c.put("gmt", "GMT " + r.s("gZone") + " " + r.i("gHour") + ":" + (min < 10 ? "0" : "") + min);
                return msg("Time zone " + c.get("gmt") + " (GMT," + r.s("gZone") + "," + r.i("gHour") + "," + min + ") sent to " + name + "." + sent);
            }
            default:
                return null;
        }
    }

    private static Reply msg(String text) {
        return Reply.json(Json.obj("message", text));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String sos(List<String> sos) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 3; k++) b.append(k == 0 ? "" : ", ").append(k + 1).append(") ").append(sos.get(k).isEmpty() ? "-" : sos.get(k));
        return b.toString();
    }

    /** The values of a flat JSON object in order (PhoneNumbers / DeletePhone), or of an array. */
    private static List<Object> values(String json) {
        try {
            Object v = Json.parse(json);
            if (v instanceof Map) return new ArrayList<>(((Map<String, Object>) v).values());
            if (v instanceof List) return (List<Object>) v;
        } catch (RuntimeException ignored) {
        }
        return new ArrayList<>(List.of((Object[]) json.split(",")));
    }

    private static Reply set(Map<String, Object> c, String key, String title, String name, String sent, Req r, String... fields) {
        boolean on = Boolean.TRUE.equals(r.b("active"));
        StringBuilder v = new StringBuilder(on ? "on" : "off");
        if (on) for (String f : fields) if (r.i(f) != null) v.append(", ").append(f).append(' ').append(r.i(f));
        c.put(key, v.toString());
        return msg(title + " (" + v + ") sent to " + name + "." + sent);
    }

    private static Reply status(Map<String, Object> c, String key, String title, String name) {
        return msg(title + " of " + name + ": " + (c.containsKey(key) ? c.get(key) : "off (never set)") + ".");
    }
}
