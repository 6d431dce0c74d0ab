/*
 * Merges three sources of content items into one effective list: builtin rows, cloud rows, and a
 * user-state object holding additions, per-id edits, deletions and review flags. Builtin and cloud
 * rows are bases that the user can override by id through "edited" and "reviewed", or hide through
 * "deleted", and user-added rows are appended after them. all() builds the merged list lazily and
 * caches it in effective. Every mutating method clears that cache and increments version. Every
 * public method synchronizes on the instance, and the private helpers are called only from those
 * methods.
 */
package app.norlevex.core.model;

import app.norlevex.core.util.J;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مكتبة المحتوى: مدمج + سحابي مُدار
 * + إضافات المستخدم مع تعديلاتها وحذفها (مع استعادة للمدمج).
 */
public final class ContentLibrary {

    /**
     * Insertion-ordered, so iterating yields type keys in the order they are put below.
     */
    public static final Map<String, String> TYPES = new LinkedHashMap<String, String>();
    /**
     * upsert rejects any item whose cat is not a key of this map.
     */
    public static final Map<String, String> CATEGORIES = new LinkedHashMap<String, String>();

    static {
        CATEGORIES.put("after_prayer", "أذكار بعد الصلاة");
        CATEGORIES.put("morning", "أذكار الصباح");
        CATEGORIES.put("evening", "أذكار المساء");
        CATEGORIES.put("between", "بين الأذان والإقامة");
        CATEGORIES.put("general", "أذكار وأدعية عامة");
        CATEGORIES.put("hadith_salah", "أحاديث في فضل الصلاة والطهارة والقرآن");
        CATEGORIES.put("hadith_dhikr", "أحاديث في الذكر والدعاء والاستغفار");
        CATEGORIES.put("know_prophet", "اعرف نبيك ﷺ");
        CATEGORIES.put("prayer_mistakes", "تنبيهات في الصلاة");
        CATEGORIES.put("ramadan_fatawa", "فتاوى رمضانية");
        CATEGORIES.put("ramadan_mistakes", "أخطاء في رمضان");
        CATEGORIES.put("adhan_text", "نص الأذان");
        CATEGORIES.put("dua_after_adhan", "الدعاء بعد الأذان");
        // Each occasion adds a key with the prefix "occ_", so an occasion key "x" becomes category
        // "occ_x".
        for (Map.Entry<String, String> o : Occasions.NAMES.entrySet())
            CATEGORIES.put("occ_" + o.getKey(), "مناسبة: " + o.getValue());
    }

    static {
        TYPES.put("quran", "قرآن كريم");
        TYPES.put("hadith", "حديث شريف");
        TYPES.put("athar", "أثر");
        TYPES.put("dhikr", "ذكر");
        TYPES.put("info", "معلومة توعوية");
        TYPES.put("tafsir", "معنى وفائدة");
        TYPES.put("fatwa", "فتوى (من جهة معتمدة)");
    }

    private final List<JSONObject> builtin = new ArrayList<JSONObject>();
    private final List<JSONObject> cloud = new ArrayList<JSONObject>();
    /**
     * Holds arrays "added" and "deleted" and objects "edited" and "reviewed" keyed by id. Later
     * methods read these without null checks, so loadUser restores any key that is missing.
     */
    private JSONObject user = J.obj("added", new JSONArray(), "edited", new JSONObject(),
            "deleted", new JSONArray(), "reviewed", new JSONObject());
    /**
     * Null means stale, and the next all() call rebuilds it.
     */
    private List<JSONObject> effective;
    /**
     * Incremented on every change, so a caller can compare it with a stored value to detect a
     * reload.
     */
    private int version;

    /** المحتوى السحابي المُدار (صفوف {@code cloud_*}). */
    public synchronized void loadCloud(JSONArray all) {
        cloud.clear();
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            // Keeps only rows whose id starts with "cloud_" and whose text is not blank.
            if (r == null || !r.optString("id").startsWith("cloud_")) continue;
            if (r.optString("text").trim().isEmpty()) continue;
            JSONObject c = J.copy(r);
            J.put(c, "builtin", true);
            J.put(c, "cloud", true);
            // A cloud row counts as reviewed unless it carries its own flag.
            if (!c.has("reviewed")) J.put(c, "reviewed", true);
            cloud.add(c);
        }
        effective = null;
        version++;
    }

    public synchronized int cloudCount() { return cloud.size(); }

    public synchronized void loadBuiltin(String json) {
        builtin.clear();
        // Parsed objects are tagged and kept; null entries are skipped.
        JSONArray a = J.parseArr(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                J.put(o, "builtin", true);
                builtin.add(o);
            }
        }
        effective = null;
        version++;
    }

    public synchronized void loadUser(JSONObject state) {
        if (state != null) {
            // The given object is adopted by reference, so later changes write into it. A null
            // state keeps the current user state but still invalidates the cache.
            user = state;
            for (String k : new String[]{"added", "deleted"})
                if (user.optJSONArray(k) == null) J.put(user, k, new JSONArray());
            for (String k : new String[]{"edited", "reviewed"})
                if (user.optJSONObject(k) == null) J.put(user, k, new JSONObject());
        }
        effective = null;
        version++;
    }

    public synchronized JSONObject userState() { return J.copy(user); }
    public synchronized int version() { return version; }
    public synchronized int builtinCount() { return builtin.size(); }

    /**
     * Linear scan of the deletion list by exact id match.
     */
    private boolean deleted(String id) {
        JSONArray d = user.optJSONArray("deleted");
        for (int i = 0; i < d.length(); i++) if (id.equals(d.optString(i))) return true;
        return false;
    }

    /** المحتوى الفعّال: المدمج والسحابي (معدّل/محذوف) + المضاف. */
    public synchronized List<JSONObject> all() {
        // Returns the cached list itself until the next mutation clears it.
        if (effective != null) return effective;
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONObject edited = user.optJSONObject("edited");
        JSONObject reviewed = user.optJSONObject("reviewed");
        // Builtin rows come before cloud rows, and both come before user additions.
        List<JSONObject> bases = new ArrayList<JSONObject>(builtin);
        bases.addAll(cloud); // السحابي بنفس معاملة المدمج (يُعدّل ويُحذف محلياً)
        for (JSONObject base : bases) {
            String id = base.optString("id");
            // A deleted id is dropped entirely, even if it also has an edit override.
            if (deleted(id)) continue;
            JSONObject item = J.copy(base);
            JSONObject e = edited.optJSONObject(id);
            if (e != null) {
                // The edit override is merged onto a copy, so the base row stays intact for
                // restoreBuiltin.
                J.merge(item, e);
                J.put(item, "modified", true);
            }
            // Applied after the merge, so the review map wins over any "reviewed" value inside the
            // edit override.
            if (reviewed.has(id)) J.put(item, "reviewed", reviewed.optBoolean(id));
            out.add(item);
        }
        JSONArray added = user.optJSONArray("added");
        for (int i = 0; i < added.length(); i++) {
            JSONObject a = J.copy(added.optJSONObject(i));
            if (a != null) {
                // User additions are always marked non-builtin, whatever the stored value.
                J.put(a, "builtin", false);
                out.add(a);
            }
        }
        effective = out;
        return out;
    }

    public synchronized List<JSONObject> byCategory(String cat, boolean onlyEnabled, boolean onlyReviewed) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all()) {
            // cat must be non-null, because the comparison is called on it.
            if (!cat.equals(o.optString("cat"))) continue;
            // "enabled" defaults to true and "reviewed" to false, so an item with no flag passes
            // the first filter but fails the second.
            if (onlyEnabled && !o.optBoolean("enabled", true)) continue;
            if (onlyReviewed && !o.optBoolean("reviewed", false)) continue;
            out.add(o);
        }
        return out;
    }

    public synchronized JSONObject get(String id) {
        // Returns the first match, so a base row wins over an added row with the same id.
        for (JSONObject o : all()) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    /**
     * Searches the raw bases and ignores deletions, so a deleted builtin id still counts as
     * builtin here.
     */
    private JSONObject builtinById(String id) {
        for (JSONObject b : builtin) if (id.equals(b.optString("id"))) return b;
        for (JSONObject c : cloud) if (id.equals(c.optString("id"))) return c;
        return null;
    }

    /** إضافة/تعديل عنصر. تعديل مدمج → override؛ تعديل مضاف → تحديث موضعي. */
    public synchronized JSONObject upsert(JSONObject item) {
        String id = item.optString("id", "");
        String text = item.optString("text", "").trim();
        // At least one of the trimmed text or the image must be non-empty.
        if (text.length() == 0 && item.optString("image", "").length() == 0)
            throw new IllegalArgumentException("النص مطلوب");
        if (!CATEGORIES.containsKey(item.optString("cat")))
            throw new IllegalArgumentException("تصنيف غير معروف");
        // Only these fields survive, with defaults filled in. Any other field of the input is
        // dropped.
        JSONObject norm = J.obj(
                "cat", item.optString("cat"),
                "type", item.optString("type", "dhikr"),
                "title", item.optString("title", ""),
                "text", text,
                "image", item.optString("image", ""),
                "ref", item.optString("ref", ""),
                "grade", item.optString("grade", ""),
                "note", item.optString("note", ""),
                "repeat", item.optString("repeat", ""),
                "enabled", item.optBoolean("enabled", true),
                "reviewed", item.optBoolean("reviewed", false));
        // A builtin or cloud id is stored as an override under "edited" and "reviewed", and the
        // base row is never touched.
        if (id.length() > 0 && builtinById(id) != null) {
            J.put(user.optJSONObject("edited"), id, norm);
            J.put(user.optJSONObject("reviewed"), id, norm.optBoolean("reviewed"));
            J.put(norm, "id", id);
        } else {
            JSONArray added = user.optJSONArray("added");
            boolean replaced = false;
            if (id.length() > 0) {
                // Every added entry with this id is replaced, not only the first.
                for (int i = 0; i < added.length(); i++) {
                    if (id.equals(added.optJSONObject(i).optString("id"))) {
                        J.put(norm, "id", id);
                        try {
                            added.put(i, norm);
                            replaced = true;
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            // Also reached when a non-empty id matches nothing, so such an id is replaced. The new
            // id is "u_" plus the first 8 characters of a random UUID, e.g. "u_1f3a9c2e".
            if (!replaced) {
                J.put(norm, "id", "u_" + UUID.randomUUID().toString().substring(0, 8));
                added.put(norm);
            }
        }
        effective = null;
        version++;
        return norm;
    }

    public synchronized void delete(String id) {
        // Base ids are hidden by recording them once in "deleted". Other ids are removed from
        // "added" by rebuilding the array. An unknown id changes nothing except the version.
        if (builtinById(id) != null) {
            if (!deleted(id)) user.optJSONArray("deleted").put(id);
        } else {
            JSONArray added = user.optJSONArray("added");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < added.length(); i++) {
                if (!id.equals(added.optJSONObject(i).optString("id"))) {
                    kept.put(added.optJSONObject(i));
                }
            }
            J.put(user, "added", kept);
        }
        effective = null;
        version++;
    }

    public synchronized void restoreBuiltin(String id) {
        // Clears the edit override, the review flag and the deletion, so the base row reappears
        // exactly as loaded.
        user.optJSONObject("edited").remove(id);
        user.optJSONObject("reviewed").remove(id);
        JSONArray d = user.optJSONArray("deleted");
        JSONArray nd = new JSONArray();
        for (int i = 0; i < d.length(); i++) {
            if (!id.equals(d.optString(i))) nd.put(d.optString(i));
        }
        J.put(user, "deleted", nd);
        effective = null;
        version++;
    }

    /**
     * User additions are kept; only overrides and deletions of base rows are reset.
     */
    public synchronized void restoreAllBuiltin() {
        J.put(user, "edited", new JSONObject());
        J.put(user, "deleted", new JSONArray());
        J.put(user, "reviewed", new JSONObject());
        effective = null;
        version++;
    }

    public synchronized void setReviewed(String id, boolean value) {
        // Base rows get their flag in the override map. Added rows are flagged in place inside
        // "added".
        if (builtinById(id) != null) {
            J.put(user.optJSONObject("reviewed"), id, value);
        } else {
            JSONArray a = user.optJSONArray("added");
            for (int i = 0; i < a.length(); i++) {
                if (id.equals(a.optJSONObject(i).optString("id"))) {
                    J.put(a.optJSONObject(i), "reviewed", value);
                }
            }
        }
        effective = null;
        version++;
    }

    /**
     * Category counts and the total come from the effective list, while "builtin" is the raw size,
     * which includes deleted rows and excludes cloud rows.
     */
    public synchronized JSONObject stats() {
        JSONObject dc = new JSONObject();
        int total = 0, refCount = 0;
        for (JSONObject o : all()) {
            String c = o.optString("cat");
            J.put(dc, c, dc.optInt(c, 0) + 1);
            total++;
            String t = o.optString("type");
            // Only these four types count toward "dhikrHadithQuran".
            if ("dhikr".equals(t) || "hadith".equals(t) || "quran".equals(t) || "athar".equals(t))
                refCount++;
        }
        return J.obj("total", total, "dhikrHadithQuran", refCount, "builtin", builtin.size(), "byCategory", dc);
    }
}
