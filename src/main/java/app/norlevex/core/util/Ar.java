package app.norlevex.core.util;

/** نصوص عربية: أسماء الأيام والشهور، والأرقام، وعلامات التشكيل. */
public final class Ar {

    private Ar() {}

    /** Sunday = 0 … Saturday = 6, as TimeUtil.weekday numbers them. */
    public static final String[] WEEKDAYS = {
            "الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};

    /** Index month − 1: Muharram first. */
    public static final String[] HIJRI_MONTHS = {
            "محرّم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
            "رجب", "شعبان", "رمضان", "شوّال", "ذو القعدة", "ذو الحجة"};

    /** Index month − 1: January first. */
    public static final String[] GREG_MONTHS = {
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /** Arabic-Indic and Extended Arabic-Indic digits become 0–9; everything else stays. */
    public static String latinDigits(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + (c - '\u0660'));
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + (c - '\u06F0'));
            sb.append(c);
        }
        return sb.toString();
    }

    /** Harakat and Quranic annotation marks: zero-width, never letters or tatweel. */
    private static boolean mark(char c) {
        return ((c >= '\u064B' && c <= '\u065F') || c == '\u0670'
                || (c >= '\u0610' && c <= '\u061A') || (c >= '\u06D6' && c <= '\u06ED'))
                && Character.getType(c) == Character.NON_SPACING_MARK;
    }

    public static boolean hasMarks(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (mark(s.charAt(i))) return true;
        return false;
    }

    public static String stripMarks(String s) {
        if (s == null || !hasMarks(s)) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) if (!mark(s.charAt(i))) sb.append(s.charAt(i));
        return sb.toString();
    }
}
