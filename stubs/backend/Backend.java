// Stand-in for the app's HTTPS backend (BuildConfig.BaseUrl, https://backend.example/api/), which
// can't be had here. It does the work in memory: accounts, log-in, forgotten passwords and each
// account's devices, seeded at start from stubs/backend/accounts.json (nothing is written back).
// JDK only; run from the repo root with the single-file launcher:
//   java stubs/backend/Backend.java [seed file]
// It listens on the loopback address, port 443, which stubs/hosts gives backend.example, with the
// key and certificate that stubs/start makes in stubs/tls/backend.p12 (password "changeit").
// Requests: form-encoded POSTs to /api/<endpoint>/ (Presenter + Constants); replies: JSON with
// status, message and, where the endpoint has them, user {username, email, phone}, devices
// (records named as Models/Devices/Device.java names them) and pages.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    static final int PAGE_SIZE = 10;

    static class Account {
        String username, password, email, phone;
        final List<Map<String, Object>> devices = new ArrayList<>();
        final Map<String, String> fcmTokens = new LinkedHashMap<>();
    }

    /** A refused request: its message goes back with status false. */
    static class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    /** Device records the backend knows, by id (from the seed); others get a fresh record. */
    static final Map<String, Map<String, Object>> known = new LinkedHashMap<>();
    static final Map<String, Account> accounts = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        seed(Path.of(args.length > 0 ? args[0] : "stubs/backend/accounts.json"));
        KeyStore keys = KeyStore.getInstance(new File("stubs/tls/backend.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("backend listening on port 443, " + accounts.size() + " account(s), "
                + known.size() + " known device(s)");
    }

    @SuppressWarnings("unchecked")
    static void seed(Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new Json(Files.readString(file)).value();
        for (Object o : (List<Object>) root.get("devices")) {
            Map<String, Object> d = (Map<String, Object>) o;
            known.put((String) d.get("device_id"), d);
        }
        for (Object o : (List<Object>) root.get("accounts")) {
            Map<String, Object> a = (Map<String, Object>) o;
            Account acc = new Account();
            acc.username = (String) a.get("username");
            acc.password = (String) a.get("password");
            acc.email = (String) a.get("email");
            acc.phone = (String) a.get("phone");
            for (Object id : (List<Object>) a.get("devices")) acc.devices.add(newRecord((String) id));
            accounts.put(acc.username, acc);
        }
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply;
        int code = 200;
        String endpoint = ex.getRequestURI().getPath().substring("/api/".length()).replaceAll("/+$", "");
        Map<String, String> p = new LinkedHashMap<>();
        try {
            form(ex.getRequestURI().getRawQuery(), p);
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (!ex.getRequestMethod().equals("POST")) {
                code = 405;
                throw new Refused("Use POST.");
            }
            synchronized (Backend.class) {
                switch (endpoint) {
                    case "createUser": reply = createUser(p); break;
                    case "login": reply = login(p); break;
                    case "forgotPassword": reply = forgotPassword(p); break;
                    case "insertDevice": reply = insertDevice(p); break;
                    case "deleteDevice": reply = deleteDevice(p); break;
                    case "setDeviceName": reply = setDeviceName(p); break;
                    case "getDevices": reply = getDevices(p); break;
                    case "setFcmDeviceToken": reply = setFcmDeviceToken(p); break;
                    default:
                        code = 404;
                        throw new Refused("Unknown endpoint " + endpoint + ".");
                }
            }
        } catch (Refused r) {
            reply = result(false, r.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            reply = result(false, "Server error: " + e);
        }
        Map<String, String> shown = new LinkedHashMap<>(p);
        shown.computeIfPresent("password", (k, v) -> "***");
        System.out.println(ex.getRequestMethod() + " /api/" + endpoint + "/ " + shown + " -> " + code + " "
                + reply.get("status") + " " + reply.get("message"));
        byte[] body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    static Map<String, Object> createUser(Map<String, String> p) throws Refused {
        String username = need(p, "username"), email = need(p, "email"), phone = need(p, "phone"),
                password = need(p, "password"), deviceId = need(p, "device_id");
        if (accounts.containsKey(username)) throw new Refused("Username already exists.");
        Account acc = new Account();
        acc.username = username;
        acc.email = email;
        acc.phone = phone;
        acc.password = password;
        acc.devices.add(newRecord(deviceId));
        accounts.put(username, acc);
        Map<String, Object> r = result(true, "Account created successfully.");
        r.put("user", user(acc));
        return r;
    }

    static Map<String, Object> login(Map<String, String> p) throws Refused {
        Account acc = account(p);
        if (!acc.password.equals(need(p, "password"))) throw new Refused("Incorrect password.");
        Map<String, Object> r = result(true, "Login successful.");
        r.put("user", user(acc));
        return r;
    }

    static Map<String, Object> forgotPassword(Map<String, String> p) throws Refused {
        String email = need(p, "email");
        for (Account acc : accounts.values()) {
            if (acc.email.equalsIgnoreCase(email)) {
                return result(true, "A password reset link has been sent to " + acc.email + ".");
            }
        }
        throw new Refused("No account is registered with this email.");
    }

    static Map<String, Object> insertDevice(Map<String, String> p) throws Refused {
        Account acc = account(p);
        String deviceId = need(p, "device_id");
        if (find(acc, deviceId) != null) throw new Refused("This device is already added to your account.");
        acc.devices.add(newRecord(deviceId));
        return result(true, "Device added successfully.");
    }

    static Map<String, Object> deleteDevice(Map<String, String> p) throws Refused {
        Account acc = account(p);
        Map<String, Object> d = owned(acc, need(p, "device_id"));
        acc.devices.remove(d);
        acc.fcmTokens.remove((String) d.get("device_id"));
        return result(true, "Device deleted successfully.");
    }

    static Map<String, Object> setDeviceName(Map<String, String> p) throws Refused {
        Account acc = account(p);
        Map<String, Object> d = owned(acc, need(p, "device_id"));
        d.put("device_name", need(p, "device_name"));
        return result(true, "Device name updated successfully.");
    }

    static Map<String, Object> getDevices(Map<String, String> p) throws Refused {
        Account acc = account(p);
        int page;
        try {
            page = Integer.parseInt(need(p, "page"));
        } catch (NumberFormatException e) {
            throw new Refused("Invalid page.");
        }
        if (page < 1) throw new Refused("Invalid page.");
        int n = acc.devices.size();
        int from = Math.min(n, (page - 1) * PAGE_SIZE), to = Math.min(n, page * PAGE_SIZE);
        Map<String, Object> r = result(true, "Devices fetched successfully.");
        r.put("devices", new ArrayList<>(acc.devices.subList(from, to)));
        r.put("pages", (n + PAGE_SIZE - 1) / PAGE_SIZE);
        return r;
    }

    static Map<String, Object> setFcmDeviceToken(Map<String, String> p) throws Refused {
        Account acc = account(p);
        Map<String, Object> d = owned(acc, need(p, "device_id"));
        acc.fcmTokens.put((String) d.get("device_id"), need(p, "fcm_device_token"));
        return result(true, "Token saved successfully.");
    }

    // ---- helpers ----

    static String need(Map<String, String> p, String key) throws Refused {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Refused("Please provide " + key + ".");
        return v.trim();
    }

    static Account account(Map<String, String> p) throws Refused {
        Account acc = accounts.get(need(p, "username"));
        if (acc == null) throw new Refused("User does not exist.");
        return acc;
    }

    static Map<String, Object> find(Account acc, String deviceId) {
        for (Map<String, Object> d : acc.devices) {
            if (((String) d.get("device_id")).equalsIgnoreCase(deviceId)) return d;
        }
        return null;
    }

    static Map<String, Object> owned(Account acc, String deviceId) throws Refused {
        Map<String, Object> d = find(acc, deviceId);
        if (d == null) throw new Refused("This device is not in your account.");
        return d;
    }

    static Map<String, Object> result(boolean status, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("message", message);
        return r;
    }

    static Map<String, Object> user(Account acc) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("username", acc.username);
        u.put("email", acc.email);
        u.put("phone", acc.phone);
        return u;
    }

    /**
     * The record an account gets for a device: a copy of the known one, or a new one. An id
     * shorter than 15 characters is an inverter (the app's rule), which gets the inverter
     * stand-in's config (pv 2, grid 1, load 1, battery 1) and an empty lastData (no values yet).
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> newRecord(String id) {
        Map<String, Object> t = known.get(id);
        if (t != null) return (Map<String, Object>) Json.copy(t);
        boolean inverter = id.length() < 15;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("device_id", id);
        d.put("device_name", inverter ? "New Inverter" : "New Geyser");
        d.put("payment_validity", LocalDate.now().plusYears(1).toString());
        d.put("device_image", "");
        d.put("unitPrice", 25.5);
        if (inverter) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("grid", "1");
            c.put("load", "1");
            c.put("pv", "2");
            c.put("battery", "1");
            c.put("inverterType", "Hybrid");
            d.put("config", c);
            d.put("lastData", new LinkedHashMap<String, Object>());
        }
        return d;
    }

    /** Just enough JSON: reads the seed file, writes the replies. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        static Object copy(Object o) {
            if (o instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>();
                ((Map<?, ?>) o).forEach((k, v) -> m.put((String) k, copy(v)));
                return m;
            }
            if (o instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object v : (List<?>) o) l.add(copy(v));
                return l;
            }
            return o;
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    quote((String) e.getKey(), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) o) {
                    b.append(sep);
                    write(v, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                quote((String) o, b);
            } else {
                b.append(o); // numbers, booleans, null
            }
        }

        static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
