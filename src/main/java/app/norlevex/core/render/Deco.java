/*
 * Paints themed decoration onto a Gfx surface. background layers a gradient, one named pattern,
 * one named backdrop, a border and corner ornaments, each chosen by a string in look.theme and
 * painted over what came before. The pattern and backdrop routines tile or place shapes built as
 * GPath objects and size everything from u, a hundredth of the shorter canvas side. Several of
 * them draw from fixed-seed linear congruential sequences, so the scatter is the same on every
 * call. Shared shape builders such as pointedArch, crescent, octagon, horseshoe, multifoil and
 * ogeeCard serve both the backdrops and frame, which draws a named panel and returns the inset
 * rectangle for content. Every method is static and no state is kept between calls.
 */
package app.norlevex.core.render;

/** Decoration primitives: background patterns, backdrops, frames and shape helpers. */
public final class Deco {
    /**
     * The private constructor keeps the class from being instantiated from outside; it only holds
     * static drawing routines.
     */
    private Deco() {}

    // ---------- patterns + backdrop ----------

    /** Paint the theme background: gradient, pattern, backdrop, border and corner ornaments. */
    public static void background(Gfx g, int w, int h, Look look) {
        // u is one hundredth of the shorter canvas side, and every size below is a multiple of it,
        // so the decoration scales with the smaller dimension. For a 1080 by 1920 canvas u is
        // 10.8, so the 3.6u zellige band is about 38.9 pixels tall.
        float u = Math.min(w, h) / 100f;
        // The gradient is painted first because every later stage draws over it. The stages then
        // run in a fixed order (pattern, backdrop, border, corner), so each later ornament sits on
        // top of the earlier ones.
        g.gradientRect(0, 0, w, h, 0, look.c("bg"), look.c("bg2"), true);
        // pc is read once and shared by the pattern branches that take a single value.
        int pc = look.c("pattern");
        // For "zellige" the pattern is not a tiled field but two solid bands: 0 to 3.6u at the top
        // and h - 3.6u to h at the bottom.
        String pat = look.theme.pattern;
        // The pattern is picked by exact string match, and a null or unrecognised name draws no
        // pattern. Most branches pass pc through C.alpha with a larger factor at night than by
        // day. arcade, zellige and tiles read their own values from look instead, and wood and
        // marble receive the raw pc together with the night flag.
        if ("circles".equals(pat)) circles(g, w, h, u, C.alpha(pc, look.night ? 0.10f : 0.07f));
        else if ("lattice8".equals(pat)) lattice8(g, w, h, u, C.alpha(pc, look.night ? 0.13f : 0.09f));
        else if ("arcade".equals(pat)) arcade(g, w, h, u, look);
        else if ("dots".equals(pat)) dots(g, w, h, u, C.alpha(pc, look.night ? 0.16f : 0.12f));
        else if ("zellige".equals(pat)) { zelligeBand(g, 0, 0, w, 3.6f * u, u, look); zelligeBand(g, 0, h - 3.6f * u, w, h, u, look); }
        else if ("stars".equals(pat)) stars(g, w, h, u, C.alpha(pc, look.night ? 0.12f : 0.08f));
        else if ("damask".equals(pat)) damask(g, w, h, u, C.alpha(pc, look.night ? 0.55f : 0.10f));
        else if ("wood".equals(pat)) wood(g, w, h, u, pc, look.night);
        else if ("arabesque".equals(pat)) arabesque(g, w, h, u, C.alpha(pc, look.night ? 0.60f : 0.10f));
        else if ("geo".equals(pat)) geo(g, w, h, u, C.alpha(pc, look.night ? 0.65f : 0.10f));
        else if ("marble".equals(pat)) marble(g, w, h, u, pc, look.night);
        else if ("tiles".equals(pat)) tiles(g, w, h, u, look);

        // Backdrops are also picked by exact name, and a null or unknown name draws none. Each
        // backdrop receives look so it can read its own keys and the night flag.
        String backdrop = look.theme.backdrop;
        if ("arch".equals(backdrop)) archBackdrop(g, w, h, u, look);
        else if ("crescent".equals(backdrop)) crescentBackdrop(g, w, h, u, look);
        else if ("skyline".equals(backdrop)) skyline(g, w, h, u, look);
        else if ("glowMosque".equals(backdrop)) glowMosque(g, w, h, u, look);
        else if ("lanterns".equals(backdrop)) lanterns(g, w, h, u, look);
        else if ("dunes".equals(backdrop)) dunes(g, w, h, u, look);
        else if ("riwaq".equals(backdrop)) riwaq(g, w, h, u, look);
        else if ("oasis".equals(backdrop)) oasis(g, w, h, u, look);

        // Frame rule
        String border = look.theme.border;
        // Only "double", "thin", "ornate" and "notched" produce a border; any other value leaves
        // the edge bare.
        int orn = look.c("orn");
        if ("double".equals(border)) {
            // strokeRoundRect is called here the same way as in frame's "outline" case: left, top,
            // right, bottom, corner radius, stroke width, value. "double" draws two nested
            // outlines 0.8u and 1.5u in from the edges, the inner one thinner and stroked with
            // orn2.
            g.strokeRoundRect(0.8f * u, 0.8f * u, w - 0.8f * u, h - 0.8f * u, 1.2f * u, 0.35f * u, orn);
            g.strokeRoundRect(1.5f * u, 1.5f * u, w - 1.5f * u, h - 1.5f * u, 0.8f * u, 0.15f * u, look.c("orn2"));
        } else if ("thin".equals(border)) {
            // A single outline 0.9u in from the edges.
            g.strokeRoundRect(0.9f * u, 0.9f * u, w - 0.9f * u, h - 0.9f * u, 1.2f * u, 0.2f * u, C.alpha(orn, 0.8f));
        } else if ("ornate".equals(border)) {
            // Two nested outlines at 1u and 1.8u in, with corner medallions and mid-edge diamonds
            // drawn on top of them.
            float i = 1.0f * u;
            g.strokeRoundRect(i, i, w - i, h - i, 0.6f * u, 0.32f * u, orn);
            g.strokeRoundRect(i + 0.8f * u, i + 0.8f * u, w - i - 0.8f * u, h - i - 0.8f * u, 0.4f * u, 0.12f * u, C.alpha(look.c("orn2"), 0.85f));
            // a is the half-diagonal of each corner diamond. The medallion centres sit at 1.4u, so
            // a diamond reaching from -0.6u to 3.4u overlaps both outlines.
            float a = 2.0f * u;
            for (float[] p : new float[][]{{i + 0.4f * u, i + 0.4f * u}, {w - i - 0.4f * u, i + 0.4f * u},
                    {i + 0.4f * u, h - i - 0.4f * u}, {w - i - 0.4f * u, h - i - 0.4f * u}}) {
                // The vertices go top, right, bottom, left around the point, which makes a diamond
                // with half-diagonal a.
                g.path(new GPath().polygon(new float[]{p[0], p[1] - a, p[0] + a, p[1], p[0], p[1] + a, p[0] - a, p[1]}), orn); // diamond
                // The star is filled with look.c("bg"), the same value the gradient starts from,
                // and is laid over the diamond. The small orn dot that follows marks the centre.
                g.path(new GPath().star(p[0], p[1], a * 0.62f, a * 0.3f, 8, 22.5f), look.c("bg")); // 8-point star
                g.circle(p[0], p[1], a * 0.18f, orn);
            }
            // mid is the half-diagonal of the four smaller diamonds, each centred on the middle of
            // one side on the outer outline at inset i.
            float mid = 0.9f * u;
            for (float[] p : new float[][]{{w / 2f, i}, {w / 2f, h - i}, {i, h / 2f}, {w - i, h / 2f}}) {
                g.path(new GPath().polygon(new float[]{p[0], p[1] - mid, p[0] + mid, p[1], p[0], p[1] + mid, p[0] - mid, p[1]}), orn);
            }
        } else if ("notched".equals(border)) {
            // The notched border is an octagon. Each corner is cut n = 3u along both edges, and
            // the path starts n past the top-left corner and runs clockwise on screen.
            float i = 0.9f * u, n = 3.0f * u;
            g.strokePath(new GPath().moveTo(i + n, i).lineTo(w - i - n, i).lineTo(w - i, i + n).lineTo(w - i, h - i - n).lineTo(w - i - n, h - i).lineTo(i + n, h - i).lineTo(i, h - i - n).lineTo(i, i + n).close(), 0.30f * u, orn);
        }

        // Corner roundel
        if ("rosette".equals(look.theme.corner)) {
            // Each rosette is centred 0.8u in from a corner and reaches 4.6u out from its centre.
            // Most of it therefore lies past the canvas edges, and only the part facing inward
            // shows.
            float r = 4.6f * u, pad = 0.8f * u;
            rosette(g, pad, pad, r, look);
            rosette(g, w - pad, pad, r, look);
            rosette(g, pad, h - pad, r, look);
            rosette(g, w - pad, h - pad, r, look);
        } else if ("kufic".equals(look.theme.corner)) {
            float s = 0.9f * u, pad0 = 1.4f * u;
            int ink = look.c("orn"), accent = C.alpha(look.c("orn2"), 0.9f);
            // k encodes the corner: odd k is on the right and k of 2 or more is at the bottom (0
            // top-left, 1 top-right, 2 bottom-left, 3 bottom-right). sx and sy are signs that
            // mirror the cell offsets so each glyph grows inward from its own corner.
            for (int k = 0; k < 4; k++) {
                float sx = (k % 2 == 1) ? -1f : 1f, sy = (k >= 2) ? -1f : 1f;
                float bx = ((k % 2 == 1) ? (w - pad0) : pad0), by = ((k >= 2) ? (h - pad0) : pad0);
                // The cells are grid coordinates. Five squares run along the edge-side row and
                // five down the edge-side column, sharing the corner square, for 9 in all. A
                // three-square group at (2,2), (3,2) and (2,3) is drawn with the accent value.
                int[][] cells = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {2, 2}, {3, 2}, {2, 3}};
                for (int[] c : cells) {
                    // The pitch is 1.25s for squares of side s, leaving a 0.25s gap between them.
                    // With s = 0.9u and pad0 = 1.4u, the farthest square ends 1.4u + 4.5u + 0.9u =
                    // 6.8u from the edge.
                    float x0 = bx + sx * c[0] * s * 1.25f, y0 = by + sy * c[1] * s * 1.25f;
                    // On mirrored corners x0 + sx*s lies left of or above x0, so min and max
                    // reorder the corners to pass the smaller coordinates first.
                    g.rect(Math.min(x0, x0 + sx * s), Math.min(y0, y0 + sy * s), Math.max(x0, x0 + sx * s), Math.max(y0, y0 + sy * s), (c[0] >= 2 && c[1] >= 2) ? accent : ink);
                }
            }
        } else if ("star".equals(look.theme.corner)) {
            // Each star has outer radius 2.2u and inner radius 0.924u (0.42 of outer) and is
            // centred 2.6u in from a corner.
            float r = 2.2f * u;
            for (float[] p : new float[][]{{2.6f * u, 2.6f * u}, {w - 2.6f * u, 2.6f * u}, {2.6f * u, h - 2.6f * u}, {w - 2.6f * u, h - 2.6f * u}}) {
                g.path(new GPath().star(p[0], p[1], r, r * 0.42f, 8, -90f), C.alpha(look.c("orn2"), 0.9f));
            }
        }
    }

    // ---------- pattern primitives ----------

    /** Damask — repeating teardrop medallions with a ring of four small circles and a centre dot. */
    static void damask(Gfx g, int w, int h, float u, int pc) {
        // Each medallion occupies an sx by sy cell. Rows advance by sy/2, and every odd row shifts
        // by sx/2, so the medallions sit on a diamond lattice. Both loops start one cell before 0
        // and run one cell past the edge so partial medallions fill the borders.
        float sx = 9f * u, sy = 12f * u, eps = 0.12f * u;
        int i = 0;
        for (float y = -sy; y <= h + sy; y += sy / 2f, i++) {
            float xoff = (i % 2 == 0) ? 0 : sx / 2f;
            for (float x = -sx + xoff; x <= w + sx; x += sx) {
                // ax and ay are half the cell. The teardrop reaches 0.95ax left and right and ay
                // up and down, so neighbours in a row nearly touch, and rows half a cell apart fit
                // into each other's gaps.
                float cx = x, cy = y, ax = sx / 2f, ay = sy / 2f;
                // The outline is four cubics running clockwise from the top point through right,
                // bottom and left. Control points pulled to 0.15ax near the top and bottom give
                // those tips their point.
                GPath tear = new GPath().moveTo(cx, cy - ay);
                tear.cubicTo(cx + 0.15f * ax, cy - 0.55f * ay, cx + ax, cy - 0.45f * ay, cx + 0.95f * ax, cy);
                tear.cubicTo(cx + ax, cy + 0.45f * ay, cx + 0.15f * ax, cy + 0.55f * ay, cx, cy + ay);
                tear.cubicTo(cx - 0.15f * ax, cy + 0.55f * ay, cx - ax, cy + 0.45f * ay, cx - 0.95f * ax, cy);
                tear.cubicTo(cx - ax, cy - 0.45f * ay, cx - 0.15f * ax, cy - 0.55f * ay, cx, cy - ay);
                g.strokePath(tear, eps, pc);
                // Four ring circles of radius r are centred r from the medallion centre at 0, 90,
                // 180 and 270 degrees, so each ring passes through the centre. A filled dot of
                // 0.35r goes on top. With u = 10 the cell is 90 by 120 and r is 9.9.
                float r = sx * 0.11f;
                for (int k = 0; k < 4; k++) {
                    double a = k * (Math.PI / 2);
                    g.strokeCircle((float) (cx + Math.cos(a) * r), (float) (cy + Math.sin(a) * r), r, 0.10f * u, pc);
                }
                g.circle(cx, cy, r * 0.35f, pc);
            }
        }
    }

    /** Wood grain — dark bands with wavy horizontal streaks. */
    static void wood(Gfx g, int w, int h, float u, int pc, boolean night) {
        // Bands repeat every period (14u) down the canvas, each beginning with a 0.18u strip.
        // Streaks are chains of quadratic segments seg wide that swing up to about amp from their
        // baseline.
        float seg = 18f * u, amp = 1.0f * u, period = 14f * u, eps = 0.10f * u;
        // The seed is fixed, so each call replays the same sequence and repeated repaints give
        // identical grain.
        long seed = 12345;
        int band = 0;
        for (float y = 0; y < h; y += period, band++) {
            g.rect(0, y, w, y + 0.18f * u, C.alpha(0xFF000000, night ? 0.25f : 0.06f)); // dark band
            for (int i = 0; i < 7; i++) {
                // A linear congruential step that wraps in 64 bits. The draws below use the upper
                // bits (>>> 33 and >>> 40) because the low bits of such a sequence repeat with
                // short periods.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // The seven streaks sit at 12%, 24% and so on up to 84% of the band, each nudged
                // down by 0 to 0.99u. For example, streak 2 in band 0 with a draw of 50 lands at
                // 0.36 × period + 0.5u.
                float by = y + period * (0.12f + i * 0.12f) + ((seed >>> 33) % 100) / 100f * u;
                // The per-streak amplitude is amp scaled by a factor from 0.40 to 0.99.
                float a = amp * (0.4f + ((seed >>> 40) % 60) / 100f);
                GPath p = new GPath().moveTo(0, by);
                // The loop continues until x passes w, so the last segment reaches or crosses the
                // right edge.
                for (float x = 0; x < w + seg; x += seg) {
                    // dir flips sign every segment, and the parity also includes i and band, so
                    // neighbouring streaks and successive bands start curving in opposite
                    // directions. Each control point sits at the segment's middle, dir off the
                    // baseline.
                    float dir = (((int) (x / seg) + i + band) % 2 == 0) ? a : -a;
                    p.quadTo(x + seg / 2f, by + dir, x + seg, by);
                }
                g.strokePath(p, eps, C.alpha(pc, night ? 0.45f : 0.07f));
            }
        }
    }

    /** Arabesque — 8-point star in an overlapping circle grid. */
    static void arabesque(Gfx g, int w, int h, float u, int pc) {
        // There are two square grids of circles with radius half a cell, the second shifted half a
        // cell both ways. Circles in each grid just touch their neighbours, and the two grids
        // overlap. A larger 8-point star marks each main grid point and a smaller one each shifted
        // point. Both loops run one cell past the edge.
        float cell = 16f * u, eps = 0.14f * u;
        for (float y = 0; y <= h + cell; y += cell) {
            for (float x = 0; x <= w + cell; x += cell) {
                g.strokeCircle(x, y, cell * 0.5f, eps, pc);
                g.strokeCircle(x + cell / 2f, y + cell / 2f, cell * 0.5f, eps, pc);
                g.strokePath(new GPath().star(x, y, cell * 0.30f, cell * 0.20f, 8, 22.5f), 0.12f * u, pc);
                g.strokePath(new GPath().star(x + cell / 2f, y + cell / 2f, cell * 0.16f, cell * 0.10f, 8, 0), 0.10f * u, pc);
            }
        }
    }

    /** Geometric hexagon grid with 6-point stars. */
    static void geo(Gfx g, int w, int h, float u, int pc) {
        // hx = √3 × rad is the hexagon width across its flats and vy = 1.5 × rad is the row step;
        // these are the spacings at which hexagons of circumradius rad tile, with odd rows shifted
        // by hx/2. With u = 10, rad = 60, hx ≈ 103.9 and vy = 90.
        float rad = 6f * u, hx = (float) (Math.sqrt(3) * rad), vy = rad * 1.5f, eps = 0.12f * u;
        int row = 0;
        for (float cy = 0; cy <= h + rad * 2; cy += vy, row++) {
            float off = (row % 2 == 0) ? 0 : hx / 2f;
            for (float cx = off; cx <= w + hx; cx += hx) {
                float[] poly = new float[12];
                for (int k = 0; k < 6; k++) {
                    // Vertex angles start at 30 degrees and step by 60. This puts vertices
                    // directly above and below the centre and flat sides on the left and right,
                    // matching the horizontal spacing hx.
                    double a = Math.toRadians(60 * k + 30);
                    poly[k * 2] = (float) (cx + rad * Math.cos(a));
                    poly[k * 2 + 1] = (float) (cy + rad * Math.sin(a));
                }
                g.strokePath(new GPath().polygon(poly), eps, pc);
                // A 6-point star with radii 0.55 and 0.32 of rad sits inside each hexagon.
                g.strokePath(new GPath().star(cx, cy, rad * 0.55f, rad * 0.32f, 6, -90f), 0.10f * u, pc);
            }
        }
    }

    // ---------- backdrop silhouettes ----------

    /** Norlevex arch silhouette + inset second pointed arch. */
    static void archBackdrop(Gfx g, int w, int h, float u, Look look) {
        // The arch spans 5% to 95% of the width, from 2.5u below the top down to 2u above the
        // bottom.
        float ax0 = 0.05f * w, ax1 = 0.95f * w, ay0 = 2.5f * u, ay1 = h - 2.0f * u;
        // shoulderT is the legs' share of the height. The pointed crown's height is limited to the
        // smaller of half the width and 42% of the height. For a 1000 by 600 canvas (u = 6) the
        // arch is 900 wide and 573 tall, the limit is min(450, 240.7) = 240.7, and shoulderT ≈
        // 0.58.
        float shoulderT = 1.0f - Math.min((ax1 - ax0) * 0.5f, (ay1 - ay0) * 0.42f) / (ay1 - ay0);
        // Only the fill uses a closed outline; the two strokes use open copies, so no line is
        // drawn across the base. The inner arch is inset 1.4u at the sides and 2u at the top but
        // shares the bottom and shoulderT.
        GPath outer = pointedArch(ax0, ay0, ax1, ay1, shoulderT).close();
        g.path(outer, C.alpha(look.c("orn"), look.night ? 0.08f : 0.05f));
        g.strokePath(pointedArch(ax0, ay0, ax1, ay1, shoulderT), 0.35f * u, C.alpha(look.c("orn2"), look.night ? 0.55f : 0.45f));
        g.strokePath(pointedArch(ax0 + 1.4f * u, ay0 + 2.0f * u, ax1 - 1.4f * u, ay1, shoulderT), 0.15f * u, C.alpha(look.c("orn"), look.night ? 0.45f : 0.35f));
    }

    /**
     * One linear congruential step on a long, relying on overflow wrap-around. Callers feed each
     * result back in to get the next state.
     */
    private static long rnd(long s) { return s * 6364136223846793005L + 1442695040888963407L; }
    /**
     * Takes bits 33 and up, so the unsigned shift keeps the value non-negative, and maps them to 0
     * through 0.99999 in steps of 0.00001.
     */
    private static float frac(long r) { return (r >>> 33) % 100000 / 100000f; }

    /** Glowing mosque silhouette with crescent, stars and, at night, scattered sky stars. */
    static void glowMosque(Gfx g, int w, int h, float u, Look look) {
        // land selects the landscape layout, including square canvases. unit is 15% of h in
        // landscape and 8.5% in portrait, and k = unit/100 turns the drawing's hundred-unit
        // coordinates into pixels. For h = 1080 in landscape, k = 1.62 and the dome top, 86 units
        // up, sits about 139 pixels above the bottom.
        boolean land = w >= h;
        float baseY = h;
        float unit = land ? h * 0.150f : h * 0.085f;
        float k = unit / 100f;
        float cx = w / 2f;
        int glow = look.c("orn2"), gold = look.c("pattern"), bright = look.c("orn2");
        // Eighteen discs centred on the bottom middle shrink from r to 0.15r in 5% steps, so more
        // layers overlap nearer the centre. r is 62% of h in landscape and 80% of w in portrait.
        float r = land ? h * 0.62f : w * 0.8f;
        for (int i = 0; i < 18; i++) {
            g.circle(cx, baseY, r * (1 - i * 0.05f), C.alpha(glow, look.night ? 0.020f : 0.015f));
        }
        if (look.night) {
            // Every star consumes exactly three draws whether or not it is skipped, because the
            // third rnd comes before the continue; changing the skip test therefore leaves the
            // other stars where they are. Stars within 70k either side of the centre line are
            // skipped, and heights range from 1.05 to 1.6 unit above the baseline.
            long st = 424242;
            for (int i = 0; i < 34; i++) {
                st = rnd(st);
                float sx = frac(st) * w;
                st = rnd(st);
                float sy = baseY - (1.05f + frac(st) * 0.55f) * unit;
                st = rnd(st);
                if (Math.abs(sx - cx) < 70 * k) continue;
                // Size (0.06u to 0.16u) and alpha (0.35 to 0.75) both come from the third draw, so
                // larger stars are also more opaque.
                float sz = (0.06f + frac(st) * 0.10f) * u;
                g.circle(sx, sy, sz, C.alpha(0xFFFFFFFF, 0.35f + frac(st) * 0.4f));
            }
        }
        // The sky crescent and two 5-point stars are placed in design units: the crescent 62 right
        // and 108 up, and the stars at 76 right and 70 left.
        float cR = 7.5f * k;
        g.path(crescent(cx + 62 * k, baseY - 108 * k, cR, cR * 0.84f, cR * 0.42f, -cR * 0.20f), C.alpha(look.c("orn"), look.night ? 0.95f : 0.75f));
        g.path(new GPath().star(cx + 76 * k, baseY - 114 * k, 2.2f * k, 0.9f * k, 5, -90f), C.alpha(look.c("orn"), look.night ? 0.9f : 0.7f));
        g.path(new GPath().star(cx - 70 * k, baseY - 104 * k, 1.6f * k, 0.65f * k, 5, -90f), C.alpha(look.c("orn"), look.night ? 0.7f : 0.5f));
        // From here all shapes are filled with gold, starting with a ground strip 3 units tall.
        g.rect(0, baseY - 3 * k, w, baseY, gold);
        // Four mirrored pairs of pointed spire shapes sit 118 to 160 units out from the centre, 26
        // to 40 units tall.
        for (float[] mn : new float[][]{{118, 30}, {131, 40}, {145, 26}, {160, 34}}) {
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                float bx = cx + sgn * mn[0] * k, ht = mn[1] * k, w2 = 4.2f * k;
                GPath m = new GPath().moveTo(bx, baseY - ht - 3 * k);
                m.cubicTo(bx + w2 * 1.1f, baseY - ht * 0.62f, bx + w2, baseY - ht * 0.15f, bx, baseY - 2 * k);
                m.cubicTo(bx - w2, baseY - ht * 0.15f, bx - w2 * 1.1f, baseY - ht * 0.62f, bx, baseY - ht - 3 * k);
                g.path(m.close(), gold);
            }
        }
        // The hall body is 160 units wide and 34 tall, capped by a 168-wide cornice. Fifteen small
        // blocks sit along the top at 11-unit spacing, from -77 to +77.
        g.rect(cx - 80 * k, baseY - 34 * k, cx + 80 * k, baseY, gold);
        g.rect(cx - 84 * k, baseY - 37 * k, cx + 84 * k, baseY - 33 * k, gold);
        for (int a = -7; a <= 7; a++)
            g.rect(cx + a * 11 * k - 2.2f * k, baseY - 40 * k, cx + a * 11 * k + 2.2f * k, baseY - 36 * k, gold);
        // A 60-wide drum, then a dome of two cubics peaking 86 units up, then the finial rod, ball
        // and small crescent near 99 units.
        g.rect(cx - 30 * k, baseY - 47 * k, cx + 30 * k, baseY - 36 * k, gold);
        GPath dome = new GPath().moveTo(cx - 31 * k, baseY - 46 * k);
        dome.cubicTo(cx - 40 * k, baseY - 62 * k, cx - 18 * k, baseY - 78 * k, cx, baseY - 86 * k);
        dome.cubicTo(cx + 18 * k, baseY - 78 * k, cx + 40 * k, baseY - 62 * k, cx + 31 * k, baseY - 46 * k);
        g.path(dome.close(), gold);
        g.rect(cx - 0.9f * k, baseY - 95 * k, cx + 0.9f * k, baseY - 85 * k, gold);
        g.circle(cx, baseY - 89 * k, 2 * k, gold);
        g.path(crescent(cx, baseY - 99 * k, 3.4f * k, 2.9f * k, 1.5f * k, -0.6f * k), gold);
        // For each side (sd = -1 left, +1 right) this draws a small dome 52 units out, a 17-unit
        // wing block beyond x = ±80, and a tower 100 units out with two bands, an upper stage, a
        // pointed roof and a rod tip at 105.
        for (int sd = -1; sd <= 1; sd += 2) {
            float mx = cx + sd * 52 * k;
            g.rect(mx - 13 * k, baseY - 40 * k, mx + 13 * k, baseY - 36 * k, gold);
            GPath dm = new GPath().moveTo(mx - 13 * k, baseY - 39 * k);
            dm.cubicTo(mx - 15 * k, baseY - 49 * k, mx - 6 * k, baseY - 55 * k, mx, baseY - 58 * k);
            dm.cubicTo(mx + 6 * k, baseY - 55 * k, mx + 15 * k, baseY - 49 * k, mx + 13 * k, baseY - 39 * k);
            g.path(dm.close(), gold);
            g.rect(mx - 0.6f * k, baseY - 63 * k, mx + 0.6f * k, baseY - 57 * k, gold);
            // The conditional offsets keep the 17-unit block on the outer side of ±80 for both
            // signs.
            g.rect(cx + sd * 80 * k - (sd > 0 ? 0 : 17 * k), baseY - 22 * k, cx + sd * 80 * k + (sd > 0 ? 17 * k : 0), baseY, gold);
            float pxs = cx + sd * 100 * k;
            g.rect(pxs - 4.6f * k, baseY - 80 * k, pxs + 4.6f * k, baseY, gold);
            g.rect(pxs - 7 * k, baseY - 72 * k, pxs + 7 * k, baseY - 68.5f * k, gold);
            g.rect(pxs - 6 * k, baseY - 54 * k, pxs + 6 * k, baseY - 51.5f * k, gold);
            g.rect(pxs - 3.4f * k, baseY - 89 * k, pxs + 3.4f * k, baseY - 79 * k, gold);
            g.path(new GPath().polygon(new float[]{pxs - 4.2f * k, baseY - 88.5f * k, pxs, baseY - 100 * k, pxs + 4.2f * k, baseY - 88.5f * k}), gold);
            g.rect(pxs - 0.5f * k, baseY - 105 * k, pxs + 0.5f * k, baseY - 99 * k, gold);
        }
        // The arch openings are drawn after all the gold shapes so they show on top. The centre
        // arch is wider (half-width 9 versus 6) and reaches down to 3 units above the base; the
        // others stop at 12.
        int arch = C.alpha(bright, look.night ? 0.75f : 0.55f);
        for (int a = -2; a <= 2; a++) {
            float ax = cx + a * 26 * k, aw = (a == 0 ? 9 : 6) * k;
            g.path(pointedArch(ax - aw, baseY - (a == 0 ? 25 : 26) * k, ax + aw, a == 0 ? baseY - 3 * k : baseY - 12 * k, 0.62f).close(), arch);
        }
        for (int sd = -1; sd <= 1; sd += 2) {
            // One small opening on each tower, between 58 and 64 units up.
            float lx = sd * 100 * k + cx;
            g.path(pointedArch(lx - 1.5f * k, baseY - 64 * k, lx + 1.5f * k, baseY - 58 * k, 0.5f).close(), C.alpha(bright, look.night ? 0.6f : 0.4f));
        }
    }

    /** Oasis backdrop — lit mosques and palms on a ground line, glow, and corner medallions. */
    static void oasis(Gfx g, int w, int h, float u, Look look) {
        boolean land = w >= h;
        int gold = look.c("orn2"), mat = look.c("orn"), sky = look.c("bg");
        // The sky glow is centred at 42% of the height and sized from the longer side. It is drawn
        // only at night, as 14 discs shrinking by 6% each down to 0.22 of rr.
        float cx = 0.5f * w, cy = 0.42f * h, rr = 0.7f * Math.max(w, h);
        int glow = C.mix(sky, 0xFFFFFFFF, look.night ? 0.5f : 0);
        if (look.night) { for (int i = 0; i < 14; i++) g.circle(cx, cy, rr * (1 - i * 0.06f), C.alpha(glow, 0.012f)); }

        // hY is the ground line: 85.5% down in landscape and 94% in portrait. In landscape the
        // buildings are confined to the left 29% of the width (bX2) around the centre dcx; in
        // portrait they span the full width.
        float hY = land ? h * 0.855f : h * 0.94f, unit = land ? h * 0.20f : h * 0.072f;
        float bX = 0f, bX2 = land ? w * 0.29f : w;
        float dcx = (bX + bX2) / 2f, dR = land ? (bX2 - bX) * 0.6f : w * 0.42f;
        // A halo of 14 discs centred on the ground line under the buildings, shrinking to 0.155 of
        // dR.
        for (int i = 0; i < 14; i++) {
            float t = 1 - i * 0.065f;
            g.circle(dcx, hY, dR * t, C.alpha(gold, look.night ? 0.04f : 0.025f));
        }

        // sil is the silhouette value: at night it is derived from bg2, by day from pattern. win
        // is used for the window arches.
        int sil = look.night ? C.mix(look.c("bg2"), 0xFF000000, 0.12f) : C.alpha(C.mix(look.c("pattern"), 0xFF000000, 0.10f), 0.85f);
        int win = C.alpha(gold, look.night ? 0.9f : 0.75f);
        float k = unit / 100f;
        // Landscape places a large mosque just right of dcx with smaller ones at -72 and +80
        // units, and six palms. Portrait places three mosques at 0 and ±160 units and eight palms
        // out to ±330. Each palm entry is {offset, height} in units.
        if (land) {
            mosqueLit(g, dcx + 4 * k, hY, 150 * k, sil, win);
            mosqueLit(g, dcx - 72 * k, hY, 70 * k, sil, win);
            mosqueLit(g, dcx + 80 * k, hY, 56 * k, sil, win);
            for (float[] pl : new float[][]{{-118, 62}, {-102, 48}, {108, 58}, {124, 44}, {-40, 34}, {48, 30}}) palm(g, dcx + pl[0] * k, hY, pl[1] * k, sil);
        } else {
            mosqueLit(g, dcx, hY, 150 * k, sil, win);
            mosqueLit(g, dcx - 160 * k, hY, 80 * k, sil, win);
            mosqueLit(g, dcx + 160 * k, hY, 80 * k, sil, win);
            for (float[] pl : new float[][]{{-250, 70}, {-228, 52}, {-95, 46}, {95, 46}, {228, 52}, {250, 70}, {-330, 60}, {330, 60}})
                palm(g, dcx + pl[0] * k, hY, pl[1] * k, sil);
        }
        // The ground strip spans only 0 to bX2, so in landscape it ends at the right edge of the
        // group.
        g.rect(0, hY - 2.2f * k, bX2, hY, sil); // ground
        // frame is also used below: by day, when C.a(frame) is non-zero, it supplies the fill of
        // the corner medallions.
        int frame = look.c("tickBg");
        if (C.a(frame) > 0) g.rect(0, hY, w, h, frame);
        g.line(0, hY, w, hY, 0.28f * u, mat); // ground line
        g.line(0, hY + 0.6f * u, w, hY + 0.6f * u, 0.10f * u, C.alpha(gold, 0.6f));
        float d = 0.9f * u;
        for (int i = -1; i <= 1; i++) {
            float px = w / 2f + i * 2.4f * u, e = (i == 0) ? 1.3f * d : 0.8f * d;
            g.path(new GPath().polygon(new float[]{px, hY - e, px + e, hY, px, hY + e, px - e, hY}), mat);
        }
        // seg is the corner medallion radius, tied to the depth below the ground line: 1.05 times
        // that depth in landscape and 1.3 times in portrait. With h = 1080 in landscape, hY ≈
        // 923.4 and seg ≈ 164.4.
        float seg = (land ? 1.05f : 1.3f) * (h - hY);
        for (int side = 0; side < 2; side++) {
            float px = side == 0 ? 0f : w;
            g.save();
            // Each medallion is centred on a bottom corner, and the clip is the seg-sized square
            // inside that corner, so only the quarter on the canvas is painted. The clip sits
            // between save and restore.
            g.clip(side == 0 ? 0 : w - seg, h - seg, side == 0 ? seg : w, h);
            g.circle(px, h, seg, (!look.night && C.a(frame) != 0) ? C.mix(frame, 0xFF000000, 0.25f) : C.alpha(look.c("bg2"), 0.55f));
            g.strokeCircle(px, h, seg, 0.30f * u, mat);
            g.strokeCircle(px, h, seg * 0.86f, 0.12f * u, C.alpha(gold, 0.8f));
            g.strokePath(new GPath().star(px, h, seg * 0.72f, seg * 0.36f, 16, 0), 0.14f * u, C.alpha(mat, 0.9f));
            g.strokePath(new GPath().star(px, h, seg * 0.48f, seg * 0.30f, 8, 22.5f), 0.14f * u, C.alpha(mat, 0.9f));
            g.restore();
        }
    }

    private static void mosqueLit(Gfx g, float cx, float baseY, float unit, int sil, int win) {
        // The silhouette comes from Icons.mosque. Window arches follow in win, positioned with k =
        // unit/100: five arches 11 units apart, the middle one wider and lower, plus one small
        // arch 44 units out on each side.
        Icons.mosque(g, cx, baseY, unit, sil);
        float k = unit / 100f;
        for (int a = -2; a <= 2; a++) {
            float ax = cx + a * 11 * k, aw = (a == 0 ? 3.2f : 2.2f) * k;
            g.path(pointedArch(ax - aw, baseY - (a == 0 ? 12 : 11) * k, ax + aw, baseY - (a == 0 ? 1.5f : 4.5f) * k, 0.62f).close(), win);
        }
        for (int sd = -1; sd <= 1; sd += 2) {
            float lx = sd * 44 * k + cx;
            g.path(pointedArch(lx - 1 * k, baseY - 40 * k, lx + 1 * k, baseY - 36.5f * k, 0.5f).close(), win);
        }
    }

    private static void palm(Gfx g, float x, float baseY, float h, int col) {
        // lean shifts the crown right by 8% of h, and trunk is the half-width at the base. The
        // trunk is a curved, tapered shape whose top is 0.6 of the base half-width.
        float lean = h * 0.08f, trunk = h * 0.035f;
        GPath t = new GPath().moveTo(x - trunk, baseY);
        t.quadTo(x - trunk + lean * 0.3f, baseY - h * 0.5f, x + lean - trunk * 0.6f, baseY - h);
        t.lineTo(x + lean + trunk * 0.6f, baseY - h);
        t.quadTo(x + trunk + lean * 0.3f, baseY - h * 0.5f, x + trunk, baseY).close();
        g.path(t, col);
        float ex = x + lean, ey = baseY - h, fl = h * 0.42f;
        // Frond angles are in degrees. With y growing downward, -90 points straight up, and -170
        // and -10 point almost flat to the left and right.
        float[] ang = {-170, -140, -110, -70, -40, -10, -90};
        for (float a : ang) {
            double r = Math.toRadians(a);
            // The tip drops by 0.35 × fl × |cos|, so sideways fronds droop most: about 0.345fl at
            // -170 degrees and nothing at -90. Vertical reach is squashed to 55%. Each frond is a
            // leaf of two quadratics that bulge th either side of the midpoint control (mx, my).
            float tx = (float) Math.cos(r) * fl + ex, ty = (float) Math.sin(r) * fl * 0.55f + ey + fl * 0.35f * (float) Math.abs(Math.cos(r));
            float mx = (float) Math.cos(r) * fl * 0.5f + ex, my = (float) Math.sin(r) * fl * 0.55f + ey - fl * 0.12f;
            float th = h * 0.045f;
            GPath fr = new GPath().moveTo(ex, ey - th * 0.3f);
            fr.quadTo(mx, my - th, tx, ty);
            fr.quadTo(mx, my + th, ex, ey + th * 0.3f).close();
            g.path(fr, col);
        }
        // A disc at the crown covers the point where the fronds meet.
        g.circle(ex, ey + 0.02f * h, 0.035f * h, col);
    }

    /** Lantern-garland backdrop: festoon cord with bead knots, hanging
     *  lanterns with translucent glow halos, and curled corner ornaments. */
    static void lanterns(Gfx g, int w, int h, float u, Look look) {
        boolean land = w >= h;
        int ink = look.c("orn"), gilt = look.c("orn2");

        // --- festoon cord across the top ---
        g.rect(0, 0, w, 0.5f * u, ink);
        // Beads are about 3u apart, with at least 6, and bs divides the width exactly so the
        // scallops run from 0 to w. With w = 1000 and u = 6, beads = round(55.6) = 56 and bs ≈
        // 17.86.
        int beads = Math.max(6, Math.round(w / (3f * u)));
        float bs = w / (float) beads;
        GPath festoon = new GPath();
        for (int i = 0; i < beads; i++) {
            float bcx = i * bs + bs / 2f;
            // Each bead slot adds a half-ellipse bs wide and 0.42bs in its other radius to one
            // shared path, so the whole festoon is stroked in a single call.
            festoon.arc(bcx, 0.5f * u, bs / 2f, bs * 0.42f, 180f, -180f, true);
        }
        g.strokePath(festoon, 0.16f * u, C.alpha(ink, 0.85f));
        // There are beads + 1 knots, one at each junction between scallops including both ends.
        for (int i = 0; i <= beads; i++)
            g.circle(i * bs, 0.5f * u + bs * 0.42f * 0.15f, 0.22f * u, C.alpha(ink, 0.9f));

        // --- lanterns hanging from the cord: {xRatio, dropRatio, sizeRatio} ---
        float[][] lt = land
            ? new float[][]{{0.04f, 0.03f, 0.80f}, {0.105f, 0.09f, 1.05f}, {0.175f, 0.02f, 0.72f},
                            {0.235f, 0.06f, 0.62f}, {0.765f, 0.06f, 0.62f}, {0.825f, 0.02f, 0.72f},
                            {0.895f, 0.09f, 1.05f}, {0.960f, 0.03f, 0.80f}}
            : new float[][]{{0.07f, 0.012f, 0.66f}, {0.17f, 0.035f, 0.50f},
                            {0.83f, 0.035f, 0.50f}, {0.93f, 0.012f, 0.66f}};
        // base is 5% (landscape) or 6% (portrait) of the shorter side. The landscape rows mirror
        // around 0.5 and leave 0.235 to 0.765 of the width clear; portrait uses four lanterns near
        // the edges.
        float base = Math.min(w, h) * (land ? 0.050f : 0.060f);
        for (float[] t : lt) lantern(g, w * t[0], 0.5f * u + h * t[1], base * t[2], u, ink, gilt, look);

        // --- curled ornaments with a small star in the bottom corners ---
        float cl = 4.2f * u;
        // Each bottom corner gets a quadratic curl from cl above the corner point to cl sideways.
        // dir mirrors it on the right, and a small star sits inside the curl.
        for (int s = 0; s < 2; s++) {
            float cx = (s == 0) ? 1.2f * u : (w - 1.2f * u), dir = (s == 0) ? 1f : -1f;
            float cy = h - 1.2f * u;
            g.strokePath(new GPath().moveTo(cx, cy - cl).quadTo(cx, cy, cx + dir * cl, cy), 0.22f * u, C.alpha(ink, 0.75f));
            g.path(new GPath().star(cx + dir * cl * 0.32f, cy - cl * 0.32f, cl * 0.18f, cl * 0.08f, 8, 22.5f), C.alpha(ink, 0.8f));
        }
    }

    /** One lantern hung below (cx, top): chain, ring, glow halo, cap, glass
     *  cage with inner arch and struts, lower canopy and tassel. */
    private static void lantern(Gfx g, float cx, float top, float s, float u, int ink, int gilt, Look look) {
        // chain from the cord down to the crown ring
        g.line(cx, 0, cx, top + 0.10f * s, Math.max(1f, 0.06f * s), C.alpha(ink, 0.9f));
        // crown ring
        g.strokeCircle(cx, top + 0.12f * s, 0.10f * s, Math.max(1f, 0.05f * s), ink);
        // glow halo (concentric translucent circles)
        float starY = top + 1.3f * s;
        // All sizes are multiples of s. The halo (five discs centred 1.3s below top, shrinking
        // from 1.55s to 0.83s) is drawn before the body so the lantern sits over it. Math.max(1f,
        // …) keeps stroke widths at least 1 for small lanterns.
        for (int i = 0; i < 5; i++)
            g.circle(cx, starY, s * (1.55f - i * 0.18f), C.alpha(gilt, look.night ? 0.05f : 0.035f));

        // rounded top cap
        GPath body = new GPath().moveTo(cx - 0.30f * s, top + 0.56f * s);
        // The cap is two cubics from the left collar corner up to a peak 0.22s below top and back
        // down; it is closed and filled.
        body.cubicTo(cx - 0.32f * s, top + 0.36f * s, cx - 0.10f * s, top + 0.26f * s, cx, top + 0.22f * s);
        body.cubicTo(cx + 0.10f * s, top + 0.26f * s, cx + 0.32f * s, top + 0.36f * s, cx + 0.30f * s, top + 0.56f * s);
        g.path(body.close(), ink);
        // flared collar below the cap
        g.path(new GPath().polygon(new float[]{cx - 0.30f * s, top + 0.55f * s, cx + 0.30f * s, top + 0.55f * s,
            cx + 0.50f * s, top + 0.70f * s, cx - 0.50f * s, top + 0.70f * s}), ink);

        // glass cage + inner arch + struts
        float y0 = top + 0.70f * s, y1 = top + 1.92f * s;
        // The cage is a hexagon 0.92s wide at y0, widest (1.04s) 0.45s below y0, and 0.80s wide at
        // y1.
        GPath frame = new GPath().polygon(new float[]{cx - 0.46f * s, y0, cx + 0.46f * s, y0,
            cx + 0.52f * s, y0 + 0.45f * s, cx + 0.40f * s, y1, cx - 0.40f * s, y1, cx - 0.52f * s, y0 + 0.45f * s});
        // The cage is filled first and then outlined with ink, so the outline covers the fill's
        // edge.
        g.path(frame, C.alpha(gilt, look.night ? 0.92f : 0.8f));
        g.strokePath(frame, Math.max(1f, 0.06f * s), ink);
        // The inner arch is left open at its base and only stroked.
        g.strokePath(pointedArch(cx - 0.20f * s, y0 + 0.12f * s, cx + 0.20f * s, y1 - 0.10f * s, 0.62f), Math.max(1f, 0.05f * s), ink);
        // Two struts run just inside the cage sides, slightly converging toward the bottom.
        g.line(cx - 0.36f * s, y0 + 0.08f * s, cx - 0.32f * s, y1 - 0.05f * s, Math.max(1f, 0.04f * s), C.alpha(ink, 0.85f));
        g.line(cx + 0.36f * s, y0 + 0.08f * s, cx + 0.32f * s, y1 - 0.05f * s, Math.max(1f, 0.04f * s), C.alpha(ink, 0.85f));
        // 8-point star on the glass
        g.path(new GPath().star(cx, y0 + 0.42f * s, 0.10f * s, 0.045f * s, 8, 22.5f), C.alpha(ink, 0.9f));

        // lower canopy: trapezoid drum + pointed tip
        g.path(new GPath().polygon(new float[]{cx - 0.42f * s, y1, cx + 0.42f * s, y1,
            cx + 0.22f * s, y1 + 0.16f * s, cx - 0.22f * s, y1 + 0.16f * s}), ink);
        // The tip comes to a point 0.24s below the drum.
        g.path(new GPath().polygon(new float[]{cx - 0.12f * s, y1 + 0.16f * s, cx + 0.12f * s, y1 + 0.16f * s,
            cx, y1 + 0.40f * s}), ink);
        // tassel: thread + bead
        g.line(cx, y1 + 0.40f * s, cx, y1 + 0.58f * s, Math.max(1f, 0.04f * s), C.alpha(ink, 0.8f));
        // The tassel bead ends at y1 + 0.65s, so a lantern runs 2.57s from top.
        g.circle(cx, y1 + 0.60f * s, 0.05f * s, ink);
    }

    /** Desert dunes — stacked wavy ridges under a night sky (haze, stars,
     *  crescent) or a daytime sun. */
    static void dunes(Gfx g, int w, int h, float u, Look look) {
        // milk is the horizon: sky decorations stay above it and the dune layers start from it. It
        // sits at 84.5% of h in landscape and 90.5% in portrait.
        boolean land = w >= h;
        float milk = land ? h * 0.845f : h * 0.905f;
        int pc = look.c("pattern"), gold = look.c("orn2");
        if (look.night) {
            // The haze is 40 faint discs along a curve from 5% to 95% of the width. Their y goes
            // from 60% of h at the left to 18% at the right, and sin(1.7i) varies the radius
            // between 6% and 14% of the shorter side.
            for (int i = 0; i < 40; i++) { // faint milky-way haze
                float t = i / 39f;
                float sx = w * (0.05f + 0.9f * t), sy = h * (0.18f + 0.42f * (1 - t) * (1 - t));
                g.circle(sx, sy, Math.min(w, h) * (0.10f + 0.04f * (float) Math.sin(i * 1.7)), C.alpha(0xFFFFFFFF, 0.010f));
            }
            // 120 stars from seed 7151, three draws each. y is limited to 98% of milk so stars
            // stay above the horizon, and size and alpha share the third draw.
            long s = 7151;
            for (int i = 0; i < 120; i++) {
                s = rnd(s); float sx = frac(s) * w;
                s = rnd(s); float sy = frac(s) * milk * 0.98f;
                s = rnd(s);
                g.circle(sx, sy, (0.05f + frac(s) * 0.11f) * u, C.alpha(0xFFFFFFFF, 0.25f + 0.45f * frac(s)));
            }
            // Four 4-point sparkles sit at fixed fractions near the side edges.
            for (float[] p : new float[][]{{0.03f, 0.08f}, {0.97f, 0.12f}, {0.02f, 0.55f}, {0.985f, 0.62f}}) {
                g.path(new GPath().star(w * p[0], h * p[1], 0.9f * u, 0.18f * u, 4, 0), C.alpha(0xFFFFFFFF, 0.55f));
            }
            // The moon is placed 30% of the way from the horizon to the bottom and drawn before
            // the ridges, so ridge fills painted later cover it where they overlap.
            float moonR = Math.min(w, h) * 0.04f, msx = (land ? 0.86f : 0.80f) * w, msy = milk + (h - milk) * 0.30f;
            g.circle(msx, msy, moonR * 2.2f, C.alpha(gold, 0.05f));
            g.path(crescent(msx, msy, moonR, moonR * 0.84f, moonR * 0.40f, -moonR * 0.18f), C.alpha(gold, 0.9f));
        } else {
            // The sun sits 42% of the way below the horizon: five halo discs from 2 down to 1
            // sunR, then a solid disc of sunR.
            float sunR = 0.065f * Math.min(w, h), ssx = land ? w * 0.14f : w * 0.20f, ssy = milk + (h - milk) * 0.42f;
            for (int i = 0; i < 5; i++) g.circle(ssx, ssy, sunR * (2 - i * 0.25f), C.alpha(gold, 0.05f));
            g.circle(ssx, ssy, sunR, C.alpha(gold, 0.55f));
        }

        // span is the height from the horizon to the bottom, which every ridge measure scales
        // with.
        float span = h - milk;
        float[] shade = look.night ? new float[]{0.45f, 0.62f, 0.80f, 1.0f} : new float[]{0.18f, 0.30f, 0.45f, 0.62f};
        // There are four layers, each starting 20% of span lower. Amplitude shrinks from 20% of
        // span by 2.5% per layer, wavelength shortens, and phase advances 1.9 radians per layer,
        // so nearer layers sit lower and have shorter waves.
        for (int L = 0; L < 4; L++) {
            float base = milk + L * span * 0.20f;
            float amp = span * (0.20f - L * 0.025f), wl = w * (land ? 0.62f - L * 0.09f : 0.95f - L * 0.15f);
            float ph = L * 1.9f;
            GPath ridge = new GPath();
            // pts holds 73 ridge samples (146 floats) plus the two bottom corners, exactly 150.
            // The array size must change if the sample count changes.
            float[] pts = new float[150]; int pi = 0;
            for (int i = 0; i <= 72; i++) {
                float px = w * i / 72f;
                double d = (px / wl) * Math.PI * 2 + ph;
                // dy mixes a raised cosine (0 to 1.1) with a slower sine (±0.25), so it ranges
                // from about -0.25 to 1.35. The ridge therefore lies between 0.65amp above base
                // and 0.95amp below it.
                double dy = 0.55 * (1 - Math.cos(d)) + 0.25 * Math.sin(d * 0.53 + 1.1);
                float py = base - amp * 0.4f + amp * (float) dy;
                pts[pi++] = px; pts[pi++] = py;
                if (i == 0) ridge.moveTo(px, py); else ridge.lineTo(px, py);
            }
            // Adding the bottom-right and bottom-left corners closes the polygon under the ridge
            // so the whole area below it is filled.
            pts[pi++] = w; pts[pi++] = h; pts[pi++] = 0; pts[pi] = h;
            g.path(new GPath().polygon(pts), C.alpha(pc, shade[L]));
            // Only the two front layers get a ridge line.
            if (L >= 2) g.strokePath(ridge, 0.14f * u, C.alpha(gold, look.night ? 0.22f : 0.35f));
        }
    }

    /** Riwaq — arcade of pointed arches cut into a header band, with
     *  capitals, pillar bands, stars between arches and a flecked floor strip. */
    static void riwaq(Gfx g, int w, int h, float u, Look look) {
        boolean land = w >= h;
        // The header band is 12.5% of h in landscape and 7% in portrait. inset is the gap between
        // arches and at both ends, and slot is the arch width; for w = 1000 in landscape, inset =
        // 11 and slot = 890/9 ≈ 98.9.
        float hdr = land ? h * 0.125f : h * 0.070f;
        int pillars = land ? 9 : 5;
        float inset = w * (land ? 0.011f : 0.020f);
        float slot = (w - (pillars + 1) * inset) / pillars;
        float apexY = hdr * 0.20f, springY = hdr * 0.55f;
        // t is chosen so that pointedArch's springing line, y0 + (y1 - y0)(1 - t), falls exactly
        // on springY when y0 = apexY and y1 = hdr. With apexY at 0.2hdr and springY at 0.55hdr, t
        // = 1 - 0.35/0.8 = 0.5625.
        float t = 1f - (springY - apexY) / (hdr - apexY);
        int hdrBg = look.c("hdrBg"), ink = look.c("orn");

        // 1. header face minus pointed-arch voids (even-odd fill)
        GPath face = new GPath().moveTo(0, 0).lineTo(w, 0).lineTo(w, hdr).lineTo(0, hdr).close();
        // The even-odd fill turns each arch appended to the rectangle into a hole. The arches
        // reach down to hdr + 2, so the holes break through the band's bottom edge instead of
        // leaving a thin strip.
        face.evenOdd = true;
        for (int i = 0; i < pillars; i++) {
            float x0 = i * (slot + inset) + inset;
            // appendPath copies the closed arch's operations into face, one arch per slot.
            appendPath(face, pointedArch(x0, apexY, x0 + slot, hdr + 2, t).close());
        }
        g.path(face, hdrBg);

        // 2. thin rule near the top
        g.line(0, hdr * 0.08f, w, hdr * 0.08f, 0.14f * u, C.alpha(ink, 0.9f));

        // 3. arch outlines, inner border, hanging line, glow and pendant
        for (int i = 0; i < pillars; i++) {
            // cx is the slot centre. The outline, the inner border inset 0.6u and 0.9u, the
            // hanging line, the glow disc and the pendant all hang from it.
            float x0 = i * (slot + inset) + inset, cx = x0 + slot / 2f;
            g.strokePath(pointedArch(x0, apexY, x0 + slot, hdr, t), 0.18f * u, ink);
            g.strokePath(pointedArch(x0 + 0.6f * u, apexY + 0.9f * u, x0 + slot - 0.6f * u, hdr, t),
                     0.08f * u, C.alpha(ink, 0.55f)); // thin inner border
            // capY is 42% of the way from apex to hdr; the pendant hangs from there, 1.4u deep.
            float capY = apexY + (hdr - apexY) * 0.42f;
            g.line(cx, apexY + 0.9f * u, cx, capY, 0.08f * u, C.alpha(ink, 0.8f)); // hanging line
            g.circle(cx, capY + 0.7f * u, 1.6f * u, C.alpha(look.c("orn2"), look.night ? 0.12f : 0.08f));
            g.path(new GPath().polygon(new float[]{cx - 0.45f * u, capY, cx + 0.45f * u, capY, cx + 0.6f * u, capY + 0.9f * u,
                            cx, capY + 1.4f * u, cx - 0.6f * u, capY + 0.9f * u}), ink); // pendant
        }

        // 4. pillar bands at the springing line, stars between arches
        for (int i = 0; i <= pillars; i++) {
            // x0 here is the start of gap i. Each band is 1.3 inset wide around the gap and 0.45u
            // tall, ending at springY. Stars go only between adjacent arches, with size capped by
            // both the gap width and the header height.
            float x0 = i * (slot + inset);
            g.rect(x0 - 0.15f * inset, springY - 0.45f * u, x0 + 1.15f * inset, springY, C.alpha(ink, 0.9f));
            if (i > 0 && i < pillars) {
                g.path(new GPath().star(x0 + inset / 2f, apexY * 0.5f + springY * 0.35f, Math.min(inset * 1.1f, hdr * 0.11f),
                        Math.min(inset * 1.1f, hdr * 0.11f) * 0.45f, 8, 22.5f), C.alpha(ink, 0.95f));
            }
        }

        // 5. floor strip with a rule and diamond flecks
        float floor = h - 1.3f * u;
        // A floor strip 1.3u tall along the bottom edge, topped by a rule.
        g.rect(0, floor, w, h, hdrBg);
        g.line(0, floor, w, floor, 0.12f * u, ink);
        float fs = 2.6f * u;
        for (float x = fs / 2f; x < w; x += fs) {
            // Fleck diamonds every 2.6u, with vertices at 18%, 50% and 82% of the strip height and
            // half-width 0.32 of the strip height.
            g.path(new GPath().polygon(new float[]{x, floor + 1.3f * u * 0.18f, x + 1.3f * u * 0.32f, floor + 1.3f * u * 0.5f,
                            x, floor + 1.3f * u * 0.82f, x - 1.3f * u * 0.32f, floor + 1.3f * u * 0.5f}),
                     C.alpha(ink, 0.85f));
        }
    }

    /** Append all ops of src to dst. */
    private static void appendPath(GPath dst, GPath src) {
        // pi walks src.pts in step with src.ops. Ops 0 and 1 read 2 floats, op 2 reads 6 and op 4
        // reads 4. Every other op code is replayed as close and reads none.
        int pi = 0;
        for (int i = 0; i < src.nOps; i++) {
            switch (src.ops[i]) {
                case 0: dst.moveTo(src.pts[pi], src.pts[pi + 1]); pi += 2; break;
                case 1: dst.lineTo(src.pts[pi], src.pts[pi + 1]); pi += 2; break;
                case 2: dst.cubicTo(src.pts[pi], src.pts[pi + 1], src.pts[pi + 2], src.pts[pi + 3], src.pts[pi + 4], src.pts[pi + 5]); pi += 6; break;
                case 4: dst.quadTo(src.pts[pi], src.pts[pi + 1], src.pts[pi + 2], src.pts[pi + 3]); pi += 4; break;
                default: dst.close();
            }
        }
    }

    /** Hilal crescent backdrop with a soft glow and three small stars. */
    static void crescentBackdrop(Gfx g, int w, int h, float u, Look look) {
        // In landscape the crescent sits left at mid-height; in portrait it sits in the upper left
        // at 24% of h. rr is 26% or 24% of the shorter side.
        boolean land = w >= h;
        float rr = Math.min(w, h) * (land ? 0.26f : 0.24f), hcx = land ? w * 0.13f : w * 0.20f, hcy = land ? h * 0.5f : h * 0.24f;
        g.circle(hcx, hcy, rr * 1.25f, C.alpha(look.c("orn2"), look.night ? 0.035f : 0.025f));
        // The cut-out circle is 0.86rr and shifted by (0.42rr, -0.18rr). The same path is filled
        // and then outlined.
        GPath cr = crescent(hcx, hcy, rr, rr * 0.86f, rr * 0.42f, -rr * 0.18f);
        g.path(cr, C.alpha(look.c("orn"), look.night ? 0.13f : 0.08f));
        g.strokePath(cr, 0.16f * u, C.alpha(look.c("orn"), look.night ? 0.40f : 0.28f));
        float sr = rr * 0.10f;
        int star = C.alpha(look.c("orn"), look.night ? 0.45f : 0.30f);
        // The three stars sit at positions measured in rr from the crescent centre, with outer
        // radii 0.10, 0.06 and 0.05 rr.
        g.path(new GPath().star(hcx + 0.80f * rr, hcy - 0.62f * rr, sr, sr * 0.42f, 5, -90), star);
        g.path(new GPath().star(hcx + 1.18f * rr, hcy - 0.15f * rr, sr * 0.6f, sr * 0.25f, 5, -90), star);
        g.path(new GPath().star(hcx + 0.62f * rr, hcy + 0.98f * rr, sr * 0.5f, sr * 0.20f, 5, -90), star);
    }

    // ---------- shape helpers ----------

    /** Crescent moon = big circle minus a smaller offset circle, as a polygon. */
    static GPath crescent(float cx, float cy, float R, float r, float dx, float dy) {
        // This is circle-circle intersection. D is the distance between centres, a the distance
        // from the big centre to the common chord along the offset, and h the half-chord; A and B
        // are the crossing points. For crescentBackdrop's values, D ≈ 0.457R, a ≈ 0.513R and h ≈
        // 0.858R.
        double D = Math.hypot(dx, dy);
        double a = (R * R - r * r + D * D) / (2 * D);
        // Math.max keeps the root real when the circles do not cross. In that case h is 0 and A
        // and B coincide.
        double h = Math.sqrt(Math.max(0, R * R - a * a));
        double ux = dx / D, uy = dy / D, mx = cx + a * ux, my = cy + a * uy;
        double Ax = mx - h * uy, Ay = my + h * ux, Bx = mx + h * uy, By = my - h * ux;
        double ox = cx + dx, oy = cy + dy;
        double start = Math.atan2(Ay - cy, Ax - cx);
        double end1 = Math.atan2(By - cy, Bx - cx);
        double st2 = Math.atan2(Ay - oy, Ax - ox);
        double en2 = Math.atan2(By - oy, Bx - ox);
        // Each arc is 49 points, so the two arcs need 196 floats.
        float[] pts = new float[2 * 49 * 2];
        int i = 0;
        // The first arc runs along the big circle from A toward B with a sweep normalised to (0,
        // 2π]. If the sweep's midpoint lies inside the small circle it is the wrong side, so 2π is
        // subtracted to go the other way around.
        double sw = norm(end1 - start);
        if (Math.hypot(cx + R * Math.cos(start + sw / 2) - ox, cy + R * Math.sin(start + sw / 2) - oy) < r) sw -= 2 * Math.PI;
        for (int k = 0; k <= 48; k++) {
            double t = start + sw * k / 48.0;
            pts[i++] = (float) (cx + R * Math.cos(t));
            pts[i++] = (float) (cy + R * Math.sin(t));
        }
        // The second arc runs on the small circle from B back to A. The same midpoint test keeps
        // the part inside the big circle, and together the two arcs close the crescent.
        sw = norm(st2 - en2);
        if (Math.hypot(ox + r * Math.cos(en2 + sw / 2) - cx, oy + r * Math.sin(en2 + sw / 2) - cy) > R) sw -= 2 * Math.PI;
        for (int k = 0; k <= 48; k++) {
            double t = en2 + sw * k / 48.0;
            pts[i++] = (float) (ox + r * Math.cos(t));
            pts[i++] = (float) (oy + r * Math.sin(t));
        }
        return new GPath().polygon(pts);
    }

    /**
     * Folds an angle into (0, 2π] by adding or subtracting whole turns; 0 becomes 2π.
     */
    private static double norm(double a) { while (a <= 0) a += 2 * Math.PI; while (a > 2 * Math.PI) a -= 2 * Math.PI; return a; }

    /** Skyline — repeating cells of minarets, domes and roofs as one filled silhouette. */
    static void skyline(Gfx g, int w, int h, float u, Look look) {
        // unit is 15% of the shorter side, and k = unit/32, so heights are in 32 units and the
        // tallest minaret tip reaches unit. The whole skyline is one path, traced from the
        // bottom-left corner and filled once.
        float base = h, unit = Math.min(w, h) * 0.15f, k = unit / 32f;
        GPath m = new GPath().moveTo(0, base).lineTo(0, base - 0.025f * Math.min(w, h));
        float Wcell = Math.min(w, h) * 0.62f;
        // Cells are about 0.62 of the shorter side wide, with at least one, and cl divides w
        // evenly. uu = cl/62 lays out each cell in 62 units. For a 1920 by 1080 canvas, cells =
        // round(2.87) = 3, cl = 640 and uu ≈ 10.3.
        int cells = Math.max(1, Math.round(w / Wcell));
        float cl = (float) w / cells, uu = cl / 62f;
        for (int c = 0; c < cells; c++) {
            // Left to right within a cell: the eave, a minaret at 8 (tip 32), a small dome at 16,
            // a large dome from 26 to 40 with a spike, a small dome at 43, a minaret at 52 (tip
            // 28), and a low roof from 58 to the cell end.
            float ox = c * cl, eave = base - 7 * k;
            m.lineTo(ox + 4 * uu, eave);
            float mx = ox + 8 * uu, mw = 2.4f * uu; // first minaret
            m.lineTo(mx, eave).lineTo(mx, base - 26 * k).lineTo(mx - 0.6f * uu, base - 26 * k)
             .lineTo(mx - 0.6f * uu, base - 27.2f * k).lineTo(mx + mw / 2f, base - 32 * k)
             .lineTo(mx + mw + 0.6f * uu, base - 27.2f * k).lineTo(mx + mw + 0.6f * uu, base - 26 * k)
             .lineTo(mx + mw, base - 26 * k).lineTo(mx + mw, eave);
            float dx = ox + 16 * uu, ddw = 7 * uu * 0.9f;
            m.lineTo(dx, base - 10 * k); m.cubicTo(dx, base - 10 * k - ddw * 0.75f, dx + 3.5f * uu, base - 10 * k - ddw * 0.95f, dx + 3.5f * uu, base - 10 * k - ddw * 1.15f);
            m.cubicTo(dx + 7 * uu, base - 10 * k - ddw * 0.95f, dx + 7 * uu, base - 10 * k - ddw * 0.75f, dx + 7 * uu, base - 10 * k);
            float dx2 = ox + 26 * uu, w2 = 14 * uu, rise = w2 * 0.85f;
            m.lineTo(dx2, base - 7 * k); m.lineTo(dx2, base - 12 * k); m.lineTo(dx2 + 0.8f * uu, base - 12 * k);
            m.cubicTo(dx2 + 0.8f * uu, base - 12 * k - rise * 0.62f, dx2 + w2 * 0.5f, base - 12 * k - rise * 0.78f, dx2 + w2 * 0.5f, base - 12 * k - rise * 0.95f);
            m.lineTo(dx2 + w2 * 0.5f, base - 12 * k - rise * 1.08f); m.lineTo(dx2 + w2 * 0.5f, base - 12 * k - rise * 0.95f);
            m.cubicTo(dx2 + w2 * 0.5f, base - 12 * k - rise * 0.78f, dx2 + w2 - 0.8f * uu, base - 12 * k - rise * 0.62f, dx2 + w2 - 0.8f * uu, base - 12 * k);
            m.lineTo(dx2 + w2, base - 12 * k); m.lineTo(dx2 + w2, base - 7 * k);
            float dx3 = ox + 43 * uu, dd = 7 * uu * 0.9f;
            m.lineTo(dx3, base - 10 * k); m.cubicTo(dx3, base - 10 * k - dd * 0.75f, dx3 + 3.5f * uu, base - 10 * k - dd * 0.95f, dx3 + 3.5f * uu, base - 10 * k - dd * 1.15f);
            m.cubicTo(dx3 + 7 * uu, base - 10 * k - dd * 0.95f, dx3 + 7 * uu, base - 10 * k - dd * 0.75f, dx3 + 7 * uu, base - 10 * k);
            float mx2 = ox + 52 * uu; // second minaret
            m.lineTo(dx3 + 7 * uu, eave).lineTo(mx2, eave).lineTo(mx2, base - 22 * k)
             .lineTo(mx2 - 0.6f * uu, base - 22 * k).lineTo(mx2 - 0.6f * uu, base - 23.2f * k)
             .lineTo(mx2 + mw / 2f, base - 28 * k).lineTo(mx2 + mw + 0.6f * uu, base - 23.2f * k)
             .lineTo(mx2 + mw + 0.6f * uu, base - 22 * k).lineTo(mx2 + mw, base - 22 * k)
             .lineTo(mx2 + mw, eave);
            // Each cell ends at ox + cl, the next cell's start, so the outline continues without
            // gaps.
            m.lineTo(ox + 58 * uu, eave).lineTo(ox + 58 * uu, base - 5 * k).lineTo(ox + cl, base - 5 * k);
        }
        // Closing at the bottom-right and back to the start makes the area under the skyline one
        // fill.
        m.lineTo(w, base).close();
        g.path(m, C.alpha(look.c("pattern"), look.night ? 0.55f : 0.13f));
        g.line(0, base - 0.25f * u, w, base - 0.25f * u, 0.5f * u, C.alpha(look.c("orn2"), look.night ? 0.5f : 0.35f));
    }

    /** Marble veins — seeded wandering quadratic curves, every third one bold. */
    static void marble(Gfx g, int w, int h, float u, int pc, boolean night) {
        // Fixed seed, so the veins repeat exactly. Each vein takes two draws plus one per segment,
        // eight in all.
        long seed = 987654321;
        for (int v = 0; v < 14; v++) {
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // y0 lies between 0 and 0.999h. The slope gives the vein's total rise across the
            // canvas, about ±0.45h.
            float y0 = (float) (((seed >>> 33) % 1000) / 1000.0 * h);
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            float slope = 0.9f * ((float) (((seed >>> 33) % 1000) / 1000.0 - 0.5) * h);
            GPath p = new GPath().moveTo(-0.05f * w, y0);
            // Six quadratic segments span from -0.05w to 1.05w, so both ends fall past the canvas
            // edges.
            float step = (1.1f * w) / 6f;
            for (int pp = 1; pp <= 6; pp++) {
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                // r jitters each endpoint by up to ±4.5u, and the control point is pushed 1.6r the
                // other way, bending each segment.
                float r = (float) (((seed >>> 33) % 1000) / 1000.0 - 0.5) * 9f * u;
                float ox = -0.05f * w + pp * step, oy = pp * slope / 6f + y0 + r;
                p.quadTo(ox - step / 2f, oy - r * 1.6f, ox, oy);
            }
            // Veins 0, 3, 6, 9 and 12 are bold, five of the fourteen.
            boolean bold = (v % 3 == 0);
            g.strokePath(p, (bold ? 0.28f : 0.12f) * u, C.alpha(pc, night ? (bold ? 0.55f : 0.35f) : (bold ? 0.16f : 0.10f)));
        }
    }

    /** Encaustic tiles — square grid with petal rosettes and four-ring crosses at the tile corners. */
    static void tiles(Gfx g, int w, int h, float u, Look look) {
        // Grid lines are spaced s apart both ways and run one cell past the edges. A petal rosette
        // sits at each tile centre, s/2 in, and a cross of four rings at the tile's lower-right
        // corner, so the rings land on grid intersections.
        float s = 13f * u, eps = 0.08f * u;
        int line = C.alpha(look.c("pattern"), look.night ? 0.16f : 0.07f);
        int petal = C.alpha(look.c("orn"), look.night ? 0.10f : 0.05f);
        int dot = C.alpha(look.c("orn2"), look.night ? 0.18f : 0.08f);
        for (float y = 0; y <= h + s; y += s) g.line(0, y, w, y, eps, line);
        for (float x = 0; x <= w + s; x += s) g.line(x, 0, x, h, eps, line);
        for (float cy = s / 2f; cy <= h + s; cy += s) {
            for (float cx = s / 2f; cx <= w + s; cx += s) {
                for (int k = 0; k < 8; k++) {
                    double a = k * (Math.PI / 4);
                    // The 8 petals are 45 degrees apart. Each lens starts m from the centre, ends
                    // at l1, and bulges pr either side of its midpoint through two quadratics.
                    float m = 0.08f * s, l1 = 0.33f * s, pr = 0.075f * s;
                    float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
                    GPath pd = new GPath().moveTo(cx + cos * m, cy + sin * m);
                    pd.quadTo(cx + cos * (m + l1) / 2f + (-sin) * pr, cy + sin * (m + l1) / 2f + cos * pr, cx + cos * l1, cy + sin * l1);
                    pd.quadTo(cx + cos * (m + l1) / 2f - (-sin) * pr, cy + sin * (l1 + m) / 2f - cos * pr, cx + cos * m, cy + sin * m);
                    g.path(pd.close(), petal);
                }
                g.circle(cx, cy, 0.06f * s, dot);
                float ax = cx + s / 2f, ay = cy + s / 2f, ar = s * 0.12f;
                // Each ring has radius ar and is centred ar from the corner point, so all four
                // rings pass through it.
                g.strokeCircle(ax - ar, ay, ar, 0.08f * u, line);
                g.strokeCircle(ax + ar, ay, ar, 0.08f * u, line);
                g.strokeCircle(ax, ay - ar, ar, 0.08f * u, line);
                g.strokeCircle(ax, ay + ar, ar, 0.08f * u, line);
            }
        }
    }

    /** Hex circles trellis. */
    static void circles(Gfx g, int w, int h, float u, int pc) {
        // Each step dy holds two rows; the second is 0.866r lower and shifted r/2. Circles of
        // radius 0.58r spaced r apart overlap their neighbours, since their diameter of 1.16r
        // exceeds the spacing.
        float r = 7f * u, dx = r, dy = r * 0.866f * 2, eps = 0.12f * u;
        for (float y = 0; y <= h + r; y += dy) {
            for (int row = 0; row < 2; row++) {
                float yy = y + row * r * 0.866f;
                for (float x = row == 1 ? r / 2 : 0; x <= w + r; x += dx) g.strokeCircle(x, yy, r * 0.58f, eps, pc);
            }
        }
    }

    /** Star lattice with diamonds and connecting lines. */
    static void lattice8(Gfx g, int w, int h, float u, int pc) {
        // Each cell of side s gets an 8-point star at its grid point, a diamond at its centre, and
        // two connectors to the next stars right and down.
        float s = 9f * u;
        for (float y = 0; y <= h + s; y += s) {
            for (float x = 0; x <= w + s; x += s) {
                float r = s * 0.36f;
                g.strokePath(new GPath().star(x, y, r, r * 0.72f, 8, 22.5f), 0.14f * u, pc);
                g.strokePath(new GPath().polygon(new float[]{x + s / 2, y + s / 2 - r * 0.45f, x + s / 2 + r * 0.45f, y + s / 2, x + s / 2, y + s / 2 + r * 0.45f, x + s / 2 - r * 0.45f, y + s / 2}), 0.12f * u, pc);
                // The connectors start and stop 0.95r (0.342s) from the star centres, so they
                // bridge only the gap between stars.
                g.line(x + r * 0.95f, y, x + s - r * 0.95f, y, 0.10f * u, pc);
                g.line(x, y + r * 0.95f, x, y + s - r * 0.95f, 0.10f * u, pc);
            }
        }
    }

    /** Dots grid. */
    static void dots(Gfx g, int w, int h, float u, int pc) {
        // Dots start at d and stay strictly inside the canvas, so none fall on the edges; with u =
        // 10 they are 32 apart.
        float d = 3.2f * u;
        for (float y = d; y < h; y += d) for (float x = d; x < w; x += d) g.circle(x, y, 0.16f * u, pc);
    }

    /** Staggered 8-point stars. */
    static void stars(Gfx g, int w, int h, float u, int pc) {
        float s = 10f * u, eps = 0.12f * u;
        int row = 0;
        // Rows are s apart starting at s/2. Even rows begin at s/2 and odd rows at s, giving a
        // half-step stagger.
        for (float y = s / 2; y < h; y += s, row++) {
            float off = (row % 2 == 0) ? s / 2 : s;
            for (float x = off; x < w; x += s) g.strokePath(new GPath().star(x, y, 1.1f * u, 0.45f * u, 8, 0), eps, pc);
        }
    }

    /** Arcades of pointed arches. */
    static void arcade(Gfx g, int w, int h, float u, Look look) {
        // Columns target about 6u each, with at least 3, and cw divides the width evenly. For w =
        // 1000 and u = 6, cols = 28 and cw ≈ 35.7. Each arch is inset 12% of cw on both sides,
        // stands 7u tall and rests 1.6u above the bottom.
        float bot = h - 1.6f * u, span = 6f * u, pad = 7f * u;
        int pc = C.alpha(look.c("orn"), look.night ? 0.30f : 0.18f);
        int cols = Math.max(3, Math.round(w / span));
        float cw = (float) w / cols;
        for (int i = 0; i < cols; i++) {
            float ax = i * cw + cw * 0.12f, bx = (i + 1) * cw - cw * 0.12f;
            g.strokePath(pointedArch(ax, bot - pad, bx, bot, 0.55f), 0.18f * u, pc);
        }
        g.line(0, bot, w, bot, 0.25f * u, C.alpha(look.c("orn"), look.night ? 0.5f : 0.35f));
    }

    /** Zellige band of alternating stars and stepped star shapes. */
    static void zelligeBand(Gfx g, float x0, float y0, float x1, float y1, float u, Look look) {
        // Cells are square with side equal to the band height, alternating between a star pair and
        // an eight-vertex stepped star drawn in acc.
        float s = y1 - y0;
        g.rect(x0, y0, x1, y1, look.c("orn"));
        int acc = look.c("orn2");
        int i = 0;
        for (float x = x0; x < x1; x += s, i++) {
            float cx = x + s / 2f, cy = y0 + s / 2f;
            if (i % 2 == 0) {
                g.path(new GPath().star(cx, cy, s * 0.42f, s * 0.27f, 8, 22.5f), 0xFFFFFFFF);
                g.path(new GPath().star(cx, cy, s * 0.22f, s * 0.12f, 8, 0), acc);
            } else {
                float r = s * 0.30f;
                // The stepped star has four long points at 1.2r and inner corners at (±0.45r,
                // ±0.45r).
                g.path(new GPath().polygon(new float[]{cx, cy - r * 1.2f, cx + r * 0.45f, cy - r * 0.45f, cx + r * 1.2f, cy,
                        cx + r * 0.45f, cy + r * 0.45f, cx, cy + r * 1.2f, cx - r * 0.45f, cy + r * 0.45f, cx - r * 1.2f, cy,
                        cx - r * 0.45f, cy - r * 0.45f}), acc);
            }
        }
        // Two thin lines run 0.12u inside the top and bottom edges.
        g.line(x0, y0 + 0.12f * u, x1, y0 + 0.12f * u, 0.15f * u, C.alpha(0xFFFFFFFF, 0.6f));
        g.line(x0, y1 - 0.12f * u, x1, y1 - 0.12f * u, 0.15f * u, C.alpha(0xFFFFFFFF, 0.6f));
    }

    /** 8-lobed rosette. */
    static void rosette(Gfx g, float x, float y, float r, Look look) {
        // Eight ring circles of radius r/2 are centred r/2 out, so each passes through the centre
        // and the rosette reaches r. The star and the look.c("bg") dot go on top.
        int petal = C.alpha(look.c("orn"), look.night ? 0.55f : 0.45f);
        int center = C.alpha(look.c("orn2"), 0.85f);
        for (int k = 0; k < 8; k++) {
            double a = k * (Math.PI / 4);
            g.strokeCircle((float) (x + Math.cos(a) * r * 0.5), (float) (y + Math.sin(a) * r * 0.5), r * 0.5f, r * 0.03f, petal);
        }
        g.path(new GPath().star(x, y, r * 0.42f, r * 0.24f, 8, 22.5f), center);
        g.circle(x, y, r * 0.12f, look.c("bg"));
    }

    // ---------- frame shape helpers ----------

    /** Fill a path with a vertical gradient, drawn as 14 clipped horizontal bands. */
    static void fillVertical(Gfx g, GPath shape, float y0, float y1, int panel, int ink) {
        // Each of the 14 bands is clipped to its own strip, widened 0.5 above and below so
        // neighbours overlap, and the last band runs to y1 + 1. The mix factor i/13 goes from 0 at
        // the top band to 1 at the bottom; for y0 = 0 and y1 = 70 the strips are 5 tall. The
        // ±100000 clip leaves the shape's horizontal extent unclipped.
        int steps = 14;
        float sh = (y1 - y0) / steps;
        for (int i = 0; i < steps; i++) {
            g.save();
            g.clip(-100000f, y0 + i * sh - 0.5f, 100000f, i == steps - 1 ? y1 + 1.0f : y0 + (i + 1) * sh + 0.5f);
            g.path(shape, C.mix(panel, ink, (float) i / (steps - 1)));
            g.restore();
        }
    }

    /** Octagon with corners cut at 29% of the shorter side. */
    static GPath octagon(float x0, float y0, float x1, float y1) {
        // For a 100 by 60 rectangle, c = 17.4, so each corner is cut 17.4 along both edges.
        float c = Math.min(x1 - x0, y1 - y0) * 0.29f;
        return new GPath().polygon(new float[]{
            x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - c,
            x1 - c, y1, x0 + c, y1, x0, y1 - c, x0, y0 + c});
    }

    // ---------- arch geometry ----------

    /** Pointed arch outline, open at the base: legs at x0/x1 rise from y1 to
     *  the springing line, apex at y0; t is the legs' share of the height. */
    public static GPath pointedArch(float x0, float y0, float x1, float y1, float t) {
        // spr is the springing line where the legs end and the curves begin. For y0 = 0, y1 = 100
        // and t = 0.62, spr = 38. Each cubic leaves its leg vertically and reaches the apex from
        // controls 0.18w either side of mid. The path is left open, so callers close it when they
        // want a filled area.
        float w = x1 - x0, spr = y0 + (y1 - y0) * (1 - t), mid = (x0 + x1) / 2f;
        GPath p = new GPath().moveTo(x0, y1).lineTo(x0, spr);
        p.cubicTo(x0, spr - (spr - y0) * 0.55f, mid - w * 0.18f, y0 + (spr - y0) * 0.15f, mid, y0);
        p.cubicTo(mid + w * 0.18f, y0 + (spr - y0) * 0.15f, x1, spr - (spr - y0) * 0.55f, x1, spr);
        p.lineTo(x1, y1);
        return p;
    }

    /** Horseshoe arch area — elliptic arc centred archH below y0, legs down to y1. */
    static GPath horseshoe(float x0, float y0, float x1, float y1, float archH) {
        // The arc's half-width r is 95.5% of the half-width, and its ellipse centre lies archH
        // below y0. (sx, cy + rise) is the ellipse point at 160 degrees, where the arc begins, so
        // the leg steps in and joins it without a gap.
        float w = x1 - x0, mid = (x0 + x1) / 2f, r = w / 2f * 0.955f;
        float cy = y0 + archH, rise = (float) (archH * Math.sin(Math.toRadians(20))), sx = mid - r * (float) Math.cos(Math.toRadians(20));
        GPath p = new GPath().moveTo(x0, y1).lineTo(x0, cy + rise).lineTo(sx, cy + rise);
        p.arc(mid, cy, r, archH, 180 - 20, 180 + 20 * 2, false); // up over top to the other spring
        p.lineTo(x1, cy + rise).lineTo(x1, y1).close();
        return p;
    }

    /** Multifoil arch area — n cusped lobes; crown at y0, springing at y0+archH. */
    static GPath multifoil(float x0, float y0, float x1, float y1, float archH, int n) {
        // The half-ellipse from 180 to 360 degrees is split into n lobes. Each quadratic's control
        // is pushed out to 1.13 times the radius at the lobe's mid-angle, so lobes bulge outward
        // and meet in cusps.
        float w = x1 - x0, mid = (x0 + x1) / 2f, cy = y0 + archH;
        GPath p = new GPath().moveTo(x0, y1).lineTo(x0, cy);
        float bet = 180f / n, amp = 1.13f;
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(180 + (i + 1) * bet), am = Math.toRadians(180 + (i + 0.5) * bet);
            float tx = (float) (mid + w / 2f * Math.cos(a)), ty = (float) (cy + archH * Math.sin(a));
            p.quadTo((float) (mid + w / 2f * amp * Math.cos(am)), (float) (cy + archH * amp * Math.sin(am)), tx, ty);
        }
        p.lineTo(x1, y1).close();
        return p;
    }

    /** Rounded card with an ogee crown of width neckW rising archH above the body. */
    static GPath ogeeCard(float x0, float y0, float x1, float y1, float archH, float neckW, float r) {
        float mid = (x0 + x1) / 2f, spr = y0 + archH, half = neckW / 2f;
        // r is capped at a quarter of the width and a third of the body height below the springing
        // line, so corners cannot overlap the neck or each other.
        r = Math.min(r, Math.min((x1 - x0) / 4f, (y1 - spr) / 3f));
        // The path starts just after the top-left corner, runs to the neck, climbs the ogee to the
        // crown at y0 and comes down, then goes around the body with quadratic corners.
        GPath p = new GPath().moveTo(x0 + r, spr);
        p.lineTo(mid - half, spr);
        p.cubicTo(mid - half * 0.55f, spr, mid - half * 0.62f, y0 + archH * 0.42f, mid - half * 0.25f, y0 + archH * 0.22f);
        p.quadTo(mid - half * 0.06f, y0 + archH * 0.10f, mid, y0);
        p.quadTo(mid + half * 0.06f, y0 + archH * 0.10f, mid + half * 0.25f, y0 + archH * 0.22f);
        p.cubicTo(mid + half * 0.62f, y0 + archH * 0.42f, mid + half * 0.55f, spr, mid + half, spr);
        p.lineTo(x1 - r, spr).quadTo(x1, spr, x1, spr + r);
        p.lineTo(x1, y1 - r).quadTo(x1, y1, x1 - r, y1);
        p.lineTo(x0 + r, y1).quadTo(x0, y1, x0, y1 - r);
        p.lineTo(x0, spr + r).quadTo(x0, spr, x0 + r, spr);
        return p.close();
    }

    // ---------- frame primitives ----------

    /** Draw the named frame behind a rect; return the inset content rect {x0,y0,x1,y1}. */
    public static float[] frame(Gfx g, String style, float x0, float y0, float x1, float y1, float u,
                                 Look look, int fill, int stroke, float sw, float radius) {
        // A zero fill or stroke falls back to the look's "panel" or "orn". A null style becomes
        // "none" and reaches the default case. !(radius >= 0) also catches NaN, so negative or NaN
        // radii become 1.6u.
        int panel = (fill != 0) ? fill : look.c("panel");
        stroke = (stroke != 0) ? stroke : look.c("orn");
        int g2 = look.c("orn2");
        float w = x1 - x0, h = y1 - y0;
        if (style == null) style = "none";
        if (!(radius >= 0)) radius = 1.6f * u;
        switch (style) {
            case "plaque": {
                // The corner cut is at most 2.4u and never more than 20% of the shorter side.
                float c = Math.min(2.4f * u, Math.min(w, h) * 0.2f);
                GPath o = new GPath().polygon(new float[]{x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - c, x1 - c, y1, x0 + c, y1, x0, y1 - c, x0, y0 + c});
                g.path(o, panel); g.strokePath(o, sw > 0 ? sw : 0.28f * u, stroke);
                float in = 0.7f * u, ci = c;
                g.strokePath(new GPath().polygon(new float[]{x0 + ci + 0.4f * in, y0 + in, x1 - ci - 0.4f * in, y0 + in, x1 - in, y0 + ci + 0.4f * in, x1 - in, y1 - ci - 0.4f * in, x1 - ci - 0.4f * in, y1 - in, x0 + ci + 0.4f * in, y1 - in, x0 + in, y1 - ci - 0.4f * in, x0 + in, y0 + ci + in * 0.4f}), 0.12f * u, C.alpha(g2, 0.9f));
                return inset(x0, y0, x1, y1, 1.6f * u);
            }
            case "banner": {
                // t is the depth of the V notch cut into each end. The content rect clears it by
                // 0.8u.
                float t = Math.min(2.2f * u, h * 0.28f);
                GPath b = new GPath().polygon(new float[]{x0, y0, x1, y0, x1 - t, (y0 + y1) / 2f, x1, y1, x0, y1, x0 + t, (y0 + y1) / 2f});
                g.path(b, panel); g.strokePath(b, sw > 0 ? sw : 0.25f * u, stroke);
                return new float[]{x0 + t + 0.8f * u, y0 + 0.8f * u, x1 - t - 0.8f * u, y1 - 0.8f * u};
            }
            case "archBanner": {
                // t is the crown height, at most 45% of h or 25% of w. max(1, h) guards the
                // division for tiny heights. For h = 20u and w = 60u, t = 9u and tt = 0.55.
                float t = Math.min(0.45f * h, w * 0.25f), tt = 1 - (t / Math.max(1, h));
                GPath a = pointedArch(x0, y0, x1, y1, tt).close();
                g.path(a, C.alpha(look.c("hdrBg"), 0.92f)); g.strokePath(a, sw > 0 ? sw : 0.32f * u, g2);
                g.strokePath(pointedArch(x0 + 0.9f * u, y0 + 1.2f * u, x1 - 0.9f * u, y1, tt), 0.12f * u, C.alpha(g2, 0.7f));
                return new float[]{x0 + w * 0.12f, y0 + t * 0.55f, x1 - w * 0.12f, y1 - 0.6f * u};
            }
            case "ornateBanner": {
                // t is the depth of the curved ends; the small stars are centred in those ends and
                // the content stays 1.1t in.
                float t = Math.min(3.2f * u, h * 0.42f);
                GPath b = new GPath().moveTo(x0 + t, y0).lineTo(x1 - t, y0);
                b.quadTo(x1 - t * 0.2f, y0 + h * 0.15f, x1, (y0 + y1) / 2f);
                b.quadTo(x1 - t * 0.2f, y1 - h * 0.15f, x1 - t, y1).lineTo(x0 + t, y1);
                b.quadTo(x0 + t * 0.2f, y1 - h * 0.15f, x0, (y0 + y1) / 2f);
                b.quadTo(x0 + t * 0.2f, y0 + h * 0.15f, x0 + t, y0).close();
                g.path(b, C.alpha(look.c("hdrBg"), 0.9f)); g.strokePath(b, sw > 0 ? sw : 0.32f * u, g2);
                g.strokeRoundRect(x0 + t * 0.9f, y0 + 0.6f * u, x1 - t * 0.9f, y1 - 0.6f * u, 0.4f * u, 0.12f * u, C.alpha(g2, 0.8f));
                g.path(new GPath().star(x0 + t * 0.45f, (y0 + y1) / 2f, t * 0.28f, t * 0.13f, 8, 22.5f), g2);
                g.path(new GPath().star(x1 - t * 0.45f, (y0 + y1) / 2f, t * 0.28f, t * 0.13f, 8, 22.5f), g2);
                return new float[]{t * 1.1f + x0, y0 + 0.8f * u, x1 - t * 1.1f, y1 - 0.8f * u};
            }
            case "octagon": {
                float t = Math.min(w, h);
                GPath o = octagon(x0, y0, x1, y1);
                g.path(o, panel); g.strokePath(o, sw > 0 ? sw : 0.32f * u, stroke);
                g.strokePath(octagon(x0 + 0.8f * u, y0 + 0.8f * u, x1 - 0.8f * u, y1 - 0.8f * u), 0.12f * u, g2);
                // The content rect uses c = 0.2 of the shorter side, inset 0.6c horizontally and
                // 0.35c vertically.
                float c = t * 0.2f;
                return new float[]{x0 + c * 0.6f, y0 + c * 0.35f, x1 - c * 0.6f, y1 - c * 0.35f};
            }
            case "horseshoe": {
                // The arch height is at most 42% of h or 38% of w. The inner outline shrinks by
                // 0.9u on each side and in height.
                float t = Math.min(0.42f * h, w * 0.38f);
                GPath a = horseshoe(x0, y0, x1, y1, t);
                g.path(a, panel); g.strokePath(a, sw > 0 ? sw : 0.35f * u, stroke);
                g.strokePath(horseshoe(x0 + 0.9f * u, y0 + 0.9f * u, x1 - 0.9f * u, y1, t - 0.9f * u), 0.14f * u, g2);
                return new float[]{x0 + w * 0.07f, y0 + t * 0.62f, x1 - w * 0.07f, y1 - 0.9f * u};
            }
            case "norlevex": {
                // The crown takes at most half the height or half the width. The two pilaster
                // strips rise 40% of h from the bottom inside the legs, and the content starts 72%
                // of the way down the crown.
                float archH = Math.min(0.5f * h, w * 0.5f), t = 1 - archH / Math.max(1, h);
                GPath a = pointedArch(x0, y0, x1, y1, t).close();
                g.path(a, panel); g.strokePath(a, sw > 0 ? sw : 0.38f * u, stroke);
                g.strokePath(pointedArch(x0 + 1.1f * u, y0 + 1.6f * u, x1 - 1.1f * u, y1, t), 0.15f * u, g2);
                g.rect(x0 + 0.35f * u, y1 - 0.4f * h, x0 + 0.95f * u, y1, C.alpha(g2, 0.75f));
                g.rect(x1 - 0.95f * u, y1 - 0.4f * h, x1 - 0.35f * u, y1, C.alpha(g2, 0.75f));
                return new float[]{x0 + w * 0.08f, y0 + archH * 0.72f, x1 - w * 0.08f, y1 - 1.1f * u};
            }
            case "ogee": {
                float archH = Math.min(0.20f * h, w * 0.20f);
                // The neck is at most 42% of the width or 3.2 times the crown height. The inner
                // card shrinks each measure by multiples of in and clamps its radius at 0.
                float neckW = Math.min(w * 0.42f, archH * 3.2f);
                GPath c = ogeeCard(x0, y0, x1, y1, archH, neckW, radius);
                g.path(c, panel);
                g.strokePath(c, sw > 0 ? sw : 0.28f * u, stroke);
                float in = 0.8f * u;
                g.strokePath(ogeeCard(x0 + in, y0 + in, x1 - in, y1 - in, archH - 0.4f * in, neckW - 1.2f * in, Math.max(0, radius - in)),
                    0.10f * u, C.alpha(g2, 0.75f));
                g.path(new GPath().star((x0 + x1) / 2f, y0 + archH * 0.42f, archH * 0.16f, archH * 0.07f, 8, 22.5f), C.alpha(g2, 0.9f));
                return new float[]{x0 + 1.4f * u, y0 + archH + 0.7f * u, x1 - 1.4f * u, y1 - 1.2f * u};
            }
            case "goldPlaque": {
                // Cylindrical bar — pointed ends, vertical gradient fill
                float t = Math.min(h * 0.55f, w * 0.12f);
                GPath p = new GPath().moveTo(x0 + t, y0).lineTo(x1 - t, y0)
                    .quadTo(x1 - t * 0.25f, y0 + h * 0.10f, x1, (y0 + y1) / 2f)
                    .quadTo(x1 - t * 0.25f, y1 - h * 0.10f, x1 - t, y1).lineTo(x0 + t, y1)
                    .quadTo(x0 + t * 0.25f, y1 - h * 0.10f, x0, (y0 + y1) / 2f)
                    .quadTo(x0 + t * 0.25f, y0 + h * 0.10f, x0 + t, y0).close();
                // fillVertical takes g2 for the top band and stroke for the bottom.
                fillVertical(g, p, y0, y1, g2, stroke);
                g.strokePath(p, sw > 0 ? sw : 0.24f * u, C.mix(stroke, 0xFF000000, 0.35f));
                float in = 0.55f * u;
                g.strokePath(new GPath().moveTo(x0 + t + in, y0 + in).lineTo(x1 - t - in, y0 + in)
                    .quadTo(x1 - t * 0.25f - in, y0 + h * 0.10f + in * 0.5f, x1 - in * 1.6f, (y0 + y1) / 2f)
                    .quadTo(x1 - t * 0.25f - in, y1 - h * 0.10f - in * 0.5f, x1 - t - in, y1 - in)
                    .lineTo(x0 + t + in, y1 - in)
                    .quadTo(x0 + t * 0.25f + in, y1 - h * 0.10f - in * 0.5f, x0 + in * 1.6f, (y0 + y1) / 2f)
                    .quadTo(x0 + t * 0.25f + in, y0 + h * 0.10f + in * 0.5f, x0 + t + in, y0 + in).close(),
                    0.10f * u, C.alpha(C.mix(stroke, 0xFF000000, 0.5f), 0.8f));
                return new float[]{x0 + t * 0.9f, y0 + h * 0.12f, x1 - t * 0.9f, y1 - h * 0.12f};
            }
            case "multifoil": {
                float t = Math.min(0.42f * h, w * 0.4f);
                // The lobed crown starts 13% of t below y0 and uses nine lobes; the inner copy is
                // shifted 0.9u in and 1u down.
                GPath a = multifoil(x0, y0 + t * 0.13f, x1, y1, t * 0.87f, 9);
                g.path(a, panel); g.strokePath(a, sw > 0 ? sw : 0.32f * u, stroke);
                g.strokePath(multifoil(x0 + 0.9f * u, y0 + t * 0.13f + 1.0f * u, x1 - 0.9f * u, y1, t * 0.87f - 1.0f * u, 9), 0.13f * u, g2);
                return new float[]{x0 + w * 0.07f, y0 + t * 0.7f, x1 - w * 0.07f, y1 - 0.9f * u};
            }
            case "slab": {
                g.rect(x0, y0, x1, y1, panel);
                return inset(x0, y0, x1, y1, 1.0f * u);
            }
            case "strip": {
                g.rect(x0, y0, x1, y1, panel);
                g.line(x0, y0 + 0.15f * u, x1, y0 + 0.15f * u, sw > 0 ? sw : 0.25f * u, stroke);
                g.line(x0, y1 - 0.15f * u, x1, y1 - 0.15f * u, sw > 0 ? sw : 0.25f * u, stroke);
                return new float[]{x0 + 1.2f * u, y0 + 0.6f * u, x1 - 1.2f * u, y1 - 0.6f * u};
            }
            case "tickerStrip": {
                fill = (fill != 0) ? fill : look.c("tickBg");
                // The radius is capped at half the strip height, so the ends are at most fully
                // rounded.
                g.roundRect(x0, y0, x1, y1, Math.min(radius, (y1 - y0) / 2f), fill);
                if (sw > 0) g.strokeRoundRect(x0, y0, x1, y1, Math.min(radius, (y1 - y0) / 2f), sw, stroke);
                return new float[]{x0 + 1.2f * u, y0 + 0.4f * u, x1 - 1.2f * u, y1 - 0.4f * u};
            }
            case "card": case "cardTop": case "cardBottom": {
                float r = radius;
                if ("card".equals(style)) {
                    g.roundRect(x0, y0, x1, y1, r, panel);
                    if (sw > 0) g.strokeRoundRect(x0, y0, x1, y1, r, sw, stroke);
                } else if ("cardTop".equals(style)) {
                    // The top variant is drawn r taller below y1, and the bottom variant r taller
                    // above y0. Between y0 and y1 this leaves square corners on the open side and
                    // rounded corners on the other.
                    g.roundRect(x0, y0, x1, y1 + r, r, panel);
                } else {
                    g.roundRect(x0, y0 - r, x1, y1, r, panel);
                }
                return inset(x0, y0, x1, y1, "card".equals(style) ? 1.2f * u : 1.0f * u);
            }
            case "outline": {
                g.roundRect(x0, y0, x1, y1, radius, C.alpha(panel, 0.60f));
                g.strokeRoundRect(x0, y0, x1, y1, radius, sw > 0 ? sw : 0.30f * u, stroke);
                g.strokeRoundRect(x0 + 0.6f * u, y0 + 0.6f * u, x1 - 0.6f * u, y1 - 0.6f * u, Math.max(0, radius - 0.6f * u), 0.12f * u, C.alpha(g2, 0.8f));
                return inset(x0, y0, x1, y1, 1.4f * u);
            }
            case "parchment": {
                g.roundRect(x0, y0, x1, y1, 1.0f * u, panel);
                g.strokeRoundRect(x0 + 0.3f * u, y0 + 0.3f * u, x1 - 0.3f * u, y1 - 0.3f * u, 0.8f * u, sw > 0 ? sw : 0.6f * u, g2);
                g.strokeRoundRect(x0 + 1.2f * u, y0 + 1.2f * u, x1 - 1.2f * u, y1 - 1.2f * u, 0.5f * u, 0.18f * u, stroke);
                float d = 1.5f * u;
                int g3 = panel;
                for (float[] pt : new float[][]{{x0 + 1.2f * u, y0 + 1.2f * u}, {x1 - 1.2f * u, y0 + 1.2f * u}, {x0 + 1.2f * u, y1 - 1.2f * u}, {x1 - 1.2f * u, y1 - 1.2f * u}}) {
                    g.path(new GPath().star(pt[0], pt[1], d, d * 0.45f, 8, 22.5f), stroke);
                    g.circle(pt[0], pt[1], d * 0.3f, g3);
                }
                float cx = (x0 + x1) / 2f;
                g.path(new GPath().polygon(new float[]{cx, y0 + 0.15f * u, cx + 1.4f * u, y0 + 0.9f * u, cx, y0 + 1.65f * u, cx - 1.4f * u, y0 + 0.9f * u}), stroke);
                g.path(new GPath().polygon(new float[]{cx, y1 - 0.15f * u, cx + 1.4f * u, y1 - 0.9f * u, cx, y1 - 1.65f * u, cx - 1.4f * u, y1 - 0.9f * u}), stroke);
                return inset(x0, y0, x1, y1, 2.2f * u);
            }
            case "glass": {
                g.roundRect(x0, y0, x1, y1, radius, panel);
                g.strokeRoundRect(x0, y0, x1, y1, radius, sw > 0 ? sw : 0.18f * u, C.alpha(stroke, 0.85f));
                g.strokeRoundRect(x0 + 0.7f * u, y0 + 0.7f * u, x1 - 0.7f * u, y1 - 0.7f * u, Math.max(0, radius - 0.7f * u), 0.08f * u, C.alpha(g2, 0.5f));
                return inset(x0, y0, x1, y1, 1.6f * u);
            }
            default: {
                if (fill != 0) g.roundRect(x0, y0, x1, y1, radius, fill);
                if (sw > 0) g.strokeRoundRect(x0, y0, x1, y1, radius, sw, stroke);
                // Without a fill or a stroke nothing is drawn, and the content is inset only 0.3u.
                return inset(x0, y0, x1, y1, fill != 0 || sw > 0 ? 1.0f * u : 0.3f * u);
            }
        }
    }

    static float[] inset(float x0, float y0, float x1, float y1, float i) {
        // The inset is capped at a quarter of each dimension, so the rect never inverts. For a box
        // 4u wide and i = 1.6u, the horizontal inset is 1u and the content is 2u wide.
        float ix = Math.min(i, (x1 - x0) / 4f), iy = Math.min(i, (y1 - y0) / 4f);
        return new float[]{x0 + ix, y0 + iy, x1 - ix, y1 - iy};
    }

    // ---------- small icons ----------

    public static void phoneIcon(Gfx g, float cx, float cy, float s, int stroke, int ornament) {
        // The phone body is outlined 0.50s by 0.86s, with a short line near its bottom edge. A
        // diagonal line across the whole icon is drawn last with ornament.
        float bw = s * 0.50f, bh = s * 0.86f;
        g.strokeRoundRect(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2, s * 0.08f, s * 0.07f, stroke);
        g.line(cx - bw * 0.18f, cy + bh * 0.36f, cx + bw * 0.18f, cy + bh * 0.36f, s * 0.05f, stroke);
        g.line(cx - s * 0.45f, cy - s * 0.45f, cx + s * 0.45f, cy + s * 0.45f, s * 0.08f, ornament);
    }
}
