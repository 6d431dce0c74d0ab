/*
 * Exercises TimeNet and IpLocate against throwaway local HTTP servers, which the tests point them
 * at through the norlevex.timeUrl and norlevex.ipLocateUrl system properties. serve answers every
 * connection with a fixed status line, headers and body after a chosen delay. nobody gives a URL
 * whose port was just closed, so the connection is refused. close runs after each test: it clears
 * both properties and closes the last server, so one test's URL never reaches the next.
 */
package app.norlevex.core.net;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class NetRulesTest {

    /**
     * Only the most recently started server is kept here, because serve overwrites it; a test that
     * starts a second server closes the first one itself.
     */
    private ServerSocket server;

    @After public void close() throws Exception {
        System.clearProperty("norlevex.timeUrl");
        System.clearProperty("norlevex.ipLocateUrl");
        if (server != null) server.close();
    }

    /** Answers every connection with the given status and headers after a delay. */
    private String serve(long delayMs, String statusAndHeaders, String body) throws Exception {
        // Port 0 lets the OS choose a free port. The loop below watches the local ss, so closing
        // the server makes accept throw, the catch swallows it, and the loop then ends.
        ServerSocket ss = server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    // Reads one chunk only to consume the request before answering; its content is
                    // never checked.
                    s.getInputStream().read(new byte[4096]);
                    Thread.sleep(delayMs);
                    OutputStream o = s.getOutputStream();
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length and Connection: close are appended so the client can tell
                    // where the body ends.
                    o.write((statusAndHeaders + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    o.write(b);
                } catch (Exception ignored) { }
            }
        });
        // A daemon thread blocked in accept does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    private static String nobody() throws Exception {
        // Binding and then closing yields a port that nothing is listening on, so the fetch gets a
        // refused connection rather than a timeout.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        return "http://127.0.0.1:" + gone.getLocalPort() + "/";
    }

    @Test public void timeNetAddsHalfTheRoundTripAndGivesZeroWithoutServer() throws Exception {
        long date = 1_893_456_000_000L; // Tue, 01 Jan 2030 00:00:00 GMT
        System.setProperty("norlevex.timeUrl", serve(600, "HTTP/1.1 204 No Content\r\nDate: Tue, 01 Jan 2030 00:00:00 GMT", ""));
        long t = TimeNet.fetch();
        // The server sleeps 600 ms before replying, so the round trip is at least that long. Half
        // of it puts the result at least 300 ms past the Date header, and the 2 s ceiling leaves
        // room for a slow machine.
        assertTrue(String.valueOf(t - date), t - date >= 300 && t - date < 2_000);
        System.setProperty("norlevex.timeUrl", nobody());
        long none = TimeNet.fetch();
        assertTrue(String.valueOf(none), none <= 0);
    }

    @Test public void ipLocateReadsTheAnswerAndReportsFailures() throws Exception {
        System.setProperty("norlevex.ipLocateUrl", serve(0, "HTTP/1.1 200 OK\r\nContent-Type: application/json",
                "{\"status\":\"success\",\"lat\":24.7,\"lon\":46.6,\"city\":\"Riyadh\",\"countryCode\":\"SA\"}"));
        JSONObject ok = IpLocate.locate();
        assertTrue(ok.optBoolean("ok"));
        assertEquals(24.7, ok.optDouble("lat"), 1e-9);
        // Closed here because the next serve call replaces the field, and close would otherwise
        // reach only the second server.
        server.close();
        System.setProperty("norlevex.ipLocateUrl", serve(0, "HTTP/1.1 200 OK", "{\"status\":\"fail\",\"message\":\"private range\"}"));
        JSONObject fail = IpLocate.locate();
        assertFalse(fail.optBoolean("ok"));
        // A reply with status "fail" must come back as ok=false with the service's message kept in
        // error.
        assertTrue(fail.optString("error").contains("private range"));
        System.setProperty("norlevex.ipLocateUrl", nobody());
        JSONObject down = IpLocate.locate();
        assertFalse(down.optBoolean("ok"));
        assertFalse(down.optString("error").isEmpty());
    }
}
