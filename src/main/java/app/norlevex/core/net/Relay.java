/*
 * Keeps a long-poll link to the relay server and replays each browser request it fetches against
 * the local panel server, then posts the panel's reply back. start() launches one daemon thread
 * that runs loop(). Each pass reads the settings through base(), polls with the current token, and
 * starts one thread per fetched request to run answer(), which ends with a relay_reply call. The
 * token is stored in relay.json and cached in a field guarded by the object's monitor. newLink()
 * replaces the token, so the old link stops working. The worker threads write error and
 * lastAnswer, and status() reads them.
 */
package app.norlevex.core.net;

import app.norlevex.core.Engine;
import app.norlevex.core.Store;
import app.norlevex.core.util.B64;
import app.norlevex.core.util.J;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * التحكم عن بُعد من أي مكان: ما دام cloud.remote مفعّلًا يبقى الجهاز على
 * اتصال بالوسيط في cloud.url (استطلاع HTTP طويل)، فيأخذ طلبات المتصفحات
 * الواردة إلى رابط الجهاز ويعيدها إلى لوحة التحكم على 127.0.0.1 ثم يرسل الرد.
 *
 *   GET  {cloud.url}/api.php?a=relay_poll&token=T   → {ok, requests:[{id, client, method, path, headers, body}]}
 *   POST {cloud.url}/api.php?a=relay_reply&token=T  ← {id, status, headers, body}
 * bodies are Base64; the browser's link is {cloud.url}/r/T/
 */
public final class Relay {

    /**
     * Only these request headers are copied to the panel, matched case-insensitively through
     * header(); any other header the browser sent is dropped.
     */
    private static final String[] REQUEST_HEADERS = {"Cookie", "Content-Type", "x-norlevex", "x-token"};
    /**
     * Only these panel response headers go back in the reply; a header the panel did not set is
     * left out.
     */
    private static final String[] REPLY_HEADERS = {"Content-Type", "Set-Cookie", "Content-Disposition", "Cache-Control"};

    private final Engine engine;
    /**
     * Message of the last failed poll or reply, cleared after a successful poll; volatile because
     * worker threads write it while status() reads it from other callers.
     */
    private volatile String error = "";
    /**
     * Wall-clock time of the last successful poll; status() reports online while this is under 60
     * seconds old. It is zero until the first poll, so a fresh relay starts offline.
     */
    private volatile long lastAnswer;
    /**
     * Set once by start(); a second start() call returns without creating another thread.
     */
    private Thread thread;
    /**
     * Cached link token, null until token() first loads it from relay.json.
     */
    private String token;

    public Relay(Engine engine) { this.engine = engine; }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::loop, "norlevex-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Gives an empty result when settings are missing or cloud.remote is off. An empty result
     * pauses the loop and makes status() report disabled. All trailing slashes are stripped, so a
     * URL ending in "//" loses both.
     */
    private String base() {
        JSONObject s = engine.settings();
        if (s == null || !J.b(s, "cloud.remote", false)) return "";
        String u = J.str(s, "cloud.url", "").trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** The link's token, read from the store once. */
    private synchronized String token() {
        if (token == null) {
            JSONObject st = engine.store.readJson("relay.json");
            token = st != null ? st.optString("token", "") : "";
        }
        // A stored token shorter than 16 characters is replaced by a fresh one that is written
        // back. This includes the empty token produced by a missing file or field.
        if (token.length() < 16) newToken();
        return token;
    }

    private synchronized void newToken() {
        byte[] b = new byte[18];
        new SecureRandom().nextBytes(b);
        // Swapping '+' and '/' for '-' and '_' lets the token sit in both the link's path and the
        // poll query string.
        token = B64.enc(b).replace('+', '-').replace('/', '_');
        // Writing at once makes the token survive restarts; overwriting the stored token is what
        // retires the old link.
        engine.store.writeJson("relay.json", J.obj("token", token));
    }

    /** A new link: the old one stops working. */
    public synchronized JSONObject newLink() {
        newToken();
        return status();
    }

    /**
     * Calling token() here can create and store a token if none exists yet. The error text is
     * hidden while the relay is disabled.
     */
    public JSONObject status() {
        String base = base();
        boolean on = !base.isEmpty();
        return J.obj("enabled", on, "link", on ? base + "/r/" + token() + "/" : "",
                "online", on && System.currentTimeMillis() - lastAnswer < 60_000,
                "error", on ? error : "");
    }

    private void loop() {
        while (true) {
            String base = "";
            try {
                base = base();
                // While disabled, the loop checks the settings again every 5 seconds without
                // contacting the relay.
                if (base.isEmpty()) { Thread.sleep(5_000); continue; }
                // This local copy pins the token used by this poll, so the loop below can tell
                // whether newLink() replaced it meanwhile.
                String token = token();
                // call() throws on an HTTP error or on ok:false. That lands in the catch block,
                // which backs off for 10 seconds.
                JSONObject res = call(base + "/api.php?a=relay_poll&token=" + token, null);
                lastAnswer = System.currentTimeMillis();
                error = "";
                JSONArray reqs = res.optJSONArray("requests");
                // requests to a link replaced while this poll waited get no answer
                for (int i = 0; reqs != null && token.equals(token()) && i < reqs.length(); i++) {
                    final JSONObject r = reqs.optJSONObject(i);
                    final String b = base;
                    // Each request is answered on its own daemon thread, so a slow panel does not
                    // delay the next poll. The base and token captured at poll time are passed in.
                    Thread t = new Thread(() -> answer(b, token, r), "norlevex-relay-req");
                    t.setDaemon(true);
                    t.start();
                }
            } catch (Throwable e) {
                // Any failure is recorded for status() and retried after a 10-second pause; an
                // interrupt during that pause ends the thread.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                try { Thread.sleep(10_000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /** Replays one browser request to the panel server and sends its reply back. */
    private void answer(String base, String token, JSONObject r) {
        JSONObject reply;
        try {
            // The path sent by the relay, query string included, is appended to the loopback
            // address and the panel server's port.
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + engine.httpPort
                    + r.optString("path", "/")).openConnection();
            // Redirects are not followed, so a 3xx status from the panel is returned to the
            // browser instead of being chased here.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(5_000);
            // The 120-second read timeout gives slow panel handlers more time than call()'s 40
            // seconds.
            con.setReadTimeout(120_000);
            con.setRequestMethod(r.optString("method", "GET"));
            JSONObject h = r.optJSONObject("headers");
            for (String name : REQUEST_HEADERS) {
                String v = h != null ? header(h, name) : "";
                if (!v.isEmpty()) con.setRequestProperty(name, v);
            }
            // Marks the request as relayed and carries the relay's client value, or "relay" when
            // none was sent.
            con.setRequestProperty("x-relay-client", r.optString("client", "relay"));
            byte[] body = B64.dec(r.optString("body", ""));
            // A request without a body opens no output stream, so it keeps its method without a
            // request body.
            if (body.length > 0) {
                con.setDoOutput(true);
                try (OutputStream o = con.getOutputStream()) { o.write(body); }
            }
            int code = con.getResponseCode();
            // Statuses of 400 and above are read from the error stream; if that stream is null,
            // the body is empty.
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] out = in == null ? new byte[0] : Store.readAll(in);
            JSONObject rh = new JSONObject();
            for (String name : REPLY_HEADERS) {
                String v = con.getHeaderField(name);
                if (v != null) J.put(rh, name, v);
            }
            con.disconnect();
            reply = J.obj("id", r.optString("id"), "status", code, "headers", rh, "body", B64.enc(out));
        } catch (Exception e) {
            // A failure reaching the panel is still answered with a 502 JSON error, so the browser
            // waiting on this id gets a reply.
            reply = J.obj("id", r.optString("id"), "status", 502,
                    "headers", J.obj("Content-Type", "application/json; charset=utf-8"),
                    "body", B64.enc(J.obj("ok", false, "error", String.valueOf(e.getMessage()))
                            .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        }
        // A failed reply post is only recorded in error and is not retried.
        try { call(base + "/api.php?a=relay_reply&token=" + token, reply); }
        catch (Exception e) { error = String.valueOf(e.getMessage()); }
    }

    /**
     * Returns the value of the first key that matches the name in any letter case, or empty when
     * no key matches.
     */
    private static String header(JSONObject h, String name) {
        for (String k : J.keys(h)) if (k.equalsIgnoreCase(name)) return h.optString(k, "");
        return "";
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise. Returns the parsed reply only when
     * its ok field is true; otherwise it throws with the relay's error or the HTTP code. The
     * 40-second read timeout bounds each long poll.
     */
    private static JSONObject call(String u, JSONObject body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(u).openConnection();
        con.setConnectTimeout(8_000);
        con.setReadTimeout(40_000);
        try {
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = con.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            }
            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) throw new IllegalStateException("HTTP " + code);
            JSONObject res = J.parse(Store.str(Store.readAll(in)));
            if (!res.optBoolean("ok")) throw new IllegalStateException(res.optString("error", "HTTP " + code));
            return res;
        } finally { con.disconnect(); }
    }
}
