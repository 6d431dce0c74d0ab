/*
 * Answers and sends local-network discovery requests over UDP on PORT. start runs one daemon
 * thread that replies to any datagram starting with ASK with JSON describing this instance,
 * echoing the text after the prefix as the nonce. query broadcasts ASK plus a fresh nonce to the
 * limited broadcast address and to every up interface's broadcast address, then gathers matching
 * replies for about 1.5 s. The echoed nonce lets query discard unrelated replies, and its own
 * instance id filters out this device. The static running flag keeps at most one responder alive.
 */
package app.norlevex.core.server;

import app.norlevex.core.Engine;
import app.norlevex.core.util.J;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * اكتشاف الأجهزة على نفس الشبكة (UDP Broadcast/إذاعة عامة).
 */
public final class Discovery {

    /**
     * Can be overridden with the system property norlevex.discoveryPort.
     */
    public static final int PORT = Integer.getInteger("norlevex.discoveryPort", 47123);
    /**
     * Requests take the form of this prefix, one separator character, then the nonce.
     */
    private static final String ASK = "NORLEVEX-DISCOVER-1";
    /**
     * running is cleared in the thread's finally block, so start can launch a new responder after
     * the previous one has died.
     */
    private static volatile boolean running;

    private Discovery() {}

    /** يبدأ خيط استجابة (Responder) يستجيب لرسائل الاكتشاف بالمعلومات العامة. */
    public static synchronized void start(final Engine engine, final int httpPort) {
        if (running) { return; }
        running = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                DatagramSocket sock = null;
                try {
                    // The socket is created unbound because reuse-address has to be set before
                    // bind.
                    sock = new DatagramSocket(null);
                    sock.setReuseAddress(true);
                    sock.setBroadcast(true);
                    sock.bind(new InetSocketAddress(PORT));
                    // Datagrams longer than 256 bytes are truncated, which also cuts a long nonce.
                    byte[] buf = new byte[256];
                    while (running) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        sock.receive(p);
                        String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
                        if (!msg.startsWith(ASK)) { continue; }
                        // أضف الرمز العشوائي للطلب إن وُجد
                        String nonce = msg.length() > ASK.length() + 1 ? msg.substring(ASK.length() + 1) : "";
                        JSONObject resp = J.obj("norlevex", 1,
                                "id", engine.instanceId(),
                                "name", J.str(engine.savedSettings(), "mosque.name", ""),
                                "port", httpPort,
                                "version", engine.pf.appVersion(),
                                "model", engine.pf.deviceInfo().optString("model", ""),
                                "nonce", nonce);
                        byte[] out = resp.toString().getBytes("UTF-8");
                        // Replies go unicast to the sender's address and port, which is where
                        // query is listening.
                        sock.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                    }
                } catch (Throwable e) {
                    // Any error, including a failed bind, ends the thread after logging.
                    engine.pf.log("discovery listener stopped: " + e);
                } finally {
                    running = false;
                    if (sock != null) { sock.close(); }
                }
            }
        }, "norlevex-discovery");
        t.setDaemon(true);
        t.start();
    }

    /**
     * يبحث عن أجهزة أخرى (مهلة ~1.5ث) ويُرجع تعريفاتها (بدون nonce).
     * يحجب الخيط المستدعي طوال المهلة.
     */
    public static JSONArray query(Engine engine) {
        Map<String, JSONObject> found = new java.util.LinkedHashMap<String, JSONObject>();
        DatagramSocket sock = null;
        try {
            // An ephemeral local port is used, and responders reply to it directly.
            sock = new DatagramSocket();
            sock.setBroadcast(true);
            // The 300 ms receive timeout lets the loop re-check the deadline and the resend
            // schedule.
            sock.setSoTimeout(300);
            String nonce = Long.toHexString(System.nanoTime());
            byte[] req = (ASK + " " + nonce).getBytes("UTF-8");

            // مجموعة بثّ: العمومي + بثّ كل واجهة شبكة نشطة
            java.util.Set<InetAddress> targets = new java.util.LinkedHashSet<InetAddress>();
            // Using a set avoids sending twice when an interface broadcast equals the global
            // address.
            targets.add(InetAddress.getByName("255.255.255.255"));
            try {
                Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
                while (nis != null && nis.hasMoreElements()) {
                    NetworkInterface ni = nis.nextElement();
                    if (!ni.isUp()) { continue; }
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (ia.getBroadcast() != null) { targets.add(ia.getBroadcast()); }
                    }
                }
            } catch (Exception ignore) { /* نبقى على العمومي */ }

            // Requests go out at about 0, 400 and 800 ms, and listening continues until 1500 ms.
            long deadline = System.currentTimeMillis() + 1500;
            long nextSend = 0; int sends = 0;
            byte[] buf = new byte[1024];
            while (System.currentTimeMillis() < deadline) {
                if (sends < 3 && System.currentTimeMillis() >= nextSend) {   // إعادة إرسال 3 مرات (UDP قد يُفقد)
                    for (InetAddress ba : targets) {
                        try { sock.send(new DatagramPacket(req, req.length, ba, PORT)); } catch (Exception ignore) {}
                    }
                    sends++; nextSend = System.currentTimeMillis() + 400;
                }
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String s = new String(p.getData(), 0, p.getLength(), "UTF-8");
                    JSONObject j = J.parse(s);
                    // optInt yields 0 for a missing field, so replies without a "norlevex" field
                    // are skipped.
                    if (j.optInt("norlevex") != 1 || !nonce.equals(j.optString("nonce"))) { continue; }
                    if (engine.instanceId().equals(j.optString("id"))) { continue; } // تجاهل نفسك
                    String host = p.getAddress().getHostAddress();
                    J.put(j, "host", host);
                    J.put(j, "url", "http://" + host + ":" + j.optInt("port"));
                    j.remove("nonce");
                    // Keying by id@host keeps replies from one device seen at different addresses
                    // as separate entries until the id pass below.
                    found.put(j.optString("id") + "@" + host, j);
                } catch (SocketTimeoutException ste) {
                    // إعادة محاولة حتى نهاية المهلة
                }
            }
        } catch (Throwable e) {
            // Replies collected before the failure are still returned.
            engine.pf.log("discovery query failed: " + e);
        } finally {
            if (sock != null) { sock.close(); }
        }
        // تخلّص من التكرار حسب الهوية
        Map<String, JSONObject> uniq = new java.util.LinkedHashMap<String, JSONObject>();
        // The first reply per id wins, so a device seen on two addresses keeps the host of its
        // earliest reply.
        for (JSONObject j : found.values()) { if (!uniq.containsKey(j.optString("id"))) { uniq.put(j.optString("id"), j); } }
        JSONArray arr = new JSONArray();
        for (JSONObject j : uniq.values()) { arr.put(j); }
        return arr;
    }
}
