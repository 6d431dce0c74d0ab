package app.norlevex.core.prayer;

import app.norlevex.core.util.J;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A prayer-time calculation method: twilight angles, Isha intervals and per-prayer
 * minute offsets.
 */
public final class CalcMethod {
    /**
     * Shared by every method that passes Z. adj is stored without copying, so writing into one
     * such method's adj changes all of them.
     */
    private static final int[] Z = new int[] {0, 0, 0, 0, 0, 0};

    /**
     * Sentinel id for "derive the method from the user's country"; resolved by
     * {@link #resolve} before calculation, never stored in {@link #ALL}.
     */
    public static final String AUTO = "AUTO";

    public final String id;
    public final String nameAr;
    /** Fajr twilight angle (degrees below the horizon). */
    public final double fajrAngle;
    /** Isha twilight angle (degrees below the horizon). */
    public final double ishaAngle;
    /** Isha as minutes after sunset when positive; 0 uses {@code ishaAngle}. */
    public final int ishaInterval;
    /** Isha interval in minutes during Ramadan, or 0 for none. */
    public final int ramadanIshaInterval;
    /** Maghrib twilight angle, or 0 to use sunset. */
    public final double maghribAngle;
    /** Inherent per-event offsets in minutes (Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha). */
    public final int[] adj;
    /** Round each event UP to the next minute; else round to nearest. */
    public final boolean roundUp;

    /** Whether this method has been checked against a reference timetable. */
    public final boolean verifiedAgainstReference;

    /**
     * adj must hold six entries indexed by PrayerCalculator's event codes. It is stored as given.
     */
    CalcMethod(String id, String nameAr, double fajrAngle, double ishaAngle,
               int ishaInterval, int ramadanIshaInterval, double maghribAngle, int[] adj,
               boolean roundUp, boolean verifiedAgainstReference) {
        this.id = id;
        this.nameAr = nameAr;
        this.fajrAngle = fajrAngle;
        this.ishaAngle = ishaAngle;
        this.ishaInterval = ishaInterval;
        this.ramadanIshaInterval = ramadanIshaInterval;
        this.maghribAngle = maghribAngle;
        this.adj = adj;
        this.roundUp = roundUp;
        this.verifiedAgainstReference = verifiedAgainstReference;
    }

    /** Registry of all methods by id, in declaration order. */
    public static final Map<String, CalcMethod> ALL = new LinkedHashMap<>();
    /**
     * A repeated id replaces the earlier method but keeps the earlier position in iteration order.
     */
    private static void add(CalcMethod m) { ALL.put(m.id, m); }

    static {
        // The Isha angle 0 is unused: Isha falls 90 minutes after sunset, or 120 during Ramadan.
        add(new CalcMethod("UMM_AL_QURA", "أم القرى (السعودية)",
                18.5, 0, 90, 120, 0, Z, false, true));
        // Dhuhr moves one minute later; the other events keep their computed time.
        add(new CalcMethod("MWL", "رابطة العالم الإسلامي", 18, 17, 0, 0, 0, new int[] {0,0,1,0,0,0}, false, true));
        add(new CalcMethod("EGYPTIAN", "الهيئة المصرية العامة للمساحة", 19.5, 17.5, 0, 0, 0, new int[] {0,0,1,0,0,0}, false, true));
        add(new CalcMethod("KARACHI", "جامعة العلوم الإسلامية بكراتشي", 18, 18, 0, 0, 0, new int[] {0,0,1,0,0,0}, false, true));
        add(new CalcMethod("NORTH_AMERICA", "أمريكا الشمالية (ISNA)", 15, 15, 0, 0, 0, new int[] {0,0,1,0,0,0}, false, true));
        // Sunrise moves 3 minutes earlier; Dhuhr, Asr and Maghrib move 3 minutes later.
        add(new CalcMethod("DUBAI", "دبي", 18.2, 18.2, 0, 0, 0, new int[] {0,-3,3,3,3,0}, false, true));
        add(new CalcMethod("QATAR", "قطر", 18, 0, 90, 0, 0, Z, false, true));
        add(new CalcMethod("KUWAIT", "الكويت", 18, 17.5, 0, 0, 0, Z, false, true));
        // The only method here that rounds up instead of to the nearest minute.
        add(new CalcMethod("SINGAPORE", "سنغافورة", 20, 18, 0, 0, 0, new int[] {0,0,1,0,0,0}, true, true));
        add(new CalcMethod("TURKEY", "تركيا (ديانت)", 18, 17, 0, 0, 0, new int[] {0,-7,5,4,7,0}, false, true));
        // Maghrib comes when the sun is 4.5° below the horizon, not at sunset.
        add(new CalcMethod("TEHRAN", "طهران", 17.7, 14, 0, 0, 4.5, Z, false, true));
        add(new CalcMethod("JAKIM", "ماليزيا (JAKIM)", 20, 18, 0, 0, 0, Z, false, false));
        add(new CalcMethod("FRANCE", "فرنسا (12°)", 12, 12, 0, 0, 0, Z, false, false));
        add(new CalcMethod("RUSSIA", "روسيا", 16, 15, 0, 0, 0, Z, false, false));
        add(new CalcMethod("ALGERIA", "الجزائر", 18, 17, 0, 0, 0, Z, false, false));
        add(new CalcMethod("TUNISIA", "تونس", 18, 18, 0, 0, 0, Z, false, false));
        add(new CalcMethod("MOROCCO", "المغرب", 19, 17, 0, 0, 0, Z, false, false));
        add(new CalcMethod("JORDAN", "الأردن", 18, 18, 0, 0, 0, new int[] {0,0,0,0,5,0}, false, false));
        add(new CalcMethod("GULF", "منطقة الخليج (19.5° / 90د)", 19.5, 0, 90, 0, 0, Z, false, false));
        add(new CalcMethod("SYRIA", "سوريا (التقويم الهاشمي — الروزنامة)", 18, 17, 0, 0, 0, new int[] {0,0,1,1,2,0}, false, false));
        add(new CalcMethod("JAFARI", "جعفري (معهد ليفا — قم)", 16, 14, 0, 0, 4, Z, false, false));
        // user-defined method; the user supplies the angles
        add(new CalcMethod("CUSTOM", "مخصص (زوايا يدوية)", 18, 17, 0, 0, 0, Z, false, false));
    }

    public static CalcMethod get(String id) {
        CalcMethod m = ALL.get(id);
        // Any unknown id, AUTO or null included, falls back to Umm Al-Qura, so callers always get
        // a method.
        return m != null ? m : ALL.get("UMM_AL_QURA");
    }

    /**
     * The method id these settings calculate with: a set {@code calc.method} wins;
     * {@code AUTO} derives from the country code and falls back to Umm Al-Qura.
     * {@link #get} then resolves it.
     */
    public static String resolve(JSONObject s) {
        String m = J.str(s, "calc.method", AUTO);
        // A non-AUTO value is returned as it is, even when no method has that id. get later maps
        // such an id to Umm Al-Qura.
        if (!AUTO.equals(m)) return m;
        String cc = J.str(s, "location.cc", "");
        // An empty country code means Umm Al-Qura, while a null code passed straight to forCountry
        // means MWL.
        return cc.length() == 0 ? "UMM_AL_QURA" : forCountry(cc);
    }

    /**
     * Which method a country defaults to. An entry in {@code OfficialMethods} wins;
     * the remaining entries are regional conventions. {@code null} → MWL.
     */
    public static String forCountry(String cc) {
        if (cc == null) return "MWL";
        // The official per-country entry wins over the list below.
        OfficialMethods.Entry off = OfficialMethods.get(cc);
        if (off != null) return off.method;
        // Western Sahara follows Morocco.
        if ("EH".equalsIgnoreCase(cc)) return "MOROCCO";
        // Matching is case-sensitive: only upper-case codes hit a case. Any other code, and any
        // unknown code, yields MWL. EH alone is matched ignoring case, above.
        switch (cc) {
            case "SA": case "YE":                   return "UMM_AL_QURA";
            case "AE":                              return "DUBAI";
            case "QA":                              return "QATAR";
            case "KW":                              return "KUWAIT";
            case "BH": case "OM":                   return "GULF";
            case "EG": case "SD": case "LY": case "SY":
            case "LB": case "IQ": case "PS":        return "EGYPTIAN";
            case "JO":                              return "JORDAN";
            case "PK": case "IN": case "BD": case "AF": return "KARACHI";
            case "US": case "CA":                   return "NORTH_AMERICA";
            case "SG": case "BN": case "ID":        return "SINGAPORE";
            case "MY":                              return "JAKIM";
            case "TR":                              return "TURKEY";
            case "IR":                              return "TEHRAN";
            case "FR":                              return "FRANCE";
            case "RU":                              return "RUSSIA";
            case "DZ":                              return "ALGERIA";
            case "TN":                              return "TUNISIA";
            case "MA":                              return "MOROCCO";
            default:                                return "MWL";
        }
    }

}
