/*
 * Draws an analog clock through `Gfx`, painting in order: an optional ornament ring, then the face
 * fill and a style-specific rim, 60 ticks, numerals sized by `TextFit`, the hour and minute hands,
 * the optional seconds hand and the center cap. Because later shapes paint over earlier ones, the
 * hands and cap come last. When an ornament is drawn, the face shrinks to 74% of the given radius.
 * Colors are looked up in `Look` by key, and angles put index 0 a quarter turn back from the +x
 * axis, at (cx, cy - r).
 */
package app.norlevex.core.render;

/**
 * Analog clock drawing: face styles, ticks, numerals, hands and an optional
 * decorative ring around the face.
 */
public final class ClockDraw {

    private ClockDraw() {}

    /** Decorative ring (mandala or rosette) between the face and the outer radius. */
    static void ornament(Gfx g, float cx, float cy, float faceR, float outerR,
                         Look look, String style) {
        int ornA = look.c("orn"), ornB = look.c("orn2");
        if ("mandala".equals(style)) {
            for (int layer = 0; layer < 2; layer++) {
                float ri = faceR * (layer == 0 ? 1f : 1.02f);
                // Reach of each petal layer: the outer layer aims at outerR, the inner one at 62%
                // of the ring depth.
                float rm = layer == 0 ? outerR : faceR + (outerR - faceR) * 0.62f;
                int c = layer == 0 ? ornA : C.mix(ornA, ornB, 0.5f);
                int petals = 24;
                for (int i = 0; i < petals; i++) {
                    double a0 = ((layer == 0 ? 0 : 0.5) + i) * Math.PI * 2 / petals;
                    double a1 = a0 + Math.PI * 2 / petals, am = (a0 + a1) / 2;
                    GPath p = new GPath()
                            .moveTo((float) (cx + Math.cos(a0) * ri), (float) (cy + Math.sin(a0) * ri));
                    // A quadratic curve peaks midway between its chord and its control point. With
                    // faceR = 0.74*outerR, the outer petal tip lands near 0.5*0.74*cos(7.5°) +
                    // 0.5*1.08, about 0.907 of outerR.
                    p.quadTo((float) (cx + Math.cos(am) * rm * 1.08f),
                            (float) (cy + Math.sin(am) * rm * 1.08f),
                            (float) (cx + Math.cos(a1) * ri), (float) (cy + Math.sin(a1) * ri));
                    p.close();
                    // The outer layer is drawn at 85% alpha, and the inner layer is painted over
                    // it at full strength.
                    g.path(p, layer == 0 ? C.alpha(c, 0.85f) : c);
                    // Each petal gets a thin outline in quarter-opacity black.
                    g.strokePath(p, outerR * 0.006f, C.alpha(0xFF000000, 0.25f));
                }
            }
            // A ring of 48 dots is placed at 98.5% of outerR.
            int dots = 48;
            for (int i = 0; i < dots; i++) {
                double a = Math.PI * 2 * i / dots;
                g.circle((float) (cx + Math.cos(a) * (outerR * 0.985f)),
                        (float) (cy + Math.sin(a) * (outerR * 0.985f)), outerR * 0.012f, ornB);
            }
            // This band is drawn last so it covers the petal bases along the face edge.
            g.strokeCircle(cx, cy, faceR * 1.02f, outerR * 0.02f, ornB);
        } else if ("rosette".equals(style)) {
            // A faint disc sits under the rosette.
            g.circle(cx, cy, outerR * 0.98f, C.alpha(ornA, 0.18f));
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2 * i / 16;
                // There are 16 circles centred mid-ring, each with radius 0.55 of the ring depth,
                // so they reach 5% past both ring edges.
                g.strokeCircle((float) (cx + Math.cos(a) * (faceR + (outerR - faceR) * 0.5f)),
                        (float) (cy + Math.sin(a) * (faceR + (outerR - faceR) * 0.5f)),
                        (outerR - faceR) * 0.55f, outerR * 0.012f, ornA);
                // A four-point star near the outer edge is rotated to the spoke's angle.
                g.path(new GPath().star((float) (cx + Math.cos(a) * outerR * 0.95f),
                        (float) (cy + Math.sin(a) * outerR * 0.95f),
                        (outerR - faceR) * 0.2f, (outerR - faceR) * 0.08f, 4,
                        (float) Math.toDegrees(a)), ornB);
            }
            // A 16-point star is stroked between the face and the outer edge.
            g.strokePath(new GPath().star(cx, cy, outerR * 0.99f, faceR * 1.06f, 16, 0f),
                    outerR * 0.01f, C.alpha(ornB, 0.8f));
            g.strokeCircle(cx, cy, faceR * 1.03f, outerR * 0.025f, ornA);
            g.strokeCircle(cx, cy, outerR * 0.99f, outerR * 0.012f, ornB);
        }
    }

    /**
     * Draws the clock with no ornament.
     */
    public static void analog(Gfx g, TextFit fit, float cx, float cy, float radius,
                              long millis, Look look, String faceStyle, boolean seconds) {
        analog(g, fit, cx, cy, radius, millis, look, faceStyle, seconds, "none");
    }

    /** Public analog with ornament: the layout box is reduced by the ring depth first. */
    public static void analog(Gfx g, TextFit fit, float cx, float cy, float radius,
                              long millis, Look look, String faceStyle, boolean seconds,
                              String ornamentStyle) {
        float R = radius;
        // A null, empty or "none" style draws no ring. Otherwise the ring takes the outer 26%:
        // radius 100 leaves a face of 74.
        if (ornamentStyle != null && !"none".equals(ornamentStyle) && ornamentStyle.length() > 0) {
            float fr = radius * 0.74f;
            ornament(g, cx, cy, fr, radius, look, ornamentStyle);
            R = fr;
        }
        int face = look.c("face"), ornA = look.c("orn"), ornB = look.c("orn2");
        int handsC = look.c("hands"), secC = look.c("sec"), numC = look.c("faceNum");
        float faceR = R, m = faceR / 10f;

        /* ---------- face ---------- */
        g.circle(cx, cy, faceR, face);
        // Any style not matched below gets the classic rim.
        if ("medallion".equals(faceStyle) || "mandala".equals(faceStyle)) {
            g.strokeCircle(cx, cy, faceR, faceR * 0.035f, C.mix(ornA, 0xFF000000, 0.2f));
            g.strokeCircle(cx, cy, faceR * 0.93f, faceR * 0.01f, C.alpha(handsC, 0.35f));
        } else if ("star8".equals(faceStyle)) {
            g.strokeCircle(cx, cy, faceR, faceR * 0.05f, ornA);
            g.strokePath(new GPath().star(cx, cy, faceR * 0.93f, faceR * 0.7f, 8, 22.5f),
                    faceR * 0.018f, C.alpha(ornB, 0.8f));
        } else if ("norlevex".equals(faceStyle)) {
            g.strokeCircle(cx, cy, faceR, faceR * 0.06f, ornA);
            g.strokeCircle(cx, cy, faceR * 0.9f, faceR * 0.015f, ornB);
        } else if ("zellige".equals(faceStyle)) {
            // Lays 24 alternating-color 15° segments in the band between 0.9 and 1.0 of faceR. The
            // second arc runs backwards (sweep -15) so the outline closes around the band.
            for (int i = 0; i < 24; i++) {
                GPath seg = new GPath();
                seg.arc(cx, cy, faceR, faceR, i * 15, 15, true);
                seg.arc(cx, cy, faceR * 0.9f, faceR * 0.9f, (i + 1) * 15, -15, false);
                seg.close();
                g.path(seg, i % 2 == 0 ? ornA : ornB);
            }
        } else if ("gold".equals(faceStyle)) {
            g.strokeCircle(cx, cy, faceR, faceR * 0.05f, numC);
            g.strokeCircle(cx, cy, faceR * 0.92f, faceR * 0.012f, C.alpha(numC, 0.6f));
        } else if ("andalus".equals(faceStyle)) {
            g.strokeCircle(cx, cy, faceR, faceR * 0.055f, ornA);
            for (int i = 0; i < 12; i++) {
                double a = i * (Math.PI * 2 / 12);
                g.strokeCircle((float) (cx + Math.cos(a) * faceR * 0.97f),
                        (float) (cy + Math.sin(a) * faceR * 0.97f), faceR * 0.06f,
                        faceR * 0.012f, ornB);
            }
        } else { // classic
            g.strokeCircle(cx, cy, faceR, faceR * 0.04f, ornA);
        }

        /* ---------- ticks ---------- */
        for (int i = 0; i < 60; i++) {
            // Index 0 sits a quarter turn back, at 12 o'clock, and indices advance 6° each.
            double a = Math.PI * 2 * i / 60 - Math.PI / 2;
            boolean hourTick = i % 5 == 0;
            // Hour ticks run from 0.78 to 0.88 of faceR and minute ticks from 0.84.
            float r1 = hourTick ? faceR * 0.78f : faceR * 0.84f, r2 = faceR * 0.88f;
            if ("zellige".equals(faceStyle)) {
                // Ticks are pulled inward so they end inside the zellige band, which starts at
                // 0.9.
                r2 = faceR * 0.84f;
                r1 = hourTick ? faceR * 0.74f : faceR * 0.8f;
            }
            float w = hourTick ? faceR * 0.035f : faceR * 0.012f;
            int col = hourTick ? handsC : C.alpha(handsC, 0.55f);
            // In the star8 style, small four-point stars replace the hour ticks.
            if ("star8".equals(faceStyle) && hourTick) {
                float px = (float) (cx + Math.cos(a) * faceR * 0.82f), py = (float) (cy + Math.sin(a) * faceR * 0.82f);
                g.path(new GPath().star(px, py, faceR * 0.05f, faceR * 0.022f, 4,
                        (float) Math.toDegrees(a)), ornB);
            } else {
                g.line((float) (cx + Math.cos(a) * r1), (float) (cy + Math.sin(a) * r1),
                        (float) (cx + Math.cos(a) * r2), (float) (cy + Math.sin(a) * r2), w, col);
            }
        }

        /* ---------- numbers ---------- */
        boolean numerals = "gold".equals(faceStyle) || "classic".equals(faceStyle)
                || "andalus".equals(faceStyle) || "medallion".equals(faceStyle) || "mandala".equals(faceStyle);
        // Styles drawing all 12 numerals use size 0.20; every other style, including unrecognised
        // ones, draws only 3, 6, 9 and 12 at size 0.28.
        float fs = faceR * (numerals ? 0.20f : 0.28f);
        // The two-digit "12" is fitted once, and that fit is reused for every label so all
        // numerals share one size.
        float fit10 = fit.fitLine("12", look.numbers, fs * 1.15f, fs, faceR);
        for (int h = 1; h <= 12; h++) {
            if (!numerals && h % 3 != 0) continue;
            double a = Math.PI * 2 * h / 12 - Math.PI / 2;
            float rr = faceR * (numerals ? 0.60f : 0.62f);
            float tx = (float) (cx + Math.cos(a) * rr), ty = (float) (cy + Math.sin(a) * rr);
            // Each label's box is 2*fs wide and fs tall, centred on its position.
            fit.drawLine(String.valueOf(h), tx - fs, ty - fs / 2, tx + fs, ty + fs / 2,
                    look.numbers, fit10, numC, numC, 0);
        }

        /* ---------- hands ---------- */
        long total = millis / 1000;
        // Seconds are whole, while the minute and hour values keep their fraction so those hands
        // move smoothly. For millis 5,430,000: hr=1.508, mi=30.5, s=30.
        double s = total % 60, mi = (millis / 60000.0) % 60, hr = (millis / 3600000.0) % 12;
        // The hour hand is 0.50 of faceR long and the minute hand 0.74, each from `hand`'s taper.
        hand(g, cx, cy, hr / 12 * 360, faceR * 0.50f, faceR * 0.115f, handsC, faceR);
        hand(g, cx, cy, mi / 60 * 360, faceR * 0.74f, faceR * 0.085f, handsC, faceR);
        if (seconds) {
            // The seconds hand extends 0.18 behind the center, with a counterweight disc centred
            // at 0.14.
            double a = Math.toRadians(s / 60 * 360 - 90);
            g.line((float) (cx - Math.cos(a) * faceR * 0.18f), (float) (cy - Math.sin(a) * faceR * 0.18f),
                    (float) (cx + Math.cos(a) * faceR * 0.80f), (float) (cy + Math.sin(a) * faceR * 0.80f),
                    faceR * 0.028f, secC);
            g.circle((float) (cx - Math.cos(a) * faceR * 0.14f), (float) (cy - Math.sin(a) * faceR * 0.14f),
                    faceR * 0.045f, secC);
        }
        g.circle(cx, cy, faceR * 0.085f, handsC);
        // The center dot takes the seconds color when seconds are shown, otherwise the face color.
        g.circle(cx, cy, faceR * 0.035f, seconds ? secC : face);
        if (m < 0) g.circle(0, 0, 0, 0);
    }

    private static void hand(Gfx g, float cx, float cy, double angleDeg, float len, float w,
                             int color, float faceR) {
        // Degrees are clockwise from 12 o'clock; subtracting 90 matches the tick convention.
        double a = Math.toRadians(angleDeg - 90);
        // tapered: wide near the cap, narrow at the tip
        double px = -Math.sin(a), py = Math.cos(a);
        float back = faceR * 0.10f;
        float bx = (float) (cx - Math.cos(a) * back), by = (float) (cy - Math.sin(a) * back);
        float tx = (float) (cx + Math.cos(a) * len), ty = (float) (cy + Math.sin(a) * len);
        GPath p = new GPath();
        // The base width is w, 0.10 of faceR behind the center, and the tip width is w/1.7. For
        // w=11.5 the tip is about 6.76.
        p.moveTo((float) (bx + w * px / 2), (float) (by + w * py / 2));
        p.lineTo((float) (tx + w * px / 3.4f), (float) (ty + w * py / 3.4f));
        p.lineTo((float) (tx - w * px / 3.4f), (float) (ty - w * py / 3.4f));
        p.lineTo((float) (bx - px * w / 2), (float) (by - py * w / 2));
        p.close();
        g.path(p, color);
    }

}
