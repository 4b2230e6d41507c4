// Stand-in for the app's server, which can't be had here: a small working replacement of the member, admin,
// market, history, push-status and update endpoints, over https on 127.0.0.1:443 for BuildConfig's host.
// Its data comes from stubs/server/data.json; state changes live in memory. Run from the repository root:
//   java stubs/server/StubServer.java
// The release it offers is the signed APK that the build writes to target/downloads/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String DIR = "stubs/server/", KEY = DIR + "stub.p12", PASS = "changeit";
    static Map<String, Object> data;
    static String adminPassword;
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, long[]> remembered = new HashMap<>(); // token -> {member id, valid until}
    static final Map<String, Map<String, Object>> registrations = new HashMap<>(); // installation id -> registration
    static final SecureRandom random = new SecureRandom();

    static final class Session { final String csrf = token(); Long member; boolean admin; }

    public static void main(String[] args) throws Exception {
        if (!new File(KEY).isFile()) new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=service.example", "-ext", "SAN=dns:service.example", "-storetype", "PKCS12", "-keystore", KEY, "-storepass", PASS, "-keypass", PASS).inheritIO().start().waitFor();
        data = map(new Json(Files.readString(new File(DIR + "data.json").toPath())).value());
        adminPassword = (String) data.get("admin_password");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub server on https://127.0.0.1:443");
    }

    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(); Map<String, String> query = query(x.getRequestURI().getRawQuery());
            if (path.startsWith("/downloads/") && path.endsWith(".apk")) { download(x, path); return; }
            Object[] reply;
            synchronized (StubServer.class) {
                switch (path) {
                    case "/member-api.php": reply = member(x, query); break;
                    case "/admin-api.php": reply = admin(x, query); break;
                    case "/api.php": reply = snapshot(x); break;
                    case "/history.php": reply = history(query); break;
                    case "/push-status.php": reply = pushStatus(x); break;
                    case "/downloads/android.json": reply = release(); break;
                    default: reply = new Object[] { 404, Map.of("error", "not found") };
                }
            }
            send(x, (Integer) reply[0], reply[1]);
        } catch (Exception error) {
            error.printStackTrace();
            try { send(x, 500, Map.of("error", String.valueOf(error))); } catch (Exception ignored) {}
        }
    }

    // ---- member API ----

    static Object[] member(HttpExchange x, Map<String, String> query) throws Exception {
        Map<String, String> cookies = cookies(x); Session session = session(x, cookies); String lang = query.getOrDefault("lang", "en");
        int code = 200; boolean ok = true; String message = "";
        if (x.getRequestMethod().equals("POST")) {
            Map<String, Object> body = body(x);
            Map<String, Object> member = memberById(session.member);
            if (!session.csrf.equals(body.get("csrf"))) { code = 403; ok = false; message = text(lang, "csrf"); }
            else switch (String.valueOf(body.get("action"))) {
                case "login": {
                    Map<String, Object> found = null;
                    for (Map<String, Object> m : list("members"))
                        if (String.valueOf(m.get("email")).equalsIgnoreCase(String.valueOf(body.get("email"))) && m.get("password").equals(body.get("password"))) found = m;
                    if (found == null) { ok = false; message = text(lang, "login_failed"); break; }
                    session.member = number(found.get("id")); String token = token();
                    remembered.put(token, new long[] { session.member, System.currentTimeMillis() + 30L * 86400000L });
                    x.getResponseHeaders().add("Set-Cookie", "cxc_remember=" + token + "; Max-Age=2592000; Path=/; Secure; HttpOnly");
                    message = text(lang, "login_ok"); break;
                }
                case "logout":
                    remembered.remove(cookies.get("cxc_remember")); sessions.values().remove(session); session = new Session();
                    x.getResponseHeaders().add("Set-Cookie", "CXCSESSID=; Max-Age=0; Path=/; Secure; HttpOnly");
                    x.getResponseHeaders().add("Set-Cookie", "cxc_remember=; Max-Age=0; Path=/; Secure; HttpOnly");
                    message = text(lang, "logout_ok"); break;
                case "register_push":
                case "unregister_push": {
                    String installation = String.valueOf(body.get("installation_id"));
                    if (member == null || installation.isEmpty() || body.get("action").equals("register_push") && !(body.get("token") instanceof String)) { ok = false; message = text(lang, "invalid"); break; }
                    if (body.get("action").equals("unregister_push")) { registrations.remove(installation); break; }
                    Map<String, Object> registration = new LinkedHashMap<>();
                    registration.put("token", body.get("token")); registration.put("user_id", member.get("id")); registration.put("language", member.get("message_language"));
                    registrations.put(installation, registration); break;
                }
                default: ok = false; message = text(lang, "invalid");
            }
        }
        Map<String, Object> member = memberById(session.member), state = new LinkedHashMap<>();
        state.put("csrf", session.csrf);
        if (member == null) state.put("member", null);
        else {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : new String[] { "id", "name", "email", "tier_id", "push_opt_in", "push_available", "message_language" }) shown.put(key, member.get(key));
            state.put("member", shown);
        }
        state.put("favorites", member == null ? List.of() : member.get("favorites")); state.put("ok", ok); state.put("message", message);
        return new Object[] { code, state };
    }

    /** The session of the CXCSESSID cookie, a new one when there is none; a valid cxc_remember signs its member in again. */
    static Session session(HttpExchange x, Map<String, String> cookies) {
        Session session = sessions.get(cookies.get("CXCSESSID"));
        if (session == null) {
            String id = token(); sessions.put(id, session = new Session());
            x.getResponseHeaders().add("Set-Cookie", "CXCSESSID=" + id + "; Path=/; Secure; HttpOnly");
        }
        if (session.member == null) session.member = remembered(cookies);
        return session;
    }

    // ---- admin API ----

    static Object[] admin(HttpExchange x, Map<String, String> query) throws Exception {
        Session session = session(x, cookies(x)); String lang = query.getOrDefault("lang", "en");
        Map<String, Object> reply = new LinkedHashMap<>(); int code = 200; boolean ok = true; String message = "";
        if (x.getRequestMethod().equals("POST")) {
            Map<String, Object> body = body(x);
            String action = String.valueOf(body.get("action"));
            Map<String, Object> member = body.get("user_id") == null ? null : memberById(number(body.get("user_id")));
            if (!session.csrf.equals(body.get("csrf"))) { code = 403; ok = false; message = text(lang, "csrf"); }
            else if (action.equals("login")) {
                session.admin = adminPassword.equals(body.get("password")); ok = session.admin; message = text(lang, ok ? "login_ok" : "login_failed");
            } else if (!session.admin) { ok = false; message = text(lang, "admin_required"); }
            else switch (action) {
                case "logout": session.admin = false; message = text(lang, "logout_ok"); break;
                case "members": {
                    String search = String.valueOf(body.getOrDefault("search", "")).toLowerCase(Locale.ROOT); int offset = (int) Math.max(0, number(body.getOrDefault("offset", 0)));
                    List<Map<String, Object>> found = new ArrayList<>(), page = new ArrayList<>();
                    for (Map<String, Object> m : list("members"))
                        if (String.valueOf(m.get("name")).toLowerCase(Locale.ROOT).contains(search) || String.valueOf(m.get("email")).toLowerCase(Locale.ROOT).contains(search)) found.add(m);
                    for (Map<String, Object> m : found.subList(Math.min(offset, found.size()), Math.min(offset + 20, found.size())))
                        page.add(new LinkedHashMap<>(Map.of("id", m.get("id"), "name", m.get("name"), "email", m.get("email"), "tier_id", m.get("tier_id"))));
                    reply.put("members", page); reply.put("has_more", offset + 20 < found.size()); reply.put("next_offset", offset + 20); break;
                }
                case "edit_member": {
                    String email = String.valueOf(body.get("email")).trim(), password = String.valueOf(body.getOrDefault("new_password", ""));
                    if (member == null || !email.matches("[^@\\s]+@[^@\\s]+")) { ok = false; message = text(lang, "invalid"); break; }
                    member.put("email", email); if (!password.isEmpty()) member.put("password", password); message = text(lang, "saved"); break;
                }
                case "set_tier": {
                    long tier = number(body.get("tier_id"));
                    if (member == null || tier < 1 || tier > 4) { ok = false; message = text(lang, "invalid"); break; }
                    member.put("tier_id", tier); message = text(lang, "saved"); break;
                }
                case "change_password": {
                    String next = String.valueOf(body.get("new_password"));
                    if (!adminPassword.equals(body.get("current_password"))) { ok = false; message = text(lang, "password_wrong"); }
                    else if (!next.equals(body.get("password_confirm"))) { ok = false; message = text(lang, "password_mismatch"); }
                    else if (next.length() < 10 || !next.matches(".*\\p{L}.*") || !next.matches(".*\\d.*")) { ok = false; message = text(lang, "password_rule"); }
                    else { adminPassword = next; message = text(lang, "saved"); }
                    break;
                }
                default: ok = false; message = text(lang, "invalid");
            }
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("csrf", session.csrf); state.put("authenticated", session.admin); state.put("ok", ok); state.put("message", message); state.putAll(reply);
        return new Object[] { code, state };
    }

    // ---- market API ----

    static Object[] snapshot(HttpExchange x) {
        // The viewer is the member of the session cookie, or of a valid remember-me cookie.
        Map<String, String> cookies = cookies(x); Session session = sessions.get(cookies.get("CXCSESSID"));
        Map<String, Object> member = memberById(session != null && session.member != null ? session.member : remembered(cookies));
        long tier = member == null ? 1 : number(member.get("tier_id"));
        String demo = member == null ? "" : String.valueOf(member.getOrDefault("demo_expires_on", ""));
        // A demo whose day has passed falls back to the free tier.
        if (!demo.isEmpty() && LocalDate.parse(demo).isBefore(LocalDate.now())) { tier = 1; demo = ""; }
        Map<String, Object> rules = map(map(data.get("tiers")).get(String.valueOf(tier)));
        boolean relative = Boolean.TRUE.equals(rules.get("relative_score"));
        List<Map<String, Object>> stocks = new ArrayList<>(list("stocks")), coins = new ArrayList<>();
        stocks.sort((a, b) -> Double.compare(((Number) b.get("market_cap")).doubleValue(), ((Number) a.get("market_cap")).doubleValue()));
        for (Map<String, Object> stock : stocks.subList(0, (int) Math.min(number(rules.get("stock_limit")), stocks.size()))) {
            List<?> prices = (List<?>) stock.get("prices");
            Map<String, Object> coin = new LinkedHashMap<>();
            for (String key : new String[] { "id", "name", "symbol", "sectors", "current_price", "price_change_percentage_24h", "market_cap" }) coin.put(key, stock.get(key));
            coin.put("sparkline_in_7d", Map.of("price", prices.subList(prices.size() - 7, prices.size())));
            if (relative) coin.put("relative_score", Map.of("percentage", stock.get("relative_score")));
            coins.add(coin);
        }
        Map<String, Object> access = new LinkedHashMap<>(), root = new LinkedHashMap<>();
        access.put("market_access_version", 2); access.put("access_scope_version", 3); access.put("viewer_id", member == null ? 0 : member.get("id"));
        access.put("tier_id", tier); access.put("stock_limit", rules.get("stock_limit")); access.put("relative_score", relative);
        root.put("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()); root.put("status", data.get("status")); root.put("price_kind", data.get("price_kind"));
        root.put("universe_count", stocks.size()); root.put("demo_expires_on", demo); root.put("access", access); root.put("coins", coins);
        return new Object[] { 200, root };
    }

    static Object[] history(Map<String, String> query) {
        int days;
        try { days = Integer.parseInt(query.getOrDefault("days", "")); } catch (NumberFormatException error) { return new Object[] { 400, Map.of("error", "days") }; }
        for (Map<String, Object> stock : list("stocks")) if (stock.get("id").equals(query.get("coin"))) {
            List<?> prices = (List<?>) stock.get("prices"); List<Object> points = new ArrayList<>();
            days = Math.max(1, Math.min(days, prices.size()));
            for (int day = days - 1; day >= 0; day--) points.add(Map.of("at", LocalDate.now().minusDays(day).toString(), "price", prices.get(prices.size() - 1 - day)));
            return new Object[] { 200, Map.of("points", points) };
        }
        return new Object[] { 404, Map.of("error", "unknown entry") };
    }

    // ---- push status and updates ----

    static Object[] pushStatus(HttpExchange x) throws Exception {
        Map<String, Object> body = body(x), registration = null;
        for (Map<String, Object> r : registrations.values()) if (r.get("token").equals(body.get("token"))) registration = r;
        boolean announced = false;
        for (Map<String, Object> a : list("announcements")) announced |= a.get("id").equals(body.get("campaign_id"));
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("allowed", registration != null && announced);
        status.put("user_id", registration == null ? "" : String.valueOf(registration.get("user_id")));
        status.put("language", registration == null ? "" : registration.get("language"));
        return new Object[] { 200, status };
    }

    static Object[] release() throws Exception {
        Map<String, Object> release = new LinkedHashMap<>(map(data.get("release")));
        File file = new File("target" + release.get("file"));
        if (!file.isFile()) return new Object[] { 404, Map.of("error", "no release file") };
        byte[] bytes = Files.readAllBytes(file.toPath()); StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 255));
        release.put("bytes", bytes.length); release.put("sha256", hash.toString());
        return new Object[] { 200, release };
    }

    static void download(HttpExchange x, String path) throws Exception {
        File file = new File("target/downloads", path.substring("/downloads/".length()));
        if (!path.matches("/downloads/[A-Za-z0-9_.-]+") || !file.isFile()) { send(x, 404, Map.of("error", "not found")); return; }
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        x.sendResponseHeaders(200, file.length());
        try (var out = x.getResponseBody()) { Files.copy(file.toPath(), out); }
    }

    // ---- helpers ----

    static Map<String, Object> body(HttpExchange x) throws Exception { return map(new Json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value()); }
    /** The member of a valid remember-me cookie, or null. */
    static Long remembered(Map<String, String> cookies) { long[] remember = remembered.get(cookies.get("cxc_remember")); return remember != null && remember[1] > System.currentTimeMillis() ? remember[0] : null; }
    static String token() { byte[] bytes = new byte[18]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
    static long number(Object value) { return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim()); }
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object value) { return (Map<String, Object>) value; }
    @SuppressWarnings("unchecked") static List<Map<String, Object>> list(String key) { return (List<Map<String, Object>>) data.get(key); }
    static Map<String, Object> memberById(Long id) { if (id != null) for (Map<String, Object> m : list("members")) if (number(m.get("id")) == id) return m; return null; }
    static String text(String lang, String key) { Map<String, Object> words = map(map(data.get("messages")).getOrDefault(lang, map(data.get("messages")).get("en"))); return String.valueOf(words.get(key)); }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int at = pair.indexOf('='); if (at > 0) result.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return result;
    }

    static Map<String, String> cookies(HttpExchange x) {
        Map<String, String> result = new HashMap<>();
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String pair : header.split(";")) { int at = pair.indexOf('='); if (at > 0) result.put(pair.substring(0, at).trim(), pair.substring(at + 1).trim()); }
        return result;
    }

    static void send(HttpExchange x, int code, Object body) throws Exception {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length);
        try (var out = x.getResponseBody()) { out.write(bytes); }
    }

    /** A small JSON reader and writer: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        final String s; int i;
        Json(String text) { s = text; }
        Object value() {
            skip(); char c = s.charAt(i);
            if (c == '{') { Map<String, Object> m = new LinkedHashMap<>(); i++; skip(); if (s.charAt(i) == '}') { i++; return m; }
                do { skip(); String key = string(); skip(); expect(':'); m.put(key, value()); skip(); } while (s.charAt(i++) == ','); return m; }
            if (c == '[') { List<Object> l = new ArrayList<>(); i++; skip(); if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); skip(); } while (s.charAt(i++) == ','); return l; }
            if (c == '"') return string();
            for (String word : new String[] { "true", "false", "null" }) if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            int start = i; while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i); if (number.isEmpty()) throw new IllegalArgumentException("JSON at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }
        String string() {
            expect('"'); StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : c);
            }
            return b.toString();
        }
        void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: expected " + c + " at " + (i - 1)); }
        static String write(Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) return String.valueOf(v);
            if (v instanceof Map) { StringJoiner j = new StringJoiner(",", "{", "}"); for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue())); return j.toString(); }
            if (v instanceof List) { StringJoiner j = new StringJoiner(",", "[", "]"); for (Object o : (List<?>) v) j.add(write(o)); return j.toString(); }
            StringBuilder b = new StringBuilder("\"");
            for (char c : String.valueOf(v).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
    }
}
