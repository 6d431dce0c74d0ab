/*
 * Declares the drawing surface that the icon code paints through. It offers filled and stroked
 * primitives given as left, top, right and bottom edges with int colors, fills and strokes of a
 * GPath, and text measurement. It also covers opaque image handles and a save/restore stack that
 * scopes transforms and clipping. How coordinates and colors reach pixels is left to each
 * implementation.
 */
package app.norlevex.core.render;

/**
 * The graphics surface UI code draws onto.
 */
public interface Gfx {

    void rect(float l, float t, float r, float b, int color);
    void roundRect(float l, float t, float r, float b, float radius, int color);
    void strokeRoundRect(float l, float t, float r, float b, float radius, float thickness, int color);
    /** Stroke a circle ring (no fill). */
    void strokeCircle(float cx, float cy, float radius, float thickness, int color);
    void circle(float cx, float cy, float radius, int color);
    void line(float x1, float y1, float x2, float y2, float thickness, int color);
    void path(GPath path, int color);
    void strokePath(GPath path, float thickness, int color);
    void gradientRect(float l, float t, float r, float b, float radius,
                      int colorTop, int colorBottom, boolean vertical);

    /** Draw text. align: LEFT, CENTER or RIGHT. */
    void text(String text, float x, float y, FontSpec spec, float size, int color, int align);
    float measure(String text, FontSpec spec, float size);
    float[] bounds(String text, FontSpec spec, float size);
    /** Font metrics at a size. */
    float[] metrics(FontSpec spec, float size);

    /** Opaque image handle. */
    Object image(String resolveKey);
    /**
     * Takes a handle obtained from image().
     */
    int imageW(Object img);
    int imageH(Object img);
    void drawImage(Object img, float x, float y, float w, float h, int tint);

    /** Transform stack. */
    void save();
    void restore();
    void translate(float x, float y);
    void rotate(float degrees);
    /** Limit drawing to a rect until restore(). */
    void clip(float l, float t, float r, float b);

    /**
     * Alignment values for text(), ordered from left to right.
     */
    static final int LEFT = -1, CENTER = 0, RIGHT = 1;
}
