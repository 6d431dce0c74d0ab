/*
 * Checks that one screen's discovery finds a second screen running in the same process, and that a
 * push copies the chosen parts to it. The second screen gets its own data folder, engine and HTTP
 * server, plus a hand-written UDP responder on the discovery port that answers for it. The test
 * then drives the first screen's API over HTTP and checks the result by reading the second engine
 * directly. It ends by closing the responder and the second server, whatever the outcome.
 */
package app.norlevex.android;

import static org.junit.Assert.*;

import app.norlevex.core.Engine;
import app.norlevex.core.server.Api;
import app.norlevex.core.server.Discovery;
import app.norlevex.core.server.Http;
import app.norlevex.core.util.J;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Discover and push: runs in its own network namespace (src/test/netns/bin/java, the pom's
 * "other-screens" execution), where the discovery broadcast stays on this machine.
 */
public class OtherScreensTest extends AppTestBase {

    @Test public void discoverFindsASecondScreenAndPushCopiesTheChosenParts() throws Exception {
        // Fails at once with a hint when the namespace's interface is absent, instead of failing
        // later at the discovery assertions.
        assertNotNull("run through mvn test: the broadcast needs the test's network namespace",
                NetworkInterface.getByName("nv0"));
        startService();
        assertTrue(login().optBoolean("ok"));
        // a second screen: its own data folder, engine and panel server
        java.io.File other = java.nio.file.Files.createTempDirectory("screen2").toFile();
        // Only the files directory is redirected, so the second engine's data lands in the temp
        // folder. Returning itself as the application context keeps that redirect for code that
        // asks for the application context.
        android.content.ContextWrapper second = new android.content.ContextWrapper(org.robolectric.RuntimeEnvironment.getApplication()) {
            @Override public java.io.File getFilesDir() { return other; }
            @Override public android.content.Context getApplicationContext() { return this; }
        };
        Engine e2 = new Engine(new AndroidPlatform(second));
        e2.init();
        int port2 = freePort();
        Http http2 = new Http(port2, new Api(e2));
        http2.start();
        // its discovery answer (one responder runs per process, so the second screen's is these lines)
        DatagramSocket responder = new DatagramSocket(null);
        // Address reuse must be set before binding; it lets this socket take the discovery port
        // alongside any socket the service already holds there.
        responder.setReuseAddress(true);
        responder.bind(new InetSocketAddress(Discovery.PORT));
        Thread answer = new Thread(() -> {
            byte[] buf = new byte[256];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    responder.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // The prefix is 20 characters, so substring(20) is whatever the asker sent
                    // after it, echoed back as the nonce in the reply.
                    if (!msg.startsWith("NORLEVEX-DISCOVER-1 ")) continue;
                    byte[] out = J.obj("norlevex", 1, "id", e2.instanceId(), "name", "الشاشة الثانية", "port", port2,
                            "nonce", msg.substring(20)).toString().getBytes(StandardCharsets.UTF_8);
                    responder.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                }
            } catch (Exception closed) { }
        });
        // receive throws once the finally block closes the socket, which ends the loop; as a
        // daemon, the thread cannot keep the JVM alive either.
        answer.setDaemon(true);
        answer.start();
        try {
            JSONArray screens = get("/api/discover").optJSONArray("screens");
            JSONObject found = null;
            // Picks the entry whose id is the second engine's instance id; if several match, the
            // loop keeps the last one.
            for (int i = 0; i < screens.length(); i++)
                if (e2.instanceId().equals(screens.optJSONObject(i).optString("id"))) found = screens.optJSONObject(i);
            assertNotNull(screens.toString(), found);
            for (int i = 0; i < screens.length(); i++) // the screen does not list itself
                assertNotEquals(engine().instanceId(), screens.optJSONObject(i).optString("id"));

            JSONObject s = engine().savedSettings();
            J.set(s, "mosque.name", "جامع التقوى");
            engine().save(s);
            assertTrue(post("/api/ads/item", J.obj("item", J.obj("kind", "notice", "text", "تنبيه للجميع"))).optBoolean("ok"));
            // Only settings and ads are requested. The assertions below read e2 directly to prove
            // both arrived.
            JSONObject r = post("/api/push", J.obj("host", found.optString("host"), "port", found.optInt("port"),
                    "password", "666666", "parts", J.obj("settings", true, "ads", true)));
            assertTrue(r.toString(), r.optBoolean("ok"));
            assertEquals("جامع التقوى", J.str(e2.savedSettings(), "mosque.name", ""));
            assertEquals(1, e2.ads.state().optJSONArray("items").length());
            // Sent through the raw http helper so the status can be read. A wrong password must be
            // refused with 403.
            Reply wrong = http("POST", "/api/push", J.obj("host", found.optString("host"), "port", port2, "password", "nope")
                    .toString().getBytes(StandardCharsets.UTF_8));
            assertEquals(403, wrong.status);
        } finally {
            // Closing the socket ends the answer thread; stopping http2 frees the second port.
            responder.close();
            http2.stop();
        }
    }
}
