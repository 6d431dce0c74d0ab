/*
 * Copies chosen data to another screen by calling its HTTP API in a fixed order: it checks the
 * host, logs in to get a session cookie, streams each referenced video, asks for the import to be
 * applied, then reads the remote version. open attaches the login cookie to every later request.
 * payload holds the data and parts selects sections, and only the ads section leads to file
 * uploads.
 */
package app.norlevex.core.server;

import app.norlevex.core.Store;
import app.norlevex.core.util.J;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * نسخ البيانات المختارة إلى شاشة أخرى على الشبكة المحلية: تسجيل الدخول، ثم رفع ملفات
 * الفيديو تدفقًا، ثم طلب تطبيق الاستيراد.
 */
final class Push {
    private Push() {}

    static JSONObject run(Api api, File dataDir, String host, int port, String password,
                          JSONObject parts, JSONObject payload) throws Exception {
        // Only letters, digits, dots and hyphens, so the host cannot add a port, path or user part
        // to the base URL.
        if(!host.matches("[A-Za-z0-9.-]+"))
            throw new IllegalArgumentException("عنوان الشاشة غير صالح");
        if(!isLocal(host))
            throw new IllegalArgumentException("النسخ متاح فقط إلى شاشة على الشبكة المحلية");

        String base = "http://" + host + ":" + port;
        HttpURLConnection login = open(base + "/api/login", "POST", null);
        send(login, Store.bytes(J.obj("password", password).toString()), "application/json");
        int code = login.getResponseCode();
        // 401 and 403 mean a wrong password or a temporarily locked login; other non-200 codes are
        // reported with their number.
        if(code == 403 || code == 401)
            throw new SecurityException("كلمة مرور الشاشة الأخرى غير صحيحة أو أن الدخول مقفل مؤقتًا");
        if(code != 200)
            throw new IllegalStateException("تعذر الاتصال بالشاشة الأخرى (" + code + ")");
        String cookie = "";
        String set = login.getHeaderField("Set-Cookie");
        // Keeps the part before the first ';', so "sid=abc; Path=/" becomes "sid=abc"; with no
        // Set-Cookie, later calls carry no cookie.
        if(set != null) { cookie = set.split(";")[0]; }
        read(login);

        // تُرفع ملفات الفيديو قبل تطبيق الاستيراد
        int copied = 0;
        // Videos are uploaded only when parts.ads is true or absent, taken from payload.ads.items.
        if(parts.optBoolean("ads", true)) {
            JSONObject sound = payload.optJSONObject("ads");
            JSONArray items = sound == null ? null : sound.optJSONArray("items");
            for(int i = 0; items != null && i < items.length(); i++) {
                String video = items.optJSONObject(i).optString("video", "");
                if(video.length() == 0) continue;
                File src = new File(dataDir, video);
                // Missing files and paths that resolve outside dataDir are skipped, not treated as
                // errors.
                if(!src.exists() || !within(dataDir, src)) continue;

                HttpURLConnection up = open(base + "/api/upload/stream?kind=video&id=" + video +
                    "&name=" + video, "POST", cookie);
                up.setDoOutput(true);
                // The file goes out in 64 KiB chunks under a length fixed to its size, without
                // being buffered whole.
                up.setFixedLengthStreamingMode(src.length());
                up.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream o = up.getOutputStream();
                InputStream in = new FileInputStream(src);
                try { byte[] b = new byte[65536]; int r; while((r = in.read(b)) > 0) o.write(b, 0, r); }
                finally { in.close(); o.close(); }
                // The first failed upload stops the copy before apply, with the other side's reply
                // in the message.
                if(up.getResponseCode() != 200)
                    throw new IllegalStateException("تعذر نقل الفيديو: " + Store.str(read(up)));
                read(up);
                copied++;
            }
        }

        HttpURLConnection applyCall = open(base + "/api/import/apply", "POST", cookie);
        send(applyCall, Store.bytes(J.obj("data", payload, "parts", parts).toString()),
            "application/json");
        int applyCode = applyCall.getResponseCode();
        byte[] out = read(applyCall);
        if(applyCode != 200) {
            JSONObject err = null;
            // A JSON body supplies its error field as the message; otherwise the generic refusal
            // is used.
            try { err = J.parse(Store.str(out)); } catch(IllegalArgumentException notJson) { }
            throw new IllegalStateException(err != null ? err.optString("error", "رفضت الشاشة الأخرى الاستيراد") : "رفضت الشاشة الأخرى الاستيراد");
        }

        // إصدار الشاشة الأخرى اختياري، والفشل في جلبه لا يُفشل النسخ
        String remoteVersion = "";
        try {
            JSONObject diag = J.parse(Store.str(read(open(base + "/api/diag", "GET", cookie))));
            remoteVersion = diag != null ? diag.optString("version", "") : "";
        } catch(Exception ignore) { }

        return J.obj("ok", true, "host", host, "videos", copied,
            "remoteVersion", remoteVersion);
    }

    /**
     * هل العنوان محلي (شبكة خاصة أو ربط محلي أو loopback).
     */
    static boolean isLocal(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLinkLocalAddress() ||
                address.isLoopbackAddress();
        } catch(Exception ex) { return false; }
    }

    private static boolean within(File base, File f) throws Exception {
        String b = base.getCanonicalPath();
        if(!b.endsWith(File.separator)) b += File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    private static HttpURLConnection open(String url, String method, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(120000);
        c.setRequestProperty("X-Norlevex", "1");
        if(cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    private static void send(HttpURLConnection c, byte[] body, String mime) throws Exception {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", mime);
        c.setFixedLengthStreamingMode(body.length);
        OutputStream o = c.getOutputStream();
        try { o.write(body); } finally { o.close(); }
    }

    private static byte[] read(HttpURLConnection c) {
        try {
            // Codes of 400 and above read the error stream; a null stream or any exception yields
            // an empty array, never null.
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if(in == null) return new byte[0];
            try { return Store.readAll(in); } finally { in.close(); }
        } catch(Exception ex) { return new byte[0]; }
    }
}
