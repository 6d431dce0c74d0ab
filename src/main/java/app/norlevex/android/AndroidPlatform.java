/*
 * Adapts the core Platform contract to Android. The constructor sets up a private data folder with
 * a media subfolder that the image cache and the audio controller share. The remaining methods
 * give the core engine file access, off-screen drawing surfaces, device facts and logging. Most
 * behaviour goes through control, which dispatches a command name with JSON arguments to system
 * screens, diagnostics, location lookup, home-launcher switching or update installation, and
 * answers unknown names with an error object. A handler on the main looper runs the work Android
 * requires on the UI thread: location requests, the delayed restart, the home jump and the
 * settings callback.
 */
package app.norlevex.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.norlevex.core.Platform;
import app.norlevex.core.render.Gfx;
import app.norlevex.core.util.J;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/** Android implementation of the {@link Platform} contract. */
public final class AndroidPlatform implements Platform {

    /**
     * The application context is kept, so holding this object never pins the activity or service
     * that created it.
     */
    private final Context ctx;
    private final File data;
    /**
     * Posts work to the UI thread. It is used for location registration, the safe-mode restart,
     * the home jump and the settings listener.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    final ImageCache images;
    final AudioController audio;
    /**
     * Assigned from outside and read by onSettingsChanged on whatever thread calls it. Volatile
     * makes the latest assignment visible there, and null means no listener.
     */
    public volatile Runnable settingsListener;

    private final AndroidCityDb cities;
    private final HotspotManager hotspot;

    /**
     * mkdirs returns false when a folder already exists, and that result is ignored, so a new
     * instance reuses files already on disk.
     */
    public AndroidPlatform(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.data = new File(this.ctx.getFilesDir(), "norlevex");
        data.mkdirs();
        File media = new File(data, "media");
        media.mkdirs();
        this.images = new ImageCache(media);
        this.audio = new AudioController(media);
        this.cities = new AndroidCityDb(this.ctx);
        this.hotspot = new HotspotManager(this.ctx);
    }

    @Override public File dataDir() { return data; }

    /**
     * Names are relative to the APK's assets folder, and a missing asset throws IOException.
     */
    @Override public InputStream openAsset(String name) throws IOException {
        return ctx.getAssets().open(name);
    }

    @Override public CityDb cities() { return cities; }
    @Override public Hotspot hotspot() { return hotspot; }

    /**
     * Each call allocates its own ARGB bitmap, canvas and a Gfx bound to that canvas. The caller
     * draws through gfx(), calls encode as often as needed, and finally calls dispose, which
     * recycles the bitmap, so neither gfx nor encode may be used afterwards.
     */
    @Override public Surface newSurface(final int width, final int height) {
        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        final AndroidGfx gfx = new AndroidGfx(ctx.getAssets(), images);
        gfx.setCanvas(canvas);
        return new Surface() {
            @Override public Gfx gfx() { return gfx; }
            @Override public byte[] encode(String fmt, int quality) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Any format other than exactly "png" becomes JPEG. For PNG the quality argument
                // is ignored by compress because that format is lossless.
                Bitmap.CompressFormat cf = "png".equals(fmt) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                bmp.compress(cf, quality, out);
                return out.toByteArray();
            }
            @Override public void dispose() { bmp.recycle(); }
        };
    }

    // ---- device stats ----

    @Override public JSONObject deviceInfo() {
        org.json.JSONArray ips = new org.json.JSONArray();
        try {
            for (java.net.NetworkInterface ni :
                    java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                    if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress())
                        ips.put(J.obj("iface", ni.getName(), "ip", a.getHostAddress()));
                }
            }
        } catch (Exception ignored) {}
        // Memory and display as the OS reports them.
        ActivityManager am = (ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        ((android.view.WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(dm);
        // The first entry is the preferred ABI. An empty string is reported when the list is
        // missing or empty.
        String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                ? Build.SUPPORTED_ABIS[0] : "";
        // Byte counts use integer division by 1024*1024, so 3,900,000,000 bytes of total RAM
        // reports as 3719. The tv flag is the leanback feature alone, unlike the broader test in
        // deviceType.
        return J.obj("model", Build.MANUFACTURER + " " + Build.MODEL,
                "android", Build.VERSION.RELEASE, "sdk", Build.VERSION.SDK_INT,
                "abi", abi,
                "ramMb", mi.totalMem / (1024L * 1024L),
                "heapMb", Runtime.getRuntime().maxMemory() / (1024L * 1024L),
                "screen", dm.widthPixels + "x" + dm.heightPixels,
                "ips", ips,
                "tv", ctx.getPackageManager().hasSystemFeature("android.software.leanback"));
    }

    // ---- control commands ----

    private void startActivity(Intent intent) {
        // ctx is the application context, which can only start activities with this flag; without
        // it the launch fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Screens of other apps get a quiet period.
        boolean own = intent.getComponent() != null
                && ctx.getPackageName().equals(intent.getComponent().getPackageName());
        // Intents without an explicit component, such as the settings actions, count as another
        // app's screen, so they also call MainActivity.quiet(600_000).
        if (!own) MainActivity.quiet(600_000);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            // Every launch failure is rethrown as IllegalArgumentException with a user-facing
            // message. openHotspotSettings catches exactly this type to try its fallback.
            throw new IllegalArgumentException("هذه الشاشة غير متاحة على الجهاز");
        }
    }

    /**
     * Dispatches on the exact command name, and each branch builds its reply with J.obj. Branches
     * that call startActivity without a catch let its IllegalArgumentException reach the caller.
     */
    @Override public JSONObject control(String command, JSONObject args) {
        switch (command) {
            case "testAdhan": {
                String file = args.optString("file", "");
                // Volume comes from the engine setting adhan.audio.volume, defaulting to 80 when
                // it is absent. On failure the controller's last error travels with ok=false.
                boolean ok = audio.play(file,
                        J.i(App.engine().settings(), "adhan.audio.volume", 80));
                return J.obj("ok", ok, "error", ok ? "" : audio.lastError());
            }
            case "stopAudio":
                audio.stop();
                return J.obj("ok", true);
            case "diag": {
                // The failure report, the safe-mode switch and the tail of the run log.
                String logTail = "";
                try {
                    File f = new File(data, "log.txt");
                    if (f.exists()) {
                        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
                        // For a 10,000-byte log, from is 4000 and the buffer holds the final 6000
                        // bytes; a shorter file is read whole. The cut can land inside a
                        // multi-byte UTF-8 character, which decoding turns into a replacement
                        // character.
                        long from = Math.max(0, raf.length() - 6000); // last ~6 KB
                        byte[] buf = new byte[(int) (raf.length() - from)];
                        raf.seek(from);
                        raf.readFully(buf);
                        raf.close();
                        logTail = new String(buf, "UTF-8");
                    }
                } catch (Exception ignored) {}
                // Drawing performance of the display.
                Runtime rt = Runtime.getRuntime();
                // Reads counters held statically by DisplayView and AndroidGfx. Before the first
                // frame perfFrames is 0 and a placeholder text is sent instead. Locale.US keeps
                // the decimal separator a period in any device language, and heap in use is total
                // minus free, in whole MB.
                String perf = DisplayView.perfFrames == 0
                        ? "لم يُرسم العرض بعد"
                        : String.format(java.util.Locale.US,
                            "متوسط زمن رسم الإطار %.1f مللي ثانية، أطول إطار %.1f — %d إطار منذ التشغيل — الذاكرة %d من %d ميجابايت — أشكال مخزنة %d / مرسومة من جديد %d",
                            DisplayView.perfAvgMs, DisplayView.perfMaxMs, DisplayView.perfFrames,
                            (rt.totalMemory() - rt.freeMemory()) / 1048576,
                            rt.maxMemory() / 1048576,
                            AndroidGfx.pathHits, AndroidGfx.pathMisses);
                return J.obj("ok", true,
                        "report", CrashLog.read(ctx),
                        "safeMode", CrashLog.safeMode(ctx),
                        "device", CrashLog.deviceInfo(ctx),
                        "log", logTail,
                        "perf", perf,
                        "auto", CrashLog.autoEvents(ctx),
                        "hotspot", hotspot.diagnostics(),
                        "homeEnabled", homeEnabled(),
                        "homeDefault", homeIsDefault(),
                        "tv", TvChecks.status(ctx));
            }
            case "clearDiag":
                // Removes the failure report file and then records it as seen through CrashLog.
                CrashLog.file(ctx).delete();
                CrashLog.markSeen(ctx);
                return J.obj("ok", true);
            case "safeMode": {
                boolean on = args.optBoolean("on", false);
                CrashLog.setSafeMode(ctx, on);
                // The new switch is stored and the reply returned at once. The restart runs 1.5
                // seconds later on the main thread, leaving time for this reply to go out. It asks
                // CrashLog to reopen MainActivity after 800 and then ends the process.
                main.postDelayed(new Runnable() {
                    @Override public void run() {
                        CrashLog.runPaused(ctx);
                        CrashLog.openLater(ctx, MainActivity.class, 800);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }, 1500);
                return J.obj("ok", true, "safeMode", on);
            }
            case "openWifiSettings":
                startActivity(new Intent(
                        Settings.ACTION_WIFI_SETTINGS));
                return J.obj("ok", true);
            case "openDateSettings":
                startActivity(new Intent(
                        Settings.ACTION_DATE_SETTINGS));
                return J.obj("ok", true);
            case "openHotspotSettings": {
                // The tethering page of the system settings, else the wireless settings.
                Intent open = new Intent();
                // Names the settings app's tethering activity explicitly. Where it does not exist,
                // the IllegalArgumentException from startActivity drives the fallback. Being
                // another package's component, it also triggers the quiet period.
                open.setComponent(new ComponentName(
                        "com.android.settings", "com.android.settings.TetherSettings"));
                try {
                    startActivity(open);
                } catch (IllegalArgumentException fallback) {
                    startActivity(new Intent(
                            Settings.ACTION_WIRELESS_SETTINGS));
                }
                return J.obj("ok", true);
            }
            case "grantWriteSettings": {
                // When the permission is already held, the branch replies without opening any
                // screen.
                if (hotspot.canWrite())
                    return J.obj("ok", true, "granted", true,
                            "message", "الإذن ممنوح من قبل");
                // Flags NorlevexService that a grant is pending before the page for this package
                // is opened.
                NorlevexService.waitingGrant = true;
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName())));
                return J.obj("ok", true);
            }
            // Both command names open the same permissions screen.
            case "grantOverlay":
            case "openPermissions":
                PermissionsActivity.open(ctx);
                return J.obj("ok", true);
            case "tvStatus":
                return TvChecks.status(ctx);
            case "openLocalMenu":
                // The component belongs to this package, so no quiet period is triggered.
                startActivity(new Intent(ctx, LocalMenuActivity.class));
                return J.obj("ok", true);
            case "openSettings":
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                return J.obj("ok", true);
            case "homeStatus":
                return J.obj("ok", true, "enabled", homeEnabled(), "isDefault", homeIsDefault());
            case "setHome":
                // Enabling is the default. The reply re-reads both states after the change.
                setHome(args.optBoolean("on", true));
                return J.obj("ok", true, "enabled", homeEnabled(), "isDefault", homeIsDefault());
            case "requestLocation":
                return requestLocation();
            case "mediaInfo": {
                // The path is used as given. Any failure in setDataSource or in parsing the
                // duration becomes ok=false with durationMs 0.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(args.optString("path"));
                    String dur = mmr.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Duration metadata is a decimal string of milliseconds, and absent metadata
                    // yields 0.
                    return J.obj("ok", true, "durationMs", dur == null ? 0L : Long.parseLong(dur));
                } catch (Exception e) {
                    return J.obj("ok", false, "durationMs", 0, "error", "تعذر قراءة الفيديو: " + e.getMessage());
                } finally {
                    // release runs on every path, including the returns inside try and catch.
                    try { mmr.release(); } catch (Exception ignored) {}
                }
            }
            case "appInfo": {
                int code = 0;
                // versionCode stays 0 when the package lookup fails.
                try { code = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
                catch (Exception ignored) {}
                return J.obj("versionName", appVersion(), "versionCode", code,
                        "edition", PermissionsActivity.compatEdition(ctx) ? "tv-old" : "standard",
                        "model", (Build.MANUFACTURER + " " + Build.MODEL).trim(),
                        "android", Build.VERSION.RELEASE,
                        "sdk", Build.VERSION.SDK_INT,
                        "type", deviceType());
            }
            case "updatePrompt": {
                // Arguments are forwarded as extras. ready defaults to true and size to 0 when
                // they are absent.
                Intent up = new Intent(ctx, UpdatePromptActivity.class);
                up.putExtra("version", args.optString("versionName"));
                up.putExtra("notes", args.optString("notes"));
                up.putExtra("ready", args.optBoolean("ready", true));
                up.putExtra("size", args.optLong("size", 0));
                up.putExtra("current", args.optString("current"));
                startActivity(up);
                return J.obj("ok", true);
            }
            case "apkInfo": {
                // Inspect an APK before offering to install it: it must be a package
                // of this app and not older than the installed one.
                PackageManager pm = ctx.getPackageManager();
                // Returns null for files that cannot be parsed as an APK, which the next line
                // reports.
                android.content.pm.PackageInfo pi = pm.getPackageArchiveInfo(
                        args.optString("path"), 0);
                if (pi == null) return J.obj("error", "تعذر قراءة الحزمة — قد يكون الملف تالفًا");
                if (!ctx.getPackageName().equals(pi.packageName))
                    return J.obj("error", "هذه الحزمة ليست تطبيق محراب ("
                            + pi.packageName + ")");
                int current = 0;
                try { current = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode; }
                catch (Exception ignored) {}
                // Equal codes pass, so the same version can be reinstalled; only a strictly lower
                // code is refused. If the installed code cannot be read, current stays 0 and every
                // archive passes.
                if (pi.versionCode < current)
                    return J.obj("error", "إصدار الحزمة (" + pi.versionName
                            + ") أقدم من المثبت");
                // A package targeting an SDK below 23 cannot replace an installed one
                // that targets 23 or later.
                int newTarget = 0;
                if (pi.applicationInfo != null) newTarget = pi.applicationInfo.targetSdkVersion;
                int oldTarget = ctx.getApplicationInfo().targetSdkVersion;
                // A target of 0 means unknown and is let through. For example, target 21 over an
                // installed target of 28 is refused, while 22 over 22 passes.
                if (newTarget > 0 && newTarget < 23 && oldTarget >= 23)
                    return J.obj("error", "هذا ملف «نسخة التلفزيونات القديمة» (tv-old)، "
                            + "والمثبت الآن النسخة العادية، وAndroid يرفض تثبيتها فوقها. "
                            + "صدّر الإعدادات من «النسخ الاحتياطي والنقل»، ثم احذف محراب "
                            + "من التلفاز، ثم ثبّت ملف tv-old بالفلاشة واستورد الإعدادات. "
                            + "أو ارفع ملف النسخة العادية للتحديث مباشرة.");
                return J.obj("ok", true, "versionName", pi.versionName,
                        "versionCode", pi.versionCode, "currentCode", current);
            }
            case "installUpdate": {
                // Hand the uploaded APK to the system installer.
                File apk = UpdateProvider.file(ctx);
                // UpdateProvider.file is the location of the uploaded archive; without it there is
                // nothing to install.
                if (!apk.exists()) return J.obj("ok", false, "error", "لا يوجد ملف تحديث مرفوع");
                // From API 26 the app itself needs permission to install unknown apps. Its page
                // for this package is opened, and the user must retry after enabling it.
                if (Build.VERSION.SDK_INT >= 26
                        && !ctx.getPackageManager().canRequestPackageInstalls()) {
                    startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName())));
                    return J.obj("ok", false,
                            "error", "فُتحت على الشاشة صفحة «السماح بتثبيت التطبيقات» — فعّلها بالريموت ثم اضغط «تثبيت» مرة أخرى");
                }
                // CrashLog.runPaused is called before the installer takes over, as in the
                // safe-mode restart.
                CrashLog.runPaused(ctx);
                Intent i = new Intent(
                        Intent.ACTION_INSTALL_PACKAGE);
                // The content URI points at the update provider's authority. The read grant flag
                // lets the installer open that file without storage access of its own.
                i.setData(Uri.parse("content://app.norlevex.android.update/norlevex-update.apk"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
                try {
                    // The intent has no component, so going through the helper applies the quiet
                    // period. The helper's IllegalArgumentException lands in the catch below.
                    startActivity(i);
                    return J.obj("ok", true,
                            "message", "ظهرت نافذة التثبيت على الشاشة — اضغط «تثبيت» بالريموت. يعود محراب للعمل تلقائيًا بعد التحديث.");
                } catch (Exception e) {
                    return J.obj("ok", false, "error", "تعذر فتح مثبّت النظام: " + e.getMessage());
                }
            }
            default:
                return J.obj("ok", false, "error", "أمر غير معروف: " + command);
        }
    }

    /** Classifies the device as googletv, androidtv, tv or other. */
    private String deviceType() {
        // Any of three checks marks the device as a TV. After that, the presence of the named
        // launcher package, detected by getPackageInfo not throwing, outranks the feature flag
        // checked next.
        PackageManager pm = ctx.getPackageManager();
        boolean tv = pm.hasSystemFeature("android.software.leanback")
                || pm.hasSystemFeature("android.hardware.type.television")
                || TvChecks.isTv(ctx);
        if (!tv) return "other";
        // The Google TV launcher package marks a Google TV device.
        try {
            pm.getPackageInfo("com.google.android.apps.tv.launcherx", 0);
            return "googletv";
        } catch (Throwable ignored) {}
        if (pm.hasSystemFeature("com.google.android.tv.installed")) return "androidtv";
        return "tv";
    }

    // ---- location (Android location manager) ----

    @SuppressLint("MissingPermission")
    JSONObject requestLocation() {
        // Either the coarse or the fine permission is enough.
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean permitted = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // A missing service, a missing permission or no enabled provider each go straight to the
        // internet estimate, with the matching reason.
        if (lm == null || !permitted || lm.getProviders(true).isEmpty()) {
            // Without a usable provider the location is estimated over the internet.
            String why = lm == null ? "لا توجد خدمة موقع في الجهاز"
                    : !permitted ? "إذن الموقع غير ممنوح" : "لا يوجد مزوّد موقع في الجهاز";
            return internetLocation(why);
        }

        Location best = null;
        // Keeps the newest cached fix by timestamp across enabled providers, ignoring accuracy. A
        // provider that throws is skipped.
        for (String p : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (Exception ignored) {}
        }
        // With no cached fix, every enabled provider is asked for one update, and the calling
        // thread blocks up to 10 seconds for the first one. The first callback fills got and
        // releases the latch.
        if (best == null) {
            final Location[] got = new Location[1];
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            final LocationListener listener = new LocationListener() {
                @Override public void onLocationChanged(Location l) { got[0] = l; latch.countDown(); }
                @Override public void onStatusChanged(String p, int s, Bundle e) {}
                @Override public void onProviderEnabled(String p) {}
                @Override public void onProviderDisabled(String p) {}
            };
            // Registration is posted so callbacks arrive on the main looper while this thread
            // waits. If this method ran on the main thread, the posted task could not run until
            // the wait had timed out, so it must be called elsewhere.
            main.post(new Runnable() {
                @Override public void run() {
                    for (String p : lm.getProviders(true)) {
                        try { lm.requestSingleUpdate(p, listener, Looper.getMainLooper()); }
                        catch (Exception ignored) {}
                    }
                }
            });
            try { latch.await(10, java.util.concurrent.TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
            // The listener is removed whether a fix arrived, the wait timed out or it was
            // interrupted.
            main.post(new Runnable() { @Override public void run() {
                try { lm.removeUpdates(listener); } catch (Exception ignored) {}
            }});
            best = got[0];
        }
        if (best == null)
            return internetLocation("لم يجد الجهاز موقعه (أغلب أجهزة التلفاز بلا GPS)");
        // Coordinates are rounded to five decimals, so 24.7135517 becomes 24.71355.
        return J.obj("ok", true,
                "lat", Math.round(best.getLatitude() * 1e5) / 1e5,
                "lon", Math.round(best.getLongitude() * 1e5) / 1e5,
                "accuracy", best.getAccuracy(), "provider", best.getProvider(),
                "source", "device");
    }

    /** An approximate location from IpLocate, labelled with the reason it was used. */
    private JSONObject internetLocation(String why) {
        // A failed lookup still yields ok=true, but the object then holds only a message asking
        // for manual entry and no coordinates.
        JSONObject r = app.norlevex.core.net.IpLocate.locate();
        if (!r.optBoolean("ok"))
            return J.obj("ok", true, "message", why + "، ولم ينجح التحديد عبر الإنترنت: "
                    + r.optString("error") + ". أدخل المدينة أو الإحداثيات يدويًا.");
        // The tags are added in place to the object that IpLocate returned.
        J.set(r, "source", "internet");
        J.set(r, "approx", true);
        J.set(r, "why", why);
        return r;
    }

    // ---- home launcher ----
    //
    // The home role is an activity-alias that is enabled or disabled on demand.

    private ComponentName homeAlias() {
        // The class name must match an activity-alias component declared for this package.
        return new ComponentName(ctx, "app.norlevex.android.HomeAlias");
    }

    boolean homeEnabled() {
        try {
            // Only the explicitly enabled state counts. A component never toggled reports the
            // default state and so reads as false, whatever its declared default.
            return ctx.getPackageManager().getComponentEnabledSetting(homeAlias())
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether the system resolves the HOME intent to this app. */
    boolean homeIsDefault() {
        try {
            // Resolves HOME the way the system would with MATCH_DEFAULT_ONLY. When no default is
            // chosen and a chooser would appear, the result belongs to the system resolver rather
            // than this package, so the answer is false.
            android.content.pm.ResolveInfo ri = ctx.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_HOME),
                    PackageManager.MATCH_DEFAULT_ONLY);
            return ri != null && ri.activityInfo != null
                    && ctx.getPackageName().equals(ri.activityInfo.packageName);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Toggles the alias only, without bringing up the home screen. */
    void setHomeAliasOnly(boolean on) {
        // DONT_KILL_APP keeps this process running through the component change.
        ctx.getPackageManager().setComponentEnabledSetting(homeAlias(),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                   : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Toggles the alias like setHomeAliasOnly, then logs the change and, when enabling, jumps
     * home.
     */
    void setHome(boolean on) {
        ctx.getPackageManager().setComponentEnabledSetting(homeAlias(),
                on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                   : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        log("home alias " + (on ? "enabled" : "disabled"));
        if (on) {
            // The quiet call comes first, and the home jump follows 600 ms later on the main
            // thread.
            MainActivity.quiet(180_000);
            // Go home like the home button; if nothing takes HOME, open the home settings.
            main.postDelayed(new Runnable() {
                @Override public void run() {
                    // Launched on ctx directly rather than through the startActivity helper, so no
                    // extra quiet period is added and no exception escapes the posted task.
                    try {
                        ctx.startActivity(new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_HOME)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable e) {
                        try {
                            ctx.startActivity(new Intent(
                                    Settings.ACTION_HOME_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable ignored) {}
                    }
                }
            }, 600);
        }
    }

    // ---- callbacks ----

    @Override public void onSettingsChanged() {
        // Run the registered listener on the main thread.
        Runnable listener = settingsListener;
        // The field is read once into a local, so a concurrent change cannot make it null between
        // the check and the post.
        if (listener != null) main.post(listener);
    }

    @Override public void onMediaChanged(String fileName) {
        // The changed file name is passed to the image cache for invalidation.
        images.invalidate(fileName);
    }

    @Override public void log(String line) {
        android.util.Log.i("Norlevex", line);
        try {
            File logFile = new File(data, "log.txt");
            // The size check runs before the append, so the file can pass 256 KB by one line
            // before the next call clears it. A missing file has length 0.
            if (logFile.length() > 256 * 1024) logFile.delete(); // start over past 256 KB
            java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
            // Each line is prefixed with Date.toString in the device's default time zone, and
            // close runs even if the write throws.
            try { fw.write(new java.util.Date() + " " + line + "\n"); } finally { fw.close(); }
        } catch (IOException ignored) {}
    }

    @Override public String appVersion() {
        try {
            // versionName may be null when the package sets none. "?" is returned only when the
            // lookup throws.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
