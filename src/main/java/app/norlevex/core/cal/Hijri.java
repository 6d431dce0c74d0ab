/*
 * Converts between epoch days and Hijri year/month/day triples, and formats both calendars as
 * Arabic text. A lazily built table of month start offsets, counted from START_EPOCH_DAY, serves
 * dates inside its span. fromEpochDay, toEpochDay and monthLength each fall back to the tabular
 * formulas outside it.
 */
package app.norlevex.core.cal;

import app.norlevex.core.util.Ar;
import app.norlevex.core.util.TimeUtil;

/**
 * Hijri calendar: month lengths come from a bundled table starting at
 * 1 Muharram 1300; outside the table the tabular (arithmetic) Islamic
 * calendar is used.
 */
public final class Hijri {

    /** epoch-day of 1 Muharram 1300. */
    private static final long START_EPOCH_DAY = -31826;

    /**
     * Month lengths from 1300-01 on, one bit per month in hex digits, MSB
     * first: bit=1 means 30 days, 0 means 29.
     */
    private static final String DATA = "aaad54ec96d46ea36caad5556a9792ba95d4ada55cd2d69574ab54b6a5ad4aea4f51768b6a5ad52d695b49da4dd26d955ac9b62baa5b52ba956caae92f49762b6956acaba4bd25d92dc96d54daa5b52ba55b49b655729754b6a3752b6556aaab52bc95d4ada55caad69574ab94baa5b52b6a5752768b745b5555a95b49da4dd26e936aaad54db25d52da95b4aba55b49b64b715b4ab5a55d25e92ec96d4ae996b4aba93d49da4db2ab94baa5b52ba95b2ab5555c4bd23d91da95b4ab5a56d2b693b49b6556a9754b6a56caad555b29b92ba95d4ada55aaab595749764baa5b52b6a56e4db25b52b6a5ad2ae92f49764b6a56acad655d49da4dd16d955aa5b52da95b4ad5956ca6e4aea4f52b6956aaab54bd25d92ea96d4ada95b4aba55b29b54d6a97547693749b5556aa6b52ba8bd46da35caad64db26b94baa5b52b695751768b725b52b5655b49da4ed16d8b6aa6d52da95d4ada95b4ab653729762ba95b2ab5555b25d92ec96d2ae956b4aba55d29d54daa9b54baa3b49ba4daaaad52da95d45ea2ec9ad556b26b94baa5d52da95b52ba8bb45b92da95ab4ada4ed16e8b6a56d535695d4ada8dd46da55b29d62bb15b4ab955aaaae92ec8f5276956aaad655d29d";

    private static final int START_YEAR = 1300;
    private static int[] monthStart;   // day offset of each month from START_EPOCH_DAY; lazy

    /**
     * Built once under the class lock and cached; s[m] is the day offset where month m starts and
     * s[months] is the total span, so s has one more entry than there are months.
     */
    private static synchronized int[] table() {
        if (monthStart != null) return monthStart;
        // Each hex digit holds four months, capped at 3612 months, which is 301 years from
        // START_YEAR.
        int months = Math.min(DATA.length() * 4, 3612);
        int[] s = new int[months + 1];
        int d = 0;
        for (int m = 0; m < months; m++) {
            s[m] = d;
            // Month m reads digit m / 4 and bit 3 - m % 4 of it, so m = 5 reads bit 2 of the
            // second digit.
            int len = Character.digit(DATA.charAt(m / 4), 16);
            d += ((len >> (3 - m % 4)) & 1) == 1 ? 30 : 29;
        }
        s[months] = d;
        monthStart = s;
        return s;
    }

    private static final long RD_1970 = 719163;   // fixed (R.D.) date of 1970-01-01
    private static final long ISLAMIC_EPOCH_RD = 227015;

    private Hijri() {}

    public static int[] fromEpochDay(long epochDay) {
        int[] starts = table();
        long off = epochDay - START_EPOCH_DAY;
        // Offsets before the first month, or at or past the total span, go to the tabular
        // formulas.
        if (off >= 0 && off < starts[starts.length - 1]) {
            // binary search for the last month starting on or before off
            int idx = 0, lo = 0, hi = starts.length - 2;
            while (lo < hi) {
                // Rounding mid upward keeps the search moving when lo = mid; off equal to
                // starts[13] ends at idx 13, giving year 1301, month 2, day 1.
                int mid = (lo + hi + 1) >>> 1;
                if (starts[mid] <= off) lo = mid; else hi = mid - 1;
            }
            idx = lo;
            return new int[]{START_YEAR + idx / 12, idx % 12 + 1,
                    (int) (off - starts[idx]) + 1};
        }
        return tabularFromEpochDay(epochDay);
    }

    public static long toEpochDay(int hYear, int hMonth, int hDay) {
        int[] starts = table();
        int idx = (hYear - START_YEAR) * 12 + (hMonth - 1);
        if (idx >= 0 && idx < starts.length - 1) {
            return starts[idx] + START_EPOCH_DAY + hDay - 1;
        }
        return tabularToEpochDay(hYear, hMonth, hDay);
    }

    public static int monthLength(int hYear, int hMonth) {
        int[] starts = table();
        int idx = (hYear - START_YEAR) * 12 + (hMonth - 1);
        if (idx >= 0 && idx < starts.length - 1) {
            return starts[idx + 1] - starts[idx];
        }
        // Outside the table the length is the gap between consecutive tabular month starts, with
        // month 12 followed by month 1 of the next year.
        int nextM = hMonth == 12 ? 1 : hMonth + 1;
        int nextY = hMonth == 12 ? hYear + 1 : hYear;
        return (int) (tabularToEpochDay(nextY, nextM, 1)
                - tabularToEpochDay(hYear, hMonth, 1));
    }

    private static long fixedFromIslamic(long y, long m, long d) {
        // floorDiv rounds toward negative infinity, so the formula holds for years at or below
        // zero.
        return d + 29 * (m - 1) + Math.floorDiv(6 * m - 1, 11)
                + (y - 1) * 354 + Math.floorDiv(3 + 11 * y, 30) + ISLAMIC_EPOCH_RD - 1;
    }

    // ── tabular Islamic calendar ────────────────────────────────────────────

    /** hYear: Hijri year, hMonth: 1-12, hDay: 1-30 → day number since 1970-01-01. */
    static long tabularToEpochDay(int hYear, int hMonth, int hDay) {
        return fixedFromIslamic(hYear, hMonth, hDay) - RD_1970;
    }

    /** → {hYear, hMonth, hDay}. */
    static int[] tabularFromEpochDay(long epochDay) {
        long rd = epochDay + RD_1970;
        // The year is estimated from days since the Islamic epoch, the month from days into that
        // year, and the day is what remains after that month's first day.
        long y = Math.floorDiv(30 * (rd - ISLAMIC_EPOCH_RD) + 10646, 10631);
        long m = Math.floorDiv(11 * (rd - fixedFromIslamic(y, 1, 1)) + 330, 325);
        long d = rd - fixedFromIslamic(y, m, 1) + 1;
        return new int[]{(int) y, (int) m, (int) d};
    }

    // ── formatting ──────────────────────────────────────────────────────────

    /** e.g. "6 شوّال 1447 هـ" */
    public static String format(int[] hijri) {
        // hijri[1] must be 1 to 12 because it indexes the month-name array directly.
        return hijri[2] + " " + Ar.HIJRI_MONTHS[hijri[1] - 1] + " " + hijri[0] + " هـ";
    }

    /** e.g. "4 يونيو 2026 م" */
    public static String formatGregorian(long epochMillis) {
        // civil is read here as year, month and day at indexes 0, 1 and 2.
        int[] d = TimeUtil.civil(epochMillis);
        return d[2] + " " + Ar.GREG_MONTHS[d[1] - 1] + " " + d[0] + " م";
    }
}
