/*
 * Encodes bytes to standard padded Base64 and decodes Base64 text back to bytes, using only plain
 * Java. The decode table is filled once in the static block from the same alphabet that enc uses.
 */
package app.norlevex.core.util;

/** Base64 بدون اعتماد على android.util */
public final class B64 {

    private B64() {
    }

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    /**
     * Indexed by character code below 128. A value of -1 marks a character that dec skips.
     */
    private static final int[] DECODE = new int[128];

    static {
        java.util.Arrays.fill(DECODE, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE[ALPHABET[i]] = i;
        }
        // Maps the URL-safe characters to the same values as '+' and '/' so that dec accepts both
        // forms. enc always emits '+' and '/'.
        DECODE['-'] = 62; // URL-safe
        DECODE['_'] = 63;
    }

    public static String enc(byte[] data) {
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into a 24-bit value. Missing trailing bytes count as zero,
            // and their output characters become '='. For example, the single byte 0x4D gives
            // b=0x4D0000 and encodes to "TQ==".
            int b = (data[i] & 0xFF) << 16
                    | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0)
                    | (i + 2 < data.length ? (data[i + 2] & 0xFF) : 0);
            sb.append(ALPHABET[(b >> 18) & 0x3F]).append(ALPHABET[(b >> 12) & 0x3F]);
            sb.append(i + 1 < data.length ? ALPHABET[(b >> 6) & 0x3F] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[b & 0x3F] : '=');
        }
        return sb.toString();
    }

    public static byte[] dec(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(s.length() * 3 / 4);
        int bits = 0, val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            // Decoding stops at the first '=' and skips unknown characters. Each symbol adds 6
            // bits, and a byte is written once 8 bits are pending. Leftover bits under 8 are
            // dropped.
            if (c >= 128 || DECODE[c] < 0) continue;
            val = (val << 6) | DECODE[c];
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((val >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
