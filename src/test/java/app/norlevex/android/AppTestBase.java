package app.norlevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.norlevex.core.Engine;
import app.norlevex.core.server.Http;
import app.norlevex.core.server.LocalTls;
import app.norlevex.core.util.J;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs the real App under Robolectric; the panel is reached over HTTP on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = HostWifiManager.class)
public abstract class AppTestBase {

    protected int port;
    protected String cookie = "";
    private final ExecutorService calls = Executors.newCachedThreadPool();

    protected Engine engine() { return App.engine(); }

    protected static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** The service on a free port, as MainActivity would start it. */
    protected NorlevexService startService() throws Exception {
        port = freePort();
        JSONObject s = engine().savedSettings();
        J.set(s, "network.port", port);
        J.set(s, "network.hotspotAuto", false);
        engine().save(s);
        return Robolectric.buildService(NorlevexService.class).create().get();
    }

    /** A new process: no screen shown yet, and the internet the app would reach is nobody on this machine. */
    @Before public void freshProcess() throws Exception {
        MainActivity.visible = false;
        MainActivity.quietUntil = 0;
        LocalMenuActivity.open = PanelActivity.open = CrashActivity.open = UpdatePromptActivity.open = false;
        PermissionsActivity.open = false;
        String nobody = "http://127.0.0.1:" + freePort() + "/";
        for (String p : new String[]{"norlevex.timeUrl", "norlevex.ipLocateUrl"})
            if (System.getProperty(p) == null) System.setProperty(p, nobody);
    }

    @After public void stopServers() throws Exception {
        java.lang.reflect.Field f = NorlevexService.class.getDeclaredField("http");
        f.setAccessible(true);
        Http http = (Http) f.get(null);
        if (http != null) http.stop();
        f.set(null, null);
        // a started service's delayed https page would come up during a later test
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("norlevex-tls".equals(t.getName())) t.interrupt();
        LocalTls.stop();
        calls.shutdownNow();
    }

    private final java.util.Set<String> known = new java.util.HashSet<>();

    /**
     * The media player of a device reads a file's length when it opens it; Robolectric's is told
     * here, for every file in the media folder (duration estimated at 128 kbit/s).
     */
    protected void knowMedia() {
        java.io.File[] files = new java.io.File(App.platform().dataDir(), "media").listFiles();
        if (files != null) for (java.io.File f : files) {
            if (!known.add(f.getAbsolutePath() + ":" + f.length())) continue;
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource(f.getAbsolutePath()),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo((int) Math.max(1_000, f.length() / 16), 0));
        }
    }

    /** Runs a blocking call on another thread while the main looper keeps running. */
    protected <T> T whileLooping(Callable<T> call) throws Exception {
        Future<T> f = calls.submit(call);
        while (!f.isDone()) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return f.get();
    }

    protected static class Reply {
        public int status;
        public byte[] body;
        public HttpURLConnection con;
        public JSONObject json() { return J.parse(new String(body, StandardCharsets.UTF_8)); }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** A panel request with the session cookie and the panel's header. */
    protected Reply http(String method, String path, byte[] body, String... headers) throws Exception {
        return whileLooping(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            c.setReadTimeout(60_000);
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("X-Norlevex", "1");
            for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
            }
            Reply r = new Reply();
            r.con = c;
            r.status = c.getResponseCode();
            java.io.InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? new byte[0] : in.readAllBytes();
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            return r;
        });
    }

    protected JSONObject get(String path) throws Exception { return http("GET", path, null).json(); }

    protected JSONObject post(String path, JSONObject body) throws Exception {
        return http("POST", path, body.toString().getBytes(StandardCharsets.UTF_8)).json();
    }

    /** Logs in with the default password. */
    protected JSONObject login() throws Exception {
        return post("/api/login", J.obj("password", "666666"));
    }
}
