/*
 * Offers static helpers for building, deep-merging, reading and editing org.json objects by
 * dot-separated paths such as "a.b.c". at() resolves a path, and the typed readers turn its result
 * into a value or a caller fallback. set() and ensure() create missing intermediate objects, while
 * remove() creates nothing. Merge and the path writers change the object passed in rather than a
 * copy.
 */
package app.norlevex.core.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * مُساعِد JSON فوق {@link JSONObject}. يستخدم مسارات بنقطة مثل {@code "a.b.c"}.
 * المُحَوِّلات تُعدِّل المُدخَل نفسه.
 */
public final class J {

    private J() {}

    // ── إنشاء/استنساخ ──

    public static JSONObject parse(String json) {
        // Parse failures are rethrown as IllegalArgumentException carrying the parser message.
        try { return new JSONObject(json); }
        catch (JSONException e) { throw new IllegalArgumentException("JSON غير صالح: " + e.getMessage()); }
    }

    public static JSONArray parseArr(String json) {
        try { return new JSONArray(json); }
        catch (JSONException e) { throw new IllegalArgumentException("JSON غير صالح: " + e.getMessage()); }
    }

    /** نسخ عميق (تسلسل) — يعيد null إن كان المُدخَل null. */
    public static JSONObject copy(JSONObject o) {
        if (o == null) return null;
        // The copy round-trips through text, so its nested objects and arrays are separate from
        // the input's.
        return parse(o.toString());
    }

    /** كائن من أزواج (مفتاح، قيمة)؛ يُتجاهَل مفتاح أخير بلا قيمة. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        // The loop condition drops a trailing key that has no value, so obj("a",1,"b") gives
        // {"a":1}. Each key is cast to String.
        for (int i = 0; i + 1 < keyValues.length; i += 2) put(o, (String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    public static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object it : items) a.put(it);
        return a;
    }

    /** put غير فاحص؛ تُخزَّن null كـ {@code JSONObject.NULL}. */
    public static void put(JSONObject o, String key, Object value) {
        // Storing JSONObject.NULL keeps the key present, but at() later reads it as absent.
        try { o.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    // ── مفاتيح & دمج ──

    public static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o == null) return out;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /** دمج عميق: مفاتيح {@code rhs} تطغى على {@code base}؛ الكائنات تُدمَج تعاودياً. */
    public static JSONObject merge(JSONObject base, JSONObject rhs) {
        // Merge mutates and returns base, which must be non-null whenever rhs is non-null.
        if (rhs == null) return base;
        for (String k : keys(rhs)) {
            Object v = rhs.opt(k);
            Object cur = base.opt(k);
            if (v instanceof JSONObject && cur instanceof JSONObject) {
                // When both sides hold objects, the merge recurses in place, so keys only in base
                // survive. For example, {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives
                // {"a":{"x":1,"y":3}}.
                merge((JSONObject) cur, (JSONObject) v);
            } else if (v instanceof JSONObject) {
                // A new object from rhs is copied so that later edits to base do not reach rhs.
                // Arrays and other values are put as they are.
                put(base, k, copy((JSONObject) v));
            } else {
                put(base, k, v);
            }
        }
        return base;
    }

    // ── الوصول (مسار بنقطة) ──

    public static Object at(JSONObject o, String path) {
        Object cur = o;
        int start = 0;
        // The path is walked one segment at a time. A missing key, a JSON null, or a non-object
        // midway all yield null. For example, "a.b.c" on {"a":{"b":5}} returns null because 5 is
        // not an object. A null o also returns null.
        while (cur != null) {
            int dot = path.indexOf('.', start);
            String part = dot < 0 ? path.substring(start) : path.substring(start, dot);
            if (!(cur instanceof JSONObject)) return null;
            Object v = ((JSONObject) cur).opt(part);
            cur = (v == null || v == JSONObject.NULL) ? null : v;
            if (dot < 0) break;
            start = dot + 1;
        }
        return cur;
    }

    public static JSONArray arrAt(JSONObject o, String path) {
        Object v = at(o, path);
        return (v instanceof JSONArray) ? (JSONArray) v : null;
    }

    public static JSONObject objAt(JSONObject o, String path) {
        Object v = at(o, path);
        return (v instanceof JSONObject) ? (JSONObject) v : null;
    }

    /** يضمن وجود مسار كائنات متداخلة (يُنشئ الناقصة) ويُعيد العقدة الأخيرة. */
    public static JSONObject ensure(JSONObject o, String path) {
        JSONObject cur = o;
        // Any non-object value found along the path is overwritten with a new empty object.
        for (String part : path.split("\\.")) {
            Object v = cur.opt(part);
            if (!(v instanceof JSONObject)) {
                v = new JSONObject();
                put(cur, part, v);
            }
            cur = (JSONObject) v;
        }
        return cur;
    }

    /** يضبط حقلاً عبر مسار (يُنشئ المسار الوسيط). */
    public static void set(JSONObject o, String path, Object value) {
        int dot = path.lastIndexOf('.');
        JSONObject parent = o;
        // A path without a dot writes straight into o.
        if (dot >= 0) parent = ensure(o, path.substring(0, dot));
        String leaf = dot >= 0 ? path.substring(dot + 1) : path;
        put(parent, leaf, value);
    }

    /** يحذف حقلاً عبر مسار (آمن؛ لا شيء لو مفقود). */
    public static void remove(JSONObject o, String path) {
        int dot = path.lastIndexOf('.');
        JSONObject parent = o;
        // Nothing is created here. A missing parent returns without change.
        if (dot >= 0) parent = objAt(o, path.substring(0, dot));
        if (parent == null) return;
        parent.remove(dot >= 0 ? path.substring(dot + 1) : path);
    }

    // ── قراءة بنوع (فالباك) ──

    public static String str(JSONObject o, String path, String fb) {
        Object v = at(o, path);
        // Any non-null value is turned to text, including numbers and nested objects.
        return v == null ? fb : String.valueOf(v);
    }

    public static int i(JSONObject o, String path, int fb) {
        Object v = at(o, path);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            // Numeric strings are rounded, so "2.5" gives 3, while Number values are truncated by
            // intValue, so 2.9 gives 2.
            try { return (int) Math.round(Double.parseDouble((String) v)); } catch (Exception ignored) {}
        }
        return fb;
    }

    public static double d(JSONObject o, String path, double fb) {
        Object v = at(o, path);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try { return Double.parseDouble((String) v); } catch (Exception ignored) {}
        }
        return fb;
    }

    public static boolean b(JSONObject o, String path, boolean fb) {
        Object v = at(o, path);
        if (v instanceof Boolean) return (Boolean) v;
        // Among strings, only "true" and "1" count as true. Any other string yields false rather
        // than the fallback.
        if (v instanceof String) return "true".equals(v) || "1".equals(v);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return fb;
    }

    /** نص لحقل (مسار بسيط) أو فالباك فارغ. */
    public static String s(JSONObject o, String key) {
        // s reads a single key with no path splitting, and a null object gives "".
        return o == null ? "" : o.optString(key, "");
    }
}
