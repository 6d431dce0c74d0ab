/*
 * A custom Android view that draws one engine frame per pass. It rotates the canvas to the
 * configured orientation and draws a background bitmap, cached by size, engine version and night
 * flag, then draws the frame content on top. After drawing it starts iqama or adhan audio at most
 * once per prayer key and hands video placement to an optional layer. It also posts window
 * brightness changes to the main thread and schedules the next invalidate through a main-looper
 * handler while running is set. A failure while drawing is caught and replaced by an on-screen
 * error report, and frame cost is averaged into static fields.
 */
package app.norlevex.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.norlevex.core.Engine;
import app.norlevex.core.model.ContentScheduler;
import app.norlevex.core.model.Phase;
import app.norlevex.core.render.Look;
import app.norlevex.core.render.Renderer;
import app.norlevex.core.util.J;

import org.json.JSONObject;

/**
 * سطح عرض محراب: يرسم الخلفية المُخزَّنة مؤقتاً ثم الإطار، ويعيد الرسم دورياً ما دام يعمل.
 */
public final class DisplayView extends View {

    private final Engine engine = App.engine();
    private final AndroidPlatform platform = App.platform();
    private final AndroidGfx gfx;
    private final Renderer renderer;
    private final ContentScheduler sched = new ContentScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Bitmap bg;
    private Canvas bgCanvas;
    private String bgKey = "";
    private String lastAdhanKey = "";
    private String lastBeepKey = "";
    private boolean running;
    private final Runnable tick = new Runnable() { public void run() { invalidate(); } };

    // قياس تكلفة رسم الإطار
    static volatile float perfAvgMs, perfMaxMs;
    /**
     * Per-window accumulators behind the published averages; perfFrames counts every frame and is
     * never reset.
     */
    private int perfN; private long perfSum; private float perfMax; static volatile long perfFrames;
    private long perfWindowStart;

    public DisplayView(Context ctx) {
        super(ctx);
        gfx = new AndroidGfx(ctx.getAssets(), platform.images);
        renderer = new Renderer(gfx);
        setKeepScreenOn(true);
        setFocusable(true);
        // الوضع الآمن يلغي تسريع العتاد
        if (CrashLog.safeMode(ctx)) setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    private VideoLayer video;

    void setVideoLayer(VideoLayer v) { video = v; }

    /**
     * Publishes an average and a maximum at the end of each 60-second window, then starts a new
     * window. Before the first publish it also reports once at five frames, so readers get a value
     * without waiting a minute: frames of 10, 12, 8, 14 and 6 ms publish an average of 10 ms and a
     * maximum of 14 ms.
     */
    private void perf(long ns, long now) {
        float ms = ns / 1e6f;
        perfSum += ns; perfN++; perfFrames++;
        if (ms > perfMax) perfMax = ms;
        if (perfWindowStart == 0) perfWindowStart = now;
        if (now - perfWindowStart >= 60_000) {
            perfAvgMs = (perfSum / 1e6f) / perfN; perfMaxMs = perfMax;
            perfSum = perfN = 0; perfMax = 0; perfWindowStart = now;
        } else if (perfAvgMs == 0f && perfN >= 5) { perfAvgMs = (perfSum / 1e6f) / perfN; perfMaxMs = perfMax; }
    }

    /**
     * Dropping the pending tick stops the redraw loop when turned off, because onDraw reposts tick
     * only while running is true. Turning on calls invalidate, which restarts the loop.
     */
    public void setRunning(boolean r) {
        running = r;
        handler.removeCallbacks(tick);
        if (r) invalidate();
    }

    /** عند تغيّر الإعدادات: نُبطل الخلفية المُخزّنة. */
    public void settingsChanged() { bgKey = ""; invalidate(); }

    /**
     * Returns the degrees needed so that content matches the requested orientation, given the
     * view's actual shape. For "portrait" on a 1920x1080 view it returns 90, and onDraw then lays
     * out for 1080x1920. "auto" and unknown values return 0.
     */
    private int rotation(JSONObject s, int w, int h) {
        boolean landscape = w >= h;
        String o = J.str(s, "display.orientation", "auto");
        switch (o) {
            case "landscape": return landscape ? 0 : 90;
            case "portrait": return landscape ? 90 : 0;
            case "landscape_reverse": return landscape ? 180 : 270;
            case "portrait_reverse": return landscape ? 270 : 180;
            default: return 0; // auto: الشاشة تملك اتجاهها
        }
    }

    private Paint errPaint;
    private String lastError = "";
    private float lastBright = 1f;
    /**
     * Set after the background bitmap cannot be allocated and never cleared, so from then on the
     * background is painted directly every frame.
     */
    private boolean noCache;

    @Override
    protected void onDraw(Canvas canvas) {
        long now = engine.now();
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        long t0 = System.nanoTime();
        // Recorded so that the catch and finally blocks can unwind any save left open by a render
        // that failed partway.
        int saveDepth = canvas.getSaveCount();
        long nextDelay;
        try {
        JSONObject s = engine.settings();
        int rot = rotation(s, w, h);
        // Logical drawing size after rotation; width and height swap for 90 and 270.
        int tw = (rot % 180 == 0) ? w : h, th = (rot % 180 == 0) ? h : w;

        Renderer.Frame frame = engine.frame(now, sched, null, true);

        canvas.save();
        // The canvas is translated before it is rotated because rotating about the origin would
        // move the content off screen (to negative x for 90).
        if (rot == 90) { canvas.translate(w, 0); canvas.rotate(90); }
        else if (rot == 180) { canvas.translate(w, h); canvas.rotate(180); }
        else if (rot == 270) { canvas.translate(0, h); canvas.rotate(270); }

        // الخلفية: تُرسم مرة واحدة ثم تُعاد من الذاكرة
        String key = tw + "x" + th + ":" + engine.version() + ":" + frame.ph.night;
        // The cache is rebuilt when size, engine version or night flag changes, or when no bitmap
        // exists; settingsChanged forces this by clearing bgKey.
        if (!noCache && (!key.equals(bgKey) || bg == null)) {
            // A new bitmap is allocated only on a size change; a same-size rebuild paints over the
            // existing one through bgCanvas.
            if (bg == null || bg.getWidth() != tw || bg.getHeight() != th) {
                if (bg != null) bg.recycle();
                bg = null; bgCanvas = null;
                try {
                    bg = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                    bgCanvas = new Canvas(bg);
                } catch (OutOfMemoryError oom) {
                    // ذاكرة ضيقة: نعمل بلا تخزين مؤقت بدل أن نُسقط التطبيق
                    noCache = true;
                    platform.log("background cache disabled: " + oom);
                }
            }
            // After an allocation failure bgCanvas is null, so the rebuild is skipped and bgKey is
            // left unchanged.
            if (bgCanvas != null) {
                gfx.setCanvas(bgCanvas);
                Look look = Renderer.look(frame.s, frame.ph, th > tw);
                renderer.background(tw, th, look);
                bgKey = key;
            }
        }
        // The fallback paints the background onto the rotated screen canvas.
        if (!noCache && bg != null) canvas.drawBitmap(bg, 0, 0, null);
        else {
            gfx.setCanvas(canvas);
            renderer.background(tw, th, Renderer.look(frame.s, frame.ph, th > tw));
        }

        // gfx must point back at the screen canvas, because the cache rebuild may have left it
        // targeting bgCanvas.
        gfx.setCanvas(canvas);
        Renderer.Result r = renderer.render(tw, th, frame, false);
        // Rotation is undone here, so the video layer receives rot and the raw view size and
        // applies the rotation itself.
        canvas.restore();

        audio(frame, s);
        if (video != null) video.update(r.video, rot, w, h);

        // السطوع: تُضبَط إضاءة النافذة على خيط الواجهة عند كل تغيّر
        if (r.brightness != lastBright) {
            // lastBright is updated before posting so that each change is posted only once.
            lastBright = r.brightness;
            final float b = r.brightness;
            handler.post(new Runnable() { public void run() { applyBrightness(b); } });
        }

        // متى نرسم ثانية؟ كل 60ms أثناء الحركة، وإلا مع بداية الثانية التالية
        nextDelay = r.animating ? 60 : 1000 - (now % 1000) + 8;
        // تسجيل الإطار الأول والإطار المستقر
        if (firstFrameAt == 0) { firstFrameAt = now; CrashLog.stage(getContext(), "first-frame"); }
        else if (!stableMarked && now - firstFrameAt > 45_000) { stableMarked = true; CrashLog.runStable(getContext()); }
        } catch (Throwable t) {
            // لا يسقط التطبيق — تُعرض الشاشة نفسها برسالة الخطأ ليصورها الإنسان ويرسلها
            platform.log("draw error: " + t);
            // The error screen is drawn unrotated at the original save depth.
            try { canvas.restoreToCount(saveDepth); } catch (Throwable ignored) {}
            drawError(canvas, t, w, h);
            // While failing, the view retries every three seconds instead of every second.
            nextDelay = 3000;
        } finally {
            // Ensures no save outlives this draw, even if the restore in catch threw.
            try { if (canvas.getSaveCount() > saveDepth) canvas.restoreToCount(saveDepth); } catch (Throwable ignored) {}
        }
        long frameNs = System.nanoTime() - t0;
        perf(frameNs, now);
        // Any queued tick is removed first so ticks never pile up. With now ending in 350 ms and
        // no animation, the delay is 1000-350+8 = 658 ms, which lands just after the next second.
        if (running) { handler.removeCallbacks(tick); handler.postDelayed(tick, nextDelay); }
    }

    /**
     * firstFrameAt stays zero until the first successful frame. The stable mark is reported once,
     * after more than 45 s of engine time.
     */
    private long firstFrameAt; private boolean stableMarked;

    private void drawError(Canvas c, Throwable t, int w, int h) {
        try {
            String msg = String.valueOf(t);
            if (!msg.equals(lastError)) { // يُسجَّل مرة واحدة لكل رسالة لا كل إطار
                lastError = msg;
                CrashLog.record(getContext(), "رسم الشاشة", t, false);
            }
            c.drawColor(0xFF101418);
            if (errPaint == null) errPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Text unit scales with the smaller side, with a floor of 14 px: a 1080-pixel side
            // gives 33.75.
            float u = Math.max(14f, Math.min(w, h) / 32f);
            errPaint.setTextAlign(Paint.Align.RIGHT);
            errPaint.setColor(0xFFFFC107);
            errPaint.setTextSize(u * 1.3f);
            float y = u * 2;
            c.drawText("تعذر رسم شاشة محراب — صوّر هذه الشاشة وأرسلها", w - u, y, errPaint);
            errPaint.setColor(0xFFFFFFFF);
            errPaint.setTextSize(u * 0.8f);
            errPaint.setTextAlign(Paint.Align.LEFT);
            y += u * 1.6f;
            c.drawText(msg.length() > 140 ? msg.substring(0, 140) : msg, u, y, errPaint);
            StackTraceElement[] st = t.getStackTrace();
            // Stops after 14 stack frames or when the next line would pass the bottom margin.
            for (int i = 0; i < st.length && i < 14 && y < h - u; i++) {
                y += u * 1.05f;
                c.drawText("  at " + st[i], u, y, errPaint);
            }
            Throwable cause = t.getCause();
            if (cause != null && y < h - u * 2) { y += u * 1.3f; c.drawText("سبب: " + cause, u, y, errPaint); }
            // هوية الجهاز والنظام على شاشة الخطأ نفسها
            y += u * 1.5f;
            errPaint.setColor(0xFFB0BEC5);
            if (y < h - u * 0.5f) c.drawText(CrashLog.deviceInfo(getContext()), u, y, errPaint);
        } catch (Throwable ignored) {
            c.drawColor(0xFF000000); // آخر خط دفاع
        }
    }

    private void applyBrightness(float v) {
        try {
            if (!(getContext() instanceof Activity)) return;
            Window win = ((Activity) getContext()).getWindow();
            WindowManager.LayoutParams lp = win.getAttributes();
            // Values of 0.999 and above hand brightness back to the system. Lower values are
            // floored at 0.02, so 0.01 becomes 0.02.
            lp.screenBrightness = v >= 0.999f ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(0.02f, v);
            win.setAttributes(lp);
        } catch (Throwable t) { platform.log("brightness: " + t); }
    }

    /**
     * Beep and adhan keep separate epochDay:prayer keys, so each fires at most once per prayer per
     * day, and a repeated frame of the same phase is ignored.
     */
    private void audio(Renderer.Frame frame, JSONObject s) {
        Phase ph = frame.ph;
        // تنبيه الإقامة: مرة واحدة لكل صلاة
        if (ph.phase == Phase.PRAYER && ph.iqamaJustCalled && ph.plan != null
            && J.b(s, "adhan.audio.iqamaBeep", false)) {
            String k = ph.plan.epochDay + ":" + ph.prayer;
            if (!k.equals(lastBeepKey)) {
                lastBeepKey = k;
                platform.audio.beep(J.i(s, "adhan.audio.volume", 80));
            }
        }
        if (ph.phase != Phase.ADHAN || ph.plan == null) return;
        if (!J.b(s, "adhan.audio.enabled", false)) return;
        String k = ph.plan.epochDay + ":" + ph.prayer;
        if (k.equals(lastAdhanKey)) return;
        // لا يُطلَق الأذان إن مضت على بداية المرحلة دقيقة أو أكثر
        if (frame.now - ph.phaseStart >= 60_000) return;
        // The key is stored only after the one-minute check passes, so a phase found late never
        // marks itself as played.
        lastAdhanKey = k;
        String file = J.str(s, "adhan.audio.file", "");
        String fajr = J.str(s, "adhan.audio.fajrFile", "");
        // Prayer index 0 uses fajrFile instead whenever that setting is non-empty.
        if (ph.prayer == 0 && fajr.length() > 0) file = fajr;
        platform.audio.play(file, J.i(s, "adhan.audio.volume", 80));
    }
}
