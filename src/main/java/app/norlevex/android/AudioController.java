package app.norlevex.android;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import java.io.File;

/** تشغيل الأذان من مجلد الوسائط وتنبيه الإقامة؛ لا يحجز الخيط المستدعي. */
final class AudioController {

    private final File mediaDir;
    private MediaPlayer player;
    private volatile String lastError = "";

    AudioController(File mediaDir) { this.mediaDir = mediaDir; }

    /** Starts fileName from the media folder at volumePercent; false with lastError() when it can't. */
    synchronized boolean play(String fileName, int volumePercent) {
        stop();
        if (fileName == null || fileName.trim().isEmpty()) { lastError = "لم يُختر ملف صوت للأذان"; return false; }
        File f = new File(mediaDir, fileName);
        if (fileName.contains("/") || !f.isFile() || !f.canRead() || f.length() == 0) {
            lastError = "ملف الصوت غير موجود أو فارغ: " + fileName;
            return false;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(f.getAbsolutePath());
            float v = Math.max(0, Math.min(100, volumePercent)) / 100f;
            mp.setVolume(v, v);
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.setOnCompletionListener(done -> release(done));
            mp.setOnErrorListener((bad, what, extra) -> {
                lastError = "تعذر تشغيل الصوت (" + what + "/" + extra + ")";
                release(bad);
                return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            mp.release();
            lastError = "تعذر قراءة ملف الصوت: " + e.getMessage();
            return false;
        }
        player = mp;
        lastError = "";
        return true;
    }

    private synchronized void release(MediaPlayer mp) {
        if (player == mp) player = null;
        mp.release();
    }

    /** The iqama beep. */
    void beep(int volumePercent) {
        try {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(100, volumePercent)));
            tg.startTone(ToneGenerator.TONE_PROP_BEEP2, 800);
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(tg::release, 1_000);
        } catch (RuntimeException e) {
            lastError = "تعذر تشغيل التنبيه: " + e.getMessage();
        }
    }

    synchronized void stop() {
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) { }
        player.release();
        player = null;
    }

    String lastError() { return lastError; }
}
