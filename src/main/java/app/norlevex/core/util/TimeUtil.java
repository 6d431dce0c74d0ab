package app.norlevex.core.util;

import java.util.TimeZone;

/**
 * مساعد وقت مُدرك للمنطقة بلا java.time ولا Calendar. يشمل: اليوم المحلي،
 * تحليل/تنسيق الزمن، عد تنازلي، تاريخ ISO.
 */
public final class TimeUtil {

    private TimeUtil() {}

    public static final long HOUR = 3_600_000L;
    public static final long MIN = 60_000L;
    public static final long DAY = 86_400_000L;

    // ── تقويم نقي بالأعداد الصحيحة ──

    /** يعيد eraDay (أيام منذ 1970-01-01). */
    public static long epochDay(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the computed year.
        y -= m <= 2 ? 1 : 0;
        // Floor division keeps negative years in the right 400-year era of 146097 days.
        long era = (y >= 0 ? y : y - 399) / 400;
        long yoe = y - 400 * era;                                              // [0,399]
        long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;           // [0,365]
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;                     // [0,146096]
        // For 1970-01-01, era is 4 and doe is 135080, which sum to 719468, so the result is 0.
        return era * 146097 + doe - 719468;
    }

    /** يعيد [year, month, day] من eraDay. */
    public static int[] civil(long z) {
        z += 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long doe = z - era * 146097;                                           // [0,146096]
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;     // [0,399]
        long y = yoe + era * 400;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);                   // [0,365]
        long mp = (5 * doy + 2) / 153;                                        // [0,11]
        long d = doy - (153 * mp + 2) / 5 + 1;                                // [1,31]
        long m = mp + (mp < 10 ? 3 : -9);                                     // [1,12]
        return new int[]{(int) (y + (m <= 2 ? 1 : 0)), (int) m, (int) d};
    }

    /** يوم الأسبوع [0-6 أحد..سبت] من eraDay، بحفظ صحيح للسالب. */
    public static int weekday(long eraDay) {
        // Day 0 is a Thursday (index 4). floorMod keeps earlier days in range, so -1 gives 3
        // (Wednesday).
        return (int) Math.floorMod(eraDay + 4, 7L);
    }

    // ── منسقات منطقة-مُدرك ──

    /** eraDay المحلي لحظة UTC (ms) في منطقة tz. */
    public static long localEpochDay(long utcMs, TimeZone tz) {
        // floorDiv puts local times before the epoch on the previous day instead of rounding
        // toward zero.
        return Math.floorDiv(utcMs + tz.getOffset(utcMs), DAY);
    }

    /** ملي ثانية محلية من منتصف ليل اليوم لحظة UTC. */
    public static long localMsOfDay(long utcMs, TimeZone tz) {
        return Math.floorMod(utcMs + tz.getOffset(utcMs), DAY);
    }

    /** لحظة UTC (ms) لـ (eraDay المحلي، دقائق من منتصف الليل)، بتصحيح الإزاحة مرة واحدة. */
    public static long localToUtc(long localEpochDay, int minuteOfDay, TimeZone tz) {
        long approx = localEpochDay * DAY + minuteOfDay * MIN;
        // The offset is looked up once at the estimated UTC instant. Local times skipped or
        // repeated by a DST change resolve to one side only.
        int off = tz.getOffset(approx - tz.getOffset(approx));
        return approx - off;
    }

    /** يحلل "HH:mm" (0-23س) إلى دقائق. -1 عند الفشل. */
    public static int parseHm(String s) {
        if (s == null) return -1;
        s = s.trim();
        int c = s.indexOf(':');
        // c < 1 rejects both a missing colon and an empty hour part.
        if (c < 1) return -1;
        try {
            int h = Integer.parseInt(s.substring(0, c).trim());
            int min = Integer.parseInt(s.substring(c + 1).trim());
            if (h < 0 || h > 23 || min < 0 || min > 59) return -1;
            return h * 60 + min;
        } catch (NumberFormatException e) { return -1; }
    }

    static String two(int v) { return v < 10 ? "0" + v : String.valueOf(v); }

    /** "HH:mm" منطقة-مُدرك. يدعم 12/24. */
    public static String hm(long utcMs, TimeZone tz, boolean is24, boolean pad) {
        // A zero or negative instant is treated as unset and shown as a placeholder.
        if (utcMs <= 0) return "--:--";
        int m = (int) (localMsOfDay(utcMs, tz) / MIN);
        int h = m / 60, mm = m % 60;
        // On the 12-hour clock, hours 0 and 12 both show as 12.
        if (!is24) { h %= 12; if (h == 0) h = 12; }
        String hs = pad ? two(h) : String.valueOf(h);
        return hs + ":" + two(mm);
    }

    /** "hh:mm:ss" محلي. */
    public static String hms(long utcMs, TimeZone tz, boolean is24) {
        int s = (int) (localMsOfDay(utcMs, tz) / 1000);
        int h = s / 3600, m = (s / 60) % 60, sec = s % 60;
        if (!is24) { h %= 12; if (h == 0) h = 12; }
        return two(h) + ":" + two(m) + ":" + two(sec);
    }

    /** هل اللحظة بعد الظهر محلياً؟ */
    public static boolean isPm(long utcMs, TimeZone tz) {
        return localMsOfDay(utcMs, tz) >= 12 * HOUR;
    }

    /** عد تنازلي مقرّب للثانية الأعلى: "mm:ss" إن طُلب المختصر ولا ساعات، وإلا "hh:mm:ss". */
    public static String countdown(long ms, boolean shortForm) {
        if (ms < 0) ms = 0;
        // Rounding up means 1 ms shows as "00:01", so "00:00" appears only once the time is
        // reached.
        long totalSec = (ms + 999) / 1000;
        long h = totalSec / 3600, m = (totalSec / 60) % 60, s = totalSec % 60;
        // Hours are not wrapped, so 100 hours gives "100:00:00".
        if (!shortForm || h > 0) return two((int) h) + ":" + two((int) m) + ":" + two((int) s);
        return two((int) m) + ":" + two((int) s);
    }

    /** "YYYY-MM-DD" من eraDay. */
    public static String isoDate(long eraDay) {
        int[] c = civil(eraDay);
        return c[0] + "-" + two(c[1]) + "-" + two(c[2]);
    }

    /** "YYYY-MM-DD" -> eraDay؛ Long.MIN_VALUE عند الفشل. */
    public static long parseIsoDate(String s) {
        try {
            String[] p = s.trim().split("-");
            // null input, fewer than three parts or non-numeric parts all fall to the
            // Long.MIN_VALUE result.
            return epochDay(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) { return Long.MIN_VALUE; }
    }
}
