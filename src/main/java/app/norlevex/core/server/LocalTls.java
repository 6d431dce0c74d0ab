/*
 * Serves the location page over https using a certificate it signs itself, which names the local
 * screen and its current IPv4 addresses. ensure gathers the hosts and gets an SSLContext from
 * context, which reuses or rebuilds the PKCS12 store in the engine's store directory. It then
 * starts an Http server on the shifted port, and that server's handler, page, returns only the
 * page and its fonts. selfSigned builds the certificate by hand from small DER helpers. The server
 * and the host set it covers are static state shared by ensure and stop, both synchronized on the
 * class.
 */
package app.norlevex.core.server;

import app.norlevex.core.Engine;
import app.norlevex.core.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * مخدّم صفحة الموقع عبر {@code https} بشهادة ذاتية التوقيع تغطي عناوين الشاشة المحلية.
 */
public final class LocalTls {
    private LocalTls() {}
    /**
     * Fixed distance between the main port and the https port; portFor adds it, so a main port of
     * 8080 gives 8443.
     */
    private static final int PORT_OFFSET = 363;

    // منفذ صفحة https المقابل لمنفذ المخدّم الأساسي
    public static int portFor(int port) { return port + PORT_OFFSET; }

    /**
     * The running https server, or null before the first ensure and after stop; ensure replaces it
     * whenever it must rebuild.
     */
    private static Http server;
    /**
     * Hosts the current certificate names, including any merged in from the saved list by context;
     * ensure checks new host sets against it.
     */
    private static Set<String> covered = new LinkedHashSet<String>();

    /**
     * يشغّل مخدّم https للصفحة، أو يعيد منفذه إن كان يعمل وشهادته تغطي العناوين الحالية.
     * يعيد 0 عند الفشل.
     */
    public static synchronized int ensure(final Engine engine, int port, final String must) {
        // must, when given, is added so the certificate names it even if no interface reports that
        // address.
        Set<String> hosts = currentHosts();
        if(must != null && must.length() > 0) hosts.add(must);

        // A running server whose certificate already lists every host is kept, so repeated calls
        // do no key work.
        if(server != null && server.isRunning() && covered.containsAll(hosts))
            return server.port();
        try {
            // The context is built before the old server stops, so a failure here leaves the
            // running server in place; context may also add previously saved hosts into this set.
            SSLContext ctx = context(engine.store.dir(), hosts);
            // The old server has to release the shifted port before the new one binds to it.
            if(server != null) server.stop();
            port = portFor(port);
            Http.Handler h = new Http.Handler() {
                @Override public Http.Response handle(Http.Request req) throws Exception {
                    return page(engine, req);
                }
            };
            // يعيد المحاولة حتى 15 مرة إن كان المنفذ مشغولًا
            BindException held = null;
            // Up to 15 tries 200 ms apart, about three seconds in all; an interrupt ends the
            // waiting and the last BindException is then thrown.
            for(int i = 0; i < 15; i++) {
                try { server = new Http(port, h, ctx); server.start(); held = null; break; }
                catch(BindException e) { held = e; if(!sleep(200)) break; }
            }
            if(held != null) throw held;
            // Recorded only after a successful start, so after a failure the fast-path check still
            // compares against the older set.
            covered = hosts;
            engine.httpsPort = port;
            engine.pf.log("location page (https) on " + port + " for " + hosts);
            return port;
        } catch(Throwable ex) {
            // Any failure, from key generation to an unfreed port, is logged and reported as port
            // 0, with engine.httpsPort cleared to match.
            engine.pf.log("https location page unavailable: " + ex);
            engine.httpsPort = 0;
            return 0;
        }
    }

    /**
     * The next ensure after this starts a new server but can still reuse the saved key store.
     */
    public static synchronized void stop() {
        if(server != null) server.stop();
        server = null;
    }

    /**
     * Returns false when interrupted, which tells the bind loop to stop retrying.
     */
    private static boolean sleep(long ms) {
        try { Thread.sleep(ms); return true; } catch(InterruptedException e) { return false; }
    }

    // يقدّم صفحة الموقع وخطوطها فقط، وكل مسار آخر 404
    private static Http.Response page(Engine engine, Http.Request req) throws Exception {
        String path = req.path;
        // no-store makes browsers refetch the page each time, and no-referrer stops requests made
        // from it from sending a Referer header.
        if("/".equals(path) || "/locate".equals(path))
            return asset(engine, "web/locate.html", "text/html; charset=utf-8")
                .header("Cache-Control", "no-store")
                .header("Referrer-Policy", "no-referrer");
        // Font paths must sit under /fonts/, end in .ttf and hold no '..'; substring(1) drops the
        // leading slash, so /fonts/a.ttf is looked up as asset fonts/a.ttf.
        if(path.startsWith("/fonts/") && path.endsWith(".ttf") && !path.contains(".."))
            return asset(engine, path.substring(1), "font/ttf");
        return Http.Response.error(404, "غير موجود");
    }

    private static Http.Response asset(Engine engine, String name, String type) throws Exception {
        InputStream in = engine.pf.openAsset(name);
        try { return Http.Response.bytes(Store.readAll(in), type); }
        finally { in.close(); }
    }

    /**
     * Returns addresses in insertion order: two fixed addresses first, then the IPv4 addresses of
     * each interface that is up.
     */
    static Set<String> currentHosts() {
        Set<String> out = new LinkedHashSet<String>();
        out.add("192.168.43.1");
        out.add("192.168.49.1");

        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while(ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                // If isUp itself throws, the interface is treated as up and its addresses are
                // still read.
                try { if(!nif.isUp()) continue; } catch(Exception ex) { }
                Enumeration<InetAddress> en = nif.getInetAddresses();
                while(en.hasMoreElements()) {
                    InetAddress a = en.nextElement();
                    if(a instanceof Inet4Address) out.add(a.getHostAddress());
                }
            }
        } catch(Throwable ex) { }
        return out;
    }

    // يحمّل المفتاح والشهادة المحفوظين، أو ينشئ جديدين إن قاربت الشهادة على الانتهاء
    // أو لم تغطِّ العناوين الحالية (وحينها تُضم العناوين القديمة إلى الجديدة)
    private static SSLContext context(File dir, Set<String> hosts) throws Exception {
        // The store, its password as text, and the hosts the certificate names one per line; reuse
        // is tried only when all three exist.
        File store = new File(dir, "tls.p12");
        File passFile = new File(dir, "tls.pass");
        File hostsFile = new File(dir, "tls.hosts");

        KeyStore ks = null;
        char[] pass = null;
        if(store.exists() && passFile.exists() && hostsFile.exists()) {
            try {
                pass = Store.str(Store.readAll(passFile)).trim().toCharArray();
                List<String> seen = new ArrayList<String>();
                for(String line : Store.str(Store.readAll(hostsFile)).split("\n"))
                    if(line.trim().length() > 0) seen.add(line.trim());

                ks = KeyStore.getInstance("PKCS12");
                FileInputStream fin = new FileInputStream(store);
                try { ks.load(fin, pass); } finally { fin.close(); }

                X509Certificate old = (X509Certificate)ks.getCertificate("norlevex");
                // Reuse needs more than 30 days left on the stored certificate; with 10 days left
                // it is rebuilt.
                boolean fresh = old != null && old.getNotAfter().getTime() -
                    System.currentTimeMillis() > 30L * 24 * 3600 * 1000;
                // The saved list must contain every current host; an address not seen before
                // forces a new certificate.
                boolean sameNet = seen.containsAll(hosts);
                // Merging the old hosts into the caller's set keeps earlier addresses in the new
                // certificate, and ensure then stores this same set as covered. Any read or parse
                // error also falls through to regeneration.
                if(!fresh || !sameNet) { hosts.addAll(seen); ks = null; }
            } catch(Exception ex) { ks = null; }
        }

        if(ks == null) {
            // The store password is 18 random bytes written in base 36; later runs read it back
            // from the password file.
            byte[] rnd = new byte[18];
            new SecureRandom().nextBytes(rnd);
            pass = new BigInteger(1, rnd).toString(36).toCharArray();
            KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
            kg.initialize(2048);
            KeyPair pair = kg.generateKeyPair();

            // The hand-built DER is parsed by CertificateFactory to get a Certificate the key
            // store accepts.
            byte[] der = selfSigned(pair, hosts);
            Certificate cert = CertificateFactory.getInstance("X.509")
               .generateCertificate(new ByteArrayInputStream(der));

            ks = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store before the single entry is set.
            ks.load(null, null);
            ks.setKeyEntry("norlevex", pair.getPrivate(), pass,
                new Certificate[]{ cert });
            // The next run reuses these files only if all three are present and the store loads
            // with the saved password.
            FileOutputStream fout = new FileOutputStream(store);
            try { ks.store(fout, pass); } finally { fout.close(); }
            write(passFile, new String(pass));
            StringBuilder sb = new StringBuilder();
            for(String h : hosts) sb.append(h).append('\n');
            write(hostsFile, sb.toString());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // pass is either the one read from file or the newly made one, matching whichever store ks
        // holds.
        kmf.init(ks, pass);

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    private static void write(File f, String s) throws Exception {
        FileOutputStream o = new FileOutputStream(f);
        try { o.write(s.getBytes("UTF-8")); } finally { o.close(); }
    }

    // يعيد بايتات عنوان IPv4 النقطي، أو null إن لم يكن صالحًا
    private static byte[] ipv4(String s) {
        // A part that is not a number or lies outside 0 to 255, or a name such as norlevex.local,
        // returns null and is left out of the certificate.
        String[] p = s.split("\\.");
        if(p.length != 4) return null;
        byte[] b = new byte[4];
        for(int i = 0; i < 4; i++) {
            try { int x = Integer.parseInt(p[i]); if(x < 0 || x > 255) return null; b[i] = (byte)x; }
            catch(NumberFormatException ex) { return null; }
        }
        return b;
    }

    // يبني شهادة X.509 ذاتية التوقيع بترميز DER، أسماؤها البديلة norlevex.local وعناوين IPv4 المعطاة
    static byte[] selfSigned(KeyPair pair, Collection<String> hosts) throws Exception {
        // AlgorithmIdentifier for SHA-256 with RSA with a NULL parameter (05 00), used both inside
        // the signed part and beside the signature.
        byte[] alg = SEQ(oid("1.2.840.113549.1.1.11"), new byte[]{5, 0});
        // The same name is both issuer and subject, which is what makes the certificate
        // self-signed.
        byte[] dn = dn();

        Date now = new Date();
        long hour = 3600L * 1000;
        // Valid from one day before now until 800 days after; context renews it once 30 days or
        // fewer remain.
        byte[] validity = SEQ(time(new Date(now.getTime() - 24 * hour)),
            time(new Date(now.getTime() + 800L * 24 * hour)));

        ByteArrayOutputStream gs = new ByteArrayOutputStream();
        // Subject alternative names: tag 0x82 is a dNSName and 0x87 an iPAddress holding the raw
        // four bytes.
        gs.write(TLV(0x82, "norlevex.local".getBytes("US-ASCII")));

        for(String h : hosts) {
            byte[] ip = ipv4(h);
            if(ip != null) gs.write(TLV(0x87, ip));
        }

        // Extensions: subject alternative names, extended key usage limited to server
        // authentication, critical key usage (01 01 FF is BOOLEAN TRUE) whose BIT STRING 03 02 05
        // A0 sets digitalSignature and keyEncipherment, and basic constraints as an empty
        // SEQUENCE, meaning not a CA.
        byte[] exts = SEQ(
            SEQ(oid("2.5.29.17"), TLV(4, SEQ(gs.toByteArray()))),
            SEQ(oid("2.5.29.37"), TLV(4, SEQ(oid("1.3.6.1.5.5.7.3.1")))),
            SEQ(oid("2.5.29.15"), new byte[]{1, 1, (byte)0xFF}, TLV(4, new byte[]{3, 2, 5, (byte)0xA0})),
            SEQ(oid("2.5.29.19"), TLV(4, SEQ()))
        );

        byte[] serial = new byte[16];
        new SecureRandom().nextBytes(serial);
        // For example, a first byte of 0xC3 becomes 0x43 and 0x05 becomes 0x45, so the first byte
        // always lies between 0x40 and 0x7F.
        serial[0] = (byte)(serial[0] & 0x7F | 0x40); // موجب، وبلا صفر في أوله: DER يريد أقصر ترميز

        // TBSCertificate in X.509 order: explicit [0] version 2 (v3), serial, algorithm, issuer,
        // validity, subject, the key's SubjectPublicKeyInfo from getEncoded, and explicit [3]
        // extensions.
        byte[] tbs = SEQ(TLV(0xA0, TLV(2, new byte[]{2})), TLV(2, serial), alg,
            dn, validity, dn, pair.getPublic().getEncoded(), TLV(0xA3, exts));

        Signature sgn = Signature.getInstance("SHA256withRSA");
        sgn.initSign(pair.getPrivate());
        sgn.update(tbs);
        // The signature covers exactly the tbs bytes, so tbs must be final before signing.
        byte[] sig = sgn.sign();

        // BIT STRING: بايت أول صفري لعدد البتات غير المستعملة
        byte[] psig = new byte[sig.length + 1];
        System.arraycopy(sig, 0, psig, 1, sig.length);

        // Certificate: the signed part, the algorithm again, then the signature as a BIT STRING.
        return SEQ(tbs, alg, TLV(0x03, psig));
    }

    // الاسم المميّز للشهادة (CN)، يُستعمل مُصدِرًا وموضوعًا
    private static byte[] dn() throws Exception {
        byte[] a = TLV(0x0C, "Norlevex local screen".getBytes("UTF-8"));
        return SEQ(SET(SEQ(oid("2.5.4.3"), a)));
    }

    // UTCTime
    private static byte[] time(Date d) throws Exception {
        // Two-digit-year UTCTime in UTC; Locale.US keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return TLV(0x17, f.format(d).getBytes("US-ASCII"));
    }

    // OBJECT IDENTIFIER من الصيغة النقطية
    private static byte[] oid(String dotted) throws Exception {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The first two arcs share one byte as first*40+second, so 2.5 gives 85.
        o.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for(int i = 2; i < parts.length; i++) {
            long v = Long.parseLong(parts[i]);
            byte[] b = new byte[10];
            int n = 0;
            // Later arcs are split into 7-bit groups, lowest first, then written highest first
            // with 0x80 set on all but the last group, so 113549 gives 86 F7 0D.
            do { b[n++] = (byte)(v & 0x7F); v >>= 7; } while(v > 0);
            for(int j = n - 1; j >= 0; j--) o.write(j > 0 ? b[j] | 0x80 : b[j]);
        }
        return TLV(0x06, o.toByteArray());
    }

    private static byte[] SEQ(byte[]... parts) throws Exception { return TLV(0x30, cat(parts)); }
    private static byte[] SET(byte[]... parts) throws Exception { return TLV(0x31, cat(parts)); }

    private static byte[] cat(byte[]... parts) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for(byte[] p : parts) o.write(p);
        return o.toByteArray();
    }

    // ترميز DER: الوسم ثم الطول ثم القيمة
    private static byte[] TLV(int tag, byte[] value) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int len = value.length;
        // Short form below 128; longer values use 0x81, 0x82 or 0x83 followed by that many length
        // bytes, so 300 bytes gives 82 01 2C.
        if(len < 0x80) o.write(len);
        else if(len < 0x100) { o.write(0x81); o.write(len); }
        else if(len < 0x10000) { o.write(0x82); o.write(len >> 8); o.write(len & 0xFF); }
        else { o.write(0x83); o.write(len >> 16); o.write((len >> 8) & 0xFF); o.write(len & 0xFF); }
        o.write(value);
        return o.toByteArray();
    }
}
