/*
 * Plays one looping video file from the media directory inside a TextureView placed over a host
 * layout. update is the entry point: a null rect stops playback, a new id stops the old player and
 * starts the new one, and every accepted call repositions the view through place. Playback starts
 * in startIfReady only once both a surface and a current id exist, so whichever of the two arrives
 * second triggers it. When the surface is destroyed, the player is released. An id that fails,
 * whether from a missing file, a player error or an exception, is stored in failed and ignored by
 * update until some other id fails.
 */
package app.norlevex.android;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.json.JSONObject;

/**
 * طبقة تشغيل الفيديو: TextureView يوضع في المستطيل المطلوب مع مراعاة دوران الشاشة،
 * ويشغّل الملف من مجلد الوسائط بتكرار، بلا صوت ما لم يُطلب غير ذلك.
 */
final class VideoLayer {
    private final File mediaDir;
    private final TextureView view;
    /**
     * The target rectangle for the video: l, t, r and b coordinates, the id, and an optional mute
     * flag.
     */
    private JSONObject rect;
    private int rot, vw, vh;
    private String playing = "";
    private String failed = "";
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * The video's own size, which stays 0 until the player reports it.
     */
    private int vidW, vidH;

    VideoLayer(Context c, File mediaDir) {
        this.mediaDir = mediaDir;
        view = new TextureView(c);
        view.setVisibility(View.GONE);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surface = new Surface(st);
                startIfReady();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                // The player is released before its surface. Because playing is kept, the video
                // restarts when a new surface becomes available.
                release();
                if (surface != null) surface.release();
                surface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    View view() { return view; }

    void update(JSONObject r, int rot, int hostW, int hostH) {
        if (r == null) { stop(); return; }
        String id = r.optString("id");
        // فيديو فشل تشغيله لا يُعاد تشغيله
        if (id.equals(failed)) return;
        // Geometry is refreshed even for the same id, so place always uses the latest rect,
        // rotation and host size.
        this.rect = r; this.rot = rot; this.vw = hostW; this.vh = hostH;
        if (!id.equals(playing)) {
            // إيقاف الفيديو السابق قبل تشغيل الجديد
            stop();
            // stop() cleared rect, so it is set again for the new video.
            this.rect = r;
            playing = id;
            view.setVisibility(View.VISIBLE);
            startIfReady();
        }
        place();
    }

    private void startIfReady() {
        // Besides waiting for a surface and an id, this guard keeps a second player from being
        // created while one exists.
        if (surface == null || playing.length() == 0 || mediaPlayer != null) return;
        File file = new File(mediaDir, playing);
        if (!file.exists()) { failed = playing; stop(); return; }
        try {
            MediaPlayer player = new MediaPlayer();
            // The player is stored before setup so that stop() in the error paths releases it.
            mediaPlayer = player;
            player.setSurface(surface);
            player.setDataSource(file.getAbsolutePath());
            player.setLooping(true);
            // Sound is off unless the rect explicitly carries mute:false.
            if (rect == null || rect.optBoolean("mute", true)) player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((mp, w, h) -> {
                vidW = w; vidH = h; place();
            });
            player.setOnErrorListener((mp, what, extra) -> {
                App.platform().log("video error " + what + "/" + extra);
                failed = playing; stop();
                return true;
            });
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            App.platform().log("video: " + e);
            failed = playing; stop();
        }
    }

    /**
     * Worked example: rect 0,0,800,600 with a 1920×1080 video gives s = min(0.417, 0.556), so the
     * view is 800×450 with t moved down to 75. The centre is (400, 300). At rot 90 with vw 1080,
     * the centre maps to (780, 400), giving margins of 380 and 175 before the view is rotated 90°
     * about its centre.
     */
    private void place() {
        if (rect == null) return;
        float l = (float) rect.optDouble("l"),
              t = (float) rect.optDouble("t"),
              r = (float) rect.optDouble("r"),
              b = (float) rect.optDouble("b");
        float rw = r - l, rh = b - t;
        // Until the video size is known, the view fills the whole rect.
        float w = rw, h = rh;
        if (vidW > 0 && vidH > 0) {
            // ملاءمة الفيديو داخل المستطيل مع الحفاظ على نسبته، ثم توسيطه
            float s = Math.min(rw / vidW, rh / vidH);
            w = vidW * s; h = vidH * s;
            t += (rh - h) / 2f;
            l += (rw - w) / 2f;
        }
        float cx = l + w / 2f, cy = t + h / 2f;
        float px = cx, py = cy;
        int rot = this.rot;
        if (rot == 90) { px = vw - cy; py = cx; }
        else if (rot == 180) { px = vw - cx; py = vh - cy; }
        else if (rot == 270) { px = cy; py = vh - cx; }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(w), Math.round(h));
        lp.leftMargin = Math.round(px - w / 2f);
        lp.topMargin = Math.round(py - h / 2f);
        view.setLayoutParams(lp);
        view.setRotation(rot);
    }

    void stop() {
        // failed is kept, so a video that failed stays blocked after a stop.
        playing = ""; rect = null; vidW = 0; vidH = 0;
        release();
        if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
    }

    private void release() {
        if (mediaPlayer != null) {
            // stop and release are wrapped separately so that a stop failure cannot skip the
            // release.
            try { mediaPlayer.stop(); } catch (Exception ignored) {}
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
    }
}
