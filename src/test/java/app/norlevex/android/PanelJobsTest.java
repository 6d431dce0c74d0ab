/*
 * Exercises the phone panel's HTTP API against the service's own server, which the @Before method
 * starts for each test. Each test logs in through loggedIn, posts or gets JSON, passes the reply
 * through ok to require the ok flag, and then usually confirms the effect by reading the engine
 * directly rather than with another request. Binary replies (JPEG, PNG, ZIP, ranged media) are
 * checked by their leading bytes with starts. Some tests also start a local cloud stub, or open
 * HTTPS and relay connections; their blocking calls run inside whileLooping.
 */
package app.norlevex.android;

import static org.junit.Assert.*;

import app.norlevex.core.Engine;
import app.norlevex.core.model.ContentScheduler;
import app.norlevex.core.model.DayPlan;
import app.norlevex.core.render.Renderer;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The phone panel's jobs, over HTTP to the service's own server. */
public class PanelJobsTest extends AppTestBase {

    /**
     * Runs before every test, so each one finds the service and its server running.
     */
    @Before public void panel() throws Exception { startService(); }

    /**
     * Returns the same reply so calls can chain. On failure, the whole reply becomes the assertion
     * message, which shows the server's error text.
     */
    private static JSONObject ok(JSONObject r) {
        assertTrue(r.toString(), r.optBoolean("ok"));
        return r;
    }

    /**
     * Stops the test at once if the login reply lacks ok, so later failures are not mistaken for
     * session problems.
     */
    private JSONObject loggedIn() throws Exception { return ok(login()); }

    /** An hour before today's dhuhr: no prayer phase and no dim window, whatever the hour of the run. */
    private static long calm(Engine e) {
        // The plan is built for today's local epoch day in the settings' zone, using the engine's
        // clock rather than the machine's. For example, if adhan[2] is 12:10 local, the result is
        // 11:10 on the same day.
        return e.plan(TimeUtil.localEpochDay(e.now(), DayPlan.zone(e.settings())), e.settings()).adhan[2] - TimeUtil.HOUR;
    }

    /**
     * Java bytes are signed, so each byte is masked to 0–255 before comparing: a JPEG's first byte
     * reads as -1 until masked to 0xFF. Only head.length bytes are compared, and b must be at
     * least that long.
     */
    private static boolean starts(byte[] b, int... head) {
        for (int i = 0; i < head.length; i++) if ((b[i] & 0xFF) != head[i]) return false;
        return true;
    }

    @Test public void loginLockoutLogoutAndPasswordChange() throws Exception {
        // Without a login, the session has no cookie and state is refused with 401.
        assertEquals(401, http("GET", "/api/state", null).status);
        assertTrue(loggedIn().optBoolean("defaultPassword"));
        assertEquals(200, http("GET", "/api/state", null).status);
        // another browser guessing: refused, then locked even with the right password
        for (int i = 0; i < 5; i++)
            assertEquals(403, http("POST", "/api/login", "{\"password\":\"wrong\"}".getBytes(), "x-relay-client", "guesser").status);
        // The x-relay-client header keys the lockout, so the five wrong tries count against that
        // client alone. Once locked, it gets 403 even with the right password, and the error
        // carries the too-many-attempts text.
        Reply locked = http("POST", "/api/login", "{\"password\":\"666666\"}".getBytes(), "x-relay-client", "guesser");
        assertEquals(403, locked.status);
        assertTrue(locked.json().optString("error").contains("محاولات كثيرة"));
        assertEquals(200, http("GET", "/api/state", null).status); // this session is not affected
        // The password change needs the old password. It ends every session, this one included, so
        // the next state request is 401. A new login with the new password then reports that it is
        // no longer the default.
        ok(post("/api/password", J.obj("old", "666666", "new", "masjid-2026")));
        assertEquals(401, http("GET", "/api/state", null).status); // sessions end with the change
        assertFalse(ok(post("/api/login", J.obj("password", "masjid-2026"))).optBoolean("defaultPassword"));
        // Logout ends the new session as well, so state is refused again.
        ok(post("/api/logout", new JSONObject()));
        assertEquals(401, http("GET", "/api/state", null).status);
    }

    @Test public void settingsSavePreviewAndReset() throws Exception {
        loggedIn();
        JSONObject s = get("/api/state").optJSONObject("settings");
        J.set(s, "mosque.name", "جامع النور");
        // A successful save also returns a warnings array. The saved value is then read from the
        // engine's stored settings, not from the reply.
        JSONObject saved = ok(post("/api/settings", J.obj("settings", s)));
        assertNotNull(saved.optJSONArray("warnings"));
        assertEquals("جامع النور", J.str(engine().savedSettings(), "mosque.name", ""));
        JSONObject bad = J.copy(s);
        // All five colours of theme 5's day palette get the same value, leaving no contrast. The
        // server must refuse this with 400 and an error that mentions contrast.
        J.set(bad, "themes.5.colors.day", J.obj("text", "#FFFFFF", "panelText", "#FFFFFF", "panel", "#FFFFFF", "bg", "#FFFFFF", "bg2", "#FFFFFF"));
        Reply refused = http("POST", "/api/settings", J.obj("settings", bad).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(400, refused.status);
        assertTrue(refused.json().optString("error").contains("تباين"));
        J.set(s, "mosque.name", "معاينة");
        // A preview changes what settings() returns and sets the preview flag, but leaves
        // savedSettings alone. Clearing it brings settings() back to the saved name.
        ok(post("/api/preview", J.obj("settings", s)));
        assertTrue(get("/api/state").optBoolean("preview"));
        assertEquals("معاينة", J.str(engine().settings(), "mosque.name", ""));
        ok(post("/api/preview/clear", new JSONObject()));
        assertEquals("جامع النور", J.str(engine().settings(), "mosque.name", ""));
        // A full reset also resets the password, and the saved name returns to the default.
        assertTrue(ok(post("/api/reset", J.obj("scope", "all"))).optBoolean("passwordReset"));
        assertEquals("جامع محراب", J.str(engine().savedSettings(), "mosque.name", ""));
    }

    @Test public void renderAndLayout() throws Exception {
        loggedIn();
        // Asks for a 270×480 portrait render of theme 3 in night mode. The reply must begin with
        // the JPEG marker FF D8 and decode at exactly that size.
        Reply jpg = http("GET", "/api/render.jpg?theme=3&mode=night&o=portrait&w=270&h=480", null);
        assertEquals(200, jpg.status);
        assertTrue(starts(jpg.body, 0xFF, 0xD8));
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(jpg.body, 0, jpg.body.length);
        assertEquals(270, b.getWidth());
        assertEquals(480, b.getHeight());
        JSONObject s = engine().savedSettings();
        // The layout reply must hold more than the ok key alone.
        JSONObject lay = ok(post("/api/layout", J.obj("settings", s, "o", "landscape")));
        assertTrue(lay.toString(), lay.length() > 1);
        // Freezing writes concrete boxes into theme 5's landscape layout inside the returned
        // settings; the boxes are read from the reply, not from the saved settings.
        JSONObject frozen = ok(post("/api/layout/op", J.obj("settings", s, "op", "freeze", "o", "landscape")));
        JSONObject boxes = J.objAt(frozen.optJSONObject("settings"), "themes.5.layouts.landscape");
        assertNotNull(frozen.toString(), boxes);
        assertTrue(boxes.length() > 0);
    }

    @Test public void locationTimesMonthAndTheHttpsPage() throws Exception {
        loggedIn();
        // the stored country name carries shadda, the query none
        JSONObject saudi = ok(get("/api/cities?q=" + java.net.URLEncoder.encode("السعودية", "UTF-8"))).optJSONArray("items").optJSONObject(0);
        // The first item must carry the country code SA, even though the stored name and the query
        // differ in diacritics.
        assertEquals("SA", saudi.optString("cc"));
        assertTrue(ok(get("/api/countries")).optJSONArray("items").length() > 170);
        // Coordinates in Mecca must resolve to the nearest city's name and its Riyadh time zone.
        JSONObject mecca = ok(get("/api/nearest?lat=21.42&lon=39.83")).optJSONObject("nearest");
        assertEquals("مكة المكرمة", mecca.optString("name"));
        assertEquals("Asia/Riyadh", mecca.optString("tz"));
        // Asks for three days from a fixed start date. The first day's weekday must be Friday,
        // which ties the weekday to the requested date and not to the day of the run.
        JSONObject times = ok(post("/api/times", J.obj("days", 3, "from", "2026-12-18")));
        JSONArray days = times.optJSONArray("days");
        assertEquals(3, days.length());
        assertEquals("الجمعة", days.optJSONObject(0).optString("weekday"));
        // The Gregorian month reply is checked only for containing its year.
        JSONObject month = post("/api/month", J.obj("type", "greg", "year", 2026, "month", 12));
        assertTrue(month.toString(), month.toString().contains("2026"));
        // The Hijri month image must start with the PNG signature 0x89 'P' 'N' 'G'.
        Reply png = http("GET", "/api/month.png?type=hijri&y=1448&m=9", null);
        assertEquals(200, png.status);
        assertTrue(starts(png.body, 0x89, 'P', 'N', 'G'));
        // Preparing the locate page returns an HTTPS port, which must sit 363 above the panel
        // port.
        int https = ok(post("/api/locate/prepare", J.obj("port", port, "host", "127.0.0.1"))).optInt("port");
        assertEquals(port + 363, https);
        // The connection accepts any certificate and any host name, so the page can be fetched
        // without a certificate known to the JVM. The page must mention geolocation.
        String page = whileLooping(() -> {
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                    new java.net.URL("https://127.0.0.1:" + https + "/locate?back=x").openConnection();
            javax.net.ssl.SSLContext trustAll = javax.net.ssl.SSLContext.getInstance("TLS");
            trustAll.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] x, String a) { }
                public void checkServerTrusted(java.security.cert.X509Certificate[] x, String a) { }
                public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            }}, null);
            c.setSSLSocketFactory(trustAll.getSocketFactory());
            c.setHostnameVerifier((h, ss) -> true);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        });
        assertTrue(page.contains("geolocation"));
    }

    @Test public void contentLibraryAddEditDeleteRestoreReview() throws Exception {
        loggedIn();
        // A new item gets its id from the server. Posting the returned item back with that id
        // edits it in place, which the library lookup by id confirms.
        JSONObject item = ok(post("/api/content/item", J.obj("item", J.obj("cat", "general", "type", "dhikr", "text", "سبحان الله")))).optJSONObject("item");
        String id = item.optString("id");
        J.put(item, "text", "الحمد لله");
        ok(post("/api/content/item", J.obj("item", item)));
        assertEquals("الحمد لله", engine().lib.get(id).optString("text"));
        ok(post("/api/content/review", J.obj("id", id, "reviewed", true)));
        assertTrue(engine().lib.get(id).optBoolean("reviewed"));
        ok(post("/api/content/delete", J.obj("id", id)));
        assertNull(engine().lib.get(id));
        // A built-in item can be deleted, then restored, and it appears in the content listing
        // again afterwards.
        ok(post("/api/content/delete", J.obj("id", "b_general_1")));
        assertNull(engine().lib.get("b_general_1"));
        ok(post("/api/content/restore", J.obj("id", "b_general_1")));
        assertNotNull(engine().lib.get("b_general_1"));
        // An unknown category is refused with 400.
        assertEquals(400, http("POST", "/api/content/item", "{\"item\":{\"cat\":\"nope\",\"text\":\"x\"}}".getBytes()).status);
        assertTrue(ok(get("/api/content")).toString().contains("b_general_1"));
        // an item with only an image keeps it
        JSONObject pic = ok(post("/api/content/item", J.obj("item", J.obj("cat", "general", "image", "a.png")))).optJSONObject("item");
        // The image item is looked up by the id the server gave it.
        assertEquals("a.png", engine().lib.get(pic.optString("id")).optString("image"));
    }

    @Test public void adsAddListDeleteAndRotation() throws Exception {
        loggedIn();
        JSONObject ad = ok(post("/api/ads/item", J.obj("item", J.obj("kind", "lesson", "title", "درس الفجر", "text", "بعد صلاة الفجر")))).optJSONObject("item");
        JSONObject list = ok(get("/api/ads"));
        assertEquals(1, list.optJSONArray("items").length());
        // The ads listing also returns the ad kinds, four of them.
        assertEquals(4, list.optJSONArray("kinds").length());
        // A single ad can be rendered on its own by id.
        assertEquals(200, http("GET", "/api/render.jpg?ad=" + ad.optString("id"), null).status);
        // the active ad comes up in the slide rotation
        Engine e = engine();
        ContentScheduler sched = new ContentScheduler();
        boolean seen = false;
        // Walks up to 200 frames, 5 s apart, starting from calm(e): at most 1000 s of screen time.
        // One scheduler is kept across frames so the rotation advances, and the loop stops at the
        // first ad slide.
        for (long t = calm(e), i = 0; i < 200 && !seen; i++, t += 5_000) {
            Renderer.Frame f = e.frame(t, sched, null, false);
            seen = f.slide != null && "ad".equals(f.slide.kind);
        }
        assertTrue(seen);
        ok(post("/api/ads/delete", J.obj("id", ad.optString("id"))));
        // After the delete, the ads list is empty again.
        assertEquals(0, ok(get("/api/ads")).optJSONArray("items").length());
    }

    private static byte[] png() {
        // An 8×8 bitmap filled with one opaque colour and encoded as PNG: a small, valid image to
        // upload.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2E7D32);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    @Test public void mediaUploadServeDeleteAndAdhanLibrary() throws Exception {
        loggedIn();
        // The plain upload returns an id, and the media served under that id must start with the
        // PNG signature.
        String image = ok(http("POST", "/api/upload?kind=image&name=logo.png", png()).json()).optString("id");
        assertTrue(starts(http("GET", "/media/" + image, null).body, 0x89, 'P', 'N', 'G'));
        byte[] mp4 = new byte[4096];
        // The first 12 bytes are a box size followed by 'ftypisom'; the rest of the 4096 bytes
        // stays zero. The returned id ending in .mp4 shows that the stream upload took it as
        // video.
        System.arraycopy("\0\0\0\u0018ftypisom".getBytes(StandardCharsets.ISO_8859_1), 0, mp4, 0, 12);
        String video = ok(http("POST", "/api/upload/stream?kind=video&name=clip.mp4", mp4).json()).optString("id");
        assertTrue(video, video.endsWith(".mp4"));
        // The range bytes=4-11 covers 8 bytes starting at offset 4, which is exactly 'ftypisom',
        // served with 206.
        Reply part = http("GET", "/media/" + video, null, "Range", "bytes=4-11");
        assertEquals(206, part.status);
        assertEquals("ftypisom", new String(part.body, StandardCharsets.ISO_8859_1));
        ok(post("/api/media/delete", J.obj("id", video)));
        assertEquals(404, http("GET", "/media/" + video, null).status);
        // Reuses the bundled audio file from the data folder as the upload. Once added, the new
        // sound sits at index 1, after the existing one.
        byte[] mp3 = java.nio.file.Files.readAllBytes(new java.io.File(App.platform().dataDir(), "media/audio_0000-0001.mp3").toPath());
        String audio = ok(http("POST", "/api/upload?kind=audio&name=adhan.mp3", mp3).json()).optString("id");
        JSONArray sounds = ok(post("/api/adhan/add", J.obj("id", audio, "name", "أذان الحرم"))).optJSONObject("state").optJSONArray("adhanSounds");
        assertEquals("أذان الحرم", sounds.optJSONObject(1).optString("name"));
        // Deleting the bundled sound is refused with 400. Deleting the uploaded one leaves a
        // single sound.
        assertEquals(400, http("POST", "/api/adhan/delete", "{\"id\":\"audio_0000-0001.mp3\"}".getBytes()).status);
        sounds = ok(post("/api/adhan/delete", J.obj("id", audio))).optJSONObject("state").optJSONArray("adhanSounds");
        assertEquals(1, sounds.length());
    }

    @Test public void templatesAndThemeFiles() throws Exception {
        loggedIn();
        JSONObject saved = ok(post("/api/templates/save", J.obj("name", "قالب الجمعة", "themeId", 5)));
        JSONArray items = ok(get("/api/templates")).optJSONArray("items");
        assertEquals(1, items.length());
        String id = items.optJSONObject(0).optString("id");
        ok(post("/api/templates/apply", J.obj("id", id)));
        // Export is not passed through ok; the check only requires that the reply has no error
        // key.
        JSONObject file = post("/api/theme/export", J.obj("themeId", 5, "name", "ثيم"));
        assertFalse(file.toString(), file.has("error"));
        ok(post("/api/templates/delete", J.obj("id", id)));
        assertEquals(0, ok(get("/api/templates")).optJSONArray("items").length());
        // The import takes the file under the reply's file key if there is one, or else the whole
        // reply. After the only template was deleted, at least one template must exist again.
        JSONObject imported = ok(post("/api/theme/import", J.obj("file", file.has("file") ? file.optJSONObject("file") : file)));
        assertTrue(imported.toString() + saved, ok(get("/api/templates")).optJSONArray("items").length() >= 1);
    }

    @Test public void backupExportImportCreateListRestore() throws Exception {
        loggedIn();
        JSONObject s = engine().savedSettings();
        J.set(s, "mosque.name", "جامع الفتح");
        engine().save(s);
        // The export, with media, is parsed from the raw body. The name is then changed so that
        // applying the import makes a visible difference.
        JSONObject data = J.parse(http("GET", "/api/export?media=1", null).text());
        J.set(s, "mosque.name", "اسم آخر");
        engine().save(s);
        assertTrue(ok(post("/api/import/preview", J.obj("data", data))).optBoolean("hasSettings"));
        // Only the settings part is applied, and it restores the exported name.
        ok(post("/api/import/apply", J.obj("data", data, "parts", J.obj("settings", true))));
        assertEquals("جامع الفتح", J.str(engine().savedSettings(), "mosque.name", ""));
        // The backup's name from the create reply must appear in the list. A restore by that name
        // undoes the change made after the backup.
        String name = ok(post("/api/backup/create", new JSONObject())).optString("name");
        assertTrue(ok(get("/api/backup/list")).toString().contains(name));
        J.set(s, "mosque.name", "تغيير بعد النسخة");
        engine().save(s);
        ok(post("/api/backup/restore", J.obj("name", name)));
        assertEquals("جامع الفتح", J.str(engine().savedSettings(), "mosque.name", ""));
        // A backup name that climbs out with ../ is refused with 400.
        assertEquals(400, http("POST", "/api/backup/restore", "{\"name\":\"../settings.json\"}".getBytes()).status);
    }

    @Test public void liveControlUrgentPowerPrayerAndPhoneClock() throws Exception {
        loggedIn();
        Engine e = engine();
        // A ten-minute urgent message appears in the current frame, and stopping it removes it. An
        // empty request body is refused with 400.
        ok(post("/api/urgent", J.obj("title", "تنبيه", "text", "انقطاع المياه", "minutes", 10)));
        assertNotNull(e.frame(e.now(), null, null, false).urgent);
        ok(post("/api/urgent/stop", new JSONObject()));
        assertNull(e.frame(e.now(), null, null, false).urgent);
        assertEquals(400, http("POST", "/api/urgent", "{}".getBytes()).status);
        ok(post("/api/power/manual", J.obj("action", "dim")));
        // The frame is taken at calm(e), so the power level of 1 comes from the manual dim and not
        // from a prayer or dim window.
        assertEquals(1, e.frame(calm(e), null, null, false).power);
        ok(post("/api/power/manual", J.obj("action", "clear")));
        assertNull(e.manualPower());
        ok(post("/api/control", J.obj("action", "endPrayer")));
        // Each control action sets its override field, and clearOverrides resets endPrayerAt to 0.
        assertTrue(e.ov.endPrayerAt > 0);
        ok(post("/api/control", J.obj("action", "hideAzkar")));
        assertTrue(e.ov.hideAzkarUntil > e.now());
        ok(post("/api/control", J.obj("action", "clearOverrides")));
        assertEquals(0, e.ov.endPrayerAt);
        // The engine clock is moved far off through the system source. Posting the phone's time
        // must then bring now() within 3 s of it and mark the clock source as phone.
        e.clock.apply(1_577_836_800_000L, "system"); // a device clock lost in a power cut
        long phone = System.currentTimeMillis();
        ok(post("/api/clock", J.obj("time", phone)));
        assertEquals(phone, e.now(), 3_000);
        assertEquals("phone", e.clock.status().optString("source"));
    }

    @Test public void cloudContentUpdateSuggestionsRemoteManagementAndUnlink() throws Exception {
        loggedIn();
        java.io.File dir = java.nio.file.Files.createTempDirectory("cloud").toFile();
        // The stub serves this content file, at revision 3 with one item. A single check must
        // report the stub's update version and that revision, and must add the item to the
        // library.
        java.nio.file.Files.write(new java.io.File(dir, "content.json").toPath(),
                "{\"rev\":3,\"items\":[{\"id\":\"cloud_1\",\"cat\":\"general\",\"type\":\"dhikr\",\"text\":\"لا حول ولا قوة إلا بالله\"}]}".getBytes(StandardCharsets.UTF_8));
        stubs.CloudStub stub = DeviceJobsTest.cloud(dir, "1.1");
        try {
            JSONObject s = engine().savedSettings();
            J.set(s, "cloud.url", "http://127.0.0.1:" + stub.port);
            J.set(s, "cloud.manage", true);
            engine().save(s);
            JSONObject cloud = ok(post("/api/cloud/check", new JSONObject())).optJSONObject("cloud");
            assertEquals("1.1", cloud.optJSONObject("update").optString("versionName"));
            assertEquals(3, cloud.optInt("contentRev"));
            assertNotNull(engine().lib.get("cloud_1"));
            String code = cloud.optString("code");
            // The check also hands out a six-character code, used later to claim the screen.
            assertEquals(6, code.length());
            // the update: downloaded, its hash checked, the installer handed the file
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            ok(post("/api/cloud/update", J.obj("action", "install")));
            // Polls the started activities up to 200 times, 50 ms apart (about 10 s), skipping
            // others until an ACTION_INSTALL_PACKAGE intent appears. If none comes, it returns
            // null.
            android.content.Intent installer = whileLooping(() -> {
                for (int i = 0; i < 200; i++) {
                    android.content.Intent next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    if (next != null && android.content.Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) return next;
                    Thread.sleep(50);
                }
                return null;
            });
            // The installer receives a content URI for the staged file, and that file matches the
            // stub's update.apk byte for byte.
            assertEquals("content://app.norlevex.android.update/norlevex-update.apk", installer.getData().toString());
            assertArrayEquals(java.nio.file.Files.readAllBytes(new java.io.File(dir, "update.apk").toPath()),
                    java.nio.file.Files.readAllBytes(UpdateProvider.file(org.robolectric.RuntimeEnvironment.getApplication()).toPath()));
            // a suggestion reaches the server
            assertTrue(ok(post("/api/suggest", J.obj("kind", "idea", "text", "إضافة أذكار النوم"))).optBoolean("sent"));
            // The suggestion shows up as one file in the stub's suggestions folder.
            assertEquals(1, new java.io.File(dir, "suggestions").list().length);
            // a person claims the screen with its code and sets a patch; the next sync applies it
            whileLooping(() -> {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + stub.port
                        + "/admin/claim?code=" + code + "&name=" + java.net.URLEncoder.encode("مسجد الرحمة", "UTF-8")).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.getOutputStream().write("{\"mosque.name\":\"مسجد الرحمة\",\"network.port\":1}".getBytes(StandardCharsets.UTF_8));
                return c.getResponseCode();
            });
            cloud = ok(post("/api/cloud/check", new JSONObject())).optJSONObject("cloud");
            assertTrue(cloud.optBoolean("linked"));
            assertEquals("مسجد الرحمة", J.str(engine().savedSettings(), "mosque.name", ""));
            assertEquals(port, J.i(engine().savedSettings(), "network.port", 0)); // blocked keys stay
            // Unlinking clears the linked flag and empties the stub's devices folder.
            cloud = ok(post("/api/cloud/unlink", new JSONObject())).optJSONObject("cloud");
            assertFalse(cloud.optBoolean("linked"));
            assertEquals(0, new java.io.File(dir, "devices").list().length);
        } finally { stub.stop(); }
    }

    @Test public void remoteControlServesThePanelThroughTheRelay() throws Exception {
        loggedIn();
        stubs.CloudStub stub = new stubs.CloudStub(freePort(), java.nio.file.Files.createTempDirectory("relay").toFile());
        stub.start();
        try {
            JSONObject s = engine().savedSettings();
            J.set(s, "cloud.url", "http://127.0.0.1:" + stub.port);
            J.set(s, "cloud.remote", true);
            engine().save(s);
            String link = ok(post("/api/relay/newlink", new JSONObject())).optJSONObject("relay").optString("link");
            assertTrue(link, link.startsWith("http://127.0.0.1:" + stub.port + "/r/"));
            String[] browser = {""};
            // Sends the X-Norlevex header on every request. The first part of any Set-Cookie is
            // kept in a one-element array so the lambda can update it. For status 400 and above,
            // the body is read from the error stream, because HttpURLConnection's input stream
            // throws for those.
            java.util.function.BiFunction<String, String, Reply> remote = (method, path) -> {
                try {
                    return whileLooping(() -> {
                        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(link + path).openConnection();
                        c.setRequestMethod(method);
                        c.setReadTimeout(90_000);
                        c.setRequestProperty("X-Norlevex", "1");
                        if (!browser[0].isEmpty()) c.setRequestProperty("Cookie", browser[0]);
                        if ("POST".equals(method)) {
                            c.setDoOutput(true);
                            c.getOutputStream().write("{\"password\":\"666666\"}".getBytes(StandardCharsets.UTF_8));
                        }
                        Reply r = new Reply();
                        r.status = c.getResponseCode();
                        r.body = (r.status >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
                        String set = c.getHeaderField("Set-Cookie");
                        if (set != null) browser[0] = set.split(";")[0];
                        return r;
                    });
                } catch (Exception x) { throw new AssertionError(x); }
            };
            // Through the link: the panel page loads, state is 401, login sets an mt= cookie, and
            // state then answers 200.
            assertTrue(remote.apply("GET", "").text().contains("app.js")); // the panel page
            assertEquals(401, remote.apply("GET", "api/state").status);
            assertEquals(200, remote.apply("POST", "api/login").status);
            assertTrue(browser[0].startsWith("mt="));
            assertEquals(200, remote.apply("GET", "api/state").status);
            assertTrue(engine().relay.status().optBoolean("online"));
            // Asking for a new link must return one different from the old link.
            assertNotEquals(link, ok(post("/api/relay/newlink", new JSONObject())).optJSONObject("relay").optString("link"));
            try { // the old link stops at once, though the device's poll with its token still waits
                whileLooping(() -> {
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(link + "api/state").openConnection();
                    // The 5 s read timeout surfaces as a SocketTimeoutException, wrapped in the
                    // ExecutionException from whileLooping. Any answer at all fails the test.
                    c.setReadTimeout(5_000);
                    return c.getResponseCode();
                });
                fail("the old link was answered");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause() instanceof java.net.SocketTimeoutException);
            }
        } finally { stub.stop(); }
    }

    @Test public void updateUploadAcceptsThisPackageAndOpensTheInstaller() throws Exception {
        loggedIn();
        // Uploads the app's own resource package built under target/aapt. Its info must show
        // version 1.0, and install must start ACTION_INSTALL_PACKAGE at once, with no polling.
        byte[] ours = java.nio.file.Files.readAllBytes(new java.io.File("target/aapt/norlevex-resources.apk").toPath());
        JSONObject up = ok(http("POST", "/api/update/upload", ours).json());
        assertEquals("1.0", up.optJSONObject("info").optString("versionName"));
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ok(post("/api/update/install", new JSONObject()));
        android.content.Intent installer = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
    }

    /** Apart from the accepted upload: under Robolectric a path's package is parsed once per run. */
    @Test public void updateUploadRefusesAnotherPackage() throws Exception {
        loggedIn();
        java.io.File staged = UpdateProvider.file(org.robolectric.RuntimeEnvironment.getApplication());
        // Another package must be refused with 400 and the not-this-app error, and nothing may be
        // staged.
        byte[] other = java.nio.file.Files.readAllBytes(new java.io.File("/usr/share/android-framework-res/framework-res.apk").toPath());
        Reply refused = http("POST", "/api/update/upload", other);
        assertEquals(400, refused.status);
        assertTrue(refused.json().optString("error").contains("ليست تطبيق"));
        assertFalse(staged.exists());
    }

    @Test public void hotspotStatusStartStop() throws Exception {
        loggedIn();
        // Grants both location permissions before the status and start requests.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(ok(get("/api/hotspot")).optJSONObject("status").optBoolean("enabled"));
        // A pass that is too short is refused with 400. A start without a pass must report enabled
        // with a non-empty SSID, and stop must report it disabled.
        assertEquals(400, http("POST", "/api/hotspot", "{\"action\":\"start\",\"pass\":\"short\"}".getBytes()).status);
        JSONObject on = ok(post("/api/hotspot", J.obj("action", "start"))).optJSONObject("status");
        assertTrue(on.toString(), on.optBoolean("enabled"));
        assertTrue(on.optString("ssid").length() > 0);
        assertFalse(ok(post("/api/hotspot", J.obj("action", "stop"))).optJSONObject("status").optBoolean("enabled"));
    }

    @Test public void viplexZipHoldsOneImagePerDay() throws Exception {
        loggedIn();
        // Asking for three days must yield exactly three .jpg entries, each starting with FF D8.
        // Other entries are allowed.
        Reply zip = http("GET", "/api/viplex.zip?w=256&h=128&days=3", null);
        assertEquals(200, zip.status);
        java.util.List<String> names = new java.util.ArrayList<>();
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body))) {
            for (java.util.zip.ZipEntry en; (en = z.getNextEntry()) != null; ) {
                if (en.getName().endsWith(".jpg")) assertTrue(starts(z.readAllBytes(), 0xFF, 0xD8));
                names.add(en.getName());
            }
        }
        assertEquals(names.toString(), 3, names.stream().filter(n -> n.endsWith(".jpg")).count());
    }

    @Test public void diagnosticsReportDeviceLogAndPerformance() throws Exception {
        loggedIn();
        JSONObject d = ok(get("/api/diag"));
        assertEquals("1.0", d.optString("version"));
        assertTrue(d.optJSONObject("device").has("model"));
        JSONObject diag = post("/api/control", J.obj("action", "diag"));
        assertTrue(diag.toString(), diag.optBoolean("ok"));
        // The diag action returns the log, which must contain the server's startup line with this
        // port, plus non-empty performance and device text.
        assertTrue(diag.optString("log").contains("server on " + port));
        assertFalse(diag.optString("perf").isEmpty());
        assertFalse(diag.optString("device").isEmpty());
    }
}
