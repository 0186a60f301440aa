/*
 * Stand-in server (stubs/server): account endpoints of the local replacement backend: login by
 * phone or e-mail (GtcTracker wire format), logout, registration and activation, password
 * recovery, profile edit, language, app mode and the update check. Codes and SMS/e-mails go to the
 * server's outbox (GET /outbox) instead of a phone.
 */
package stubserver;

import java.util.Map;
import java.util.Random;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Accounts {

    private static final Random RANDOM = new Random();

    static Reply handle(Store st, Req r) {
        switch (r.path) {
            case "/api/login": {
                // username = encrypt(phone); password = encode(encrypt(encode(pw)))
                String user = Store.decrypt(Store.digits(str(r.s("phone"))));
                return login(st, user == null ? null : st.userByPhone(user), r.s("password"));
            }
            case "/api/email/login": {
                String user = Store.decrypt(Store.digits(str(r.s("email"))));
                return login(st, user == null ? null : st.userByEmail(user), r.s("password"));
            }
            case "/api/logout":
                st.tokens.remove(r.s("token"));
                return Reply.text("OK");
            case "/api/register":
                return register(st, r, Store.phone(r.s("phone")), null);
            case "/api/email/register":
                return register(st, r, null, str(r.s("email")).trim().toLowerCase());
            case "/api/activate": // the activation code travels in the phone field, no token
                for (Map<String, Object> u : st.users) {
                    if (!Boolean.TRUE.equals(u.get("active")) && code(u, r.s("phone"))) return activate(st, u);
                }
                return Reply.error(404, "activation code not valid");
            case "/api/activation":
            case "/api/email/activation":
                if (Boolean.TRUE.equals(r.user.get("active"))) return Reply.error(406, "account is already active");
                return code(r.user, r.s("activationCode")) ? activate(st, r.user) : Reply.error(406, "activation code not valid");
            case "/api/reSendActivation": {
                // The sign-up page in e-mail mode sends the address in the same field.
                Map<String, Object> u = st.userByPhone(r.s("phone"));
                if (u == null) u = st.userByEmail(r.s("phone"));
                if (u == null) return Reply.error(404, "phone number not registered");
                if (Boolean.TRUE.equals(u.get("active"))) return Reply.error(406, "account is already active");
                st.send(r.s("phone").contains("@") ? r.s("phone") : Store.phone(r.s("phone")),
                        "Your activation code is " + newCode(u, "activationCode"));
                return Reply.json(Json.obj("message", "activation code sent"));
            }
            case "/api/reSendActivationProfile": {
                Map<String, Object> u = st.userByPhone(r.s("oldPhone"));
                if (u == null) return Reply.error(404, "phone number not registered");
                String to = Store.phone(r.s("newPhone"));
                if (to.length() < 10) return Reply.error(406, "new phone number not valid");
                if (st.userByPhone(to) != null && st.userByPhone(to) != u) return Reply.error(406, "phone number already in use");
                u.put("pendingPhone", to);
                st.send(to, "Your code to confirm this phone number is " + newCode(u, "phoneCode"));
                return Reply.json(Json.obj("message", "activation code sent"));
            }
            case "/api/forgetPassword":
            case "/api/email/forgetPassword": {
                boolean byPhone = r.path.equals("/api/forgetPassword");
                Map<String, Object> u = byPhone ? st.userByPhone(r.s("phone")) : st.userByEmail(r.s("email"));
                if (u == null) return Reply.error(404, byPhone ? "phone number not available" : "email not available");
                String pw = String.valueOf(100000 + RANDOM.nextInt(900000));
                u.put("password", pw);
                st.send(byPhone ? Store.phone(r.s("phone")) : r.s("email"), "Your new password is " + pw);
                return Reply.json(Json.obj("message", "a new password was sent"));
            }
            case "/api/editUser":
                return editUser(st, r);
            case "/api/changeLang":
                if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
                r.user.put("lang", str(r.s("lang")));
                return Reply.json(Json.obj("message", "language changed to " + r.s("lang"), "lang", r.s("lang")));
            case "/api/app/mode": {
                String mode = older(str(r.s("app_version")), Store.str(st.app.get("minVersion"))) ? "update" : "normal";
                return Reply.json(Json.obj("mode", mode, "os_type", r.s("os_type"), "app_version", r.s("app_version"),
                        "currentVersion", st.app.get("version"), "currentVersionCode", st.app.get("versionCode")));
            }
            case "/api/update": {
                int current = Store.num(st.app.get("versionCode"));
                Integer sent = r.i("currentVersionCode");
                String url = st.baseUrl + "app/latest";
                if (sent != null && sent < current) {
                    return Reply.json(Json.obj("status", "100", "force", sent < Store.num(st.app.get("forceBelowCode")),
                            "url", url, "whatsNew", st.app.get("whatsNew"), "version", st.app.get("version")));
                }
                // Up to date: no force value, so a silent check shows nothing.
                return Reply.json(Json.obj("status", "200", "url", url, "whatsNew", "", "version", st.app.get("version")));
            }
            default:
                return null;
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static Reply login(Store st, Map<String, Object> u, String password) {
        if (u == null) return Reply.error(404, "user not found");
        String pw = password == null ? null : Store.decrypt(Store.digits(password));
        if (pw == null || !Store.digits(pw).equals(Store.digits(Store.str(u.get("password"))))) {
            return Reply.error(401, "wrong username or password");
        }
        if (!Boolean.TRUE.equals(u.get("active"))) return Reply.error(403, "account not activated");
        return Reply.json(st.loginBody(u));
    }

    private static Reply register(Store st, Req r, String phone, String email) {
        if (phone != null && phone.length() < 10) return Reply.error(406, "phone number not valid");
        if (email != null && !email.contains("@")) return Reply.error(406, "email not valid");
        if (str(r.s("password")).length() < 6) return Reply.error(406, "password must have at least 6 characters");
        if (phone != null && st.userByPhone(phone) != null || email != null && st.userByEmail(email) != null) {
            return Reply.error(406, "already registered");
        }
        Map<String, Object> u = Json.obj("pkId", st.newId(), "firstName", str(r.s("firstName")), "lastName", str(r.s("lastName")),
                "phone", phone != null ? phone : "", "email", email != null ? email : str(r.s("email")),
                "password", Store.digits(r.s("password")), "lang", r.s("lang") == null ? "fa" : r.s("lang"), "active", false,
                "playBackMonthCount", 3, "playBackMaxWeek", 1);
        st.users.add(u);
        st.send(phone != null ? phone : email, "Your activation code is " + newCode(u, "activationCode"));
        return Reply.json(Json.obj("message", "activation code sent", "token", st.newToken(u), "userId", u.get("pkId")));
    }

    private static boolean code(Map<String, Object> u, String code) {
        return code != null && !code.isEmpty() && Store.digits(code.trim()).equals(u.get("activationCode"));
    }

    private static String newCode(Map<String, Object> u, String key) {
        String c = String.valueOf(10000 + RANDOM.nextInt(90000));
        u.put(key, c);
        return c;
    }

    private static Reply activate(Store st, Map<String, Object> u) {
        u.put("active", true);
        u.remove("activationCode");
        return Reply.json(st.loginBody(u));
    }

    private static Reply editUser(Store st, Req r) {
        Map<String, Object> u = r.user;
        if (r.i("userId") == null || r.i("userId") != r.userId()) return Reply.error(403, "not your account");
        String email = str(r.s("email")).trim().toLowerCase();
        String phone = Store.phone(r.s("phone"));
        String pw = str(r.s("password"));
        if (!pw.isEmpty() && pw.length() < 6) return Reply.error(406, "password must have at least 6 characters");
        if (!email.isEmpty() && st.userByEmail(email) != null && st.userByEmail(email) != u) return Reply.error(406, "email already in use");
        if (!phone.isEmpty() && !phone.equals(Store.phone(Store.str(u.get("phone"))))) {
            if (st.userByPhone(phone) != null) return Reply.error(406, "phone number already in use");
            String code = str(r.s("activeCode"));
            if (code.isEmpty()) {
                u.put("pendingPhone", phone);
                st.send(phone, "Your code to confirm this phone number is " + newCode(u, "phoneCode"));
                return Reply.error(202, "a code was sent to the new phone number; send it to change the number");
            }
            if (!phone.equals(u.get("pendingPhone")) || !Store.digits(code).equals(u.get("phoneCode"))) {
                return Reply.error(406, "activation code not valid");
            }
            u.put("phone", phone);
            u.remove("phoneCode");
            u.remove("pendingPhone");
        }
        if (r.s("firstName") != null) u.put("firstName", r.s("firstName"));
        if (r.s("lastName") != null) u.put("lastName", r.s("lastName"));
        if (!email.isEmpty()) u.put("email", email);
        if (!pw.isEmpty()) u.put("password", Store.digits(pw));
        return Reply.text("OK");
    }

    /** Dotted versions compared part by part: older("1.9.2", "2.0.0") is true. */
    private static boolean older(String v, String than) {
        String[] a = Store.digits(v).split("\\."), b = than.split("\\.");
        for (int k = 0; k < Math.max(a.length, b.length); k++) {
            int x = k < a.length ? a[k].replaceAll("[^0-9]", "").isEmpty() ? 0 : Integer.parseInt(a[k].replaceAll("[^0-9]", "")) : 0;
            int y = k < b.length ? Integer.parseInt(b[k]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }
}
