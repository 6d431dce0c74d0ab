/*
 * Holds a fixed table of country codes, each mapped to a calculation method identifier and the
 * name of the issuing authority. The static block fills the table once. get() looks up one code,
 * and json() exposes the whole table for the panel in the order the entries were added.
 */
package app.norlevex.core.prayer;

import app.norlevex.core.util.J;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * الدول التي تنشر جهة رسمية فيها طريقة الحساب التي يتبعها التطبيق:
 * رمز الدولة، ومعرّف الطريقة في {@link CalcMethod}، واسم الجهة.
 */
public final class OfficialMethods {

    private OfficialMethods() {}

    /**
     * One table row, with final fields set only by the constructor in this class.
     */
    public static final class Entry {
        public final String cc, method, authority;
        Entry(String cc, String method, String authority) {
            this.cc = cc; this.method = method; this.authority = authority;
        }
    }

    /**
     * LinkedHashMap keeps the order of the add() calls, so json() lists countries in that order.
     * The map is written only during class initialization.
     */
    private static final Map<String, Entry> BY_CC = new LinkedHashMap<>();

    /**
     * A repeated country code would replace the earlier entry but keep that entry's original
     * position.
     */
    private static void add(String cc, String method, String authority) {
        BY_CC.put(cc, new Entry(cc, method, authority));
    }

    static {
        // Keys are upper-case two-letter codes, the form get() expects.
        add("SA", "UMM_AL_QURA", "تقويم أم القرى — مدينة الملك عبدالعزيز للعلوم والتقنية");
        add("AE", "DUBAI", "الهيئة العامة للشؤون الإسلامية والأوقاف");
        add("QA", "QATAR", "وزارة الأوقاف والشؤون الإسلامية — قطر");
        add("KW", "KUWAIT", "وزارة الأوقاف والشؤون الإسلامية — الكويت");
        add("EG", "EGYPTIAN", "الهيئة المصرية العامة للمساحة");
        add("JO", "JORDAN", "وزارة الأوقاف والشؤون والمقدسات الإسلامية — الأردن");
        add("TR", "TURKEY", "رئاسة الشؤون الدينية التركية (ديانت)");
        add("IR", "TEHRAN", "معهد الجيوفيزياء بجامعة طهران");
        add("SG", "SINGAPORE", "المجلس الإسلامي السنغافوري (MUIS)");
        add("MY", "JAKIM", "إدارة التنمية الإسلامية الماليزية (JAKIM)");
        add("DZ", "ALGERIA", "وزارة الشؤون الدينية والأوقاف — الجزائر");
        add("TN", "TUNISIA", "وزارة الشؤون الدينية — تونس");
        add("MA", "MOROCCO", "وزارة الأوقاف والشؤون الإسلامية — المغرب");
    }

    /** The official entry of a country code (upper-case ISO), or null. */
    public static Entry get(String cc) {
        // Matching is case-sensitive, so "sa" finds nothing; a null code returns null before the
        // map is consulted.
        return cc == null ? null : BY_CC.get(cc);
    }

    /** {cc: {method, authority}} for the panel. */
    public static JSONObject json() {
        JSONObject out = new JSONObject();
        // Each country becomes a key holding its method and authority; for example, "SA" maps to
        // method UMM_AL_QURA.
        for (Entry e : BY_CC.values()) J.put(out, e.cc, J.obj("method", e.method, "authority", e.authority));
        return out;
    }
}
