package app.norlevex.core.net;

import app.norlevex.core.Engine;
import app.norlevex.core.model.Phase;
import app.norlevex.core.util.J;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud service client:
 *   updates    : version check per edition → download → SHA-256 verify
 *                 → APK handed to the platform installer through pf.control().
 *   content    : library content-pack {rev,items[]} downloaded when rev changes → loadCloud().
 *   remote mgmt: device registration, linking, settings patch merge (blocked keys are never touched).
 *   suggestions: saved to an outbox on the device first, then delivered.
 *   periodic   : full check at most every 6h, management every 15 min when enabled.
 * Manual check ("📡 تحقق الآن") = full check, not rate-limited.
 */
public final class Cloud {

    private static final long MIN = 60_000L;
    private static final String[] BLOCKED = {"network", "cloud", "admin", "auth"};

    private final Engine engine;
    private volatile boolean busy;
    private long lastRunNano;        // last FULL cycle (content + updates + management)
    private long lastManageNano;     // last management attempt
    private long startNano = System.nanoTime();
    private volatile String progress = "";
    /** Install pipeline state (download → hash-verify → installer prompt), surfaced to the UI. */
    private volatile String stage = "", stageMsg = "";
    private volatile int percent = -1;          // -1 = indeterminate, 0..100
    private volatile boolean installWanted;     // user asked to install; picked up on release()
    // Cloud state file — device identity/secret, linking, patch revision, cached update offer,
    // outgoing suggestion state; kept apart from the settings.
    private JSONObject state = new JSONObject();

    public Cloud(Engine engine) { this.engine = engine; }

    public synchronized void load() {
        state = engine.store.readJson("cloud.json");
        if (state == null) state = new JSONObject();
        dropIfInstalled();
        JSONObject pack = engine.store.readJson("cloud-content.json");
        if (pack != null) engine.lib.loadCloud(pack.optJSONArray("items"));
    }

    private synchronized void save() {
        try { engine.store.writeJson("cloud.json", state); } catch (Exception ignored) {}
    }

    private String url() {
        // Trim only TRAILING slashes, so the scheme separator stays intact.
        String u = J.str(engine.settings(), "cloud.url", "").trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    // ===================================================================== auto cycle

    public void tick(long nowMs, Phase phase, boolean powerSaving) {
        String base = url();
        if (base.isEmpty()) return;
        long nano = System.nanoTime();
        boolean settings = J.b(engine.settings(), "cloud.manage", false);
        boolean full = lastRunNano == 0
                ? nano - startNano > 120_000_000_000L
                : nano - lastRunNano > 6L * 3600_000_000_000L;        // 6h
        boolean manage = settings && (lastManageNano == 0
                || nano - lastManageNano > 15L * 60_000_000_000L); // 15 min
        if ((full || manage) && acquire()) {
            if (full) lastRunNano = nano;
            lastManageNano = nano;
            spawn(() -> { try { runOnce(full); } finally { release(); } });
        }
        promptIfDue(nowMs, phase, powerSaving);
        // Deferred suggestions (saved while offline) flush on their own rhythm.
        if (!sending && (lastOutboxNano == 0 || nano - lastOutboxNano > 15L * 60_000_000_000L)
                && outboxFiles().length > 0) {
            lastOutboxNano = nano;
            spawn(this::sendOutbox);
        }
    }

    // ===================================================================== suggestions
    // A suggestion is written to an outbox folder on the device FIRST, so it is not lost to the
    // network, a crash or a restart. The answer says "sent" only when the backend acknowledged
    // it; otherwise it says "saved on this screen, still pending delivery".

    private final Object outLock = new Object();
    private volatile boolean sending;
    private volatile long lastOutboxNano;

    private File outbox() { return new File(engine.store.dir(), "outbox"); }

    private File[] outboxFiles() {
        File[] kids = outbox().listFiles(f -> f.getName().startsWith("sug_")
                && f.getName().endsWith(".json"));
        if (kids == null) return new File[0];
        Arrays.sort(kids);   // filenames carry the save time → first-in, first-out
        return kids;
    }

    /**
     * Save a TV-composed suggestion and try to deliver it right away, waiting a bounded time
     * for the delivery to finish.
     */
    public JSONObject suggest(JSONObject req) {
        String text = req.optString("text", "").trim();
        JSONArray images = req.optJSONArray("images");
        int nimg = images == null ? 0 : images.length();
        if (text.length() < 3 && nimg == 0)
            return J.obj("ok", false, "error", "اكتب الاقتراح أولًا");
        if (nimg > 4)
            return J.obj("ok", false, "error", "أربع صور على الأكثر");
        String base = url();
        if (base.isEmpty())
            return J.obj("ok", false, "error", "عنوان لوحة الإدارة غير مضبوط (لوحة الإدارة والتحديثات)");
        String kind = req.optString("kind", "idea");
        if (!kind.matches("idea|theme|problem|other")) kind = "other";

        byte[] rnd = new byte[10];
        new SecureRandom().nextBytes(rnd);
        String id = hex(rnd);

        JSONObject app = engine.pf.control("appInfo", new JSONObject());
        JSONObject item = J.obj(
                "id", id,
                "kind", kind,
                "text", text.length() > 4000 ? text.substring(0, 4000) : text,
                "name", cut(req.optString("name"), 80),
                "contact", cut(req.optString("contact"), 120),
                "images", images != null ? images : new JSONArray(),
                "version", engine.pf.appVersion(),
                "edition", app != null ? app.optString("edition", "standard") : "standard",
                "model", app != null ? app.optString("model", "") : "",
                "at", engine.now());
        if (req.optBoolean("withMosque", true)) {
            J.put(item, "mosque", cut(J.str(engine.settings(), "mosque.name", ""), 120));
            J.put(item, "city", cut(J.str(engine.settings(), "location.name", ""), 80));
            J.put(item, "cc", J.str(engine.settings(), "location.cc", ""));
        }

        // 1) Commit to the screen before anything else: write a temp file, then rename it.
        try {
            File dir = outbox();
            dir.mkdirs();
            File tmp = new File(dir, "sug_" + engine.now() + "_" + id + ".tmp");
            OutputStream os = new FileOutputStream(tmp);
            try { os.write(item.toString().getBytes("UTF-8")); } finally { os.close(); }
            if (!tmp.renameTo(new File(dir, "sug_" + engine.now() + "_" + id + ".json")))
                throw new IllegalStateException("rename");
        } catch (Exception e) {
            return J.obj("ok", false, "error", "تعذر حفظ الاقتراح على الشاشة: " + e.getMessage());
        }

        // 2) Deliver now on a separate thread and wait for it a bounded time.
        Thread t = new Thread(this::sendOutbox, "norlevex-suggest");
        t.setDaemon(true);
        t.start();
        // sendOutbox may already be running from the periodic tick, so watch for THIS item
        // leaving the outbox rather than relying on this thread's own pass.
        long until = System.currentTimeMillis() + 15_000;
        try {
            t.join(15_000);
            while (sending && hasOutbox(id) && System.currentTimeMillis() < until) Thread.sleep(100);
        } catch (InterruptedException ignored) {}

        boolean delivered = !hasOutbox(id);
        String err = state.optString("suggestError", "");
        if (delivered && err.isEmpty())
            return J.obj("ok", true, "sent", true, "message",
                    "أُرسل اقتراحك إلى إدارة محراب. شكرًا لك!");
        if (!hasOutbox(id))
            return J.obj("ok", false, "error", err.isEmpty() ? "تعذر الإرسال" : err);
        return J.obj("ok", true, "sent", false, "message",
                "حُفظ الاقتراح على الشاشة، وسيُرسل تلقائيًا حين يتوفر الإنترنت للشاشة.");
    }

    /** Is THIS suggestion still waiting in the outbox? */
    private boolean hasOutbox(String id) {
        for (File f : outboxFiles()) if (f.getName().endsWith("_" + id + ".json")) return true;
        return false;
    }

    private static String readFile(File f) throws Exception {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } finally { in.close(); }
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** One pass over the outbox. Single-flight: a suggestion is never double-sent. */
    private void sendOutbox() {
        synchronized (outLock) { if (sending) return; sending = true; }
        try {
            String base = url();
            if (base.isEmpty()) return;
            for (File f : outboxFiles()) {
                JSONObject item;
                try { item = new JSONObject(readFile(f)); }
                catch (Exception bad) { f.delete(); continue; }   // corrupt → nothing to deliver
                JSONObject res;
                try { res = postJson(base + "/api.php?a=suggest", item); }
                catch (Throwable network) {
                    // Offline / server away: keep it, remember why, try again next cycle.
                    set("suggestError", "تعذر الاتصال بلوحة الإدارة: "
                            + (network.getMessage() != null ? network.getMessage()
                                   : network.getClass().getSimpleName()));
                    return;
                }
                if (res.optBoolean("ok")) {
                    f.delete();
                    set("suggestError", "");
                    set("suggestSent", state.optInt("suggestSent", 0) + 1);
                    set("suggestLast", engine.now());
                    engine.pf.log("cloud: suggestion " + item.optString("id") + " sent");
                } else {
                    // A definitive server answer: the item is rejected and leaves the outbox,
                    // except for the limit/full answers, which are retried later.
                    String e = res.optString("error", "رُفض الاقتراح");
                    set("suggestError", e);
                    if (e.contains("الحد") || e.contains("ممتلئ")) return;  // retry later
                    f.delete();
                }
            }
        } finally { sending = false; lastOutboxNano = System.nanoTime(); }
    }

    /** Manual "📡 تحقق الآن" in system settings. */
    public JSONObject checkNow() {
        if (!acquire()) return status();
        try { runOnce(true); } finally { lastRunNano = System.nanoTime(); release(); }
        return status();
    }

    private synchronized boolean acquire() {
        if (busy) return false;
        busy = true;
        return true;
    }
    private void release() {
        synchronized (this) {
            if (!installWanted) {
                busy = false;
                return;
            }
        }
        // An install was requested while the lock was held: run it, keeping the lock.
        spawn(() -> { try { installNow(); } finally { release(); } });
    }
    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "norlevex-cloud");
        t.setDaemon(true);
        t.start();
    }

    /** "ask" unless the user explicitly chose automatic updates. */
    private String mode() {
        return "auto".equals(J.str(engine.settings(), "cloud.updateMode", "ask")) ? "auto" : "ask";
    }

    // ===================================================================== the cycle

    private void runOnce(boolean force) {
        String base = url();
        if (base.isEmpty()) return;
        try {
            if (force) checkUpdatesAndContent(base);
            if (J.b(engine.settings(), "cloud.manage", false)) manage(base);
            // Reached only when the steps above succeeded.
            set("error", "");
        } catch (Throwable e) {
            set("error", "تعذر الاتصال بلوحة الإدارة: " + (e.getMessage() != null
                    ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            set("lastCheck", engine.now());
            progress = "";
        }
    }

    private void checkUpdatesAndContent(String base) throws Exception {
        JSONObject app = engine.pf.control("appInfo", new JSONObject());

        // versionName/edition from the platform. The statistics parameters (id/cc/type/android/
        // sdk/model) are appended only while "cloud.stats" is on.
        String version = app != null ? app.optString("versionName", engine.pf.appVersion())
                : engine.pf.appVersion();
        String edition = app != null ? app.optString("edition", "standard") : "standard";
        StringBuilder chk = new StringBuilder(base + "/api.php?a=check"
                + "&edition=" + edition + "&v=" + enc(version));
        if (J.b(engine.settings(), "cloud.stats", true) && app != null) {
            chk.append("&id=").append(statsId()).append("&cc=").append(enc(J.str(engine.settings(), "location.cc", "")))
               .append("&type=").append(enc(app.optString("type")))
               .append("&android=").append(enc(app.optString("android")))
               .append("&sdk=").append(app.optInt("sdk"))
               .append("&model=").append(enc(app.optString("model")));
        }
        JSONObject check = getJson(chk.toString());
        if (!check.optBoolean("ok"))
            throw new IllegalStateException(check.optString("error", "رد غير صالح"));

        JSONObject upd = check.optJSONObject("update");
        File file = updateFile();
        if (upd == null) {
            JSONObject offered = obj("update");
            if (offered != null && offered.optBoolean("cloud")) {
                remove("update");
                if (offered.optBoolean("ready")) file.delete();
            }
            // A skipVersion mark is deliberately NOT cleared here.
        } else if (compareVersions(upd.optString("versionName", "0"), engine.pf.appVersion()) <= 0) {
            // Nothing newer on the server — but the installed binary may have overtaken a cached
            // older offer: drop it.
            dropIfInstalled();
        } else if (J.b(engine.settings(), "cloud.updates", true)) {
            String newVer = upd.optString("versionName");
            JSONObject cur = obj("update");
            boolean ready = cur != null && newVer.equals(cur.optString("versionName"))
                    && upd.optString("sha256").equals(cur.optString("sha256"));
            if (!ready) {
                if (cur != null && cur.optBoolean("ready")) file.delete();   // outdated APK
                cur = J.obj("cloud", true, "ready", false,
                        "versionName", newVer, "notes", upd.optString("notes", ""),
                        "size", upd.optLong("size", 0), "sha256", upd.optString("sha256"),
                        "url", upd.optString("url"), "at", engine.now(),
                        "promptedAt", 0L);
                // A version the user skipped stays skipped.
                if (newVer.equals(state.optString("skipVersion")))
                    J.put(cur, "skipped", true);
            } else {
                J.put(cur, "url", upd.optString("url"));      // refresh download mirror
                J.put(cur, "notes", upd.optString("notes", ""));
                if (cur.optBoolean("ready") && !file.isFile()) J.put(cur, "ready", false);
            }
            set("update", cur);
            // Download in the background only in "auto" mode; "ask" waits for
            // downloadAndInstall().
            if (!cur.optBoolean("ready") && !cur.optBoolean("skipped")
                    && "auto".equals(mode())) download(cur, file);
        }

        int rev = check.optInt("contentRev", 0);
        if (J.b(engine.settings(), "cloud.content", true) && rev != state.optInt("contentRev", -1)) {
            JSONObject pack = getJson(base + "/api.php?a=content");
            if (pack.optBoolean("ok")) {
                JSONArray items = pack.optJSONArray("items");
                engine.store.writeJson("cloud-content.json",
                        J.obj("rev", pack.optInt("rev"), "items", items != null ? items : new JSONArray()));
                engine.lib.loadCloud(items);
                set("contentRev", pack.optInt("rev"));
                set("contentCount", items != null ? items.length() : 0);
                engine.pf.log("cloud: content pack rev " + pack.optInt("rev")
                        + " (" + (items != null ? items.length() : 0) + " items)");
            }
        }
    }

    /** Download with streaming SHA-256; only a hash match becomes "ready". */
    private void download(JSONObject upd, File file) throws Exception {
        String version = upd.optString("versionName");
        long size = upd.optLong("size", 0);
        file.getParentFile().mkdirs();
        File part = new File(file.getParentFile(), "cloud.part");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long got = 0;
        HttpURLConnection con = open(upd.optString("url"));
        con.setReadTimeout(30000);
        try {
            if (con.getResponseCode() != 200)
                throw new IllegalStateException("تنزيل التحديث: HTTP " + con.getResponseCode());
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    got += n;
                    if (size > 0) {
                        percent = (int) (got * 100 / size);
                        progress = "تنزيل التحديث " + version + ": " + percent + "%";
                    }
                    if (got > 200L << 20) throw new IllegalStateException("ملف التحديث كبير على غير العادة");
                }
            } finally { out.close(); }
        } finally { con.disconnect(); }

        String actual = hex(digest.digest());
        if (!actual.equalsIgnoreCase(upd.optString("sha256")) || (size > 0 && got != size)) {
            part.delete();
            throw new IllegalStateException("ملف التحديث وصل ناقصًا أو مختلفًا (البصمة لا تطابق) — سيُعاد التنزيل لاحقًا");
        }
        file.delete();
        if (!part.renameTo(file)) throw new IllegalStateException("تعذر حفظ ملف التحديث");

        // APK validity checked through the platform.
        JSONObject info = engine.pf.control("apkInfo", J.obj("path", file.getAbsolutePath()));
        if (info != null && info.has("error")) {
            file.delete();
            throw new IllegalStateException(info.optString("error"));
        }
        JSONObject cur = obj("update");
        set("update", J.obj("cloud", true, "ready", true,
                "versionName", version, "notes", upd.optString("notes", ""),
                "size", got, "sha256", actual, "url", upd.optString("url"),
                "at", engine.now(),
                "promptedAt", cur != null && version.equals(cur.optString("versionName"))
                        ? cur.optLong("promptedAt", 0) : 0L));
        engine.pf.log("cloud: update " + version + " downloaded and verified");
    }

    // ===================================================================== field telemetry

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /** Stable anonymous install identity: a random id generated once and kept in the state. */
    private synchronized String statsId() {
        String id = state.optString("statsId");
        if (id.length() < 16) {
            byte[] rnd = new byte[16];
            new SecureRandom().nextBytes(rnd);
            id = hex(rnd);
            set("statsId", id);
        }
        return id;
    }

    /** The staged APK inside the store directory. */
    private File updateFile() {
        return new File(new File(engine.store.dir(), "update"), "norlevex-update.apk");
    }

    // ===================================================================== versions

    /**
     * Numeric dot-version comparison: 1.12 > 1.9, 1.8.1 > 1.8, pre/build suffixes ignored.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("[^0-9.].*$", "").split("\\.");
        String[] y = b.replaceAll("[^0-9.].*$", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int nx = i < x.length && x[i].length() > 0 ? Integer.parseInt(x[i]) : 0;
            int ny = i < y.length && y[i].length() > 0 ? Integer.parseInt(y[i]) : 0;
            if (nx != ny) return nx < ny ? -1 : 1;
        }
        return 0;
    }

    /**
     * Forget any cached offer the installed binary has already reached. Runs from load(),
     * tick and status().
     */
    private synchronized boolean dropIfInstalled() {
        JSONObject upd = state.optJSONObject("update");
        if (upd == null) return false;
        String offered = upd.optString("versionName", "");
        boolean covered;
        try { covered = offered.isEmpty() || compareVersions(offered, engine.pf.appVersion()) <= 0; }
        catch (RuntimeException bad) { covered = true; }   // unparsable offer ≠ a reason to nag
        if (!covered) return false;
        state.remove("update");
        save();
        updateFile().delete();
        stage = ""; stageMsg = "";
        engine.pf.log("cloud: version " + offered + " is installed — update offer removed");
        return true;
    }

    // ===================================================================== act / skip

    /**
     * When to put the "update available" decision on the screen. At most once per 6 h, and
     * never while the screen is dimmed or off, outside the idle phase, or within 15 minutes of the
     * next prayer.
     */
    private void promptIfDue(long nowMs, Phase phase, boolean powerSaving) {
        if (dropIfInstalled()) return;
        JSONObject upd = obj("update");
        if (upd == null || upd.optBoolean("skipped")) return;
        if (powerSaving || phase == null || !J.b(engine.settings(), "cloud.updates", true)) return;
        boolean ready = upd.optBoolean("ready");
        if (!ready && "auto".equals(mode())) return;   // auto mode prompts once downloaded
        if (installWanted || "downloading".equals(stage) || "installing".equals(stage)) return;
        if (nowMs - upd.optLong("promptedAt", 0) < 6L * 3600_000L) return;   // ≤1 / 6h
        if (phase.phase != Phase.NORMAL) return;
        if (phase.nextTime > nowMs && phase.nextTime - nowMs < 15L * MIN) return;
        synchronized (this) {   // persist BEFORE showing: a crash must not re-prompt instantly
            J.put(upd, "promptedAt", nowMs);
            set("update", upd);
        }
        engine.pf.control("updatePrompt", J.obj(
                "versionName", upd.optString("versionName"),
                "notes", upd.optString("notes"),
                "ready", ready, "size", upd.optLong("size", 0),
                "current", engine.pf.appVersion()));
    }

    /**
     * "Install" button. Returns immediately — the download runs on a background thread
     * and the page polls status().
     */
    public JSONObject downloadAndInstall() {
        dropIfInstalled();            // never fail into a version we are already running
        JSONObject upd = obj("update");
        if (upd == null) return J.obj("ok", false, "error", "لا يوجد تحديث متاح — اضغط «تحقق الآن»");
        // The user asked explicitly: a "skipped" mark is lifted first.
        if (upd.optBoolean("skipped")) {
            upd.remove("skipped");
            set("update", upd);
            remove("skipVersion");
        }

        boolean start = false;
        synchronized (this) {
            // Sticky want-flag: if the lock is busy, release() starts the install afterwards.
            installWanted = true;
            stage = upd.optBoolean("ready") && updateFile().isFile() ? "installing" : "downloading";
            stageMsg = "";
            percent = upd.optBoolean("ready") ? 100 : 0;
            if (!busy) { busy = true; start = true; }
        }
        if (start) spawn(() -> { try { installNow(); } finally { release(); } });
        return J.obj("ok", true,
                "message", upd.optBoolean("ready") ? "تُفتح نافذة التثبيت على الشاشة…"
                        : "بدأ تنزيل التحديث على الشاشة…",
                "cloud", status());
    }

    /** Background pipeline: download if needed, then hand the file to the installer. */
    private void installNow() {
        synchronized (this) { installWanted = false; }   // this pass answers every click so far
        try {
            JSONObject upd = obj("update");
            if (upd == null) throw new IllegalStateException("لا يوجد تحديث متاح");
            File file = updateFile();
            if (!upd.optBoolean("ready") || !file.isFile()) {
                if (upd.optString("url").isEmpty())
                    throw new IllegalStateException("اضغط «تحقق الآن» ثم أعد المحاولة");
                stage = "downloading"; percent = 0;
                download(upd, file);          // verified, or fails with its own message
            }
            stage = "installing"; percent = 100;
            JSONObject res = engine.pf.control("installUpdate", J.obj("path", file.getAbsolutePath()));
            if (res == null || !res.optBoolean("ok"))
                throw new IllegalStateException(res != null ? res.optString("error", "تعذر بدء التثبيت") : "تعذر بدء التثبيت");
            stageMsg = res.optString("message", "ظهرت نافذة التثبيت على الشاشة — اضغط «تثبيت» بالريموت");
            stage = "asked";
            // Asked ≠ done: the staged offer stays, and the next prompt waits another 6h.
            synchronized (this) {
                JSONObject cur = obj("update");
                if (cur != null) { J.put(cur, "promptedAt", engine.now()); set("update", cur); }
            }
        } catch (Throwable e) {
            stageMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            stage = "error";
            engine.pf.log("cloud: update install failed: " + stageMsg);
        } finally {
            progress = "";
        }
    }

    /**
     * Skip the offered version: the staged file is deleted and the version is remembered in
     * skipVersion, so later checks keep it marked as skipped.
     */
    public synchronized JSONObject skip() {
        JSONObject upd = obj("update");
        if (upd == null) return J.obj("ok", false, "error", "لا يوجد تحديث متاح");
        if (upd.optBoolean("ready")) { updateFile().delete(); J.put(upd, "ready", false); }
        J.put(upd, "skipped", true);
        set("update", upd);
        set("skipVersion", upd.optString("versionName"));
        stage = ""; stageMsg = "";
        engine.pf.log("cloud: version " + upd.optString("versionName") + " skipped");
        return J.obj("ok", true,
                "message", "لن يُعرض الإصدار " + upd.optString("versionName")
                        + " مرة أخرى. يمكنك تثبيته لاحقًا من «لوحة الإدارة والتحديثات».",
                "cloud", status());
    }

    /** Push the next update prompt back by another 6-hour window. */
    public synchronized void postpone() {
        JSONObject upd = obj("update");
        if (upd != null) { J.put(upd, "promptedAt", engine.now()); set("update", upd); }
    }

    // ===================================================================== remote management

    private void manage(String base) throws Exception {
        // 1) device identity (generated once).
        if (state.optString("deviceId").isEmpty()) {
            SecureRandom rnd = new SecureRandom();
            byte[] idBytes = new byte[16], secretBytes = new byte[24];
            rnd.nextBytes(idBytes);
            rnd.nextBytes(secretBytes);
            set("deviceId", hex(idBytes));
            set("secret", hex(secretBytes));
        }
        JSONObject app = engine.pf.control("appInfo", new JSONObject());
        JSONObject req = J.obj(
                "id", state.optString("deviceId"),
                "secret", state.optString("secret"),
                "version", engine.pf.appVersion(),
                "edition", app != null ? app.optString("edition", "standard") : "standard",
                "model", app != null ? app.optString("model", "") : "",
                "appliedRev", state.optInt("appliedRev", 0));
        if (J.b(engine.settings(), "cloud.stats", true)) J.put(req, "statsId", statsId());

        boolean wasClaimed = state.optBoolean("claimed");
        if (wasClaimed) {
            JSONObject snap = snapshot();
            String hash = hex(MessageDigest.getInstance("SHA-256")
                    .digest(snap.toString().getBytes("UTF-8")));
            if (!hash.equals(state.optString("snapHash"))) {       // upload only if changed
                J.put(req, "snapshot", snap);
                J.put(req, "snapHash", hash);
            }
        }

        JSONObject res = postJson(base + "/api.php?a=" + (wasClaimed ? "sync" : "register"), req);
        if (!res.optBoolean("ok")) {
            String err = res.optString("error");
            if (err.contains("لا يطابق")) {            // identity rejected: forget it
                remove("deviceId");
                remove("secret");
                remove("claimed");
                // the next manage() call generates a new identity and registers
            }
            throw new IllegalStateException(res.optString("error", "رد غير صالح"));
        }
        // The snapshot hash is stored only after the backend accepted it.
        if (req.has("snapHash")) set("snapHash", req.optString("snapHash"));

        boolean claimed = res.optBoolean("claimed");
        set("claimed", claimed);
        set("name", res.optString("name", ""));
        if (res.has("code")) set("code", res.optString("code")); else remove("code");
        if (claimed && !wasClaimed) {
            remove("snapHash");        // first link: upload snapshot now
            manage(base);
            return;
        }

        // 2) settings patch — blocked keys are skipped.
        JSONObject patch = res.optJSONObject("patch");
        int rev = res.optInt("patchRev", 0);
        if (!claimed || patch == null || rev <= state.optInt("appliedRev", 0)) return;

        JSONObject settings = engine.savedSettings();
        int applied = 0;
        Iterator<String> keys = patch.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (blocked(key)) continue;
            J.set(settings, key, patch.opt(key));
            applied++;
        }
        if (applied > 0) engine.save(settings);
        set("appliedRev", rev);
        set("lastPatch", J.obj("at", engine.now(), "count", applied));
        engine.pf.log("cloud: applied " + applied + " remote setting(s), rev " + rev);
        // Upload the post-patch snapshot on one more visit (the loop ends then, because
        // appliedRev has advanced).
        remove("snapHash");
        manage(base);
    }

    private static boolean blocked(String key) {
        String first = key.split("\\.")[0];
        for (String b : BLOCKED) if (b.equals(first)) return true;
        String lower = key.toLowerCase(Locale.ROOT);      // defense in depth
        return lower.contains("pass") || lower.contains("secret");
    }

    private JSONObject snapshot() {
        JSONObject snap = engine.savedSettings();
        for (String b : BLOCKED) snap.remove(b);
        return snap;
    }

    /** Unlink the device from the cloud and forget the identity and link state. */
    public JSONObject unlink() {
        String base = url();
        try {
            if (!base.isEmpty() && !state.optString("deviceId").isEmpty())
                postJson(base + "/api.php?a=unlink", J.obj(
                        "id", state.optString("deviceId"), "secret", state.optString("secret")));
        } catch (Throwable ignored) {}
        for (String k : new String[]{"deviceId", "secret", "claimed", "name", "code",
                "snapHash", "appliedRev", "lastPatch"}) remove(k);
        return status();
    }

    // ===================================================================== status

    public synchronized JSONObject status() {
        dropIfInstalled();
        JSONObject upd = state.optJSONObject("update");
        return J.obj(
                "url", url(),
                "busy", busy,
                "progress", progress,
                "lastCheck", state.optLong("lastCheck", 0),
                "error", state.optString("error", ""),
                "update", upd != null ? J.obj(
                        "versionName", upd.optString("versionName"),
                        "notes", upd.optString("notes"),
                        "ready", upd.optBoolean("ready"),
                        "size", upd.optLong("size"),
                        "skipped", upd.optBoolean("skipped")) : JSONObject.NULL,
                "install", J.obj("stage", stage, "message", stageMsg, "percent", percent),
                "mode", mode(),
                "suggest", J.obj("pending", outboxFiles().length,
                        "sent", state.optInt("suggestSent", 0),
                        "last", state.optLong("suggestLast", 0),
                        "error", state.optString("suggestError", "")),
                "contentRev", state.optInt("contentRev", 0),
                "contentCount", state.optInt("contentCount", 0),
                "linked", state.optBoolean("claimed"),
                "name", state.optString("name", ""),
                "code", state.optString("code", ""),
                "lastPatch", state.optJSONObject("lastPatch") != null ? state.optJSONObject("lastPatch") : JSONObject.NULL);
    }

    // ===================================================================== helpers / io

    private synchronized void set(String k, Object v) {
        J.put(state, k, v);
        save();
    }
    private synchronized void remove(String k) {
        state.remove(k);
        save();
    }
    private synchronized JSONObject obj(String k) {
        JSONObject o = state.optJSONObject(k);
        return o != null ? J.copy(o) : null;
    }

    private static HttpURLConnection open(String u) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(u).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(12000);
        con.setRequestProperty("User-Agent", "Norlevex-TV");
        con.setUseCaches(false);
        return con;
    }

    private static JSONObject getJson(String u) throws Exception {
        HttpURLConnection con = open(u);
        try {
            return new JSONObject(read(con));
        } finally { con.disconnect(); }
    }

    private static JSONObject postJson(String u, JSONObject body) throws Exception {
        HttpURLConnection con = open(u);
        try {
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.toString().getBytes("UTF-8");
            OutputStream out = con.getOutputStream();
            out.write(data);
            out.close();
            return new JSONObject(read(con));
        } finally { con.disconnect(); }
    }

    private static String read(HttpURLConnection con) throws Exception {
        int code = con.getResponseCode();
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        if (in == null) throw new IllegalStateException("HTTP " + code);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // response hard limit of 4 MB
        while ((n = in.read(buf)) > 0 && bo.size() < 4 << 20) {
            bo.write(buf, 0, n);
        }
        String raw = new String(bo.toByteArray(), "UTF-8");
        // A foreign host answers with HTML; report that plainly instead of a JSON parse error.
        if (!raw.trim().startsWith("{"))
            throw new IllegalStateException("الرد ليس من لوحة إدارة محراب (HTTP " + code + ")");
        return raw;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
