/*
 * Builds the JSON payload for a printable month of prayer times, in either Hijri or Gregorian
 * terms. build first works out the month's first and last epoch day, then builds a DayPlan for
 * each day in that range and turns its times into formatted strings, one row per day. The column
 * list is built after the loop, because the imsak column is shown only if at least one day
 * produced an imsak time.
 */
package app.norlevex.core.model;

import app.norlevex.core.cal.Hijri;
import app.norlevex.core.prayer.CalcMethod;
import app.norlevex.core.util.Ar;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prayer-times month grid.
 */
public final class MonthTable {

    /**
     * Column keys. Entries 1..6 line up with DayPlan adhan indices 0..5, and COL_NAMES holds the
     * matching labels at the same positions.
     */
    public static final String[] COLS = {"imsak", "fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    public static final String[] COL_NAMES = {"الإمساك", "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    private MonthTable() {
    }

    /**
     * A year or month of zero or less means the one containing now in the chosen calendar. A
     * positive month must lie in 1..12, since it indexes the month-name arrays.
     */
    public static JSONObject build(JSONObject s, String type, int year, int month, boolean withIqama, long now) {
        boolean hijri = "hijri".equals(type);
        long today = TimeUtil.localEpochDay(now, DayPlan.zone(s));
        long from;
        long to;
        String title;
        if (hijri) {
            int[] ch = DayPlan.hijriFor(today, s);
            if (year <= 0) {
                year = ch[0];
            }
            if (month <= 0) {
                month = ch[1];
            }
            int ho = J.i(s, "time.hijriOffset", 0);
            // Subtracting the offset mirrors Occasions, which adds it before Hijri.fromEpochDay.
            // An offset of +1 therefore starts this Hijri month one civil day earlier.
            from = Hijri.toEpochDay(year, month, 1) - ho;
            to = from + Hijri.monthLength(year, month) - 1;
            title = Ar.HIJRI_MONTHS[month - 1] + " " + year + " هـ";
        } else {
            int[] c = TimeUtil.civil(today);
            if (year <= 0) {
                year = c[0];
            }
            if (month <= 0) {
                month = c[1];
            }
            from = TimeUtil.epochDay(year, month, 1);
            // The last day is the day before the first of the next month; for month 12 that is
            // January 1 of year + 1, minus one day.
            to = TimeUtil.epochDay(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1, 1) - 1;
            title = Ar.GREG_MONTHS[month - 1] + " " + year + " م";
        }
        boolean t24 = J.b(s, "time.table24", false);
        boolean hasImsak = false;
        JSONArray rows = new JSONArray();
        for (long d = from; d <= to; d++) {
            DayPlan p = DayPlan.build(d, s);
            JSONObject r = new JSONObject();
            int[] c = TimeUtil.civil(d);
            J.put(r, "date", TimeUtil.isoDate(d));
            J.put(r, "greg", c[2] + "/" + c[1]);
            J.put(r, "hijri", p.hijri[2] + " " + Ar.HIJRI_MONTHS[p.hijri[1] - 1]);
            J.put(r, "hijriDay", p.hijri[2]);
            J.put(r, "weekday", Ar.WEEKDAYS[p.weekday]);
            J.put(r, "friday", p.friday);
            J.put(r, "today", d == today);
            JSONObject times = new JSONObject();
            JSONObject iq = new JSONObject();
            // An imsak of zero means none that day. One nonzero day is enough to show the imsak
            // column for the whole table.
            if (p.imsak > 0) {
                J.put(times, "imsak", TimeUtil.hm(p.imsak, p.tz, t24, true));
                hasImsak = true;
            }
            for (int i = 0; i < 6; i++) {
                J.put(times, COLS[i + 1], TimeUtil.hm(p.adhan[i], p.tz, t24, true));
                // Index 1 is sunrise, which never gets an iqama entry. An iqama is listed only
                // when that row has it enabled and its time is positive.
                if (withIqama && i != 1 && p.iqamaEnabled[i] && p.iqama[i] > 0) {
                    J.put(iq, COLS[i + 1], TimeUtil.hm(p.iqama[i], p.tz, t24, true));
                }
            }
            J.put(r, "times", times);
            if (withIqama) {
                J.put(r, "iqama", iq);
            }
            if (p.eid > 0) {
                J.put(r, "note", p.name(DayPlan.EID) + " " + TimeUtil.hm(p.eid, p.tz, t24, true));
            }
            rows.put(r);
        }
        JSONArray cols = new JSONArray();
        JSONArray colNames = new JSONArray();
        for (int i = 0; i < COLS.length; i++) {
            // Skipping index 0 drops imsak from both arrays together, so cols and colNames stay
            // aligned.
            if (i == 0 && !hasImsak) {
                continue;
            }
            cols.put(COLS[i]);
            colNames.put(COL_NAMES[i]);
        }
        CalcMethod method = CalcMethod.get(CalcMethod.resolve(s));
        String place = J.str(s, "location.name", "");
        return J.obj(
                "ok", true, "title", title, "type", hijri ? "hijri" : "greg", "year", year, "month", month,
                "mosque", J.str(s, "mosque.name", ""), "place", place,
                "method", method == null ? "" : method.nameAr,
                "cols", cols, "colNames", colNames, "rows", rows, "withIqama", withIqama,
                "note", "حُسبت المواقيت فلكيًا على الجهاز بالإعدادات الحالية (الطريقة والفروق وفرق الضواحي). "
                        + "قارنها بالتقويم الرسمي لمدينتك.");
    }
}
