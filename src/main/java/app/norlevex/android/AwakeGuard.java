package app.norlevex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * يُبقي الشاشة مضاءة ما دام العرض ظاهرًا، ويوقظها عند الحاجة، ويمنع مهلة
 * إطفاء الشاشة وشاشة التوقف من تغطية العرض. المستخدم الوحيد لـ PowerManager.
 */
final class AwakeGuard {

    private AwakeGuard() {}

    /** The display wants to be in front (set by hold, cleared when the user leaves with Home/Recents). */
    static volatile boolean wantFront;
    private static PowerManager.WakeLock lock;

    private static PowerManager pm(Context c) {
        return (PowerManager) c.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    /** Keeps the screen on while the display shows. */
    @SuppressWarnings("deprecation")
    static synchronized void hold(Activity a) {
        wantFront = true;
        try {
            if (lock == null) {
                lock = pm(a).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "norlevex:display");
                lock.setReferenceCounted(false);
            }
            lock.acquire();
        } catch (Throwable e) { CrashLog.record(a, "إبقاء الشاشة مضاءة", e, false); }
    }

    static synchronized void release() {
        wantFront = false;
        if (lock != null && lock.isHeld()) lock.release();
    }

    static boolean interactive(Context c) {
        PowerManager pm = pm(c);
        return pm == null || pm.isInteractive();
    }

    /** Turns the screen on; bringing the display to the front then ends a running screen saver. */
    @SuppressWarnings("deprecation")
    static void wakeNow(Context c) {
        try {
            PowerManager.WakeLock w = pm(c).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "norlevex:wake");
            w.acquire(5_000);
        } catch (Throwable e) { CrashLog.record(c, "إيقاظ الشاشة", e, false); }
    }

    private static boolean canWrite(Context c) {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(c);
    }

    /** With WRITE_SETTINGS granted, the screen-off timeout is pushed to its maximum; says what it did. */
    static String noScreenSaverTimeout(Context c) {
        try {
            if (!canWrite(c)) return "لا يوجد إذن تعديل إعدادات النظام — لم تُغيَّر";
            int old = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
            if (old == Integer.MAX_VALUE) return "معطلة من قبل";
            Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
            return "عُطّلت (كانت " + (old < 0 ? "غير معروفة" : old / 60_000 + " دقيقة") + ")";
        } catch (Throwable e) {
            return "تعذر التعديل: " + e.getMessage();
        }
    }

    /** The screen saver line of the TV checks. */
    static String status(Context c) {
        int t = Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        int saver = Settings.Secure.getInt(c.getContentResolver(), "screensaver_enabled", -1);
        return "مهلة إطفاء الشاشة: " + (t == Integer.MAX_VALUE ? "معطلة" : t < 0 ? "غير معروفة" : t / 60_000 + " دقيقة")
                + " — شاشة التوقف: " + (saver < 0 ? "غير معروفة" : saver == 1 ? "مفعّلة" : "معطلة")
                + (canWrite(c) ? "" : " — إذن تعديل الإعدادات غير ممنوح");
    }
}
