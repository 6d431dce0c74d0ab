/*
 * Runs as a foreground service that keeps a local HTTP control server running, announces it on the
 * local network, can switch on a hotspot, and keeps pushing MainActivity back to the front.
 * onCreate posts the notification, starts the server (with discovery and a delayed TLS setup),
 * registers a screen-state receiver and schedules a one-minute watchdog. All timed work goes
 * through mainHandler, so onDestroy cancels it in one call. Static fields let activities and other
 * callers query the server, start the hotspot or ask for a reopen without binding. bringToFront
 * schedules several delayed attempts, and each opens MainActivity only when no other app screen is
 * open and the quiet period has passed.
 */
package app.norlevex.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import app.norlevex.core.Engine;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.server.Api;
import app.norlevex.core.server.Discovery;
import app.norlevex.core.server.Http;
import app.norlevex.core.server.LocalTls;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import org.json.JSONObject;

/**
 * NorlevexService — خدمة أمامية: خادم HTTP للوحة التحكم، الاكتشاف على الشبكة، نقطة الوصول،
 * وإعادة العرض إلى المقدمة.
 */
public final class NorlevexService extends Service {

    /**
     * Notification channel id, used both to create the channel and to build the notification on
     * API 26 and above.
     */
    private static final String CH = "norlevex";
    /** وضع الأمان: لا اكتشاف على الشبكة. */
    static volatile boolean safe = false;
    /** بانتظار منح إذن تعديل إعدادات النظام لتشغيل نقطة الوصول. */
    static volatile boolean waitingGrant = false;
    /** يمنع تشغيل نقطة الوصول مرتين في آنٍ واحد. */
    private static volatile boolean hotspotBusy = false;
    /**
     * api and http are static so other classes read them through api(), serverRunning() and
     * httpPort(). onDestroy does not clear them, so a later instance whose server still runs
     * returns early from startServer.
     */
    private static Api api;
    /**
     * Set in onCreate and cleared in onDestroy; bringBack uses it to reach the live service.
     */
    private static volatile NorlevexService instance;
    private static Http http;
    /**
     * Runs the hotspot delay, the watchdog and the reopen attempts on the main thread, so
     * removeCallbacksAndMessages in onDestroy drops them all.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver screenReceiver;
    private WifiManager.MulticastLock mlock;

    public static void start(Context c) { start(c, null); }

    /** {@code reason} إن وُجد يُعيد العرض إلى المقدمة. */
    public static void start(Context c, String reason) {
        Intent i = new Intent(c, NorlevexService.class);
        // onStartCommand reads this extra; without it, starting the service never reopens the
        // display.
        if (reason != null) i.putExtra("reason", reason);
        try {
            // On API 26 and above the service must call startForeground soon after this, which
            // setup does. Start failures are swallowed, so the caller carries on.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) { /* لا رمي عند تعذّر البدء */ }
    }

    /** تشغيل في وضع الأمان. */
    public static void startSafe(Context c) { safe = true; start(c); }

    public static Api api() { return api; }
    public static boolean serverRunning() { return http != null && http.isRunning(); }
    /**
     * Falls back to 8080 before any server object exists, the same default startServer reads from
     * settings.
     */
    public static int httpPort() { return http == null ? 8080 : http.port(); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Set before setup so that bringBack works even if setup throws.
        instance = this;
        try { CrashLog.autoEvent(this, "مهلة شاشة التوقف: " + AwakeGuard.noScreenSaverTimeout(this)); }
        catch (Throwable ignored) { }
        // A setup failure is only recorded; the receiver and the watchdog are still registered
        // below.
        try { setup(); }
        catch (Throwable e) { CrashLog.record(this, "خدمة لوحة التحكم", e, false); }
        registerScreenReceiver();
        // إن كان العرض ظاهرًا قبل توقف الخدمة فأعِده.
        try {
            // Reopens only when no MainActivity instance exists, CrashLog reports the display was
            // on screen, and autostart is on.
            if (MainActivity.current == null && CrashLog.wasOnScreen(this) && autostart()) {
                CrashLog.autoEvent(this, "أُعيد تشغيل الخدمة — فتح العرض");
                bringToFront("restart");
            }
        } catch (Throwable ignored) { }
        // First watchdog tick comes after one minute; after that the watchdog reschedules itself.
        mainHandler.postDelayed(watchdog, 60_000L);
    }

    @SuppressLint("NewApi")
    private void setup() {
        Notification.Builder nb;
        // On 26 and above the minimum importance goes on the channel; below that the builder sets
        // minimum priority.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(CH, "محراب", NotificationManager.IMPORTANCE_MIN));
            nb = new Notification.Builder(this, CH);
        } else {
            nb = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN);
        }
        // FLAG_IMMUTABLE (0x04000000) على 23+.
        int imm = Build.VERSION.SDK_INT >= 23 ? 0x04000000 : 0;
        PendingIntent pi = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), imm);
        nb.setContentTitle("محراب يعمل")
          .setContentText("لوحة التحكم المحلية متاحة على الشبكة")
          .setSmallIcon(R.drawable.ic_stat)
          .setContentIntent(pi).setOngoing(true);

        // Fixed notification id 42; the server is still started if this call fails.
        try { startForeground(42, nb.build()); }
        catch (Throwable e) { CrashLog.record(this, "إشعار الخدمة", e, false); } // لا يُسقط الخدمة نفسها
        startServer();
        // تشغيل نقطة الوصول تلقائيًا بعد مهلة قصيرة.
        if (J.b(App.engine().savedSettings(), "network.hotspotAuto", true)) {
            // The hotspot starts 4 seconds after the server; the setting defaults to on when
            // absent.
            mainHandler.postDelayed(new Runnable() { @Override public void run() {
                startHotspotAsync();
            } }, 4_000L);
        }
    }

    /** يُستدعى حين يُمنح إذن تعديل إعدادات النظام. */
    static void maybeGranted(Context c) {
        // Acts only when a grant was awaited and the API is below 26; on 26 and above it returns
        // without starting.
        if (!waitingGrant || Build.VERSION.SDK_INT >= 26) return;
        try {
            // On 23 to 25 it checks the permission really was granted; if not, waitingGrant stays
            // true so a later call can retry.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(c)) return;
        } catch (Throwable ignored) { return; }
        // Cleared before starting so a repeated grant callback does not start the hotspot a second
        // time.
        waitingGrant = false;
        startHotspotAsync();
    }

    static void startHotspotAsync() {
        // Returns at once while an earlier start is still running; the flag is cleared in finally.
        if (hotspotBusy) return;
        hotspotBusy = true;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            Engine eng = App.engine();
            try {
                // If the hotspot is already enabled, the status is only logged. Otherwise it
                // starts with the saved SSID and password, or the defaults when they are absent.
                JSONObject st = eng.pf.hotspot().status();
                if (!st.optBoolean("enabled"))
                    st = eng.pf.hotspot().start(J.str(eng.savedSettings(), "network.ssid", Defaults.HOTSPOT_DEFAULT_SSID),
                                                J.str(eng.savedSettings(), "network.pass", Defaults.HOTSPOT_DEFAULT_PASS));
                eng.pf.log("hotspot: " + (st.optBoolean("enabled")
                        ? "on " + st.optString("ssid") : "off — " + st.optString("message")));
                // الإذن مطلوب وله شاشة: اطلبه من المستخدم.
                if (!st.optBoolean("enabled") && st.optBoolean("needsPermission")
                        && st.optBoolean("permissionScreen")) MainActivity.askWriteSettings();
            } catch (Throwable e) {
                eng.pf.log("hotspot start failed: " + e);
            } finally {
                // Cleared even on failure so a later attempt is not blocked.
                hotspotBusy = false;
            }
            // Runs after every attempt, successful or not, so the engine always refreshes its
            // hotspot state.
            eng.invalidateHotspot();
            eng.bump();
        } }, "hotspot");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * The watchdog calls this every minute; while the server runs, the running check makes the
     * call a no-op.
     */
    private synchronized void startServer() {
        if (http != null && http.isRunning()) return;
        Engine eng = App.engine();
        // With no engine yet, nothing starts; the watchdog tries again a minute later.
        if (eng == null) return;
        // A fresh Api replaces the static one each time the server is rebuilt.
        api = new Api(eng);
        // Example: with no saved port the server binds 8080; if that throws, the catch retries on
        // 8090 and records 8090 as the engine's port.
        int port = J.i(eng.savedSettings(), "network.port", 8080);
        try {
            http = new Http(port, api);
            eng.httpPort = port;
            http.start();
            eng.pf.log("server on " + port);
            startDiscovery(eng, port);
            startLocationPage(eng, port);
        } catch (Throwable e) {
            eng.pf.log("server failed on " + port + ": " + e);
            try { // جرّب 8090 إن فشل المنفذ المضبوط
                // The fallback reuses the same Api. If it also fails, only a log line remains and
                // the next watchdog tick calls startServer again.
                http = new Http(8090, api); http.start();
                eng.httpPort = 8090;
                startDiscovery(eng, 8090);
                startLocationPage(eng, 8090);
            } catch (Throwable e2) { eng.pf.log("server failed: " + e2); }
        }
    }

    /** يُجهّز TLS المحلي في خيط خلفي بعد مهلة؛ الفشل يُسجَّل فقط. */
    private static void startLocationPage(final Engine engine, final int httpPort) {
        // Sleeps 25 seconds before preparing TLS; an interrupt during the sleep abandons the
        // setup.
        Thread t = new Thread(new Runnable() { @Override public void run() {
            try { Thread.sleep(LOCATION_PAGE_DELAY_MS); }
            catch (InterruptedException ie) { return; }
            try { LocalTls.ensure(engine, httpPort, null); }
            catch (Throwable e) { engine.pf.log("location page: " + e); }
        } }, "norlevex-tls");
        // Daemon thread at lowest priority, so the delayed setup yields to other work.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** المهلة بعد بدء الخادم قبل تجهيز TLS المحلي. */
    private static final long LOCATION_PAGE_DELAY_MS = 25_000L;

    /** يُعلن عن هذا الجهاز على الشبكة المحلية مع قفل البث المتعدد؛ لا يعمل في وضع الأمان. */
    private void startDiscovery(Engine engine, int port) {
        // Skipped both when safe was set by startSafe and when CrashLog reports safe mode.
        if (safe || CrashLog.safeMode(this)) return;
        try {
            // The lock is made once per instance, so later calls after a server rebuild reuse it;
            // onDestroy releases it.
            if (mlock == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    mlock = wm.createMulticastLock("norlevex-discovery");
                    mlock.setReferenceCounted(false); // إطلاق واحد يكفي وإن طُلب مرارًا
                    mlock.acquire();
                }
            }
        } catch (Throwable e) { engine.pf.log("multicast lock: " + e); }
        // Discovery is started even if acquiring the lock failed.
        try { Discovery.start(engine, port); }
        catch (Throwable e) { engine.pf.log("discovery: " + e); }
    }

    /** إن حمل الطلب سببًا أُعيد العرض إلى المقدمة. */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // The system passes a null intent when it recreates a sticky service; onCreate handles
        // reopening in that case.
        String reason = intent == null ? null : intent.getStringExtra("reason");
        if (reason != null) bringToFront(reason);
        return START_STICKY;
    }

    /**
     * يتفقد كل دقيقة: يُعيد تشغيل الخادم إن توقف، ويُعيد العرض إن بقي مخفيًا
     * أطول من {@code system.relaunchMinutes}.
     */
    private final Runnable watchdog = new Runnable() { @Override public void run() {
        try {
            Engine eng = App.engine();
            if (eng == null) return;
            // Restarts the server if it has stopped.
            startServer();
            // 0 disables relaunch. Example: with 5, the display is reopened once it has been
            // hidden longer than 5 × TimeUtil.MIN milliseconds, provided hiddenSince was recorded
            // and the local menu is closed.
            int minutes = J.i(eng.savedSettings(), "system.relaunchMinutes", 0);
            if (minutes > 0 && !MainActivity.visible && MainActivity.hiddenSince > 0L
                    && System.currentTimeMillis() - MainActivity.hiddenSince > minutes * TimeUtil.MIN
                    && !LocalMenuActivity.open) {
                Intent i = new Intent(NorlevexService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK is required when starting an activity from a service context.
                try { startActivity(i); } catch (Exception ignored) { }
            }
        } catch (Throwable e) {
            CrashLog.record(NorlevexService.this, "مراقب الخدمة", e, false);
        } finally {
            // Rescheduled in finally, so the early return for a null engine and any exception
            // still keep the loop going.
            mainHandler.postDelayed(this, WATCHDOG_PERIOD_MS);
        }
    } };

    private static final long WATCHDOG_PERIOD_MS = 60_000L;

    private void registerScreenReceiver() {
        // Registers only once per instance.
        if (screenReceiver != null) return;
        screenReceiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(a) || Intent.ACTION_SHUTDOWN.equals(a)) {
                // The OR keeps the flag true across repeated screen-off events until a screen-on
                // clears it.
                screenOffWhileShowing |= MainActivity.visible;
                CrashLog.runPaused(NorlevexService.this);
                CrashLog.autoEvent(NorlevexService.this, Intent.ACTION_SHUTDOWN.equals(a)
                        ? "إطفاء الجهاز" : "انطفأت الشاشة");
            } else if (Intent.ACTION_DREAMING_STARTED.equals(a)) {
                // شاشة التوقف: أيقظ الشاشة وأعِد العرض.
                if (AwakeGuard.wantFront && autostart()) {
                    CrashLog.autoEvent(NorlevexService.this, "بدأت شاشة التوقف — أُوقفت وأُعيد العرض");
                    AwakeGuard.wakeNow(NorlevexService.this);
                    bringToFront("dream");
                }
            } else {
                // Covers SCREEN_ON, USER_PRESENT and DREAMING_STOPPED, and logs the last part of
                // the action name, for example "SCREEN_ON" from "android.intent.action.SCREEN_ON".
                CrashLog.autoEvent(NorlevexService.this, a.substring(a.lastIndexOf('.') + 1) + " — عادت الشاشة");
                screenOffWhileShowing = false;
                bringToFront("screen");
            }
        } };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SHUTDOWN);
        f.addAction(Intent.ACTION_USER_PRESENT);
        f.addAction("android.intent.action.DREAMING_STOPPED");
        f.addAction(Intent.ACTION_DREAMING_STARTED);
        // On failure the service keeps running without screen events.
        try { registerReceiver(screenReceiver, f); }
        catch (Throwable e) { CrashLog.record(this, "استقبال تشغيل الشاشة", e, false); }
    }

    /** هل انطفأت الشاشة والعرض ظاهر؟ */
    private volatile boolean screenOffWhileShowing;

    /** يوقظ الشاشة ويُعيد العرض إن كانت الخدمة قائمة. */
    static void bringBack(Context c, String reason) {
        // Read once into a local so that onDestroy clearing the field meanwhile cannot change
        // which instance is used.
        NorlevexService s = instance;
        if (s == null) return;
        AwakeGuard.wakeNow(c);
        s.bringToFront(reason);
    }

    /** إعداد التشغيل التلقائي؛ مفعّل ما لم يُهيّأ المحرّك بعد. */
    private boolean autostart() {
        Engine eng = App.engine();
        // A missing engine counts as enabled.
        return eng == null || J.b(eng.savedSettings(), "system.autostart", true);
    }

    void bringToFront(String reason) {
        // autostart is checked here and again inside each attempt, since the setting may change
        // during the delays.
        if (!autostart()) return;
        // محاولات متكررة لإظهار العرض بمهل تختلف حسب السبب.
        long[] delays = "boot".equals(reason)
                ? new long[]{ 0, 4000, 10000, 20000, 35000, 60000, 90000 }
                : "restart".equals(reason)
                ? new long[]{ 1500, 6000 }
                : "covered".equals(reason) || "dream".equals(reason)
                ? new long[]{ 1200, 4000, 10000 }
                : new long[]{ 300, 3000, 8000, 15000 };
        // Each delay posts its own attempt. For example, "boot" gives seven tries from 0 to 90
        // seconds, "restart" two, "covered" or "dream" three, and any other reason four, at 0.3,
        // 3, 8 and 15 seconds.
        for (long dly : delays) mainHandler.postDelayed(new Runnable() { @Override public void run() {
            // An attempt does nothing if the display is already visible, any of the listed screens
            // is open, or the clock is before quietUntil.
            if (!MainActivity.visible
                    && !LocalMenuActivity.open && !CrashActivity.open && !PermissionsActivity.open
                    && !PanelActivity.open && !UpdatePromptActivity.open
                    && autostart() && System.currentTimeMillis() >= MainActivity.quietUntil) {
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one.
                Intent i = new Intent(NorlevexService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try { startActivity(i); } catch (Throwable e) {
                    CrashLog.record(NorlevexService.this, "فتح العرض تلقائيًا", e, false);
                }
            }
        } }, dly);
    }

    @Override public void onDestroy() {
        // Cleared only if it still points here, so a newer instance that has already registered is
        // kept.
        if (instance == this) instance = null;
        try { if (screenReceiver != null) unregisterReceiver(screenReceiver); } catch (Throwable ignored) { }
        screenReceiver = null;
        // Drops the watchdog and any pending reopen or hotspot start, so none runs for a destroyed
        // service.
        mainHandler.removeCallbacksAndMessages(null);
        // The lock is released once, whatever the number of acquires, because it is not reference
        // counted.
        if (mlock != null) { try { mlock.release(); } catch (Throwable ignored) { } mlock = null; }
        super.onDestroy();
    }
}
