/*
 * Tests the Http server, LocalTls certificate building and Push's host checks. Http takes one
 * handler lambda that returns a Response or throws, and the test checks each exception type
 * against the status it should map to. call only prepares a connection: when a body is given,
 * writing it sends the request, and otherwise the request goes out on the first getResponseCode.
 * text picks the error stream for codes of 400 or more, because HttpURLConnection throws from
 * getInputStream on those.
 */
package app.norlevex.core.server;

import static org.junit.Assert.*;

import app.norlevex.core.util.J;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ServerRulesTest {

    /**
     * Without a body the connection is not yet open when this returns, which is why a caller can
     * still add a Range header afterwards.
     */
    private static HttpURLConnection call(int port, String method, String path, String cookie, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        return c;
    }

    private static String text(HttpURLConnection c) throws Exception {
        java.io.InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test public void httpServesHandlersStreamsFilesAndMapsErrors() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        int port;
        // The port is found by opening and closing a socket, then handed to Http, so the server
        // binds a port known to have been free a moment before.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Http http = new Http(port, req -> {
            switch (req.path) {
                case "/echo":
                    // In the request below, q arrives as "%D8%A3+b" and must decode with "+" as a
                    // space; n=x is not a number, so intParam gives its default of 7; the cookie
                    // is picked out of "a=1; mt=tok".
                    return Http.Response.json(J.obj("method", req.method, "q", req.param("q", "-"), "n", req.intParam("n", 7),
                            "mt", req.cookie("mt"), "none", req.header("x-none"), "body", req.json().optString("a")))
                            .header("Set-Cookie", "mt=1; Path=/");
                case "/api/upload/stream": {
                    // This path is expected to receive the body as a stream of req.length bytes
                    // rather than buffered, which is why the reply checks that req.body is empty.
                    byte[] b = new byte[(int) req.length];
                    int got = 0;
                    while (got < b.length) got += req.stream.read(b, got, b.length - got);
                    return Http.Response.json(J.obj("got", new String(b, StandardCharsets.UTF_8), "body", req.body.length));
                }
                case "/file": return Http.Response.file(video, "video/mp4");
                case "/bad": throw new IllegalArgumentException("قيمة غير صالحة");
                case "/denied": throw new SecurityException("ممنوع");
                default: throw new IllegalStateException("boom");
            }
        });
        http.start();
        try {
            assertTrue(http.isRunning());
            // A second server on a taken port must fail in start with a BindException, not later.
            try { new Http(port, req -> null).start(); fail("port taken"); } catch (java.net.BindException expected) { }

            HttpURLConnection c = call(port, "POST", "/echo?q=%D8%A3+b&n=x", "a=1; mt=tok", "{\"a\":\"z\"}".getBytes());
            assertEquals(200, c.getResponseCode());
            assertEquals("mt=1; Path=/", c.getHeaderField("Set-Cookie"));
            JSONObject e = J.parse(text(c));
            assertEquals("أ b", e.optString("q"));
            assertEquals(7, e.optInt("n"));
            assertEquals("tok", e.optString("mt"));
            assertEquals("", e.optString("none"));
            assertEquals("z", e.optString("body"));

            // HEAD must report the length the GET body would have while sending no body at all.
            HttpURLConnection head = call(port, "HEAD", "/echo", null, null);
            assertEquals(200, head.getResponseCode());
            assertTrue(head.getContentLength() > 0);
            assertEquals(-1, head.getInputStream().read());

            JSONObject s = J.parse(text(call(port, "POST", "/api/upload/stream", null, "streamed".getBytes())));
            assertEquals("streamed", s.optString("got"));
            assertEquals(0, s.optInt("body"));

            HttpURLConnection r = call(port, "GET", "/file", null, null);
            // The range 2-5 is inclusive, so in the 10-byte file "0123456789" it selects four
            // bytes, "2345", with a 206 and Content-Range "bytes 2-5/10".
            r.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, r.getResponseCode());
            assertEquals("bytes 2-5/10", r.getHeaderField("Content-Range"));
            assertEquals("2345", text(r));
            assertEquals("0123456789", text(call(port, "GET", "/file", null, null)));

            // IllegalArgumentException maps to 400 with ok=false and the message in error. A body
            // that is not valid JSON also gives 400 once req.json() parses it. SecurityException
            // maps to 403, anything else to 500, and the final 200 shows that the server keeps
            // working after these.
            HttpURLConnection bad = call(port, "GET", "/bad", null, null);
            assertEquals(400, bad.getResponseCode());
            JSONObject err = J.parse(text(bad));
            assertFalse(err.optBoolean("ok", true));
            assertEquals("قيمة غير صالحة", err.optString("error"));
            assertEquals(400, call(port, "POST", "/echo", null, "{oops".getBytes()).getResponseCode());
            assertEquals(403, call(port, "GET", "/denied", null, null).getResponseCode());
            assertEquals(500, call(port, "GET", "/other", null, null).getResponseCode());
            assertEquals(200, call(port, "GET", "/echo", null, null).getResponseCode());
        } finally {
            http.stop();
        }
        assertFalse(http.isRunning());
        // the port is free again once the last connection has closed (LocalTls retries the same way)
        Http again = new Http(port, req -> null);
        // After stop the port can stay bound until the last connection has closed, so the bind is
        // retried every 100 ms and the test gives up after about twenty tries.
        for (int i = 0; !again.isRunning(); i++) {
            try { again.start(); } catch (java.net.BindException e) { if (i > 20) throw e; Thread.sleep(100); }
        }
        again.stop();
    }

    @Test public void selfSignedCertificateCoversTheGivenHosts() throws Exception {
        KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
        kg.initialize(2048);
        KeyPair pair = kg.generateKeyPair();
        // The entry that is not an IP is left out; the expected SAN list starts with the fixed
        // host name and then the IP addresses in the order given.
        byte[] der = LocalTls.selfSigned(pair, Arrays.asList("192.168.43.1", "10.0.0.7", "not-an-ip"));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        cert.verify(pair.getPublic());
        cert.checkValidity();
        // Version 3 is the X.509 version that carries extensions, which the checks below rely on.
        assertEquals(3, cert.getVersion());
        StringBuilder san = new StringBuilder();
        for (List<?> n : cert.getSubjectAlternativeNames()) san.append(n.get(1)).append(' ');
        assertEquals("norlevex.local 192.168.43.1 10.0.0.7 ", san.toString());
        // The extended key usage OID is server authentication; key usage bits 0 and 2 are digital
        // signature and key encipherment, and bit 5, certificate signing, must be off.
        assertEquals(Arrays.asList("1.3.6.1.5.5.7.3.1"), cert.getExtendedKeyUsage());
        assertTrue(cert.getKeyUsage()[0] && cert.getKeyUsage()[2] && !cert.getKeyUsage()[5]);
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.15"));
        assertEquals(-1, cert.getBasicConstraints());
        assertTrue(LocalTls.currentHosts().contains("192.168.43.1"));
        // a device's parser (Conscrypt) takes the serial only in its shortest form, whatever its random bytes
        CertificateFactory device = CertificateFactory.getInstance("X.509", new org.conscrypt.OpenSSLProvider());
        // The serial is random, so only some certificates hit an encoding edge case; building 1500
        // of them makes it very likely that such a case turns up at least once.
        for (int i = 0; i < 1500; i++)
            device.generateCertificate(new java.io.ByteArrayInputStream(LocalTls.selfSigned(pair, Arrays.asList("10.0.0.7"))));
    }

    @Test public void pushRefusesBadAndNonLocalHosts() throws Exception {
        File dir = Files.createTempDirectory("push").toFile();
        // Each host must be refused with IllegalArgumentException: an empty string, a slash, a
        // user prefix, a port suffix, and a public address. Because the first argument is null,
        // the host check has to run before anything else is used.
        for (String host : new String[]{"", "a/b", "user@10.0.0.2", "10.0.0.2:80", "8.8.8.8"}) {
            try {
                Push.run(null, dir, host, 8080, "x", new JSONObject(), new JSONObject());
                fail(host);
            } catch (IllegalArgumentException expected) { }
        }
    }
}
