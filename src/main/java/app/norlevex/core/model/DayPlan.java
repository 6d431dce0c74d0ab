/*
 * Builds one day's schedule as UTC millisecond instants from a JSON config. It first settles the
 * time zone, the offset-adjusted Hijri date and the weekday, then takes raw adhan times from
 * PrayerCalculator. From those it derives the iqama times and durations, and the last third of the
 * night, which needs the next day's raw fajr. It also sets the Ramadan imsak, tarawih and qiyam
 * times, the Eid prayer, and the window after sunrise. Slots 0 to 5 follow Defaults.PRAYER_KEYS,
 * and any time left at 0 means it was not computed.
 */
package app.norlevex.core.model;

import app.norlevex.core.cal.Hijri;
import app.norlevex.core.prayer.CalcMethod;
import app.norlevex.core.prayer.PrayerCalculator;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.util.TimeZone;

import org.json.JSONObject;

/** خطة يوم واحد كاملة بالمللي ثانية UTC. */
public final class DayPlan {
  /**
   * Day count that is passed on to TimeUtil, Hijri and the calculator.
   */
  public final long epochDay;
  public final TimeZone tz;            // المنطقة الزمنية للمسجد
  public final int[] hijri;            // [سنة, شهر, يوم]
  public final int weekday;            // 0=أحد
  public final boolean friday, jumuah, ramadan;

  /**
   * Index 1 holds sunrise, which gets no iqama or duration.
   */
  public final long[] adhan = new long[6];     // أوقات الأذان
  public final long[] iqama = new long[6];     // الإقامة (0=غير محسوبة)
  public final boolean[] iqamaEnabled = new boolean[6];
  /**
   * Minutes each prayer lasts; slot 1 stays 0 because the build loop skips sunrise.
   */
  public final int[] durationMin = new int[6];
  public long imsak;
  /**
   * Zero when maghrib or the next day's fajr is missing.
   */
  public long lastThird;               // بداية الثلث الأخير من الليل
  public long tarawih, qiyam;
  public boolean ramadanNight, lastTenNight;
  public int eidKind;                  // 0:لا،1:فطر،2:أضحى
  public long eid; public int eidPrayerMin, eidKhutbahMin;
  public long forbiddenStart, forbiddenEnd;
  public long duha;                    // نهاية وقت النهي = بداية الضحى

  private DayPlan(long epochDay, TimeZone tz, int[] hijri, int weekday, boolean jumuah) {
    this.epochDay = epochDay; this.tz = tz; this.hijri = hijri; this.weekday = weekday;
    // Ramadan is read from the offset-adjusted Hijri month, so a hijriOffset can move it by whole
    // days.
    this.friday = weekday == 5; this.jumuah = jumuah; this.ramadan = hijri[1] == 9;
  }

  /** المنطقة الزمنية المعتمدة: التجاوز أولاً ثم منطقة الموقع ثم توقيت الجهاز. */
  public static TimeZone zone(JSONObject cfg) {
    // A non-empty override wins; otherwise location.tz is used, and with neither the device zone
    // is used.
    String id = J.str(cfg, "time.tzOverride", "");
    if (id.length() <= 0) id = J.str(cfg, "location.tz", "");
    TimeZone tz;
    if (id.length() == 0) tz = TimeZone.getDefault();
    else {
      TimeZone found = TimeZone.getTimeZone(id);
      // TimeZone.getTimeZone falls back to GMT for IDs it does not know, so "Asia/Unknown" gives
      // GMT and the device zone is used instead, while an ID such as "GMT+3" is kept.
      if ("GMT".equals(found.getID()) && !id.startsWith("GMT") && !id.equals("UTC"))
        tz = TimeZone.getDefault();       // معرّف غير معروف → توقيت الجهاز
      else
        tz = ArabZones.fix(found);
    }
    return tz;
  }

  public static int[] hijriFor(long epochDay, JSONObject cfg) {
    // The offset is added to the day before conversion, so an offset of -1 shows day N with the
    // Hijri date of day N-1.
    return Hijri.fromEpochDay(epochDay + J.i(cfg, "time.hijriOffset", 0));
  }

  public static DayPlan build(long epochDay, JSONObject cfg) {
    TimeZone tz = zone(cfg);
    int[] hij = hijriFor(epochDay, cfg);
    int wd = TimeUtil.weekday(epochDay);
    // Friday counts as Jumuah only while jumuah.enabled holds.
    boolean jumuahDay = wd == 5 && J.b(cfg, "jumuah.enabled", true);
    DayPlan dp = new DayPlan(epochDay, tz, hij, wd, jumuahDay);

    // مواقيت أذان اليوم، مع أذان جمعة ثابت إن طُلب
    long[] raw = raw(epochDay, cfg, hij);
    // Copies the raw times so the overrides below change only this plan.
    System.arraycopy(raw, 0, dp.adhan, 0, 6);
    if (jumuahDay && "fixed".equals(J.str(cfg, "jumuah.adhanMode", "dhuhr"))) {
      int hm = TimeUtil.parseHm(J.str(cfg, "jumuah.fixedAdhan", "12:00"));
      // A fixed Jumuah adhan replaces only the dhuhr slot, and only when the time parses.
      if (hm >= 0) dp.adhan[2] = TimeUtil.localToUtc(epochDay, hm, tz);
    }

    // الإقامة والمدد لكل صلاة، وصلاة الجمعة في يوم الجمعة
    boolean ien = J.b(cfg, "iqama.enabled", true);
    for (int i = 0; i < 6; i++) {
      if (i == 1) continue;                      // الشروق ليست صلاة
      String k = Defaults.PRAYER_KEYS[i];
      // On Jumuah days the dhuhr slot takes its duration from duration.jumuah.
      dp.durationMin[i] = J.i(cfg, "duration." + (i == 2 && jumuahDay ? "jumuah" : k), 10);
      // Both the global switch and the per-prayer switch must hold.
      dp.iqamaEnabled[i] = ien && J.b(cfg, "iqama." + k + ".enabled", true);
      // Durations and switches are set even when the adhan is missing, but no iqama is.
      if (dp.adhan[i] == 0) continue;            // لا إقامة بلا وقت أذان
      if (i == 2 && jumuahDay) {
        // الإقامة الجمعة = بداية الأذان + مدة الخطبة
        dp.iqama[i] = dp.adhan[i] + J.i(cfg, "jumuah.khutbahMinutes", 30) * TimeUtil.MIN;
        // Jumuah iqama is forced on whatever the switches say; an adhan at 12:00 with a 30-minute
        // khutbah gives 12:30.
        dp.iqamaEnabled[i] = true;
      } else if ("fixed".equals(J.str(cfg, "iqama." + k + ".mode", "after"))) {
        int hm = TimeUtil.parseHm(J.str(cfg, "iqama." + k + ".fixed", ""));
        // A blank or bad fixed time gives t = 0, so the fallback below applies.
        long t = hm >= 0 ? TimeUtil.localToUtc(epochDay, hm, tz) : 0;
        // قيد «الإقامة بعد الأذان»: الوقت الثابت يعمل فقط إذا جاء بعد الأذان
        dp.iqama[i] = t > dp.adhan[i] ? t
            : dp.adhan[i] + J.i(cfg, "iqama." + k + ".minutes", 15) * TimeUtil.MIN;
      } else {
        // The code's fallback of 15 applies only when the key is absent; the default config sets
        // its own minutes.
        dp.iqama[i] = dp.adhan[i] + J.i(cfg, "iqama." + k + ".minutes", 15) * TimeUtil.MIN;
      }
    }

    // الثلث الأخير: بين مغرب اليوم وفجر اليوم التالي
    long[] nextRaw = raw(epochDay + 1, cfg, hijriFor(epochDay + 1, cfg));
    // The night runs from maghrib to the next fajr, and the last third starts two thirds in: 18:00
    // to 05:00 is 11 h, giving 01:20.
    if (dp.adhan[4] > 0 && nextRaw[0] > dp.adhan[4])
      dp.lastThird = dp.adhan[4] + (nextRaw[0] - dp.adhan[4]) * 2 / 3;

    // ميزات رمضان (الليلة التالية للغروب تلحق بيوم رمضان التالي)
    int[] nh = hijriFor(epochDay + 1, cfg);
    // The night after sunset takes the next Hijri date, so it is true on the eve of 1 Ramadan and
    // false after the last fast.
    dp.ramadanNight = nh[1] == 9;
    dp.lastTenNight = nh[1] == 9 && nh[2] >= 21;   // الليلة الحادية والعشرون فأكثر
    // Imsak is set only on a Ramadan day with a known fajr, and negative minutes are clamped to 0.
    if (dp.ramadan && dp.adhan[0] > 0 && J.b(cfg, "ramadan.imsak.enabled", true))
      dp.imsak = dp.adhan[0] - Math.max(0, J.i(cfg, "ramadan.imsak.minutes", 10)) * TimeUtil.MIN;
    if (dp.ramadanNight && J.b(cfg, "ramadan.tarawih.enabled", true)) {
      if ("fixed".equals(J.str(cfg, "ramadan.tarawih.mode", "afterIsha"))) {
        int hm = TimeUtil.parseHm(J.str(cfg, "ramadan.tarawih.fixed", "21:00"));
        // Times from 12:00 on land on this date and earlier ones on the next: 21:00 stays today,
        // while 00:30 moves to tomorrow.
        if (hm >= 0) dp.tarawih = TimeUtil.localToUtc(hm >= 720 ? epochDay : epochDay + 1, hm, tz);
      } else {
        // The base is the end of the isha prayer (iqama 20:00 + 10 min = 20:10) when iqama is on,
        // otherwise the isha adhan.
        long base = dp.iqamaEnabled[5] && dp.iqama[5] > 0
            ? dp.iqama[5] + dp.durationMin[5] * TimeUtil.MIN : dp.adhan[5];
        if (base > 0) dp.tarawih = base
            + Math.max(0, J.i(cfg, "ramadan.tarawih.minutes", 0)) * TimeUtil.MIN;
      }
    }
    // Qiyam is off by default and starts from the night whose next Hijri day is at least
    // fromNight.
    if (dp.ramadanNight && J.b(cfg, "ramadan.qiyam.enabled", false)
        && nh[2] >= J.i(cfg, "ramadan.qiyam.fromNight", 21)) {
      int hm = TimeUtil.parseHm(J.str(cfg, "ramadan.qiyam.time", "01:30"));
      if (hm >= 0) dp.qiyam = TimeUtil.localToUtc(hm >= 720 ? epochDay : epochDay + 1, hm, tz);
    }

    // يوم العيد
    dp.eidKind = hij[1] == 10 && hij[2] == 1 ? 1 : hij[1] == 12 && hij[2] == 10 ? 2 : 0;
    // 1 Shawwal gives kind 1 and 10 Dhu al-Hijjah gives kind 2; without a sunrise no Eid time is
    // set.
    if (dp.eidKind > 0 && dp.adhan[1] > 0) {
      String ek = "eid." + (dp.eidKind == 1 ? "fitr" : "adha");
      if (J.b(cfg, ek + ".enabled", true)) {
        // pos stays 0 unless a fixed time parses, so the sunrise fallback is used.
        long pos = 0;
        if ("fixed".equals(J.str(cfg, ek + ".mode", "afterSunrise"))) {
          int hm = TimeUtil.parseHm(J.str(cfg, ek + ".fixed", ""));
          if (hm >= 0) pos = TimeUtil.localToUtc(epochDay, hm, tz);
        }
        // الأعياد تُصلّى بعد الشروق؛ الوقت الثابت قبل الشروق يُسقط إلى «بعد الشروق»
        dp.eid = pos > dp.adhan[1] ? pos : dp.adhan[1]
            + Math.max(0, J.i(cfg, ek + ".minutes", 15)) * TimeUtil.MIN;
        // The prayer lasts at least 5 minutes and the khutbah never goes below 0.
        dp.eidPrayerMin = Math.max(5, J.i(cfg, "eid.prayerMinutes", 15));
        dp.eidKhutbahMin = Math.max(0, J.i(cfg, "eid.khutbahMinutes", 25));
      }
    }

    // The window opens at sunrise and ends fm minutes later, where duha begins; with no sunrise
    // all three stay 0.
    int fm = J.i(cfg, "extras.forbiddenMinutes", 15);
    if (dp.adhan[1] > 0) {
      dp.forbiddenStart = dp.adhan[1];
      dp.forbiddenEnd = dp.adhan[1] + fm * TimeUtil.MIN;
      dp.duha = dp.forbiddenEnd;
    }
    return dp;
  }

  /** أوقات يوم واحد خام. */
  static long[] raw(long epochDay, JSONObject cfg, int[] hij) {
    int[] x = TimeUtil.civil(epochDay);
    PrayerCalculator.Params p = new PrayerCalculator.Params();
    p.method = CalcMethod.get(CalcMethod.resolve(cfg));
    // The default config stores null for both angles, which fails instanceof, so the method's own
    // angles stay.
    Object fa = J.at(cfg, "calc.fajrAngle"), ia = J.at(cfg, "calc.ishaAngle");
    if (fa instanceof Number) p.fajrAngle = ((Number) fa).doubleValue();
    if (ia instanceof Number) p.ishaAngle = ((Number) ia).doubleValue();
    p.ishaInterval = J.i(cfg, "calc.ishaInterval", -1);
    p.hanafi = "HANAFI".equals(J.str(cfg, "calc.asr", "STANDARD"));
    p.highLat = J.str(cfg, "calc.highLat", "MIDDLE");
    // Uses the Hijri date passed in, so tomorrow's times use tomorrow's month.
    p.ramadan = hij[1] == 9;
    p.applyRamadanIsha = J.b(cfg, "calc.ramadanIsha", true);
    for (int i = 0; i < 6; i++) p.userAdj[i] = J.i(cfg, "calc.offsets." + Defaults.PRAYER_KEYS[i], 0);
    p.allAdj = J.i(cfg, "calc.suburbOffset", 0);
    // The fallback coordinates match the defaults in Defaults.
    return PrayerCalculator.compute(x[0], x[1], x[2],
        J.d(cfg, "location.lat", 21.42664), J.d(cfg, "location.lon", 39.82563), p);
  }

  /** اسم الصلاة المعروض (الجمعة/عيد). */
  public String name(int prayer) {
    // A kind of 2 gives the Adha name; any other kind, including 0, gives the Fitr name.
    if (prayer == EID) return eidKind == 2 ? "صلاة عيد الأضحى" : "صلاة عيد الفطر";
    if (prayer == IMSAK) return "الإمساك";
    // Uses jumuah, not friday, so a Friday with Jumuah disabled shows dhuhr.
    return Defaults.prayerName(prayer, jumuah);
  }
  /**
   * Pseudo-indexes placed after the six prayer slots for name().
   */
  public static final int EID = 6, IMSAK = 7;
}
