/*
 * Pins down the calendar, time, Arabic-text and colour helpers with fixed inputs and expected
 * outputs. It covers Hijri conversion against TimeUtil epoch days and its Arabic formatting,
 * TimeUtil's day arithmetic, time zones, parsing and countdown text, Ar's digit and diacritic
 * handling, and C's ARGB parsing, formatting, contrast and blending.
 */
package app.norlevex.core.util;

import static org.junit.Assert.*;

import app.norlevex.core.cal.Hijri;
import app.norlevex.core.render.C;

import java.util.TimeZone;

import org.junit.Test;

public class TextAndCalendarTest {

    @Test public void hijriFollowsTheTableAndFormatsInArabic() {
        long muharram1447 = TimeUtil.epochDay(2025, 6, 26);
        assertArrayEquals(new int[]{1447, 1, 1}, Hijri.fromEpochDay(muharram1447));
        assertEquals(TimeUtil.epochDay(2026, 2, 18), Hijri.toEpochDay(1447, 9, 1));
        // The length is not fixed by the test, but adding it to the first of the month must land
        // on the first of the next month, which ties monthLength to the two conversions.
        int len = Hijri.monthLength(1447, 9);
        assertTrue(len == 29 || len == 30);
        assertArrayEquals(new int[]{1447, 10, 1}, Hijri.fromEpochDay(Hijri.toEpochDay(1447, 9, 1) + len));
        assertEquals("6 شوّال 1447 هـ", Hijri.format(new int[]{1447, 10, 6}));
        assertEquals("4 يونيو 2026 م", Hijri.formatGregorian(TimeUtil.epochDay(2026, 6, 4)));
        // outside the table the arithmetic calendar answers and round-trips
        assertArrayEquals(new int[]{1700, 3, 10}, Hijri.fromEpochDay(Hijri.toEpochDay(1700, 3, 10)));
    }

    @Test public void timeUtilDaysZonesAndCountdown() {
        long d = TimeUtil.epochDay(2026, 12, 18);
        assertArrayEquals(new int[]{2026, 12, 18}, TimeUtil.civil(d));
        assertEquals("الجمعة", Ar.WEEKDAYS[TimeUtil.weekday(d)]);
        // Negative epoch days must still give an index inside WEEKDAYS; day -1 gives 3.
        assertEquals(3, TimeUtil.weekday(-1));
        TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
        // 23:30 local time is still the same day in the first zone but already the next day in a
        // zone further east, so localEpochDay must apply the zone's offset.
        long utc = TimeUtil.localToUtc(d, 23 * 60 + 30, riyadh);
        assertEquals(d, TimeUtil.localEpochDay(utc, riyadh));
        assertEquals(d + 1, TimeUtil.localEpochDay(utc, TimeZone.getTimeZone("Asia/Tokyo")));
        // With these two flags, the hour 23 is printed as 11; a time of zero prints as "--:--"
        // instead of a clock time.
        assertEquals("11:30", TimeUtil.hm(utc, riyadh, false, true));
        assertEquals("--:--", TimeUtil.hm(0, riyadh, true, true));
        // parseHm gives minutes of the day or -1: an hour of 24 and a missing hour are both
        // rejected, while surrounding spaces and a one-digit hour are accepted, so " 5:30 " gives
        // 5 × 60 + 30 = 330.
        assertEquals(-1, TimeUtil.parseHm("24:00"));
        assertEquals(-1, TimeUtil.parseHm(":30"));
        assertEquals(330, TimeUtil.parseHm(" 5:30 "));
        // A single millisecond left rounds up to a full second, and an hour or more adds an hours
        // field.
        assertEquals("00:01", TimeUtil.countdown(1, true));
        assertEquals("01:00:00", TimeUtil.countdown(3_600_000, true));
        // Long.MIN_VALUE marks a date that failed to parse, and a valid date survives a round trip
        // through isoDate.
        assertEquals(Long.MIN_VALUE, TimeUtil.parseIsoDate("2026-x-1"));
        assertEquals("2026-12-18", TimeUtil.isoDate(TimeUtil.parseIsoDate("2026-12-18")));
    }

    @Test public void arabicDigitsAndMarks() {
        // Both Arabic-Indic and extended Arabic-Indic digits become Latin digits, and every other
        // character is left as it is.
        assertEquals("12:05 م 1447", Ar.latinDigits("١٢:٠٥ م ۱۴۴۷"));
        String basmala = "بِسْمِ ٱللَّهِ";
        assertTrue(Ar.hasMarks(basmala));
        // The vowel marks are removed, but the alef with wasla stays, since it counts as a letter.
        assertEquals("بسم ٱلله", Ar.stripMarks(basmala));
        // tatweel and the Quranic end-of-ayah sign are not zero-width marks
        assertFalse(Ar.hasMarks("مـحمد ۝"));
        assertEquals("سورة", Ar.stripMarks("سورة"));
    }

    @Test public void colourRules() {
        // C.parse accepts six hex digits (made opaque), eight digits with alpha first, and three
        // digits with each one doubled, so "f80" becomes FF8800; any other length returns the
        // fallback argument.
        assertEquals(0xFF112233, C.parse("#112233", 0));
        assertEquals(0x80FFFFFF, C.parse("80ffffff", 0));
        assertEquals(0xFFFF8800, C.parse("f80", 0));
        assertEquals(7, C.parse("#12", 7));
        // hex leaves out the alpha pair when it is FF and writes it first otherwise.
        assertEquals("#112233", C.hex(0xFF112233));
        assertEquals("#80112233", C.hex(0x80112233));
        // The contrast ratio runs from 1 for equal colours to 21 for black against white.
        assertEquals(21.0, C.contrast(0xFF000000, 0xFFFFFFFF), 0.01);
        assertEquals(1.0, C.contrast(0xFF336699, 0xFF336699), 0.001);
        // A fully transparent source leaves the destination unchanged; half-alpha white over a
        // transparent destination comes out as opaque 808080.
        assertEquals(0xFF000000, C.over(0x00FFFFFF, 0xFF000000));
        assertEquals(0xFF808080, C.over(0x80FFFFFF, 0x00000000));
        // alpha scales the existing alpha, so 0x80 (128) times 0.5 gives 64, while withAlpha
        // replaces the alpha outright.
        assertEquals(64, C.a(C.alpha(0x80FFFFFF, 0.5f)));
        assertEquals(0x10FFFFFF, C.withAlpha(0xFFFFFFFF, 0x10));
    }
}
