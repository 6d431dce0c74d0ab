/*
 * Builds vector outlines as two parallel growable arrays: one verb per segment in ops and that
 * verb's coordinates in pts, read in order (MOVE and LINE take 2 floats, QUAD 4, CUBIC 6, CLOSE
 * none). Every builder method first calls op() to reserve space, then appends its floats, updates
 * the current point and returns this for chaining. The shape helpers are composed only from those
 * primitives. mirroredX produces a reflected copy. Readers must use only the first nOps verbs and
 * nPts floats, because the rest of each array is spare capacity.
 */
package app.norlevex.core.render;

import java.util.Arrays;

/**
 * A small vector path: a list of MOVE/LINE/CUBIC/QUAD/CLOSE operations with
 * their coordinates. GPath owns geometry construction (arcs, rounded rects,
 * stars) so it is written once.
 */
public final class GPath {
    public static final byte MOVE = 0, LINE = 1, CUBIC = 2, CLOSE = 3, QUAD = 4;

    /**
     * Growth replaces these arrays through Arrays.copyOf, so a reference to ops or pts taken
     * before a later append can go stale.
     */
    public byte[] ops = new byte[32];
    public float[] pts = new float[128];   // pairs; CUBIC=6, QUAD=4, MOVE/LINE=2
    public int nOps, nPts;
    public boolean evenOdd;
    /**
     * Current point, set by every coordinate-carrying verb. close() leaves it untouched, so
     * lastX/lastY still report the last endpoint after a close.
     */
    private float cx, cy;

    /**
     * The caller must write exactly coords floats right after this call. pts grows to the larger
     * of double or exact need; for example, a length of 128 with nPts 126 and a CUBIC needing 6
     * gives 132 > 128, so pts grows to 256.
     */
    private void op(byte verb, int coords) {
        if (nOps == ops.length) ops = Arrays.copyOf(ops, nOps * 2);
        if (nPts + coords > pts.length) pts = Arrays.copyOf(pts, Math.max(pts.length * 2, nPts + coords));
        ops[nOps++] = verb;
    }

    public GPath moveTo(float x, float y) { op(MOVE, 2); pts[nPts++] = x; pts[nPts++] = y; cx = x; cy = y; return this; }
    public GPath lineTo(float x, float y) { op(LINE, 2); pts[nPts++] = x; pts[nPts++] = y; cx = x; cy = y; return this; }
    public GPath quadTo(float c1x, float c1y, float x, float y) {
        op(QUAD, 4); pts[nPts++] = c1x; pts[nPts++] = c1y; pts[nPts++] = x; pts[nPts++] = y; cx = x; cy = y; return this;
    }
    public GPath cubicTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
        op(CUBIC, 6); pts[nPts++] = c1x; pts[nPts++] = c1y; pts[nPts++] = c2x; pts[nPts++] = c2y;
        pts[nPts++] = x; pts[nPts++] = y; cx = x; cy = y; return this;
    }
    public GPath close() { op(CLOSE, 0); return this; }

    public float lastX() { return cx; }
    public float lastY() { return cy; }

    /** Elliptical arc approximated by cubics. Angles in degrees. */
    public GPath arc(float x, float y, float rx, float ry, float startDeg,
                     float sweepDeg, boolean startsNewSubpath) {
        // One cubic covers at most 90 degrees. A sweep of 200 gives ceil(2.22) = 3 segments of
        // about 66.7 degrees each. A zero sweep would give 0, so it is raised to 1.
        int nSeg = (int) Math.ceil(Math.abs(sweepDeg) / 90.0);
        if (nSeg < 1) nSeg = 1;
        double step = Math.toRadians(sweepDeg) / nSeg;
        double a = Math.toRadians(startDeg);
        float sx = (float) (x + rx * Math.cos(a)), sy = (float) (y + ry * Math.sin(a));
        // When the arc continues an existing path, lineTo joins it to the previous point;
        // roundRect relies on this to connect its edges to its corners.
        if (startsNewSubpath || nOps == 0) moveTo(sx, sy); else lineTo(sx, sy);
        // 4/3·tan(step/4) is the control-arm length for a cubic matching a circular arc, about
        // 0.5523 for a 90-degree step. A negative sweep makes step and k negative, so the arms
        // flip direction with it.
        double k = 4.0 / 3.0 * Math.tan(step / 4.0);
        for (int i = 0; i < nSeg; i++) {
            double a2 = a + step;
            double c1, s1, c2, s2;
            c1 = Math.cos(a); s1 = Math.sin(a); c2 = Math.cos(a2); s2 = Math.sin(a2);
            // The first control point leaves the start along its tangent (−sin, cos); the second
            // comes back along the tangent at the end. Both are scaled by rx and ry, which makes
            // the arc elliptical.
            cubicTo((float) (x + rx * (c1 - k * s1)), (float) (y + ry * (s1 + k * c1)),
                    (float) (x + rx * (c2 + k * s2)), (float) (y + ry * (s2 - k * c2)),
                    (float) (x + rx * c2), (float) (y + ry * s2));
            a = a2;
        }
        return this;
    }

    public GPath circle(float x, float y, float r) {
        arc(x, y, r, r, 0f, 360f, true);
        return close();
    }

    public GPath roundRect(float l, float t, float r, float b, float rad) {
        // The radius is clamped to half the shorter side: a 100 by 40 rect with rad 30 uses 20. A
        // zero or negative result, which includes an inverted rect, falls back to four straight
        // edges.
        rad = Math.min(rad, Math.min((r - l) / 2f, (b - t) / 2f));
        if (rad <= 0) return moveTo(l, t).lineTo(r, t).lineTo(r, b).lineTo(l, b).close();
        // Corners go top-right, bottom-right, bottom-left, top-left, with angles increasing. Each
        // arc starts where the preceding lineTo ended, so its joining line has zero length.
        moveTo(l + rad, t).lineTo(r - rad, t);
        arc(r - rad, t + rad, rad, rad, -90f, 90f, false);
        lineTo(r, b - rad);
        arc(r - rad, b - rad, rad, rad, 0f, 90f, false);
        lineTo(l + rad, b);
        arc(l + rad, b - rad, rad, rad, 90f, 90f, false);
        lineTo(l, t + rad);
        arc(l + rad, t + rad, rad, rad, 180f, 90f, false);
        return close();
    }

    /**
     * xy holds x,y pairs and needs an even length of at least 2; a trailing odd value would index
     * past the end.
     */
    public GPath polygon(float[] xy) {
        moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) lineTo(xy[i], xy[i + 1]);
        return close();
    }

    /** Star: gRad outer, iRad inner, n points, rotation deg. */
    public GPath star(float x, float y, float gRad, float iRad, int n, float rotDeg) {
        // There are 2n vertices spaced π/n apart, alternating gRad and iRad. For n = 5 the angular
        // step is 36 degrees.
        float[] xy = new float[n * 4];
        for (int i = 0; i < n * 2; i++) {
            double a = Math.toRadians(rotDeg) + Math.PI * i / n;
            float r = (i % 2 == 0) ? gRad : iRad;
            xy[i * 2] = (float) (x + r * Math.cos(a));
            xy[i * 2 + 1] = (float) (y + r * Math.sin(a));
        }
        return polygon(xy);
    }

    /** Mirror all points about a vertical axis. */
    public GPath mirroredX(float axis) {
        // Copies the arrays so the result shares no storage with this path. Each x becomes axis −
        // x and y is unchanged; with axis 100, x 30 becomes 70. The reflection also reverses the
        // winding direction.
        GPath m = new GPath();
        m.ops = Arrays.copyOf(ops, ops.length); m.pts = Arrays.copyOf(pts, pts.length);
        m.nOps = nOps; m.nPts = nPts; m.evenOdd = evenOdd;
        for (int i = 0; i < nPts; i += 2) m.pts[i] = axis - pts[i];
        m.cx = axis - cx; m.cy = cy;
        return m;
    }
}
