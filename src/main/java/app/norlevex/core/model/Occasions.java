/*
 * Decides which weekly and seasonal occasions apply at a given instant, from a DayPlan and the
 * settings. Each check uses the Islamic day, which begins at maghrib. That day is turned into a
 * Hijri date shifted by the global Hijri offset plus the occasion's own shift, so each occasion
 * can be moved on its own. Every occasion can be disabled in settings and is on by default. The
 * result lists active keys in the same order as NAMES.
 */
package app.norlevex.core.model;

import app.norlevex.core.cal.Hijri;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Occasions — which themed content / modes apply right now.
 */
public final class Occasions {

    /**
     * Keys and Arabic labels for every occasion. LinkedHashMap keeps insertion order, which
     * matches the order in which active checks them.
     */
    public static final Map<String, String> NAMES = new LinkedHashMap<>();

    static {
        NAMES.put("friday", "يوم الجمعة وليلتها");
        NAMES.put("friday_hour", "الساعة الأخيرة من الجمعة");
        NAMES.put("mon_thu", "صيام الاثنين والخميس");
        NAMES.put("white_days", "صيام الأيام البيض");
        NAMES.put("ashura", "شهر الله المحرم ويوم عاشوراء");
        NAMES.put("dhulhijjah", "العشر الأوائل من ذي الحجة");
        NAMES.put("arafah", "يوم عرفة");
        NAMES.put("eid_adha", "عيد الأضحى");
        NAMES.put("tashreeq", "أيام التشريق");
        NAMES.put("ramadan1", "رمضان: العشر الأوائل");
        NAMES.put("ramadan2", "رمضان: العشر الأواسط");
        NAMES.put("ramadan3", "رمضان: العشر الأواخر");
        NAMES.put("zakat_fitr", "زكاة الفطر");
        NAMES.put("eid_fitr", "عيد الفطر");
        NAMES.put("shawwal", "صيام الست من شوال");
        NAMES.put("duha", "صلاة الضحى");
    }

    private Occasions() {
    }

    public static boolean enabled(JSONObject s, String key) {
        return J.b(s, "content.occasions." + key + ".enabled", true);
    }

    public static int shift(JSONObject s, String key) {
        return J.i(s, "content.occasions." + key + ".shift", 0);
    }

    private static int[] hijriWithShift(long epochDay, JSONObject s, String key) {
        // Example: a global offset of 1 and an occasion shift of -1 cancel out, so that occasion
        // reads the unshifted Hijri date.
        long shifted = epochDay + J.i(s, "time.hijriOffset", 0) + shift(s, key);
        return Hijri.fromEpochDay(shifted);
    }

    /** All occasions active at instant now. */
    public static List<String> active(long now, DayPlan plan, JSONObject s) {
        List<String> out = new ArrayList<>();
        // A time of 0 means absent, so it never counts as passed.
        boolean pastMaghrib = plan.adhan[4] > 0 && now >= plan.adhan[4];
        boolean pastAsr = plan.adhan[3] > 0 && now >= plan.adhan[3];
        // After maghrib the Islamic day is the next civil day, so Thursday evening already counts
        // as Friday for the friday check below.
        long islamicDay = pastMaghrib ? plan.epochDay + 1 : plan.epochDay;
        int weekday = plan.weekday;
        int jsDow = TimeUtil.weekday(islamicDay); // 0=Sun .. 6=Sat
        if (enabled(s, "friday") && jsDow == 5) {
            out.add("friday");
        }
        // friday_hour uses the plan's civil weekday instead, and covers Friday itself from asr
        // until maghrib.
        if (enabled(s, "friday_hour") && weekday == 5 && pastAsr && !pastMaghrib) {
            out.add("friday_hour");
        }
        // The reminder runs from asr on the eve (weekday 0 or 3) through maghrib on the fasting
        // day (weekday 1 or 4).
        if (enabled(s, "mon_thu") && ((weekday == 0 || weekday == 3) && pastAsr
                || (weekday == 1 || weekday == 4) && !pastMaghrib)) {
            out.add("mon_thu");
        }
        int[] wd = hijriWithShift(islamicDay, s, "white_days");
        // White days are Hijri days 13–15 outside month 9. The second branch adds the 12th from
        // asr; after maghrib of the 12th the shifted day is already 13.
        if (enabled(s, "white_days") && wd[1] != 9
                && wd[2] >= 13 && wd[2] <= 15) {
            out.add("white_days");
        } else if (enabled(s, "white_days") && wd[1] != 9 && wd[2] == 12 && pastAsr) {
            out.add("white_days");
        }
        int[] ash = hijriWithShift(islamicDay, s, "ashura");
        if (enabled(s, "ashura") && ash[1] == 1 && ash[2] <= 10) {
            out.add("ashura");
        }
        int[] dl = hijriWithShift(islamicDay, s, "dhulhijjah");
        if (enabled(s, "dhulhijjah") && dl[1] == 12 && dl[2] <= 9) {
            out.add("dhulhijjah");
        }
        int[] ar = hijriWithShift(islamicDay, s, "arafah");
        // Arafah likewise starts at asr on the 8th of month 12.
        if (enabled(s, "arafah") && ar[1] == 12
                && (ar[2] == 9 || (ar[2] == 8 && pastAsr))) {
            out.add("arafah");
        }
        int[] ea = hijriWithShift(islamicDay, s, "eid_adha");
        if (enabled(s, "eid_adha") && ea[1] == 12 && ea[2] == 10) {
            out.add("eid_adha");
        }
        int[] ts = hijriWithShift(islamicDay, s, "tashreeq");
        if (enabled(s, "tashreeq") && ts[1] == 12 && ts[2] >= 11 && ts[2] <= 13) {
            out.add("tashreeq");
        }
        // Each ten-day block of Ramadan has its own key and shift. For example, day 20 falls in
        // ten 2 because 20 > 10 and 20 <= 20, while day 21 falls in ten 3, and days up to 30 stay
        // in ten 3.
        for (int ten = 1; ten <= 3; ten++) {
            String key = "ramadan" + ten;
            int[] ra = hijriWithShift(islamicDay, s, key);
            if (enabled(s, key) && ra[1] == 9
                    && ra[2] > (ten - 1) * 10 && ra[2] <= ten * 10) {
                out.add(key);
            }
        }
        int[] zf = hijriWithShift(islamicDay, s, "zakat_fitr");
        if (enabled(s, "zakat_fitr") && zf[1] == 9 && zf[2] >= 25) {
            out.add("zakat_fitr");
        }
        int[] ef = hijriWithShift(islamicDay, s, "eid_fitr");
        if (enabled(s, "eid_fitr") && ef[1] == 10 && ef[2] == 1) {
            out.add("eid_fitr");
        }
        int[] sh = hijriWithShift(islamicDay, s, "shawwal");
        // The Shawwal fast stays active from day 2 to the end of the month.
        if (enabled(s, "shawwal") && sh[1] == 10 && sh[2] >= 2) {
            out.add("shawwal");
        }
        if (enabled(s, "duha") && plan.duha > 0 && plan.adhan[2] > 0
                && now >= plan.duha && now < plan.adhan[2] - 15 * TimeUtil.MIN) {
            out.add("duha");
        }
        return out;
    }

    /** Ramadan predicate (Hijri month 9 in Islamic-day terms). */
    public static boolean isRamadan(long now, DayPlan plan, JSONObject s) {
        boolean pastMaghrib = plan.adhan[4] > 0 && now >= plan.adhan[4];
        long islamicDay = pastMaghrib ? plan.epochDay + 1 : plan.epochDay;
        // Unlike active, only the global offset applies here; the ramadan1..3 shifts are ignored.
        int[] ra = Hijri.fromEpochDay(islamicDay + J.i(s, "time.hijriOffset", 0));
        return ra[1] == 9;
    }
}
