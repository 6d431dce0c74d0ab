/*
 * Paints a one-page monthly prayer-time table onto a Gfx surface from a JSON description, sizing
 * every string through one TextFit. All lengths scale from u, one hundredth of the width. A
 * vertical cursor ty moves down through the heading lines, the divider and the column header. The
 * body rows then share what is left above a note band reserved at the bottom. Columns run right to
 * left: three label columns from the right margin, then one column per entry of cols, placed
 * through the boundary array r.
 */
package app.norlevex.core.render;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monthly prayer-time table sheet.
 * data keys: title, cols, colNames, rows[], mosque, place, method, note, withIqama.
 */
public final class MonthSheet {
    private MonthSheet() {}

    /**
     * cols, colNames and rows are read without null checks, so all three must be present; colNames
     * is read by the same index as cols, and each row needs a times object.
     */
    public static void draw(Gfx g, int w, int h, JSONObject data, FontSpec font, FontSpec num) {
        TextFit tf = new TextFit(g);
        float u = w / 100f;
        g.rect(0, 0, w, h, 0xFFFFFFFF);
        float m = u * 5f;
        g.strokeRoundRect(m * 0.5f, m * 0.5f, w - m * 0.5f, h - m * 0.5f, u * 1.5f, u * 0.25f, 0xFFB8902F);
        float ty = m;
        // The mosque line is optional; when present it pushes ty down by 1.3 × 5.2u, so everything
        // below it moves lower.
        if (data.optString("mosque", "").length() > 0) {
            String mo = data.optString("mosque", "");
            tf.drawLine(mo, m, ty, w - m, ty + u * 5.2f * 1.2f, font, tf.fitLine(mo, font, w - 2 * m, u * 5.2f, 999f), 0xFF0F4D3A, 0xFF0F4D3A, 0);
            ty += u * 5.2f * 1.3f;
        }
        String title = "مواقيت الصلاة — " + data.optString("title", "");
        tf.drawLine(title, m, ty, w - m, ty + u * 5.2f, font, tf.fitLine(title, font, w - 2 * m, u * 5.2f * 0.8f, 999f), 0xFF1B2A22, 0xFF1B2A22, 0);
        ty += u * 5.2f * 1.05f;
        // The subtitle joins place with the method when one is set; if both are empty the line is
        // skipped and takes no vertical space.
        String sub = data.optString("place", "") + (data.optString("method", "").length() > 0 ? "  •  طريقة " + data.optString("method") : "");
        if (sub.trim().length() > 0) {
            tf.drawLine(sub, m, ty, w - m, ty + u * 5.2f * 0.65f, font, tf.fitLine(sub, font, w - 2 * m, u * 5.2f * 0.5f, 999f), 0xFF55625B, 0xFF55625B, 0);
            ty += u * 5.2f * 0.8f;
        }
        // The divider spans only the middle half of the content width.
        g.line(m + (w - 2 * m) * 0.25f, ty, w - m - (w - 2 * m) * 0.25f, ty, u * 0.2f, 0xFFB8902F);
        ty += u * 1.5f;

        JSONArray cols = data.optJSONArray("cols");
        JSONArray colNames = data.optJSONArray("colNames");
        JSONArray rows = data.optJSONArray("rows");
        boolean withIqama = data.optBoolean("withIqama", false);
        int ncol = cols.length();
        float noteH = u * 4.5f, topAvail = ty, botAvail = h - m - noteH;
        int nrows = rows.length();
        float headH = u * 4.2f;
        // Rows share the space between ty and the note band, less the header, capped at 5.2u; e.g.
        // u = 10, ty = 250, h = 1400 and 30 rows gives (1305 − 250 − 42) / 30 ≈ 33.8. Math.max(1,
        // nrows) avoids dividing by zero on an empty month.
        float rowH = Math.min(u * 5.2f, (botAvail - topAvail - headH) / Math.max(1, nrows));

        float dateW = (w - 2 * m) * 0.12f, hijW = (w - 2 * m) * 0.08f, hjrW = (w - 2 * m) * 0.15f;
        float colW = (w - 2 * m - dateW - hijW - hjrW) / ncol;
        float[] r = new float[ncol + 3];
        // Example with w = 1000 (content 900) and six columns: widths 108, 72 and 135, colW =
        // 97.5, r = 950, 842, 770, 635; prayer column c spans r[3] − (c+1)·colW to r[3] − c·colW.
        r[0] = w - m; r[1] = r[0] - dateW; r[2] = r[1] - hijW; r[3] = r[2] - hjrW;

        float hh = 4.2f * u;
        g.roundRect(m, ty, w - m, ty + hh, u * 0.8f, 0xFF0F4D3A);
        String[] hdrs = {"اليوم", "التاريخ", "الهجري"};
        float hdrF = 999f;
        // Every header label uses the smallest size any one of them needs, so the header row is
        // drawn at a single size.
        for (int q = 0; q < hdrs.length; q++) hdrF = Math.min(hdrF, tf.fitLine(hdrs[q], font, r[q] - r[q + 1] - u, hh * 0.55f, 999f));
        for (int c = 0; c < ncol; c++) hdrF = Math.min(hdrF, tf.fitLine(colNames.optString(c), font, colW - u, hh * 0.55f, 999f));
        float[] lxHeaders = new float[] { r[1], r[2], r[3] };
        float[] rxHeaders = new float[] { r[0], r[1], r[2] };
        for (int q = 0; q < 3; q++) tf.drawLine(hdrs[q], lxHeaders[q], ty, rxHeaders[q], ty + hh, font, hdrF, 0xFFFFFFFF, 0xFFFFFFFF, 0);
        for (int c = 0; c < ncol; c++) {
            float rt = r[3] - c * colW;
            tf.drawLine(colNames.optString(c), rt - colW, ty, rt, ty + hh, font, hdrF, 0xFFFFE9A8, 0xFFFFE9A8, 0);
        }
        ty += hh;

        // Sizes come from fixed sample strings rather than real cells, so every row uses the same
        // size; the Math.min chain keeps weekday and date text no larger than the times, and Hijri
        // text no larger than those.
        float tFit = tf.fitLine(withIqama ? "00:00 / 00:00" : "00:00", num, colW - u * 0.8f, rowH * 0.6f, 999f);
        float dFit = Math.min(tFit, tf.fitLine("الأربعاء", font, dateW - u, rowH * 0.6f, 999f));
        float hFit = Math.min(dFit, tf.fitLine("29 جمادى الآخرة", font, hjrW - u, rowH * 0.6f, 999f));
        for (int i = 0; i < nrows; i++) {
            JSONObject row = rows.optJSONObject(i);
            float y0 = ty + i * rowH, y1 = y0 + rowH;
            boolean today = row.optBoolean("today"), friday = row.optBoolean("friday");
            // The today highlight wins over Friday, and both win over the even/odd stripe.
            int rbg = today ? 0xFFDFF3E8 : (friday ? 0xFFFFF4D6 : (i % 2 == 0 ? 0xFFF1F6F3 : 0xFFFFFFFF));
            g.rect(m, y0, w - m, y1, rbg);
            tf.drawLine(row.optString("weekday"), r[1], y0, r[0], y1, font, dFit, 0xFF1B2A22, 0xFF1B2A22, 0);
            tf.drawLine(row.optString("greg"), r[2], y0, r[1], y1, num, dFit, 0xFF1B2A22, 0xFF1B2A22, 0);
            tf.drawLine(row.optString("hijri"), r[3], y0, r[2], y1, font, hFit, 0xFF1B2A22, 0xFF1B2A22, 0);
            JSONObject t = row.optJSONObject("times");
            JSONObject iq = row.optJSONObject("iqama");
            for (int c = 0; c < ncol; c++) {
                String pid = cols.optString(c);
                String cell = t.optString(pid, "");
                // The iqama time is appended only when enabled and the row has an entry for that
                // column id; a missing time gives an empty cell, which drawLine skips.
                if (withIqama && iq != null && iq.has(pid)) cell = cell + " / " + iq.optString(pid);
                float rt = r[3] - c * colW;
                tf.drawLine(cell, rt - colW, y0, rt, y1, num, tFit, 0xFF1B2A22, 0xFF1B2A22, 0);
            }
            g.line(m, y1, w - m, y1, Math.max(1f, u * 0.06f), 0xFFD5DED9);
        }
        // k runs from 1 to ncol+2, giving every interior boundary: r[1] to r[3], then the right
        // edge of each prayer column after the first; the outer edges at w − m and m are not
        // drawn. Lines start 0.2 header heights above ty so they reach into the header band.
        for (int k = 1; k < ncol + 3; k++) {
            float x = (k < 3) ? r[k] : (r[3] - (k - 3) * colW);
            g.line(x, ty - hh * 0.2f, x, ty + nrows * rowH, Math.max(1f, u * 0.06f), 0xFFD5DED9);
        }

        String note = data.optString("note", "") + (withIqama ? "  •  الوقت الثاني = الإقامة." : "");
        // The note is fitted to the bottom band at a size between 1.2u and 0.32 of the band
        // height; only its first page is drawn.
        TextFit.Para notePara = tf.fitPara(note, font, w - 2 * m, noteH, noteH * 0.32f, u * 1.2f, 1.0f);
        tf.drawPara(notePara, 0, m, h - m - noteH, w - m, h - m, font, 0xFF55625B, 0xFF55625B, 0, 1.0f);
    }
}
