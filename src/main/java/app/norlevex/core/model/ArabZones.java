package app.norlevex.core.model;

import java.util.Calendar;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * مناطق زمنية عربية تخطئ فيها بيانات الأجهزة القديمة: الأردن وسوريا على
 * UTC+3 طوال العام منذ 2022، ومصر عادت إلى التوقيت الصيفي منذ 2023.
 * إن وافقت بيانات الجهاز القواعد الحالية تُعاد كما هي.
 */
public final class ArabZones {

    private ArabZones() {}

    private static final Map<String, TimeZone> CACHE = new ConcurrentHashMap<>();

    private static TimeZone official(String id) {
        switch (id) {
            case "Asia/Amman": case "Asia/Damascus":
                return new SimpleTimeZone(3 * 3_600_000, id);
            case "Africa/Cairo": // last Friday of April 00:00 to the end of the last Thursday of October
                return new SimpleTimeZone(2 * 3_600_000, id,
                        Calendar.APRIL, -1, Calendar.FRIDAY, 0,
                        Calendar.OCTOBER, -1, Calendar.THURSDAY, 24 * 3_600_000);
            default: return null;
        }
    }

    public static TimeZone fix(TimeZone tz) {
        TimeZone cached = CACHE.get(tz.getID());
        if (cached != null) return cached;
        TimeZone rule = official(tz.getID());
        TimeZone use = tz;
        if (rule != null) {
            // the device's data is kept when it gives the current rules' offsets this year
            int year = Math.max(2024, Calendar.getInstance().get(Calendar.YEAR));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            for (int month : new int[]{Calendar.JANUARY, Calendar.JULY}) {
                c.clear();
                c.set(year, month, 15);
                long t = c.getTimeInMillis();
                if (tz.getOffset(t) != rule.getOffset(t)) use = rule;
            }
        }
        CACHE.put(tz.getID(), use);
        return use;
    }
}
