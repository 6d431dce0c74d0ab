package app.norlevex.core.model;

import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import org.json.JSONObject;

/**
 * الإعتام وإطفاء الشاشة حسب الجدول. نافذة اليوم D تبدأ مساءه (بعد العشاء أو
 * وقت ثابت) وتنتهي صباح اليوم التالي (قبل الفجر أو وقت ثابت).
 * الحالات: 0 عادي، 1 معتم، 2 مطفأ.
 */
public final class Power {

    private Power() {}

    /** {fromMs, toMs} of the window prefix ("power.dim"/"power.off") that belongs to day, or null. */
    public static long[] window(String prefix, DayPlan day, DayPlan next, JSONObject s) {
        if (J.b(s, "power.skipRamadan", true) && (day.ramadan || next.ramadan)) return null;
        long from;
        if ("fixed".equals(J.str(s, prefix + ".fromMode", "afterIsha"))) {
            int hm = TimeUtil.parseHm(J.str(s, prefix + ".from", ""));
            if (hm < 0) return null;
            // a fixed time before noon is taken on the next morning, as DayPlan does
            from = TimeUtil.localToUtc(hm >= 720 ? day.epochDay : day.epochDay + 1, hm, day.tz);
        } else {
            if (day.adhan[5] == 0) return null;
            from = day.adhan[5] + J.i(s, prefix + ".fromMinutes", 60) * TimeUtil.MIN;
        }
        long to;
        if ("fixed".equals(J.str(s, prefix + ".toMode", "beforeFajr"))) {
            int hm = TimeUtil.parseHm(J.str(s, prefix + ".to", ""));
            if (hm < 0) return null;
            to = TimeUtil.localToUtc(next.epochDay, hm, next.tz);
        } else {
            if (next.adhan[0] == 0) return null;
            to = next.adhan[0] - J.i(s, prefix + ".toMinutes", 60) * TimeUtil.MIN;
        }
        return to > from ? new long[]{from, to} : null;
    }

    private static boolean dimAuto(JSONObject s) {
        return J.b(s, "power.dim.enabled", false) && "auto".equals(J.str(s, "power.dim.mode", "auto"));
    }

    /** End of the window (of yesterday's or today's evening) that contains now, or 0. */
    private static long inside(String prefix, long now, DayPlan yesterday, DayPlan today, DayPlan tomorrow, JSONObject s) {
        for (long[] w : new long[][]{window(prefix, yesterday, today, s), window(prefix, today, tomorrow, s)})
            if (w != null && now >= w[0] && now < w[1]) return w[1];
        return 0;
    }

    /** The end of the enabled window that contains now, 0 when none. */
    public static long runningWindowEnd(long now, DayPlan yesterday, DayPlan today, DayPlan tomorrow, JSONObject s) {
        long end = 0;
        if (J.b(s, "power.off.enabled", false)) end = inside("power.off", now, yesterday, today, tomorrow, s);
        if (dimAuto(s)) end = Math.max(end, inside("power.dim", now, yesterday, today, tomorrow, s));
        return end;
    }

    /** "dim", "bright" or "" for the stored manual override at now. */
    public static String manualState(JSONObject manual, long now) {
        if (manual == null) return "";
        String st = manual.optString("state", "");
        long until = manual.optLong("until", 0);
        if ("dim".equals(st) && (until == 0 || until > now)) return "dim";
        if ("bright".equals(st) && until > now) return "bright";
        return "";
    }

    /** {state, level}: prayer and urgent notices first, then the manual override, then off, then dim. */
    public static int[] compute(long now, DayPlan yesterday, DayPlan today, DayPlan tomorrow, JSONObject s,
                                Phase ph, boolean urgentActive, JSONObject manualPower) {
        int[] normal = {0, 100};
        if (ph.phase != Phase.NORMAL || urgentActive) return normal;
        int level = J.i(s, "power.dim.level", 40);
        String manual = manualState(manualPower, now);
        if ("dim".equals(manual) && !"off".equals(J.str(s, "power.dim.mode", "auto"))) return new int[]{1, level};
        if ("bright".equals(manual)) return normal;
        if (J.b(s, "power.off.enabled", false) && inside("power.off", now, yesterday, today, tomorrow, s) > 0)
            return new int[]{2, 0};
        if (dimAuto(s) && inside("power.dim", now, yesterday, today, tomorrow, s) > 0) return new int[]{1, level};
        return normal;
    }
}
