package app.norlevex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.norlevex.core.Engine;

import java.io.File;

/** الشاشة الرئيسية: DisplayView بكامل الشاشة وطبقة فيديو اختيارية. */
public final class MainActivity extends Activity {

    /** هل رحل المستخدم يدويًا (زر رئيسي/حديث) — لا نُعيد العرض. */
    private boolean userLeft;
    private DisplayView view;
    private VideoLayer video;
    private boolean failed;
    /** طُلب مسار إعداد سماح تعديل الإعدادات هذا التشغيل — مرة واحدة فقط. */
    private static boolean askedThisRun;
    /** طُلب إذن تعديل الإعدادات وهذه الشاشة ليست ظاهرة. */
    private static volatile boolean pendingAsk;
    /** هل الشاشة ظاهرة، ومنذ متى أُخفيت. */
    static volatile boolean visible;
    static volatile long hiddenSince;

    static volatile MainActivity current;

    /** يفتح شاشة سماح «تعديل إعدادات النظام» الآن إن كانت هذه الشاشة ظاهرة،
     *  وإلا عند عودتها. */
    static void askWriteSettings() {
        MainActivity a = current;
        if (a != null && visible) {
            a.runOnUiThread(new Runnable() {
                @Override public void run() { a.openWriteSettings(); }
            });
        } else {
            pendingAsk = true;
        }
    }

    private void openWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // على أندرويد 8+ لا يُطلب هذا السماح.
        if (Build.VERSION.SDK_INT >= 26) return;
        // askedThisRun is static, so one instance asking blocks every other instance until the
        // process restarts.
        if (askedThisRun || isFinishing()) return;
        if (!PermissionsActivity.done(this) || PermissionsActivity.open) return;
        SharedPreferences sp = getSharedPreferences("norlevex", MODE_PRIVATE);
        // The attempt count is stored in preferences, so the cap of three holds across restarts.
        int tries = sp.getInt("askedWriteSettings", 0);
        if (tries >= 3) return;   // ثلاث مرات على الأكثر
        // If canWrite throws, the screen is not opened at all.
        try { if (Settings.System.canWrite(this)) return; } catch (Throwable ignored) { return; }
        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        if (i.resolveActivity(getPackageManager()) == null) return;
        // Both the run flag and the stored count are set before the screen launches, so an attempt
        // counts even if startActivity fails.
        askedThisRun = true;
        sp.edit().putInt("askedWriteSettings", tries + 1).apply();
        NorlevexService.waitingGrant = true;
        // 300000 ms is five minutes. During that time onStop will not bring the display back over
        // the system settings screen.
        quiet(300_000);   // لا إعادة للعرض فوق شاشة الإذن
        String msg = "لتشغيل نقطة اتصال محراب: فعّل «السماح بتعديل إعدادات النظام» ثم اضغط رجوع";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // The same long toast is queued twice so the instruction stays on screen for twice as
        // long.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        try { startActivity(i); } catch (Throwable t) {
            CrashLog.record(this, "فتح شاشة إذن تعديل الإعدادات", t, false);
        }
    }

    private long backAt;
    private Runnable onSettings;

    @Override protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        // لو انهار التطبيق سابقًا أو فشل بدء التشغيل: صفحة الأعطال بدل العرض.
        if (CrashLog.checkPreviousRun(this) || App.initError != null
                || App.engine() == null || CrashLog.hasUnseen(this)) {
            // failed turns onResume, onPause and onStop into no-ops, because view is null on this
            // path.
            failed = true;
            startActivity(new Intent(this, CrashActivity.class));
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        try {
            view = new DisplayView(this);
        } catch (Throwable t) {
            CrashLog.record(this, "إنشاء شاشة العرض", t, true);
            CrashLog.requestPage(this);
            failed = true;
            startActivity(new Intent(this, CrashActivity.class));
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // طبقة الفيديو بحجم بكسل واحد؛ تُترك في وضع الأمان.
        if (!CrashLog.safeMode(this)) {
            try {
                video = new VideoLayer(this, new File(App.platform().dataDir(), "media"));
                // The video view is added at 1x1 pixel under the full-screen display, and
                // DisplayView is handed the layer.
                root.addView(video.view(), new FrameLayout.LayoutParams(1, 1));
                view.setVideoLayer(video);
            } catch (Throwable t) {
                CrashLog.record(this, "طبقة الفيديو", t, false);
                video = null;
            }
        }
        setContentView(root);
        CrashLog.runStarted(this);
        // يُعيد رسم العرض عند تغيّر الإعدادات.
        App.platform().settingsListener = onSettings = new Runnable() {
            @Override public void run() { if (view != null) view.settingsChanged(); }
        };
        if (!CrashLog.safeMode(this)) NorlevexService.start(this);
        else NorlevexService.startSafe(this);
        if (PermissionsActivity.shouldRun(this)) PermissionsActivity.open(this);
    }

    private void immersive() {
        // إخفاء شريطي الحالة والتنقل.
        if (view != null) view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    private final android.content.BroadcastReceiver homeKey = new android.content.BroadcastReceiver() {
        @Override public void onReceive(android.content.Context c, Intent i) {
            String r = i.getStringExtra("reason");
            // Only the home and recents reasons count as the user leaving. Other system dialog
            // closes leave userLeft unchanged.
            if (r != null && (r.startsWith("homekey") || r.startsWith("recentapp"))) {
                userLeft = true;   // خروج يدوي: لا إعادة للعرض
                AwakeGuard.release();
            }
        }
    };
    private boolean homeKeyRegistered;

    @Override protected void onResume() {
        super.onResume();
        if (failed) return;
        CrashLog.runResumed(this);
        // hiddenSince is 0 while the screen is showing. Clearing quietUntil and userLeft here
        // means each visit starts with bring-back enabled.
        visible = true; hiddenSince = 0; current = this;
        quietUntil = 0;
        userLeft = false;
        AwakeGuard.hold(this);
        if (!homeKeyRegistered) {
            try {
                registerReceiver(homeKey, new android.content.IntentFilter(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                homeKeyRegistered = true;
            } catch (Throwable ignored) {}
        }
        immersive();
        view.setRunning(true);
        NorlevexService.maybeGranted(this);
        // طلب معلّق أثناء الإخفاء: افتح شاشة الإذن بعد الظهور.
        if (pendingAsk) {
            pendingAsk = false;
            // The pending ask runs 1.5 s later, and only if the screen is still showing then.
            view.postDelayed(new Runnable() {
                @Override public void run() { if (visible) openWriteSettings(); }
            }, 1500);
        }
    }

    @Override protected void onDestroy() {
        // current is cleared only if it still points here, so a newer instance that is already
        // current stays set.
        if (current == this) current = null;
        // The app-wide listener is cleared only while it is still this screen's.
        if (App.platform().settingsListener == onSettings) App.platform().settingsListener = null;
        if (homeKeyRegistered) {
            try { unregisterReceiver(homeKey); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        if (failed) return;
        visible = false; hiddenSince = System.currentTimeMillis();
        view.setRunning(false);
        if (video != null) video.stop();
    }

    @Override protected void onStop() {
        super.onStop();
        if (failed) return;
        CrashLog.runPaused(this);
        // غُطّي العرض دون خروج يدوي ولا نافذة من التطبيق فوقه: أعده.
        if (!userLeft && AwakeGuard.wantFront && System.currentTimeMillis() >= quietUntil
                && !LocalMenuActivity.open && !PermissionsActivity.open
                && !CrashActivity.open && !PanelActivity.open
                && !UpdatePromptActivity.open
                && AwakeGuard.interactive(this) && !isFinishing()) {
            CrashLog.autoEvent(this, "غُطّي العرض دون ضغط زر (شاشة توقف؟) — إعادة العرض");
            NorlevexService.bringBack(this, "covered");
        }
    }

    static volatile long quietUntil;   // حتى هذا الوقت لا يُعاد العرض عند تغطيته
    static void quiet(long ms) { quietUntil = System.currentTimeMillis() + ms; }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !failed) immersive();
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        // أندرويد 8+: تشغيل نقطة الاتصال بعد رد الإذن
        if (Build.VERSION.SDK_INT >= 26) NorlevexService.startHotspotAsync();
    }

    /** القائمة المحلية: زر القائمة/OK أو لمسة. */
    private void openMenu() {
        startActivity(new Intent(this, LocalMenuActivity.class));
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // الإيقاظ بضغطة **بلا أثر جانبي**: أي مفتاح أول يوقظ فقط ولا ينفّذ.
        if (wakeOnInput()) return true;
        switch (code) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_SETTINGS:
                openMenu();
                return true;
            case KeyEvent.KEYCODE_BACK:
                /* الخروج: ضغطتا رجوع خلال ثانيتين ونصف، والأولى تُظهر تلميحًا. */
                long now = System.currentTimeMillis();
                // backAt starts at 0, so the first Back press only shows the hint. A second press
                // within 2500 ms falls through to the default handling, which exits.
                if (now - backAt < 2500L) return super.onKeyDown(code, e);   // ثانية: خروج فعلي
                backAt = now;
                Toast.makeText(this, "اضغط رجوع مرة أخرى للخروج من محراب — أو OK لفتح القائمة",
                        Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onKeyDown(code, e);
        }
    }

    /** ينفّذ أثر الإيقاظ المحض عندما يكون مُعتمًا، ويُفيد بأن المفتاح كان للإيقاظ فقط. */
    private boolean wakeOnInput() {
        try {
            Engine en = App.engine();
            if (en != null) {
                // Returns whether the engine was dimmed before the wake, so the caller knows the
                // input was used only to wake.
                boolean was = en.dimmedNow();
                en.wake(en.now());
                if (was && view != null) view.settingsChanged();
                return was;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private boolean swallowTouch;

    @Override public boolean onTouchEvent(MotionEvent e) {
        // الإيقاظ بلمسة **بلا أثر جانبي**: لمسة تُوقظ وتُبلع — ولا تفتح القائمة.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // When the press woke a dimmed display, the matching UP is swallowed so the same touch
            // does not also open the menu.
            if (wakeOnInput()) swallowTouch = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (swallowTouch) swallowTouch = false;
            else openMenu();
        }
        // The event is always consumed; returning false on DOWN would stop the UP from arriving.
        return true;
    }

}
