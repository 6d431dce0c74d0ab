/*
 * Brings a Wi-Fi access point up and down for Platform.Hotspot and reports its state as a JSON
 * object built by status(), which every public entry point returns. start chooses a path by SDK
 * level: below 26 it calls hidden WifiManager methods by reflection with the caller's SSID and
 * password, making up to three attempts and polling the AP state; from 26 it posts a
 * LocalOnlyHotspot request to the main thread and waits on a latch for its callback. Both paths
 * may switch client Wi-Fi off first and record that in wifiForcedOff, so a failed start or stop()
 * can switch it back on. Volatile fields pass results between the main thread, the calling thread
 * and status().
 */
package app.norlevex.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import app.norlevex.core.Platform;
import app.norlevex.core.util.J;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Starts and stops a Wi-Fi access point for setup.
 *
 * <ul>
 *   <li>API &lt; 26: the hidden {@code setWifiApEnabled} API with the requested
 *       SSID/password (needs the "modify system settings" permission).</li>
 *   <li>API 26+: {@link WifiManager#startLocalOnlyHotspot}, where the OS picks
 *       the SSID/password; needs location permission and location services.</li>
 * </ul>
 *
 * <p>The SSID/password reported by {@link #status()} are read back from the OS.
 */
public final class HotspotManager implements Platform.Hotspot {

    /**
     * Bound to the main looper; lohsOnce posts the hotspot request here and the LocalOnlyHotspot
     * callbacks are delivered here too.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Application context, so the manager does not hold on to whichever Context was passed in.
     */
    private final Context ctx;
    /**
     * Null when the service lookup threw or returned nothing; status() and startLegacy() check for
     * that before touching it.
     */
    private final WifiManager wm;

    /**
     * Non-null while a LocalOnlyHotspot reservation is held: set by onStarted, cleared by
     * onStopped, onFailed and stop(). Its accessors are only reached by reflection.
     */
    private volatile Object reservation;     // LocalOnlyHotspotReservation (API 26+)
    /**
     * Label reported as "method" by status(); status() fills in a system-started label when the AP
     * is on and nothing else set one.
     */
    private volatile String method = "";        // how we start/started the AP (for the page)
    /**
     * Last outcome text; each step overwrites it, and status() returns whatever is current.
     */
    private volatile String message = "";
    /**
     * True only while startLegacy runs its attempt block; the finally there resets it even when an
     * attempt throws.
     */
    private volatile boolean starting;
    /**
     * Set by startLegacy when write-settings permission is missing and cleared at the start of
     * each legacy attempt.
     */
    private volatile boolean needsPermission;

    // Set when client Wi-Fi was turned off to free the radio for the AP, so it
    // can be turned back on afterwards.
    private volatile boolean wifiForcedOff;

    // Diagnostic log, reported by status().
    private final StringBuilder diag = new StringBuilder();

    /**
     * The lookup is guarded so a failing Wi-Fi service leaves wm null instead of making
     * construction throw.
     */
    public HotspotManager(final Context context) {
        ctx = context.getApplicationContext();
        WifiManager manager = null;
        try { manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); }
        catch (Throwable ignored) {}
        wm = manager;
    }

    /**
     * Appends a timestamped line to the in-memory log and mirrors it to logcat; the log is trimmed
     * so it stays bounded.
     */
    private void log(final String s) {
        synchronized (diag) {
            // Once over 6000 characters only the newest 3000 are kept, e.g. at 6100 characters the
            // first 3100 are deleted before appending.
            if (diag.length() > 6000) diag.delete(0, diag.length() - 3000);
            // A fresh formatter per entry, since SimpleDateFormat instances are not thread-safe.
            diag.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()))
                    .append("  ").append(s).append('\n');
        }
        Log.i("Norlevex", "hotspot: " + s);
    }

    /**
     * Snapshot taken under the same lock as log(), so a half-appended line is never returned.
     */
    public String diagnostics() { synchronized (diag) { return diag.toString(); } }

    /**
     * Reduces an exception to "SimpleName: message" with the message cut to 220 characters; the
     * class-name prefix is what startLegacy matches with startsWith.
     */
    private static String brief(final Throwable t) {
        // Reflective invoke wraps the real exception in InvocationTargetException, so the cause is
        // reported instead, e.g. a SecurityException thrown inside setWifiApEnabled.
        final Throwable c = (t instanceof InvocationTargetException
                && t.getCause() != null) ? t.getCause() : t;
        String d = c.getMessage();
        if (d != null && d.length() > 220) d = d.substring(0, 220);
        return c.getClass().getSimpleName() + (d == null ? "" : ": " + d);
    }

    // ---- hidden WifiManager APIs, reached by reflection ---------------------

    private int apState() {
        // Returns -1 when the hidden method is missing or fails; apStateName maps -1 to its
        // unknown label.
        try { return (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wm); }
        catch (Throwable t) { return -1; }
    }
    /**
     * Maps 10 to 14 to stopping, stopped, starting, running and failed; any other value, including
     * -1, gets the unknown label.
     */
    private static String apStateName(final int s) {
        switch (s) {
            case 10: return "تتوقف";
            case 11: return "متوقفة";
            case 12: return "تبدأ";
            case 13: return "تعمل";
            case 14: return "فشلت";
            default: return "غير معروفة";
        }
    }
    /**
     * If the hidden boolean getter is unavailable, falls back to comparing the polled state with
     * 13.
     */
    private boolean apEnabled() {
        try { return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wm); }
        catch (Throwable t) { return apState() == 13; /*WIFI_AP_STATE_ENABLED*/ }
    }
    /**
     * Null on any reflection failure; status() treats null as a running AP whose settings cannot
     * be read.
     */
    private WifiConfiguration apConfig() {
        try { return (WifiConfiguration)
                WifiManager.class.getMethod("getWifiApConfiguration").invoke(wm); }
        catch (Throwable t) { return null; }
    }

    /**
     * Strips one pair of surrounding double quotes, as WifiConfiguration often stores the SSID
     * quoted: "\"Net\"" becomes "Net", while a lone quote character is kept because length must be
     * at least 2. Null becomes "".
     */
    private static String unq(final String s) {
        if (s == null) return "";
        return (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
                ? s.substring(1, s.length() - 1) : s;
    }

    /** True before Android M, which had no runtime write-settings check. */
    boolean canWrite() {
        // Settings.System.canWrite exists from API 23; any failure there counts as not granted.
        if (Build.VERSION.SDK_INT < 23) return true;
        try { return Settings.System.canWrite(ctx); }
        catch (Throwable t) { return false; }
    }

    /**
     * True when some activity resolves the write-settings intent for this package; startLegacy
     * picks its permission message from this.
     */
    boolean permissionScreenAvailable() {
        try {
            final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            return i.resolveActivity(ctx.getPackageManager()) != null;
        } catch (Throwable t) { return false; }
    }

    /**
     * Reports the hotspot without changing it, except that it may set message or method when the
     * AP's settings cannot be read or no method label was set yet.
     */
    @Override
    @SuppressLint("NewApi")
    public JSONObject status() {
        boolean enabled = false;
        String ssid = "", pass = "";
        final Object r = reservation;
        // A held reservation is taken as enabled without asking the system AP state.
        if (r != null) {                                // a LocalOnlyHotspot we started
            enabled = true;
            try {
                // From API 30 the reservation exposes a SoftApConfiguration; its getters are
                // called reflectively and converted with toString.
                if (Build.VERSION.SDK_INT >= 30) {
                    Object cfg = r.getClass()
                            .getMethod("getSoftApConfiguration").invoke(r);
                    Object s = cfg.getClass().getMethod("getSsid").invoke(cfg);
                    Object p = cfg.getClass().getMethod("getPassphrase").invoke(cfg);
                    ssid = unq(s == null ? "" : s.toString());
                    // Unlike the older branch, the passphrase here is not unquoted.
                    pass = (p == null ? "" : p.toString());
                } else {
                    WifiConfiguration c = (WifiConfiguration) r.getClass()
                            .getMethod("getWifiConfiguration").invoke(r);
                    if (c != null) {
                        ssid = unq(c.SSID);
                        pass = c.preSharedKey == null ? "" : unq(c.preSharedKey);
                    }
                }
            } catch (Throwable t) {
                // Only the message changes; enabled stays true with empty SSID and password.
                message = "تعذر قراءة إعدادات نقطة الاتصال: " + t.getClass().getSimpleName();
            }
        } else if (wm != null) {
            // With no reservation, the system AP state is read through the hidden getters, which
            // also covers an AP started outside this class.
            enabled = apEnabled();
            if (enabled) {
                WifiConfiguration c = apConfig();
                if (c != null) {
                    ssid = unq(c.SSID);
                    pass = c.preSharedKey == null ? "" : unq(c.preSharedKey);
                } else {
                    // The AP is on, but its configuration can't be read.
                    message = "نقطة الاتصال تعمل لكن النظام لا يسمح بقراءة اسمها "
                            + "وكلمة مرورها — راجعها في إعدادات الجهاز";
                }
                // Labels an AP found running that no start call in this class described.
                if (method.length() == 0) method = "تشغيل من النظام";
            }
        }
        final boolean pre26 = Build.VERSION.SDK_INT < 26;
        final boolean writePermission = canWrite();
        // Permission is only reported as needed below API 26, with the AP off and write-settings
        // not granted: SDK 25, AP off, canWrite false gives true; SDK 29 gives false whatever
        // canWrite returns.
        final boolean needsPermission = pre26 && !enabled && !writePermission;
        // apState is reported as -1 when there is no WifiManager, and the current diagnostic log
        // goes out with every reply.
        return J.obj(
                "enabled", enabled,
                "ssid", ssid,
                "password", pass,
                "method", method,
                "message", message,
                "sdk", Build.VERSION.SDK_INT,
                "canSetPassword", pre26,
                "writeSettingsGranted", writePermission,
                "needsPermission", needsPermission,
                "permissionScreen", pre26 && permissionScreenAvailable(),
                "starting", starting,
                "apState", wm == null ? -1 : apState(),
                "hasWifi", wm != null,
                "diag", diagnostics()
        );
    }

    /**
     * The requested SSID and password are used only below API 26; the LocalOnlyHotspot path
     * ignores them.
     */
    @Override
    public JSONObject start(final String ssid, final String password) {
        return Build.VERSION.SDK_INT < 26
                ? startLegacy(ssid, password)          // we own the SSID/password (API<26)
                : startLocalOnly();                    // OS assigns them (API 26+)
    }

    // ---- legacy path (API < 26) ---------------------------------------------

    private static WifiConfiguration config(final String ssid, final String password) {
        // Builds an open-authentication WPA2-PSK profile; the SSID is stored exactly as given,
        // without quotes.
        final WifiConfiguration c = new WifiConfiguration();
        c.SSID = ssid;
        c.preSharedKey = password;
        c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        // Used only if reading KeyMgmt.WPA2_PSK by reflection fails.
        int mgmt = 4; // WPA2_PSK fallback bit
        try {
            mgmt = WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK").getInt(null);
        } catch (Throwable ignored) {}
        c.allowedKeyManagement.set(mgmt);
        return c;
    }

    /** One attempt at flipping the AP on; returns null on a believed-accepted
     *  request or a SHORT reason. The AP actually comes up asynchronously. */
    private String enable(final WifiConfiguration cfg, final String label) {
        // A null cfg asks the system to use its saved AP configuration, which the second attempt
        // relies on. The AP comes up later, so waitUp must follow.
        try {
            final Object ok = WifiManager.class
                    .getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wm, cfg, true);
            log(label + ": طلب التشغيل قُبل (" + ok + ")");
            // Boolean.FALSE.equals is null-safe: a true or null result counts as accepted, only an
            // explicit false as refused.
            return Boolean.FALSE.equals(ok) ? "رفض النظام الطلب" : null;  // false = rejected, not async
        } catch (Throwable t) {
            final String why = brief(t);
            log(label + ": رُفض الطلب — " + why);
            return why;
        }
    }

    /** Poll until the AP is really up or until a terminal failure state. */
    private boolean waitUp(final long maxMs) {
        // Polls every 400 ms until the deadline, so a 9000 ms limit allows about 22 polls.
        final long deadline = System.currentTimeMillis() + maxMs;
        // "Disabled" counts as a failure only after "enabling" has been seen.
        boolean observedEnabling = false;
        // Starts at a value apState never returns, so the first state read is always logged.
        int last = Integer.MIN_VALUE;
        while (System.currentTimeMillis() < deadline) {
            final int s = apState();
            if (s != last) { log("حالة نقطة الاتصال: " + apStateName(s) + " (" + s + ")"); last = s; }
            if (s == 13) return true;
            if (s == 12) observedEnabling = true;
            // The boolean getter is checked as a second source even when the state is not 13.
            if (apEnabled()) return true;
            if (s == 14) return false;                              // refused outright
            // A stopped state ends the wait only after starting was seen: 11, 12, 11 returns false
            // on the second 11, while 11, 11 keeps polling.
            if (s == 11 && observedEnabling) return false;
            // An interrupt ends the wait as a failure.
            try { Thread.sleep(400); } catch (InterruptedException e) { return false; }
        }
        // One last check once the deadline passes.
        return apEnabled();
    }

    /** Disconnects and turns client Wi-Fi off before starting the AP, and
     *  records that it did so in {@code wifiForcedOff}. */
    private void forceWifiOff() {
        // Order matters: disconnect, disable, wait up to 7 s for the disabled state, log the
        // result, then pause 1.2 s before the caller tries to start the AP.
        log("قطع الاتصال بالشبكة الحالية وإيقاف Wi-Fi إجباريًا قبل التشغيل");
        try { wm.disconnect(); }
        catch (Throwable t) { log("قطع الاتصال: " + brief(t)); }
        try {
            wm.setWifiEnabled(false);
            // Set whenever setWifiEnabled did not throw, whatever it returned, so later code
            // restores Wi-Fi once it has been asked to go off.
            wifiForcedOff = true;
        } catch (Throwable t) { log("تعذر إيقاف Wi-Fi: " + brief(t)); }
        // Returns early on error or interrupt without reporting it; the safeWifiOn check that
        // follows shows the actual state.
        waitWifiOff(7000);
        final boolean wifiStillOn = safeWifiOn();
        log("Wi-Fi بعد الإيقاف: " + (wifiStillOn ? "ما زال يعمل" : "متوقف"));
        try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
    }
    /**
     * Reads false when the query throws.
     */
    private boolean safeWifiOn() {
        boolean enabled = false;
        try { enabled = wm.isWifiEnabled(); }
        catch (Throwable ignored) {}
        return enabled;
    }
    /**
     * Polls every 300 ms until Wi-Fi reports disabled, the deadline passes, the query throws or
     * the thread is interrupted.
     */
    private void waitWifiOff(final long maxMs) {
        final long deadline = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < deadline) {
            try { if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) return; }
            catch (Throwable ignored) { return; }
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
        }
    }

    /**
     * Synchronized with stop(), so a stop waits for a running legacy start; status() is not
     * synchronized and can observe starting as true meanwhile.
     */
    private synchronized JSONObject startLegacy(final String ssid, final String password) {
        // The log is cleared first so status() shows only this attempt.
        synchronized (diag) { diag.setLength(0); }
        method = "setWifiApEnabled";
        needsPermission = false;
        log(Build.MANUFACTURER + " " + Build.MODEL + " — Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        if (wm == null) {
            message = "لا توجد خدمة Wi-Fi في هذا الجهاز، فلا يمكن تشغيل نقطة اتصال — "
                    + "صِل الجهاز والهاتف بشبكة واحدة";
            log(message);
            return status();
        }
        boolean feature = true;
        try {
            feature = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        } catch (Throwable ignored) {}
        log("ميزة Wi-Fi في الجهاز: " + (feature ? "موجودة" : "غير معلنة"));

        // An AP already running is reported as-is, before the SSID and password are validated.
        if (apEnabled()) {
            message = "نقطة الاتصال تعمل";
            log("نقطة الاتصال تعمل من قبل");
            return status();
        }
        // WPA2 passphrases are 8 to 63 characters: a 7-character password is rejected, 63 is
        // accepted, and an empty or null SSID is rejected.
        if (password == null || password.length() < 8
                || password.length() > 63 || ssid == null || ssid.length() == 0) {
            message = "اسم الشبكة مطلوب، وكلمة مرور نقطة الاتصال يجب أن تكون "
                    + "من 8 إلى 63 خانة";
            log(message);
            return status();
        }
        // Without write-settings permission nothing is attempted; the message depends on whether
        // the permission screen exists.
        if (!canWrite()) {
            needsPermission = true;
            final boolean hasScreen = permissionScreenAvailable();
            message = hasScreen
                    ? "يلزم السماح لمحراب بـ«تعديل إعدادات النظام»: تُفتح شاشة الإذن "
                    + "على التلفاز — فعّل الخيار ثم اضغط رجوع، وستعمل نقطة الاتصال "
                    + "تلقائيًا"
                    : "يلزم إذن «تعديل إعدادات النظام»، وهذا الجهاز لا يوفّر شاشة "
                    + "منحه — شغّل نقطة الاتصال من إعدادات الجهاز نفسه، أو صِل الجهاز "
                    + "والهاتف بشبكة واحدة";
            log("إذن «تعديل إعدادات النظام»: غير ممنوح — شاشة الإذن "
                    + (hasScreen ? "متاحة" : "غير موجودة في هذا الجهاز"));
            return status();
        }
        log("إذن «تعديل إعدادات النظام»: ممنوح");

        starting = true;
        message = "جارٍ تشغيل نقطة الاتصال…";
        boolean wifiWasOn = false;
        try {
            // Remembered so client Wi-Fi is switched off before the attempts and back on only if
            // they all fail.
            try { wifiWasOn = wm.isWifiEnabled(); } catch (Throwable ignored) {}
            log("قبل المحاولة — Wi-Fi: " + (wifiWasOn ? "يعمل" : "متوقف")
                    + "، نقطة الاتصال: " + apStateName(apState()));
            if (wifiWasOn) forceWifiOff();

            final WifiConfiguration cfg = config(ssid, password);
            // Up to three attempts; the first failure reason is the one reported.
            String why = enable(cfg, "المحاولة 1");
            boolean up = waitUp(9000);
            if (!up) {
                // Second attempt: stop the AP, keep Wi-Fi off, save the
                // configuration and enable the saved profile.
                log("المحاولة 2: إيقاف Wi-Fi أولًا ثم التشغيل بالإعداد المحفوظ");
                try {
                    // Stops any half-started AP before retrying with the saved configuration;
                    // failures here are ignored.
                    WifiManager.class.getMethod("setWifiApEnabled",
                            WifiConfiguration.class, boolean.class).invoke(wm, null, false);
                } catch (Throwable ignored) {}
                if (wifiWasOn) {
                    try { wm.setWifiEnabled(false); }
                    catch (Throwable t) { log("تعذر إيقاف Wi-Fi: " + brief(t)); }
                    waitWifiOff(4000);
                }
                try {
                    // Saves the profile, then enable(null) starts the AP from the saved settings.
                    final Object saved = WifiManager.class
                            .getMethod("setWifiApConfiguration", WifiConfiguration.class)
                            .invoke(wm, cfg);
                    log("حفظ إعداد نقطة الاتصال: " + saved);
                } catch (Throwable t) {
                    log("تعذر حفظ إعداد نقطة الاتصال: " + brief(t));
                }
                final String why2 = enable(null, "المحاولة 2");
                if (why == null) why = why2;
                up = waitUp(9000);
                if (!up) {
                    // Third attempt: the explicit configuration again.
                    final String why3 = enable(cfg, "المحاولة 3");
                    if (why == null) why = why3;
                    up = waitUp(7000);
                }
            }
            // Read once after the attempts; both the failure message and the state label in it use
            // this value.
            final int state = apState();
            if (up) {
                message = "تعمل نقطة الاتصال بالاسم وكلمة المرور المعروضين "
                        + "(القيم مقروءة من النظام)";
                final WifiConfiguration live = apConfig();
                log("نجح التشغيل — الشبكة: "
                        + (live == null ? "؟" : unq(live.SSID)));
            } else {
                // Restore client Wi-Fi after a failed start.
                if (wifiWasOn) {
                    // Client Wi-Fi is restored only if it was on before, and the forced-off flag
                    // is cleared so stop() does not switch it on again.
                    try {
                        wm.setWifiEnabled(true);
                        wifiForcedOff = false;
                        log("أُعيد تشغيل Wi-Fi كما كان");
                    } catch (Throwable t) {
                        log("تعذر إعادة تشغيل Wi-Fi: " + brief(t));
                    }
                }
                // Chooses a message by reason: "SecurityException…" gives the refused-by-system
                // text, "NoSuchMethod…" the missing-API text, any other reason with a state other
                // than 14 the generic text, and state 14 or no reason at all the state-based text.
                if (why != null && why.startsWith("SecurityException")) {
                    message = "رفض نظام هذا الجهاز تشغيل نقطة الاتصال من التطبيقات ("
                            + why + ") — شغّلها من إعدادات الجهاز، أو صِل الجهاز "
                            + "والهاتف بشبكة واحدة";
                } else if (why != null && why.startsWith("NoSuchMethod")) {
                    message = "واجهة تشغيل نقطة الاتصال غير موجودة في نظام هذا "
                            + "الجهاز — صِل الجهاز والهاتف بشبكة Wi-Fi واحدة";
                } else if (state != 14 && why != null) {
                    message = "تعذر تشغيل نقطة الاتصال (" + why + ") — صِل الجهاز "
                            + "والهاتف بشبكة Wi-Fi واحدة";
                } else {
                    message = "حاول النظام تشغيل نقطة الاتصال ولم تبدأ (الحالة: "
                            + apStateName(state) + ") — غالبًا كرت Wi-Fi في هذا الجهاز "
                            + "لا يدعم وضع نقطة الاتصال. صِل الجهاز والهاتف بشبكة Wi-Fi واحدة";
                }
            }
            log("النتيجة: " + message);
        } catch (Throwable t) {
            // Any unexpected throwable still yields a message; the finally clears starting either
            // way.
            message = "تعذر تشغيل نقطة الاتصال (" + brief(t) + ")";
            log("خطأ غير متوقع: " + brief(t));
        } finally {
            starting = false;
        }
        return status();
    }

    // ---- Android 8+ path: LocalOnlyHotspot ----------------------------------

    @SuppressLint({"NewApi", "MissingPermission"})
    private JSONObject startLocalOnly() {
        // Either fine or coarse location permission is enough to proceed.
        final int fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        final int coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fine != PackageManager.PERMISSION_GRANTED
                && coarse != PackageManager.PERMISSION_GRANTED) {
            method = "LocalOnlyHotspot";
            message = "يتطلب Android 8+ إذن الموقع وتشغيل خدمة الموقع لبدء نقطة "
                    + "الاتصال المحلية — امنح الإذن من شاشة التطبيق";
            return status();
        }
        // The log is not cleared for these early returns, so status() still shows the previous
        // attempt.
        if (!locationServicesOn()) {
            method = "LocalOnlyHotspot";
            message = "خدمة الموقع متوقفة في إعدادات الجهاز، ونظام Android 8+ يرفض نقطة الاتصال "
                    + "المحلية بدونها — شغّلها من الإعدادات ← الموقع ثم أعد المحاولة";
            return status();
        }
        synchronized (diag) { diag.setLength(0); }
        log(Build.MANUFACTURER + " " + Build.MODEL + " — Android "
                + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + ") — LocalOnlyHotspot");
        lohsOnce();

        // If the first try failed while client Wi-Fi is on, turn Wi-Fi off and
        // try once more; on a second failure, turn Wi-Fi back on.
        if (reservation == null && safeWifiOn()) {
            log("المحاولة الأولى: " + message);
            forceWifiOff();
            lohsOnce();
            // Wi-Fi is turned back on only if forceWifiOff actually recorded switching it off.
            if (reservation == null && wifiForcedOff) {
                try {
                    wm.setWifiEnabled(true);
                    wifiForcedOff = false;
                    log("أُعيد تشغيل Wi-Fi كما كان");
                } catch (Throwable ignored) {}
            }
        }
        log("النتيجة: " + message);
        return status();
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    private void lohsOnce() {
        // Counted down once by onStarted, onFailed or a thrown start call; onStopped does not
        // touch it.
        final CountDownLatch latch = new CountDownLatch(1);
        // Start on the main thread; callbacks arrive there too. Off the main
        // thread, wait up to 12 s for onStarted/onFailed.
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    // Passing the main handler delivers the callbacks on the main thread, where
                    // they set the volatile fields read by other threads.
                    wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                        @Override public void onStarted(final WifiManager.LocalOnlyHotspotReservation r) {
                            reservation = r;
                            method = "LocalOnlyHotspot (Android " + Build.VERSION.RELEASE + ")";
                            message = "على Android 8 فأحدث يحدد النظام اسم الشبكة وكلمة "
                                    + "المرور ولا يمكن للتطبيق فرض Norlevex-Setup / 88888888 — "
                                    + "القيم المعروضة هي الفعلية";
                            latch.countDown();
                        }
                        @Override public void onStopped() {
                            reservation = null;
                            message = "توقفت نقطة الاتصال";
                        }
                        @Override public void onFailed(final int reason) {
                            reservation = null;
                            method = "LocalOnlyHotspot";
                            message = "فشل تشغيل نقطة الاتصال المحلية (رمز " + reason
                                    + "): تأكد من تشغيل خدمة الموقع وإيقاف مشاركة الإنترنت";
                            latch.countDown();
                        }
                    }, main);
                } catch (Throwable t) {
                    method = "LocalOnlyHotspot";
                    message = "تعذر بدء نقطة الاتصال المحلية: " + t.getClass().getSimpleName();
                    latch.countDown();
                }
            }
        });
        // On the main thread awaiting would block the looper that must run the posted request, so
        // it returns at once and reservation is still null when the caller checks it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // After 12 s without a callback it returns with whatever state exists then; a late
            // callback can still set the fields afterwards.
            try { latch.await(12, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
    }

    /** False only when a GPS or network provider exists and every such provider
     *  is disabled; an absent provider is not a disabled one. */
    private boolean locationServicesOn() {
        // Any failure, a missing LocationManager or an empty provider list all count as on.
        try {
            final LocationManager lm =
                    (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || lm.getAllProviders().isEmpty()) return true;
            boolean seen = false;
            // Example: GPS present and disabled, network provider absent gives false; GPS
            // disabled, network enabled gives true; neither present gives true.
            for (final String provider : new String[]{
                    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (!lm.getAllProviders().contains(provider)) continue;
                    if (lm.isProviderEnabled(provider)) return true;
                    seen = true;
                } catch (Throwable ignored) {}
            }
            return !seen;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Closes a held reservation, then also asks the hidden API to stop the AP whichever path
     * started it, and finally restores client Wi-Fi if a start switched it off.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized JSONObject stop() {
        final Object r = reservation;
        if (r != null) {
            try { r.getClass().getMethod("close").invoke(r); } catch (Throwable ignored) {}
            reservation = null;
        }
        try {
            WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                .invoke(wm, null, false);
        } catch (Throwable ignored) {}
        message = "أُوقفت نقطة الاتصال";
        if (wifiForcedOff) {
            // The suffix is added only if setWifiEnabled did not throw; the flag is cleared either
            // way.
            try { wm.setWifiEnabled(true); message += " وأُعيد تشغيل Wi-Fi"; }
            catch (Throwable ignored) {}
            wifiForcedOff = false;
        }
        return status();
    }
}
