/*
 * Packs, unpacks and blends colors held as 32-bit ARGB ints, with alpha in the top byte. It parses
 * hex strings, formats them back, scales or replaces alpha, and interpolates channels. It also
 * computes relative luminance and contrast ratio from the RGB channels; `over` flattens a
 * translucent color onto a background through `mix`.
 */
package app.norlevex.core.render;

import java.util.Locale;

public final class C {
    private C() {}

    public static int parse(String hex, int fallback) {
        if (hex == null) return fallback;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        try {
            // Six digits get opaque alpha forced on. Parsing through `Long` keeps eight-digit
            // values above 0x7FFFFFFF, such as FF000000, from overflowing before the cast. Any
            // non-hex character throws and falls through to the fallback.
            if (s.length() == 6) return 0xFF000000 | (int) Long.parseLong(s, 16);
            if (s.length() == 8) return (int) Long.parseLong(s, 16);
            if (s.length() == 3) {
                int r = Character.digit(s.charAt(0), 16), g = Character.digit(s.charAt(1), 16),
                        b = Character.digit(s.charAt(2), 16);
                // `Character.digit` returns -1 for a non-hex character, which makes the OR
                // negative.
                if ((r | g | b) < 0) return fallback;
                // Multiplying by 17 doubles each shorthand digit: f gives 15*17=255 (0xFF) and 8
                // gives 136 (0x88).
                return 0xFF000000 | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
            }
        } catch (NumberFormatException ignored) {}
        return fallback;
    }

    /** "#RRGGBB" (or #AARRGGBB when translucent). */
    public static String hex(int argb) {
        int a = (argb >>> 24) & 0xFF;
        return a == 0xFF ? String.format(Locale.US, "#%06X", argb & 0xFFFFFF)
                : String.format(Locale.US, "#%08X", argb);
    }

    public static int alpha(int argb, float a) {
        // Scales the existing alpha rather than replacing it, with `a` clamped to [0,1]: alpha 128
        // at 0.5 gives 64.
        int aa = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, a)));
        return (aa << 24) | (argb & 0xFFFFFF);
    }

    public static int withAlpha(int argb, int a) {
        return ((a & 0xFF) << 24) | (argb & 0xFFFFFF);
    }

    public static int a(int argb) {
        return (argb >>> 24) & 0xFF;
    }

    public static int mix(int c1, int c2, float t) {
        // Alpha uses an unsigned shift so it is not sign-extended; the other channels are masked.
        int a1 = c1 >>> 24, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = c2 >>> 24, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // t=0 yields c1 and t=1 yields c2; red 0 to 255 at t=0.5 rounds 127.5 up to 128.
        return Math.round(a1 + (a2 - a1) * t) << 24
                | Math.round(r1 + (r2 - r1) * t) << 16
                | Math.round(g1 + (g2 - g1) * t) << 8
                | Math.round(b1 + (b2 - b1) * t);
    }

    private static double lin(int ch) {
        double c = ch / 255.0;
        // Converts an 8-bit sRGB channel to linear light, as in the WCAG luminance formula.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    public static double luminance(int argb) {
        // Alpha is ignored.
        return 0.2126 * lin((argb >> 16) & 0xFF)
                + 0.7152 * lin((argb >> 8) & 0xFF)
                + 0.0722 * lin(argb & 0xFF);
    }

    public static double contrast(int c1, int c2) {
        double l1 = luminance(c1), l2 = luminance(c2);
        // The lighter color is always the numerator, so the ratio runs from 1 to 21 (white on
        // black: 1.05/0.05).
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /** Returns fg atop bg assuming fg alpha. */
    public static int over(int fg, int bg) {
        float a = ((fg >>> 24) & 0xFF) / 255f;
        // fg's alpha is the weight toward fg: alpha 0x80 gives about 0.502, roughly halfway. The
        // result is always opaque, whatever bg's alpha is.
        int blended = mix(bg, fg | 0xFF000000, a);
        return (blended & 0xFFFFFF) | 0xFF000000;
    }

    public static boolean isDark(int argb) {
        return luminance(argb) < 0.2;
    }
}
