/*
 * Unit checks of the core scheduling rules, run with no Android runtime. They cover screen power
 * windows and their overrides, Ramadan skipping, ad slides filtered by switch, dates and khutbah
 * mode, the adhan sound list, repaired Arab time zones, the forbidden-time notice, and settings
 * migration up to schema 6. Most tests start from Defaults.create(), change single keys with
 * J.set, and build DayPlan objects for consecutive epoch days.
 */
package app.norlevex.core.model;

import static org.junit.Assert.*;

import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class ModelRulesTest {

    /**
     * A freshly made Phase, unlike one set to PRAYER, does not hold the screen at full brightness.
     */
    private static final Phase NORMAL = new Phase();

    /**
     * Builds the plans for the previous day, the day itself and the next day, so Power.compute can
     * see a window that began the evening before; the urgent flag is false. The result pairs a
     * state with a brightness, as in {0,100} normal, {1,40} dim and {2,0} off below.
     */
    private static int[] power(JSONObject s, long day, long now, JSONObject manual) {
        return Power.compute(now, DayPlan.build(day - 1, s), DayPlan.build(day, s), DayPlan.build(day + 1, s),
                s, NORMAL, false, manual);
    }

    @Test public void powerWindowsAndOverrides() {
        JSONObject s = Defaults.create();
        long day = TimeUtil.epochDay(2026, 12, 16);
        DayPlan today = DayPlan.build(day, s), tomorrow = DayPlan.build(day + 1, s);
        // default dim: 60 min after Isha to 60 min before the next Fajr
        long[] w = Power.window("power.dim", today, tomorrow, s);
        // adhan index 5 is Isha and index 0 is Fajr, and each default margin is 3,600,000 ms, one
        // hour.
        assertEquals(today.adhan[5] + 3_600_000, w[0]);
        assertEquals(tomorrow.adhan[0] - 3_600_000, w[1]);
        // One millisecond before the start the screen is normal at 100, and one millisecond after
        // it the screen is dim at 40.
        assertArrayEquals(new int[]{0, 100}, power(s, day, w[0] - 1, null));
        assertArrayEquals(new int[]{1, 40}, power(s, day, w[0] + 1, null));
        // after midnight the window of yesterday's evening is still running
        assertArrayEquals(new int[]{1, 40}, power(s, day + 1, w[1] - 60_000, null));
        // runningWindowEnd returns w[1] while now is inside the window, here one minute before its
        // end, and 0 once now is past w[1].
        assertEquals(w[1], Power.runningWindowEnd(w[1] - 60_000, today, tomorrow, DayPlan.build(day + 2, s), s));
        assertEquals(0, Power.runningWindowEnd(w[1] + 1, today, tomorrow, DayPlan.build(day + 2, s), s));

        // fixed times: a from before noon is the next morning, to is on the next day
        J.set(s, "power.off.enabled", true);
        J.set(s, "power.off.from", "01:00");
        J.set(s, "power.off.toMode", "fixed");
        J.set(s, "power.off.to", "03:00");
        long[] off = Power.window("power.off", today, tomorrow, s);
        // From 01:00 (minute 60) and to 03:00 (minute 180) both land on day + 1 in the plan's
        // zone, so the off window opens after midnight.
        assertEquals(TimeUtil.localToUtc(day + 1, 60, today.tz), off[0]);
        assertEquals(TimeUtil.localToUtc(day + 1, 180, today.tz), off[1]);
        assertArrayEquals(new int[]{2, 0}, power(s, day, off[0] + 1, null));
        // prayer phase and urgent notice keep the screen normal
        Phase prayer = new Phase();
        prayer.phase = Phase.PRAYER;
        // The same instant gives {0,100} when the phase is PRAYER or when the urgent flag is true.
        assertArrayEquals(new int[]{0, 100}, Power.compute(off[0] + 1, DayPlan.build(day - 1, s), today, tomorrow, s, prayer, false, null));
        assertArrayEquals(new int[]{0, 100}, Power.compute(off[0] + 1, DayPlan.build(day - 1, s), today, tomorrow, s, NORMAL, true, null));

        // manual dim lasts until cleared, bright until its window end
        long noon = TimeUtil.localToUtc(day, 720, today.tz);
        // An until of 0 gives the manual dim no expiry, so it still applies at noon, outside any
        // dim window.
        JSONObject dim = J.obj("state", "dim", "until", 0L);
        assertEquals("dim", Power.manualState(dim, noon));
        assertArrayEquals(new int[]{1, 40}, power(s, day, noon, dim));
        JSONObject bright = J.obj("state", "bright", "until", w[1]);
        assertArrayEquals(new int[]{0, 100}, power(s, day, w[0] + 1, bright));
        // At exactly w[1] the bright override has expired, and manualState no longer reports a
        // state.
        assertEquals("", Power.manualState(bright, w[1]));
        // mode off refuses manual dim and drops the dim window
        J.set(s, "power.dim.mode", "off");
        // With power.dim.mode set to off, both the manual dim and the scheduled window give
        // {0,100}.
        assertArrayEquals(new int[]{0, 100}, power(s, day, noon, dim));
        assertArrayEquals(new int[]{0, 100}, power(s, day, w[0] + 1, null));
    }

    @Test public void powerSkipsRamadanNights() {
        JSONObject s = Defaults.create();
        long day = TimeUtil.epochDay(2026, 3, 1); // Ramadan 1447
        assertTrue(DayPlan.build(day, s).ramadan);
        // With power.skipRamadan left at its default, a Ramadan day has no dim window. Setting the
        // key to false brings one back.
        assertNull(Power.window("power.dim", DayPlan.build(day, s), DayPlan.build(day + 1, s), s));
        J.set(s, "power.skipRamadan", false);
        assertNotNull(Power.window("power.dim", DayPlan.build(day, s), DayPlan.build(day + 1, s), s));
    }

    @Test public void adsActiveByswitchDatesAndKhutbah() {
        Ads ads = new Ads();
        TimeZone tz = TimeZone.getTimeZone("Asia/Riyadh");
        long day = TimeUtil.epochDay(2026, 12, 16), now = TimeUtil.localToUtc(day, 600, tz);
        JSONObject a = ads.upsert(J.obj("kind", "lesson", "title", "درس الفقه", "seconds", 2));
        // A duration of 2 seconds is raised to 5 on upsert.
        assertEquals(5, a.optInt("seconds"));
        ads.upsert(J.obj("kind", "notice", "text", "قديم", "to", "2026-12-15"));
        ads.upsert(J.obj("kind", "notice", "text", "قادم", "from", "2026-12-17"));
        ads.upsert(J.obj("kind", "notice", "text", "متوقف", "enabled", false));
        JSONObject k = ads.upsert(J.obj("kind", "announcement", "title", "تنبيه", "text", "الخطبة", "khutbah", true));
        // At 10:00 on 2026-12-16 three notices are excluded: the one that ended on 12-15, the one
        // starting 12-17 and the disabled one. The khutbah item is left out while the khutbah flag
        // is false, so only the lesson remains.
        List<JSONObject> slides = ads.active(now, tz, false);
        assertEquals(1, slides.size());
        assertEquals(a.optString("id"), slides.get(0).optString("id"));
        assertEquals(k.optString("id"), ads.active(now, tz, true).get(0).optString("id"));
        // edit keeps the id, delete removes it, every change moves the version
        int v = ads.version();
        // Upserting with an existing id replaces that item's fields instead of adding a new item.
        ads.upsert(J.obj("id", a.optString("id"), "kind", "lecture", "title", "محاضرة"));
        assertEquals("lecture", ads.get(a.optString("id")).optString("kind"));
        ads.delete(a.optString("id"));
        assertNull(ads.get(a.optString("id")));
        assertNotEquals(v, ads.version());
        Ads copy = new Ads();
        // Reloading the saved state keeps the four items left after one of five was deleted.
        copy.load(ads.state());
        assertEquals(4, copy.state().optJSONArray("items").length());
        assertEquals("درس", Ads.kindName("lesson"));
        // kindName falls back to a generic label for an unknown kind, while upsert rejects one.
        assertEquals("إعلان", Ads.kindName("no-such-kind"));
        // Each input must be refused with IllegalArgumentException: a notice without text, an
        // unknown kind, and a from date that cannot be parsed.
        for (JSONObject bad : new JSONObject[]{J.obj("kind", "notice"), J.obj("kind", "x", "text", "t"),
                J.obj("kind", "notice", "text", "t", "from", "2026-13-x")}) {
            try { ads.upsert(bad); fail(bad.toString()); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void adhanSoundsListBundledFirstAndExistingUploads() throws Exception {
        assertTrue(AdhanSounds.builtin("audio_0000-0001.mp3"));
        assertFalse(AdhanSounds.builtin("audio_1b4e28ba-2.mp3"));
        File media = Files.createTempDirectory("media").toFile();
        Files.write(new File(media, "audio_1b4e28ba-2.mp3").toPath(), new byte[]{1});
        JSONObject s = Defaults.create();
        J.set(s, "adhan.audio.library", J.arr(J.obj("id", "audio_1b4e28ba-2.mp3", "name", "مرفوع"),
                J.obj("id", "audio_gone.mp3", "name", "محذوف")));
        // The library names one file that exists in the media folder and one that does not. The
        // list gives the builtin entry first, then only the upload whose file exists, so two
        // entries.
        org.json.JSONArray l = AdhanSounds.list(s, media);
        assertEquals(2, l.length());
        assertTrue(l.optJSONObject(0).optBoolean("builtin"));
        assertEquals("مرفوع", l.optJSONObject(1).optString("name"));
    }

    @Test public void arabZonesFollowCurrentRules() {
        long jan = TimeUtil.epochDay(2026, 1, 15) * TimeUtil.DAY, jul = TimeUtil.epochDay(2026, 7, 15) * TimeUtil.DAY;
        // After fix, Amman keeps its id and is UTC+3 in both January and July, with no seasonal
        // change.
        TimeZone amman = ArabZones.fix(TimeZone.getTimeZone("Asia/Amman"));
        assertEquals("Asia/Amman", amman.getID());
        assertEquals(3 * 3_600_000, amman.getOffset(jan));
        assertEquals(3 * 3_600_000, amman.getOffset(jul));
        TimeZone cairo = ArabZones.fix(TimeZone.getTimeZone("Africa/Cairo"));
        // Cairo changes with the season: +2 in January and +3 in July.
        assertEquals(2 * 3_600_000, cairo.getOffset(jan));
        assertEquals(3 * 3_600_000, cairo.getOffset(jul));
        // a device whose data still has Damascus on +2 with summer time gets the current rules
        TimeZone stale = ArabZones.fix(new java.util.SimpleTimeZone(2 * 3_600_000, "Asia/Damascus",
                java.util.Calendar.MARCH, -1, java.util.Calendar.FRIDAY, 0,
                java.util.Calendar.OCTOBER, -1, java.util.Calendar.FRIDAY, 0));
        // The stale Damascus zone, +2 with a March-to-October summer rule, comes back under the
        // same id at +3 in January.
        assertEquals("Asia/Damascus", stale.getID());
        assertEquals(3 * 3_600_000, stale.getOffset(jan));
        TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
        // A zone that needs no repair keeps its offset after fix.
        assertEquals(riyadh.getOffset(jul), ArabZones.fix(riyadh).getOffset(jul));
    }

    @Test public void forbiddenNoticeStaysWhileThereIsNoContent() {
        JSONObject s = Defaults.create();
        DayPlan plan = DayPlan.build(TimeUtil.epochDay(2026, 12, 16), s);
        // The moment is one second into the forbidden period, with an empty content library and no
        // ads.
        long t = plan.forbiddenStart + 1_000;
        Phase p = Phase.compute(t, null, plan, null, s, null);
        ContentScheduler sched = new ContentScheduler();
        ContentLibrary none = new ContentLibrary();
        Ads ads = new Ads();
        // Across four consecutive minutes the scheduler keeps returning the forbidden item and
        // does not rotate away.
        for (int i = 0; i < 4; i++)
            assertEquals("forbidden", sched.current(t + i * TimeUtil.MIN, p, plan, s, none, ads).kind);
    }

    @Test public void migrationToV6UsesOfficialMethodsAndBundledSound() {
        // v4: a method equal to the country's official one becomes AUTO; another stays
        JSONObject eg = app.norlevex.core.Engine.migrate(J.obj("schema", 4,
                "calc", J.obj("method", "EGYPTIAN"), "location", J.obj("cc", "EG")));
        // EGYPTIAN equals EG's official method, so migration stores AUTO, and CalcMethod.resolve
        // turns AUTO back into EGYPTIAN through the country code.
        assertEquals("AUTO", J.str(eg, "calc.method", ""));
        assertEquals("EGYPTIAN", app.norlevex.core.prayer.CalcMethod.resolve(eg));
        JSONObject mwl = app.norlevex.core.Engine.migrate(J.obj("schema", 4,
                "calc", J.obj("method", "MWL"), "location", J.obj("cc", "EG")));
        // MWL differs from EG's official method, so it is kept as chosen.
        assertEquals("MWL", J.str(mwl, "calc.method", ""));
        // v5: an uploaded adhan moves into the library, the bundled one does not
        JSONObject up = app.norlevex.core.Engine.migrate(J.obj("schema", 5,
                "adhan", J.obj("audio", J.obj("file", "audio_1b4e28ba-2.mp3", "fajrFile", "audio_0000-0001.mp3"))));
        // Only the uploaded file enters adhan.audio.library, and the bundled fajrFile does not, so
        // the library has one entry and schema ends at 6.
        assertEquals(1, J.arrAt(up, "adhan.audio.library").length());
        assertEquals(6, up.optInt("schema"));
        JSONObject none = app.norlevex.core.Engine.migrate(J.obj("schema", 5));
        // Settings with no audio at all get the bundled file as adhan.audio.file.
        assertEquals("audio_0000-0001.mp3", J.str(none, "adhan.audio.file", ""));
        // Schema 7 is newer than migration handles and is refused. StartTest triggers the same
        // failure through settings.json.
        try { app.norlevex.core.Engine.migrate(J.obj("schema", 7)); fail(); } catch (IllegalArgumentException expected) { }
    }
}
