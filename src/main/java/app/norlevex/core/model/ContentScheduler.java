/*
 * Turns the current prayer phase, day plan, settings, content library and ads into the slide to
 * show at a given instant. Adhan and dua phases get fresh fixed slides. Every other phase gets a
 * context key, and the playlist is rebuilt whenever that key, the library version or the ads
 * version changes. The code then steps through the playlist as each slide's seconds × pages run
 * out, and can insert a forbidden-time notice between steps. The playlist, index, current slide
 * and last-seen versions are shared by the synchronized methods, so peek and reportPages see the
 * same rotation that current advances.
 */
package app.norlevex.core.model;

import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Builds the rotation playlist for the current scheduling context and returns the slide that
 * should be showing at a given instant, auto-rebuilding when the context, the library or the
 * ads change.
 */
public final class ContentScheduler {

    /**
     * Text placed in the slide item during the adhan phase, unless the adhan.box setting is
     * "silent".
     */
    public static final String ADHAN_TEXT =
            "\u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f \u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f\u060c \u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f \u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f\n"
                    + "\u0623\u0634\u0647\u062f\u064f \u0623\u0646\u0652 \u0644\u0627 \u0625\u0644\u0647\u064e \u0625\u0644\u0627 \u0627\u0644\u0644\u0647\u064f\u060c \u0623\u0634\u0647\u062f\u064f \u0623\u0646\u0652 \u0644\u0627 \u0625\u0644\u0647\u064e \u0625\u0644\u0627 \u0627\u0644\u0644\u0647\u064f\n"
                    + "\u0623\u0634\u0647\u062f\u064f \u0623\u0646\u064e\u0651 \u0645\u062d\u0645\u062f\u064b\u0627 \u0631\u0633\u0648\u0644\u064f \u0627\u0644\u0644\u0647\u0650\u060c \u0623\u0634\u0647\u062f\u064f \u0623\u0646\u064e\u0651 \u0645\u062d\u0645\u062f\u064b\u0627 \u0631\u0633\u0648\u0644\u064f \u0627\u0644\u0644\u0647\u0650\n"
                    + "\u062d\u064a\u064e\u0651 \u0639\u0644\u0649 \u0627\u0644\u0635\u0644\u0627\u0629\u0650\u060c \u062d\u064a\u064e\u0651 \u0639\u0644\u0649 \u0627\u0644\u0635\u0644\u0627\u0629\u0650\n"
                    + "\u062d\u064a\u064e\u0651 \u0639\u0644\u0649 \u0627\u0644\u0641\u0644\u0627\u062d\u0650\u060c \u062d\u064a\u064e\u0651 \u0639\u0644\u0649 \u0627\u0644\u0641\u0644\u0627\u062d\u0650\n"
                    + "\u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f \u0627\u0644\u0644\u0647\u064f \u0623\u0643\u0628\u0631\u064f\u060c \u0644\u0627 \u0625\u0644\u0647\u064e \u0625\u0644\u0627 \u0627\u0644\u0644\u0647\u064f";
    /**
     * Fallback dua text, used only when the library's dua_after_adhan category returns no items.
     */
    public static final String DUA_AFTER_ADHAN =
            "\u0627\u0644\u0644\u0647\u0645 \u0631\u0628 \u0647\u0630\u0647 \u0627\u0644\u062f\u0639\u0648\u0629 \u0627\u0644\u062a\u0627\u0645\u0629 \u0648\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u0626\u0645\u0629\u060c \u0622\u062a \u0645\u062d\u0645\u062f\u064b\u0627 \u0627\u0644\u0648\u0633\u064a\u0644\u0629 \u0648\u0627\u0644\u0641\u0636\u064a\u0644\u0629\u060c \u0648\u0627\u0628\u0639\u062b\u0647 \u0627\u0644\u0645\u0642\u0627\u0645 \u0627\u0644\u0645\u062d\u0645\u0648\u062f \u0627\u0644\u0630\u064a \u0648\u0639\u062f\u062a\u0647";

    /**
     * A slide's total run time is seconds × pages. Expiry and the page now showing are both
     * derived from start, seconds and pages.
     */
    public static final class Slide {
        public String kind = "empty"; // empty | adhan | silent | dua | forbidden | item | ad
        public JSONObject item;
        public String label = "";
        public long start;
        public int pages = 1, page = 0; // pages is layout-reported; page is the one showing now
        public int seconds = 15;
        /**
         * Playlist slides use kind:id:index, so one item at two playlist positions gets two keys.
         * Fixed slides use "adhan", "dua" or "forbidden", and the empty slide keeps "".
         */
        public String key = "";
    }

    /**
     * Holds the last playlist slide or forbidden notice, never the empty slide. Null makes the
     * next current() call advance.
     */
    private Slide current;
    /**
     * Every context string is non-empty, so the first current() call outside adhan/dua always
     * rebuilds.
     */
    private String contextKey = "";
    private List<Object[]> playlist = new ArrayList<>(); // [kind(String), item(JSONObject), label]
    /**
     * Starts at -1 so the first advance lands on 0. The forbidden notice also increments it, so
     * its parity decides when the notice shows.
     */
    private int index = -1;
    private int lastLibVersion = -1, lastAdsVersion = -1;

    /**
     * Context-specific categories win when they yield any item. Otherwise, including for the
     * prayer and khutbah contexts where buildSpecific returns null, the general rotation is used.
     */
    private List<Object[]> build(String ctx, long now, Phase p, DayPlan plan,
                                  JSONObject settings, ContentLibrary library, Ads ads, List<String> occasions) {
        List<Object[]> specific = buildSpecific(ctx, p, settings, library);
        if (specific != null && !specific.isEmpty()) return specific;
        return buildGeneral(ctx, now, plan, settings, library, ads, occasions);
    }

    private List<Object[]> buildSpecific(String ctx, Phase p, JSONObject settings, ContentLibrary library) {
        boolean hideUnrev = J.b(settings, "display.hideUnreviewed", false);
        List<Object[]> l = new ArrayList<>();
        if (ctx.startsWith("iqamaWait")) addCat(l, library, "between", hideUnrev);
        else if (ctx.startsWith("post")) {
            addCat(l, library, "after_prayer", hideUnrev);
            // Prayer 0 also adds the morning category. Evening items follow prayer 4 by default,
            // or prayer 3 when display.evening is "asr".
            if (p.prayer == 0) addCat(l, library, "morning", hideUnrev);
            if (p.prayer == 4 && "maghrib".equals(J.str(settings, "display.evening", "maghrib")))
                addCat(l, library, "evening", hideUnrev);
            if (p.prayer == 3 && "asr".equals(J.str(settings, "display.evening", "maghrib")))
                addCat(l, library, "evening", hideUnrev);
        } else if (ctx.startsWith("morning")) addCat(l, library, "morning", hideUnrev);
        else if (ctx.startsWith("evening")) addCat(l, library, "evening", hideUnrev);
        else return null;
        return l;
    }

    /**
     * Appends one "item" entry per category item, each labelled with the category's display label
     * from CATEGORIES.
     */
    private static void addCat(List<Object[]> list, ContentLibrary library, String id, boolean hideUnrev) {
        String label = ContentLibrary.CATEGORIES.get(id);
        for (JSONObject item : library.byCategory(id, true, hideUnrev)) {
            list.add(new Object[]{"item", item, label});
        }
    }

    private List<Object[]> buildGeneral(String ctx, long now, DayPlan plan, JSONObject settings,
                                         ContentLibrary library, Ads ads, List<String> occasions) {
        boolean hideUnrev = J.b(settings, "display.hideUnreviewed", false);
        List<Object[]> occ = new ArrayList<>();
        List<Object[]> occList = new ArrayList<>();
        // Each active occasion adds its occ_ category, in the order the occasions are listed.
        for (String o : occasions) addCat(occList, library, "occ_" + o, hideUnrev);
        List<Object[]> rotation = new ArrayList<>();
        String[] catIds = {"general", "hadith_salah", "know_prophet", "hadith_dhikr", "prayer_mistakes"};
        List<List<Object[]>> buckets = new ArrayList<>();
        for (String id : catIds) {
            List<Object[]> b = new ArrayList<>();
            addCat(b, library, id, hideUnrev);
            buckets.add(b);
        }
        // The "|ramadan" suffix appears only in general contexts, which adds two extra buckets to
        // the interleave.
        if (ctx.contains("|ramadan")) {
            List<Object[]> r1 = new ArrayList<>();
            addCat(r1, library, "ramadan_fatawa", hideUnrev);
            buckets.add(r1);
            List<Object[]> r2 = new ArrayList<>();
            addCat(r2, library, "ramadan_mistakes", hideUnrev);
            buckets.add(r2);
        }
        // Round-robin interleave across categories.
        int i = 0;
        boolean any = true;
        // Each pass takes the i-th entry of every bucket that still has one, and the loop ends on
        // the first pass that takes nothing. For example, buckets [a1 a2], [b1] and [c1 c2 c3]
        // give a1 b1 c1 a2 c2 c3.
        while (any) {
            any = false;
            for (List<Object[]> b : buckets) {
                if (i < b.size()) {
                    rotation.add(b.get(i));
                    any = true;
                }
            }
            i++;
        }
        // Occasion items go before every second rotation item; leftovers are appended.
        int oi = 0;
        for (int idx = 0; idx < rotation.size(); idx++) {
            // Occasion items go before even positions. For example, rotation A B C with o1 o2 o3
            // gives o1 A B o2 C o3.
            if (idx % 2 == 0 && oi < occList.size()) occ.add(occList.get(oi++));
            occ.add(rotation.get(idx));
        }
        while (oi < occList.size()) occ.add(occList.get(oi++));

        List<JSONObject> activeAds = ads.active(now, plan.tz, false);
        // Never below 1, default 3. With 3, an ad follows the 3rd, 6th and later entries, and ai
        // cycles through the ads. For example, seven entries with ads X and Y give e1 e2 e3 X e4
        // e5 e6 Y e7.
        int adsEvery = Math.max(1, J.i(settings, "display.adsEvery", 3));
        if (!activeAds.isEmpty()) {
            List<Object[]> out = new ArrayList<>();
            int ai = 0;
            for (int idx = 0; idx < occ.size(); idx++) {
                out.add(occ.get(idx));
                if ((idx + 1) % adsEvery == 0) {
                    JSONObject ad = activeAds.get(ai++ % activeAds.size());
                    out.add(new Object[]{"ad", ad, Ads.kindName(ad.optString("kind"))});
                }
            }
            // With no content at all, the playlist holds each active ad once.
            if (occ.isEmpty()) for (JSONObject ad : activeAds) out.add(new Object[]{"ad", ad, Ads.kindName(ad.optString("kind"))});
            return out;
        }
        return occ;
    }

    private static String context(long now, Phase p, DayPlan plan, JSONObject settings,
                                   List<String> occasions, boolean ramadan) {
        switch (p.phase) {
            case Phase.ADHAN:
                return "adhan";
            case Phase.DUA:
                return "dua";
            case Phase.IQAMA_WAIT:
                return "iqamaWait:" + p.prayer;
            case Phase.PRAYER:
                return "prayer";
            case Phase.POST_PRAYER:
                return "post:" + p.prayer + ":" + p.phaseStart;
            case Phase.KHUTBAH:
                return "khutbah";
            default:
                // The morning window starts when prayer 0 ends (iqama + duration) if an iqama is
                // set, else at adhan[0]. It ends one hour after duha, or after adhan[1] when duha
                // is 0. For example, iqama 05:00 with 10 min duration and duha 06:30 gives 05:10
                // to 07:30.
                long morningStart = plan.iqama[0] > 0 ? plan.iqama[0] + plan.durationMin[0] * TimeUtil.MIN : plan.adhan[0];
                long morningEnd = plan.duha > 0 ? plan.duha : plan.adhan[1];
                morningEnd += TimeUtil.HOUR;
                // A zero start means the plan lacks the time, so the window is skipped.
                if (morningStart > 0 && now >= morningStart && now < morningEnd) return "morning";
                boolean asr = "asr".equals(J.str(settings, "display.evening", "maghrib"));
                int sIdx = asr ? 3 : 4;
                // The evening window starts when prayer 3 or 4 ends, following the same
                // iqama/adhan rule. It runs until adhan[4] for asr or adhan[5] otherwise, and both
                // ends must be non-zero.
                long eveningStart = plan.iqama[sIdx] > 0 ? plan.iqama[sIdx] + plan.durationMin[sIdx] * TimeUtil.MIN : plan.adhan[sIdx];
                long eveningEnd = asr ? plan.adhan[4] : plan.adhan[5];
                if (eveningStart > 0 && now >= eveningStart && eveningEnd > 0 && now < eveningEnd) return "evening";
                // Occasions and Ramadan are folded into the key, so a change in either triggers a
                // rebuild.
                StringBuilder sb = new StringBuilder("general");
                for (String oc : occasions) sb.append('|').append(oc);
                if (ramadan) sb.append("|ramadan");
                return sb.toString();
        }
    }

    /** The slide showing at {@code now}. Mutating — advances the rotation when the current slide expires. */
    public synchronized Slide current(long now, Phase p, DayPlan plan, JSONObject settings,
                                       ContentLibrary library, Ads ads) {
        // Content slides last at least 5 s, default 15.
        int contentSeconds = Math.max(5, J.i(settings, "display.contentSeconds", 15));
        // Adhan and dua slides are built fresh on every call and leave the playlist, index and
        // current untouched.
        if (p.phase == Phase.ADHAN) {
            Slide s = new Slide();
            boolean silent = "silent".equals(J.str(settings, "adhan.box", "text"));
            s.kind = silent ? "silent" : "adhan";
            s.label = "\u0627\u0644\u0623\u0630\u0627\u0646";
            s.start = p.phaseStart;
            s.key = "adhan";
            s.item = J.obj("text", silent ? "\u0635\u0627\u0645\u062a" : ADHAN_TEXT, "type", "dhikr");
            return s;
        }
        if (p.phase == Phase.DUA) {
            Slide s = new Slide();
            s.kind = "dua";
            s.label = "\u0627\u0644\u062f\u0639\u0627\u0621 \u0628\u0639\u062f \u0627\u0644\u0623\u0630\u0627\u0646";
            s.start = p.phaseStart;
            s.key = "dua";
            // The first library item in the category replaces the built-in fallback.
            List<JSONObject> duas = library.byCategory("dua_after_adhan", true, false);
            s.item = duas.isEmpty()
                    ? J.obj("text", DUA_AFTER_ADHAN, "type", "hadith", "ref", "\u0631\u0648\u0627\u0647 \u0627\u0644\u0628\u062e\u0627\u0631\u064a (614)")
                    : duas.get(0);
            return s;
        }

        List<String> occasions = Occasions.active(now, plan, settings);
        boolean ramadan = Occasions.isRamadan(now, plan, settings);
        String ctx = context(now, p, plan, settings, occasions, ramadan);

        // A rebuild happens on a new context or on either version change. Post-prayer keys include
        // phaseStart, so each post-prayer period rebuilds even for the same prayer.
        if (!ctx.equals(contextKey) || library.version() != lastLibVersion || ads.version() != lastAdsVersion) {
            contextKey = ctx;
            lastLibVersion = library.version();
            lastAdsVersion = ads.version();
            playlist = build(ctx, now, p, plan, settings, library, ads, occasions);
            index = -1;
            // With current null, the next expiry check always advances, and index -1 makes that
            // advance land on 0.
            current = null; // force re-advance
        }

        // Forbidden-times slide drops into odd cycles.
        if (p.forbiddenNow && (current == null || !"forbidden".equals(current.kind))
                && (index % 2 == 1 || playlist.isEmpty())) {
            // Reached only during forbidden time, when the notice isn't already showing and either
            // the index is odd or the playlist is empty. Java gives -1 % 2 == -1, so right after a
            // rebuild a non-empty playlist shows its first item before any notice.
            Slide f = new Slide();
            f.kind = "forbidden";
            f.label = "\u062a\u0646\u0628\u064a\u0647";
            f.start = now;
            f.seconds = contentSeconds;
            f.key = "forbidden";
            // The {time} placeholder in the template, or in the default text, is replaced by
            // forbiddenEnd formatted in the plan's time zone.
            String tpl = J.str(settings, "extras.forbiddenText",
                    "\u0648\u0642\u062a \u0627\u0644\u0646\u0647\u064a \u0639\u0646 \u0627\u0644\u0635\u0644\u0627\u0629 \u0628\u0639\u062f \u0627\u0644\u0634\u0631\u0648\u0642 \u2014 \u064a\u0646\u062a\u0647\u064a \u0627\u0644\u0633\u0627\u0639\u0629 {time}");
            f.item = J.obj("text",
                    tpl.replace("{time}", TimeUtil.hm(plan.forbiddenEnd, plan.tz, J.b(settings, "time.table24", false), false)),
                    "type", "info", "ref", "");
            // The notice waits until the current slide's full seconds × pages have run.
            // Incrementing index makes the notice count as a rotation step.
            boolean expired = current == null
                    || now - current.start >= (long) current.seconds * current.pages * 1000L;
            if (expired) {
                current = f;
                index++;
                return f;
            }
        }

        // The empty slide is not stored as current, so content that appears later starts
        // immediately. With no content, the forbidden notice stays while forbidden time lasts.
        if (playlist.isEmpty()) {
            // With an empty playlist, a showing notice is returned unchanged while forbidden time
            // lasts.
            if (p.forbiddenNow && current != null && "forbidden".equals(current.kind)) return current;
            Slide s = new Slide();
            s.kind = "empty";
            s.start = now;
            return s;
        }

        // now < start also counts as expired, so a clock moved backwards advances instead of
        // freezing on a future start.
        boolean expired = current == null
                || now - current.start >= (long) current.seconds * current.pages * 1000L
                || now < current.start;
        if (expired) {
            // Wraps to 0 after the last entry. An index past the end after a notice step is
            // brought back in range here.
            index = (index + 1) % playlist.size();
            Object[] chosen = playlist.get(index);
            Slide s = new Slide();
            s.kind = (String) chosen[0];
            s.item = (JSONObject) chosen[1];
            s.label = (String) chosen[2];
            s.start = now;
            // Ads use their own seconds field, at least 5, with contentSeconds as the default.
            // Every other kind uses contentSeconds.
            s.seconds = "ad".equals(s.kind) ? Math.max(5, s.item.optInt("seconds", contentSeconds)) : contentSeconds;
            s.key = s.kind + ":" + s.item.optString("id") + ":" + index;
            current = s;
        }
        Slide s = current;
        long elapsed = now - s.start;
        // Page = elapsed / seconds, clamped to 0..pages-1. For example, seconds 15 and pages 3
        // with 32,000 ms elapsed gives page 2.
        s.page = (int) Math.min((long) s.pages - 1, Math.max(0, elapsed / (s.seconds * 1000L)));
        return s;
    }

    /** Upcoming playlist items after the current one, up to {@code max}. */
    public synchronized List<JSONObject> peek(int max) {
        // Reads forward from the entry after index and wraps, covering at most one full pass. Only
        // "item" entries count, and nothing is returned before the first advance.
        List<JSONObject> out = new ArrayList<>();
        if (playlist == null || playlist.isEmpty() || index < 0) return out;
        for (int k = 1; k <= playlist.size() && out.size() < max; k++) {
            Object[] e = playlist.get((index + k) % playlist.size());
            if (!"item".equals(e[0])) continue;
            JSONObject item = (JSONObject) e[1];
            // Compared by identity with the current slide's item, so a one-item playlist peeks
            // nothing.
            if (current != null && current.item == item) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * Reports for a slide that is no longer current are ignored. Pages are clamped to 1..8, so 12
     * becomes 8 and 0 becomes 1, and more pages extend the slide's expiry.
     */
    public synchronized void reportPages(Slide slide, int pages) {
        if (slide == null || slide != current) return;
        if (pages != slide.pages) slide.pages = Math.max(1, Math.min(8, pages));
    }

    /**
     * Returns "" until current() has built a playlist at least once.
     */
    public synchronized String context() { return contextKey; }
}
