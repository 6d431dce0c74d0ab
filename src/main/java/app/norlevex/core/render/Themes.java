/*
 * Builds a fixed catalogue of 36 screen themes on first request and serves them by 1-based id. The
 * first 18 are hand-built designs. Each has day and night colour maps, named palettes, ornament
 * keys, per-element frames and styles, and a landscape and a portrait layout tree made of Node
 * rows, columns and elements. build fills ALL[0..5] itself, lets three helpers fill ALL[6..17],
 * then derives ALL[18..35] through adhkarVersion, which copies a design's look and replaces its
 * layout with one from adhkarLayout. A last pass gives every table style an iqamaAs value, and the
 * static element lists back the label and optional-element lookups.
 */
package app.norlevex.core.render;

import app.norlevex.core.util.J;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The built-in screen designs and their adhkar-dedicated versions. */
public final class Themes {

    /**
     * Element ids that the layouts place with Node.el. Index i here pairs with index i in
     * ELEMENT_NAMES, and elementName depends on that pairing. An id added here needs its label at
     * the same position there, or elementName reads past the end of that array and throws
     * ArrayIndexOutOfBoundsException. Ids starting with "_" also appear in layouts but are not
     * listed here.
     */
    public static final String[] ELEMENTS = {"logo", "mosqueName", "description", "clock", "date", "next", "table", "content", "ticker"};
    /**
     * Display labels, one per ELEMENTS entry and in the same order, nine in each array.
     * elementName returns the label whose index matches the id's index in ELEMENTS.
     */
    public static final String[] ELEMENT_NAMES = {
            "الشعار", "اسم المسجد", "الوصف", "الساعة", "التاريخ",
            "الصلاة القادمة والعداد", "جدول المواقيت", "الأذكار والمحتوى", "الشريط النصي"};
    /** Elements that are optional (see {@link #optional}). */
    public static final String[] OPTIONAL = {"logo", "description", "date", "content", "ticker"};

    /** Night backgrounds (name, bg, bg2) offered as extra palettes on every design. */
    public static final Map<String, String[]> NIGHT_BG = new java.util.LinkedHashMap<>();
    static {
        // Each value is {label, bg, bg2}, and generic reads these as bg[0], bg[1] and bg[2] in
        // that order. The LinkedHashMap keeps insertion order, so generic walks the keys as black,
        // darkBrown, lightBrown, navy.
        NIGHT_BG.put("black", new String[]{"أسود", "#050505", "#141414"});
        NIGHT_BG.put("darkBrown", new String[]{"بني داكن", "#22150D", "#33210F"});
        NIGHT_BG.put("lightBrown", new String[]{"بني فاتح", "#5A3E2B", "#6B4A33"});
        NIGHT_BG.put("navy", new String[]{"كحلي", "#06132B", "#0E2144"});
    }

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Themes() {
    }

    /**
     * The number of hand-built designs. ALL holds twice this many, ids above this value are the
     * adhkar copies, and adhkarVersion picks out design 18 by comparing with it. The build methods
     * write their slots by literal index, ALL[0] to ALL[17], so those indices and this value must
     * change together.
     */
    public static final int DESIGNS = 18;
    /** All 36: the original 18 "classic" themes (ids 1..18), then 18 "adhkar-dedicated"
     *  versions (ids 19..36) of the same designs. */
    private static final Theme[] ALL = new Theme[DESIGNS * 2];

    /** Ids above {@link #DESIGNS} are the adhkar-dedicated versions. */
    public static boolean isAdhkarVersion(int id) {
        // Ids are 1-based. 18 gives false because it is the last classic design, and 19 gives true
        // because it is the adhkar copy of design 1. Ids above 36 also give true, even though get
        // clamps them to 36.
        return id > DESIGNS;
    }

    /**
     * The method is synchronized, so every lookup takes the class lock, not only the first one. A
     * call made while another thread is inside build waits until build returns.
     */
    public static synchronized Theme get(int id) {
        // The themes are built on the first call. build() stores design 1 in ALL[0] near its
        // start, so a filled first slot means build() has already finished: both hold the class
        // lock.
        if (ALL[0] == null) {
            // This is the only place in the file that calls build, so the catalogue is built under
            // get's lock.
            build();
        }
        // Clamps the id to 1..36 and turns it into a 0-based slot, so a bad id never throws. An id
        // of 0 or -5 gives ALL[0] (design 1), 19 gives ALL[18] (the adhkar copy of design 1), and
        // 99 gives ALL[35] (the adhkar copy of design 18).
        int i = Math.max(1, Math.min(ALL.length, id)) - 1;
        return ALL[i];
    }

    public static int count() {
        // Always returns 36, the array length, whether or not the themes have been built. Calling
        // count alone never triggers build.
        return ALL.length;
    }

    /** Logo + name wrapped in a row group (used as a single layout node). */
    private static Node nameBlock(float weight) {
        // Builds the logo-plus-name group as one row of the caller's weight. The logo takes 18
        // parts and a column takes 82, and that column splits 64 for mosqueName above 36 for
        // description. header wraps this row. adhkarLayout adds it with a weight scaled from avail
        // when no kept row already holds mosqueName.
        Node row = Node.row(weight, 1.2f,
                Node.el("logo", 18),
                Node.col(82, 0.4f,
                        Node.el("mosqueName", 64),
                        Node.el("description", 36)));
        return row;
    }

    /** Adds the shared night backgrounds as palettes the design does not already have. */
    private static void generic(Theme theme) {
        // Adds the shared night backgrounds after a design's own palettes, so a design palette
        // that uses one of these keys is kept as it is. Design 13 defines "black" itself, so here
        // it gains only darkBrown, lightBrown and navy. Every design from 1 to 18 calls this right
        // after its own palette calls.
        for (Map.Entry<String, String[]> entry : NIGHT_BG.entrySet()) {
            if (theme.palettes.containsKey(entry.getKey())) {
                continue;
            }
            String[] bg = entry.getValue();
            // Light brown also forces light foreground colours: white clock and rowText and a
            // #FFE082 cd. Designs with id 7 or above also get a white rowNum, while designs 1 to 6
            // leave rowNum out of this palette. Only the 18 hand-built designs call generic.
            // Copies rebuild their palettes from these, so each copy follows its source's branch.
            if ("lightBrown".equals(entry.getKey()) && theme.id >= 7) {
                theme.palette(entry.getKey(), bg[0], "bg", bg[1], "bg2", bg[2],
                        "clock", "#FFFFFF", "cd", "#FFE082", "rowText", "#FFFFFF", "rowNum", "#FFFFFF");
            } else if ("lightBrown".equals(entry.getKey())) {
                theme.palette(entry.getKey(), bg[0], "bg", bg[1], "bg2", bg[2],
                        "clock", "#FFFFFF", "cd", "#FFE082", "rowText", "#FFFFFF");
            } else {
                // black, darkBrown and navy set only bg and bg2. No other colour key goes into
                // these palettes.
                theme.palette(entry.getKey(), bg[0], "bg", bg[1], "bg2", bg[2]);
            }
        }
    }

    /** Builds designs 1..6 here and the rest in the helpers, then the adhkar versions. */
    private static synchronized void build() {
        Theme t;

        // 1 — الميدالية الكلاسيكية
        t = new Theme(1, "الميدالية الكلاسيكية", "ساعة دائرية داخل ميدالية مزخرفة وعدّاد أحمر، وجدول كبير بأرقام صفراء على خلفية منقوشة", "الصور 1 و5 و11");
        // Theme.fill takes the target map and then alternating key and value strings. For this
        // design the day and night calls set the same 32 keys: bg, bg2 and pattern; orn, orn2,
        // text, muted, accent and num; clock, the panel pair and the hdr*, row* and act* table
        // keys; face, hands, sec and faceNum; cd and ring; the tick* pair; and the ov* keys and
        // mark.
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F4F2E8", "pattern", "#6B7A2A",
            "orn", "#8A6D1E", "orn2", "#B8962E",
            "text", "#2B3114", "muted", "#4E5733", "accent", "#5C6A1E",
            "num", "#3A4219", "clock", "#B71C1C", "panel", "#F3F1E4", "panelText", "#2B3114",
            "hdrBg", "#4A5320", "hdrText", "#FFFFFF", "rowBg", "#00FFFFFF", "rowAlt", "#00FFFFFF",
            "rowText", "#2B3114", "rowNum", "#5A4A00", "actBg", "#4A5320", "actText", "#FFE082",
            "face", "#FFFFFF", "hands", "#1A1A1A", "sec", "#C62828", "faceNum", "#111111",
            "cd", "#B71C1C", "ring", "#4A5320",
            "tickBg", "#3E4423", "tickText", "#FFFFFF",
            "ovBg", "#F0232812", "ovText", "#FFFFFF", "ovAccent", "#FFD54A", "mark", "#8A6D1E");
        Theme.fill(t.night,
            "bg", "#434A26", "bg2", "#2B3017", "pattern", "#6A7444",
            "orn", "#C9A14A", "orn2", "#E8D08A",
            "text", "#FFFFFF", "muted", "#DCD8C2", "accent", "#FFD54A",
            "num", "#FFD54A", "clock", "#FF8A80", "panel", "#40000000", "panelText", "#FFFFFF",
            "hdrBg", "#26000000", "hdrText", "#FFFFFF", "rowBg", "#00FFFFFF", "rowAlt", "#00FFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFD54A", "actBg", "#33FFD54A", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#151515", "sec", "#D32F2F", "faceNum", "#111111",
            "cd", "#FF8A80", "ring", "#FFD54A",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE161A0B", "ovText", "#FFFFFF", "ovAccent", "#FFD54A", "mark", "#E8D08A");
        // t.palette(id, label, key, value, ...) adds one named palette. "olive" repeats the night
        // map's bg, bg2 and pattern exactly. Each later design likewise opens its palette list
        // with one that matches its night background: wood, espresso, charcoal, blue, emerald,
        // midnight, onyx, tealNight, slate, dusk, cobalt, black, navyNight, burgundy, indigoDunes,
        // emeraldR and tealOasis.
        t.palette("olive", "زيتي", "bg", "#434A26", "bg2", "#2B3017", "pattern", "#6A7444");
        // slate changes orn and orn2 as well as the background, and royal changes orn only. So
        // these two palettes show ornament colours that differ from the night map, while olive and
        // burgundy keep the night ornaments.
        t.palette("slate", "رمادي أزرق", "bg", "#3E4B57", "bg2", "#28323B", "pattern", "#5B6B79", "orn", "#C9CED6", "orn2", "#E6E9EE");
        t.palette("royal", "أزرق ملكي", "bg", "#22336A", "bg2", "#141F45", "pattern", "#34488A", "orn", "#D4B160");
        t.palette("burgundy", "عنابي", "bg", "#5A1A28", "bg2", "#360E17", "pattern", "#76303F");
        generic(t);
        // These ornament keys are plain strings that adhkarVersion copies unchanged into the
        // adhkar version. The frames and per-element styles set below are carried across as well.
        t.pattern = "damask";
        t.clockFace = "medallion";
        t.tableStyle = "plain";
        t.border = "thin";
        // frames maps an element id to a frame name. Elements not listed get no entry from this
        // design, and adhkarVersion copies the whole map with putAll.
        t.frames.put("content", "strip");
        t.frames.put("ticker", "tickerStrip");
        // both(element, key, value, ...) takes an element id and then alternating keys and values,
        // which may be strings or booleans, as in "visible", false. style(flag, element, ...)
        // takes the same arguments after a leading boolean. Designs use it where the two flag
        // values need different settings.
        t.both("next", "cd", "compact");
        t.both("clock", "ctype", "analog", "orn", "rosette");
        t.both("ticker", "visible", false);
        // The landscape tree is a column whose children weigh 9, 73, 18 and 7, which adds up to
        // 107. The 9 holds the name block (54) beside the date (46). The 73 holds the table (60)
        // beside a column of clock 77 over next 23. The 18 is the content and the 7 is the ticker.
        // adhkarLayout finds no "_" elements here, so the adhkar copy uses all 107 as avail.
        t.landscape = Node.col(1, 1.2f,
                Node.row(9, 1.5f, nameBlock(54), Node.el("date", 46)),
                Node.row(73, 1.6f, Node.el("table", 60), Node.col(40, 0.8f, Node.el("clock", 77), Node.el("next", 23))),
                Node.el("content", 18),
                Node.el("ticker", 7)).pad(2);
        // Portrait writes the name group out by hand instead of calling nameBlock, with row weight
        // 6 and 0.3 as the inner column's second argument, where nameBlock uses 0.4. The children
        // weigh 105 in total, so the adhkar portrait gets a name block of 6.3, a clock row of
        // 15.75, content of 57.75, a table of 18.9 and a ticker of 6.3.
        t.portrait = Node.col(1, 1.0f,
                Node.row(6, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 5), Node.el("clock", 27), Node.el("next", 7), Node.el("table", 38),
                Node.el("content", 17), Node.el("ticker", 5)).pad(2);
        // Every design goes into slot id − 1. get's clamped id − 1 arithmetic relies on this.
        ALL[0] = t;

        // 2 — الشريط الأفقي
        t = new Theme(2, "الشريط الأفقي", "بطاقة رقّ مزخرفة للمحتوى بعنوان جانبي، وساعة مع وقت رقمي، وشريط سفلي لمواقيت الصلوات مع شريط تقدّم", "الصورة 2");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F7F1E6", "pattern", "#8C5A2B",
            "orn", "#8C5A2B", "orn2", "#2E6B45",
            "text", "#3B2412", "muted", "#6B4F36", "accent", "#7A4A1E",
            "num", "#3B2412", "clock", "#B71C1C", "panel", "#FBF5E8", "panelText", "#3B2412",
            "hdrBg", "#6B4226", "hdrText", "#FFF3D6", "rowBg", "#F1E6D2", "rowAlt", "#EADCC3",
            "rowText", "#4A2E17", "rowNum", "#2B190B", "actBg", "#2E6B45", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#2A1A0E", "sec", "#C62828", "faceNum", "#2A1A0E",
            "cd", "#7A4A1E", "ring", "#2E6B45",
            "tickBg", "#6B4226", "tickText", "#FFF3D6",
            "ovBg", "#F02A1A0E", "ovText", "#FFFFFF", "ovAccent", "#F5C76B", "mark", "#8C5A2B");
        Theme.fill(t.night,
            "bg", "#4A2E1B", "bg2", "#2C1A0E", "pattern", "#6A4529",
            "orn", "#D4A64A", "orn2", "#3F9A62",
            "text", "#FFF6E6", "muted", "#E6D3B3", "accent", "#F5C76B",
            "num", "#FFFFFF", "clock", "#FF5A4F", "panel", "#F3E7CF", "panelText", "#3B2412",
            "hdrBg", "#6B4226", "hdrText", "#FFE7B0", "rowBg", "#2EFFFFFF", "rowAlt", "#22FFFFFF",
            "rowText", "#F7E2BE", "rowNum", "#FFFFFF", "actBg", "#2E7D4F", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#2A1A0E", "sec", "#D32F2F", "faceNum", "#2A1A0E",
            "cd", "#FFD27A", "ring", "#3F9A62",
            "tickBg", "#59000000", "tickText", "#FFF6E6",
            "ovBg", "#EE1E1209", "ovText", "#FFFFFF", "ovAccent", "#F5C76B", "mark", "#9A6A2F");
        t.palette("wood", "خشبي", "bg", "#4A2E1B", "bg2", "#2C1A0E", "pattern", "#6A4529");
        t.palette("green", "أخضر داكن", "bg", "#143A2A", "bg2", "#0A2219", "pattern", "#215A43");
        t.palette("navyWood", "كحلي", "bg", "#13264D", "bg2", "#0A1530", "pattern", "#24407A");
        generic(t);
        t.pattern = "wood";
        t.clockFace = "classic";
        t.tableStyle = "cards";
        t.border = "none";
        t.frames.put("content", "parchment");
        t.frames.put("date", "strip");
        t.frames.put("ticker", "tickerStrip");
        // Only the false-flag table style gets mode "bar" here. The true-flag table style receives
        // only the iqamaAs value from build's final loop. In each adhkar copy, both later sets
        // table mode "bar" for the table anyway.
        t.style(false, "table", "mode", "bar");
        t.both("next", "cd", "bar");
        t.both("content", "label", "side");
        t.both("clock", "ctype", "both");
        t.both("date", "ds", "line");
        t.both("ticker", "visible", false);
        // Landscape puts clock 70 over next 30 in a column of 28 beside content 72, then a
        // full-width table of 28 and a ticker of 7. The outer children weigh 9 + 63 + 28 + 7 =
        // 107.
        t.landscape = Node.col(1, 1.2f,
                Node.row(9, 1.5f, nameBlock(44), Node.el("date", 56)),
                Node.row(63, 1.6f, Node.col(28, 1.0f, Node.el("clock", 70), Node.el("next", 30)), Node.el("content", 72)),
                Node.el("table", 28),
                Node.el("ticker", 7)).pad(2);
        t.portrait = Node.col(1, 1.0f,
                Node.row(6, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 5), Node.el("clock", 12), Node.el("next", 8), Node.el("content", 29),
                Node.el("table", 37), Node.el("ticker", 5)).pad(2);
        ALL[1] = t;

        // 3 — قوس المحراب الرقمي
        t = new Theme(3, "قوس المحراب الرقمي", "ساعة رقمية داخل قوس محراب ذهبي فوق جدول المواقيت، ومساحة كبيرة للمحتوى بعنوان مزخرف، وعدّاد بصيغة نصية", "الصورتين 3 و9");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#FAF5EE", "pattern", "#8B5E2B",
            "orn", "#8B5E2B", "orn2", "#B8893F",
            "text", "#2B1A10", "muted", "#5E4632", "accent", "#7A4E1F",
            "num", "#2B1A10", "clock", "#B71C1C", "panel", "#F8F1E7", "panelText", "#2B1A10",
            "hdrBg", "#5A3A22", "hdrText", "#FFE9B8", "rowBg", "#F6EEE3", "rowAlt", "#EFE3D3",
            "rowText", "#2B1A10", "rowNum", "#3A2412", "actBg", "#5A3A22", "actText", "#FFE082",
            "face", "#FFFDF8", "hands", "#2B1A10", "sec", "#C62828", "faceNum", "#2B1A10",
            "cd", "#7A4E1F", "ring", "#8B5E2B",
            "tickBg", "#5A3A22", "tickText", "#FFF3DA",
            "ovBg", "#F02B1A10", "ovText", "#FFFFFF", "ovAccent", "#F2C14E", "mark", "#8B5E2B");
        Theme.fill(t.night,
            "bg", "#2E1C11", "bg2", "#1B100A", "pattern", "#45291A",
            "orn", "#C8A05A", "orn2", "#E3C27E",
            "text", "#FFFFFF", "muted", "#DCCDB6", "accent", "#F2C14E",
            "num", "#FFD54A", "clock", "#FF4D40", "panel", "#40000000", "panelText", "#FFFFFF",
            "hdrBg", "#5A3A22", "hdrText", "#FFE3A3", "rowBg", "#14FFFFFF", "rowAlt", "#0AFFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFD54A", "actBg", "#C8A05A", "actText", "#1B100A",
            "face", "#FFF8EE", "hands", "#2B1A10", "sec", "#D32F2F", "faceNum", "#2B1A10",
            "cd", "#FFD54A", "ring", "#C8A05A",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE140B06", "ovText", "#FFFFFF", "ovAccent", "#F2C14E", "mark", "#E3C27E");
        t.palette("espresso", "بني قهوة", "bg", "#2E1C11", "bg2", "#1B100A", "pattern", "#45291A");
        t.palette("navyArch", "كحلي", "bg", "#14213D", "bg2", "#0B1427", "pattern", "#22355E");
        // silver is the one palette of this design that also recolours foreground keys: clock, cd,
        // accent, rowNum and num all become #FFEB99. It also sets lighter ornaments, a darker
        // hdrBg, and its own actBg and actText pair.
        t.palette("silver", "فضي", "bg", "#5D6570", "bg2", "#454C56", "pattern", "#737C88", "orn", "#E1E5EA",
                "orn2", "#F5F7FA", "hdrBg", "#3A4049", "clock", "#FFFFFF", "cd", "#FFEB99", "accent", "#FFEB99",
                "rowNum", "#FFEB99", "num", "#FFEB99", "actBg", "#E1E5EA", "actText", "#1F242B");
        t.palette("burgundyArch", "عنابي", "bg", "#561524", "bg2", "#340B15", "pattern", "#702A39");
        generic(t);
        t.pattern = "arabesque";
        t.clockFace = "norlevex";
        t.tableStyle = "bands";
        t.border = "notched";
        t.frames.put("clock", "norlevex");
        t.frames.put("content", "glass");
        t.frames.put("ticker", "tickerStrip");
        // The two flag values get different clock types, digital for false and both for true, each
        // with inline seconds. A single both call could not express this split.
        t.style(false, "clock", "ctype", "digital", "secs", "inline");
        t.style(true, "clock", "ctype", "both", "secs", "inline");
        t.both("content", "label", "ornate");
        t.both("next", "cd", "phrase");
        t.both("ticker", "visible", false);
        // The landscape root is built with Node.row as a split of 36 (clock 31, table 56, next 13)
        // and 64 (the name/date row, content 91, ticker 8). adhkarLayout peels decorations only
        // from a "col" root. With this root it keeps no nodes and takes the root's 100 as avail,
        // giving a name block of 11, a content row of 65, a table of 17 and a ticker of 7.
        t.landscape = Node.row(1, 1.6f,
                Node.col(36, 1.0f, Node.el("clock", 31), Node.el("table", 56), Node.el("next", 13)),
                Node.col(64, 1.2f,
                        Node.row(9, 1.5f, nameBlock(55), Node.el("date", 45)),
                        Node.el("content", 91),
                        Node.el("ticker", 8))).pad(2);
        // Portrait places the clock above the date and the table above next, which differs from
        // design 1's order. The weights add up to 105, so the adhkar portrait scales from 105
        // exactly as design 1's does.
        t.portrait = Node.col(1, 1.0f,
                Node.row(6, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("clock", 22), Node.el("date", 5), Node.el("table", 38), Node.el("next", 8),
                Node.el("content", 21), Node.el("ticker", 5)).pad(2);
        ALL[2] = t;

        // 4 — بطاقات الأذكار
        t = new Theme(4, "بطاقات الأذكار", "اسم المسجد في لافتة مزخرفة، وبطاقات أذكار متجاورة بإطارات مقوّسة، وساعة دائرية، وشريط أفقي للمواقيت؛ والعمودي بقوس ذهبي وتاريخين في صندوقين", "الصورة 4");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F2F5F7", "pattern", "#2F6F78",
            "orn", "#2F6F78", "orn2", "#A8822C",
            "text", "#1E2A2E", "muted", "#4A5A60", "accent", "#1F5F68",
            "num", "#1E2A2E", "clock", "#1E2A2E", "panel", "#F2F7F8", "panelText", "#1E2A2E",
            "hdrBg", "#2F6F78", "hdrText", "#FFFFFF", "rowBg", "#E9F1F3", "rowAlt", "#DDE9EC",
            "rowText", "#1E2A2E", "rowNum", "#1E2A2E", "actBg", "#2F6F78", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#1E2A2E", "sec", "#C62828", "faceNum", "#1E2A2E",
            "cd", "#1F5F68", "ring", "#2F6F78",
            "tickBg", "#2F6F78", "tickText", "#FFFFFF",
            "ovBg", "#F0101C20", "ovText", "#FFFFFF", "ovAccent", "#7FD3DC", "mark", "#2F6F78");
        Theme.fill(t.night,
            "bg", "#2B2E33", "bg2", "#1A1C1F", "pattern", "#41464D",
            "orn", "#4FB3BF", "orn2", "#C9A44C",
            "text", "#FFFFFF", "muted", "#CBD0D6", "accent", "#7FD3DC",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#F2F7F8", "panelText", "#1E2A2E",
            "hdrBg", "#2F6F78", "hdrText", "#FFFFFF", "rowBg", "#1FFFFFFF", "rowAlt", "#14FFFFFF",
            "rowText", "#E6F6F8", "rowNum", "#FFFFFF", "actBg", "#4FB3BF", "actText", "#0B1D20",
            "face", "#FFFFFF", "hands", "#1E2A2E", "sec", "#D32F2F", "faceNum", "#1E2A2E",
            "cd", "#FFD54A", "ring", "#4FB3BF",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE0E1012", "ovText", "#FFFFFF", "ovAccent", "#7FD3DC", "mark", "#2F6F78");
        t.palette("charcoal", "فحمي", "bg", "#2B2E33", "bg2", "#1A1C1F", "pattern", "#41464D");
        t.palette("royalGold", "أزرق وذهبي", "bg", "#17325E", "bg2", "#0C1D3D", "pattern", "#28508F", "orn", "#D4AF37",
                "orn2", "#E9C46A", "hdrBg", "#C79A2E", "hdrText", "#14213D", "accent", "#F2D27A", "actBg", "#F2D27A",
                "actText", "#14213D");
        t.palette("greenCards", "أخضر داكن", "bg", "#143A2E", "bg2", "#0A221A", "pattern", "#245746");
        generic(t);
        t.pattern = "geo";
        t.clockFace = "classic";
        t.tableStyle = "cards";
        t.border = "thin";
        t.frames.put("mosqueName", "ornateBanner");
        t.frames.put("content", "card");
        t.frames.put("ticker", "tickerStrip");
        // For the false flag this design shows the table as a bar, content as cards with no label,
        // an analog clock, a stacked date and a compact countdown. For the true flag it uses a
        // digital clock with inline seconds, a date in boxes, a phrase countdown and an archBanner
        // frame key inside mosqueName's style. That frame key sits alongside the ornateBanner
        // entry in frames.
        t.style(false, "table", "mode", "bar");
        t.style(false, "content", "cmode", "cards", "label", "none");
        t.style(false, "clock", "ctype", "analog");
        t.style(false, "date", "ds", "stack");
        t.style(false, "next", "cd", "compact");
        t.style(true, "clock", "ctype", "digital", "secs", "inline");
        t.style(true, "date", "ds", "boxes");
        t.style(true, "next", "cd", "phrase");
        t.style(true, "mosqueName", "frame", "archBanner");
        t.both("ticker", "visible", false);
        // The landscape top row (14) holds date 24, a hand-built name group 52 and next 24, which
        // adds up to 100. Below it come content 76 beside clock 24, then the table 30 and the
        // ticker 7.
        t.landscape = Node.col(1, 1.2f,
                Node.row(14, 1.5f,
                        Node.el("date", 24),
                        Node.row(52, 0.8f, Node.el("logo", 12), Node.col(88, 0.2f, Node.el("mosqueName", 76), Node.el("description", 24))),
                        Node.el("next", 24)),
                Node.row(56, 1.6f, Node.el("content", 76), Node.el("clock", 24)),
                Node.el("table", 30),
                Node.el("ticker", 7)).pad(2);
        // The portrait's first child is a column rather than a row, so even if it held a "_"
        // element, adhkarLayout would not keep it as middle, because middle must be a row. With no
        // decorations, the adhkar portrait uses the full 10 + 12 + 9 + 38 + 8 + 23 + 5 = 105 as
        // avail.
        t.portrait = Node.col(1, 1.0f,
                Node.col(10, 0.2f, Node.row(78, 0.8f, Node.el("logo", 14), Node.el("mosqueName", 86)), Node.el("description", 22)),
                Node.el("clock", 12), Node.el("date", 9), Node.el("table", 38), Node.el("next", 8),
                Node.el("content", 23), Node.el("ticker", 5)).pad(2);
        ALL[3] = t;

        // 5 — القوس الأزرق
        t = new Theme(5, "القوس الأزرق", "قوس محراب كبير في الخلفية، وساعة رقمية كبيرة مع صباحًا/مساءً، وحلقة عدّ تنازلي، وصفوف مواقيت دائرية الأطراف مع فارق الإقامة، وشريط إعلان سفلي", "الصورتين 6 و7");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#EEF3FA", "pattern", "#1E4C8F",
            "orn", "#1E4C8F", "orn2", "#B8902F",
            "text", "#0E2A5C", "muted", "#3D5580", "accent", "#123E80",
            "num", "#0E2A5C", "clock", "#0E2A5C", "panel", "#E3ECF8", "panelText", "#0E2A5C",
            "hdrBg", "#1E4C8F", "hdrText", "#FFFFFF", "rowBg", "#DCE7F6", "rowAlt", "#DCE7F6",
            "rowText", "#0E2A5C", "rowNum", "#0E2A5C", "actBg", "#1E4C8F", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#0E2A5C", "sec", "#C62828", "faceNum", "#0E2A5C",
            "cd", "#123E80", "ring", "#1E4C8F",
            "tickBg", "#1E4C8F", "tickText", "#FFFFFF",
            "ovBg", "#F0081A3D", "ovText", "#FFFFFF", "ovAccent", "#9EC5FF", "mark", "#1E4C8F");
        Theme.fill(t.night,
            "bg", "#0F2C60", "bg2", "#081A3D", "pattern", "#1D4282",
            "orn", "#8FB6E8", "orn2", "#D4AF37",
            "text", "#FFFFFF", "muted", "#C9D7EE", "accent", "#FFFFFF",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#26FFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#24497F", "hdrText", "#FFFFFF", "rowBg", "#2A5390", "rowAlt", "#2A5390",
            "rowText", "#FFFFFF", "rowNum", "#FFFFFF", "actBg", "#FFFFFF", "actText", "#0E2A5C",
            "face", "#FFFFFF", "hands", "#0E2A5C", "sec", "#D32F2F", "faceNum", "#0E2A5C",
            "cd", "#FFFFFF", "ring", "#9EC5FF",
            "tickBg", "#4D000000", "tickText", "#FFFFFF",
            "ovBg", "#EE061230", "ovText", "#FFFFFF", "ovAccent", "#9EC5FF", "mark", "#9EC5FF");
        t.palette("blue", "أزرق", "bg", "#0F2C60", "bg2", "#081A3D", "pattern", "#1D4282");
        t.palette("steel", "رمادي فولاذي", "bg", "#3E4C5E", "bg2", "#28323F", "pattern", "#566579", "rowBg", "#55657A", "rowAlt", "#55657A", "hdrBg", "#55657A");
        t.palette("teal", "فيروزي داكن", "bg", "#0F4045", "bg2", "#08272A", "pattern", "#1C5D63", "rowBg", "#1F5D63", "rowAlt", "#1F5D63", "hdrBg", "#1F5D63");
        generic(t);
        t.pattern = "arabesque";
        // backdrop is another plain ornament key. Designs 5, 7, 11 and 14 to 18 set it, and
        // adhkarVersion copies it to the copy.
        t.backdrop = "arch";
        t.clockFace = "minimal";
        t.tableStyle = "pills";
        t.border = "none";
        t.frames.put("ticker", "tickerStrip");
        t.both("next", "cd", "ring");
        t.both("date", "ds", "full");
        t.both("clock", "ctype", "digital", "ampm", "long");
        t.both("content", "label", "none");
        // iqamaAs is set explicitly here, so build's final loop finds the key for both flags and
        // leaves it as it is.
        t.both("table", "iqamaAs", "offset");
        // The landscape root is a row of 40 and 60. The left column stacks date 24, clock 32,
        // content 26 and a name block of 18. The right column holds a row of 84 (table 64 beside
        // next 36) over a ticker of 16. pad is 2.4 instead of the usual 2.
        t.landscape = Node.row(1, 1.8f,
                Node.col(40, 1.0f, Node.el("date", 24), Node.el("clock", 32), Node.el("content", 26), nameBlock(18)),
                Node.col(60, 1.2f,
                        Node.row(84, 1.6f, Node.el("table", 64), Node.el("next", 36)),
                        Node.el("ticker", 16))).pad(2.4f);
        // The name pieces sit in a nested column (logo 45, mosqueName 35, description 20) beneath
        // next, inside the 51 row. The children total 12 + 14 + 8 + 51 + 7 = 92 with no "_" ids.
        // The adhkar portrait therefore uses 92 as avail and, because nothing is kept, adds its
        // own name block of 5.52.
        t.portrait = Node.col(1, 1.0f,
                Node.el("date", 12), Node.el("clock", 14), Node.el("content", 8),
                Node.row(51, 1.6f,
                        Node.el("table", 62),
                        Node.col(38, 1.0f,
                                Node.el("next", 62),
                                Node.col(38, 0.3f, Node.el("logo", 45), Node.el("mosqueName", 35), Node.el("description", 20)))),
                Node.el("ticker", 7)).pad(2.4f);
        ALL[4] = t;

        // 6 — الماندالا الخضراء
        t = new Theme(6, "الماندالا الخضراء", "ساعة دائرية بإطار ماندالا ذهبي وأرقام حمراء، وحلقة انتظار الإقامة، وقائمة مواقيت بأرقام وعناوين صفراء واضحة، ووقت رقمي في شريط التاريخ", "الصورتين 8 و10");
        // This day map pairs white text and yellow numbers with dark green panels and rows,
        // instead of the dark text on light panels the other day maps use. darkPanelsInDay is set
        // below to match.
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F2F6F3", "pattern", "#0F3B2E",
            "orn", "#B8902F", "orn2", "#D4AF37",
            "text", "#FFFFFF", "muted", "#D7E6DF", "accent", "#FFD21F",
            "num", "#FFD21F", "clock", "#FF8080", "panel", "#0F3B2E", "panelText", "#FFFFFF",
            "hdrBg", "#08261D", "hdrText", "#FFD21F", "rowBg", "#123F31", "rowAlt", "#0F3B2E",
            "rowText", "#FFFFFF", "rowNum", "#FFD21F", "actBg", "#FFD21F", "actText", "#0B2A20",
            "face", "#FFFFFF", "hands", "#1B1B1B", "sec", "#D32F2F", "faceNum", "#C62828",
            "cd", "#FFD21F", "ring", "#FFD21F",
            "tickBg", "#B71C1C", "tickText", "#FFFFFF",
            "ovBg", "#F00A2A20", "ovText", "#FFFFFF", "ovAccent", "#FFD21F", "mark", "#FFD21F");
        Theme.fill(t.night,
            "bg", "#0F3B2E", "bg2", "#072219", "pattern", "#1A5040",
            "orn", "#D4AF37", "orn2", "#E9C46A",
            "text", "#FFFFFF", "muted", "#CFE3DA", "accent", "#FFD21F",
            "num", "#FFD21F", "clock", "#FF8080", "panel", "#26000000", "panelText", "#FFFFFF",
            "hdrBg", "#33000000", "hdrText", "#FFD21F", "rowBg", "#00FFFFFF", "rowAlt", "#00FFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFD21F", "actBg", "#FFD21F", "actText", "#0B2A20",
            "face", "#FFFFFF", "hands", "#1B1B1B", "sec", "#D32F2F", "faceNum", "#C62828",
            "cd", "#FFD21F", "ring", "#3DDC84",
            "tickBg", "#B71C1C", "tickText", "#FFFFFF",
            "ovBg", "#EE04150F", "ovText", "#FFFFFF", "ovAccent", "#FFD21F", "mark", "#FFD21F");
        t.palette("emerald", "أخضر زمردي", "bg", "#0F3B2E", "bg2", "#072219", "pattern", "#1A5040");
        t.palette("blackGold", "أسود وذهبي", "bg", "#050505", "bg2", "#141414", "pattern", "#262626");
        t.palette("navyGold", "كحلي وذهبي", "bg", "#0B1C3F", "bg2", "#050F26", "pattern", "#1A2F5E");
        t.palette("burgundyGold", "عنابي وذهبي", "bg", "#4E1020", "bg2", "#2E0812", "pattern", "#6A2434");
        generic(t);
        t.pattern = "damask";
        t.clockFace = "mandala";
        t.tableStyle = "plain";
        t.border = "thin";
        // Of all designs, only this one sets darkPanelsInDay. adhkarVersion carries it to the copy
        // with id 24.
        t.darkPanelsInDay = true;
        // These frames turn the table, next, clock and date into cards and split the name across
        // cardTop (mosqueName) and cardBottom (description). They also give content the same
        // tickerStrip frame as the ticker.
        t.frames.put("table", "card");
        t.frames.put("next", "card");
        t.frames.put("clock", "card");
        t.frames.put("date", "card");
        t.frames.put("mosqueName", "cardTop");
        t.frames.put("description", "cardBottom");
        t.frames.put("content", "tickerStrip");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "analog", "orn", "mandala");
        t.both("next", "cd", "ring");
        // The date style adds withTime true to the line layout. Only this design sets that key.
        t.both("date", "ds", "line", "withTime", true);
        t.both("ticker", "visible", false);
        t.landscape = Node.col(1, 1.2f,
                Node.row(11, 1.5f, Node.el("date", 62), nameBlock(38)),
                Node.row(73, 1.5f, Node.el("table", 46), Node.el("next", 17), Node.el("clock", 37)),
                Node.el("content", 16),
                Node.el("ticker", 7)).pad(2);
        // The inner name column gets 0f as its second argument, where the other designs use 0.3 or
        // 0.4. The row itself weighs 7 instead of 6.
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 6), Node.el("clock", 27), Node.el("next", 10), Node.el("table", 35),
                Node.el("content", 15), Node.el("ticker", 5)).pad(2);
        ALL[5] = t;

        // Designs 1 to 6 are filled above, the helpers fill 7 to 18 (ALL[6..17]). All of this
        // must finish before the copy loop below.
        buildDesigns7To13();
        // The three helpers write disjoint slots: ALL[6..12], ALL[13..16] and ALL[17]. Their order
        // among themselves does not change the result, but all three must finish before the copy
        // loop reads ALL[0..17].
        buildDesigns14To17();
        buildDesign18();
        for (int i = 1; i <= DESIGNS; i++) {
            // This loop must come after the helpers, because it reads every
            // classic slot ALL[0..17], and a null slot would fail inside adhkarVersion. For i = 1
            // it stores the copy of design 1 in ALL[18] with id 19; for i = 18 it stores the copy
            // of design 18 in ALL[35] with id 36.
            ALL[i + DESIGNS - 1] = adhkarVersion(ALL[i - 1], i + DESIGNS);
        }
        // tables show the iqama as an offset unless a design already chose otherwise
        for (Theme theme : ALL) {
            // The loop covers all 36 themes, copies included. i == 1 stands for the true flag and
            // i == 0 for the false flag. Copies of design 5 already carry the key from their
            // source's styles and keep it. Every other theme gets "offset" for both flags.
            for (int i = 0; i < 2; i++) {
                JSONObject style = theme.defaultStyle(i == 1, "table");
                // A null style for the table is handled the same way as a style that lacks the
                // key. JSONObject.has looks only at that object's own top-level keys.
                if (style == null || !style.has("iqamaAs")) {
                    theme.style(i == 1, "table", "iqamaAs", "offset");
                }
            }
        }
    }

    /** A copy of {@code source} with the same colours and ornaments, laid out so the
     *  adhkar and content take most of the screen, the clock, next prayer and date
     *  sit together, and the prayer times form a single row. */
    static Theme adhkarVersion(Theme source, int id) {
        // The copy keeps inspiredBy. Its name is the source name plus a fixed suffix, and its
        // description embeds the source name in a fixed sentence. The id comes from the caller,
        // which is build's loop passing 19..36.
        Theme t = new Theme(id, source.name + " — للأذكار",
                "نسخة من «" + source.name + "» بألوانها وزخارفها، تعطي الأذكار والمحتوى "
                        + "معظم الشاشة بخط كبير، والساعة والصلاة القادمة والتاريخ في "
                        + "عمود جانبي، والمواقيت في صف واحد",
                source.inspiredBy);
        // putAll copies the day and night entries into the copy's own maps, so later changes to
        // the copy's maps do not touch the source's maps.
        t.day.putAll(source.day);
        t.night.putAll(source.night);
        // Each palette is rebuilt as a new Palette with the same id and label, and its colour
        // entries are copied in. The copy therefore does not share Palette objects with its
        // source.
        for (Theme.Palette p : source.palettes.values()) {
            Theme.Palette np = new Theme.Palette(p.id, p.name);
            np.colors.putAll(p.colors);
            t.palettes.put(np.id, np);
        }
        // These ornament strings and the corner key are assigned one for one, so the copy looks
        // like its source except for layout and the style overrides below.
        t.pattern = source.pattern;
        t.backdrop = source.backdrop;
        t.corner = source.corner;
        t.border = source.border;
        t.clockFace = source.clockFace;
        // Designs 1 to 13 never set a content font, so their copies take the source's text font
        // for content. Designs 14 to 18 pass their own content FontSpec along.
        t.content = source.content != null ? source.content : source.text;
        // fill is true on every copy. Designs 14 to 18 set it themselves, while the copies of
        // designs 1 to 13 get it only here.
        t.fill = true;
        t.tableStyle = source.tableStyle;
        t.frames.putAll(source.frames);
        // Each landscape and portrait style entry is passed through J.copy before it is stored
        // under the same element key. The both calls below then write into the stored objects.
        for (Map.Entry<String, JSONObject> e : source.landStyle.entrySet()) {
            t.landStyle.put(e.getKey(), J.copy(e.getValue()));
        }
        for (Map.Entry<String, JSONObject> e : source.portStyle.entrySet()) {
            t.portStyle.put(e.getKey(), J.copy(e.getValue()));
        }
        // text and numbers are plain reference assignments, so the copy holds the same FontSpec
        // objects as its source.
        t.text = source.text;
        t.numbers = source.numbers;
        t.darkPanelsInDay = source.darkPanelsInDay;

        // These calls run after the styles have been copied, so they are the last writes for their
        // keys in every copy: the table becomes a bar, content gets no label and mode "single",
        // and date and mosqueName get noHarmony true.
        t.both("table", "mode", "bar");
        t.both("content", "label", "none", "cmode", "single");
        t.both("date", "noHarmony", true);
        t.both("mosqueName", "noHarmony", true);

        // Ids run from 1 to 18, so only design 18 takes this branch. Its copy gets a hand-made
        // pair of layouts that reuse the source's "_scene", "_c1", "_c2", "_a" and "_b" element
        // ids. In the landscape, the left column of 72 gives content 60 parts, against 40 of 29 in
        // the source.
        if (source.id == DESIGNS) {
            // design 18 gets its own hand-made arrangement
            t.landscape = Node.col(1.0f, 1.2f,
                Node.row(87, 1.6f,
                    Node.col(72, 1.2f,
                        Node.row(20, 1.4f, Node.el("date", 42), Node.el("clock", 58)),
                        Node.el("content", 60),
                        Node.el("table", 20)),
                    Node.col(28, 1.0f,
                        Node.el("next", 67), Node.el("_scene", 33))),
                Node.row(13, 1.4f,
                    Node.el("_c1", 5), Node.el("mosqueName", 25),
                    Node.el("ticker", 63), Node.el("_c2", 7)))
                .pad(1.4f);
            // The copy's portrait moves content up to 55, right after the next/date/clock row. The
            // table shrinks from 44 to 12, and "_scene" drops from 6 to 5.
            t.portrait = Node.col(1.0f, 1.0f,
                Node.row(5, 0f, Node.el("_a", 20), Node.el("mosqueName", 60), Node.el("_b", 20)),
                Node.row(12, 1.2f,
                    Node.el("next", 40),
                    Node.col(60, 0.6f, Node.el("date", 30), Node.el("clock", 70))),
                Node.el("content", 55),
                Node.el("table", 12),
                Node.el("_scene", 5),
                Node.row(5, 0f, Node.el("_c1", 9), Node.el("ticker", 82), Node.el("_c2", 9)))
                .pad(1.4f);
            return t;
        }

        // Every other design gets both orientations rebuilt by adhkarLayout from its source's
        // trees. The boolean selects the portrait arrangement.
        t.landscape = adhkarLayout(source.landscape, false);
        t.portrait = adhkarLayout(source.portrait, true);
        return t;
    }

    /** Rebuilds a layout for an adhkar version. Leading decoration nodes (ids starting
     *  with "_") and a following row that holds one are kept; trailing decorations are
     *  dropped; the rest is replaced by a fixed arrangement sized to the space left. */
    private static Node adhkarLayout(Node source, boolean portrait) {
        // Peel off the leading/trailing runs of decorations and a decorated row right after the leading run.
        List<Node> pre = new ArrayList<>();
        List<Node> post = new ArrayList<>();
        Node middle = null;
        // style holds the padding passed to pad at the end: the source's pad if positive,
        // otherwise 1.6. gap likewise falls back to 1.2, and becomes the new column's second
        // argument.
        float style = source.pad > 0 ? source.pad : 1.6f;
        float gap = source.gap > 0 ? source.gap : 1.2f;
        // Only a "col" root is scanned for decorations. Any other root type leaves pre and post
        // empty and middle null, so avail becomes the full sum of its children's weights.
        if ("col".equals(source.type)) {
            List<Node> kids = source.kids;
            // a moves forward over leading "_" elements and b moves backward over trailing ones.
            // The a <= b and b >= a guards keep the two scans from taking the same child. If every
            // child is a decoration, pre takes all of them and post stays empty. With no children,
            // b starts at -1 and both loops skip.
            int a = 0, b = kids.size() - 1;
            while (a <= b && isSpacer(kids.get(a))) {
                pre.add(kids.get(a++).deepCopy());
            }
            // Inserting at 0 while scanning backward keeps post in its original left-to-right
            // order.
            while (b >= a && isSpacer(kids.get(b))) {
                post.add(0, kids.get(b--).deepCopy());
            }
            // Only the first child after the leading decorations is checked, and it is kept only
            // if it is a row with a "_" element somewhere inside. Design 15's top row holds its
            // lamp elements and therefore qualifies. Design 4's top row has none, so it is
            // rebuilt.
            if (a <= b && "row".equals(kids.get(a).type) && hasSpacer(kids.get(a))) {
                middle = kids.get(a).deepCopy();
            }
        }
        // has gathers every element id inside the kept row, decoration ids included. It is checked
        // only for mosqueName, date and clock, so that an element already present in that row is
        // not placed a second time.
        java.util.Set<String> has = new java.util.HashSet<>();
        if (middle != null) {
            collect(middle, has);
        }
        // fixed is the weight taken by leading and trailing decorations. Trailing ones are never
        // added back to ks, so their weight leaves the layout. For design 14's landscape, the
        // trailing "_mosque" 18 is dropped.
        float fixed = 0;
        for (Node n : pre) {
            fixed += n.weight;
        }
        for (Node n : post) {
            fixed += n.weight;
        }
        // total sums the root's direct children of every type, including the kept row and all
        // decorations.
        float total = 0;
        for (Node n : source.kids) {
            total += n.weight;
        }
        // avail is the weight left for the rebuilt elements, with a floor of 40. Design 14's
        // landscape gives 11 + 46 + 22 + 18 = 97, minus 18, which is 79. A root of total 50 with
        // 20 of decorations would get 40 rather than 30.
        float avail = Math.max(40, total - fixed - (middle != null ? middle.weight : 0));
        // Leading decorations and then the kept row come first, in their source order, so they
        // stay at the top of the rebuilt column.
        List<Node> ks = new ArrayList<>(pre);
        if (middle != null) {
            ks.add(middle);
        }
        // For design 15's landscape, the kept row holds mosqueName and date but not clock. So
        // showName and showDate are false, showClock is true, and the side column gets only clock
        // and next.
        boolean showName = !has.contains("mosqueName");
        boolean showDate = !has.contains("date");
        boolean showClock = !has.contains("clock");

        // The landscape shares with the name block shown are 0.11 + 0.65 + 0.17 + 0.07, which adds
        // up to 1.0, so the new children weigh exactly avail.
        if (!portrait) {
            // landscape: the name block (unless the kept row has the name), then the
            // content beside a clock / next-prayer / date column, then the timetable
            // and the ticker.
            if (showName) {
                // For design 14's landscape (avail 79) this is 8.69, followed by a content row of
                // 51.35, a table of 13.43 and a ticker of 5.53.
                ks.add(nameBlock(0.11f * avail));
            }
            // The side column holds up to clock 34, next 40 and date 26, which adds up to 100.
            // next is always present, and the other two appear only when the kept row lacks them.
            List<Node> side = new ArrayList<>();
            if (showClock) {
                side.add(Node.el("clock", 34));
            }
            side.add(Node.el("next", 40));
            if (showDate) {
                side.add(Node.el("date", 26));
            }
            // Without a name block the row takes 0.74 of avail. For design 15's landscape (avail
            // 100 − 21 = 79) that gives 58.46: content 68 beside a 32 column of clock and next.
            ks.add(Node.row(avail * (showName ? 0.65f : 0.74f), 1.4f,
                    Node.el("content", 68),
                    Node.col(32, 1.0f, side.toArray(new Node[0]))));
            // The table and the ticker are always added, even for designs whose source layout has
            // no ticker element, such as 14, 16 and 17.
            ks.add(Node.el("table", 0.17f * avail));
            ks.add(Node.el("ticker", 0.07f * avail));
        } else {
            // portrait: the name block, the clock row, the content, the timetable,
            // the ticker.
            if (showName) {
                // The portrait shares are 0.06 + 0.15 + 0.55 + 0.18 + 0.06 with the name block,
                // and 0.15 + 0.61 + 0.18 + 0.06 without it. Both sets add up to 1.0.
                ks.add(nameBlock(0.06f * avail));
            }
            // The clock row splits into clock 56 and a column of 44, which adds up to 100. That
            // column stacks date 42 over next 58, or holds next alone.
            List<Node> crow = new ArrayList<>();
            if (showClock) {
                crow.add(Node.el("clock", 56));
            }
            // date above the next prayer, beside the clock
            List<Node> col = new ArrayList<>();
            if (showDate) {
                col.add(Node.el("date", 42));
            }
            col.add(Node.el("next", 58));
            // The 44 column is added even when the clock is left out, so in that case it is the
            // row's only child.
            crow.add(Node.col(44, 0.6f, col.toArray(new Node[0])));
            // For design 15's portrait, the kept 13 row leaves avail 97 − 13 = 84. That makes this
            // row 12.6, content 51.24 (no name block, so the share is 0.61), the table 15.12 and
            // the ticker 5.04.
            ks.add(Node.row(avail * 0.15f, 1.2f, crow.toArray(new Node[0])));
            // Content takes the largest share in both orientations.
            ks.add(Node.el("content", avail * (showName ? 0.55f : 0.61f)));
            ks.add(Node.el("table", 0.18f * avail));
            ks.add(Node.el("ticker", 0.06f * avail));
        }
        // The root's weight is 1.0, like the hand-built roots. gap and style carry the source
        // root's spacing values over to the rebuilt tree.
        return Node.col(1.0f, gap, ks.toArray(new Node[0])).pad(style);
    }

    private static boolean isSpacer(Node n) {
        // A decoration is an element node whose id starts with "_", for example "_mosque", "_c1"
        // or "_lampsR". Rows and columns never count, even when one holds only decorations. A null
        // id is never a decoration.
        return "el".equals(n.type) && n.id != null && n.id.startsWith("_");
    }

    private static boolean hasSpacer(Node n) {
        // Searches depth-first and returns at the first decoration found. Non-decoration elements
        // reach the loop, so their kids list must be iterable, even though it is empty.
        if (isSpacer(n)) {
            return true;
        }
        // Recursion follows nesting, so a decoration inside a column inside the row still counts.
        for (Node k : n.kids) {
            if (hasSpacer(k)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Node n, java.util.Set<String> ids) {
        // Collects the id of every element node at any depth, decorations included. Rows and
        // columns add nothing themselves, only through their children.
        if ("el".equals(n.type) && n.id != null) {
            ids.add(n.id);
        }
        for (Node k : n.kids) {
            collect(k, ids);
        }
    }

    private static Node header(float head, float logoW) {
        // Builds a name/date row: header(11, 60) gives a row of weight 11 holding a name block of
        // 60 and a date of 40. Designs 7, 8, 9 and 14 use it with logoW 60, 58, 56 and 60.
        return Node.row(head, 1.5f,
                nameBlock(logoW),
                Node.el("date", 100 - logoW));
    }

    /**
     * Fills ALL[13] to ALL[16], which are designs 14 to 17. Each sets FontSpec fonts for text,
     * numbers and content, sets fill to true and names a backdrop. Designs 14, 16 and 17 have no
     * ticker element in either layout, and all four place "_" decoration elements.
     */
    private static void buildDesigns14To17() {
        Theme t;

        // 14 — سكينة الليل
        t = new Theme(14, "سكينة الليل", "مسجد واحد بصورة ظلية أسفل الشاشة يتوهج خلف قبته ضوء ذهبي، وفوقه هلال ونجوم؛ الساعة الرقمية في الوسط بين المحتوى والعدّاد، وشريط مواقيت فوق المسجد", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#EEF2FA", "pattern", "#16294F",
            "orn", "#9A6B12", "orn2", "#E0A93B",
            "text", "#0B1838", "muted", "#45506E", "accent", "#7A520C",
            "num", "#0B1838", "clock", "#0B1838", "panel", "#F1F4FA", "panelText", "#0B1838",
            "hdrBg", "#16294F", "hdrText", "#FFD27A", "rowBg", "#EEF1F8", "rowAlt", "#E4E9F4",
            "rowText", "#0B1838", "rowNum", "#0B1838", "actBg", "#16294F", "actText", "#FFD27A",
            "face", "#FFFFFF", "hands", "#0B1838", "sec", "#C62828", "faceNum", "#0B1838",
            "cd", "#7A520C", "ring", "#9A6B12",
            "tickBg", "#16294F", "tickText", "#FFFFFF",
            "ovBg", "#F00B1838", "ovText", "#FFFFFF", "ovAccent", "#FFD27A", "mark", "#7A520C");
        Theme.fill(t.night,
            "bg", "#0B1D45", "bg2", "#030A1C", "pattern", "#01040C",
            "orn", "#E3B04B", "orn2", "#FFC766",
            "text", "#FFFFFF", "muted", "#C9D3EA", "accent", "#FFD27A",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1AFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#E3B04B", "hdrText", "#0B1D45", "rowBg", "#14FFFFFF", "rowAlt", "#0AFFFFFF",
            "rowText", "#EEF2FB", "rowNum", "#FFFFFF", "actBg", "#E3B04B", "actText", "#0B1D45",
            "face", "#FFFFFF", "hands", "#0B1D45", "sec", "#C62828", "faceNum", "#0B1D45",
            "cd", "#FFD27A", "ring", "#E3B04B",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE030A1C", "ovText", "#FFFFFF", "ovAccent", "#FFD27A", "mark", "#FFD27A");
        t.palette("navyNight", "ليل كحلي", "bg", "#0B1D45", "bg2", "#030A1C", "pattern", "#01040C");
        t.palette("blackGold", "أسود وذهبي", "bg", "#161616", "bg2", "#060606", "pattern", "#000000");
        t.palette("plumNight", "بنفسجي ليلي", "bg", "#2A1745", "bg2", "#120822", "pattern", "#07020F");
        t.palette("tealNight", "فيروزي ليلي", "bg", "#0B3340", "bg2", "#03161D", "pattern", "#010A0E");
        generic(t);
        t.pattern = "none";
        t.backdrop = "glowMosque";
        t.clockFace = "gold";
        t.tableStyle = "cards";
        t.border = "none";
        // Every FontSpec here passes false as its third argument. adhkarVersion assigns these
        // objects by reference, so a copy shares them with its source.
        t.text = new FontSpec("Cairo", "Bold", false);
        t.numbers = new FontSpec("ReadexPro", "Bold", false);
        t.content = new FontSpec("Cairo", "Black", false);
        t.fill = true;
        t.frames.put("content", "glass");
        t.frames.put("next", "none");
        t.frames.put("date", "none");
        t.frames.put("ticker", "tickerStrip");
        t.style(false, "table", "mode", "bar");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "ring");
        t.both("date", "ds", "stack", "noHarmony", true);
        t.both("content", "label", "ornate");
        t.both("ticker", "visible", false);
        // The landscape ends in a "_mosque" element of 18 instead of a ticker. In the adhkar copy
        // that trailing decoration is dropped, and a ticker of 5.53 is added from avail 79.
        t.landscape = Node.col(1, 1.4f,
                header(11, 60),
                Node.row(46, 1.8f, Node.el("content", 30), Node.el("clock", 40), Node.el("next", 30)),
                Node.el("table", 22),
                Node.el("_mosque", 18)).pad(1.8f);
        // Portrait children total 98, and the trailing "_mosque" 11 leaves avail 87. The copy gets
        // a name block of 5.22, a clock row of 13.05, content of 47.85, a table of 15.66 and a
        // ticker of 5.22.
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 5), Node.el("clock", 15), Node.el("next", 10), Node.el("table", 34),
                Node.el("content", 16), Node.el("_mosque", 11)).pad(1.6f);
        ALL[13] = t;

        // 15 — الفوانيس
        t = new Theme(15, "الفوانيس", "فوانيس نحاسية معلّقة بسلاسل من إطار ذهبي على جانبي الشاشة، واسم المسجد والتاريخ بينها، ثم ساعة رقمية كبيرة بعرض الشاشة، وجدول مواقيت في عمودين", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#FBF3E6", "pattern", "#B98A4E",
            "orn", "#A8741C", "orn2", "#E59A2F",
            "text", "#3E0B17", "muted", "#6B3A44", "accent", "#8C1D30",
            "num", "#3E0B17", "clock", "#5A0F20", "panel", "#FBF2E4", "panelText", "#3E0B17",
            "hdrBg", "#6E1426", "hdrText", "#FFE7B0", "rowBg", "#F8EDDC", "rowAlt", "#F2E3CC",
            "rowText", "#3E0B17", "rowNum", "#5A0F20", "actBg", "#6E1426", "actText", "#FFE7B0",
            "face", "#FFFFFF", "hands", "#3E0B17", "sec", "#B71C1C", "faceNum", "#5A0F20",
            "cd", "#8C1D30", "ring", "#A8741C",
            "tickBg", "#6E1426", "tickText", "#FFFFFF",
            "ovBg", "#F02A0710", "ovText", "#FFFFFF", "ovAccent", "#FFCF70", "mark", "#8C1D30");
        Theme.fill(t.night,
            "bg", "#3B0E19", "bg2", "#1C050B", "pattern", "#5A1A28",
            "orn", "#D9A441", "orn2", "#FFB547",
            "text", "#FFF4E2", "muted", "#EBD3BE", "accent", "#FFCF70",
            "num", "#FFFFFF", "clock", "#FFF4E2", "panel", "#1FFFFFFF", "panelText", "#FFF4E2",
            "hdrBg", "#D9A441", "hdrText", "#3B0E19", "rowBg", "#16FFFFFF", "rowAlt", "#0BFFFFFF",
            "rowText", "#FFF4E2", "rowNum", "#FFCF70", "actBg", "#D9A441", "actText", "#2A0710",
            "face", "#FFF8EC", "hands", "#3B0E19", "sec", "#B71C1C", "faceNum", "#3B0E19",
            "cd", "#FFCF70", "ring", "#D9A441",
            "tickBg", "#66000000", "tickText", "#FFF4E2",
            "ovBg", "#EE1C050B", "ovText", "#FFFFFF", "ovAccent", "#FFCF70", "mark", "#FFCF70");
        t.palette("burgundy", "عنابي", "bg", "#3B0E19", "bg2", "#1C050B", "pattern", "#5A1A28");
        t.palette("midnightL", "كحلي", "bg", "#0E1B3D", "bg2", "#060D22", "pattern", "#1E2E5C");
        t.palette("emeraldL", "زمردي", "bg", "#0B3B2E", "bg2", "#04211A", "pattern", "#1A5545");
        t.palette("coffee", "بني قهوة", "bg", "#3A2416", "bg2", "#20130A", "pattern", "#55392A");
        generic(t);
        t.pattern = "arabesque";
        t.backdrop = "lanterns";
        t.clockFace = "andalus";
        t.tableStyle = "pills";
        t.border = "none";
        t.text = new FontSpec("Amiri", "Bold", false);
        t.numbers = new FontSpec("Cairo", "Bold", false);
        t.content = new FontSpec("Tajawal", "ExtraBold", false);
        t.fill = true;
        t.frames.put("content", "plaque");
        t.frames.put("next", "banner");
        t.frames.put("date", "none");
        t.frames.put("clock", "none");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "phrase");
        t.both("date", "ds", "line", "noHarmony", true);
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // The top row (21) puts the name block and date between "_lampsR" and "_lampsL".
        // adhkarLayout keeps this whole row for the copy, because it is the first child and holds
        // decorations. As a result, the copy adds neither a name block nor a date of its own.
        t.landscape = Node.col(1, 1.3f,
                Node.row(21, 1, Node.el("_lampsR", 27),
                        Node.col(46, 0.4f, nameBlock(58), Node.el("date", 42)),
                        Node.el("_lampsL", 27)),
                Node.el("clock", 22),
                Node.row(51, 1.8f, Node.el("table", 52), Node.col(48, 1.4f, Node.el("next", 33), Node.el("content", 67))),
                Node.el("ticker", 6)).pad(1.8f);
        // Portrait keeps the 13 row with "_l1" and "_l2" in the copy for the same reason. Since
        // that row holds mosqueName but no date or clock, the copy's clock row carries both the
        // clock and the date.
        t.portrait = Node.col(1, 1.0f,
                Node.row(13, 0.8f, Node.el("_l1", 23), Node.col(54, 0.3f, Node.el("logo", 34), Node.el("mosqueName", 42), Node.el("description", 24)), Node.el("_l2", 23)),
                Node.el("date", 5), Node.el("clock", 14), Node.el("next", 9), Node.el("table", 35),
                Node.el("content", 17), Node.el("ticker", 4)).pad(1.6f);
        ALL[14] = t;

        // 16 — الكثبان
        t = new Theme(16, "الكثبان", "كثبان رملية متدرجة أسفل الشاشة تحت سماء مرصّعة بالنجوم وهلال يطلع من خلفها ليلًا، وشمس منخفضة نهارًا؛ الساعة الكبيرة والتاريخ في عمود وجدول المواقيت بجانبهما", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#FCEFE3", "pattern", "#C98B54",
            "orn", "#B5651D", "orn2", "#F2A65A",
            "text", "#3A2414", "muted", "#6E5443", "accent", "#9A4A12",
            "num", "#3A2414", "clock", "#3A2414", "panel", "#FFF7EF", "panelText", "#3A2414",
            "hdrBg", "#7A4520", "hdrText", "#FFFFFF", "rowBg", "#FBEFE2", "rowAlt", "#F6E3D0",
            "rowText", "#3A2414", "rowNum", "#3A2414", "actBg", "#9A4A12", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#3A2414", "sec", "#C62828", "faceNum", "#3A2414",
            "cd", "#9A4A12", "ring", "#9A4A12",
            "tickBg", "#7A4520", "tickText", "#FFFFFF",
            "ovBg", "#F02A1A0E", "ovText", "#FFFFFF", "ovAccent", "#FFD08A", "mark", "#9A4A12");
        Theme.fill(t.night,
            "bg", "#141B44", "bg2", "#2C1F4F", "pattern", "#0B0E2A",
            "orn", "#C9B6FF", "orn2", "#FFE3A3",
            "text", "#FFFFFF", "muted", "#D3D0F0", "accent", "#FFD98F",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1CFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#FFD98F", "hdrText", "#141B44", "rowBg", "#14FFFFFF", "rowAlt", "#0AFFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFD98F", "actBg", "#FFD98F", "actText", "#141B44",
            "face", "#FFFFFF", "hands", "#141B44", "sec", "#D32F2F", "faceNum", "#141B44",
            "cd", "#FFD98F", "ring", "#C9B6FF",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE0A0C24", "ovText", "#FFFFFF", "ovAccent", "#FFD98F", "mark", "#FFD98F");
        t.palette("indigoDunes", "نيلي", "bg", "#141B44", "bg2", "#2C1F4F", "pattern", "#0B0E2A");
        t.palette("duskRose", "وردي الغسق", "bg", "#2E1834", "bg2", "#4A2440", "pattern", "#160A18");
        t.palette("deepBlue", "أزرق عميق", "bg", "#0B2147", "bg2", "#173A66", "pattern", "#04102A");
        t.palette("nightSand", "رملي ليلي", "bg", "#2A2016", "bg2", "#463624", "pattern", "#120D08");
        generic(t);
        t.pattern = "none";
        t.backdrop = "dunes";
        t.clockFace = "minimal";
        t.tableStyle = "plain";
        t.border = "none";
        t.text = new FontSpec("ReadexPro", "Bold", false);
        t.numbers = new FontSpec("ReadexPro", "Bold", false);
        t.content = new FontSpec("Tajawal", "ExtraBold", false);
        t.fill = true;
        t.frames.put("content", "glass");
        t.frames.put("next", "glass");
        t.frames.put("date", "none");
        t.frames.put("table", "glass");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "bar");
        t.both("date", "ds", "stack", "noHarmony", true);
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // Landscape children weigh 58 + 25 + 16 = 99. In the copy the trailing "_dunes" 16 is
        // dropped and avail is 83, so the name block becomes 9.13.
        t.landscape = Node.col(1, 1.4f,
                Node.row(58, 1.8f,
                        Node.col(56, 1, nameBlock(17), Node.el("clock", 57), Node.el("date", 26)),
                        Node.el("table", 44)),
                Node.row(25, 1.8f, Node.el("next", 38), Node.el("content", 62)),
                Node.el("_dunes", 16)).pad(1.8f);
        // Portrait children total 98. Dropping the trailing "_dunes" 9 leaves avail 89 for the
        // copy.
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("clock", 16), Node.el("date", 6), Node.el("next", 10), Node.el("table", 33),
                Node.el("content", 17), Node.el("_dunes", 9)).pad(1.6f);
        ALL[15] = t;

        // 17 — الرواق
        t = new Theme(17, "الرواق", "رواق أقواس مدببة على أعمدة أعلى الشاشة بقناديل صغيرة، وكل صلاة داخل قوس من صف أقواس، ثم الساعة الرقمية بين العدّاد والتاريخ، وشريط زخرفي أسفل الشاشة", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F3F8F5", "pattern", "#0E6B4F",
            "orn", "#B08A2E", "orn2", "#0E6B4F",
            "text", "#0B2E22", "muted", "#3F5E52", "accent", "#0E6B4F",
            "num", "#0B2E22", "clock", "#0B3D2E", "panel", "#F2F8F5", "panelText", "#0B2E22",
            "hdrBg", "#0E6B4F", "hdrText", "#FFFFFF", "rowBg", "#EEF6F2", "rowAlt", "#E3F0E9",
            "rowText", "#0B2E22", "rowNum", "#0B2E22", "actBg", "#0E6B4F", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#0B2E22", "sec", "#C62828", "faceNum", "#0B3D2E",
            "cd", "#0E6B4F", "ring", "#B08A2E",
            "tickBg", "#0E6B4F", "tickText", "#FFFFFF",
            "ovBg", "#F0082A1F", "ovText", "#FFFFFF", "ovAccent", "#F2D58A", "mark", "#0E6B4F");
        Theme.fill(t.night,
            "bg", "#05281E", "bg2", "#021812", "pattern", "#0B3F30",
            "orn", "#D4AF5A", "orn2", "#F2D58A",
            "text", "#FFFFFF", "muted", "#CFE3DA", "accent", "#F2D58A",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1AFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#0E5A43", "hdrText", "#F2D58A", "rowBg", "#14FFFFFF", "rowAlt", "#0AFFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFFFFF", "actBg", "#D4AF5A", "actText", "#05281E",
            "face", "#FFFFFF", "hands", "#05281E", "sec", "#C62828", "faceNum", "#05281E",
            "cd", "#F2D58A", "ring", "#D4AF5A",
            "tickBg", "#0E5A43", "tickText", "#FFFFFF",
            "ovBg", "#EE021812", "ovText", "#FFFFFF", "ovAccent", "#F2D58A", "mark", "#F2D58A");
        t.palette("emeraldR", "زمردي", "bg", "#05281E", "bg2", "#021812", "pattern", "#0B3F30");
        t.palette("navyR", "كحلي", "bg", "#0B1F3A", "bg2", "#06122A", "pattern", "#163256", "hdrBg", "#163A66");
        t.palette("maroonR", "عنابي", "bg", "#3A0F1A", "bg2", "#22070F", "pattern", "#55202E", "hdrBg", "#5E1A2A");
        t.palette("charcoalR", "فحمي", "bg", "#1A1C1E", "bg2", "#0E0F10", "pattern", "#2C2F33", "hdrBg", "#2E3B36");
        generic(t);
        t.pattern = "none";
        t.backdrop = "riwaq";
        t.clockFace = "classic";
        t.tableStyle = "arches";
        t.border = "none";
        t.text = new FontSpec("Almarai", "ExtraBold", false);
        t.numbers = new FontSpec("Cairo", "Bold", false);
        t.content = new FontSpec("Cairo", "Black", false);
        t.fill = true;
        t.frames.put("content", "card");
        t.frames.put("next", "outline");
        t.frames.put("date", "outline");
        t.frames.put("clock", "none");
        t.frames.put("ticker", "tickerStrip");
        // The table mode is set to "bar" for each flag value through two separate style calls.
        t.style(false, "table", "mode", "bar");
        t.style(true, "table", "mode", "bar");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "compact");
        t.both("date", "ds", "stack", "noHarmony", true);
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // The leading "_riwaq" 13 goes into pre and stays at the top of the copy. The name-block
        // row after it has no decoration, so nothing else is kept, and avail is 100 − 13 = 87.
        // That gives a name block of 9.57, a content row of 56.55, a table of 14.79 and a ticker
        // of 6.09.
        t.landscape = Node.col(1, 1.3f,
                Node.el("_riwaq", 13),
                nameBlock(9),
                Node.el("table", 30),
                Node.row(26, 1.8f, Node.el("next", 30), Node.el("clock", 40), Node.el("date", 30)),
                Node.el("content", 22)).pad(1.6f);
        // Portrait has the leading "_riwaq" 8 and the trailing "_band" 2. The copy keeps the first
        // and drops the second, so avail is 91 − 10 = 81.
        t.portrait = Node.col(1, 1.0f,
                Node.el("_riwaq", 8),
                Node.row(6, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("table", 30), Node.el("clock", 15),
                Node.row(10, 1.2f, Node.el("next", 52), Node.el("date", 48)),
                Node.el("content", 20), Node.el("_band", 2)).pad(1.6f);
        ALL[16] = t;
    }

    /** Builds design 18. */
    private static void buildDesign18() {
        // The design is stored in ALL[17]. adhkarVersion recognises it by id and replaces both of
        // its layouts with hand-made ones instead of calling adhkarLayout.
        Theme t = new Theme(18, "الواحة",
            "سماء فيروزية بزخارف عربية وإطارات ذهبية: بطاقة التاريخ والساعة الكبيرة والآية في جهة، "
            + "وجدول مواقيت بكبسولات ذهبية في الوسط، وبطاقة الصلاة القادمة بدائرة عدّ تنازلي في الجهة الأخرى "
            + "فوق مساجد ونخيل مضاءة، وشريط سفلي فيه اسم المسجد ونص الإعلان",
            "نموذج مقترح");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#E3F1EE", "pattern", "#1E6B6E",
            "orn", "#A47A24", "orn2", "#D9AA45",
            "text", "#0B2E33", "muted", "#3A5A5D", "accent", "#86600F",
            "num", "#0B2E33", "clock", "#0B2E33", "panel", "#F2F8F6", "panelText", "#0B2E33",
            "hdrBg", "#D2AA55", "hdrText", "#0B2E33", "rowBg", "#EEF6F4", "rowAlt", "#EEF6F4",
            "rowText", "#0B2E33", "rowNum", "#0B2E33",
            "actBg", "#0E4A4F", "actText", "#FFE3A0",
            "face", "#FFFFFF", "hands", "#0B2E33", "sec", "#C62828", "faceNum", "#0B2E33",
            "cd", "#0E4A4F", "ring", "#A47A24",
            "tickBg", "#0E4A4F", "tickText", "#FFFFFF",
            "ovBg", "#F00B2E33", "ovText", "#FFFFFF", "ovAccent", "#FFD98A", "mark", "#86600F");
        Theme.fill(t.night,
            "bg", "#0F4C51", "bg2", "#05262A", "pattern", "#16605F",
            "orn", "#D9B25B", "orn2", "#F4D98E",
            "text", "#FFFFFF", "muted", "#D3E8E4", "accent", "#F4D98E",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#4A04252A", "panelText", "#FFFFFF",
            "hdrBg", "#E0BC68", "hdrText", "#0B2E33", "rowBg", "#5203252A", "rowAlt", "#5203252A",
            "rowText", "#FFFFFF", "rowNum", "#FFFFFF",
            "actBg", "#E0BC68", "actText", "#0B2E33",
            "face", "#FFFFFF", "hands", "#0B2E33", "sec", "#C62828", "faceNum", "#0B2E33",
            "cd", "#FFFFFF", "ring", "#E0BC68",
            "tickBg", "#B3031C20", "tickText", "#FFFFFF",
            "ovBg", "#EE05262A", "ovText", "#FFFFFF", "ovAccent", "#F4D98E", "mark", "#F4D98E");
        t.palette("tealOasis", "فيروزي", "bg", "#0F4C51", "bg2", "#05262A", "pattern", "#16605F");
        t.palette("emeraldOasis", "زمردي", "bg", "#0E4A37", "bg2", "#04241A", "pattern", "#165E47");
        t.palette("navyOasis", "كحلي", "bg", "#122C55", "bg2", "#061430", "pattern", "#1C3D6F");
        t.palette("burgundyOasis", "عنابي", "bg", "#4E1626", "bg2", "#260711", "pattern", "#652034");
        generic(t);
        t.pattern = "arabesque";
        t.backdrop = "oasis";
        t.clockFace = "gold";
        t.tableStyle = "capsules";
        t.border = "none";
        t.text = new FontSpec("Cairo", "Bold", false);
        t.numbers = new FontSpec("ReadexPro", "Bold", false);
        t.content = new FontSpec("Tajawal", "ExtraBold", false);
        t.fill = true;
        t.frames.put("date", "ogee");
        t.frames.put("next", "ogee");
        t.frames.put("mosqueName", "goldPlaque");
        t.frames.put("clock", "none");
        t.frames.put("content", "none");
        t.frames.put("ticker", "none");
        t.frames.put("table", "none");
        // Only this design combines ampm "long" with ampmLines true on the clock. next adds the
        // ringArt and ringIcon keys on top of the ring countdown.
        t.both("clock", "ctype", "digital", "secs", "small", "ampm", "long", "ampmLines", true);
        t.both("next", "cd", "ring", "ringArt", "mosque", "ringIcon", "alarm");
        // The false-flag date is "full" with a calendar icon, and the true-flag date is "line".
        // Both set noHarmony to true.
        t.style(false, "date", "ds", "full", "icon", "calendar", "noHarmony", true);
        t.style(true, "date", "ds", "line", "noHarmony", true);
        t.both("content", "label", "none");
        // mosqueName gets a fixed colour of #0F3438 in both styles, and the ticker gets a
        // megaphone icon and white colour. No palette overrides these style values within this
        // file.
        t.both("mosqueName", "color", "#0F3438", "noHarmony", true);
        t.both("ticker", "icon", "megaphone", "color", "#FFFFFF");
        // A row of 87 holds three columns: date/clock/content (29), the table (43), and next over
        // "_scene" (28). Below it sits a row of 13 where mosqueName 25 and the ticker 63 sit
        // between "_c1" 5 and "_c2" 7, which adds up to 100.
        t.landscape = Node.col(1.0f, 1.2f,
            Node.row(87, 1.6f,
                Node.col(29, 1.0f, Node.el("date", 27), Node.el("clock", 33), Node.el("content", 40)),
                Node.el("table", 43),
                Node.col(28, 1.0f, Node.el("next", 67), Node.el("_scene", 33))),
            Node.row(13, 1.4f,
                Node.el("_c1", 5), Node.el("mosqueName", 25),
                Node.el("ticker", 63), Node.el("_c2", 7)))
            .pad(1.4f);
        // The first and last rows weigh 5 and take 0f as their second argument. Each sets
        // mosqueName or the ticker between "_" elements, with 20/60/20 and 9/82/9 splits.
        t.portrait = Node.col(1.0f, 1.0f,
            Node.row(5, 0f, Node.el("_a", 20), Node.el("mosqueName", 60), Node.el("_b", 20)),
            Node.row(15, 1.2f,
                Node.el("next", 44),
                Node.col(56, 0.6f, Node.el("date", 30), Node.el("clock", 70))),
            Node.el("table", 44),
            Node.el("content", 16),
            Node.el("_scene", 6),
            Node.row(5, 0f, Node.el("_c1", 9), Node.el("ticker", 82), Node.el("_c2", 9)))
            .pad(1.4f);
        ALL[17] = t;
    }

    /**
     * Fills ALL[6] to ALL[12], which are designs 7 to 13. Designs 7, 8, 10, 11 and 13 set text and
     * number fonts, designs 9 and 12 set none, and none of them sets a content font.
     */
    private static void buildDesigns7To13() {
        Theme t;

        // 7 — الهلال والنجوم
        t = new Theme(7, "الهلال والنجوم", "سماء ليلية بهلال ونجوم ذهبية، وساعة رقمية كبيرة، والصلاة القادمة بحلقة عدّ تنازلي فوق قائمة مواقيت بطاقات", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F2F4FA", "pattern", "#1B2A55",
            "orn", "#B08A2E", "orn2", "#1B2A55",
            "text", "#0B1530", "muted", "#4A5574", "accent", "#7A5A10",
            "num", "#0B1530", "clock", "#0B1530", "panel", "#F1F3FA", "panelText", "#0B1530",
            "hdrBg", "#0B1530", "hdrText", "#F3D98B", "rowBg", "#EEF1F8", "rowAlt", "#E5E9F4",
            "rowText", "#0B1530", "rowNum", "#0B1530", "actBg", "#0B1530", "actText", "#F3D98B",
            "face", "#FFFFFF", "hands", "#0B1530", "sec", "#C62828", "faceNum", "#0B1530",
            "cd", "#7A5A10", "ring", "#B08A2E",
            "tickBg", "#0B1530", "tickText", "#FFFFFF",
            "ovBg", "#F0050A1C", "ovText", "#FFFFFF", "ovAccent", "#F3D98B", "mark", "#7A5A10");
        Theme.fill(t.night,
            "bg", "#0B1530", "bg2", "#040817", "pattern", "#2A3B70",
            "orn", "#D9B45A", "orn2", "#F3D98B",
            "text", "#FFFFFF", "muted", "#C7D0E6", "accent", "#F3D98B",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1AFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#D9B45A", "hdrText", "#0B1530", "rowBg", "#16FFFFFF", "rowAlt", "#0CFFFFFF",
            "rowText", "#EEF2FB", "rowNum", "#FFFFFF", "actBg", "#D9B45A", "actText", "#0B1530",
            "face", "#FFFFFF", "hands", "#0B1530", "sec", "#C62828", "faceNum", "#0B1530",
            "cd", "#F3D98B", "ring", "#D9B45A",
            "tickBg", "#59000000", "tickText", "#FFFFFF",
            "ovBg", "#EE050A1C", "ovText", "#FFFFFF", "ovAccent", "#F3D98B", "mark", "#F3D98B");
        t.palette("midnight", "ليل كحلي", "bg", "#0B1530", "bg2", "#040817", "pattern", "#2A3B70");
        t.palette("indigo", "نيلي", "bg", "#1E1B4B", "bg2", "#0F0C2E", "pattern", "#3A3680");
        t.palette("emeraldNight", "زمردي ليلي", "bg", "#06302A", "bg2", "#021A16", "pattern", "#13564C");
        t.palette("onyxGold", "أسود وذهبي", "bg", "#0A0A0A", "bg2", "#000000", "pattern", "#2A2A2A");
        generic(t);
        t.pattern = "stars";
        t.backdrop = "crescent";
        t.clockFace = "star8";
        t.tableStyle = "cards";
        t.border = "none";
        // Text and numbers use the same family and weight here, as they do in designs 8, 10, 11
        // and 13.
        t.text = new FontSpec("Tajawal", "ExtraBold", false);
        t.numbers = new FontSpec("Tajawal", "ExtraBold", false);
        t.frames.put("next", "glass");
        t.frames.put("content", "glass");
        t.frames.put("date", "none");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "ring");
        t.both("date", "ds", "stack");
        t.both("content", "label", "ornate");
        t.both("ticker", "visible", false);
        // The landscape root is a row of 40 and 60. The left column holds next 26 over the table
        // 74. The right column stacks header(11, 60), the clock 55 and content 34, and has no
        // ticker.
        t.landscape = Node.row(1, 1.6f,
                Node.col(40, 1.2f, Node.el("next", 26), Node.el("table", 74)),
                Node.col(60, 1.2f, header(11, 60), Node.el("clock", 55), Node.el("content", 34)))
                .pad(2.2f);
        // This portrait is built like design 1's, with weights 7, 6, 17, 11, 38, 16 and 5 (total
        // 100) and a ticker at the bottom, although the landscape has none.
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 6), Node.el("clock", 17), Node.el("next", 11), Node.el("table", 38),
                Node.el("content", 16), Node.el("ticker", 5)).pad(2.0f);
        ALL[6] = t;

        // 8 — الرخام والذهب
        t = new Theme(8, "الرخام والذهب", "خلفية رخامية بعروق ناعمة وإطار ذهبي مزخرف الأركان، وجدول مواقيت بطول الشاشة بصفوف عريضة، وساعة رقمية في لوحة مثمّنة", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F6F2E9", "pattern", "#8F8470",
            "orn", "#A8822C", "orn2", "#6B5A2E",
            "text", "#2A2418", "muted", "#5E5544", "accent", "#7E5C12",
            "num", "#2A2418", "clock", "#2A2418", "panel", "#FBF8F1", "panelText", "#2A2418",
            "hdrBg", "#2A2418", "hdrText", "#E9C46A", "rowBg", "#F3EEE2", "rowAlt", "#ECE5D4",
            "rowText", "#2A2418", "rowNum", "#2A2418", "actBg", "#7E5C12", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#2A2418", "sec", "#B71C1C", "faceNum", "#2A2418",
            "cd", "#7E5C12", "ring", "#A8822C",
            "tickBg", "#2A2418", "tickText", "#F3E3B5",
            "ovBg", "#F01A160E", "ovText", "#FFFFFF", "ovAccent", "#E9C46A", "mark", "#7E5C12");
        Theme.fill(t.night,
            "bg", "#1C1B18", "bg2", "#0D0C0A", "pattern", "#4A453A",
            "orn", "#C9A24B", "orn2", "#E9CF8A",
            "text", "#F7F1E3", "muted", "#D2C9B5", "accent", "#E9C46A",
            "num", "#FFFFFF", "clock", "#F7F1E3", "panel", "#17FFFFFF", "panelText", "#F7F1E3",
            "hdrBg", "#C9A24B", "hdrText", "#14120E", "rowBg", "#12FFFFFF", "rowAlt", "#08FFFFFF",
            "rowText", "#F7F1E3", "rowNum", "#E9C46A", "actBg", "#C9A24B", "actText", "#14120E",
            "face", "#FBF8F1", "hands", "#1B1A17", "sec", "#C62828", "faceNum", "#1B1A17",
            "cd", "#E9C46A", "ring", "#C9A24B",
            "tickBg", "#66000000", "tickText", "#F7F1E3",
            "ovBg", "#EE0E0D0B", "ovText", "#FFFFFF", "ovAccent", "#E9C46A", "mark", "#E9CF8A");
        t.palette("onyx", "رخام أسود", "bg", "#1C1B18", "bg2", "#0D0C0A", "pattern", "#4A453A");
        t.palette("greenMarble", "رخام أخضر", "bg", "#123A31", "bg2", "#08221C", "pattern", "#2E5E52");
        t.palette("navyMarble", "رخام كحلي", "bg", "#13223F", "bg2", "#091327", "pattern", "#30456E");
        t.palette("wineMarble", "رخام عنابي", "bg", "#3D1420", "bg2", "#230A12", "pattern", "#6A3343");
        generic(t);
        t.pattern = "marble";
        // border "ornate" is unique to this design and is copied unchanged into its adhkar
        // version.
        t.border = "ornate";
        t.clockFace = "gold";
        t.tableStyle = "bands";
        t.text = new FontSpec("Almarai", "ExtraBold", false);
        t.numbers = new FontSpec("Almarai", "ExtraBold", false);
        t.frames.put("clock", "plaque");
        t.frames.put("content", "outline");
        t.frames.put("date", "strip");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "inline");
        t.both("next", "cd", "phrase");
        t.both("date", "ds", "line");
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // The root row puts the table, full height, at 36 beside a column of 64. That column
        // stacks header(10, 58), a clock/next row (64/36), content 52 and the ticker 8, which adds
        // up to 100 within the column.
        t.landscape = Node.row(1, 1.6f,
                Node.col(64, 1.3f,
                        header(10, 58),
                        Node.row(30, 1.4f, Node.el("clock", 64), Node.el("next", 36)),
                        Node.el("content", 52),
                        Node.el("ticker", 8)),
                Node.el("table", 36)).pad(3);
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("date", 5), Node.row(16, 1.4f, Node.el("clock", 58), Node.el("next", 42)),
                Node.el("table", 41), Node.el("content", 24), Node.el("ticker", 5)).pad(3);
        ALL[7] = t;

        // 9 — الأندلس
        t = new Theme(9, "الأندلس", "شريطا زليج ملوّنان أعلى الشاشة وأسفلها، وساعة رقمية داخل قوس حدوة الفرس، وشريط مواقيت بخلايا تحت الترويسة، ولوحة محتوى مثمّنة الأركان", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#FBF5EC", "pattern", "#1F6F6B",
            "orn", "#B5502E", "orn2", "#1F6F6B",
            "text", "#2B1F17", "muted", "#5C4A3C", "accent", "#9C3F20",
            "num", "#2B1F17", "clock", "#1F5E5A", "panel", "#FBF3E6", "panelText", "#2B1F17",
            "hdrBg", "#1F6F6B", "hdrText", "#FFFFFF", "rowBg", "#F6EBDD", "rowAlt", "#EFE0CC",
            "rowText", "#2B1F17", "rowNum", "#2B1F17", "actBg", "#B5502E", "actText", "#FFFFFF",
            "face", "#FFFDF8", "hands", "#2B1F17", "sec", "#B5502E", "faceNum", "#1F5E5A",
            "cd", "#9C3F20", "ring", "#1F6F6B",
            "tickBg", "#1F6F6B", "tickText", "#FFFFFF",
            "ovBg", "#F0201712", "ovText", "#FFFFFF", "ovAccent", "#F2B27A", "mark", "#9C3F20");
        Theme.fill(t.night,
            "bg", "#0E3436", "bg2", "#072224", "pattern", "#1C4E50",
            "orn", "#C8643C", "orn2", "#E8C07A",
            "text", "#FFF7EC", "muted", "#D6E2DF", "accent", "#F2B27A",
            "num", "#FFFFFF", "clock", "#FFE2B8", "panel", "#1FFFFFFF", "panelText", "#FFF7EC",
            "hdrBg", "#A84E2A", "hdrText", "#FFFFFF", "rowBg", "#16FFFFFF", "rowAlt", "#0CFFFFFF",
            "rowText", "#FFF7EC", "rowNum", "#F2B27A", "actBg", "#E8C07A", "actText", "#0E3436",
            "face", "#FFF8EE", "hands", "#0E3436", "sec", "#C8643C", "faceNum", "#0E3436",
            "cd", "#F2B27A", "ring", "#E8C07A",
            "tickBg", "#A84E2A", "tickText", "#FFFFFF",
            "ovBg", "#EE061A1B", "ovText", "#FFFFFF", "ovAccent", "#F2B27A", "mark", "#E8C07A");
        t.palette("tealNight", "فيروزي ليلي", "bg", "#0E3436", "bg2", "#072224", "pattern", "#1C4E50");
        // terracotta also sets hdrBg and tickBg to #1F6F6B, the same value as the day map's hdrBg.
        t.palette("terracotta", "طيني", "bg", "#4A1E12", "bg2", "#2E1209", "pattern", "#6E3422", "hdrBg", "#1F6F6B", "tickBg", "#1F6F6B");
        t.palette("indigoAnd", "نيلي", "bg", "#1A2350", "bg2", "#0E1533", "pattern", "#2E3B78");
        t.palette("oliveAnd", "زيتوني", "bg", "#2F3A1E", "bg2", "#1B2311", "pattern", "#4A5A30");
        generic(t);
        t.pattern = "zellige";
        t.clockFace = "zellige";
        t.tableStyle = "grid";
        t.border = "none";
        t.frames.put("clock", "horseshoe");
        t.frames.put("content", "plaque");
        t.frames.put("next", "banner");
        t.frames.put("date", "none");
        t.frames.put("ticker", "tickerStrip");
        t.style(false, "table", "mode", "bar");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "compact");
        t.both("date", "ds", "stack");
        t.both("content", "label", "ornate");
        t.both("ticker", "visible", false);
        // header(11, 56) gives the name block 56 and the date 44. pad 5 here and 4.6 in portrait
        // are the largest padding values in this file. Children total 11 + 25 + 52 + 6 = 94, all
        // of which becomes avail in the copy.
        t.landscape = Node.col(1, 1.4f,
                header(11, 56),
                Node.el("table", 25),
                Node.row(52, 1.6f, Node.el("clock", 30), Node.el("content", 48), Node.el("next", 22)),
                Node.el("ticker", 6)).pad(5);
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("clock", 21), Node.el("next", 8), Node.el("date", 6), Node.el("table", 36),
                Node.el("content", 17), Node.el("ticker", 5)).pad(4.6f);
        ALL[8] = t;

        // 10 — الحديث المنقسم
        t = new Theme(10, "الحديث المنقسم", "تصميم عصري مسطّح: عمود داكن متصل للساعة والتاريخ والعدّاد بشريط تقدّم، ومساحة بيضاء نظيفة للاسم وقائمة المواقيت، وشريط محتوى داكن", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F5F7FA", "pattern", "#94A3B8",
            "orn", "#F59E0B", "orn2", "#334155",
            "text", "#0F172A", "muted", "#475569", "accent", "#B45309",
            "num", "#0F172A", "clock", "#FFFFFF", "panel", "#1E293B", "panelText", "#F8FAFC",
            "hdrBg", "#1E293B", "hdrText", "#FBBF24", "rowBg", "#F1F5F9", "rowAlt", "#E2E8F0",
            "rowText", "#0F172A", "rowNum", "#0F172A", "actBg", "#F59E0B", "actText", "#0F172A",
            "face", "#FFFFFF", "hands", "#0F172A", "sec", "#DC2626", "faceNum", "#0F172A",
            "cd", "#FBBF24", "ring", "#F59E0B",
            "tickBg", "#0F172A", "tickText", "#F8FAFC",
            "ovBg", "#F00F172A", "ovText", "#FFFFFF", "ovAccent", "#FBBF24", "mark", "#B45309");
        Theme.fill(t.night,
            "bg", "#0F172A", "bg2", "#0B1120", "pattern", "#334155",
            "orn", "#F59E0B", "orn2", "#94A3B8",
            "text", "#F8FAFC", "muted", "#CBD5E1", "accent", "#FBBF24",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1E293B", "panelText", "#F8FAFC",
            "hdrBg", "#1E293B", "hdrText", "#FBBF24", "rowBg", "#16FFFFFF", "rowAlt", "#0BFFFFFF",
            "rowText", "#F8FAFC", "rowNum", "#FFFFFF", "actBg", "#F59E0B", "actText", "#0F172A",
            "face", "#FFFFFF", "hands", "#0F172A", "sec", "#DC2626", "faceNum", "#0F172A",
            "cd", "#FBBF24", "ring", "#F59E0B",
            "tickBg", "#1E293B", "tickText", "#F8FAFC",
            "ovBg", "#F0020617", "ovText", "#FFFFFF", "ovAccent", "#FBBF24", "mark", "#FBBF24");
        t.palette("slate", "أردوازي", "bg", "#0F172A", "bg2", "#0B1120", "pattern", "#334155");
        t.palette("graphite", "جرافيت", "bg", "#18181B", "bg2", "#0E0E10", "pattern", "#3F3F46", "panel", "#27272A", "hdrBg", "#27272A");
        t.palette("ocean", "أزرق محيطي", "bg", "#0C2A43", "bg2", "#071B2D", "pattern", "#1E4A6E", "panel", "#123A5A", "hdrBg", "#123A5A");
        t.palette("forest", "أخضر غابات", "bg", "#0F2A1F", "bg2", "#081A13", "pattern", "#24503D", "panel", "#173D2E", "hdrBg", "#173D2E");
        generic(t);
        t.pattern = "dots";
        t.clockFace = "minimal";
        t.tableStyle = "plain";
        t.border = "none";
        t.text = new FontSpec("ReadexPro", "Bold", false);
        t.numbers = new FontSpec("ReadexPro", "Bold", false);
        t.frames.put("content", "strip");
        t.frames.put("ticker", "tickerStrip");
        t.frames.put("clock", "cardTop");
        t.frames.put("date", "slab");
        t.frames.put("next", "cardBottom");
        // The frames map and the per-flag styles both name frames for clock, date and next. For
        // the true flag, date and next swap frames (slab for next, cardBottom for date), matching
        // the portrait column order below: clock, next, date.
        t.style(false, "clock", "frame", "cardTop");
        t.style(false, "date", "frame", "slab");
        t.style(false, "next", "frame", "cardBottom");
        t.style(true, "clock", "frame", "cardTop");
        t.style(true, "next", "frame", "slab");
        t.style(true, "date", "frame", "cardBottom");
        t.both("clock", "ctype", "digital", "secs", "small", "color", "#FFFFFF");
        t.both("date", "ds", "stack", "color", "#FBBF24", "color2", "#E2E8F0");
        t.both("next", "cd", "bar", "color", "#FBBF24", "color2", "#CBD5E1", "numColor", "#FFFFFF", "ringColor", "#F59E0B");
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // The dark column of 34 takes 0 as its second argument and stacks clock 46, date 22 and
        // next 32. The right column of 66 holds the name row, the table, content and the ticker.
        t.landscape = Node.row(1, 1.8f,
                Node.col(34, 0, Node.el("clock", 46), Node.el("date", 22), Node.el("next", 32)),
                Node.col(66, 1.4f,
                        Node.row(12, 1.2f, Node.el("logo", 14), Node.col(86, 0.3f, Node.el("mosqueName", 66), Node.el("description", 34))),
                        Node.el("table", 58),
                        Node.el("content", 30),
                        Node.el("ticker", 7))).pad(2.4f);
        // Portrait opens with that column (31): clock 52, next 28, date 20. The name row follows
        // it instead of leading.
        t.portrait = Node.col(1, 1.0f,
                Node.col(31, 0, Node.el("clock", 52), Node.el("next", 28), Node.el("date", 20)),
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("table", 41), Node.el("content", 16), Node.el("ticker", 5)).pad(2.2f);
        ALL[9] = t;

        // 11 — قباب المدينة
        t = new Theme(11, "قباب المدينة", "سماء الغروب مع صورة ظلية لقباب ومآذن أسفل الشاشة، والساعة الرقمية في وسط الترويسة بين التاريخ والعدّاد، وشريط مواقيت عريض", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F1EEF7", "pattern", "#6D5BA8",
            "orn", "#5B4A9A", "orn2", "#B07A1E",
            "text", "#231A3D", "muted", "#534A6E", "accent", "#4E3E8C",
            "num", "#231A3D", "clock", "#231A3D", "panel", "#F4F1FA", "panelText", "#231A3D",
            "hdrBg", "#3F3270", "hdrText", "#FFFFFF", "rowBg", "#EEEAF6", "rowAlt", "#E5DFF1",
            "rowText", "#231A3D", "rowNum", "#231A3D", "actBg", "#3F3270", "actText", "#FFD98A",
            "face", "#FFFFFF", "hands", "#231A3D", "sec", "#C62828", "faceNum", "#231A3D",
            "cd", "#4E3E8C", "ring", "#B07A1E",
            "tickBg", "#3F3270", "tickText", "#FFFFFF",
            "ovBg", "#F0150F28", "ovText", "#FFFFFF", "ovAccent", "#FFD98A", "mark", "#4E3E8C");
        Theme.fill(t.night,
            "bg", "#1A2142", "bg2", "#3A2650", "pattern", "#0B0F24",
            "orn", "#8C7BD6", "orn2", "#F0C26A",
            "text", "#FFFFFF", "muted", "#D8D2EE", "accent", "#FFD98A",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1CFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#F0C26A", "hdrText", "#1A2142", "rowBg", "#16FFFFFF", "rowAlt", "#0CFFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#FFD98A", "actBg", "#F0C26A", "actText", "#1A2142",
            "face", "#FFFFFF", "hands", "#1A2142", "sec", "#D32F2F", "faceNum", "#1A2142",
            "cd", "#FFD98A", "ring", "#F0C26A",
            "tickBg", "#66000000", "tickText", "#FFFFFF",
            "ovBg", "#EE0D1024", "ovText", "#FFFFFF", "ovAccent", "#FFD98A", "mark", "#F0C26A");
        t.palette("dusk", "غروب بنفسجي", "bg", "#1A2142", "bg2", "#3A2650", "pattern", "#0B0F24");
        t.palette("nightBlue", "ليل أزرق", "bg", "#0B1B3A", "bg2", "#173563", "pattern", "#050C1E");
        t.palette("sunset", "شفق أحمر", "bg", "#2A1430", "bg2", "#5A2430", "pattern", "#12060F");
        t.palette("desert", "صحراء ليلية", "bg", "#2B2018", "bg2", "#4A3524", "pattern", "#120C07");
        generic(t);
        t.pattern = "none";
        t.backdrop = "skyline";
        t.clockFace = "andalus";
        t.tableStyle = "cards";
        t.border = "none";
        t.text = new FontSpec("Cairo", "Bold", false);
        t.numbers = new FontSpec("Cairo", "Bold", false);
        t.frames.put("content", "glass");
        t.frames.put("next", "none");
        t.frames.put("date", "none");
        t.frames.put("ticker", "tickerStrip");
        t.style(false, "table", "mode", "bar");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "ring");
        t.both("date", "ds", "stack");
        t.both("content", "label", "ornate");
        t.both("ticker", "visible", false);
        // nameBlock(10) comes first. The header row (30) puts the clock at 50 between date 25 and
        // next 25.
        t.landscape = Node.col(1, 1.3f,
                nameBlock(10),
                Node.row(30, 1.6f, Node.el("date", 25), Node.el("clock", 50), Node.el("next", 25)),
                Node.el("table", 27),
                Node.el("content", 26),
                Node.el("ticker", 7)).pad(2.4f);
        // Date and next share one row at 50/50 under the clock.
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("clock", 14), Node.row(11, 1.4f, Node.el("date", 50), Node.el("next", 50)),
                Node.el("table", 38), Node.el("content", 20), Node.el("ticker", 5)).pad(2.2f);
        ALL[10] = t;

        // 12 — إزنيق
        t = new Theme(12, "إزنيق", "بلاطات زهرية بألوان الخزف العثماني (كوبالت وفيروزي وأحمر)، وثلاثة أعمدة: المواقيت، وساعة رقمية في إطار مثمّن مع التاريخ والعدّاد، ثم الاسم والمحتوى", "تصميم أصلي");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#F2F6FB", "pattern", "#1D3F91",
            "orn", "#1D3F91", "orn2", "#C8372D",
            "text", "#13254F", "muted", "#3E5079", "accent", "#1D3F91",
            "num", "#13254F", "clock", "#13254F", "panel", "#F3F7FC", "panelText", "#13254F",
            "hdrBg", "#1D3F91", "hdrText", "#FFFFFF", "rowBg", "#EAF1FA", "rowAlt", "#DDE8F6",
            "rowText", "#13254F", "rowNum", "#13254F", "actBg", "#C8372D", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#13254F", "sec", "#C8372D", "faceNum", "#1D3F91",
            "cd", "#B3271E", "ring", "#1A9AA0",
            "tickBg", "#1D3F91", "tickText", "#FFFFFF",
            "ovBg", "#F00C1A3F", "ovText", "#FFFFFF", "ovAccent", "#7FD8DC", "mark", "#156E73");
        Theme.fill(t.night,
            "bg", "#102A66", "bg2", "#081A44", "pattern", "#3E67C2",
            "orn", "#4FC3C9", "orn2", "#F06A5E",
            "text", "#FFFFFF", "muted", "#CFDBF2", "accent", "#7FD8DC",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#1CFFFFFF", "panelText", "#FFFFFF",
            "hdrBg", "#13777C", "hdrText", "#FFFFFF", "rowBg", "#16FFFFFF", "rowAlt", "#0CFFFFFF",
            "rowText", "#FFFFFF", "rowNum", "#7FD8DC", "actBg", "#F06A5E", "actText", "#081A44",
            "face", "#FFFFFF", "hands", "#102A66", "sec", "#C8372D", "faceNum", "#102A66",
            "cd", "#7FD8DC", "ring", "#4FC3C9",
            "tickBg", "#B3271E", "tickText", "#FFFFFF",
            "ovBg", "#EE061230", "ovText", "#FFFFFF", "ovAccent", "#7FD8DC", "mark", "#7FD8DC");
        t.palette("cobalt", "كوبالت", "bg", "#102A66", "bg2", "#081A44", "pattern", "#3E67C2");
        t.palette("turquoise", "فيروزي", "bg", "#0E4D52", "bg2", "#073135", "pattern", "#2A8A90", "hdrBg", "#1D3F91");
        t.palette("ruby", "ياقوتي", "bg", "#5A1416", "bg2", "#380B0C", "pattern", "#8A3436", "hdrBg", "#1D3F91", "tickBg", "#1D3F91");
        t.palette("inkTiles", "حبر أسود", "bg", "#0B0F1A", "bg2", "#05070D", "pattern", "#2A3550");
        generic(t);
        t.pattern = "tiles";
        // corner "rosette" and border "double" are set only by this design. Design 13 is the only
        // other one to set corner.
        t.corner = "rosette";
        t.border = "double";
        t.clockFace = "classic";
        t.tableStyle = "plain";
        t.frames.put("clock", "octagon");
        t.frames.put("next", "card");
        t.frames.put("content", "card");
        t.frames.put("table", "card");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "compact");
        t.both("date", "ds", "stack");
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        // Three full-height columns: the table 33, a date/clock/next column 30, and a column 37 of
        // name block 15 over content 85. There is no ticker in landscape.
        t.landscape = Node.row(1, 1.6f,
                Node.el("table", 33),
                Node.col(30, 1.2f, Node.el("date", 17), Node.el("clock", 53), Node.el("next", 30)),
                Node.col(37, 1.2f, nameBlock(15), Node.el("content", 85)))
                .pad(3.4f);
        t.portrait = Node.col(1, 1.0f,
                Node.row(7, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.row(24, 1.4f, Node.el("clock", 52), Node.col(48, 1.0f, Node.el("date", 40), Node.el("next", 60))),
                Node.el("table", 41), Node.el("content", 21), Node.el("ticker", 5)).pad(3.4f);
        ALL[11] = t;

        // 13 — الوضوح العالي
        t = new Theme(13, "الوضوح العالي", "تصميم يعتمد على الخط وحده لأقصى وضوح في المساجد الكبيرة: أرقام ضخمة بخط ثقيل، وتباين عالٍ جدًا، وزخرفة كوفية مربعة في الأركان فقط", "تصميم أصلي (اختيار المصمم)");
        Theme.fill(t.day,
            "bg", "#FFFFFF", "bg2", "#FFFFFF", "pattern", "#047857",
            "orn", "#047857", "orn2", "#111111",
            "text", "#0A0A0A", "muted", "#3F3F46", "accent", "#047857",
            "num", "#0A0A0A", "clock", "#0A0A0A", "panel", "#F4F4F5", "panelText", "#0A0A0A",
            "hdrBg", "#0A0A0A", "hdrText", "#FFFFFF", "rowBg", "#F4F4F5", "rowAlt", "#FFFFFF",
            "rowText", "#0A0A0A", "rowNum", "#0A0A0A", "actBg", "#047857", "actText", "#FFFFFF",
            "face", "#FFFFFF", "hands", "#0A0A0A", "sec", "#DC2626", "faceNum", "#0A0A0A",
            "cd", "#047857", "ring", "#047857",
            "tickBg", "#0A0A0A", "tickText", "#FFFFFF",
            "ovBg", "#F0000000", "ovText", "#FFFFFF", "ovAccent", "#FFD60A", "mark", "#047857");
        Theme.fill(t.night,
            "bg", "#000000", "bg2", "#0A0A0A", "pattern", "#1F1F1F",
            "orn", "#10B981", "orn2", "#FFD60A",
            "text", "#FFFFFF", "muted", "#D4D4D8", "accent", "#FFD60A",
            "num", "#FFFFFF", "clock", "#FFFFFF", "panel", "#18181B", "panelText", "#FFFFFF",
            "hdrBg", "#FFD60A", "hdrText", "#000000", "rowBg", "#141414", "rowAlt", "#000000",
            "rowText", "#FFFFFF", "rowNum", "#FFFFFF", "actBg", "#FFD60A", "actText", "#000000",
            "face", "#FFFFFF", "hands", "#000000", "sec", "#DC2626", "faceNum", "#000000",
            "cd", "#FFD60A", "ring", "#10B981",
            "tickBg", "#18181B", "tickText", "#FFFFFF",
            "ovBg", "#F0000000", "ovText", "#FFFFFF", "ovAccent", "#FFD60A", "mark", "#FFD60A");
        // "black" also appears in NIGHT_BG, so generic skips that key for this design and this
        // palette stays as defined. The other three palettes also recolour rowBg, rowAlt and
        // panel.
        t.palette("black", "أسود", "bg", "#000000", "bg2", "#0A0A0A", "pattern", "#1F1F1F");
        t.palette("charcoalHi", "فحمي", "bg", "#1C1C1E", "bg2", "#141416", "pattern", "#2C2C2E", "rowBg", "#26262A", "rowAlt", "#1C1C1E", "panel", "#26262A");
        t.palette("deepGreen", "أخضر عميق", "bg", "#022C22", "bg2", "#01201A", "pattern", "#064E3B", "rowBg", "#063D30", "rowAlt", "#022C22", "panel", "#063D30");
        t.palette("navyHi", "كحلي", "bg", "#0A1628", "bg2", "#06101E", "pattern", "#1A2A44", "rowBg", "#13223A", "rowAlt", "#0A1628", "panel", "#13223A");
        generic(t);
        t.pattern = "none";
        t.corner = "kufic";
        t.border = "none";
        t.clockFace = "minimal";
        t.tableStyle = "bands";
        t.text = new FontSpec("Cairo", "Black", false);
        t.numbers = new FontSpec("Cairo", "Black", false);
        t.frames.put("next", "none");
        t.frames.put("content", "none");
        t.frames.put("ticker", "tickerStrip");
        t.both("clock", "ctype", "digital", "secs", "small");
        t.both("next", "cd", "phrase");
        t.both("date", "ds", "stack");
        t.both("content", "label", "line");
        t.both("ticker", "visible", false);
        t.landscape = Node.col(1, 1.4f,
                Node.row(28, 1.6f,
                        Node.el("clock", 56),
                        Node.col(44, 0.6f, nameBlock(46), Node.el("date", 54))),
                Node.row(58, 1.6f, Node.el("next", 36), Node.el("table", 64)),
                Node.el("content", 17),
                Node.el("ticker", 6)).pad(3.2f);
        // The name row sits second to last, above the ticker. The copy ignores that position: with
        // no decorations it uses avail 98 and puts its own name block (5.88) first.
        t.portrait = Node.col(1, 1.0f,
                Node.el("clock", 15),
                Node.el("date", 6),
                Node.el("next", 15),
                Node.el("table", 39),
                Node.el("content", 13),
                Node.row(6, 1.2f, Node.el("logo", 18), Node.col(82, 0.3f, Node.el("mosqueName", 64), Node.el("description", 36))),
                Node.el("ticker", 4)).pad(3);
        ALL[12] = t;
    }

    public static String elementName(String t) {
        // A linear search of the nine ids. The first match returns the label at the same index.
        for (int i = 0; i < ELEMENTS.length; i++) {
            if (ELEMENTS[i].equals(t)) {
                return ELEMENT_NAMES[i];
            }
        }
        // An id that is not listed comes back unchanged, for example "_scene" returns "_scene". A
        // null id also returns null, because String.equals(null) is false.
        return t;
    }

    public static boolean optional(String t) {
        // Matches exactly and case-sensitively against logo, description, date, content and
        // ticker.
        for (String s : OPTIONAL) {
            if (s.equals(t)) {
                return true;
            }
        }
        // Every other id gives false, including null, mosqueName, clock, next, table and "_"
        // decoration ids.
        return false;
    }
}
