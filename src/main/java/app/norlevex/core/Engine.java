package app.norlevex.core;

import app.norlevex.core.model.AdhanSounds;
import app.norlevex.core.model.Ads;
import app.norlevex.core.model.ContentLibrary;
import app.norlevex.core.model.ContentScheduler;
import app.norlevex.core.model.DayPlan;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.model.Phase;
import app.norlevex.core.model.Power;
import app.norlevex.core.net.Cloud;
import app.norlevex.core.net.Relay;
import app.norlevex.core.prayer.CalcMethod;
import app.norlevex.core.render.C;
import app.norlevex.core.render.Look;
import app.norlevex.core.render.Renderer;
import app.norlevex.core.render.Theme;
import app.norlevex.core.render.Themes;
import app.norlevex.core.util.Ar;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import io.nayuki.qrcodegen.QrCode;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core state of a display over a Platform: settings, preview, content, ads,
 * urgent notices, power overrides and the frame evaluated for a given time.
 *
 * frame() with advance set also runs the periodic work (clock check,
 * automatic location, cloud) and fills the setup banner.
 */
public final class Engine {
    public final Platform pf;
    public final Store store;
    public final ClockGuard clock;

    public final ContentLibrary lib = new ContentLibrary();
    public final Ads ads = new Ads();
    public final Phase.Overrides ov = new Phase.Overrides();

    private JSONObject saved, preview, urgent, hotspotCache, templates = J.obj("items", new JSONArray());
    private JSONObject manualPower; // {state,until,since} أو null
    private long previewUntil, hotspotCacheAt, urlCacheAt;
    private volatile boolean hotspotRefreshing;
    private String urlCache;
    private int version = 1;

    private final Map<Long, DayPlan> plans = new HashMap<>();
    private int plansVersion = -1;

    /** How long a wake keeps a dimmed screen at full brightness. */
    public static final long WAKE_MS = 120_000;
    /** Until this time a dimmed screen is shown at full brightness. */
    public volatile long wakeUntil;
    /** Last power state computed by a frame without a settings override. */
    public volatile int lastPower;
    public boolean dimmedNow() { return lastPower != 0 && now() >= wakeUntil; }
    private int port = 8080;
    /** The panel server's port, set by NorlevexService before it starts the server (0 until then, and
     *  never set back), and the https location page's (0 while it is not running). */
    public volatile int httpPort, httpsPort;
    private boolean adminSeen;
    private volatile boolean autoBusy;
    private long autoNextNano;
    private int autoTries;

    /** Asks the platform for a location while none is configured: first after
     *  a minute, then every 3 minutes for the first 20 tries, then every 30. */
    private void autoLocateTick(JSONObject s) {
        if (J.b(s, "location.configured", false)) return;
        if (!J.b(s, "location.auto", true) || autoBusy) return;
        // nanoTime is monotonic, so clock corrections made by the clock guard do not shift the
        // schedule.
        long now = System.nanoTime();
        // 0 means not yet scheduled. The first call only arms the one-minute delay and asks
        // nothing.
        if (autoNextNano == 0) { autoNextNano = now + 60_000_000_000L; return; }
        if (now < autoNextNano) return;
        autoTries++;
        // Tries 1 to 19 wait 3 minutes before the next one. From the 20th try on, the wait is 30
        // minutes.
        autoNextNano = now + (autoTries < 20 ? 3L : 30L) * 60_000_000_000L;
        // Set before the thread starts and cleared in its finally block, so at most one request is
        // in flight.
        autoBusy = true;
        Thread t = new Thread(() -> {
            try {
                JSONObject c = pf.control("requestLocation", new JSONObject());
                if (c != null && c.has("lat")
                        && applyLocation(c.optDouble("lat"), c.optDouble("lon"),
                        "auto-" + c.optString("source", "device"), true)) {
                    pf.log("location found by itself (" + c.optString("source", "device")
                            + "): " + J.str(savedSettings(), "location.nearest", ""));
                }
            } catch (Throwable ignored) {
            } finally { autoBusy = false; }
        }, "norlevex-autolocate");
        t.setDaemon(true);
        t.start();
    }
    /** هوية الجهاز المستقرة — تُحفظ مرة واحدة ولا تتغيّر. */
    private String instanceId;

    public Engine(Platform pf) {
        this.pf = pf;
        this.store = new Store(pf.dataDir());
        this.clock = new ClockGuard(store);
        this.cloud = new Cloud(this);
        this.relay = new Relay(this);
    }

    /** Stores the given coordinates with the nearest city's details and saves.
     *  With respectStored an already configured location is left as it is.
     *  Returns whether the location was applied. */
    public synchronized boolean applyLocation(double lat, double lon, String src, boolean respectStored) {
        JSONObject js = savedSettings();
        if (respectStored && J.b(js, "location.configured", false)) return false;
        JSONObject c = pf.cities().nearest(lat, lon);
        J.set(js, "location.lat", lat);
        J.set(js, "location.lon", lon);
        J.set(js, "location.configured", true);
        J.set(js, "location.source", src);
        if (c != null) {
            // Falls back to nameEn when name is empty. When no city is found, only the
            // coordinates, source and configured flag are written.
            String nm = c.optString("name").length() > 0 ? c.optString("name") : c.optString("nameEn");
            J.set(js, "location.name", nm);
            J.set(js, "location.nearest", nm);
            J.set(js, "location.tz", c.optString("tz"));
            J.set(js, "location.cc", c.optString("cc"));
            J.set(js, "location.region", c.optString("region"));
            if (c.has("country")) J.set(js, "location.country", c.optString("country"));
        }
        // save() migrates and checks contrast, so it can throw here. In that case nothing is
        // applied.
        save(js);
        return true;
    }
    public final Cloud cloud;
    public final Relay relay;

    /** Current time as given by the clock guard. */
    public long now() { return clock.now(); }

    /** Load assets and persisted state. */
    public synchronized void init() {
        try (InputStream in = pf.openAsset("content/library.json")) {
            lib.loadBuiltin(Store.str(Store.readAll(in)));
        } catch (Exception e) { pf.log("content load failed: " + e); }
        clock.load();
        AdhanSounds.install(pf, store.mediaDir());
        lib.loadUser(store.readJson("content.json"));
        cloud.load();
        relay.start();
        ads.load(store.readJson("ads.json"));
        JSONObject tpl = store.readJson("templates.json");
        if (tpl != null && tpl.optJSONArray("items") != null) templates = tpl;
        saved = migrate(store.readJson("settings.json"));
        urgent = store.readJson("urgent.json");
        manualPower = store.readJson("power-manual.json");
        JSONObject st = store.readJson("state.json");
        adminSeen = st != null && st.optBoolean("adminSeen", false);
        port = J.i(saved, "network.port", 8080);
        version++;
    }

    /**
     * Settings migration: every schema bump is applied in order to keep old
     * files loadable. A file newer than this code is refused rather
     * than half-read.
     */
    public static JSONObject migrate(JSONObject in) {
        JSONObject d = Defaults.create();
        if (in == null) return d;
        int v = in.optInt("schema", 1);
        // Refused before any defaults are merged, so a newer file never reaches saved. Through
        // init this also aborts start-up.
        if (v > Defaults.SCHEMA) throw new IllegalArgumentException("ملف إعدادات من إصدار أحدث من التطبيق");
        JSONObject s = in;

        if (v < 2) {
            // Each step works on J.copy(s) and never edits in directly.
            s = J.copy(s);
            s.remove("themes");
            JSONObject disp = s.optJSONObject("display");
            if (disp != null && "digital".equals(disp.optString("clockType")))
                J.put(disp, "clockType", "theme");
        }
        if (v < 3) {
            // Theme 1 becomes theme 5, and tashkeel is no longer coloured.
            s = J.copy(s);
            JSONObject disp = s.optJSONObject("display");
            if (disp != null) {
                if (disp.optInt("theme", 1) == 1) J.put(disp, "theme", 5);
                J.put(disp, "tashkeelColor", false);
            }
        }
        if (v < 4) {
            // The old dim window (disabled, 120 min after Isha to 30 min
            // before Fajr) becomes enabled, 60 min after Isha to 60 min
            // before Fajr. Any other dim setting is kept.
            s = J.copy(s);
            JSONObject dim = J.objAt(s, "power.dim");
            // The block is skipped when dim exists and differs from the old defaults. A missing
            // power.dim counts as untouched and gets the new values.
            if (dim != null && (dim.optBoolean("enabled", false)
                    || dim.optInt("fromMinutes", 120) != 120
                    || dim.optInt("toMinutes", 30) != 30
                    || !"afterIsha".equals(dim.optString("fromMode", "afterIsha"))
                    || !"beforeFajr".equals(dim.optString("toMode", "beforeFajr")))) {
                // Changed by the user: left as is.
            } else {
                J.set(s, "power.dim.enabled", true);
                J.set(s, "power.dim.fromMode", "afterIsha");
                J.set(s, "power.dim.fromMinutes", 60);
                J.set(s, "power.dim.toMode", "beforeFajr");
                J.set(s, "power.dim.toMinutes", 60);
            }
        }
        if (v < 5) {
            // A method equal to the country's default becomes AUTO.
            s = J.copy(s);
            // The fallbacks mean a file with neither key set compares UMM_AL_QURA against the
            // method for SA.
            if (J.str(s, "calc.method", "UMM_AL_QURA")
                    .equals(CalcMethod.forCountry(
                            J.str(s, "location.cc", "SA"))))
                J.set(s, "calc.method", "AUTO");
        }
        if (v < 6) {
            // Uploaded adhan files move into the adhan library; with no file
            // and audio off, the built-in default file is selected.
            s = J.copy(s);
            String file = J.str(s, "adhan.audio.file", "");
            String fajr = J.str(s, "adhan.audio.fajrFile", "");
            JSONArray lib = new JSONArray();
            // Built-in files stay where they are. Only uploaded names become library entries.
            if (file.length() > 0 && !AdhanSounds.builtin(file))
                lib.put(J.obj("id", file, "name", "الأذان المرفوع سابقًا"));
            // A Fajr file equal to the main file is not listed twice.
            if (fajr.length() > 0 && !fajr.equals(file)
                    && !AdhanSounds.builtin(fajr))
                lib.put(J.obj("id", fajr, "name", "أذان الفجر المرفوع سابقًا"));
            if (lib.length() > 0) J.set(s, "adhan.audio.library", lib);
            if (file.isEmpty() && !J.b(s, "adhan.audio.enabled", false))
                J.set(s, "adhan.audio.file", "audio_0000-0001.mp3");
        }
        // Defaults fill every key the file lacks, and the result is always stamped as schema 6.
        J.merge(d, s);
        J.put(d, "schema", Defaults.SCHEMA);
        return d;
    }

    // ------------------------------------------------------------------ state

    public synchronized JSONObject settings() {
        if (preview != null && System.currentTimeMillis() < previewUntil) return preview;
        // An expired preview is dropped lazily here, and version is bumped so cached plans and
        // frames are refreshed.
        if (preview != null) { preview = null; version++; }
        return saved; // shared reference: not to be modified
    }

    public synchronized JSONObject savedSettings() { return J.copy(saved); }
    public synchronized boolean previewActive() { return preview != null && System.currentTimeMillis() < previewUntil; }

    public synchronized int version() {
        // Folds three counters into one value, so a change in any one of them changes the result.
        // For example, version 3, lib 2 and ads 1 give 3 + 2·7919 + 104729 = 120570.
        return version + lib.version() * 7919 + ads.version() * 104729;
    }

    public int port() { return port; }

    /** Persist and adopt a new settings document. Returns contrast warnings. */
    public synchronized JSONArray save(JSONObject in) {
        JSONObject s = migrate(in);
        JSONArray problems = contrastProblems(s, false);
        // Any pair below 3:1 aborts the save before anything is stored. Pairs from 3:1 up to 4.5:1
        // are only returned as warnings.
        if (problems.length() > 0)
            throw new IllegalArgumentException("تباين ضعيف بين ألوان النص والخلفية: "
                    + problems.optJSONObject(0).optString("msg"));
        saved = s;
        preview = null;
        store.writeJson("settings.json", saved);
        version++;
        pf.onSettingsChanged();
        return contrastProblems(s, true);
    }

    public synchronized void setPreview(JSONObject in) {
        preview = migrate(in);
        previewUntil = System.currentTimeMillis()
                + Math.max(1, J.i(saved, "display.previewTimeoutMin", 10)) * TimeUtil.MIN;
        version++;
    }

    public synchronized void clearPreview() { preview = null; version++; }

    public synchronized void markAdminSeen() {
        if (!adminSeen) { adminSeen = true; store.writeJson("state.json", J.obj("adminSeen", true)); version++; }
    }

    public synchronized void bump() { version++; }

    public synchronized String instanceId() {
        if (instanceId == null) {
            JSONObject d = store.readJson("device.json");
            instanceId = d != null ? d.optString("id", "") : "";
            // A missing file, a missing id or an id shorter than 8 characters gets a new random
            // UUID, which is written back.
            if (instanceId.length() < 8) {
                instanceId = UUID.randomUUID().toString();
                store.writeJson("device.json", J.obj("id", instanceId));
            }
        }
        return instanceId;
    }

    // ------------------------------------------------------------------ urgent

    public synchronized JSONObject urgent(long now) {
        // until must be strictly later than now. An entry without until is treated as expired.
        return urgent != null && urgent.optLong("until", 0) > now ? J.copy(urgent) : null;
    }

    /** Shows a dimmed screen at full brightness for WAKE_MS from now. */
    public synchronized void wake(long now) { wakeUntil = now + WAKE_MS; version++; }

    /** The manual override the operator set (or null), for the panel status. */
    public synchronized JSONObject manualPower() {
        return manualPower == null ? null : J.copy(manualPower);
    }

    /**
     * Manual power override. "dim" (unless dimming is off) dims now;
     * "bright" lasts until the running dim window ends (none if no window
     * is running); anything else clears the override.
     */
    public synchronized void setManualPower(String state, long now) {
        // With dimming off, a "dim" request falls through to the last branch and clears the
        // override.
        if ("dim".equals(state) && !"off".equals(J.str(settings(), "power.dim.mode", "auto"))) {
            // until 0 means the dim override has no end time.
            manualPower = J.obj("state", "dim", "until", 0L, "since", now);
            wakeUntil = 0; // ends any running wake so the dim shows at once
        } else if ("bright".equals(state)) {
            JSONObject props = settings();
            long day = TimeUtil.localEpochDay(now, DayPlan.zone(props));
            // Yesterday's plan is included because a window that starts before midnight, such as
            // after Isha, can still be running today.
            long off = Power.runningWindowEnd(now, plan(day - 1, props),
                    plan(day, props), plan(day + 1, props), props);
            // With no running window ending after now, "bright" clears the override instead of
            // storing one.
            manualPower = off > now ? J.obj("state", "bright", "until", off, "since", now) : null;
        } else manualPower = null;
        if (manualPower == null) store.delete("power-manual.json");
        else store.writeJson("power-manual.json", manualPower);
        version++;
    }

    public synchronized void setUrgent(JSONObject u) {
        urgent = u;
        if (u == null) store.delete("urgent.json"); else store.writeJson("urgent.json", u);
        version++;
    }

    // ---------------------------------------------------------------- content

    public synchronized void saveContent() {
        store.writeJson("content.json", lib.userState());
        version++;
    }

    public synchronized void saveAds() {
        store.writeJson("ads.json", ads.state());
        version++;
    }

    // ----------------------------------------------------------------- templates

    public synchronized JSONObject templates() { return J.copy(templates); }

    public synchronized void saveTemplates(JSONObject t) {
        templates = t;
        store.writeJson("templates.json", templates);
    }

    // ------------------------------------------------------------------ themes

    /** Text/background colour pairs of every theme, day and night, with poor
     *  contrast: below 3:1, or with warnOnly those from 3:1 up to 4.5:1.
     *  Each entry is { theme, mode, role, ratio, msg }. */
    public static JSONArray contrastProblems(JSONObject s, boolean warnOnly) {
        JSONArray out = new JSONArray();
        for (int id = 1; id <= Themes.count(); id++) {
            for (int night = 0; night < 2; night++) {
                Look look = new Look(s, id, night == 1, false);
                int page = look.pageBg();
                // Panels are composited over the page, so a translucent panel colour is judged as
                // it actually appears.
                int panelPaint = C.over(look.c("panel"), page);
                // Plain text sits on the panel colour where a theme keeps dark panels by day.
                int foot = look.theme.darkPanelsInDay && night == 0 ? panelPaint : page;
                for (String[] pr : new String[][]{{"text", null},{"muted", null},{"accent", null},
                        {"panelText","panel"},{"hdrText","hdrBg"},{"rowText","rowBg"},
                        {"rowNum","rowBg"},{"rowText","rowAlt"},
                        {"actText","actBg"},{"ovText","ovBg"},
                        {"ovAccent","ovBg"},
                        {"clock","clockBg"},{"cd","cdBg"},
                        {"tickText","tickBg"},{"faceNum","face"},{"hands","face"}}) {
                    int fg = look.c(pr[0]);
                    int bg = pr[1] == null ? foot
                            // Unframed clock and countdown blocks sit on the plain background, framed ones on the panel.
                            : "clockBg".equals(pr[1]) ? ("none".equals(look.frame("clock", null)) ? foot : panelPaint)
                            : "cdBg".equals(pr[1]) ? ("none".equals(look.frame("next", null)) ? foot : panelPaint)
                            // Overlay background, nearly opaque, over black.
                            : "ovBg".equals(pr[1]) ? C.over(look.c("ovBg") | 0xf0000000, 0xff000000)
                            : "panel".equals(pr[1]) ? panelPaint
                            : "face".equals(pr[1]) ? (0xff000000 | look.c("face"))
                            : C.over(look.c(pr[1]), page);
                    // The foreground is forced opaque. Backgrounds are already composited above.
                    double ratio = C.contrast(0xff000000 | fg, bg);
                    // Anything below 3:1 is a failure. With warnOnly, only ratios from 3:1 up to
                    // 4.5:1 are listed, so the two modes never overlap.
                    boolean fail = ratio < 3.0;
                    if (warnOnly ? ratio < 4.5 && !fail : fail) out.put(J.obj(
                            "theme", id, "mode", night == 1 ? "night" : "day", "role", pr[0],
                            "ratio", Math.round(ratio * 10) / 10.0,
                            "msg", "الثيم " + id + " (" + (night == 1 ? "ليلي" : "نهاري") + "): "
                                    + Theme.ROLE_NAMES.get(pr[0]) + " — نسبة التباين "
                                    + (Math.round(ratio * 10) / 10.0) + ":1"));
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ plans

    /** Memoized DayPlan; the cache is flushed when the version changes. */
    public synchronized DayPlan plan(long epochDay, JSONObject s) {
        int v = version;
        // The cache is keyed only by day, so it relies on every settings change bumping version.
        // It is also emptied when more than 10 days are held. This uses the plain counter, so a
        // content or ads change alone keeps cached plans.
        if (v != plansVersion || plans.size() > 10) { plans.clear(); plansVersion = v; }
        DayPlan p = plans.get(epochDay);
        if (p == null) { p = DayPlan.build(epochDay, s); plans.put(epochDay, p); }
        return p;
    }

    // ------------------------------------------------------------------ frame

    /**
     * Evaluate the whole engine at time `now`. A settingsOverride is used
     * instead of the current settings, with uncached day plans. With advance
     * set, the clock check, automatic location and cloud tick run and the
     * setup banner is filled when needed.
     */
    public Renderer.Frame frame(long now, ContentScheduler sched, JSONObject settingsOverride, boolean advance) {
        JSONObject s = settingsOverride != null ? settingsOverride : settings();
        Renderer.Frame f = new Renderer.Frame();
        f.now = now;
        f.s = s;
        long today = TimeUtil.localEpochDay(now, DayPlan.zone(s));
        // Plans for an override are built fresh and never cached, so a preview or test document
        // cannot leak into the day cache used by the live screen.
        f.today = settingsOverride != null
                ? DayPlan.build(today, s) : plan(today, s);
        f.yesterday = settingsOverride != null
                ? DayPlan.build(today - 1, s) : plan(today - 1, s);
        f.tomorrow = settingsOverride != null
                ? DayPlan.build(today + 1, s) : plan(today + 1, s);
        f.ph = Phase.compute(now, f.yesterday, f.today, f.tomorrow, s, ov);
        f.scheduler = sched;
        if (sched != null)
            f.slide = sched.current(now, f.ph, f.today, s, lib, ads);
        if (f.ph.phase == Phase.KHUTBAH)
            f.khutbahAds = ads.active(now, f.today.tz, true);
        f.urgent = urgent(now);
        int[] p = Power.compute(now, f.yesterday, f.today, f.tomorrow, s, f.ph, f.urgent != null, manualPower);
        // Stored before the wake check below, so dimmedNow still reflects the schedule while a
        // wake is running.
        if (settingsOverride == null) lastPower = p[0];
        // A running wake shows the screen at full brightness.
        if (p[0] != 0 && now < wakeUntil) p = new int[] {0, 100};
        f.power = p[0];
        f.powerLevel = p[1];
        f.previewBadge = settingsOverride == null && previewActive();

        if (advance) clock.tick(J.b(s, "time.netCheck", true));
        if (advance) autoLocateTick(s);
        if (advance) cloud.tick(now, f.ph, f.power != 0);

        // && binds tighter than ||, so an invalid clock always shows the banner. Otherwise the
        // banner needs display.setupBanner and either no configured location or no admin visit
        // yet.
        if (advance && (clock.invalid()
                || J.b(s, "display.setupBanner", true)
                && (!J.b(s, "location.configured", false) || !adminSeen)))
            setup(f);
        return f;
    }

    /** Fills the setup banner lines and its QR codes. */
    private void setup(Renderer.Frame f) {
        JSONObject hs = hotspotStatusForDisplay();
        String url = panelUrl();
        String help1;
        if (hs.optBoolean("enabled", false) && hs.optString("ssid", "").length() > 0) {
            String ssid = hs.optString("ssid", ""), sp = hs.optString("password", "");
            help1 = "١) اتصل بالشبكة: " + ssid + (sp.length() > 0 ? "   —   " + "كلمة المرور: " + sp : "");
            f.qrWifi = qr("WIFI:T:WPA;S:" + esc(ssid) + ";P:" + esc(sp) + ";;");
        } else {
            help1 = "١) صِل الهاتف بنفس شبكة Wi-Fi التي يتصل بها الجهاز";
        }
        String help2 = url != null ? "٢) افتح في متصفح الهاتف: " + url
                : "٢) لا يوجد اتصال شبكي بعد — افتح قائمة الجهاز بزر OK";
        if (url != null) f.qrUrl = qr(url);

        boolean invalid = clock.invalid();
        String status;
        if (invalid)
            status = "ساعة الشاشة غير مضبوطة (انقطاع كهرباء؟) — افتح لوحة التحكم من الجوال فتُضبط تلقائيًا";
        else if (!J.b(f.s, "location.configured", false))
            status = "إعداد شاشة محراب — الموقع غير مضبوط بعد";
        else if (J.str(f.s, "location.source", "").startsWith("auto"))
            status = "حُدد الموقع تلقائيًا: " + J.str(f.s, "location.nearest", "")
                    + " — افتح لوحة التحكم للتأكد أنها مدينة المسجد";
        else status = "لوحة التحكم جاهزة";
        // The hotspot message is only shown while the hotspot is disabled, where it carries the
        // reason or error.
        String hint = hs.optBoolean("enabled", false) ? "" : hs.optString("message", "").trim();
        // An invalid clock replaces the hotspot hint. The date shown comes from the device clock
        // in the default zone, not from the guarded clock.
        if (invalid)
            hint = "المواقيت المعروضة قد تكون ليوم آخر حتى تُضبط الساعة. تاريخ الجهاز الآن: "
                    + TimeUtil.isoDate(TimeUtil.localEpochDay(
                            System.currentTimeMillis(), TimeZone.getDefault()));
        else if (hint.length() > 0) hint = "نقطة الاتصال: " + hint;
        if (hint.length() > 0)
            f.setup = new String[] {status, latin(help1), latin(help2), hint};
        else
            f.setup = new String[] {status, latin(help1), latin(help2)};
    }

    // Latin digits, including the step numbers.
    private static String latin(String s) {
        return Ar.latinDigits(s).replace("١)", "1)")
                .replace("٢)", "2)");
    }

    public static String esc(String v) {
        // The backslash is escaped first, so backslashes added for the other characters are not
        // doubled. For example, "a;b" becomes "a\;b".
        return v.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace(":", "\\:");
    }

    /**
     * Hotspot status, cached for five seconds; a failed query is reported
     * as disabled with the error as message.
     */
    public synchronized JSONObject hotspotStatus() {
        long now = System.currentTimeMillis();
        if (hotspotCache == null || now - hotspotCacheAt > 5_000) {
            try { hotspotCache = pf.hotspot().status(); }
            catch (Exception e) { hotspotCache = J.obj("enabled", false, "message", String.valueOf(e)); }
            hotspotCacheAt = now;
        }
        return hotspotCache;
    }

    /** Drop the cached hotspot status. */
    public synchronized void invalidateHotspot() { hotspotCache = null; }

    /**
     * Hotspot status for the paint loop: never block it. Serve the cached value
     * (possibly stale) immediately and refresh it on a background thread.
     */
    public JSONObject hotspotStatusForDisplay() {
        JSONObject cached;
        boolean stale;
        synchronized (this) {
            cached = hotspotCache;
            stale = cached == null || System.currentTimeMillis() - hotspotCacheAt > 5_000;
        }
        // Only one refresh thread runs at a time. Callers keep getting the old value, or a
        // disabled status with an empty message before the first result.
        if (stale && !hotspotRefreshing) {
            hotspotRefreshing = true;
            Thread t = new Thread(() -> {
                try {
                    JSONObject fresh;
                    try { fresh = pf.hotspot().status(); }
                    catch (Throwable e) { fresh = J.obj("enabled", false, "message", String.valueOf(e)); }
                    synchronized (this) { hotspotCache = fresh; hotspotCacheAt = System.currentTimeMillis(); }
                } finally { hotspotRefreshing = false; }
            }, "norlevex-hotspot-status");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
        return cached != null ? cached : J.obj("enabled", false, "message", "");
    }

    public synchronized String panelUrl() {
        // Cached for five seconds.
        long now = System.currentTimeMillis();
        // urlCacheAt starts at 0, so the first call computes. A null result is cached for five
        // seconds too.
        if (now - urlCacheAt < 5_000) return urlCache;
        urlCache = computePanelUrl();
        urlCacheAt = now;
        return urlCache;
    }

    // Prefers an access-point interface or address, else the first address.
    private String computePanelUrl() {
        int port = httpPort > 0 ? httpPort : this.port;
        JSONObject env = pf.deviceInfo();
        JSONArray ips = env.optJSONArray("ips");
        if (ips == null) return null;
        String any = null;
        for (int i = 0; i < ips.length(); i++) {
            JSONObject o = ips.optJSONObject(i);
            String ip = o.optString("ip");
            any = any == null ? ip : any;
            String iface = o.optString("iface");
            // Interfaces named ap, swlan or softap, and addresses in these two ranges, are taken
            // as the device's own access point.
            if (iface.startsWith("ap") || iface.startsWith("swlan") || iface.startsWith("softap")
                    || ip.startsWith("192.168.43.") || ip.startsWith("192.168.49."))
                return "http://" + ip + (port == 80 ? "" : ":" + port);
        }
        // Port 80 is left out of the URL. A list with no entries gives null.
        return any == null ? null : "http://" + any + (port == 80 ? "" : ":" + port);
    }

    /** QR matrix [row][col], or null if unavailable. */
    public static boolean[][] qr(String text) {
        try {
            QrCode q = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
            boolean[][] m = new boolean[q.size][q.size];
            for (int y = 0; y < q.size; y++)
                for (int x = 0; x < q.size; x++) m[y][x] = q.getModule(x, y);
            return m;
        } catch (Throwable t) { return null; }
    }
}
