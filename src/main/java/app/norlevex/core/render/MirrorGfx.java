/*
 * Wraps another Gfx and reflects drawing horizontally: every x becomes fx - x on the target, while
 * y passes through unchanged. Rectangle edges swap so the target still gets left below right,
 * paths are mirrored through GPath, and text keeps its glyphs while flipping alignment. axis must
 * be set before drawing; fx starts at 0 and is not part of the save/restore state.
 */
package app.norlevex.core.render;

/**
 * غلاف لواجهة رسم يعكس الإحداثيات أفقياً حول المحور fx.
 * النص يُرسم دون قلب مع عكس محاذاته.
 */
final class MirrorGfx implements Gfx {

    private final Gfx t;
    private float fx;

    MirrorGfx(Gfx target) { this.t = target; }

    void axis(float fx) { this.fx = fx; }
    float axis() { return fx; }

    @Override public void save() { t.save(); }
    @Override public void restore() { t.restore(); }

    /**
     * Under x -> fx - x, a shift to the right becomes a shift to the left.
     */
    @Override public void translate(float dx, float dy) { t.translate(-dx, dy); }
    /**
     * A reflection reverses the turning direction, and the turn pivots on the mirrored user
     * origin, which is fx on the target.
     */
    @Override public void rotate(float angle) { t.translate(fx, 0); t.rotate(-angle); t.translate(-fx, 0); }
    @Override public void clip(float l, float t2, float r, float b) {
        // Clipping uses the same edge swap as the filled shapes.
        t.clip(fx - r, t2, fx - l, b);
    }

    @Override public void rect(float l, float t2, float r, float b, int c) {
        // Left and right swap so the target still receives l < r; e.g. with fx 1000, 100..300 maps
        // to 700..900.
        t.rect(fx - r, t2, fx - l, b, c);
    }
    @Override public void roundRect(float l, float t2, float r, float b, float rd, int c) {
        t.roundRect(fx - r, t2, fx - l, b, rd, c);
    }
    @Override public void strokeRoundRect(float l, float t2, float r, float b, float rd,
                                          float w, int c) {
        t.strokeRoundRect(fx - r, t2, fx - l, b, rd, w, c);
    }
    @Override public void gradientRect(float l, float t2, float r, float b, float rd,
                                       int ca, int cb, boolean vertical) {
        if (vertical) t.gradientRect(fx - r, t2, fx - l, b, rd, ca, cb, true);
        else t.gradientRect(fx - r, t2, fx - l, b, rd, cb, ca, false);
    }

    @Override public void path(GPath p, int color) {
        t.path(p.mirroredX(fx), color);
    }
    @Override public void strokePath(GPath p, float radius, int color) {
        t.strokePath(p.mirroredX(fx), radius, color);
    }

    @Override public void line(float x1, float y1, float x2, float y2, float w, int c) {
        t.line(fx - x1, y1, fx - x2, y2, w, c);
    }
    @Override public void circle(float cx, float cy, float rd, int c) {
        t.circle(fx - cx, cy, rd, c);
    }
    @Override public void strokeCircle(float cx, float cy, float rd, float w, int c) {
        t.strokeCircle(fx - cx, cy, rd, w, c);
    }

    /**
     * Measurements are forwarded unmirrored.
     */
    @Override public float measure(String s, FontSpec f, float px) { return t.measure(s, f, px); }
    @Override public float[] bounds(String s, FontSpec f, float px) { return t.bounds(s, f, px); }
    @Override public float[] metrics(FontSpec f, float px) { return t.metrics(f, px); }

    /** تُعكس المحاذاة بتغيير إشارتها. */
    @Override public void text(String s, float x, float baseline, FontSpec f, float px,
                               int color, int align) {
        // Only the anchor x is mirrored; glyphs are drawn unflipped, so the text still reads
        // normally.
        t.text(s, fx - x, baseline, f, px, color, -align);
    }

    @Override public Object image(String path) { return t.image(path); }
    @Override public int imageW(Object img) { return t.imageW(img); }
    @Override public int imageH(Object img) { return t.imageH(img); }
    @Override public void drawImage(Object img, float l, float t2, float r, float b, int dim) {
        // Images get the mirrored rectangle, but their pixels are not flipped.
        t.drawImage(img, fx - r, t2, fx - l, b, dim);
    }
}
