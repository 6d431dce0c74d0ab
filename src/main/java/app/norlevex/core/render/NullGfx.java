/*
 * Implements Gfx with every drawing call doing nothing, images absent with zero size, and text
 * measuring as zero width with all-zero bounds, while metrics still reports a nonzero ascent and
 * descent. TextFit sizing then works from fixed numbers instead of real glyph measurements.
 */
package app.norlevex.core.render;

/** No-op Gfx; metrics() reports {size, size / 3}. */
final class NullGfx implements Gfx {
    @Override public void save() {}
    @Override public void restore() {}
    @Override public void translate(float dx, float dy) {}
    @Override public void rotate(float deg) {}
    @Override public void clip(float l, float t, float r, float b) {}
    @Override public void rect(float l, float t, float r, float b, int c) {}
    @Override public void roundRect(float l, float t, float r, float b, float rr, int c) {}
    @Override public void strokeRoundRect(float l, float t, float r, float b, float rr, float sw, int c) {}
    @Override public void gradientRect(float l, float t, float r, float b, float rr, int c0, int c1, boolean v) {}
    @Override public void path(GPath p, int c) {}
    @Override public void strokePath(GPath p, float sw, int c) {}
    @Override public void line(float x1, float y1, float x2, float y2, float sw, int c) {}
    @Override public void circle(float x, float y, float r, int c) {}
    @Override public void strokeCircle(float x, float y, float r, float sw, int c) {}
    /**
     * With zero width and bounds, TextFit.fitLine takes byW = maxSize and inkH = 1, so byH =
     * 100·maxInkH; e.g. maxInkH 10 with maxSize 999 gives 999.
     */
    @Override public float measure(String t, FontSpec f, float s) { return 0f; }
    @Override public float[] bounds(String t, FontSpec f, float s) { return new float[4]; }
    /**
     * Ascent s and descent s/3 make TextFit.fitPara's line height 1.333 × size × lineHeightFactor
     * for every family, since 1.333 is below both caps, 1.5 and 1.78.
     */
    @Override public float[] metrics(FontSpec f, float s) { return new float[]{s, s / 3f}; }
    @Override public void text(String t, float x, float y, FontSpec f, float s, int c, int a) {}
    @Override public Object image(String p) { return null; }
    @Override public int imageW(Object i) { return 0; }
    @Override public int imageH(Object i) { return 0; }
    @Override public void drawImage(Object i, float l, float t, float r, float b, int a) {}
}
