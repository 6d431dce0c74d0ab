/*
 * Shows a prompt for an available update and drives its install. onCreate builds the layout from
 * intent extras and arms a two-minute timeout that acts as "later". install asks the engine's
 * cloud component to download; on success it hides the buttons and polls cloud status through
 * refresh every 500 ms. Polling ends with finish at stage "asked", or with fail at stage "error",
 * which restores the buttons as a retry and re-arms the timeout. later and skip cancel the
 * timeout, report the choice to the engine if one exists, and finish. The working flag decides
 * what Back does, and onDestroy drops both pending runnables.
 */
package app.norlevex.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.norlevex.core.Engine;

import java.util.Locale;

import org.json.JSONObject;

/**
 * نافذة تعرض تحديثًا متاحًا مع ثلاثة أزرار: «تحميل وتثبيت الآن» (أو «تثبيت الآن» إن كان
 * الملف جاهزًا)، «لاحقًا»، «تجاهل هذا الإصدار»، وتتابع تقدّم التنزيل حتى تُفتح نافذة
 * التثبيت في النظام. زر الرجوع يعمل كـ«لاحقًا» ما لم يكن التنزيل جاريًا.
 */
public final class UpdatePromptActivity extends Activity {

    /** صحيح ما دامت النافذة في المقدّمة. */
    static volatile boolean open = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * timeout and poll run on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable timeout = new Runnable() { public void run() { later(); } };
    private final Runnable poll = new Runnable() { public void run() { refresh(); } };

    private LinearLayout row;
    private TextView status;
    private ProgressBar bar;
    /**
     * True only from a successful install start until the stage becomes "asked" or fail runs; it
     * switches Back from "later" to simply hiding the window.
     */
    private boolean working = false;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display awake while the prompt is waiting or downloading.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String version = getIntent().getStringExtra("version");
        String notes = getIntent().getStringExtra("notes");
        String current = getIntent().getStringExtra("current");
        // When the extra is absent, ready defaults to true, which labels the primary button
        // "install now".
        boolean ready = getIntent().getBooleanExtra("ready", true);
        long size = getIntent().getLongExtra("size", 0);
        float d = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF062A22);
        root.setPadding((int) (48 * d), (int) (32 * d), (int) (48 * d), (int) (32 * d));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        root.addView(text("تحديث جديد لمحراب: " + (version == null ? "" : version), 34, 0xFFF5C518, true));
        // Size is in bytes. For example, 15728640 / 1048576 gives 15.0. Locale.ROOT keeps "." as
        // the decimal separator. A missing or zero size leaves the size part out.
        String sub = (current != null && current.length() > 0 ? "المثبت الآن: " + current : "")
                + (size > 0 ? "   ·   الحجم: " + String.format(Locale.ROOT, "%.1f", size / 1048576.0) + " م.ب" : "");
        // When both the current version and the size are missing, sub is empty and no line is
        // added.
        if (sub.trim().length() > 0) root.addView(text(sub.trim(), 19, 0xFFB0C4BC, false));
        if (notes != null && notes.trim().length() > 0) root.addView(text(notes.trim(), 22, 0xFFE6EEEA, false));
        root.addView(text(ready
                ? "الملف نُزّل وفُحص. «تثبيت الآن» تفتح نافذة النظام — اضغط فيها «تثبيت». يعود محراب للعمل بعد التحديث مباشرة."
                : "«تحميل وتثبيت الآن» ينزّل التحديث ويفحصه، ثم تفتح نافذة النظام — اضغط فيها «تثبيت». الإعدادات والمحتوى تبقى كما هي.", 19, 0xFFB0C4BC, false));

        // Hidden until an install starts or fails.
        status = text("", 22, 0xFFFFFFFF, true);
        status.setVisibility(View.GONE);
        root.addView(status);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        // The progress bar has a fixed size of 520 × 18 dp and is shown only once refresh reports
        // downloading or installing.
        root.addView(bar, new LinearLayout.LayoutParams((int) (520 * d), (int) (18 * d)));

        row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        root.addView(row);
        choices(ready ? "تثبيت الآن" : "تحميل وتثبيت الآن");

        setContentView(root);
        // بعد دقيقتين بلا اختيار تُعامل النافذة كـ«لاحقًا».
        handler.postDelayed(timeout, 120_000);
    }

    /**
     * Rebuilds the button row from scratch, so a call from fail replaces the old buttons instead
     * of adding duplicates. The primary button gets focus so a remote's OK key can activate it
     * directly.
     */
    private void choices(String primary) {
        row.removeAllViews();
        Button install = button(primary, true);
        install.setOnClickListener(v -> install());
        Button later = button("لاحقًا", false);
        later.setOnClickListener(v -> later());
        Button skip = button("تجاهل هذا الإصدار", false);
        skip.setOnClickListener(v -> skip());
        row.addView(install);
        row.addView(later);
        row.addView(skip);
        row.setVisibility(View.VISIBLE);
        install.requestFocus();
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 0, 0, (int) (14 * getResources().getDisplayMetrics().density));
        return t;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(22);
        b.setAllCaps(false);
        b.setTextColor(primary ? 0xFF1B1300 : 0xFFFFFFFF);
        b.setBackgroundColor(primary ? 0xFFF5C518 : 0xFF0F4A3C);
        // With p = 18 dp, buttons get 36 dp horizontal and 9 dp vertical padding, plus 9 dp side
        // margins and an 18 dp top margin.
        int p = (int) (18 * getResources().getDisplayMetrics().density);
        b.setPadding(p * 2, p / 2, p * 2, p / 2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(p / 2, p, p / 2, 0);
        b.setLayoutParams(lp);
        b.setFocusable(true);
        // With a remote there is no pointer, so the focused button is enlarged by 8% and shown
        // fully opaque, while unfocused buttons are dimmed to 80%.
        b.setOnFocusChangeListener((vv, focus) -> {
            vv.setScaleX(focus ? 1.08f : 1f);
            vv.setScaleY(focus ? 1.08f : 1f);
            vv.setAlpha(focus ? 1f : 0.8f);
        });
        return b;
    }

    private void install() {
        // The timeout is cancelled first so it cannot call later() in the middle of a download.
        handler.removeCallbacks(timeout);
        Engine engine = App.engine();
        if (engine == null) { finish(); return; }
        JSONObject result = engine.cloud.downloadAndInstall();
        // When the engine refuses to start, the buttons stay visible and fail shows the engine's
        // error text.
        if (!result.optBoolean("ok")) {
            fail(result.optString("error"));
            return;
        }
        working = true;
        row.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setText(result.optString("message"));
        // Polling starts at once, then re-posts itself from refresh.
        handler.post(poll);
    }

    private void refresh() {
        Engine engine = App.engine();
        // Returning without re-posting ends the polling loop.
        if (engine == null || isFinishing()) return;
        JSONObject info = engine.cloud.status().optJSONObject("install");
        String stage = info == null ? "" : info.optString("stage");
        // A missing percent counts as 0, and Math.max clamps negatives such as -1 to 0 before they
        // are shown.
        int pct = info == null ? 0 : info.optInt("percent", 0);
        if ("downloading".equals(stage)) {
            status.setText("تنزيل التحديث… " + Math.max(0, pct) + "%   (زر الرجوع يخفي هذه النافذة ويكمل التنزيل)");
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(Math.max(0, pct));
        } else if ("installing".equals(stage)) {
            status.setText("فُحص الملف — تُفتح نافذة التثبيت…");
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(100);
        } else if ("asked".equals(stage)) {
            // فُتحت نافذة التثبيت في النظام؛ تُغلق هذه النافذة.
            working = false;
            finish();
            return;
        } else if ("error".equals(stage)) {
            // info is non-null here, because an "error" stage can only come from a present install
            // object.
            fail(info.optString("message"));
            return;
        }
        // Any other stage, including an empty or unknown one, just schedules the next check in 500
        // ms.
        handler.postDelayed(poll, 500);
    }

    /**
     * Leaves the status visible in the error colour and turns the primary button into a retry that
     * calls install again.
     */
    private void fail(String message) {
        working = false;
        bar.setVisibility(View.GONE);
        status.setVisibility(View.VISIBLE);
        status.setTextColor(0xFFFFB4A8);
        status.setText(message == null || message.isEmpty() ? "تعذر التحديث" : message);
        choices("إعادة المحاولة");
        // The two-minute "later" timeout is re-armed because the user is once more facing a
        // choice.
        handler.postDelayed(timeout, 120_000);
    }

    private void later() {
        handler.removeCallbacks(timeout);
        Engine engine = App.engine();
        // Without an engine, nothing is recorded and the window just closes.
        if (engine != null) engine.cloud.postpone();
        finish();
    }

    private void skip() {
        handler.removeCallbacks(timeout);
        Engine engine = App.engine();
        if (engine != null) {
            JSONObject result = engine.cloud.skip();
            // Shows the engine's message, or its error text when there is no message.
            Toast.makeText(this, result.optString("message", result.optString("error")), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override public void onBackPressed() {
        // أثناء التنزيل الرجوع يُخفي النافذة والتنزيل يُكمَل في الخلفية؛
        // عند ظهور الأزرار هو «لاحقًا».
        if (working) { finish(); return; }
        later();
    }

    /**
     * open is true only between onResume and onPause.
     */
    @Override protected void onResume() { super.onResume(); open = true; }

    @Override protected void onPause() {
        super.onPause();
        open = false;
    }

    @Override protected void onDestroy() {
        // Removing both runnables keeps timeout and poll from firing on a destroyed activity.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(poll);
        super.onDestroy();
    }
}
