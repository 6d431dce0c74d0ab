package app.norlevex.core.render;

import app.norlevex.core.util.J;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * مخطط ألوان + لكنة خطوط (بيانات فقط). «ليلي» (داكن) و«نهاري» (فاتح).
 */
public final class Theme {
    public final int id;
    public final String name, description, inspiredBy;
    public final Map<String, Integer> day = new HashMap<String, Integer>();
    public final Map<String, Integer> night = new HashMap<String, Integer>();
    /** لوحات مواقيت داكنة حتى في النهار */
    public boolean darkPanelsInDay;
    public boolean fill;
    /** ملفات زخارف الثيم نفسه للاتجاهين الأفقي والعمودي */
    public Node landscape, portrait;
    /** مخطط ألوان مُسمّى */
    public static final class Palette {
        public final String id, name;
        public final Map<String, Integer> colors = new HashMap<String, Integer>();
        Palette(String id, String name) { this.id = id; this.name = name; }
        /** لون معاينة الزر (خلفية المخطط، أو الأسود إن غابت) */
        public int swatch() { Integer b = colors.get("bg"); return b != null ? b : 0xFF000000; }
    }
    /** كل المخططات بالترتيب الذي أُضيفت به */
    public final LinkedHashMap<String, Palette> palettes = new LinkedHashMap<String, Palette>();
    public String pattern = "none";
    public String backdrop = "none";
    public String corner = "none";
    public String border = "none";
    /** وجه الساعة */
    public String clockFace = "classic";
    /** نمط الجدول */
    public String tableStyle = "cards";
    public final Map<String, String> frames = new HashMap<String, String>();
    /** لكنة خطوط */
    public FontSpec text = new FontSpec("Cairo", "Bold", false);
    public FontSpec numbers = new FontSpec("Cairo", "Bold", false);
    public FontSpec content;
    /** إعدادات التنسيق الافتراضية لكل مستوى، لكل اتجاه */
    public final Map<String, JSONObject> landStyle = new HashMap<String, JSONObject>();
    public final Map<String, JSONObject> portStyle = new HashMap<String, JSONObject>();

    Theme(int id, String name, String desc, String inspired) { this.id = id; this.name = name; description = desc; inspiredBy = inspired; }

    /** يملأ الخريطة من أزواج (دور، لون)؛ اللون غير المقروء يصير أرجوانياً */
    static void fill(Map<String, Integer> map, String... kv) {
        // Pairs are read two at a time, so a trailing role with no colour is ignored, and a
        // repeated role keeps the last colour given.
        for (int i = 0; i + 1 < kv.length; i += 2) map.put(kv[i], C.parse(kv[i + 1], 0xFFFF00FF));
    }
    /** الأدوار اللونية */
    public static final String[] ROLES = {"bg", "bg2", "pattern", "orn", "orn2", "text", "muted", "accent", "num", "clock", "panel", "panelText", "hdrBg", "hdrText", "rowBg", "rowAlt", "rowText", "rowNum", "actBg", "actText", "face", "hands", "sec", "faceNum", "cd", "ring", "tickBg", "tickText", "ovBg", "ovText", "ovAccent", "mark"};
    public static final Map<String,String> ROLE_NAMES = new HashMap<String,String>();
    static {
        String[] n = {"الخلفية","الخلفية (تدرج)","نقش الخلفية","الزخرفة الرئيسية","الزخرفة الثانوية","النص الرئيسي","النص الثانوي","العناوين","أرقام المواقيت","أرقام الساعة","خلفية البطاقات","نص البطاقات","خلفية رأس الجدول","نص رأس الجدول","خلفية الصفوف","خلفية الصفوف البديلة","أسماء الصلوات","أوقات الصلوات","خلفية الصلاة النشطة","نص الصلاة النشطة","وجه الساعة الدائرية","عقارب الساعة","عقرب الثواني","أرقام وجه الساعة","أرقام العداد","حلقة العد التنازلي","خلفية الشريط النصي","نص الشريط النصي","خلفية شاشات التنبيه","نص شاشات التنبيه","عناوين شاشات التنبيه","لون التشكيل"};
        // The two arrays are matched by index, so a new role needs its display name at the same
        // position in n. If n is shorter, this static block throws and the class fails to load.
        for (int i = 0; i < ROLES.length; i++) ROLE_NAMES.put(ROLES[i], n[i]);
    }

    /**
     * طبقة افتراضية لمستوى في اتجاه واحد؛ الوسائط أزواج (مفتاح، قيمة) تُضاف إلى تنسيقه.
     */
    void style(boolean portrait, String id, Object... kv) {
        Map<String, JSONObject> map = portrait ? portStyle : landStyle;
        JSONObject o = map.get(id);
        if (o == null) { o = new JSONObject(); map.put(id, o); }
        // Keys must be Strings or the cast throws. A trailing key with no value is dropped.
        // Repeated calls for the same level and orientation merge into one object, and later
        // values overwrite earlier ones.
        for (int i = 0; i + 1 < kv.length; i += 2) J.put(o, (String) kv[i], kv[i + 1]);
    }
    /** طبقة تأخذ الشكلين */
    void both(String id, Object... kv) { style(false, id, kv); style(true, id, kv); }
    /** التنسيق الافتراضي لهذا المستوى في الاتجاه المطلوب (أو null = لا افتراضي) */
    public JSONObject defaultStyle(boolean portrait, String id) {
        // This returns the stored object itself, so a caller that edits it changes this theme's
        // default.
        return (portrait ? portStyle : landStyle).get(id);
    }

    /**
     * Reusing an id replaces the earlier palette, but LinkedHashMap keeps that id at its first
     * insertion position.
     */
    Palette palette(String id, String name, String... kv) { Palette p = new Palette(id, name); fill(p.colors, kv); palettes.put(id, p); return p; }
}
