/*
 * Drives MainActivity, the screens it opens and NorlevexService under Robolectric. Each test first
 * sets the engine's clock or saved settings, then checks what the screens, the audio controller,
 * the engine's frames and the HTTP panel report. Small helpers walk a view tree depth-first,
 * finding a button by label prefix or gathering every TextView's text, and draw the display view
 * into a 960×540 bitmap, the size of the landscape qualifier the base class configures. Tests that
 * need an outside service start a CloudStub on a free loopback port, point a system property or
 * setting at it, and stop it in a finally block; blocking waits go through whileLooping so the
 * main looper keeps advancing.
 */
package app.norlevex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.norlevex.core.Engine;
import app.norlevex.core.model.DayPlan;
import app.norlevex.core.render.Renderer;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The display and device jobs, through MainActivity and the screens it opens. */
public class DeviceJobsTest extends AppTestBase {

    /**
     * Depth-first with children in index order, so the first matching Button in layout order wins.
     * Matching is by startsWith, so a label that gains a suffix such as ": value" is still found
     * by its prefix. Returns null when nothing matches, which the wizard test uses as its loop
     * condition.
     */
    static Button button(View v, String prefix) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(prefix)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), prefix);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * A TextView, Button included, contributes its text plus a newline and ends the descent. A
     * ViewGroup concatenates its children in order, and any other view contributes an empty
     * string.
     */
    static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Starting searches at the decor view covers the whole window, not only the content frame.
     */
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Reads the saved settings, changes one dotted path such as "power.dim.enabled" through J.set,
     * and saves the whole object back, so each call is one complete save.
     */
    private static void settings(String path, Object value) {
        JSONObject s = App.engine().savedSettings();
        J.set(s, path, value);
        App.engine().save(s);
    }

    /** Sets the engine's clock (as the clock guard would) to the given instant. */
    private static void at(long ms) { App.engine().clock.apply(ms, "phone"); }

    /**
     * Assumes the display view is the first child of the first child of the content frame; the
     * casts throw if that nesting changes. Laying it out at 960×540 gives it the bounds that draw
     * renders into, matching the bitmap that draw creates.
     */
    private static DisplayView display(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        DisplayView v = (DisplayView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        v.layout(0, 0, 960, 540);
        return v;
    }

    /**
     * Tests that check audio call this between clock changes and their assertions, so each call is
     * one frame the display renders at the engine's current time.
     */
    private static Bitmap draw(DisplayView v) {
        Bitmap bmp = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * Dimming is turned off so power must be 0 at any hour. With the clock an hour before
     * adhan[2], the next prayer must be index 2 at exactly that adhan time.
     */
    @Test public void displayShowsTodaysPrayersAndTheNextOne() {
        settings("power.dim.enabled", false);
        Engine e = App.engine();
        // The epoch day is taken in the plan's own zone, so the plan covers the same local date
        // the engine is showing.
        DayPlan today = e.plan(TimeUtil.localEpochDay(e.now(), DayPlan.zone(e.settings())), e.settings());
        at(today.adhan[2] - 3_600_000L); // an hour before dhuhr
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap bmp = draw(display(a));
        Renderer.Frame f = e.frame(e.now(), null, null, false);
        assertEquals(0, f.power);
        assertEquals(2, f.ph.nextPrayer);
        assertEquals(today.adhan[2], f.ph.nextTime);
        // All six adhan times of the day, indices 0 to 5, must be set.
        for (int i = 0; i < 6; i++) assertTrue(today.adhan[i] > 0);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Sampling every 6th pixel on both axes gives 160 × 90 = 14,400 samples; a blank or
        // single-colour frame would yield only a few distinct values, far below 50.
        for (int y = 0; y < 540; y += 6) for (int x = 0; x < 960; x += 6) colours.add(bmp.getPixel(x, y));
        assertTrue("a drawn frame, not a blank one: " + colours.size(), colours.size() > 50);
    }

    /**
     * Five seconds after adhan[3], the display should open the adhan file, start it once, and not
     * restart it on later frames. Two seconds past iqama[3], exactly one beep must have been
     * played.
     */
    @Test public void adhanPlaysOnceAndTheIqamaBeeps() {
        settings("adhan.audio.enabled", true);
        settings("adhan.audio.iqamaBeep", true);
        settings("power.dim.enabled", false);
        // Must run before the display opens the file, or the shadow player has no duration for it.
        knowMedia();
        Engine e = App.engine();
        DayPlan today = e.plan(TimeUtil.localEpochDay(e.now(), DayPlan.zone(e.settings())), e.settings());
        at(today.adhan[3] + 5_000L);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DisplayView v = display(a);
        draw(v);
        draw(v);
        AudioController audio = App.platform().audio;
        assertEquals("", audio.lastError());
        ShadowMediaPlayer player = shadowOf(lastPlayer(audio));
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(
                new java.io.File(App.platform().dataDir(), "media/audio_0000-0001.mp3").getAbsolutePath()), player.getDataSource());
        // Running the main looper's queued work lets the player move to STARTED before the state
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        android.media.MediaPlayer first = lastPlayer(audio);
        draw(v);
        // Same instance after another frame means no second player was created for the same adhan.
        assertSame("played once", first, lastPlayer(audio));
        at(today.iqama[3] + 2_000L);
        draw(v);
        assertEquals(1, org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().size());
    }

    /**
     * Reads AudioController's private field named "player"; if that field is renamed, this throws
     * AssertionError and the test fails instead of silently passing.
     */
    private static android.media.MediaPlayer lastPlayer(AudioController audio) {
        try {
            java.lang.reflect.Field f = AudioController.class.getDeclaredField("player");
            f.setAccessible(true);
            return (android.media.MediaPlayer) f.get(audio);
        } catch (Exception x) { throw new AssertionError(x); }
    }

    /**
     * Dimming keeps its saved value here, and two hours after isha it must be active with power 1.
     * A MENU key must be consumed, start no activity, end dimming and bring power back to 0.
     */
    @Test public void insideTheDimWindowAKeyWakesWithoutOpeningTheMenu() {
        Engine e = App.engine();
        DayPlan today = e.plan(TimeUtil.localEpochDay(e.now(), DayPlan.zone(e.settings())), e.settings());
        at(today.adhan[5] + 2 * 3_600_000L); // two hours after isha
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        draw(display(a));
        // Drops activities started during setup, so the null check below only sees what the key
        // press started.
        shadowOf(a).clearNextStartedActivities();
        assertTrue(e.dimmedNow());
        assertEquals(1, e.frame(e.now(), null, null, false).power);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(e.dimmedNow());
        assertEquals(0, e.frame(e.now(), null, null, false).power);
    }

    /**
     * MENU must start LocalMenuActivity. Back on the display, a first BACK press (down and up)
     * must only show a toast, and a second must finish the activity.
     */
    @Test public void menuOpensTheLocalMenuAndBackTwiceLeaves() {
        settings("power.dim.enabled", false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        shadowOf(a).clearNextStartedActivities();
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(LocalMenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the menu covers the display, then the display comes back
        c.pause().stop().restart().start().resume();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("رجوع"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    /**
     * The service is started first because the password reset acts on NorlevexService.api(). Each
     * button's label is looked up again after a click, so a changed label proves the new state is
     * shown.
     */
    @Test public void localMenuActionsDoWhatTheySay() throws Exception {
        startService();
        ActivityController<LocalMenuActivity> c = Robolectric.buildActivity(LocalMenuActivity.class).setup();
        LocalMenuActivity m = c.get();
        // orientation cycles auto → landscape
        button(root(m), "اتجاه الشاشة").performClick();
        assertEquals("landscape", J.str(App.engine().savedSettings(), "display.orientation", ""));
        assertNotNull(button(root(m), "اتجاه الشاشة: عرضي"));
        // the password goes back to the default after a confirmation
        NorlevexService.api().auth().change("666666", "a-new-pass1", "127.0.0.1");
        assertFalse(NorlevexService.api().auth().isDefaultPassword());
        button(root(m), "إعادة كلمة مرور").performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the dialog's positive button run before the password is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(NorlevexService.api().auth().isDefaultPassword());
        // hotspot on, then off (Android 8+ needs the location permission for it)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        button(root(m), "تشغيل نقطة الاتصال").performClick();
        // Waits 1.5 s of wall time while the main looper keeps running, so callbacks posted by the
        // hotspot request can complete.
        whileLooping(() -> { Thread.sleep(1500); return null; });
        App.engine().invalidateHotspot();
        assertTrue(App.engine().hotspotStatus().toString(), App.engine().hotspotStatus().optBoolean("enabled"));
        button(root(m), "إيقاف نقطة الاتصال").performClick();
        whileLooping(() -> { Thread.sleep(1500); return null; });
        App.engine().invalidateHotspot();
        assertFalse(App.engine().hotspotStatus().optBoolean("enabled"));
        // automatic location from the device
        android.location.LocationManager lm = (android.location.LocationManager)
                m.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(30.05); l.setLongitude(31.25); l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, l);
        button(root(m), "تحديد الموقع تلقائيًا").performClick();
        // Polls up to 100 × 50 ms = 5 s for location.configured; from 30.05, 31.25, country EG and
        // zone Africa/Cairo are then expected.
        whileLooping(() -> { for (int i = 0; i < 100 && !J.b(App.engine().savedSettings(), "location.configured", false); i++) Thread.sleep(50); return null; });
        assertEquals("EG", J.str(App.engine().savedSettings(), "location.cc", ""));
        assertEquals("Africa/Cairo", J.str(App.engine().savedSettings(), "location.tz", ""));
    }

    /**
     * PanelActivity must load the panel page with tv=1 in its WebView and hold an "mt=" session
     * cookie for that origin. Copying that cookie into the base class's cookie field lets http
     * send it, and a 200 from /api/state shows the session works without logging in.
     */
    @Test public void panelOnTheTvLoadsTheServerWithTheLocalSession() throws Exception {
        startService();
        PanelActivity p = Robolectric.buildActivity(PanelActivity.class).setup().get();
        String origin = "http://127.0.0.1:" + port;
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(origin + "/?tv=1", shadowOf(web).getLastLoadedUrl());
        cookie = android.webkit.CookieManager.getInstance().getCookie(origin);
        assertTrue(cookie, cookie.startsWith("mt="));
        assertEquals(200, http("GET", "/api/state", null).status);
    }

    /**
     * Runs the permission wizard from its start button until the finish button appears, at most 15
     * rounds, then checks it is recorded as done and that TvChecks reports the location permission
     * as granted.
     */
    @Test public void permissionsWizardWalksItsStepsAndRecordsThem() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(PermissionsActivity.shouldRun(app));
        ActivityController<PermissionsActivity> c = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity w = c.get();
        button(root(w), "ابدأ الآن").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Object answered = null;
        for (int i = 0; i < 15 && button(root(w), "متابعة إلى العرض") == null; i++) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(w).getLastRequestedPermission();
            // A request is new only if it is a different object from the last one answered;
            // otherwise the round counts as a trip to a settings screen.
            if (asked != null && asked != answered) {
                // the system asks for the location, the user allows
                answered = asked;
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
                // requested permission is reported as allowed.
                w.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            } else {
                // a settings screen the wizard opened, and the return from it
                c.pause().stop();
                c.restart().start().resume();
            }
            // Two seconds of looper time per round lets any delayed step of the wizard run before
            // the next check.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        String text = allText(root(w));
        assertTrue(text, text.contains("انتهى المعالج"));
        button(root(w), "متابعة إلى العرض").performClick();
        assertTrue(PermissionsActivity.done(app));
        assertFalse(PermissionsActivity.shouldRun(app));
        JSONObject tv = TvChecks.status(app);
        org.json.JSONArray perms = tv.optJSONArray("permissions");
        boolean locationGranted = false;
        for (int i = 0; i < perms.length(); i++)
            if (perms.optJSONObject(i).optString("title").equals(PermissionsActivity.title("location"))) locationGranted = perms.optJSONObject(i).optBoolean("granted");
        assertTrue(tv.toString(), locationGranted);
    }

    /** The stand-in cloud on a free loopback port, offering an update of this package. */
    static stubs.CloudStub cloud(java.io.File dir, String version) throws Exception {
        // The update package is copied from target/aapt, a path relative to the working directory.
        // REPLACE_EXISTING lets a directory be reused, and the version and notes files give the
        // offer its text.
        dir.mkdirs();
        java.nio.file.Files.copy(new java.io.File("target/aapt/norlevex-resources.apk").toPath(),
                new java.io.File(dir, "update.apk").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        java.nio.file.Files.write(new java.io.File(dir, "update.version").toPath(), version.getBytes());
        java.nio.file.Files.write(new java.io.File(dir, "update.notes").toPath(), "إصلاحات".getBytes("UTF-8"));
        stubs.CloudStub s = new stubs.CloudStub(freePort(), dir);
        s.start();
        return s;
    }

    /**
     * checkNow must return an offer for version 1.1. Three prompts built from the same intent then
     * test each choice: later only finishes, ignore marks the offer skipped, and install with
     * install permission granted must reach stage "asked" and clear the skipped flag.
     */
    @Test public void updatePromptShowsTheOfferAndItsChoicesReachCloud() throws Exception {
        stubs.CloudStub stub = cloud(java.nio.file.Files.createTempDirectory("cloud").toFile(), "1.1");
        try {
            settings("cloud.url", "http://127.0.0.1:" + stub.port);
            Engine e = App.engine();
            JSONObject offer = whileLooping(() -> e.cloud.checkNow()).optJSONObject("update");
            assertEquals("1.1", offer.optString("versionName"));
            Intent prompt = new Intent(RuntimeEnvironment.getApplication(), UpdatePromptActivity.class)
                    .putExtra("version", "1.1").putExtra("notes", "إصلاحات").putExtra("ready", false).putExtra("current", "1.0");
            UpdatePromptActivity later = Robolectric.buildActivity(UpdatePromptActivity.class, prompt).setup().get();
            String shown = allText(root(later));
            assertTrue(shown, shown.contains("1.1") && shown.contains("إصلاحات"));
            button(root(later), "لاحقًا").performClick();
            assertTrue(later.isFinishing());
            UpdatePromptActivity skip = Robolectric.buildActivity(UpdatePromptActivity.class, prompt).setup().get();
            button(root(skip), "تجاهل").performClick();
            assertTrue(e.cloud.status().optJSONObject("update").optBoolean("skipped"));
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            UpdatePromptActivity install = Robolectric.buildActivity(UpdatePromptActivity.class, prompt).setup().get();
            button(root(install), "تحميل وتثبيت").performClick();
            // Polls up to 100 × 50 ms = 5 s for the install stage, returning the install status so
            // a failure message shows it.
            String stage = whileLooping(() -> {
                for (int i = 0; i < 100 && !"asked".equals(e.cloud.status().optJSONObject("install").optString("stage")); i++) Thread.sleep(50);
                return e.cloud.status().optJSONObject("install").toString();
            });
            assertTrue(stage, stage.contains("asked"));
            assertFalse(e.cloud.status().optJSONObject("update").optBoolean("skipped"));
        } finally { stub.stop(); }
    }

    /**
     * A socket bound with address reuse holds the saved port, so the service cannot use it and the
     * engine's httpPort must become 8090. Pointing port at 8090 makes the base class's get reach
     * that server.
     */
    @Test public void serviceFallsBackTo8090AnswersDiscoveryAndReturnsAfterBoot() throws Exception {
        try (java.net.ServerSocket taken = new java.net.ServerSocket()) {
            taken.setReuseAddress(true);
            taken.bind(new java.net.InetSocketAddress(freePort()));
            JSONObject s = App.engine().savedSettings();
            J.set(s, "network.port", taken.getLocalPort());
            J.set(s, "network.hotspotAuto", false);
            App.engine().save(s);
            NorlevexService svc = Robolectric.buildService(NorlevexService.class).create().get();
            assertEquals(8090, App.engine().httpPort);
            port = 8090;
            assertTrue(get("/api/ping").optBoolean("ok"));
            // discovery, asked over UDP on this machine
            try (java.net.DatagramSocket ask = new java.net.DatagramSocket()) {
                ask.setSoTimeout(3000);
                // The text after the request word is a nonce the reply must echo back.
                byte[] q = "NORLEVEX-DISCOVER-1 n42".getBytes("UTF-8");
                byte[] buf = new byte[1024];
                java.net.DatagramPacket reply = new java.net.DatagramPacket(buf, buf.length);
                // UDP can drop or precede the listener, so the request is sent up to 20 times,
                // each waiting up to 3 s for an answer.
                for (int i = 0; i < 20; i++) {
                    ask.send(new java.net.DatagramPacket(q, q.length, java.net.InetAddress.getLoopbackAddress(),
                            app.norlevex.core.server.Discovery.PORT));
                    try { ask.receive(reply); break; } catch (java.net.SocketTimeoutException again) { }
                }
                JSONObject d = J.parse(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
                assertEquals("n42", d.optString("nonce"));
                assertTrue(d.optInt("port") > 0);
            }
            // after a boot the display comes back
            svc.onStartCommand(new Intent().putExtra("reason", "boot"), 0, 1);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), shown.getComponent().getClassName());
            // once destroyed, the service reopens nothing more
            svc.onDestroy();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            // After onDestroy, two minutes of looper time must pass without any activity being
            // started.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /**
     * With the clock at an instant the guard rejects, the setup banner must warn. One internet
     * check against the local stub must make the clock valid, within 5,000 ms of the system time,
     * with source "internet", and the warning must be gone.
     */
    @Test public void clockGuardTakesTheInternetTimeAndTheBannerSaysSo() throws Exception {
        at(1_577_836_800_000L); // the device thinks it is 2020 (a power cut)
        Engine e = App.engine();
        assertTrue(e.clock.invalid());
        stubs.CloudStub time = new stubs.CloudStub(freePort(), java.nio.file.Files.createTempDirectory("time").toFile());
        time.start();
        try {
            System.setProperty("norlevex.timeUrl", "http://127.0.0.1:" + time.port + "/");
            // Turning the frames' own check off leaves the single tick(true) below as the only
            // request.
            settings("time.netCheck", false);
            assertTrue(String.join("|", e.frame(e.now(), null, null, true).setup).contains("ساعة الشاشة غير مضبوطة"));
            e.clock.tick(true); // the internet check the frames run while time.netCheck is on
            // Polls up to 100 × 50 ms = 5 s for the clock to become valid.
            whileLooping(() -> { for (int i = 0; i < 100 && e.clock.invalid(); i++) Thread.sleep(50); return null; });
            assertFalse(e.clock.invalid());
            assertEquals(System.currentTimeMillis(), e.now(), 5_000);
            assertEquals("internet", e.clock.status().optString("source"));
            assertFalse(String.join("|", e.frame(e.now(), null, null, true).setup).contains("ساعة الشاشة غير مضبوطة"));
        } finally {
            time.stop();
        }
    }

    /**
     * The stub's geoip.tsv maps the "127." prefix to 30.05, 31.25, Cairo, EG, so a loopback
     * request is located there. The saved location must then carry cc EG, zone Africa/Cairo and
     * source "auto-internet", and the setup banner must report the automatic location.
     */
    @Test public void withNoLocationTheInternetEstimateSetsTheNearestCity() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("geo").toFile();
        java.nio.file.Files.write(new java.io.File(dir, "geoip.tsv").toPath(), "127.\t30.05\t31.25\tCairo\tEG\n".getBytes("UTF-8"));
        stubs.CloudStub geo = new stubs.CloudStub(freePort(), dir);
        geo.start();
        try {
            System.setProperty("norlevex.ipLocateUrl", "http://127.0.0.1:" + geo.port + "/json/");
            Engine e = App.engine();
            e.frame(e.now(), null, null, true); // arms the first request a minute after start
            java.lang.reflect.Field due = Engine.class.getDeclaredField("autoNextNano");
            due.setAccessible(true);
            // Moving autoNextNano to just before now makes the next frame send the request at once
            // instead of after a minute.
            due.setLong(e, System.nanoTime() - 1); // that minute has passed
            e.frame(e.now(), null, null, true);
            // Polls up to 200 × 50 ms = 10 s for location.configured.
            whileLooping(() -> { for (int i = 0; i < 200 && !J.b(e.savedSettings(), "location.configured", false); i++) Thread.sleep(50); return null; });
            JSONObject loc = e.savedSettings().optJSONObject("location");
            assertEquals("EG", loc.optString("cc"));
            assertEquals("Africa/Cairo", loc.optString("tz"));
            assertEquals("auto-internet", loc.optString("source"));
            assertTrue(String.join("|", e.frame(e.now(), null, null, true).setup).contains("حُدد الموقع تلقائيًا"));
        } finally {
            geo.stop();
        }
    }
}
