/*
 * Resolves a requested family, weight and italic flag into one concrete font file, snapping to the
 * catalog. The constructor picks the family, snaps the weight to the nearest shipped face, then
 * chooses the file: a real italic face, BoldItalic, or the upright face with a synthetic-skew
 * flag. Equality and hashing use only the resolved file plus that flag. The static helpers turn
 * the same catalog into JSON and file lists.
 */
package app.norlevex.core.render;

import app.norlevex.core.util.J;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The font catalog: six families and the faces each one ships.
 * Italic rules: a real italic face for the weight when the family ships one,
 * otherwise BoldItalic for weights other than Regular and Bold when available,
 * otherwise the upright face with a synthetic skew.
 */
public final class FontSpec {

    /**
     * Each face name maps to a file named family-face.ttf. Insertion order fixes the order of
     * `catalogJson` and `allFiles`.
     */
    public static final Map<String, String[]> CATALOG = new LinkedHashMap<>();
    public static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        CATALOG.put("Cairo", new String[]{"Regular", "Bold", "Black", "Italic", "BoldItalic"});
        CATALOG.put("Almarai", new String[]{"Regular", "Bold", "ExtraBold"});
        CATALOG.put("Tajawal", new String[]{"Regular", "Bold", "ExtraBold"});
        CATALOG.put("ReadexPro", new String[]{"Regular", "Bold"});
        CATALOG.put("Amiri", new String[]{"Regular", "Bold", "Italic", "BoldItalic"});
        CATALOG.put("Arimo", new String[]{"Regular", "Bold", "Italic", "BoldItalic"});
        LABELS.put("Cairo", "Cairo");
        LABELS.put("Almarai", "Almarai");
        LABELS.put("Tajawal", "Tajawal");
        LABELS.put("ReadexPro", "Readex Pro");
        LABELS.put("Amiri", "Amiri");
        LABELS.put("Arimo", "Arial (بديل متوافق القياس: Arimo — للأرقام والحروف اللاتينية)");
    }
    private static boolean has(String fam, String face) {
        String[] faces = CATALOG.get(fam);
        // An unknown family has no faces.
        if (faces == null) return false;
        for (String f : faces) if (f.equals(face)) return true;
        return false;
    }

    /** ORDER is the heaviness line used when a request must snap onto the nearest file. */
    private static final String[] ORDER = {"Regular", "Bold", "ExtraBold", "Black"};

    public final String family, weight, file;
    public final boolean italic, syntheticItalic;
    private final String key;

    /** Requests snap to the nearest available weight: Amiri asked for Black draws Bold. */
    public FontSpec(String family, String weight, boolean italic) {
        // An unknown family becomes Cairo, and a null weight becomes Bold.
        String fam = CATALOG.containsKey(family) ? family : "Cairo";
        String w = weight != null ? weight : "Bold";
        if (!has(fam, w)) {
            // A weight not in ORDER, such as "Italic", snaps as if Bold had been asked.
            int target = 1;
            for (int i = 0; i < ORDER.length; i++) if (ORDER[i].equals(w)) target = i;
            String best = "Regular";
            int dist = 99;
            // The scan goes from light to heavy with a strict <, so ties keep the lighter weight.
            // Amiri asked for Black (index 3) gets Bold (distance 1).
            for (int i = 0; i < ORDER.length; i++)
                if (has(fam, ORDER[i]) && Math.abs(i - target) < dist) {
                    dist = Math.abs(i - target);
                    best = ORDER[i];
                }
            w = best;
        }
        this.family = fam;
        this.weight = w;
        this.italic = italic;
        // Regular maps to "Italic" and any other weight to weight+"Italic", so Bold gives
        // BoldItalic.
        String italicWeight = "Regular".equals(w) ? "Italic" : w + "Italic";
        if (italic && has(fam, italicWeight)) {
            file = fam + "-" + italicWeight + ".ttf";
            syntheticItalic = false;
        } else if (italic && "Bold".compareTo(w) != 0 && has(fam, "BoldItalic") && !"Regular".equals(w)) {
            file = fam + "-BoldItalic.ttf";
            syntheticItalic = false;
        } else {
            file = fam + "-" + w + ".ttf";
            syntheticItalic = italic;
        }
        // Specs that resolve to the same file and skew are equal, so Amiri Black and Amiri Bold
        // compare equal.
        key = file + (syntheticItalic ? "/si" : "");
    }

    public static FontSpec of(JSONObject o, FontSpec def) {
        // A null object returns def itself. Missing fields inherit from def, and the values still
        // pass through snapping.
        if (o == null) return def;
        return new FontSpec(o.optString("family", def.family),
                o.optString("weight", def.weight), o.optBoolean("italic", def.italic));
    }

    public JSONObject toJson() {
        // Writes the snapped weight, not the one requested.
        return J.obj("family", family, "weight", weight, "italic", italic);
    }

    public String key() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FontSpec && ((FontSpec) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /** Catalog descriptor: family, label, upright weights, italic and Arabic support. */
    public static JSONArray catalogJson() {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String[]> e : CATALOG.entrySet()) {
            JSONArray weights = new JSONArray();
            // The weights list holds upright faces only. realItalic is true when any italic file
            // ships, and arabic is false only for Arimo.
            for (String w : e.getValue()) if (!w.endsWith("Italic")) weights.put(w);
            out.put(J.obj("family", e.getKey(), "label", LABELS.get(e.getKey()),
                    "weights", weights,
                    "realItalic", java.util.Arrays.stream(e.getValue()).anyMatch(w -> w.endsWith("Italic")),
                    "arabic", !"Arimo".equals(e.getKey())));
        }
        return out;
    }

    /** Every catalog .ttf file name. */
    public static String[] allFiles() {
        // Lists every face, italics included, in catalog order.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : CATALOG.entrySet())
            for (String w : e.getValue()) out.add(e.getKey() + "-" + w + ".ttf");
        return out.toArray(new String[0]);
    }
}
