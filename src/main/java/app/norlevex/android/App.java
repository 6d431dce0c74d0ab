package app.norlevex.android;

import android.app.Application;

import app.norlevex.core.Engine;

/**
 * بداية البرنامج: ينشئ المنصة والمحرّك ويشغّل init، ويحفظ فشل البدء ليعرضه
 * CrashActivity، ويثبّت معالج الأعطال الذي بُني CrashLog له.
 */
public final class App extends Application {

    private static volatile AndroidPlatform platform;
    private static volatile Engine engine;
    /** Why init failed (for example a settings file newer than the app), or null. */
    static volatile Throwable initError;

    public static Engine engine() { return engine; }
    public static AndroidPlatform platform() { return platform; }

    @Override public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Two fatal errors within five minutes stop at the report page instead of the display.
            int fatal = CrashLog.record(this, "خيط " + thread.getName(), e, true);
            if (fatal >= 2) CrashLog.requestPage(this);
            CrashLog.runPaused(this);
            CrashLog.openLater(this, fatal >= 2 ? CrashActivity.class : MainActivity.class, 1500);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });
        CrashLog.newVersion(this);
        try {
            platform = new AndroidPlatform(this);
            Engine e = new Engine(platform);
            e.init();
            engine = e;
        } catch (Throwable t) {
            initError = t;
        }
    }
}
