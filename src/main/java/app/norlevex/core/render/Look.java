/*
 * Resolves a theme's colors and fonts for one day/night and orientation state from the user config
 * under themes.<theme id>. The constructor fills the color map and fonts once; c, pageBg, frame
 * and clockFace then read the resolved values.
 */
package app.norlevex.core.render;

import app.norlevex.core.util.J;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * هوية مرئية محسوبة:
 * ألوان = أساس السمة + لوحة الألوان المختارة + تعديلات الألوان من التخصيص.
 * وكذلك خطوط: تخصيص المستخدم ثم خطوط السمة.
 */
public final class Look {

    public final Theme theme;
    public final boolean night, portrait;
    public final FontSpec text, numbers, quran, textRegular, content;
    public final JSONObject custom, lay, table;
    public final String paletteId;

    private final Map<String, Integer> colors = new HashMap<String, Integer>();

    public Look(JSONObject cfg, int themeId, boolean night, boolean portrait) {
        this.theme = Themes.get(themeId);
        this.night = night;
        this.portrait = portrait;
        JSONObject cu = J.objAt(cfg, "themes." + theme.id);
        this.custom = cu != null ? cu : new JSONObject();
        JSONObject laySet = J.objAt(custom, "layouts." + (portrait ? "portrait" : "landscape"));
        // custom, lay and table fall back to empty objects, so they are never null.
        this.lay = laySet != null ? laySet : new JSONObject();
        JSONObject tableConf = custom.optJSONObject("table");
        this.table = tableConf != null ? tableConf : new JSONObject();

        /* ألوان: أساس النهار/الليل ثم لوحة الألوان (ليلاً فقط) ثم تخصيص المستخدم.
           nightBg قراءة احتياطية إن لم توجد palette صالحة. */
        colors.putAll(night ? theme.night : theme.day);
        String pid = custom.optString("palette", "");
        // The palette id falls back from palette to nightBg to the theme's first palette key; that
        // last step needs at least one palette.
        if (pid.length() == 0 || !theme.palettes.containsKey(pid))
            pid = custom.optString("nightBg", "");
        if (pid.length() == 0 || !theme.palettes.containsKey(pid))
            pid = theme.palettes.keySet().iterator().next();
        this.paletteId = pid;
        // The palette id is recorded in both modes, but its colors are applied only at night.
        if (night) colors.putAll(theme.palettes.get(pid).colors);
        JSONObject colOverrides = J.objAt(custom, "colors." + (night ? "night" : "day"));
        if (colOverrides != null)
            for (String k : J.keys(colOverrides))
                if (colors.containsKey(k))
                    colors.put(k, C.parse(colOverrides.optString(k), colors.get(k)));

        this.text = FontSpec.of(J.objAt(custom, "fonts.text"), theme.text);
        this.numbers = FontSpec.of(J.objAt(custom, "fonts.numbers"), theme.numbers);
        this.quran = FontSpec.of(J.objAt(custom, "fonts.quran"),
                new FontSpec("Amiri", "Bold", false));
        // Same family and italic as the resolved text font, forced to Regular.
        this.textRegular = new FontSpec(text.family, "Regular", text.italic);
        this.content = FontSpec.of(J.objAt(custom, "fonts.content"),
                theme.content != null ? theme.content : text);
    }

    public int c(String key) {
        Integer v = colors.get(key);
        // A key absent from the resolved map yields opaque magenta instead of failing.
        return v == null ? 0xFFFF00FF : v;
    }

    /**
     * Returns the live map, so changes made through it are seen by c().
     */
    public Map<String, Integer> colorMap() { return colors; }

    /** لون خلفية الصفحة: مزيج bg/bg2. */
    public int pageBg() { return C.mix(c("bg"), c("bg2"), 0.5f) | 0xFF000000; }

    /** إطار العنصر: إعداد المستخدم ثم أساس السمة. */
    public String frame(String elementId, JSONObject lay) {
        // A frame key in lay wins even when its value is empty; otherwise the theme's per-element
        // frame is used, else none.
        if (lay != null && lay.has("frame")) return lay.optString("frame");
        String f = theme.frames.get(elementId);
        return f != null ? f : "none";
    }

    public String clockFace() {
        String s = custom.optString("clockFace", "");
        // An empty clockFace counts as unset.
        return s.length() > 0 ? s : theme.clockFace;
    }
}
