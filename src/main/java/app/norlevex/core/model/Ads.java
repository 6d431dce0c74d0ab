package app.norlevex.core.model;

import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * الإعلانات التي تديرها لوحة التحكم: شرائح في دورة المحتوى، أو ملاحظات
 * خطبة الجمعة (khutbah). لكل إعلان مفتاح تشغيل ومدى تواريخ محلية اختياري.
 */
public final class Ads {

    public static final String[] KINDS = {"notice", "announcement", "lesson", "lecture"};
    public static final String[] KIND_NAMES = {"تنبيه", "إعلان", "درس", "محاضرة"};

    private JSONArray items = new JSONArray();
    private int version;

    /** Slide label of a kind; an unknown kind is shown as a plain announcement. */
    public static String kindName(String kind) {
        for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(kind)) return KIND_NAMES[i];
        return KIND_NAMES[1];
    }

    public synchronized void load(JSONObject state) {
        JSONArray a = state == null ? null : state.optJSONArray("items");
        items = a != null ? J.parseArr(a.toString()) : new JSONArray();
        version++;
    }

    public synchronized JSONObject state() {
        return J.obj("items", J.parseArr(items.toString()));
    }

    public synchronized int version() { return version; }

    public synchronized JSONObject get(String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null && o.optString("id").equals(id)) return J.copy(o);
        }
        return null;
    }

    /** إضافة/تعديل إعلان؛ معرّف جديد عند غيابه. */
    public synchronized JSONObject upsert(JSONObject item) {
        if (item == null) throw new IllegalArgumentException("بيانات الإعلان مفقودة");
        String kind = item.optString("kind", "announcement");
        boolean known = false;
        for (String k : KINDS) known |= k.equals(kind);
        if (!known) throw new IllegalArgumentException("نوع إعلان غير معروف");
        String title = item.optString("title", "").trim(), text = item.optString("text", "").trim();
        String image = item.optString("image", ""), video = item.optString("video", "");
        if (title.isEmpty() && text.isEmpty() && image.isEmpty() && video.isEmpty())
            throw new IllegalArgumentException("اكتب نص الإعلان أو أضف صورة أو فيديو");
        String from = item.optString("from", "").trim(), to = item.optString("to", "").trim();
        for (String d : new String[]{from, to})
            if (d.length() > 0 && TimeUtil.parseIsoDate(d) == Long.MIN_VALUE)
                throw new IllegalArgumentException("تاريخ غير صالح: " + d);
        if (from.length() > 0 && to.length() > 0 && TimeUtil.parseIsoDate(to) < TimeUtil.parseIsoDate(from))
            throw new IllegalArgumentException("تاريخ النهاية قبل تاريخ البداية");
        String id = item.optString("id", "");
        int at = -1;
        for (int i = 0; i < items.length() && id.length() > 0; i++)
            if (id.equals(items.optJSONObject(i).optString("id"))) at = i;
        if (at < 0) id = "ad_" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject norm = J.obj("id", id, "kind", kind, "title", title, "text", text,
                "image", image, "video", video,
                "mute", item.optBoolean("mute", true),
                "fullscreen", item.optBoolean("fullscreen", false),
                "khutbah", item.optBoolean("khutbah", false),
                "enabled", item.optBoolean("enabled", true),
                "from", from, "to", to);
        // without its own length a slide takes display.contentSeconds (ContentScheduler)
        if (item.has("seconds")) J.put(norm, "seconds", Math.max(5, item.optInt("seconds", 5)));
        if (at < 0) items.put(norm);
        else try { items.put(at, norm); } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
        version++;
        return J.copy(norm);
    }

    public synchronized void delete(String id) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if (!items.optJSONObject(i).optString("id").equals(id)) kept.put(items.optJSONObject(i));
        items = kept;
        version++;
    }

    /** Ads that are on at now (local dates of tz): khutbah notes, or the slide rotation. */
    public synchronized List<JSONObject> active(long now, TimeZone tz, boolean khutbah) {
        List<JSONObject> out = new ArrayList<>();
        long day = TimeUtil.localEpochDay(now, tz);
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null || !o.optBoolean("enabled", true) || o.optBoolean("khutbah", false) != khutbah) continue;
            String from = o.optString("from", ""), to = o.optString("to", "");
            if (from.length() > 0 && day < TimeUtil.parseIsoDate(from)) continue;
            if (to.length() > 0 && day > TimeUtil.parseIsoDate(to)) continue;
            out.add(J.copy(o));
        }
        return out;
    }
}
