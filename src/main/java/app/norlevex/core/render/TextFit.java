package app.norlevex.core.render;

import app.norlevex.core.util.Ar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text fitting: each string is measured once at REF size and its metrics are
 * cached, so size searches and ink-height math are plain arithmetic afterwards.
 */
public final class TextFit {
    private static final float REF = 100f;

    private final Gfx g;

    private final Map<String, float[]> cache = new LinkedHashMap<String, float[]>(256, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, float[]> e) { return size() > 1500; }
    };

    public TextFit(Gfx gfx) { this.g = gfx; }

    /** metrics at REF size: {advance, inkTop, inkBottom, inkLeft, inkRight}. */
    private float[] cachedMetrics(String text, FontSpec font) {
        String key = font.key() + "\u0001" + text;
        float[] m = cache.get(key);
        if (m == null) {
            float w = g.measure(text, font, REF);
            float[] b = g.bounds(text, font, REF);
            m = new float[]{w, b[1], b[3], b[0], b[2]};
            cache.put(key, m);
        }
        return m;
    }

    public float width(String text, FontSpec font, float size) {
        return cachedMetrics(text, font)[0] * size / REF;
    }

    public float inkHeight(String text, FontSpec font, float size) {
        float[] m = cachedMetrics(text, font);
        return (m[2] - m[1]) * size / REF;
    }

    public float fitLine(String text, FontSpec font, float maxW, float maxInkH, float maxSize) {
        if (text == null || text.length() == 0 || maxW <= 0 || maxInkH <= 0) return 0f;
        float[] m = cachedMetrics(text, font);
        float metricW = m[0];
        float inkW = m[4] - m[3];
        float inkH = Math.max(1f, m[2] - m[1]);
        float widest = Math.max(metricW, inkW);
        float byW = widest <= 0 ? maxSize : REF * maxW / widest;
        float byH = REF * maxInkH / inkH;
        return Math.max(0f, Math.min(maxSize, Math.min(byW, byH)));
    }

    /** Single line in the box, its ink centered vertically, placed horizontally per align. */
    public void drawLine(String text, float x1, float y1, float x2, float y2,
                         FontSpec font, float size, int color, int shadow, int align) {
        if (text == null || text.length() == 0 || size <= 0) return;
        float[] m = cachedMetrics(text, font);
        float top = m[1] * size / REF;
        float bottom = m[2] * size / REF;
        float baseline = (y1 + y2) / 2f - (top + bottom) / 2f;
        float x = align == 0 ? (x1 + x2) / 2f : (align == 1 ? x2 : x1);
        drawColored(text, x, baseline, font, size, color, shadow, align);
    }

    /**
     * Text with combining marks and a distinct second color is drawn twice:
     * the whole text in the second color, then the mark-less text on top.
     */
    public void drawColored(String text, float x, float baseline, FontSpec font, float size,
                            int color, int shadow, int align) {
        if (shadow == color || shadow == 0 || !Ar.hasMarks(text)) {
            g.text(text, x, baseline, font, size, color, align);
            return;
        }
        float w = width(text, font, size);
        float right = align == 1 ? x : (align == 0 ? x + w / 2f : x + w);
        g.text(text, right, baseline, font, size, shadow, 1);
        g.text(Ar.stripMarks(text), right, baseline, font, size, color, 1);
    }

    /** Greedy word wrap; explicit newlines start new lines. */
    public List<String> wrap(String text, FontSpec font, float size, float maxW) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n")) {
            String[] words = para.trim().split("\\s+");
            StringBuilder cur = new StringBuilder();
            for (String w : words) {
                if (w.length() == 0) continue;
                String t = cur.length() == 0 ? w : cur + " " + w;
                if (cur.length() > 0 && width(t, font, size) > maxW) {
                    lines.add(cur.toString());
                    cur = new StringBuilder(w);
                } else {
                    cur = new StringBuilder(t);
                }
            }
            if (cur.length() > 0) lines.add(cur.toString());
        }
        return lines;
    }

    private boolean fits(List<String> lines, FontSpec font, float size, float maxW, float maxH, float lh) {
        if (lines.size() * lh > maxH + 0.5f) return false;
        for (String l : lines) if (width(l, font, size) > maxW + 0.5f) return false;
        return true;
    }

    public static final class Para {
        public float size, lineHeight, ascent;
        public List<List<String>> pages = new ArrayList<>();
        public boolean shrunk;
    }

    private final Map<String, Para> paraCache = new LinkedHashMap<String, Para>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Para> e) { return size() > 120; }
    };

    /**
     * Find the largest size up to preferredSize (14-step binary search down to
     * minSize) at which the wrapped text fits the box; otherwise paginate at
     * minSize, shrinking further if a single line is too wide.
     */
    public Para fitPara(String text, FontSpec font, float maxW, float maxH,
                        float preferredSize, float minSize, float lineHeightFactor) {
        String ck = font.key() + "|" + (int) maxW + "x" + (int) maxH + "|" + (int) preferredSize
                + "|" + (int) minSize + "|" + lineHeightFactor + "|" + text;
        Para cached = paraCache.get(ck);
        if (cached != null) return cached;

        Para best = new Para();
        // line height from the font's ascent+descent, capped per family
        float[] lm = g.metrics(font, REF);
        float gap = "Amiri".equals(font.family) ? 1.78f : 1.5f;
        float perSize = Math.min((lm[0] + lm[1]) / REF, gap) * lineHeightFactor;
        float ascPer = lm[0] / REF;
        if (minSize > preferredSize) minSize = preferredSize;
        List<String> fit = null;
        float hi = preferredSize, lo = minSize;
        List<String> top = wrap(text, font, hi, maxW);
        if (fits(top, font, hi, maxW, maxH, hi * perSize)) {
            fit = top; best.size = hi;
        } else {
            for (int i = 0; i < 14; i++) {
                float mid = (lo + hi) / 2f;
                List<String> lines = wrap(text, font, mid, maxW);
                if (fits(lines, font, mid, maxW, maxH, mid * perSize)) { fit = lines; best.size = mid; lo = mid; }
                else hi = mid;
            }
        }
        if (fit == null) {
            List<String> lines = wrap(text, font, minSize, maxW);
            float longest = 0;
            for (String l : lines) longest = Math.max(longest, width(l, font, minSize));
            float size = longest > maxW ? minSize * maxW / longest : minSize;
            float lh = size * perSize;
            int per = Math.max(1, (int) Math.floor(maxH / lh));
            for (int i = 0; i < lines.size(); i += per) {
                best.pages.add(new ArrayList<>(lines.subList(i, Math.min(lines.size(), i + per))));
            }
            best.size = size; best.lineHeight = lh; best.ascent = size * ascPer; best.shrunk = true;
        } else {
            best.pages.add(fit);
            best.lineHeight = best.size * perSize;
            best.ascent = best.size * ascPer;
            best.shrunk = best.size < preferredSize - 0.5f;
        }
        paraCache.put(ck, best);
        return best;
    }

    /** Draw one page of a fitted paragraph: block vertically centered, lines placed per align. */
    public void drawPara(Para para, int pageIndex, float x1, float y1, float x2, float y2,
                         FontSpec font, int color, int shadow, int align, float targetInk) {
        if (para.pages.isEmpty()) return;
        List<String> lines = para.pages.get(Math.max(0, Math.min(pageIndex, para.pages.size() - 1)));
        float blockH = lines.size() * para.lineHeight;
        // pad each line box evenly around ascent+descent.
        float[] lm = g.metrics(font, para.size);
        float ink = lm[0] + lm[1];
        float inkPad = (para.lineHeight - ink) / 2f;
        float baseline0 = (y1 + y2) / 2f - blockH / 2f;
        float cx = align == 0 ? (x1 + x2) / 2f : (align == 1 ? x2 : x1);
        float baseline = baseline0;
        for (String line : lines) {
            drawColored(line, cx, baseline + inkPad + lm[0], font, para.size, color, shadow, align);
            baseline += para.lineHeight;
        }
    }

    public void clear() { cache.clear(); paraCache.clear(); }
}
