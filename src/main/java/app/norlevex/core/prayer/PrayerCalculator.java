package app.norlevex.core.prayer;

import app.norlevex.core.util.TimeUtil;

/**
 * Pure prayer-time calculator: solar-position astronomy driven by a resolved
 * {@link Params} bundle.
 *
 * <h3>Semantics implemented here</h3>
 * Fixed interval times / per-prayer adjustments. Shafi&lsquo;i/Hanafi Asr shadow ratio. The
 * high-latitude rules. {@code method.maghribAngle}: when &gt; 0 the Maghrib event is
 * the sun crossing {@code -maghribAngle} after sunset.
 *
 * <h3>Rounding</h3>
 * Each corrected event is rounded to the nearest whole minute (30 s up), or up to the
 * next minute for methods that round up.
 */
public final class PrayerCalculator {

    /** Event codes in presentation order. */
    public static final int FAJR = 0, SUNRISE = 1, DHUHR = 2, ASR = 3, MAGHRIB = 4, ISHA = 5;

    /** All calculation inputs; resolution of profile + overrides happens before this call. */
    public static final class Params {
        /**
         * Default method. get never returns null.
         */
        public CalcMethod method = CalcMethod.get("UMM_AL_QURA");
        /** Custom Fajr angle when not NaN; else the method's. */
        public double fajrAngle = Double.NaN;
        /** Custom Isha angle when not NaN; else the method's. */
        public double ishaAngle = Double.NaN;
        /** Custom Isha interval in minutes when ≥ 0; else the method's. */
        public int ishaInterval = -1;
        /** true = Hanafi (shadow ratio 2), false = shadow ratio 1. */
        public boolean hanafi = false;
        /**
         * Any other string behaves as MIDDLE.
         */
        public String highLat = "MIDDLE"; // MIDDLE | SEVENTH | ANGLE
        public boolean ramadan = false;
        public boolean applyRamadanIsha = true;
        /** Per-prayer user minute-shifts; index = event code. */
        public int[] userAdj = new int[] {0, 0, 0, 0, 0, 0};
        /** Extra minute-shift applied to every prayer (excluding Sunrise). */
        public int allAdj = 0;
    }

    /**
     * Six event times, corrected and rounded, in epoch milliseconds for the given local date.
     * An event that is undefined at this latitude/date is 0; Fajr and Isha then fall back
     * to the high-latitude boundary when the night length is known.
     */
    public static long[] compute(int y, int m, int d, double lat, double lng, Params p) {
        Astro.SolarTime st = new Astro.SolarTime(y, m, d, lat, lng);
        long epochDays = TimeUtil.epochDay(y, m, d);
        // Event hours are added to this start of the date, in epoch milliseconds.
        long dayStart = epochDays * TimeUtil.DAY;
        // Tomorrow's sunrise, for the night length.
        int[] tomorrow = TimeUtil.civil(epochDays + 1);
        // Going through the epoch day carries month and year rollovers into tomorrow's date.
        Astro.SolarTime stTmr = new Astro.SolarTime(tomorrow[0], tomorrow[1], tomorrow[2], lat, lng);

        CalcMethod cm = p.method;
        // A custom Fajr/Isha angle wins over the method's own.
        double fajrAngle = !Double.isNaN(p.fajrAngle) ? p.fajrAngle : cm.fajrAngle;
        double ishaAngle = !Double.isNaN(p.ishaAngle) ? p.ishaAngle : cm.ishaAngle;

        int ishaInterval = p.ishaInterval >= 0 ? p.ishaInterval : cm.ishaInterval;
        // The Ramadan interval replaces the method's Isha rule only when no user interval is set.
        // This holds even for a method that otherwise uses an Isha angle.
        if (p.ramadan && p.applyRamadanIsha && cm.ramadanIshaInterval > 0 && p.ishaInterval < 0) {
            ishaInterval = cm.ramadanIshaInterval;
        }

        double dhuhr = st.transit;
        double tRise = st.sunrise;
        double tSet = st.sunset;
        double asr = st.afternoon(p.hanafi ? 2.0 : 1.0);

        long sunrise = comp(dayStart, tRise);
        long sunset = comp(dayStart, tSet);

        // Night length from today's sunset to tomorrow's sunrise, used by the high-latitude rules.
        long nightLen = 0;
        // Tomorrow's sunrise hours are counted from tomorrow's start.
        long nextSunriseEpoch = comp(TimeUtil.DAY + dayStart, stTmr.sunrise);
        // Undefined events come back as 0, so the night length is set only when all three events
        // are defined.
        if (sunrise > 0 && nextSunriseEpoch > 0 && sunset > 0) {
            nightLen = nextSunriseEpoch - sunset;
        }

        long fajr = comp(dayStart, st.hourAngle(-fajrAngle, false));
        if (nightLen > 0) {
            // Fajr can be no earlier than this share of the night before sunrise. For an 8-hour
            // night, MIDDLE gives 4 h and ANGLE at 18° gives 0.3 × 8 h = 2 h 24 min.
            long cap = sunrise - (long) (nightPortion(p.highLat, fajrAngle) * nightLen);
            // An undefined Fajr also takes the cap.
            if (fajr == 0 || cap > fajr) fajr = cap;
        }

        long isha;
        if (ishaInterval > 0) {
            // Without a sunset there is no interval-based Isha.
            isha = sunset > 0 ? sunset + ishaInterval * TimeUtil.MIN : 0;
        } else {
            long bySun = comp(dayStart, st.hourAngle(-ishaAngle, true));
            if (nightLen > 0) {
                long cap = sunset + (long) (nightLen * nightPortion(p.highLat, ishaAngle));
                // Isha is the earlier of the angle time and the cap, or the cap alone when the
                // angle is never reached.
                isha = (bySun == 0 || cap < bySun) ? cap : bySun;
            } else {
                isha = bySun;
            }
        }

        // Maghrib: when the method sets a maghrib twilight angle the event is
        // the sun reaching that depression after sunset; else sunset. Guard: if the angle event
        // would land after isha (or is bad), fall back to sunset.
        long maghrib = sunset;
        if (cm.maghribAngle > 0) {
            long by = comp(dayStart, st.hourAngle(-cm.maghribAngle, true));
            // The angle time is used only when it is defined, after sunset, and before Isha if
            // Isha is defined.
            if (by > 0 && by > sunset && (isha == 0 || by < isha)) maghrib = by;
        }

        long[] t = new long[] {fajr, sunrise, comp(dayStart, dhuhr), comp(dayStart, asr), maghrib, isha};

        // Method offsets, user offsets and the all-prayer offset, in minutes, then rounding.
        for (int i = 0; i < 6; i++) {
            // Undefined events stay 0: they are neither shifted nor rounded.
            if (t[i] == 0) continue;
            int minuteShift = cm.adj[i] + p.userAdj[i] + (i == SUNRISE ? 0 : p.allAdj); // allAdj skips sunrise
            t[i] = t[i] + minuteShift * TimeUtil.MIN;
            t[i] = round(t[i], cm.roundUp);
        }
        return t;
    }

    /** Fraction of the night used by the high-latitude rule. */
    private static double nightPortion(String rule, double angle) {
        if ("SEVENTH".equals(rule)) return 1.0 / 7.0;
        // The share scales with the twilight angle: 18° gives 0.3 of the night.
        if ("ANGLE".equals(rule))   return angle / 60.0;
        return 0.5; // MIDDLE, and the default for any other rule
    }

    /** Hours of the day to absolute epoch milliseconds; 0 when undefined. */
    private static long comp(long dayStart, double hours) {
        if (Double.isNaN(hours) || Double.isInfinite(hours)) return 0L; // event undefined today
        double hh = Math.floor(hours);
        // Truncates to whole seconds: 5.5125 h becomes 5 h 30 min 45 s. Hours below 0 or past 24
        // land on the neighbouring day.
        double mm = Math.floor((hours - hh) * 60);
        double ss = Math.floor((hours - (hh + mm / 60.0)) * 3600);
        return dayStart + (long) hh * TimeUtil.HOUR + (long) mm * TimeUtil.MIN + (long) ss * 1_000L;
    }

    /** Round to the nearest minute (30 s up), or up to the next minute. */
    private static long round(long epochMs, boolean up) {
        // Second within the minute. floorMod keeps it in 0..59 for times before the epoch.
        long sec = Math.floorMod(epochMs / 1000, 60);
        long addMs;
        if (up) {
            addMs = (60 - sec) * 1000;            // round UP to the next minute
        } else {
            // 30 s rounds up by adding 30 s; 29 s rounds down by subtracting 29 s.
            addMs = (sec >= 30 ? (60 - sec) : -sec) * 1000; // round to nearest
        }
        epochMs += addMs;
        // Drops any leftover milliseconds so the result falls on a whole minute.
        return epochMs - Math.floorMod(epochMs, 1000);
    }
}
