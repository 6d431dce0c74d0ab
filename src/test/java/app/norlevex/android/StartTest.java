/*
 * Robolectric checks of the Android shell around the engine. They cover app start launching the
 * service and drawing the display, a rejected settings file routing to the crash page and its
 * safe-mode switch, the HTTP panel and the boot receiver, and the platform's city lookup, adhan
 * test control, bundled audio and update-file provider. The tests share static state on App, so
 * the failing-init test restores initError when it ends.
 */
package app.norlevex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.norlevex.core.util.J;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test public void appStartsTheEngineAndMainActivityDrawsAFrame() {
        // The application has already been created before the test body runs, so the engine must
        // exist and no init error may be recorded.
        assertNotNull(App.engine());
        assertNull(App.initError);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up MainActivity must have queued a start of NorlevexService on the application.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NorlevexService.class.getName(), service.getComponent().getClassName());
        android.view.ViewGroup root = a.findViewById(android.R.id.content);
        // The display view is the first child of the first child under the content frame, so a
        // change to that layout breaks this lookup.
        android.view.View view = ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertTrue(view instanceof DisplayView);
        // The view gets an explicit 960x540 box, matching the bitmap, so that draw has a size to
        // paint into.
        view.layout(0, 0, 960, 540);
        Bitmap bmp = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Sampling every 9th pixel gives 107 columns by 60 rows, 6420 samples. More than 20
        // distinct colours shows a rendered frame rather than a blank or single-colour fill.
        for (int y = 0; y < 540; y += 9) for (int x = 0; x < 960; x += 9) colours.add(bmp.getPixel(x, y));
        assertTrue("colours " + colours.size(), colours.size() > 20);
    }

    @Test public void aFailingInitOpensTheCrashPage() throws Exception {
        File settings = new File(App.platform().dataDir(), "settings.json");
        // Engine.migrate refuses schema 7, so running onCreate again records initError.
        Files.write(settings.toPath(), "{\"schema\":7}".getBytes());
        try {
            RuntimeEnvironment.getApplication().onCreate();
            assertNotNull(App.initError);
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With initError set, MainActivity finishes itself at once and forwards to
            // CrashActivity.
            assertTrue(a.isFinishing());
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(CrashActivity.class.getName(), next.getComponent().getClassName());
            CrashActivity page = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
            String shown = DeviceJobsTest.allText(page.getWindow().getDecorView());
            // The crash page text must include the message for a settings file from a newer
            // version.
            assertTrue(shown, shown.contains("ملف إعدادات من إصدار أحدث"));
            assertFalse(CrashLog.safeMode(page));
            // Safe mode starts off, and pressing the safe-mode button on the crash page turns it
            // on, as read back through CrashLog.
            DeviceJobsTest.button(page.getWindow().getDecorView(), "الوضع الآمن").performClick();
            assertTrue(CrashLog.safeMode(page));
        } finally {
            // initError is static on App and would leak into later tests, so it is cleared even
            // when an assertion fails.
            App.initError = null;
        }
    }

    @Test public void serviceServesThePanelAndBootBringsItBack() throws Exception {
        startService();
        // The panel answers /api/ping with ok true and the app name, and the engine reports the
        // same port the request went to.
        JSONObject ping = get("/api/ping");
        assertTrue(ping.optBoolean("ok"));
        assertEquals("norlevex", ping.optString("app"));
        assertEquals(port, App.engine().httpPort);
        // Delivering BOOT_COMPLETED directly must start the service again, tagged with the reason
        // extra boot.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("boot", started.getStringExtra("reason"));
    }

    @Test public void cityDataAudioAndTheUpdateFile() throws Exception {
        AndroidPlatform pf = App.platform();
        // Coordinates near Riyadh resolve to a Saudi entry that carries its time zone.
        JSONObject near = pf.cities().nearest(24.71, 46.68);
        assertEquals("SA", near.optString("cc"));
        assertEquals("Asia/Riyadh", near.optString("tz"));
        // Search is narrowed by country code: the prefix cai finds Cairo within EG, while cairo
        // finds nothing within SA.
        assertEquals("Cairo", pf.cities().search("cai", "EG", 5).optJSONObject(0).optString("nameEn"));
        assertEquals(0, pf.cities().search("cairo", "SA", 5).length());
        assertTrue(pf.cities().countries().length() > 170);

        // An empty file name is rejected with ok false and a non-empty error text. A name with no
        // matching file is also refused.
        JSONObject none = pf.control("testAdhan", J.obj("file", ""));
        assertFalse(none.optBoolean("ok"));
        assertFalse(none.optString("error").isEmpty());
        assertFalse(pf.control("testAdhan", J.obj("file", "audio_missing.mp3")).optBoolean("ok"));
        // A size above 1000 bytes rules out an empty file for the bundled adhan.
        assertTrue(new File(pf.dataDir(), "media/audio_0000-0001.mp3").length() > 1000); // installed at init

        File apk = UpdateProvider.file(RuntimeEnvironment.getApplication());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "PK-apk".getBytes());
        // The authority passed here must match the host of the content URI for the provider to
        // serve it.
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "app.norlevex.android.update");
        Uri uri = Uri.parse("content://app.norlevex.android.update/norlevex-update.apk");
        // The provider reports the APK MIME type and streams back exactly the bytes written to
        // UpdateProvider.file.
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        try (ParcelFileDescriptor fd = provider.openFile(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("PK-apk", new String(in.readAllBytes()));
        }
    }
}
