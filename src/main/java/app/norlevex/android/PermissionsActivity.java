/*
 * Runs a step-by-step wizard that gets the user to grant each runtime permission or special access
 * the app uses, and to make the app the default home screen. Static helpers work out which steps
 * apply on this device, whether each is granted, and whether the wizard should run; they store
 * their state in the perm-setup preferences. The activity builds its views in code, shows a
 * consent screen that starts by itself, then queues the missing steps. next() takes one step at a
 * time and opens a system dialog or settings screen. poll() watches for the grant and brings the
 * wizard back, and onResume() then moves on to the next step until the summary. Setting waiting
 * before a screen opens is what lets poll and onResume pick up the result.
 */
package app.norlevex.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen permission wizard. Opens each system settings page in turn and
 * comes back once the permission is granted. Screens the device does not
 * have are remembered and skipped on later runs.
 */
public final class PermissionsActivity extends Activity {

    /**
     * Step keys are used as queue entries, switch cases and suffixes of the "noScreen-" preference
     * keys, so changing a value orphans flags already stored under the old key.
     */
    static final String LOCATION = "location", WRITE = "write", OVERLAY = "overlay";
    static final String INSTALL = "install", HOME = "home";
    /** Wizard version; raising it makes the wizard run once more. */
    static final int VERSION = 4;
    /**
     * Request code for the location dialog; onRequestPermissionsResult ignores any other code.
     */
    private static final int REQ_LOCATION = 41;
    /**
     * Holds the keys done, version, noScreen-<step> and locDetailsTried, and no others.
     */
    private static final String setupPrefsName = "perm-setup";

    /**
     * Every delayed step, poll, autoStart and idleFinish is posted here; onDestroy and Back during
     * a run clear it in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Typeface face;
    private LinearLayout root;

    /**
     * Steps still to visit in the current run, in order; start() fills it and next() consumes it
     * from the front.
     */
    private final List<String> queue = new ArrayList<>();
    /**
     * Non-null while a settings screen opened by the wizard is in front: poll keeps checking it,
     * onResume advances from it, and idleFinish does nothing.
     */
    private String waiting;
    /**
     * Start of the current wait, which poll compares against its four-minute limit.
     */
    private long waitingSince;
    /**
     * Time the location dialog was requested; onRequestPermissionsResult uses it to spot an answer
     * that came back at once.
     */
    private long locAsked;
    /**
     * running lasts from start() until the summary or Back; summary marks the summary screen so
     * autoStart cannot fire; chooserShown stops poll from opening the home chooser twice in one
     * wait.
     */
    private boolean running, summary, chooserShown;

    /**
     * Set true in onResume and false in onPause; static and volatile so code outside this activity
     * can read it without a lock.
     */
    static volatile boolean open;

    /**
     * Whether this edition targets an SDK below 23, where permissions are
     * granted at install time. Only the home step is needed then.
     */
    static boolean compatEdition(Context c) {
        // For example, a target of 22 gives true, and needed() then returns only HOME; any
        // exception here counts as the full edition.
        try {
            return c.getApplicationInfo().targetSdkVersion < 23;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The permissions this device can and must grant. */
    static List<String> needed(Context c) {
        List<String> out = new ArrayList<>();
        if (compatEdition(c)) {
            /* Compatibility mode: only the home application step. */
            out.add(HOME);
            return out;
        }
        // The order here is the queue order, except that start() moves OVERLAY to the front. On an
        // SDK 28 device the list is LOCATION, WRITE, INSTALL, HOME, because OVERLAY is only added
        // from SDK 29.
        if (Build.VERSION.SDK_INT >= 23) out.add(LOCATION);
        if (Build.VERSION.SDK_INT >= 23) out.add(WRITE);
        if (Build.VERSION.SDK_INT >= 29) out.add(OVERLAY);
        if (Build.VERSION.SDK_INT >= 26) out.add(INSTALL);
        out.add(HOME);
        return out;
    }

    static boolean granted(Context c, String what) {
        // Any exception counts as not granted, and an unknown key counts as granted, so it never
        // blocks the queue.
        try {
            switch (what) {
                case LOCATION:
                    if (Build.VERSION.SDK_INT < 23) return true;
                    // Either fine or coarse location is enough for the step to count as done.
                    return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
                case WRITE:
                    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(c);
                case OVERLAY:
                    return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(c);
                case HOME:
                    // Only a default home resolving to this package counts; another launcher
                    // (state 1) still leaves the step missing.
                    return homeState(c) == 2;
                case INSTALL:
                    if (Build.VERSION.SDK_INT < 26) return true;
                    // Called by reflection; only a Boolean TRUE result counts, and a missing
                    // method or a null result is treated as not granted.
                    Object can = PackageManager.class.getMethod("canRequestPackageInstalls")
                            .invoke(c.getPackageManager());
                    return Boolean.TRUE.equals(can);
                default:
                    return true;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Unknown keys fall back to the key itself, so the display never shows an empty label.
     */
    static String title(String w) {
        switch (w) {
            case LOCATION: return "الموقع";
            case WRITE: return "تعديل إعدادات النظام";
            case OVERLAY: return "الظهور فوق التطبيقات";
            case INSTALL: return "تثبيت التطبيقات (التحديث)";
            case HOME: return "الواجهة الرئيسية";
            default: return w;
        }
    }

    /**
     * The reason text for LOCATION and WRITE depends on the SDK level; an unknown key gives an
     * empty string.
     */
    static String why(String w) {
        switch (w) {
            case LOCATION:
                return Build.VERSION.SDK_INT >= 26
                        ? "لتحديد موقع المسجد من التلفاز، ولتشغيل نقطة الاتصال"
                        : "لتحديد موقع المسجد من التلفاز";
            case WRITE:
                return Build.VERSION.SDK_INT < 26
                        ? "لتشغيل نقطة اتصال محراب (Norlevex-Setup)، ولمنع شاشة التوقف من الظهور فوق العرض"
                        : "لمنع شاشة التوقف في التلفاز من الظهور فوق العرض";
            case OVERLAY: return "ليفتح محراب نفسه فور تشغيل الشاشة";
            case INSTALL: return "لتحديث محراب من الجوال دون فلاشة";
            case HOME: return "ليفتح محراب وحده بعد تشغيل التلفاز وعند ضغط زر الرئيسية (Home) في الريموت";
            default: return "";
        }
    }

    static List<String> missing(Context c) {
        List<String> out = new ArrayList<>();
        // Keeps the order of needed() and asks granted() again on every call, so the result is
        // always current.
        for (String p : needed(c)) if (!granted(c, p)) out.add(p);
        return out;
    }

    static SharedPreferences prefs(Context c) {
        // Mode 0 is MODE_PRIVATE.
        return c.getSharedPreferences(setupPrefsName, 0);
    }

    /**
     * Whether the wizard is waiting for the user. A screen this device is
     * known not to have never counts as a missing permission.
     */
    static boolean shouldRun(Context c) {
        // For example, if done is true, the stored version is 3 and WRITE is missing without a
        // noScreen flag, the result is true because 3 < VERSION. If every missing step is flagged
        // noScreen, the result is false whatever the version.
        SharedPreferences p = prefs(c);
        boolean anything = false;
        for (String w : missing(c))
            if (!p.getBoolean("noScreen-" + w, false)) anything = true;
        return anything && (!p.getBoolean("done", false)
                || p.getInt("version", 0) < VERSION);
    }

    /** Has the user gone through this wizard? */
    static boolean done(Context c) {
        // Reads only the flag; unlike shouldRun it ignores the stored version.
        return prefs(c).getBoolean("done", false);
    }

    static void open(Context c) {
        try {
            // NEW_TASK lets callers that are not activities start the wizard; a failure to start
            // is swallowed.
            c.startActivity(new Intent(c, PermissionsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // Keeps the display awake while the wizard is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // If the bundled font cannot be loaded, the wizard falls back to the system bold face.
            face = Typeface.createFromAsset(getAssets(), "fonts/Cairo-Bold.ttf");
        } catch (Throwable t) {
            face = Typeface.DEFAULT_BOLD;
        }
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0B1F19);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout, together with the right gravity in text(), aligns every line to
        // the right edge.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = dp(28);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);
        setContentView(sv);
        // The wizard's fields are not saved in the Bundle, so a recreated activity always starts
        // again at the consent screen.
        showConsent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        open = true;
        MainActivity.quiet(600000);
        // Reached both when poll brings the wizard back after a grant and when the user returns
        // without granting. The step was already removed from the queue, so an ungranted step is
        // not retried in this run and shows up in the summary.
        if (running && waiting != null) {
            final String w = waiting;
            waiting = null;
            // Stops the poll so it cannot act on a wait that has already ended.
            handler.removeCallbacks(poll);
            // afterGrant does nothing unless the step is now granted.
            afterGrant(w);
            // The 500 ms pause lets the resumed screen settle before next() replaces it.
            handler.postDelayed(new Runnable() {
                public void run() {
                    next();
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        open = false;
    }

    @Override
    protected void onDestroy() {
        // Drops every pending post so no runnable touches views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dp(int v) {
        // For example, with a density of 2.0, dp(28) gives 56 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView text(String s, int sp, int color) {
        // The view is added to root as it is created, so the order of calls sets the order on
        // screen.
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(face);
        t.setGravity(Gravity.RIGHT);
        t.setPadding(0, dp(3), 0, dp(3));
        root.addView(t);
        return t;
    }

    private Button button(String label, boolean primary, View.OnClickListener l) {
        // The focus listener thickens the border to 5 dp in white for the focused button so D-pad
        // focus is visible; its cast relies on the GradientDrawable set below.
        Button b = new Button(this);
        b.setText(label);
        b.setTypeface(face);
        b.setTextSize(19);
        b.setAllCaps(false);
        b.setTextColor(primary ? 0xFF0B1F19 : 0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable();
        g.setColor(primary ? 0xFFF5C518 : 0xFF0E5C4A);
        g.setCornerRadius(dp(10));
        g.setStroke(dp(2), 0xFF1F7A63);
        b.setBackground(g);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                GradientDrawable gd = (GradientDrawable) v.getBackground();
                gd.setStroke(dp(focused ? 5 : 2), focused ? 0xFFFFFFFF : 0xFF1F7A63);
            }
        });
        b.setOnClickListener(l);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(10);
        root.addView(b, lp);
        return b;
    }

    private void list() {
        // Writes two lines per step, a check mark in green when granted and a bullet otherwise;
        // grants are read at call time, so the summary shows the current state.
        for (final String w : needed(this)) {
            boolean ok = granted(this, w);
            text((ok ? "\u2713  " : "\u2022  ") + title(w)
                            + (ok ? " \u2014 مفعّل" : ""), 21,
                    ok ? 0xFF8FE3B0 : 0xFFFFFFFF);
            text("      " + why(w), 16, 0xFFB0C4BC);
        }
    }

    private void showConsent() {
        // Clears summary so autoStart may fire again; both buttons cancel autoStart first so it
        // cannot start the run after the user has chosen.
        root.removeAllViews();
        summary = false;
        text("أذونات محراب", 30, 0xFFF5C518);
        text("يحتاج محراب هذه الأذونات ليعمل كاملًا. اضغط «موافق» وستُفتح شاشات النظام واحدة بعد الأخرى:"
                        + " فعّل الخيار في كل شاشة، ويعود محراب وحده إلى الشاشة التالية."
                        + " نظام Android لا يسمح لأي تطبيق بتفعيلها بنفسه.",
                18, 0xFFE6EEEA);
        list();
        text("يبدأ تلقائيًا بعد 3 ثوانٍ…", 18, 0xFFF5C518);
        Button start = button("ابدأ الآن", true, new View.OnClickListener() {
            public void onClick(View v) {
                handler.removeCallbacks(autoStart);
                start();
            }
        });
        button("لاحقًا (من قائمة الجهاز ← معالج الأذونات)", false, new View.OnClickListener() {
            public void onClick(View v) {
                handler.removeCallbacks(autoStart);
                finishSetup();
            }
        });
        start.requestFocus();
        // The run starts after 3000 ms unless a button is pressed first; idle() also arms the
        // three-minute close.
        handler.postDelayed(autoStart, 3000);
        idle();
    }

    /** Closes the wizard after three minutes without user input. */
    private void idle() {
        // Removing before posting keeps at most one idleFinish pending; each interaction moves it
        // 180000 ms further away.
        handler.removeCallbacks(idleFinish);
        handler.postDelayed(idleFinish, 3 * 60 * 1000);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        idle();
    }

    private final Runnable idleFinish = new Runnable() {
        public void run() {
            /* Not while a settings screen opened by the wizard is in use. */
            if (waiting != null) return;
            CrashLog.autoEvent(PermissionsActivity.this, "معالج الأذونات أُغلق تلقائيًا بعد 3 دقائق دون استخدام");
            finishSetup();
        }
    };

    private final Runnable autoStart = new Runnable() {
        public void run() {
            // Has no effect once a run has started or the summary is on screen.
            if (!running && !summary) start();
        }
    };

    private void start() {
        // For example, if LOCATION, WRITE, OVERLAY and HOME are missing, the queue becomes
        // OVERLAY, LOCATION, WRITE, HOME. The retry button also calls this, so steps flagged
        // noScreen are queued again.
        queue.clear();
        /* Overlay first, then the rest in order. */
        List<String> m = missing(this);
        if (m.remove(OVERLAY)) queue.add(OVERLAY);
        queue.addAll(m);
        // running must be set before next() so that onResume advances after a settings screen.
        running = true;
        next();
    }

    private final Runnable poll = new Runnable() {
        public void run() {
            // Runs every 700 ms while a screen is waiting and stops as soon as waiting is cleared.
            String w = waiting;
            if (w == null) return;
            // When there is still no default home, the chooser is opened once for this wait;
            // homeStep's other branch resets chooserShown so this can fire after the user clears
            // the current defaults.
            if (HOME.equals(w) && !chooserShown && homeState(PermissionsActivity.this) == 0) {
                /* No default home yet: open Android's home chooser once. */
                chooserShown = true;
                try {
                    startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Throwable t) {
                }
            }
            // Brings the running instance forward without a new copy; poll is not posted again,
            // and waiting stays set until onResume takes it.
            if (granted(PermissionsActivity.this, w)) {
                /* Bring the wizard back to the front. */
                try {
                    startActivity(new Intent(PermissionsActivity.this, PermissionsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } catch (Throwable t) {
                }
                return;
            } else if (System.currentTimeMillis() - waitingSince < 240000) {
                handler.postDelayed(this, 700);
                return;
            }
            /* Four minutes without a grant: close the wizard and bring the
             * main screen back. */
            waiting = null;
            CrashLog.autoEvent(PermissionsActivity.this,
                    "شاشة إذن «" + title(w) + "» تُركت مفتوحة 4 دقائق — أُعيد العرض");
            finishSetup();
            try {
                startActivity(new Intent(PermissionsActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } catch (Throwable t) {
            }
        }
    };

    private void next() {
        while (!queue.isEmpty() && granted(this, queue.get(0))) queue.remove(0);
        if (queue.isEmpty()) {
            showSummary();
            return;
        }
        // Removed before it is shown, so each step is tried at most once per run.
        final String w = queue.remove(0);
        root.removeAllViews();
        text(title(w), 28, 0xFFF5C518);
        text(why(w), 19, 0xFFE6EEEA);
        if (LOCATION.equals(w)) {
            text("سيظهر سؤال من النظام: اختر «السماح».", 18, 0xFFB0C4BC);
            locAsked = System.currentTimeMillis();
            try {
                // The answer arrives in onRequestPermissionsResult, which schedules the next step;
                // if the request throws, the wizard moves on at once.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            } catch (Throwable t) {
                next();
            }
            // No poll for location; the result callback drives the next step.
            return;
        }
        if (HOME.equals(w)) {
            homeStep();
            return;
        }
        text("فعّل الخيار لـ«محراب» في الشاشة التي ستفتح الآن، وسيعود محراب وحده.", 18, 0xFFB0C4BC);
        final Intent i;
        switch (w) {
            case WRITE:
                i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                break;
            case OVERLAY:
                i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                break;
            case INSTALL:
            // INSTALL, and any other key that reaches this point, opens the unknown-sources
            // screen.
            default:
                i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                break;
        }
        /* Open the screen after a short pause; go on to the next step when
         * the device has no such screen. */
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!openScreen(w, i)) next();
            }
        }, 1200);
    }

    /** 0 = no home default, 1 = another application, 2 = Norlevex. */
    static int homeState(Context c) {
        try {
            // With no default set, the system resolves HOME to its chooser, which is in the
            // android package or has Resolver in its class name, so that case falls through to 0.
            // Our package gives 2, any other launcher gives 1, and null or an exception gives 0.
            android.content.pm.ResolveInfo ri = c.getPackageManager()
                    .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                            PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) {
                String pkg = ri.activityInfo.packageName;
                if (c.getPackageName().equals(pkg)) return 2;
                if (!"android".equals(pkg) && !ri.activityInfo.name.contains("Resolver")) return 1;
            }
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * Package of the current default launcher, used to open its app-info page so its defaults can
     * be cleared.
     */
    private String otherHome;

    /**
     * Makes Norlevex the home application: opens Android's home chooser when no
     * default is set, otherwise the home settings screen, or else the current
     * home application's info page so its defaults can be cleared.
     */
    private void homeStep() {
        try {
            // A failure here is ignored so that the home step still goes ahead.
            App.platform().setHomeAliasOnly(true);
        } catch (Throwable ignored) {
        }
        Intent i;
        // With no default, the chooser is opened directly and chooserShown stops poll from opening
        // a second one.
        if (homeState(this) == 0) {
            text("ستظهر نافذة النظام لاختيار الواجهة الرئيسية: اختر «محراب» ثم «دائمًا».", 19, 0xFFE6EEEA);
            i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            chooserShown = true;
        } else {
            i = new Intent(Settings.ACTION_HOME_SETTINGS);
            if (i.resolveActivity(getPackageManager()) != null) {
                text("ستفتح شاشة «تطبيق الواجهة الرئيسية»: اختر «محراب».", 19, 0xFFE6EEEA);
            } else {
                try {
                    otherHome = getPackageManager()
                            .resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                                    PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
                } catch (Throwable t) {
                    otherHome = null;
                }
                // If the current launcher cannot be resolved, the step is skipped without setting
                // a noScreen flag.
                if (otherHome == null) {
                    next();
                    return;
                }
                text("واجهة التلفاز الحالية مضبوطة كافتراضية. في الصفحة التي ستفتح اضغط «مسح الإعدادات الافتراضية» (Clear defaults) ثم زر الرجوع، فتظهر نافذة الاختيار: اختر «محراب» ثم «دائمًا».", 19, 0xFFE6EEEA);
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + otherHome));
            }
            // Lets poll open the chooser once the user clears the defaults and homeState drops to
            // 0.
            chooserShown = false;
        }
        final Intent fi = i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // After an 1800 ms pause. An intent that does not resolve, or a start that throws, flags
        // noScreen-home; shouldRun then stops counting HOME and the summary's noScreen notes skip
        // it.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (fi.resolveActivity(getPackageManager()) == null)
                        throw new IllegalStateException();
                    // waiting is set before the screen opens so that poll and onResume see it.
                    waiting = HOME;
                    waitingSince = System.currentTimeMillis();
                    MainActivity.quiet(600000);
                    startActivity(fi);
                    handler.postDelayed(poll, 700);
                } catch (Throwable t) {
                    /* Remember that this device has no such screen and move on. */
                    prefs(PermissionsActivity.this).edit().putBoolean("noScreen-" + HOME, true).apply();
                    next();
                }
            }
        }, 1800);
    }

    /**
     * Opens the first settings screen that resolves, trying the given intent
     * first, then fallbacks. Returns false when none exists.
     */
    private boolean openScreen(String waitFor, Intent best) {
        // The candidate order is the given intent, then the same action without data (unless it is
        // already the app-info page), then this app's info page. For example, OVERLAY on a TV
        // tries only the first two, while INSTALL on a TV tries all three.
        List<Intent> order = new ArrayList<>();
        order.add(best);
        /* The same action without the package URI. */
        if (best.getData() != null && best.getAction() != null
                && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(best.getAction()))
            order.add(new Intent(best.getAction()));
        /* The app info page as a last resort, except for write-settings and
         * overlay on a TV. */
        if (!TvChecks.isTv(this) || (!WRITE.equals(waitFor) && !OVERLAY.equals(waitFor)))
            order.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        for (Intent i : order) {
            try {
                // A candidate that does not resolve or fails to start is skipped, and the next one
                // is tried.
                if (i.resolveActivity(getPackageManager()) == null) continue;
                waiting = waitFor;
                waitingSince = System.currentTimeMillis();
                MainActivity.quiet(600000);
                startActivity(i);
                handler.postDelayed(poll, 700);
                // The toast is shown only for a fallback screen, where the option has to be found
                // by hand.
                if (i != best) Toast.makeText(this, "افتح «" + title(waitFor)
                                + "» وفعّله لـ«محراب»", Toast.LENGTH_LONG).show();
                return true;
            } catch (Throwable t) {
            }
        }
        /* Remember it, so the summary does not promise a screen the device
         * does not have. */
        Toast.makeText(this, "هذا الجهاز لا يوفّر شاشة «" + title(waitFor) + "»",
                Toast.LENGTH_LONG).show();
        // The flag persists across runs; it removes the step from shouldRun and turns its summary
        // line into an explanation.
        prefs(this).edit().putBoolean("noScreen-" + waitFor, true).apply();
        return false;
    }

    /** After a grant, put in place what the permission enables. */
    private void afterGrant(String w) {
        // Does nothing unless the step is now granted. The hotspot is started after WRITE, or
        // after LOCATION on SDK 26 and above; the screen-saver timeout is set only after WRITE.
        if (!granted(this, w)) return;
        if (WRITE.equals(w) || (LOCATION.equals(w) && Build.VERSION.SDK_INT >= 26))
            NorlevexService.startHotspotAsync();
        if (WRITE.equals(w)) AwakeGuard.noScreenSaverTimeout(this);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == REQ_LOCATION) {
            // Written to the "norlevex" preferences file, not to the wizard's own.
            getSharedPreferences("norlevex", 0).edit().putBoolean("askedLocation", true).apply();
            afterGrant(LOCATION);
            boolean ok = granted(this, LOCATION);
            /* A very quick answer, or no rationale to show, suggests the system
             * dialog never appeared: offer the app details page, once. */
            boolean cover = System.currentTimeMillis() - locAsked < 350
                    || (Build.VERSION.SDK_INT >= 23
                    && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
            if (!ok && cover && !prefs(this).getBoolean("locDetailsTried", false)) {
                prefs(this).edit().putBoolean("locDetailsTried", true).apply();
                root.removeAllViews();
                text(title(LOCATION), 28, 0xFFF5C518);
                text("لم يظهر سؤال النظام في هذا التلفاز. ستفتح صفحة «محراب» في الإعدادات: ادخل «الأذونات» وفعّل «الموقع»، وسيعود محراب وحده.",
                        19, 0xFFE6EEEA);
                text("إن لم تجده فلا مشكلة: زر «تحديد الموقع تلقائيًا» يحدد الموقع عبر الإنترنت دون هذا الإذن.", 17, 0xFFB0C4BC);
                final Intent i = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                // After 2500 ms the app-info page opens and poll waits for the location grant,
                // just as for the other settings screens.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!openScreen(LOCATION, i)) next();
                    }
                }, 2500);
            } else {
                // A normal answer moves to the next step after 400 ms.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        next();
                    }
                }, 400);
            }
        }
    }

    private void showSummary() {
        // Clearing running stops onResume from advancing, and setting summary keeps autoStart from
        // restarting the run.
        running = false;
        summary = true;
        root.removeAllViews();
        List<String> left = missing(this);
        text(left.isEmpty() ? "تم — كل الأذونات مفعّلة" : "انتهى المعالج", 28, 0xFFF5C518);
        list();
        if (!left.isEmpty())
            text("ما بقي غير مفعّل يمكن تفعيله لاحقًا من قائمة الجهاز (زر OK)"
                    + " ← «معالج الأذونات»، أو بأمر ADB من الكمبيوتر.", 17, 0xFFB0C4BC);
        if (left.contains(HOME)) {
            // The Google TV note applies only on a TV running SDK 31 or above where another
            // launcher holds the home default.
            boolean stockTv = TvChecks.isTv(this) && homeState(this) == 1 && Build.VERSION.SDK_INT >= 31;
            text(stockTv
                    ? "لم يُجعل محراب الواجهة الرئيسية: بعض أجهزة Google TV لا تسمح بتغييرها. لا مشكلة، محراب يفتح وحده بعد تشغيل التلفاز."
                    : "لم يُجعل محراب الواجهة الرئيسية. يمكنك ذلك لاحقًا من قائمة الجهاز (زر OK) ← «جعل محراب الواجهة الرئيسية»، ومحراب يفتح وحده بعد التشغيل في كل الأحوال.", 17, 0xFFB0C4BC);
        }
        for (String w : left) {
            // Only steps other than HOME that are flagged noScreen get an extra line, and its
            // wording depends on the step and the SDK level.
            if (HOME.equals(w) || !prefs(this).getBoolean("noScreen-" + w, false)) continue;
            /* A screen this device never had is not a permission the user
             * failed to grant. */
            if (WRITE.equals(w) && Build.VERSION.SDK_INT >= 26)
                text("هذا التلفاز لا يوفّر شاشة «" + title(w) + "»، ولا مشكلة:"
                        + " محراب يمنع شاشة التوقف بإبقاء الشاشة مستيقظة وإيقافها إن ظهرت.", 17, 0xFF8FE3B0);
            else if (Build.VERSION.SDK_INT >= 29)
                text("هذا التلفاز لا يوفّر شاشة «" + title(w) + "». يمكن منحه من الكمبيوتر بملف install-and-grant.",
                        17, 0xFFB0C4BC);
            else
                text("هذا التلفاز لا يوفّر شاشة «" + title(w) + "». الحل: ثبّت «نسخة التلفزيونات القديمة»"
                        + " من محراب (الملف norlevex-…-tv-old.apk) فيمنحها النظام كل الأذونات تلقائيًا عند التثبيت."
                        + " احذف هذه النسخة أولًا، واحفظ الإعدادات قبلها من لوحة التحكم ← «النسخ الاحتياطي"
                        + " والنقل» ← «تصدير».", 17, 0xFFF5C518);
        }
        TvChecks.addEnergyHint(this, root, face);
        Button close = button("متابعة إلى العرض", true, new View.OnClickListener() {
            public void onClick(View v) {
                finishSetup();
            }
        });
        // The retry button appears only while something is missing; it rebuilds the queue through
        // start().
        if (!left.isEmpty()) button("إعادة المحاولة لما بقي", false, new View.OnClickListener() {
            public void onClick(View v) {
                start();
            }
        });
        close.requestFocus();
    }

    private void finishSetup() {
        // Storing the current VERSION keeps shouldRun false until VERSION is raised.
        prefs(this).edit().putBoolean("done", true).putInt("version", VERSION).apply();
        // Clears MainActivity.quietUntil as the wizard closes.
        MainActivity.quietUntil = 0;
        finish();
    }

    @Override
    public void onBackPressed() {
        /* Back during the run stops it and shows the summary. */
        if (running) {
            // Clearing waiting and every pending post (the poll, a delayed step) stops a later
            // onResume or step from advancing a run that has ended; idle() re-arms the idle close.
            running = false;
            waiting = null;
            handler.removeCallbacksAndMessages(null);
            idle();
            showSummary();
        } else if (summary) {
            finishSetup();
        } else {
            finishSetup();
        }
    }
}
