/*
 * Turns a theme's row/column tree and a per-orientation layout document into pixel boxes, and
 * edits that document for free-mode tools. layout merges each element's theme default style with
 * its draft and collects the invisible ids. effectiveTree copies the theme tree, applies priority,
 * swaps and weights, and prunes hidden leaves; flow then divides the screen by weight. In free
 * mode, stored fractional rectangles replace or add boxes, and fit and margin are applied last.
 * sorted and issues read the resulting map, while freeze, autoFix, grow and removeAndFill rewrite
 * the document's mode, el entries and weights in place.
 */
package app.norlevex.core.render;

import app.norlevex.core.util.J;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * محرك التخطيط:
 *  - نمط التمدد  : شجرة صفوف/أعمدة بأوزان نسبية.
 *  - نمط الحرية  : صناديق بإحداثيات نسبية {x,y,w,h}.
 * يخرج صناديق بوحدات البكسل جاهزة للرسم، مع z-order والأقفال وكشف
 * التداخل/الخروج عن الحدود.
 */
public final class LayoutEngine {

    /**
     * Pixel rectangle of one element: l and r are the left and right x, t and b the top and bottom
     * y, so w() and h() are plain differences with no clamping.
     */
    public static final class Box {
        public String id;
        public float l, t, r, b;
        public int z;
        public boolean locked, free, outOfBounds;
        public JSONObject style = new JSONObject();
        public float w() { return r - l; }
        public float h() { return b - t; }
        /**
         * Serializes in screen fractions: on a 1000x500 screen, l=250, t=100, r=750, b=200 yields
         * x 0.25, y 0.2, w 0.5, h 0.2.
         */
        public JSONObject toJson(int w, int h) {
            return J.obj("id", id,
                    "x", l / w, "y", t / h, "w", (r - l) / w, "h", (b - t) / h,
                    "free", free, "locked", locked, "z", z,
                    "name", Themes.elementName(id), "optional", Themes.optional(id));
        }
    }

    private LayoutEngine() {}

    /** شجرة وضع فعّالة = أساس السمة + تبديلات وأوزان المستخدم + إخفاء العناصر + الأولوية. */
    public static Node effectiveTree(Theme theme, boolean portrait, JSONObject lay,
                                     Set<String> extraHidden, String priority) {
        // Works on a deep copy so the priority move, swaps, weight scaling and pruning below never
        // alter the theme's stored tree.
        Node t = (portrait ? theme.portrait : theme.landscape).deepCopy();
        // أولوية aboveContent: تُنقل الساعة فوق المحتوى.
        if ("aboveContent".equals(priority)) {
            Node clock = t.find("clock");
            Node content = t.find("content");
            if (clock != null && content != null) {
                // The clock is detached before content's index is read, so if both share a parent
                // the index already reflects the removal.
                t.parentOf(clock).kids.remove(clock);
                Node par = t.parentOf(content);
                int i = par.kids.indexOf(content);
                if ("col".equals(par.type)) {
                    // In a column the clock becomes the sibling just above content with 55% of its
                    // weight; e.g. content weight 2 gives the clock 1.1.
                    clock.weight = content.weight * 0.55f;
                    par.kids.add(i, clock);
                } else {
                    // Otherwise content's slot is replaced by a new column carrying content's
                    // weight, holding fresh clock and content leaves split 40:60.
                    par.kids.set(i, Node.col(content.weight, 1.2f,
                            Node.el("clock", 40), Node.el("content", 60)));
                }
            }
        }
        if (lay != null) {
            JSONArray swaps = lay.optJSONArray("swaps");
            if (swaps != null)
                for (int i = 0; i < swaps.length(); i++) {
                    JSONArray p = swaps.optJSONArray(i);
                    if (p == null || p.length() < 2) continue;
                    Node an = t.find(p.optString(0)), bn = t.find(p.optString(1));
                    // Only ids are exchanged, so each node keeps its position and weight while the
                    // two elements trade places. Pairs apply in order, so a later pair sees ids
                    // renamed by earlier ones.
                    if (an != null && bn != null) { String tmp = an.id; an.id = bn.id; bn.id = tmp; }
                }
            JSONObject w = lay.optJSONObject("weights");
            if (w != null)
                for (String k : J.keys(w)) {
                    Node n = t.find(k);
                    // The multiplier is clamped to 0.3..4 and a missing or non-numeric value
                    // counts as 1; e.g. 10 becomes 4, so a weight of 2 ends at 8. Weights run
                    // after swaps, so they follow the id, not the original slot.
                    if (n != null) n.weight *= (float) Math.max(0.3, Math.min(4, w.optDouble(k, 1)));
                }
        }
        // Pruning runs last, so hidden elements vanish after the priority move and swaps and their
        // siblings share the freed space.
        prune(t, extraHidden);
        return t;
    }

    /** ينزع العقد المخفية. يعيد هل بقي في العقدة محتوى. */
    private static boolean prune(Node p, Set<String> hidden) {
        // A leaf survives unless its id is hidden; a container survives only if some child does,
        // so a fully hidden subtree drops out of its parent. The root is only emptied, never
        // removed.
        if ("el".equals(p.type)) return !hidden.contains(p.id);
        List<Node> kept = new ArrayList<Node>();
        for (Node k : p.kids) if (prune(k, hidden)) kept.add(k);
        p.kids.clear();
        p.kids.addAll(kept);
        return !p.kids.isEmpty();
    }

    /** تخطيط تمدد عودي؛ norm = قيمة 1% من الضلع الأقصر بالبكسل. */
    private static void flow(Node p, float l, float t, float r, float b, float norm,
                             Map<String, Box> out) {
        if ("el".equals(p.type)) {
            // Leaves whose id starts with an underscore still take their weighted share of space
            // but produce no box.
            if (p.id.startsWith("_")) return;
            Box box = new Box(); box.id = p.id; box.l = l; box.t = t; box.r = r; box.b = b;
            out.put(p.id, box);
            return;
        }
        // Padding and gap are in norm units; e.g. on 1080x1920 norm is 10.8, so pad 2 trims 21.6
        // px from every side.
        float pad = p.pad * norm;
        l += pad; t += pad; r -= pad; b -= pad;
        float gap = p.gap * norm;
        float total = 0;
        for (Node k : p.kids) total += k.weight;
        // An empty or zero-weight container lays out nothing, which also avoids dividing by zero
        // below.
        if (total <= 0) return;
        boolean row = "row".equals(p.type);
        float avail = (row ? r - l : b - t) - gap * (p.kids.size() - 1);
        // Rows fill from the right edge leftwards, columns from the top down. Example: row width
        // 1000, gap 10, weights 1,1,2 give avail 980 and children at 755..1000, 500..745 and
        // 0..490.
        float cursor = row ? r : t;
        for (Node k : p.kids) {
            float size = avail * k.weight / total;
            if (row) { flow(k, cursor - size, t, cursor, b, norm, out); cursor -= size + gap; }
            else { flow(k, l, cursor, r, cursor + size, norm, out); cursor += size + gap; }
        }
    }

    /**
     * يبني صناديق العناصر حسب السمة والمسودة والعناصر المخفية. العناصر غير
     * المرئية تُستبعد من النتيجة.
     */
    public static Map<String, Box> layout(Theme theme, boolean portrait, JSONObject layDoc,
                                          Set<String> hidden, String priority, int w, int h) {
        float norm = Math.min(w, h) / 100f;
        JSONObject drafts = layDoc == null ? null : layDoc.optJSONObject("el");

        /* العناصر غير المرئية تخرج من شجرة التخطيط نفسها. */
        Map<String, JSONObject> themeStyles = new LinkedHashMap<String, JSONObject>();
        // Copied so the caller's set is untouched when style-hidden ids are added.
        Set<String> stableHidden = new HashSet<String>(hidden);
        for (String id : Themes.ELEMENTS) {
            JSONObject defaults = theme.defaultStyle(portrait, id);
            JSONObject draft = drafts == null ? null : drafts.optJSONObject(id);
            // Theme defaults are copied before the draft is merged over them. An element with only
            // a draft gets a fresh object merged with that draft, and one with neither gets no
            // style.
            JSONObject style = defaults == null && draft == null ? null :
                    defaults == null ? new JSONObject() : J.copy(defaults);
            if (style != null && draft != null) J.merge(style, draft);
            if (style != null) themeStyles.put(id, style);
            // Elements whose merged style says visible false are pruned from the tree, so their
            // neighbours grow into the space instead of leaving a hole.
            if (style != null && !style.optBoolean("visible", true)) stableHidden.add(id);
        }

        Node tree = effectiveTree(theme, portrait, layDoc, stableHidden, priority);
        Map<String, Box> stretch = new LinkedHashMap<String, Box>();
        flow(tree, 0, 0, w, h, norm, stretch);

        boolean isFree = layDoc != null && "free".equals(layDoc.optString("mode"));
        Map<String, JSONObject> styles = themeStyles;
        // zFallback counts only elements that end up with a box, in Themes.ELEMENTS order, and
        // gives their stacking when the style has no z.
        int zFallback = 0;
        for (String id : Themes.ELEMENTS) {
            Box b = stretch.get(id);
            JSONObject st = styles.get(id);
            if (st != null && !st.optBoolean("visible", true)) { stretch.remove(id); continue; }
            // In free mode, an element absent from the tree but with a stored x gets an empty box
            // here unless it is hidden; its rectangle is filled in below.
            if (b == null && isFree && st != null && st.has("x") && !stableHidden.contains(id)) {
                b = new Box();
                b.id = id;
                stretch.put(id, b);
            }
            if (b == null) continue;
            if (st != null) b.style = st;
            b.z = st != null ? st.optInt("z", zFallback) : zFallback;
            b.locked = st != null && st.optBoolean("locked", false);
            if (isFree && st != null && st.has("x")) {
                b.l = (float) (st.optDouble("x") * w);
                b.t = (float) (st.optDouble("y") * h);
                b.r = b.l + (float) (st.optDouble("w", 0.2) * w);
                b.b = b.t + (float) (st.optDouble("h", 0.1) * h);
                b.free = true;
                // One pixel of slack is allowed. A box outside is flagged and pulled back with its
                // size capped to the screen: on width 1000, x 0.9 and w 0.2 give 900..1100, which
                // moves to 800..1000.
                boolean outside = b.l < -1 || b.t < -1 || b.r > w + 1 || b.b > h + 1;
                if (outside) {
                    b.outOfBounds = true;
                    float bw = Math.min(w, b.w()), bh = Math.min(h, b.h());
                    b.l = Math.max(0, Math.min(w - bw, b.l));
                    b.t = Math.max(0, Math.min(h - bh, b.t));
                    b.r = b.l + bw;
                    b.b = b.t + bh;
                }
            }
            // fit runs after free placement, so it overrides stored coordinates on the chosen
            // axes.
            switch (st == null ? "none" : st.optString("fit", "none")) {
                case "screen": b.l = 0; b.t = 0; b.r = w; b.b = h; break;
                case "width": b.l = 0; b.r = w; break;
                case "height": b.t = 0; b.b = h; break;
                default: break;
            }
            // margin is in norm units and insets all four sides; zero or negative values leave the
            // box as is.
            float margin = st == null ? 0 : (float) st.optDouble("margin", 0) * norm;
            if (margin > 0) { b.l += margin; b.t += margin; b.r -= margin; b.b -= margin; }
            zFallback++;
        }
        return stretch;
    }

    /** الصناديق مرتبة تصاعدياً بالـ z. */
    public static List<Box> sorted(Map<String, Box> layout) {
        // Collections.sort is stable, so boxes with equal z keep the layout map's order.
        List<Box> list = new ArrayList<Box>(layout.values());
        Collections.sort(list, new Comparator<Box>() {
            @Override
            public int compare(Box a, Box b) { return a.z - b.z; }
        });
        return list;
    }

    // ===== فحص: تداخل + خروج حدود =====
    public static JSONArray issues(Map<String, Box> layout, int sw, int sh) {
        JSONArray issues = new JSONArray();
        List<Box> list = new ArrayList<Box>(layout.values());
        for (int i = 0; i < list.size(); i++) {
            Box a = list.get(i);
            // A box counts as outside when layout flagged and clamped it, or when it extends more
            // than 1 px past the screen.
            if (a.outOfBounds || a.l < -1 || a.t < -1 || a.r > sw + 1 || a.b > sh + 1)
                issues.put(J.obj("type", "outOfBounds", "id", a.id,
                        "msg", Themes.elementName(a.id) + " خارج حدود الشاشة"));
            for (int j = i + 1; j < list.size(); j++) {
                Box b = list.get(j);
                float iw = Math.min(a.r, b.r) - Math.max(a.l, b.l);
                float ih = Math.min(a.b, b.b) - Math.max(a.t, b.t);
                // Reported only when the intersection exceeds 2 px on both axes and covers more
                // than 1% of the smaller area; for 100x100 and 200x200 boxes, 11x11 (121)
                // qualifies but 10x10 (100) does not.
                if (iw > 2 && ih > 2 && (iw * ih) > 0.01f * Math.min(a.w() * a.h(), b.w() * b.h()))
                    issues.put(J.obj("type", "overlap", "id", a.id, "with", b.id,
                            "msg", "تداخل بين " + Themes.elementName(a.id) + " و" + Themes.elementName(b.id)));
            }
        }
        return issues;
    }

    // ===== تحويل نمط التمدد إلى نمط حرية =====

    public static void freeze(JSONObject layDoc, Map<String, Box> layout, int sw, int sh) {
        // Switches to free mode and stores every laid-out box as screen fractions, so a later
        // layout call reproduces the same positions; other draft keys of each element are kept.
        J.put(layDoc, "mode", "free");
        JSONObject el = layDoc.optJSONObject("el");
        if (el == null) { el = new JSONObject(); J.put(layDoc, "el", el); }
        for (Box b : layout.values()) {
            JSONObject d = el.optJSONObject(b.id);
            if (d == null) { d = new JSONObject(); J.put(el, b.id, d); }
            J.put(d, "x", round4(b.l / sw)); J.put(d, "y", round4(b.t / sh));
            J.put(d, "w", round4(b.w() / sw)); J.put(d, "h", round4(b.h() / sh));
        }
    }
    /**
     * Rounds to four decimals, e.g. 0.123456 becomes 0.1235.
     */
    static double round4(double v) { return Math.round(v * 10000) / 10000.0; }

    // ===== أدوات نمط الحرية =====

    private static float[] rectOf(JSONObject d) {
        float x = (float) d.optDouble("x"), y = (float) d.optDouble("y");
        return new float[]{x, y, x + (float) d.optDouble("w"), y + (float) d.optDouble("h")};
    }
    private static void setRect(JSONObject d, float[] r) {
        J.put(d, "x", round4(r[0])); J.put(d, "y", round4(r[1]));
        J.put(d, "w", round4(r[2] - r[0])); J.put(d, "h", round4(r[3] - r[1]));
    }

    /**
     * إصلاح آلي للتداخل وتجاوز الحدود: يقيّد العناصر داخل الشاشة ويزيح غير
     * المثبتة منها لأسفل حتى لا تتداخل، ثم يضغط الكل رأسياً إن تجاوز الأسفل.
     * يعيد عدد الإزاحات.
     */
    public static int autoFix(JSONObject layDoc, float gap) {
        JSONObject el = layDoc.optJSONObject("el");
        if (el == null) return 0;
        List<String> ids = new ArrayList<String>();
        for (String k : J.keys(el))
            if (el.optJSONObject(k).has("x") && el.optJSONObject(k).optBoolean("visible", true)) ids.add(k);
        Collections.sort(ids, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Elements are processed top to bottom, so each is only pushed below ones already
                // placed.
                return Double.compare(el.optJSONObject(a).optDouble("y"), el.optJSONObject(b).optDouble("y"));
            }
        });
        List<float[]> placed = new ArrayList<float[]>();
        int fixes = 0;
        for (String id : ids) {
            JSONObject d = el.optJSONObject(id);
            float[] r = rectOf(d);
            float w = Math.min(1, r[2] - r[0]), h = Math.min(1, r[3] - r[1]);
            // Size is capped at the full screen and the position clamped into 0..1 on both axes;
            // locked elements get this clamp too.
            r[0] = Math.max(0, Math.min(1 - w, r[0])); r[1] = Math.max(0, Math.min(1 - h, r[1]));
            r[2] = r[0] + w; r[3] = r[1] + h;
            if (!d.optBoolean("locked", false)) {
                boolean moved = true; int guard = 0;
                // Each overlap above 0.002 on both axes puts the element's top gap below the
                // other's bottom. Passes repeat while anything moved, at most 20, and every move
                // adds to fixes.
                while (moved && guard++ < 20) {
                    moved = false;
                    for (float[] o : placed) {
                        float ox = Math.min(r[2], o[2]) - Math.max(r[0], o[0]);
                        float oy = Math.min(r[3], o[3]) - Math.max(r[1], o[1]);
                        if (ox > 0.002f && oy > 0.002f) { float dy = o[3] + gap - r[1]; r[1] += dy; r[3] += dy; fixes++; moved = true; }
                    }
                }
            }
            // Locked elements also join placed, so later unlocked ones are pushed clear of them.
            placed.add(r);
            setRect(d, r);
        }
        float maxB = 0;
        for (String id : ids) maxB = Math.max(maxB, rectOf(el.optJSONObject(id))[3]);
        // If anything ends below the screen, every top and bottom is scaled by 1/maxB, locked ones
        // included; e.g. maxB 1.25 gives s 0.8, turning 0.5..0.75 into 0.4..0.6.
        if (maxB > 1.0001f) {
            float s = 1 / maxB;
            for (String id : ids) { float[] r = rectOf(el.optJSONObject(id)); r[1] *= s; r[3] *= s; setRect(el.optJSONObject(id), r); }
        }
        return fixes;
    }

    /** يكبّر عنصراً: في الحرية ينمو لأسفل (الزحف يدفع الباقي)، في التمدد يزيد وزنه. */
    public static void grow(JSONObject layDoc, String id, float factor) {
        float f = Math.max(1, Math.min(2.5f, factor));
        if ("free".equals(layDoc.optString("mode"))) {
            JSONObject d = J.ensure(layDoc, "el." + id);
            if (!d.has("x")) return;
            float[] r = rectOf(d);
            float oldW = r[2] - r[0];
            // Height grows from a fixed top, capped at the screen; width grows by half the extra
            // factor about the center, e.g. f 2 turns 0.4 into 0.6. autoFix then pushes overlapped
            // elements down.
            r[3] = r[1] + Math.min(1, (r[3] - r[1]) * f);
            float newW = Math.min(1, oldW * (1 + 0.5f * (f - 1)));
            float center = (r[0] + r[2]) / 2;
            r[0] = center - newW / 2; r[2] = center + newW / 2;
            setRect(d, r);
            autoFix(layDoc, 0.01f);
        } else {
            JSONObject w = J.ensure(layDoc, "weights");
            // In stretch mode the stored weight is multiplied, clamped to 0.3..4 and rounded to
            // two decimals; e.g. 1.5 times 2 stores 3.0.
            J.put(w, id, Math.round(Math.max(0.3, Math.min(4, w.optDouble(id, 1) * f)) * 100) / 100.0);
        }
    }

    /** يخفي العنصر ويزحف ما تحته لأعلى ليملأ الفراغ. */
    public static void removeAndFill(JSONObject layDoc, String id) {
        JSONObject el = J.ensure(layDoc, "el");
        JSONObject me = J.ensure(el, id);
        // This flag alone also hides the element in stretch mode, since layout prunes it from the
        // tree.
        J.put(me, "visible", false);
        if (!"free".equals(layDoc.optString("mode")) || !me.has("x")) return;

        float[] old = rectOf(me);
        float myH = old[3] - old[1];
        for (String k : J.keys(el)) {
            if (k.equals(id)) continue;
            JSONObject d = el.optJSONObject(k);
            if (!d.has("x") || !d.optBoolean("visible", true) || d.optBoolean("locked", false)) continue;
            float[] r = rectOf(d);
            // Elements starting at or below the removed one's bottom (within 0.002) and sharing
            // more than 0.01 of its horizontal span move up by its height; locked ones stay put.
            boolean below = r[1] >= old[3] - 0.002f
                    && Math.min(r[2], old[2]) - Math.max(r[0], old[0]) > 0.010f;
            if (below) { r[1] -= myH; r[3] -= myH; setRect(d, r); }
        }

        // يُمدّ العنصر المتداخل أفقياً صاحب أبعد حافة سفلية بمقدار الارتفاع المحرَّر
        String nearest = null; float bestB = 0;
        for (String k : J.keys(el)) {
            if (k.equals(id)) continue;
            JSONObject d = el.optJSONObject(k);
            if (!d.has("x") || !d.optBoolean("visible", true)) continue;
            float[] r = rectOf(d);
            // This search runs after the shift, so it sees the moved rectangles, and locked
            // elements may be chosen.
            boolean overlaps = Math.min(r[2], old[2]) - Math.max(r[0], old[0]) > 0.010f;
            if (overlaps && r[3] > bestB) { bestB = r[3]; nearest = k; }
        }
        if (nearest != null) {
            float[] r = rectOf(el.optJSONObject(nearest));
            r[3] = Math.min(1, r[3] + myH);
            setRect(el.optJSONObject(nearest), r);
        }
    }
}
