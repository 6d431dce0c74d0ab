/*
 * Paints a fixed set of pictograms onto a Gfx using only its primitives and GPath outlines, so
 * they need no bitmaps. draw() maps a string id to one static routine. Each routine derives every
 * dimension as a fraction of the nominal size s around the given center, so one code path serves
 * all sizes. Parts share one solid color and simply paint over each other in call order. mosque
 * stands apart: it is laid out on a 100-unit grid and scaled by s/100.
 */
package app.norlevex.core.render;

/** Procedurally drawn icons. */
public final class Icons {
    private Icons() {}

    /** Draw icon centered at cx,cy; s = nominal size; color solid. */
    public static void draw(Gfx g, String id, float cx, float cy, float s, int col) {
        if (id == null) return;
        switch (id) {
            case "clock" -> clock(g, cx, cy, s, col);
            case "calendar" -> calendar(g, cx, cy, s, col);
            case "sun" -> sun(g, cx, cy, s, col);
            case "moon" -> moonStar(g, cx, cy, s, col);
            case "dome" -> dome(g, cx, cy, s, col);
            case "alarm" -> alarm(g, cx, cy, s, col);
            case "megaphone" -> megaphone(g, cx, cy, s, col);
            case "hourglass" -> hourglass(g, cx, cy, s, col);
            default -> {}
        }
    }

    static void calendar(Gfx g, float cx, float cy, float s, int col) {
        // The frame is pushed down by 0.05s to make room for the binding tabs, which rise 0.10s
        // above its top. For s = 40 the frame is 32.8 by 31.2.
        float w = s * 0.82f, h = s * 0.78f, l = cx - w / 2, t = cy - h / 2 + s * 0.05f, th = s * 0.075f;
        g.strokeRoundRect(l, t, l + w, t + h, s * 0.10f, th, col);
        g.rect(l, t, l + w, t + h * 0.24f, col);                       // header bar
        // Two tabs, each th wide, sit at ±0.28 of the width and straddle the top edge of the
        // header.
        g.rect(cx - w * 0.28f - th / 2, t - s * 0.10f, cx - w * 0.28f + th / 2, t + h * 0.10f, col);
        g.rect(cx + w * 0.28f - th / 2, t - s * 0.10f, cx + w * 0.28f + th / 2, t + h * 0.10f, col);
        float d = s * 0.075f;
        // The 3 by 4 grid of date squares has columns at 20, 40, 60 and 80 percent of the width
        // and rows at 42, 62 and 82 percent of the height.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
            float px = l + w * (0.20f + 0.20f * c), py = t + h * (0.42f + 0.20f * r);
            g.rect(px - d / 2, py - d / 2, px + d / 2, py + d / 2, col);
        }
    }

    static void clock(Gfx g, float cx, float cy, float s, int col) {
        float r = s * 0.42f, th = s * 0.08f;
        g.strokeCircle(cx, cy, r, th, col);
        g.line(cx, cy, cx, cy - r * 0.62f, th, col);          // hour hand
        g.line(cx, cy, cx + r * 0.45f, cy + r * 0.20f, th, col); // minute hand
        // The hub dot covers the joint where the two hands overlap.
        g.circle(cx, cy, th * 0.7f, col);
    }

    static void dome(Gfx g, float cx, float cy, float s, int col) {
        // Smaller y is higher here. For s = 100, base is cy + 42 and the dome apex top is cy − 28.
        float w = s * 0.86f, base = cy + s * 0.42f, top = base - s * 0.70f;
        g.rect(cx - w / 2, base - s * 0.20f, cx + w / 2, base, col);   // base
        GPath pd = new GPath().moveTo(cx - w * 0.36f, base - s * 0.20f);
        // dome
        pd.cubicTo(cx - w * 0.48f, base - s * 0.48f, cx - w * 0.12f, base - s * 0.58f, cx, top);
        pd.cubicTo(cx + w * 0.12f, base - s * 0.58f, cx + w * 0.48f, base - s * 0.48f, cx + w * 0.36f, base - s * 0.20f);
        g.path(pd.close(), col);
        // The finial stem runs from just below the apex to 0.14s above it, and the crescent is
        // placed just above the stem.
        g.rect(cx - s * 0.025f, top - s * 0.14f, cx + s * 0.025f, top + s * 0.02f, col);
        g.path(Deco.crescent(cx, top - s * 0.16f, s * 0.07f, s * 0.06f, s * 0.035f, -s * 0.01f), col);
        g.rect(cx - w / 2, base - s * 0.44f, cx - w * 0.40f, base - s * 0.20f, col); // left buttress
        g.rect(cx + w * 0.40f, base - s * 0.44f, cx + w / 2, base - s * 0.20f, col); // right buttress
    }

    static void sun(Gfx g, float cx, float cy, float s, int col) {
        float r = s * 0.20f, th = s * 0.075f;
        g.circle(cx, cy, r, col);
        // Eight rays are spaced 45 degrees apart and run from 1.55r to 2.25r, leaving a gap around
        // the disc. For s = 100 they span 31 to 45 units from the center.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4;
            float x1 = cx + (float) Math.cos(a) * r * 1.55f, y1 = cy + (float) Math.sin(a) * r * 1.55f;
            float x2 = cx + (float) Math.cos(a) * r * 2.25f, y2 = cy + (float) Math.sin(a) * r * 2.25f;
            g.line(x1, y1, x2, y2, th, col);
        }
    }

    static void moonStar(Gfx g, float cx, float cy, float s, int col) {
        float r = s * 0.40f;
        g.path(Deco.crescent(cx - s * 0.05f, cy, r, r * 0.82f, r * 0.5f, -0.22f * r), col);
        // A rotation of −90 puts the first outer point toward negative y, which is upward in this
        // layout.
        g.path(new GPath().star(cx + s * 0.26f, cy - s * 0.12f, s * 0.13f, s * 0.055f, 5, -90f), col);
    }

    static void alarm(Gfx g, float cx, float cy, float s, int col) {
        // The body is lowered by 0.04s so the bells above it stay within the icon.
        float r = s * 0.34f, th = s * 0.08f, by = cy + s * 0.04f;
        g.strokeCircle(cx, by, r, th, col);
        g.line(cx, by, cx, by - r * 0.60f, th, col);
        g.line(cx, by, cx + r * 0.45f, by + r * 0.25f, th, col);
        // Each bell is a 180-degree arc closed along its chord into a half-disc, centered
        // diagonally above the ring at 0.95r.
        g.path(new GPath().arc(cx - r * 0.95f, by - r * 0.95f, r * 0.42f, r * 0.42f, 135f, 180f, true).close(), col);
        g.path(new GPath().arc(cx + r * 0.95f, by - r * 0.95f, r * 0.42f, r * 0.42f, 225f, 180f, true).close(), col);
        g.line(cx - r * 0.62f, by + r * 0.78f, cx - r * 0.95f, by + r * 1.18f, th, col);
        g.line(cx + r * 0.62f, by + r * 0.78f, cx + r * 0.95f, by + r * 1.18f, th, col);
    }

    static void megaphone(Gfx g, float cx, float cy, float s, int col) {
        // The horn is a quad that widens from ±0.10s at mx to ±0.32s at nx. The rounded cap at mx
        // covers the narrow end.
        float mx = cx + s * 0.30f, nx = cx - s * 0.22f, th = s * 0.06f;
        g.path(new GPath().polygon(new float[]{
            mx, cy - s * 0.10f, nx, cy - s * 0.32f, nx, cy + s * 0.32f, mx, cy + s * 0.10f}), col);
        g.roundRect(mx - s * 0.02f, cy - s * 0.13f, mx + s * 0.14f, cy + s * 0.13f, s * 0.05f, col);
        g.rect(mx - s * 0.16f, cy + s * 0.12f, mx - s * 0.06f, cy + s * 0.30f, col);  // handle
        // The sound arcs share a center 0.04s beyond the wide end. Each sweeps 140 to 220 degrees,
        // so it bulges away from the horn.
        float ir = nx - s * 0.04f;
        for (int i = 1; i <= 2; i++) {
            // For i = 1 and 2 the radii are 0.22s and 0.32s. Each arc starts its own subpath and
            // is stroked only.
            float rr = s * (0.12f + i * 0.10f);
            g.strokePath(new GPath().arc(ir, cy, rr, rr, 140f, 80f, true), th, col);
        }
    }

    static void hourglass(Gfx g, float cx, float cy, float s, int col) {
        // The caps at t0 and t1 extend to ±0.62w, which is wider than the glass. The outline
        // pinches to ±0.08w at cy.
        float w = s * 0.56f, h = s * 0.80f, t0 = cy - h / 2, t1 = cy + h / 2, th = s * 0.08f;
        g.rect(cx - w * 0.62f, t0 - th / 2, cx + w * 0.62f, t0 + th / 2, col);
        g.rect(cx - w * 0.62f, t1 - th / 2, cx + w * 0.62f, t1 + th / 2, col);
        g.strokePath(new GPath().polygon(new float[]{
            cx - w / 2, t0, cx + w / 2, t0, cx + w * 0.08f, cy, cx + w / 2, t1,
            cx - w / 2, t1, cx - w * 0.08f, cy}), th * 0.8f, col);
        // The sand triangle rests just above the bottom cap and peaks at 0.12h below center.
        g.path(new GPath().polygon(new float[]{
            cx - w * 0.30f, t1 - th, cx + w * 0.30f, t1 - th, cx, cy + h * 0.12f}), col);
    }

    /** Mosque silhouette, in a 100x100 design space. */
    public static void mosque(Gfx g, float cx, float cy, float s, int col) {
        // k converts design units to output units; s = 100 gives k = 1.
        float k = s / 100f;
        g.rect(cx - 34 * k, cy - 16 * k, cx + 34 * k, cy, col);               // body
        GPath dome = new GPath().moveTo(cx - 18 * k, cy - 15 * k);
        dome.cubicTo(cx - 24 * k, cy - 28 * k, cx - 10 * k, cy - 38 * k, cx, cy - 44 * k);
        dome.cubicTo(cx + 10 * k, cy - 38 * k, cx + 24 * k, cy - 28 * k, cx + 18 * k, cy - 15 * k);
        g.path(dome.close(), col);
        g.rect(cx - 0.6f * k, cy - 51 * k, cx + 0.6f * k, cy - 43 * k, col);  // finial
        g.path(Deco.crescent(cx, cy - 53 * k, 2.2f * k, 1.9f * k, 1.0f * k, -0.4f * k), col);
        // The loop runs with side = −1 and then +1, mirroring each flanking dome and minaret by
        // flipping the sign of the x offsets.
        for (int side = -1; side <= 1; side += 2) {
            float mx = cx + side * 26 * k, mt = cy - 28 * k, mb = cy - 15 * k;
            GPath a = new GPath().moveTo(mx - 7 * k, mb);
            a.cubicTo(mx - 8.5f * k, mb - 7 * k, mx - 3 * k, mt + 2 * k, mx, mt);
            a.cubicTo(mx + 3 * k, mt + 2 * k, mx + 8.5f * k, mb - 7 * k, mx + 7 * k, mb);
            g.path(a.close(), col);
            // slim minaret behind
            float xm = cx + side * 44 * k;
            // Each minaret shaft stands at ±44 units and rises to 52 units above cy. The two bands
            // at 44 to 46 and 31.5 to 33 units are wider than the shaft.
            g.rect(xm - 2.6f * k, cy - 52 * k, xm + 2.6f * k, cy, col);       // shaft
            g.rect(xm - 4 * k, cy - 46 * k, xm + 4 * k, cy - 44 * k, col);    // ring
            g.rect(xm - 3.6f * k, cy - 33 * k, xm + 3.6f * k, cy - 31.5f * k, col);
            g.path(new GPath().polygon(new float[]{
                xm - 2.6f * k, cy - 52 * k, xm, cy - 60 * k, xm + 2.6f * k, cy - 52 * k}), col);
            // The tip rod spans 59 to 64 units above cy, overlapping the cone apex at 60.
            g.rect(xm - .4f * k + side * 0, cy - 64 * k, xm + .4f * k, cy - 59 * k, col);
        }
    }
}
