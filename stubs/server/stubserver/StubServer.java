/*
 * Stand-in server (stubs/server): a small working replacement for the app's backend
 * (https://api.example/), which cannot be had. JDK only (com.sun.net.httpserver), in-memory,
 * seeded from seed.json beside this file. It answers every endpoint of api.ApiService (form POSTs,
 * UTF-8, token as a form field) in the shape the app's callers parse, computed from the request
 * and the stored state. Device commands are answered with a message and remembered (no real
 * tracker is reached); payments answer as an unpaid bank gateway whose page lives on this server.
 *
 * Start: javac -d /tmp/stubserver stubs/server/stubserver/*.java
 *        java -cp /tmp/stubserver stubserver.StubServer 8080     (run from the repo root)
 * then point the app at it with -Dapi.base.url=http://127.0.0.1:8080/
 * A request without a valid token gets 400 {"message": ...} (401 on /api/v2/userDevices).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {

    /** Endpoints that take no token (login, registration, activation by code, password recovery, app mode). */
    private static final Set<String> OPEN = Set.of("/api/login", "/api/email/login", "/api/register", "/api/email/register",
            "/api/activate", "/api/forgetPassword", "/api/email/forgetPassword", "/api/app/mode",
            "/api/reSendActivation", "/api/reSendActivationProfile");

    private final HttpServer http;
    final Store store;

    private StubServer(int port, String seed) throws IOException {
        store = new Store(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::exchange);
        store.baseUrl = url();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port, readSeed());
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080/ (with the trailing slash Retrofit needs). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** What this server "sent" by SMS or e-mail (activation codes, new passwords), oldest first. */
    public List<String> outbox() {
        synchronized (store) {
            return List.copyOf(store.outbox);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server running at " + s.url() + " (stop with Ctrl-C)");
        Thread.currentThread().join();
    }

    /** seed.json: -Dstubserver.seed, the repo-relative path, beside the class files, or on the class path. */
    private static String readSeed() throws IOException {
        String prop = System.getProperty("stubserver.seed");
        File here = null;
        try {
            here = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception ignored) {
        }
        File[] tries = {
                prop == null ? null : new File(prop),
                new File("stubs/server/stubserver/seed.json"),
                here == null ? null : new File(here, "stubserver/seed.json"),
                here == null ? null : new File(here, "../../stubs/server/stubserver/seed.json"),
        };
        for (File f : tries) {
            if (f != null && f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        throw new IOException("seed.json not found (run from the repo root or set -Dstubserver.seed)");
    }

    // ---- request / reply -----------------------------------------------------------------------

    /** One form POST: its fields and, for token endpoints, the user the token belongs to. */
    static final class Req {
        final String path;
        final Map<String, String> f;
        Map<String, Object> user;

        Req(String path, Map<String, String> f) {
            this.path = path;
            this.f = f;
        }

        String s(String k) {
            return f.get(k);
        }

        Integer i(String k) {
            String v = f.get(k);
            if (v == null || v.trim().isEmpty()) return null;
            try {
                return Integer.valueOf(Store.digits(v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        Boolean b(String k) {
            String v = f.get(k);
            return v == null ? null : Boolean.valueOf("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
        }

        int userId() {
            return Store.num(user.get("pkId"));
        }
    }

    static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(o));
        }

        static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s);
        }

        static Reply error(int code, String message) {
            return new Reply(code, "application/json; charset=utf-8", Json.write(Json.obj("message", message)));
        }

        static Reply html(String title, String text) {
            return new Reply(200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\"><title>"
                    + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Req req = new Req(path, form(raw));
            synchronized (store) {
                r = dispatch(ex.getRequestMethod(), req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = Reply.error(500, "stand-in server error: " + e);
        }
        System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.code);
        if (r.body == null || r.code == 204) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            byte[] b = r.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
        ex.close();
    }

    /** application/x-www-form-urlencoded, UTF-8; direction marks the app may add around text are dropped. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.put(k, v.replaceAll("[\u200E\u200F\u202A-\u202E\u2066-\u2069]", ""));
        }
        return m;
    }

    private Reply dispatch(String method, Req r) {
        String p = r.path;
        if (!"POST".equals(method)) {
            if (p.startsWith("/pay/")) return Billing.payPage(store, p.substring(5));
            if (p.equals("/outbox")) return Reply.text(String.join("\n", store.outbox) + "\n");
            if (p.equals("/app/latest")) return Reply.html("Xenotic " + store.app.get("version"),
                    "Stand-in update page of the local server: the package is not served here.");
            if (p.equals("/")) return Reply.text("Stand-in server for the Xenotic tracker app (stubs/server). "
                    + "POST form requests to /api/...; GET /outbox shows sent SMS/e-mail, /pay/<id> a payment.\n");
            return Reply.error(p.startsWith("/api/") ? 405 : 404, "not found: " + method + " " + p);
        }
        if (!OPEN.contains(p)) {
            r.user = store.userByToken(r.s("token"));
            if (r.user == null || !Boolean.TRUE.equals(r.user.get("active")) && !p.contains("ctivation")) {
                return Reply.error(p.equals("/api/v2/userDevices") ? 401 : 400, "invalid token, please log in again");
            }
        }
        Reply a = Accounts.handle(store, r);
        if (a == null) a = Devices.handle(store, r);
        if (a == null) a = Commands.handle(store, r);
        if (a == null) a = Support.handle(store, r);
        if (a == null) a = Billing.handle(store, r);
        return a != null ? a : Reply.error(404, "no such endpoint: " + p);
    }
}
