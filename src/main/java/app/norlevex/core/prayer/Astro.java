package app.norlevex.core.prayer;

/**
 * Astronomy routines behind the solar prayer-time computation.
 *
 * Angles are in <em>degrees</em>: every trigonometric call converts to radians
 * internally and back. Solar times are computed as fractions of a <em>day</em> and
 * converted to <em>hours</em> at the end.
 */
final class Astro {

    private Astro() {}

    // ---- degree/radian and unit helpers ---------------------------------------------

    static double rad(double d) { return d * Math.PI / 180; }

    static double deg(double r) { return r * 180 / Math.PI; }

    /** Normalise to [0, m). */
    static double normalize(double v, double m) { return v - m * Math.floor(v / m); }

    /** Wind an angle into [0, 360). */
    static double unwind(double a) { return normalize(a, 360); }

    /** Angle as close to zero as possible; values in [-180, 180] are kept. */
    static double closestAngle(double a) {
        // Outside [-180, 180], whole turns are removed: 350 becomes -10 and -200 becomes 160.
        return (a >= -180 && a <= 180) ? a : a - 360 * Math.round(a / 360);
    }

    // ---- time, units and epoch roots ------------------------------------------------

    /** Julian date of a Gregorian y-m-d (m in 1..12) at the given hour. */
    static double julianDay(int y, int m, int d, double h) {
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counting year.
        if (m <= 2) { y -= 1; m += 12; }
        double day = d + h / 24.0;
        int a = (int) Math.floor(y / 100.0);
        // Gregorian century correction: for y = 1999 this gives a = 19 and b = -13.
        int b = 2 - a + (int) Math.floor(a / 4.0);
        // Check: 2000-01-01 at h = 12 yields 2451545.0, the J2000.0 epoch used by julianCentury.
        // With h = 0 the result ends in .5, which is the day's 0h.
        return (int) Math.floor(365.25 * (y + 4716)) + (int) Math.floor(30.6001 * (m + 1)) + day + b - 1524.5;
    }

    /** Julian centuries from the J2000.0 epoch. */
    static double julianCentury(double jd) { return (jd - 2451545.0) / 36525.0; }

    // ---- solar quantities -----------------------------------------------------------

    /** Geometric mean solar longitude. */
    static double meanSolarLongitude(double T) {
        return unwind(280.4664567 + 36000.76983 * T + 0.0003032 * T * T);
    }

    /** Geometric mean lunar longitude. */
    static double meanLunarLongitude(double T) {
        return unwind(218.3165 + 481267.8813 * T);
    }

    /** Longitude of the ascending node of the Moon's orbit. */
    static double ascendingLunarNodeLongitude(double T) {
        return unwind(125.04452 - 1934.136261 * T + 0.0020708 * T * T + T * T * T / 450000.0);
    }

    /** Mean solar anomaly. */
    static double meanSolarAnomaly(double T) { return unwind(357.52911 + 35999.05029 * T - 0.0001537 * T * T); }

    /** Equation of the centre. */
    static double equationOfCenter(double T, double meanAnomaly) {
        double mt = rad(meanAnomaly);
        return (1.914602 - 0.004817 * T - 0.000014 * T * T) * Math.sin(mt)
                + (0.019993 - 0.000101 * T) * Math.sin(2 * mt) + 0.000289 * Math.sin(3 * mt);
    }

    /** Apparent solar longitude, corrected for aberration and nutation. */
    static double apparentSolarLongitude(double T, double meanLongitude) {
        double longitude = meanLongitude + equationOfCenter(T, meanSolarAnomaly(T));
        double omega = 125.04 - 1934.136 * T;
        double lambda = longitude - 0.00569 - 0.00478 * Math.sin(rad(omega));
        return unwind(lambda);
    }

    /** Mean obliquity of the ecliptic. */
    static double meanObliquity(double T) {
        return 23.439291 - 0.013004167 * T - 0.0000001639 * T * T + 0.0000005036 * T * T * T;
    }

    /** Apparent obliquity, corrected for nutation. */
    static double apparentObliquity(double T, double meanObliquity) {
        return meanObliquity + 0.00256 * Math.cos(rad(125.04 - 1934.136 * T));
    }

    /** Mean sidereal time at Greenwich, in degrees. */
    static double meanSiderealTime(double T) {
        // Days since J2000.0, rebuilt from T. The added and subtracted epoch cancel.
        double d = 36525.0 * T + 2451545.0 - 2451545.0;
        return unwind(280.46061837 + 360.98564736629 * d + 0.000387933 * T * T - T * T * T / 38710000.0);
    }

    /** Nutation in longitude. */
    static double nutationInLongitude(double solarLongitude, double lunarLongitude, double ascendingNode) {
        // Inputs are degrees from the mean-longitude helpers, converted to radians here. The
        // result is in degrees.
        return -0.0047777777777777775 * Math.sin(rad(ascendingNode))
                - 0.00036666666666666667 * Math.sin(rad(solarLongitude) * 2)
                - 6.38888888888889e-05 * Math.sin(rad(lunarLongitude) * 2)
                + 5.833333333333333e-05 * Math.sin(rad(ascendingNode) * 2);
    }

    /** Nutation in obliquity. */
    static double nutationInObliquity(double solarLongitude, double lunarLongitude, double ascendingNode) {
        return 0.0025555555555555553 * Math.cos(rad(ascendingNode))
                + 0.00015833333333333332 * Math.cos(rad(solarLongitude) * 2)
                + 2.777777777777778e-05 * Math.cos(rad(lunarLongitude) * 2)
                - 2.4999999999999998e-05 * Math.cos(rad(ascendingNode) * 2);
    }

    // ---- solar geometry at a location -----------------------------------------------

    /** Solar altitude (degrees) given latitude, solar declination and hour angle (degrees). */
    static double altitude(double latitude, double declination, double hourAngle) {
        return deg(Math.asin(Math.sin(rad(latitude)) * Math.sin(rad(declination))
                + Math.cos(rad(latitude)) * Math.cos(rad(declination)) * Math.cos(rad(hourAngle))));
    }

    /** Interpolate a quantity from its three-day neighbourhood values (before, now, after). */
    static double interpolate(double y, double prev, double next, double n) {
        // Three-point interpolation, with n in days from the middle value: n = 0 returns y, n = 1
        // returns next and n = -1 returns prev.
        double a = y - prev, b = next - y, c = b - a;
        return y + (n / 2.0) * (a + b + n * c);
    }

    /** Interpolate an unwound angle from its three-day neighbourhood values. */
    static double interpolateAngles(double y, double prev, double next, double n) {
        // The differences are unwound so a step across 360/0 stays small: prev 359 and y 1 give a
        // = 2, not -358. The result is not unwound; callers unwind it.
        double a = unwind(y - prev), b = unwind(next - y), c = b - a;
        return y + (n / 2.0) * (a + b + n * c);
    }

    // ---- sun position helpers -------------------------------------------------------

    /** Declination, right ascension and apparent sidereal time of the sun for a Julian day. */
    static final class Sun {
        final double declination, rightAscension, apparentSiderealTime;

        Sun(double jd) {
            double t = julianCentury(jd);
            double L = meanSolarLongitude(t);
            double LL = meanLunarLongitude(t);
            double Omega = ascendingLunarNodeLongitude(t);
            // Only lambda and e go to radians. L, LL and Omega stay in degrees because the
            // nutation helpers convert them themselves.
            double lambda = rad(apparentSolarLongitude(t, L));
            double theta0 = meanSiderealTime(t);
            double dPsi = nutationInLongitude(L, LL, Omega);
            double dEpsilon = nutationInObliquity(L, LL, Omega);
            double e0 = meanObliquity(t);
            double e = rad(apparentObliquity(t, e0));

            declination = deg(Math.asin(Math.sin(e) * Math.sin(lambda)));
            // atan2 keeps the quadrant, so right ascension covers the full circle before it is
            // unwound into [0, 360).
            rightAscension = unwind(deg(Math.atan2(Math.cos(e) * Math.sin(lambda), Math.cos(lambda))));
            // The ×3600 and /3600 cancel, so the correction is dPsi·cos(e0 + dEpsilon) degrees.
            // The sum is not unwound; callers unwind it after adding the day's rotation.
            apparentSiderealTime = theta0 + (dPsi * 3600 * Math.cos(rad(e0 + dEpsilon))) / 3600;
        }
    }

    /** Approximate → corrected solar times for one day. */
    static final class SolarTime {
        /**
         * All times here are hours after 0h of the given date. They are not normalised, so they
         * can fall below 0 or beyond 24. NaN marks an event that does not occur.
         */
        final Sun prev; // day - 1
        final Sun cur;  // day
        final Sun next; // day + 1
        final double approxTransit;
        final double transit;
        final double sunrise;
        final double sunset;
        final double lat;
        final double lon;

        SolarTime(int y, int m, int d, double latitude, double longitude) {
            this.lat = latitude;
            this.lon = longitude;
            double jd = julianDay(y, m, d, 0);
            prev = new Sun(jd - 1);
            cur = new Sun(jd);
            next = new Sun(jd + 1);

            // The transit formula takes longitude as positive westward, so an east-positive
            // longitude is negated.
            double mcan = -longitude;
            // First transit estimate as a day fraction kept in [0, 1): a raw -0.25 becomes 0.75.
            approxTransit = normalize((mcan + cur.rightAscension - cur.apparentSiderealTime) / 360, 1);
            transit = correctedTransit();
            // -50 arcminutes, the sun's altitude at rise and set.
            sunrise = correctedHourAngle(-0.8333333333333334, false);
            sunset = correctedHourAngle(-0.8333333333333334, true);
        }

        private double correctedTransit() {
            double mcan = -lon;
            // 360.985647° is Earth's sidereal rotation per day, so theta is the sidereal time at
            // the estimated instant.
            double theta = unwind(cur.apparentSiderealTime + 360.985647 * approxTransit);
            double mtrans = unwind(interpolateAngles(cur.rightAscension, prev.rightAscension,
                    next.rightAscension, approxTransit));
            // closestAngle keeps the correction within half a turn, so a wrap near 0/360 cannot
            // move transit by a whole day. Dividing by -360 turns degrees into a day fraction.
            double m = approxTransit + closestAngle(theta - mcan - mtrans) / (-360.0);
            return m * 24.0;
        }

        /** Corrected local hour of the sun crossing {@code angle} (negative = below horizon). */
        double correctedHourAngle(double angle, boolean afterTransit) {
            double mcan = -lon;
            // Cosine of the hour angle at which the sun reaches angle. Outside [-1, 1] (polar day
            // or night), acos yields NaN. At latitude ±90 the divisor is 0, and the infinite
            // quotient also gives NaN.
            double cosH = (Math.sin(rad(angle)) - Math.sin(rad(lat)) * Math.sin(rad(cur.declination)))
                    / (Math.cos(rad(lat)) * Math.cos(rad(cur.declination)));
            double h = deg(Math.acos(cosH));  // hour angle before divide-by-360
            double hwMin;
            if (Double.isNaN(h)) hwMin = Double.NaN; // sun never reaches this angle
            else {
                // A rising event lies half the arc before transit and a setting event half the arc
                // after.
                double m = afterTransit ? approxTransit + (h / 360.0) : approxTransit - (h / 360.0);

                double theta = unwind(cur.apparentSiderealTime + 360.985647 * m);
                double mtrans = unwind(interpolateAngles(cur.rightAscension, prev.rightAscension,
                        next.rightAscension, m));
                double mdec = interpolate(cur.declination, prev.declination, next.declination, m);
                double inSkyHa = theta - mcan - mtrans;
                double intsky = altitude(lat, mdec, inSkyHa);
                // Rate of altitude change per day at the estimated instant. Dividing the altitude
                // error by it is one Newton step, applied once with no iteration. A zero rate
                // gives an infinite or NaN result, which comp treats as undefined.
                double m2 = 360.0 * Math.cos(rad(mdec)) * Math.cos(rad(lat)) * Math.sin(rad(inSkyHa));
                double mret = (intsky - angle) / m2;
                hwMin = (m + mret) * 24.0;
            }
            return hwMin;
        }

        double hourAngle(double angle, boolean afterTransit) { return correctedHourAngle(angle, afterTransit); }

        /** Afternoon (Asr) time for the given shadow factor. */
        double afternoon(double shadowFactor) {
            // Asr: the noon shadow of a vertical stick is tan(|lat - dec|) stick lengths, and Asr
            // comes when the shadow has grown by shadowFactor. With shadowFactor 1 and lat = dec,
            // the target altitude is atan(1) = 45°.
            double m = Math.tan(rad(Math.abs(lat - cur.declination)));
            double angle = deg(Math.atan(1.0 / (shadowFactor + m)));
            return hourAngle(angle, true);
        }
    }
}
