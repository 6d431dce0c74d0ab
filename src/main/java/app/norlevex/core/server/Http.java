/*
 * Runs a small HTTP/1.1 server. start() binds the socket, and an acceptor thread hands each
 * connection to a cached thread pool. There serve() parses the request line, query, headers and
 * body into a Request, calls the Handler, and writes its Response. Each connection carries one
 * request and is then closed. Handler exceptions become JSON error responses according to their
 * type. File responses are streamed from disk and honour one byte range.
 */
package app.norlevex.core.server;

import app.norlevex.core.Store;
import app.norlevex.core.util.J;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * مخدّم HTTP/1.1 صغير للوحة التحكم وصفحة الموقع: طلب واحد لكل اتصال، وكل طلب
 * في خيط خاص. مسارا رفع الفيديو والتحديث يُسلَّم جسمهما تدفقًا دون قراءته في الذاكرة.
 */
public final class Http {

    /**
     * Returning null gives a 404. Throwing IllegalArgumentException gives a 400, SecurityException
     * a 403, and any other throwable a 500.
     */
    public interface Handler { Response handle(Request req) throws Exception; }

    /** Bodies of these paths stay on the connection for the handler to stream. */
    private static final String[] STREAMED = {"/api/upload/stream", "/api/update/upload"};
    /**
     * Caps bodies that are read into memory at 256 MiB; a larger non-streamed request gets a 413.
     */
    private static final long MAX_BODY = 256L << 20;

    public static final class Request {
        /**
         * method is upper-cased, path excludes the query string, and ip is the peer's address.
         */
        public String method = "", path = "/", ip = "";
        /**
         * Stays empty for streamed paths and for requests without a usable Content-Length.
         */
        public byte[] body = new byte[0];
        /**
         * The connection's buffered input, positioned just after the headers; for streamed paths
         * the handler reads the body from it.
         */
        public InputStream stream;
        /**
         * Content-Length as sent, or 0 when it is missing or not a number.
         */
        public long length;
        /**
         * Header names are stored lower-cased; query keys and values are URL-decoded.
         */
        private final Map<String, String> headers = new HashMap<>(), query = new HashMap<>();
        private JSONObject json;

        /**
         * Parses the body once and caches the result; an empty body gives an empty object.
         * Synchronized so concurrent callers share one parse.
         */
        public synchronized JSONObject json() {
            if (json == null) json = body.length == 0 ? new JSONObject() : J.parse(Store.str(body));
            return json;
        }

        public String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.ROOT));
            return v == null ? "" : v;
        }

        public String cookie(String name) {
            // Splits the Cookie header on ';' and compares trimmed names exactly. The first match
            // wins, and the value comes back as sent, only trimmed.
            for (String part : header("cookie").split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return "";
        }

        public String param(String name, String def) {
            String v = query.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            // A missing or non-numeric parameter returns def; surrounding spaces are trimmed
            // before parsing.
            try { return Integer.parseInt(param(name, "").trim()); }
            catch (NumberFormatException e) { return def; }
        }
    }

    public static final class Response {
        int status = 200;
        String type;
        /**
         * write() checks file before body, so a file takes precedence when both are set.
         */
        byte[] body;
        File file;
        final List<String[]> headers = new ArrayList<>();

        public static Response json(JSONObject o) {
            return bytes(o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Response error(int status, String msg) {
            Response r = json(J.obj("ok", false, "error", msg));
            r.status = status;
            return r;
        }

        public static Response bytes(byte[] b, String type) {
            Response r = new Response();
            r.body = b;
            r.type = type;
            return r;
        }

        /** Streamed from disk; Range requests get 206. */
        public static Response file(File f, String type) {
            Response r = new Response();
            r.file = f;
            r.type = type;
            return r;
        }

        /**
         * Extra headers follow the standard ones in the order they were added; duplicates such as
         * several Set-Cookie lines are kept.
         */
        public Response header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    private final int port;
    private final Handler handler;
    private final SSLContext ctx;
    /**
     * Volatile because isRunning() reads it without holding the lock.
     */
    private volatile ServerSocket socket;
    private ExecutorService pool;

    public Http(int port, Handler h) { this(port, h, null); }

    public Http(int port, Handler h, SSLContext ctx) {
        this.port = port;
        this.handler = h;
        this.ctx = ctx;
    }

    public int port() { return port; }

    public boolean isRunning() { ServerSocket s = socket; return s != null && !s.isClosed(); }

    /** Binds at once (BindException when the port is taken), then serves in the background. */
    public synchronized void start() throws IOException {
        if (isRunning()) return;
        // With an SSLContext the socket speaks TLS; without one it is plain TCP.
        ServerSocket s = ctx != null ? ctx.getServerSocketFactory().createServerSocket() : new ServerSocket();
        // Lets a restart bind the port while earlier connections linger in TIME_WAIT.
        s.setReuseAddress(true);
        // Binds on all interfaces with a backlog of 64. If binding fails, the socket is closed
        // before the exception reaches the caller.
        try { s.bind(new InetSocketAddress(port), 64); }
        catch (IOException e) { s.close(); throw e; }
        socket = s;
        // The cached pool creates daemon threads as connections arrive, so neither the pool nor
        // the acceptor keeps the JVM alive.
        final ExecutorService p = pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "norlevex-http-" + port);
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(() -> {
            // The loop uses the captured socket s rather than the field, so it ends when that
            // socket is closed.
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    p.execute(() -> serve(c));
                } catch (Throwable e) {
                    // An accept error while the socket is open is ignored and accepting continues;
                    // after stop() closes the socket, the loop ends.
                    if (s.isClosed()) break;
                }
            }
        }, "norlevex-http-accept-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closing the socket makes accept() throw and ends the acceptor; shutdown() takes no new tasks
     * but lets running requests finish.
     */
    public synchronized void stop() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        if (pool != null) pool.shutdown();
        socket = null;
    }

    private void serve(Socket c) {
        try (Socket sock = c) {
            // Any single read that waits more than 60 seconds fails and drops the connection.
            sock.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            Request req = new Request();
            req.ip = sock.getInetAddress().getHostAddress();
            String line = line(in);
            // An empty first line, or a close before any byte arrives, ends the connection with no
            // reply.
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            // Needs at least a method and a target. For example, "GET /a?x=1 HTTP/1.1" gives
            // method GET, path /a and query x=1.
            if (rl.length < 2) { write(out, "GET", null, Response.error(400, "طلب غير صالح")); return; }
            req.method = rl[0].toUpperCase(Locale.ROOT);
            String target = rl[1];
            int q = target.indexOf('?');
            req.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) for (String kv : target.substring(q + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                try {
                    // A pair without '=' maps its key to an empty value; a malformed percent
                    // escape skips only that pair.
                    req.query.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                } catch (IllegalArgumentException ignored) { }
            }
            int total = 0;
            while ((line = line(in)) != null && !line.isEmpty()) {
                // Header line lengths, without line endings, are summed, and a total over 64 KiB
                // gets a 431; line() itself rejects any single line over about 16 KiB.
                if ((total += line.length()) > 64 * 1024) { write(out, req.method, null, Response.error(431, "ترويسات طويلة")); return; }
                int colon = line.indexOf(':');
                // Lines without a colon are skipped, and a repeated header keeps its last value.
                if (colon > 0) req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // A missing header comes back as "", which fails to parse and yields 0.
            try { req.length = Long.parseLong(req.header("content-length").trim()); }
            catch (NumberFormatException e) { req.length = 0; }
            req.stream = in;
            boolean streamed = false;
            // Streamed paths leave the body unread on the connection for the handler.
            for (String s : STREAMED) streamed |= s.equals(req.path);
            if (!streamed && req.length > 0) {
                if (req.length > MAX_BODY) { write(out, req.method, null, Response.error(413, "الطلب كبير جدًا")); return; }
                // The cast cannot overflow, because MAX_BODY fits in an int.
                byte[] b = new byte[(int) req.length];
                int got = 0;
                for (int n; got < b.length && (n = in.read(b, got, b.length - got)) > 0; ) got += n;
                // A client that closes before sending every promised byte gets no reply.
                if (got < b.length) return;
                req.body = b;
            }
            Response r;
            try {
                r = handler.handle(req);
                if (r == null) r = Response.error(404, "غير موجود");
            } catch (IllegalArgumentException e) {
                r = Response.error(400, String.valueOf(e.getMessage()));
            } catch (SecurityException e) {
                r = Response.error(403, String.valueOf(e.getMessage()));
            } catch (Throwable e) {
                r = Response.error(500, e.getMessage() != null ? e.getMessage() : e.toString());
            }
            // The Range header is always passed along, but write() applies it only to file
            // responses.
            write(out, req.method, req.header("range"), r);
        } catch (Throwable ignored) {
            // the peer went away; the accept loop goes on
        }
    }

    /**
     * Reads bytes up to '\n' as ISO-8859-1 and removes every '\r'. Returns null at end of stream
     * when nothing was read, or else the unterminated last line.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) >= 0; ) {
            if (ch == '\n') return new String(b.toByteArray(), StandardCharsets.ISO_8859_1).replace("\r", "");
            if (b.size() > 16 * 1024) throw new IOException("line too long");
            b.write(ch);
        }
        return b.size() > 0 ? b.toString("ISO-8859-1") : null;
    }

    private static void write(OutputStream out, String method, String rangeHeader, Response r) throws IOException {
        // Full size of what would be sent: the file length, the body length, or 0.
        long len = r.file != null ? r.file.length() : r.body != null ? r.body.length : 0;
        long from = 0, to = len - 1;
        int status = r.status;
        String range = null;
        // Only the first range of a "bytes=" header is honoured, and only for non-empty files.
        if (r.file != null && rangeHeader != null && rangeHeader.startsWith("bytes=") && len > 0) {
            String[] ab = rangeHeader.substring(6).split(",")[0].trim().split("-", 2);
            try {
                // Handles a suffix range: "bytes=-500" on a 1000-byte file gives from 500 to 999.
                if (ab[0].isEmpty()) from = Math.max(0, len - Long.parseLong(ab[1]));
                else {
                    from = Long.parseLong(ab[0]);
                    // An end past the file is clipped, so "bytes=100-5000" on 1000 bytes gives
                    // 100-999; an open end such as "bytes=100-" runs to 999.
                    if (ab.length > 1 && !ab[1].isEmpty()) to = Math.min(to, Long.parseLong(ab[1]));
                }
                if (from > to) { status = 416; range = "*/" + len; from = 0; to = -1; } // no body
                else { status = 206; range = from + "-" + to + "/" + len; }
            } catch (NumberFormatException ignored) { from = 0; to = len - 1; }
        }
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (r.type != null && !r.type.isEmpty()) h.append("Content-Type: ").append(r.type).append("\r\n");
        if (r.file != null) h.append("Accept-Ranges: bytes\r\n");
        if (range != null) h.append("Content-Range: bytes ").append(range).append("\r\n");
        // Computed as to - from + 1 and floored at 0, so an empty body or a 416 announces a length
        // of zero.
        h.append("Content-Length: ").append(Math.max(0, to - from + 1)).append("\r\n");
        for (String[] kv : r.headers) h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
        // Each response closes the connection, matching one request per connection.
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        // A HEAD response sends the headers, with the real Content-Length, but no body.
        if (!"HEAD".equals(method)) {
            if (r.file != null) {
                try (RandomAccessFile f = new RandomAccessFile(r.file, "r")) {
                    f.seek(from);
                    byte[] buf = new byte[64 * 1024];
                    for (long left = to - from + 1; left > 0; ) {
                        int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                        // Stops early if the file is shorter than its length was when it was
                        // measured.
                        if (n < 0) break;
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            } else if (r.body != null) out.write(r.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 413: return "Payload Too Large";
            case 416: return "Range Not Satisfiable";
            case 431: return "Request Header Fields Too Large";
            // Any other code gets generic reason text: "OK" below 400 and "Error" otherwise, so
            // 500 yields "Error".
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
