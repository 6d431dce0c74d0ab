package app.norlevex.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/** سجل آخر عطل للتطبيق مع تفاصيل الجهاز، وتتبّع حالة الجلسة السابقة لكشف الموت
 *  الصامت (موت بلا استثناء Java) وتفعيل الوضع الآمن تلقائياً عند تكراره. */
final class CrashLog {

    static final String FILE = "last-crash.txt";

    private CrashLog() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("norlevex-crash", Context.MODE_PRIVATE);
    }

    static File file(Context c) {
        return new File(c.getFilesDir(), FILE);
    }

    /** بصمة الجهاز والتطبيق (RAM، ABI، heap، الشاشة، الإصدار). */
    static String deviceInfo(Context c) {
        StringBuilder s = new StringBuilder();
        s.append("الجهاز: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
         .append(" | Android ").append(Build.VERSION.RELEASE)
         .append(" (SDK ").append(Build.VERSION.SDK_INT).append(')');
        try { s.append(" | ABI ").append(Build.SUPPORTED_ABIS[0]); } catch (Throwable ignore) {}
        try {
            ActivityManager am = (ActivityManager)
                c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // 1048576 is the number of bytes in a MiB.
            s.append(" | RAM ").append(mi.totalMem / 1048576L).append("MB")
             .append(" | heap ").append(Runtime.getRuntime().maxMemory() / 1048576L).append("MB");
        } catch (Throwable ignore) {}
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm);
            s.append(" | screen ").append(dm.widthPixels).append('x').append(dm.heightPixels)
             .append(" @").append(dm.densityDpi);
        } catch (Throwable ignore) {}
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            s.append(" | محراب ").append(pi.versionName);
        } catch (Throwable ignore) {}
        return s.toString();
    }

    /** يسجّل خطأً ويكتب تقريره، ويعيد عدد الأخطاء المميتة المسجلة خلال آخر خمس دقائق
     *  (بما فيها هذا الخطأ إن كان مميتاً).
     *  @param fatal الخطأ أوقف التطبيق. */
    static int record(Context c, String stage, Throwable t, boolean fatal) {
        int n = 0;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            SharedPreferences p = prefs(c);
            long now = System.currentTimeMillis();
            // تُحفظ أوقات الأخطاء المميتة الواقعة ضمن نافذة خمس دقائق فقط
            String old = p.getString("times", "");
            StringBuilder sb = new StringBuilder();
            for (String tk : old.split(",")) {
                try {
                    long tt = Long.parseLong(tk.trim());
                    // Only fatal times within the last 300000 ms (5 minutes) are kept and counted.
                    // Tokens that fail to parse, such as the single empty token from an empty
                    // string, are skipped.
                    if (now - tt < 300_000L) { sb.append(tt).append(','); n++; }
                } catch (Exception ignore) {}
            }
            if (fatal) { sb.append(now); n++; }
            SharedPreferences.Editor e = p.edit().putString("times", sb.toString());
            if (fatal) e.putLong("lastFatal", now);
            e.commit();
            // تقرير لم يُعرض بعد لا يُستبدل إلا بخطأ مميت
            if (fatal || !hasUnseen(c))
                write(c, (fatal ? "خطأ أوقف التطبيق" : "خطأ (لم يوقف التطبيق)")
                    + " — المرحلة: " + stage
                    + "\nالوقت: " + new java.util.Date()
                    + "\nآخر مرحلة تشغيل: " + p.getString("stage", "-")
                    + "\n" + deviceInfo(c)
                    + "\n\n" + sw.toString());
            return n;
        } catch (Throwable ignored) {
            // If anything throws, the count reached so far is returned.
            return n;
        }
    }

    static void write(Context c, String report) {
        try {
            FileOutputStream out = new FileOutputStream(file(c));
            try { out.write(report.getBytes("UTF-8")); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }

    /** يطلب عرض صفحة التقرير عند الفتح التالي (كتابة متزامنة). */
    static void requestPage(Context c) {
        // commit is used because the process may be about to die, and apply could lose the write.
        prefs(c).edit().putBoolean("unseen", true).commit();
    }

    /** يحفظ آخر مرحلة تشغيل وصلها التطبيق. */
    static void stage(Context c, String s) {
        prefs(c).edit().putString("stage", s).apply();
    }

    /** بداية جلسة جديدة: تُحفظ بصمة الإقلاع لتمييز إعادة تشغيل الجهاز لاحقاً. */
    static void runStarted(Context c) {
        // The boot count and uptime are saved so that rebootedSinceRun can tell a reboot apart
        // from a crash at the next launch.
        prefs(c).edit().putLong("runStarted", System.currentTimeMillis()).putBoolean("runClean", false)
                .putString("stage", "activity").putInt("runBoot", bootCount(c))
                .putLong("runElapsed", SystemClock.elapsedRealtime()).commit();
    }

    /** عدد مرات إقلاع الجهاز، أو -1 إن تعذّرت قراءته. */
    static int bootCount(Context c) {
        try {
            return android.provider.Settings.Global.getInt(
                    c.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT);
        } catch (Throwable ignored) { return -1; }
    }

    /** هل أُعيد إقلاع الجهاز منذ بدء الجلسة السابقة؟ يقارن عدد الإقلاعات إن توفّر،
     *  وإلا فالزمن المنقضي منذ الإقلاع. */
    static boolean rebootedSinceRun(Context c) {
        SharedPreferences p = prefs(c);
        int boot = p.getInt("runBoot", -1);
        int now = bootCount(c);
        // Boot counts are compared only when both were readable; -1 means unavailable.
        if (boot >= 0 && now >= 0) return boot != now;
        // Uptime restarts at boot, so a current value below the stored one means a reboot. With no
        // stored value (0), this is always false.
        return SystemClock.elapsedRealtime() < p.getLong("runElapsed", 0);
    }

    /** هل انتهت الجلسة السابقة والتطبيق ظاهر (دون استدعاء runPaused)؟ */
    static boolean wasOnScreen(Context c) {
        SharedPreferences p = prefs(c);
        // A missing runClean key reads as clean, so only an explicitly unclean session counts as
        // on screen.
        return p.getLong("runStarted", 0) > 0 && !p.getBoolean("runClean", true);
    }

    /** يضيف حدثاً مؤرَّخاً إلى سجل قصير يحتفظ بآخر 14 سطراً. */
    static void autoEvent(Context c, String msg) {
        try {
            SharedPreferences p = prefs(c);
            String ts = new java.text.SimpleDateFormat("MM-dd HH:mm:ss",
                    java.util.Locale.US).format(new java.util.Date());
            String old = p.getString("auto", "");
            StringBuilder sb = new StringBuilder();
            String[] lines = old.isEmpty() ? new String[0] : old.split("\n");
            // The last 13 old lines plus the new one give 14. With 20 stored lines, copying starts
            // at index 7.
            for (int i = Math.max(0, lines.length - 13); i < lines.length; i++)
                sb.append(lines[i]).append('\n');
            p.edit().putString("auto", sb.append(ts).append("  ").append(msg).toString())
                    .apply();
        } catch (Throwable ignored) {}
    }

    static String autoEvents(Context c) { return prefs(c).getString("auto", ""); }

    static void runPaused(Context c) { prefs(c).edit().putBoolean("runClean", true).commit(); }

    static void runResumed(Context c) { prefs(c).edit().putBoolean("runClean", false).apply(); }

    /** بلغ التشغيل حالة مستقرة: يُصفَّر عدّ الموت الصامت. */
    static void runStable(Context c) {
        prefs(c).edit().putString("stage", "stable").putInt("silent", 0).apply();
    }

    /** يُستدعى عند فتح التطبيق: هل انتهت الجلسة السابقة بكارثة صامتة (موت بلا أثر Java)؟
     *  إن كان كذلك يكتب تقريراً ليظهر للمستخدم لاحقاً.
     *  @return true إذا فُعِّل الوضع الآمن تلقائياً بعد موتين صامتين متتاليين على الأقل. */
    static boolean checkPreviousRun(Context c) {
        SharedPreferences p = prefs(c);
        long start = p.getLong("runStarted", 0L);
        if (start == 0L) return false; // لا جلسة سابقة مسجلة
        boolean clean = p.getBoolean("runClean", true);
        String stage = p.getString("stage", "");
        long lastFatal = p.getLong("lastFatal", 0L);
        boolean reboot = rebootedSinceRun(c);
        boolean updated = updatedSince(c, start);
        // The session marker is cleared and committed before any decision, so if this check itself
        // dies, the next launch finds no session and cannot count the same run twice.
        p.edit().putLong("runStarted", 0L).commit();
        // The run is not counted as a silent death if it was paused cleanly, the device rebooted,
        // the app was updated, the stable stage was reached, or a Java fatal error was recorded
        // after the session started.
        if (clean || reboot || updated || "stable".equals(stage) || lastFatal >= start) return false;
        int n = p.getInt("silent", 0) + 1;
        String ls = logcat();
        write(c, "توقف التطبيق دون رسالة خطأ من Java (غالبًا من مشغّل الرسوميات أو نفاد الذاكرة)\n"
            + "آخر مرحلة وصلها العرض: " + stage + " — مرات متتالية: " + n + "\n"
            + deviceInfo(c)
            + (n >= 2 ? "\nتم تفعيل الوضع الآمن تلقائيًا (رسم بالمعالج بدل كرت الشاشة، دون فيديو)." : "")
            + "\n\nسجل النظام للتطبيق:\n" + (ls.length() > 0 ? ls : "(غير متاح)"));
        SharedPreferences.Editor e = p.edit().putInt("silent", n);
        // Two or more consecutive silent deaths switch safe mode on, mark it as automatic so a new
        // version can undo it, and flag the report to be shown.
        if (n >= 2) e.putBoolean("safe", true).putBoolean("safeAuto", true)
                   .putBoolean("unseen", true);
        e.commit();
        return n >= 2;
    }

    /** آخر 90 سطراً من سجل النظام (التحذيرات فأعلى)، بمهلة قراءة ثلاث ثوانٍ. */
    static String logcat() {
        Process proc = null;
        try {
            // The log is dumped once without following (-d), limited to the last 1500 lines, with
            // warnings and above only.
            proc = Runtime.getRuntime().exec(
                new String[]{"logcat", "-d", "-v", "time", "-t", "1500", "*:W"});
            BufferedReader r = new BufferedReader(
                new InputStreamReader(proc.getInputStream(), "UTF-8"));
            java.util.ArrayDeque<String> kept = new java.util.ArrayDeque<>();
            long end = System.currentTimeMillis() + 3000;
            String line;
            // The three-second deadline is checked only after each line has been read.
            while ((line = r.readLine()) != null
                    && System.currentTimeMillis() < end) {
                if (line.contains("chatty") || line.length() == 0) continue;
                if (line.length() > 300) line = line.substring(0, 300);
                kept.add(line);
                // The deque holds at most the newest 90 lines.
                if (kept.size() > 90) kept.removeFirst();
            }
            StringBuilder sb = new StringBuilder();
            for (String k : kept) sb.append(k).append('\n');
            return sb.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            if (proc != null) try { proc.destroy(); } catch (Throwable ig) {}
        }
    }

    /** هل يوجد تقرير لم يُعرض بعد؟ */
    static boolean hasUnseen(Context c) {
        // Both the flag and the report file are required.
        return prefs(c).getBoolean("unseen", false) && file(c).exists();
    }

    /** عُرض التقرير: تُصفَّر العلامة وعدّادات الأخطاء. */
    static void markSeen(Context c) {
        prefs(c).edit().putBoolean("unseen", false).putString("times", "")
                .putInt("silent", 0).commit();
    }

    static boolean safeMode(Context c) { return prefs(c).getBoolean("safe", false); }

    static void setSafeMode(Context c, boolean on) {
        // A manual change clears safeAuto, so newVersion will not reset it unless the silent count
        // has reached 2.
        prefs(c).edit().putBoolean("safe", on).putBoolean("safeAuto", false).commit();
    }

    /** هل حُدِّث التطبيق منذ الوقت المعطى (بهامش ثانيتين)؟ */
    static boolean updatedSince(Context c, long sessionStart) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // An update up to 2000 ms before the session start still counts, to allow for small
            // clock differences.
            return pi.lastUpdateTime >= sessionStart - 2000;
        } catch (Throwable t) { return false; }
    }

    /** عند تغيّر رقم الإصدار يُصفَّر عدّ الموت الصامت، ويُلغى الوضع الآمن إن فُعِّل تلقائياً. */
    static void newVersion(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            int vc = pi.versionCode;
            SharedPreferences p = prefs(c);
            if (p.getInt("seenVersion", -1) != vc) {
                // Safe mode is undone only if it was set automatically or followed at least two
                // silent deaths. A manual choice otherwise survives the update.
                boolean had = p.getBoolean("safe", false)
                    && (p.getBoolean("safeAuto", false) || p.getInt("silent", 0) >= 2);
                SharedPreferences.Editor e = p.edit().putInt("seenVersion", vc)
                    .putInt("silent", 0);
                if (had) {
                    e.putBoolean("safe", false).putBoolean("safeAuto", false)
                           .putBoolean("unseen", false);
                    autoEvent(c, "إصدار جديد: أُلغي الوضع الآمن الذي فُعّل تلقائيًا");
                }
                e.commit();
            }
        } catch (Throwable ignored) {}
    }

    static String read(Context c) {
        try {
            File f = file(c);
            // The buffer is capped at 64 KiB, so the cast to int cannot overflow. A missing file
            // has length 0 and then fails to open, which returns "".
            byte[] buf = new byte[(int) Math.min(f.length(), 64 * 1024)];
            FileInputStream in = new FileInputStream(f);
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            in.close();
            return new String(buf, 0, off, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    /** يجدول فتح الشاشة المعطاة في مهمة جديدة بعد المهلة المعطاة. */
    static void openLater(Context c, Class<?> next, long delayMs) {
        try {
            Intent i = new Intent(c, next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int fl = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
            // FLAG_IMMUTABLE exists only from API 23.
            if (Build.VERSION.SDK_INT >= 23) fl |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(c,
                next == CrashActivity.class ? 9 : 7, i, fl);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // RTC fires by wall-clock time and does not wake a sleeping device.
            if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + delayMs, pi);
        } catch (Throwable ignored) {}
    }
}
