/*
 * Stand-in for the servers the app reaches over the internet, for runs and tests on this machine.
 * It replaces: the cloud admin backend (Cloud: update offers, content packs, suggestions, device
 * registration / claiming / settings patches, unlink), the remote-control relay (Relay), the time
 * source (TimeNet reads the Date header) and the geo-IP service (IpLocate). Listens on 127.0.0.1.
 *
 *   java stubs/CloudStub.java <port> <dataDir>
 *
 * Everything it answers comes from <dataDir> and the requests:
 *   update.apk + update.version (+ update.notes)  the offered update (size and sha256 computed)
 *   content.json                                  the content pack {rev, items}
 *   geoip.tsv                                     "address-prefix<TAB>lat<TAB>lon<TAB>city<TAB>cc" lines
 *   claims/<code>.json                            {name, patch} claims the device showing <code>
 *   written by it: devices/<id>.json, suggestions/<id>.json
 * Admin: POST /admin/claim?code=<code>&name=<name> with a JSON patch body does what a claims file does.
 * Relay: a browser opening /r/<token>/... is served by the device polling with that token.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStub {
    final File data;
    public final int port;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, LinkedBlockingQueue<JSONObject>> waiting = new ConcurrentHashMap<>();
    final Map<String, SynchronousQueue<JSONObject>> replies = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong();
    HttpServer server;

    public CloudStub(int port, File data) { this.port = port; this.data = data; }

    public static void main(String[] a) throws Exception {
        CloudStub s = new CloudStub(Integer.parseInt(a[0]), new File(a.length > 1 ? a[1] : "stub-data"));
        s.start();
        System.out.println("stand-in server on http://127.0.0.1:" + s.port + "/ data " + s.data.getAbsolutePath());
    }

    public void start() throws Exception {
        data.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", ex -> {
            try { handle(ex); }
            catch (Exception e) { send(ex, 500, "application/json", err(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8)); }
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith("/r/")) { relayBrowser(ex, path, body); return; }
        if (path.equals("/update.apk")) {
            File apk = new File(data, "update.apk");
            if (!apk.isFile()) { send(ex, 404, "text/plain", "no update".getBytes()); return; }
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            return;
        }
        // The lookup uses the caller's socket address, and since this server binds only the
        // loopback interface, that is always a loopback address. A geo-IP service on the internet
        // sees the caller's public address instead, so testing a location needs a geoip.tsv prefix
        // that matches the loopback address.
        if (path.equals("/json/") || path.equals("/json")) { json(ex, geo(ex.getRemoteAddress().getAddress().getHostAddress())); return; }
        if (path.equals("/admin/claim")) { json(ex, claim(q.get("code"), q.getOrDefault("name", ""), body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject())); return; }
        if (!path.equals("/api.php")) { send(ex, 204, "text/plain", new byte[0]); return; } // time source: only the Date header matters
        JSONObject in = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        switch (q.getOrDefault("a", "")) {
            case "check": json(ex, check()); return;
            case "content": {
                JSONObject pack = readJson(new File(data, "content.json"));
                json(ex, new JSONObject().put("ok", true).put("rev", pack.optInt("rev")).put("items", pack.optJSONArray("items") != null ? pack.optJSONArray("items") : new JSONArray()));
                return;
            }
            case "suggest": {
                String id = in.optString("id", "").replaceAll("[^0-9a-f]", "");
                if (id.isEmpty() || in.optString("text").isEmpty() && in.optJSONArray("images") == null) { json(ex, err("اقتراح فارغ")); return; }
                write(new File(data, "suggestions/" + id + ".json"), in);
                json(ex, new JSONObject().put("ok", true));
                return;
            }
            case "register": case "sync": json(ex, device(in)); return;
            case "unlink": {
                File f = deviceFile(in.optString("id"));
                JSONObject d = readJson(f);
                if (d.optString("secret").equals(in.optString("secret"))) f.delete();
                json(ex, new JSONObject().put("ok", true));
                return;
            }
            case "relay_poll": relayPoll(ex, q.getOrDefault("token", "")); return;
            case "relay_reply": {
                SynchronousQueue<JSONObject> w = replies.remove(q.getOrDefault("token", "") + "/" + in.optString("id"));
                if (w != null) w.offer(in, 5, TimeUnit.SECONDS);
                json(ex, new JSONObject().put("ok", w != null));
                return;
            }
            default: json(ex, err("طلب غير معروف"));
        }
    }

    JSONObject check() throws Exception {
        JSONObject out = new JSONObject().put("ok", true);
        File apk = new File(data, "update.apk"), ver = new File(data, "update.version");
        if (apk.isFile() && ver.isFile()) {
            byte[] b = Files.readAllBytes(apk.toPath());
            StringBuilder sha = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sha.append(String.format("%02x", x & 0xff));
            File notes = new File(data, "update.notes");
            out.put("update", new JSONObject().put("versionName", Files.readString(ver.toPath()).trim())
                    .put("size", b.length).put("sha256", sha.toString())
                    .put("notes", notes.isFile() ? Files.readString(notes.toPath()).trim() : "")
                    .put("url", "http://127.0.0.1:" + port + "/update.apk"));
        }
        return out.put("contentRev", readJson(new File(data, "content.json")).optInt("rev", 0));
    }

    synchronized JSONObject device(JSONObject in) throws Exception {
        String id = in.optString("id", "");
        if (!id.matches("[0-9a-f]{8,64}") || in.optString("secret").isEmpty()) return err("هوية الجهاز غير صالحة");
        File f = deviceFile(id);
        JSONObject d = readJson(f);
        if (d.has("secret") && !d.optString("secret").equals(in.optString("secret")))
            return err("السر لا يطابق هذا الجهاز");
        if (!d.has("secret")) d.put("id", id).put("secret", in.optString("secret")).put("code", String.format("%06d", rnd.nextInt(1_000_000)));
        d.put("version", in.optString("version")).put("seen", System.currentTimeMillis());
        if (in.has("snapshot")) d.put("snapshot", in.optJSONObject("snapshot"));
        File claim = new File(data, "claims/" + d.optString("code") + ".json");
        if (claim.isFile()) {
            JSONObject c = readJson(claim);
            d.put("claimed", true).put("name", c.optString("name", ""));
            if (c.optJSONObject("patch") != null) d.put("patch", c.optJSONObject("patch")).put("patchRev", d.optInt("patchRev", 0) + 1);
            claim.delete();
        }
        write(f, d);
        JSONObject out = new JSONObject().put("ok", true).put("claimed", d.optBoolean("claimed")).put("name", d.optString("name", ""));
        if (!d.optBoolean("claimed")) out.put("code", d.optString("code"));
        if (d.has("patch")) out.put("patch", d.optJSONObject("patch")).put("patchRev", d.optInt("patchRev"));
        return out;
    }

    JSONObject claim(String code, String name, JSONObject patch) throws Exception {
        if (code == null || !code.matches("[0-9]{6}")) return err("رمز غير صالح");
        write(new File(data, "claims/" + code + ".json"), new JSONObject().put("name", name).put("patch", patch));
        return new JSONObject().put("ok", true);
    }

    JSONObject geo(String ip) throws Exception {
        File t = new File(data, "geoip.tsv");
        String[] best = null;
        if (t.isFile()) for (String line : Files.readAllLines(t.toPath())) {
            String[] c = line.split("\t");
            if (c.length >= 5 && ip.startsWith(c[0]) && (best == null || c[0].length() > best[0].length())) best = c;
        }
        if (best == null) return new JSONObject().put("status", "fail").put("message", "no entry for " + ip).put("query", ip);
        return new JSONObject().put("status", "success").put("lat", Double.parseDouble(best[1])).put("lon", Double.parseDouble(best[2]))
                .put("city", best[3]).put("countryCode", best[4]).put("query", ip);
    }

    void relayPoll(HttpExchange ex, String token) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject r = queue(token).poll(20, TimeUnit.SECONDS);
        for (; r != null; r = queue(token).poll()) out.put(r);
        json(ex, new JSONObject().put("ok", true).put("requests", out));
    }

    void relayBrowser(HttpExchange ex, String path, byte[] body) throws Exception {
        String rest = path.substring(3);
        int slash = rest.indexOf('/');
        String token = slash < 0 ? rest : rest.substring(0, slash);
        if (slash < 0) { ex.getResponseHeaders().set("Location", "/r/" + token + "/"); send(ex, 302, "text/plain", new byte[0]); return; }
        String raw = ex.getRequestURI().getRawPath().substring(3 + token.length());
        String query = ex.getRequestURI().getRawQuery();
        JSONObject headers = new JSONObject();
        for (String h : new String[]{"Cookie", "Content-Type", "x-norlevex", "x-token"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) headers.put(h, v);
        }
        String client = ex.getRemoteAddress().getAddress().getHostAddress() + "|" + ex.getRequestHeaders().getFirst("User-Agent");
        String id = Long.toString(ids.incrementAndGet());
        SynchronousQueue<JSONObject> w = new SynchronousQueue<>();
        replies.put(token + "/" + id, w);
        queue(token).put(new JSONObject().put("id", id).put("client", Integer.toHexString(client.hashCode()))
                .put("method", ex.getRequestMethod()).put("path", raw + (query != null ? "?" + query : ""))
                .put("headers", headers).put("body", Base64.getEncoder().encodeToString(body)));
        JSONObject reply = w.poll(60, TimeUnit.SECONDS);
        if (reply == null) {
            replies.remove(token + "/" + id);
            send(ex, 504, "text/plain; charset=utf-8", "الشاشة غير متصلة بالوسيط الآن".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject rh = reply.optJSONObject("headers");
        String type = "application/octet-stream";
        if (rh != null) for (java.util.Iterator<String> it = rh.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase("Content-Type")) type = rh.optString(k);
            else ex.getResponseHeaders().add(k, rh.optString(k));
        }
        send(ex, reply.optInt("status", 502), type, Base64.getDecoder().decode(reply.optString("body", "")));
    }

    LinkedBlockingQueue<JSONObject> queue(String token) { return waiting.computeIfAbsent(token, k -> new LinkedBlockingQueue<>()); }

    File deviceFile(String id) { return new File(data, "devices/" + id.replaceAll("[^0-9a-f]", "") + ".json"); }

    static JSONObject err(String m) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("error", m); } catch (Exception impossible) { }
        return o;
    }

    static JSONObject readJson(File f) throws Exception {
        return f.isFile() ? new JSONObject(Files.readString(f.toPath())) : new JSONObject();
    }

    static void write(File f, JSONObject o) throws Exception {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), o.toString(2));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void json(HttpExchange ex, JSONObject o) throws Exception {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        ex.close();
    }
}
