/*
 * Collects TV-specific device checks: whether the device is a TV, the system's inactivity
 * screen-off timeout, and a diagnostic JSON snapshot. isTv and energySaverMinutes are the shared
 * building blocks. status combines them with permission, screensaver and web-engine details.
 * energyText turns the timeout into guidance text, and addEnergyHint places that text and a
 * settings button into a caller's layout. isTv, energySaverMinutes and webViewVersion catch every
 * Throwable and fall back to false, -1 or an empty string.
 */
package app.norlevex.android;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.norlevex.core.util.J;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * فحوصات خاصة بالتلفاز: وضع التلفاز، ومهلة إيقاف الشاشة، وحالة الجهاز للتشخيص.
 */
final class TvChecks {

    /**
     * Static helpers only; no instances.
     */
    private TvChecks() {}

    /** هل الجهاز تلفاز (Leanback أو وضع تلفزيون)؟ */
    static boolean isTv(Context c) {
        // The UI mode check runs first; if it throws or the mode is not television, control falls
        // through to the Leanback feature check.
        try {
            UiModeManager um = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        } catch (Throwable ignored) {}
        // The Leanback feature check is the fallback, so a device that declares Leanback counts as
        // a TV even when its current UI mode is not television.
        try { return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * مهلة «إيقاف الشاشة عند عدم الاستخدام» بالدقائق، مقروءة من الإعداد attentive_timeout
     * (بالمللي ثانية)؛ أو -1 إن لم تُضبط أو تعذّرت قراءتها.
     */
    static long energySaverMinutes(Context c) {
        try {
            // The setting holds milliseconds; -1 is returned when it is unset.
            long v = Settings.Secure.getLong(c.getContentResolver(), "attentive_timeout", -1);
            // Only positive values are converted, and the integer division truncates: 900000 ms
            // gives 15, and 30000 ms gives 0. A result of 0 then gets the generic text in
            // energyText.
            if (v > 0) return v / 60000L;
        } catch (Throwable ignored) {}
        return -1;
    }

    /** حالة الجهاز والأذونات وإصدار Android ومحرّك الويب — للتشخيص. */
    static JSONObject status(Context c) {
        JSONArray perms = new JSONArray();
        // One JSON entry is built per permission returned by needed(c). The noScreen flag is read
        // from prefs under "noScreen-" plus the permission id, and defaults to false.
        for (String perm : PermissionsActivity.needed(c)) {
            perms.put(J.obj("id", perm, "title", PermissionsActivity.title(perm),
                    "why", PermissionsActivity.why(perm),
                    "granted", PermissionsActivity.granted(c, perm),
                    "noScreen", PermissionsActivity.prefs(c).getBoolean("noScreen-" + perm, false)));
        }
        long saver = energySaverMinutes(c);
        // energyCheck uses the same API 29+ and TV condition that addEnergyHint uses to decide
        // whether to show its hint.
        return J.obj("ok", true, "sdk", Build.VERSION.SDK_INT,
                "release", Build.VERSION.RELEASE,
                "tv", isTv(c),
                "model", Build.MANUFACTURER + " " + Build.MODEL,
                "permissions", perms, "wizardDone", PermissionsActivity.done(c),
                "energySaverMinutes", saver,                       // مهلة إيقاف الشاشة الاقتصادي (-1 إن لم تُقرأ)
                "energyCheck", Build.VERSION.SDK_INT >= 29 && isTv(c),
                "screensaver", AwakeGuard.status(c),
                "webview", webViewVersion(c),
                "edition", PermissionsActivity.compatEdition(c) ? "tv-old" : "standard");
    }

    /** نص يوضح مهلة إيقاف الشاشة وكيفية تغييرها من إعدادات التلفاز. */
    static String energyText(Context c) {
        long min = energySaverMinutes(c);
        // Positive minutes that are an exact multiple of 60 are shown in hours, so 120 reads as 2
        // hours and 90 stays 90 minutes. A result of 0 or -1 selects the generic explanation
        // instead.
        return min > 0
                ? "تطفئ إعدادات التلفاز الشاشة بعد "
                  + (min >= 60 && min % 60 == 0 ? (min / 60) + " ساعة" : min + " دقيقة")
                  + " دون استخدام الريموت، ولا يستطيع أي تطبيق منع ذلك. غيّرها إلى «أبدًا» من: "
                  + "الإعدادات ← النظام ← الطاقة ← إيقاف الشاشة عند عدم الاستخدام (يختلف الاسم بحسب الشركة)."
                : "في Android TV وGoogle TV 10 فأحدث قد يطفئ النظام الشاشة بعد مدة دون استخدام "
                  + "الريموت. إن حدث ذلك فاضبط من الإعدادات ← النظام ← الطاقة: إيقاف الشاشة عند "
                  + "عدم الاستخدام ← «أبدًا».";
    }

    /** يضيف إلى الصفحة إيضاح مهلة إيقاف الشاشة مع زر يفتح إعدادات التلفاز
     *  (على التلفاز بـ Android 10 فأحدث فقط). */
    static void addEnergyHint(Activity activity, LinearLayout root, Typeface tf) {
        // Nothing is added below API 29 or on non-TV devices, so the page is left unchanged there.
        if (Build.VERSION.SDK_INT < 29 || !isTv(activity)) return;
        TextView tv = new TextView(activity);
        tv.setText(energyText(activity));
        tv.setTextSize(17);
        // The colour of the text depends on whether a timeout could actually be read.
        tv.setTextColor(energySaverMinutes(activity) > 0 ? 0xFFFFCC80 : 0xFFB0C4BC);
        tv.setTypeface(tf);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(0, 18, 0, 6);
        root.addView(tv);
        Button b = new Button(activity);
        b.setText("فتح إعدادات التلفاز");
        b.setTypeface(tf); b.setAllCaps(false); b.setTextSize(17);
        b.setOnClickListener(v -> {
            // MainActivity.quiet is called with 600000 ms (ten minutes) before the settings screen
            // is launched.
            MainActivity.quiet(600_000L);
            // If no activity handles the settings intent, the failure is swallowed and the click
            // does nothing.
            try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
            catch (Throwable ignored) {}
        });
        root.addView(b);
    }

    /** إصدار أول حزمة محرّك ويب مثبتة، أو نص فارغ إن لم توجد. */
    static String webViewVersion(Context c) {
        // Packages are probed in this order and the first installed one wins. getPackageInfo
        // throws for a missing package, and that exception moves the loop to the next candidate.
        for (String pkg : new String[]{"com.google.android.webview", "com.android.webview",
                "com.android.chrome", "com.google.android.apps.chrome"}) {
            try {
                PackageInfo p = c.getPackageManager().getPackageInfo(pkg, 0);
                return p.versionName;
            } catch (Throwable ignored) {}
        }
        return "";
    }

}
