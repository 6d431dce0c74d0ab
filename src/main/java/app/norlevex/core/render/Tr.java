/*
 * Tr turns Arabic interface strings into English by exact lookup in one static table, filled once
 * when the class loads, and spells Hijri and Gregorian dates with English month names. The lookup
 * methods take an `en` flag, and when it is false or the text is null they return the input
 * unchanged. label translates only the part before a " — " separator, and f translates a format
 * pattern before filling in its arguments. A string with no entry passes through as it is.
 */
package app.norlevex.core.render;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * طبقة الترجمة/التنسيق — مصدر الأسماء الإنجليزية وتهجئة التواريخ.
 */
public final class Tr {

    /**
     * Keys must match the Arabic text exactly, diacritics included, or the lookup misses; the map
     * is written only during static initialization.
     */
    private static final Map<String, String> EN = new HashMap<>();

    /**
     * Adding a key a second time replaces its earlier English value. Distinct Arabic spellings,
     * such as the two forbidden-time countdown phrases, are separate keys that can share one
     * translation.
     */
    private static void add(String ar, String en) { EN.put(ar, en); }

    static {
        // أسماء الصلوات
        add("الفجر", "Fajr");
        add("الشروق", "Sunrise");
        add("الظهر", "Dhuhr");
        add("العصر", "Asr");
        add("المغرب", "Maghrib");
        add("العشاء", "Isha");
        add("الجمعة", "Jumuah");
        // صلوات إضافية
        add("الإمساك", "Imsak"); add("التراويح", "Taraweeh"); add("القيام", "Qiyam");
        add("صلاة العيد", "Eid prayer"); add("صلاة عيد الفطر", "Eid al-Fitr prayer"); add("صلاة عيد الأضحى", "Eid al-Adha prayer");
        add("الثلث الأخير", "Last third");
        // وقت النهي
        add("وقت النهي", "Forbidden time"); add("باقي على انتهاء وقت النهي", "Forbidden time ends in"); add("متبقٍ على انتهاء وقت النهي", "Forbidden time ends in"); add("لانتهاء النهي", "until it ends"); add("ينتهي الساعة %s", "Ends at %s");
        // عدّ المواقيت
        add("الصلاة القادمة", "Next prayer"); add("إقامة صلاة", "Iqama of"); add("باقي على الصلاة", "Time left"); add("باقي على الإقامة", "Until iqama");
        add("الإفطار", "Iftar"); add("باقي على الإفطار", "Until iftar"); add("باقي على الإمساك", "Until imsak"); add("باقي على صلاة العيد", "Until Eid prayer");
        add("للأذان", "to adhan"); add("للإقامة", "to iqama"); add("للإمساك", "to imsak"); add("للصلاة", "to prayer"); add("للإفطار", "to iftar");
        add("متبقٍ على أذان %s", "Time to %s adhan");
        add("متبقٍ على إقامة صلاة %s", "Time to %s iqama");
        add("متبقٍ على الإمساك", "Time to imsak"); add("متبقٍ على الإفطار", "Time to iftar");
        add("متبقٍ على %s", "Time to %s");
        add("موعد أذان %s", "%s adhan at");
        add("موعد الأذان", "Adhan at");
        add("الأذان", "Adhan"); add("الإقامة", "Iqama"); add("الصلاة", "Prayer"); add("الإقامة بعد", "Iqama after");
        // The English keeps the same single %s so f can fill it in: f(true, "الإقامة %s د", 10)
        // yields "Iqama +10 min".
        add("الإقامة %s", "Iqama %s"); add("الإقامة %s د", "Iqama +%s min");
        // أنماط شريطي العدّ والوضع / مناسبات
        add("إلى %s", "to %s");
        add("أذان صلاة %s", "Adhan — %s");
        add("حان موعد أذان", "It is time for the adhan of");
        add("باقي على أذان %s", "Time left until the %s adhan");
        add("صلاة %s", "%s prayer");
        add("أقيمت الصلاة", "Iqama — prayer has started"); add("الصلاة قائمة", "Prayer in progress"); add("حان وقت صلاة العيد", "Eid prayer is starting");
        add("خطبة الجمعة", "Jumuah khutbah"); add("خطبة العيد", "Eid khutbah");
        add("يرجى الإنصات للخطبة", "Please listen to the khutbah");
        add("نرجو إغلاق الجوال أو وضعه على الصامت", "Please switch off your phone or set it to silent");
        add("اقتربت الإقامة — فضلاً ضع الجوال على الصامت", "Iqama soon — please set your phone to silent");
        add("صامت", "Silent");
        add("معاينة — لم تُحفظ بعد", "Preview — not saved");
        // The full and the one-letter Arabic AM/PM forms both map to the same English
        // abbreviation.
        add("صباحًا", "AM"); add("مساءً", "PM"); add("ص", "AM"); add("م", "PM");
        add("أذكار بعد الصلاة", "After-prayer adhkar");
        add("أذكار الصباح", "Morning adhkar");
        add("أذكار المساء", "Evening adhkar");
        add("بين الأذان والإقامة", "Between adhan and iqama");
        add("أذكار وأدعية عامة", "Adhkar & supplications");
        add("آية ومعنى", "Verse & meaning");
        add("اعرف نبيك ﷺ", "Know your Prophet ﷺ");
        add("تنبيهات في الصلاة", "Prayer reminders");
        add("فتاوى رمضانية", "Ramadan rulings");
        add("أخطاء في رمضان", "Ramadan reminders");
        add("نص الأذان", "The adhan");
        add("الدعاء بعد الأذان", "Supplication after adhan");
        add("تنبيه", "Notice");
        add("إعلان", "Announcement");
        add("درس", "Lesson");
        add("محاضرة", "Lecture");
        add("يوم الجمعة وليلتها", "Friday");
        add("الساعة الأخيرة من الجمعة", "Last hour of Friday");
        add("صيام الاثنين والخميس", "Monday & Thursday fasting");
        add("صيام الأيام البيض", "The white days");
        add("شهر الله المحرم ويوم عاشوراء", "Muharram & Ashura");
        add("العشر الأوائل من ذي الحجة", "First ten days of Dhu al-Hijjah");
        add("يوم عرفة", "Day of Arafah");
        add("عيد الأضحى", "Eid al-Adha");
        add("أيام التشريق", "Days of Tashreeq");
        add("رمضان: العشر الأوائل", "Ramadan: first ten nights");
        add("رمضان: العشر الأواسط", "Ramadan: middle ten nights");
        add("رمضان: العشر الأواخر", "Ramadan: last ten nights");
        add("زكاة الفطر", "Zakat al-Fitr");
        add("عيد الفطر", "Eid al-Fitr");
        add("صيام الست من شوال", "Six days of Shawwal");
        add("صلاة الضحى", "Duha prayer");
    }

    /** أيام الأسبوع (الأحد أولاً) */
    public static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    /**
     * Indexed by month minus one, so a month outside 1..12 throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] HIJRI_MONTHS = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah"};
    public static final String[] GREG_MONTHS = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /**
     * All members are static, so instances are never needed.
     */
    private Tr() {}

    /** تاريخ هجري [عام، شهر، يوم] → «17 Ramadan 1447 AH» */
    public static String hijri(int[] h) {
        // The array is ordered year, month, day, but the output puts the day first; month 9
        // selects index 8. No language flag applies, so the result is always English.
        int m = h[1];
        return h[2] + " " + HIJRI_MONTHS[m - 1] + " " + h[0] + " AH";
    }

    /** تاريخ ميلادي [عام، شهر، يوم] → «17 March 2026» */
    public static String greg(int[] g) {
        // This uses the same [year, month, day] layout; month 3 gives index 2, "March".
        return g[2] + " " + GREG_MONTHS[g[1] - 1] + " " + g[0];
    }

    /** يترجم «العنوان — اسم الصلاة» لو الأمر إنجليزي (الجزء الأول فقط يُترجم) */
    public static String label(boolean en, String s) {
        if (!en || s == null) return s;
        // «مناسبة: <اسم>» → «Occasion: <الاسم مترجماً>»
        if (s.startsWith("مناسبة: ")) return "Occasion: " + t(true, s.substring(8));
        int i = s.indexOf(" — ");
        // When i is -1 (no separator) or 0 (the separator starts the string), the whole string is
        // looked up.
        if (i <= 0) return t(en, s);
        // Only the title is translated, and the separator and the rest are kept verbatim, so
        // "الفجر — 5:00" becomes "Fajr — 5:00".
        return t(en, s.substring(0, i)) + s.substring(i);
    }

    /** يترجم سلسلة كاملة تطابق مدخلاً بالعربية، وإلا يعيدها كما هي */
    public static String t(boolean en, String s) {
        if (!en || s == null) return s;
        String t = EN.get(s);
        // On a miss the original Arabic is returned rather than null, so callers always get text
        // to show.
        return t != null ? t : s;
    }

    /**
     * دالة التنسيق: تترجم الصيغة (العربية) ثم تعوّض وسائطها.
     */
    public static String f(boolean en, String fmt, Object... args) {
        // Locale.US keeps the formatted digits ASCII. If the pattern has no entry, the Arabic
        // pattern itself is formatted. A pattern with more %s than supplied arguments makes
        // String.format throw.
        return String.format(Locale.US, t(en, fmt), args);
    }

    /** هل عندها ترجمة في الجدول؟ */
    static boolean has(String ar) {
        // This checks the table only and ignores any language flag.
        return EN.containsKey(ar);
    }
}
