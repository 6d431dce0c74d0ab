/*
 * Renders one frame of a prayer-times board. render() sets the per-frame state (size, the scale
 * unit u, language, look and a fresh Result), lays out the element boxes, and runs a rhythm pass
 * that measures the clock digits and header texts. It then draws each box in layout order, then
 * the overlays, then power dimming. The fields f, res, look, u, surface, clockInk and headerText
 * are shared by every draw method, so those methods only make sense inside a render call, after it
 * has set them. Each element draws through gfx and currentFit; drawElement swaps these to a
 * mirroring pair for English elements and restores them afterwards. Results return through res:
 * boxes, issues, the animating flag, an optional video rectangle and the brightness.
 */
package app.norlevex.core.render;

import app.norlevex.core.cal.Hijri;
import app.norlevex.core.model.Ads;
import app.norlevex.core.model.ContentLibrary;
import app.norlevex.core.model.ContentScheduler;
import app.norlevex.core.model.DayPlan;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.model.Phase;
import app.norlevex.core.util.Ar;
import app.norlevex.core.util.J;
import app.norlevex.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws each laid-out box, then the overlays and power dimming, through {@link Gfx}.
 *  Returns a Result with boxes, issues, the video rect and the brightness. */
public final class Renderer {

  /**
   * Builds two drawing paths over the same Gfx: the base Gfx with its own TextFit, and a MirrorGfx
   * wrapping it with a second TextFit. English elements can then be drawn reflected without a
   * second surface. gfx and currentFit start on the base pair, and render resets them to it on
   * every call.
   */
  public Renderer(Gfx gfx) {
    this.baseGfx = gfx;
    this.gfx = gfx;
    this.baseFit = new TextFit(gfx);
    this.currentFit = baseFit;
    this.mirror = new MirrorGfx(gfx);
    this.mirrorFit = new TextFit(mirror);
  }

  /** Per-frame inputs. */
  public static final class Frame {
    /**
     * When set, render strokes an outline around every laid-out box right after drawing it,
     * whether or not the element drew anything.
     */
    public boolean editorOutlines;
    /**
     * isPortrait checks forcePortrait first, so when both force flags are set the frame is
     * portrait.
     */
    public boolean forceLandscape;
    public boolean forcePortrait;
    /**
     * Milliseconds. Every moving part derives its state from this value alone: the clock,
     * countdowns, the date switch, ticker scroll and rotation, blinking and paging. Two renders
     * with the same Frame therefore draw the same picture.
     */
    public long now;
    public Phase ph;
    /**
     * drawPower reads 2 as a black screen with an optional dim clock and 1 as dimmed. render also
     * drops the video rectangle for any non-zero value.
     */
    public int power;                 // 0/1/2
    public boolean previewBadge;
    /**
     * Square module grids drawn by qr inside the setup banner. Each one is drawn only when it is
     * non-null.
     */
    public boolean[][] qrUrl;         // for setup banner
    public boolean[][] qrWifi;        // for setup banner
    public JSONObject s;              // settings
    public ContentScheduler scheduler;
    /**
     * Lines of the setup banner. Only the first four are drawn, and a non-null array is what turns
     * the banner on.
     */
    public String[] setup;
    public ContentScheduler.Slide slide; // content slide | null
    /**
     * Still-preview mode. It removes the seconds, fades, scrolling, countdown values, the video
     * rectangle, most overlays and power dimming, so the picture does not depend on the moment.
     */
    public boolean staticMode;
    public DayPlan today;
    public DayPlan tomorrow;
    public JSONObject urgent;         // message object | null
    public DayPlan yesterday;
    /**
     * Only read in the khutbah overlay, and not for Eid. Each entry's title and text are appended
     * to the Friday notes as one line.
     */
    public List<JSONObject> khutbahAds = new ArrayList<>();
    /**
     * drawPower clamps this to 5..95 before using it as a fraction of full brightness.
     */
    public int powerLevel = 100;      // % brightness
  }

  /**
   * Output of one render. W, H and portrait are set first, boxes after layout, and issues by
   * fontScale and then LayoutEngine.issues. animating is set by the date and ticker, video by
   * drawAd, and brightness by drawPower.
   */
  public static final class Result {
    public int H;
    public int W;
    /* true when something on screen (ticker scroll, cross-fade) is animating this frame */
    public boolean animating;
    public Map<String, LayoutEngine.Box> boxes;
    public boolean portrait;
    public JSONObject video;            // { id, l,t,r,b, mute } | null
    public JSONArray issues = new JSONArray();
    /**
     * Stays 1.0 unless drawPower runs with power 1 or 2.
     */
    public float brightness = 1.0f;     // 0..1

    /**
     * Serialises the size, orientation, boxes and issues only. The animating flag, the video
     * rectangle and the brightness are not part of this JSON. Each box is converted with the frame
     * size, so boxes must be set, which render does before it returns.
     */
    public JSONObject toJson() {
      JSONArray arr = new JSONArray();
      for (LayoutEngine.Box b : boxes.values()) arr.put(b.toJson(W, H));
      return J.obj("W", W, "H", H, "portrait", portrait,
          "boxes", arr, "issues", issues);
    }
  }

  /**
   * Always the TextFit bound to the base Gfx, never the mirrored one, so callers measure in
   * unmirrored coordinates.
   */
  public TextFit textFit() { return baseFit; }

  public static boolean english(JSONObject s) {
    // Any language value other than exactly "en", including a missing one that falls back to "ar",
    // gives the Arabic board.
    return "en".equals(J.str(s, "display.lang", "ar"));
  }
  public static boolean isPortrait(int w, int h, Frame f) {
    // With neither flag set the orientation comes from the size: 1080x1920 is portrait and
    // 1920x1080 is not. A square surface counts as landscape because the test is strict.
    return f.forcePortrait ? true : (f.forceLandscape ? false : h > w);
  }
  public static Look look(JSONObject s, Phase ph, boolean portrait) {
    // Theme key 1 is the fallback. The night variant is chosen only when a phase is given and its
    // night flag is set, so a null phase always gets the day look.
    int key = J.i(s, "display.theme", 1);
    boolean night = ph != null && ph.night;
    return new Look(s, key, night, portrait);
  }

  // ---------------------------------------------------------------- layout

  /** Non-geometry auto-hide conditions. */
  static Set<String> autoHidden(JSONObject s) {
    // Builds a fresh set of element ids to hide on every call. The logo is hidden unless the mode
    // is icon with an icon set. Composite mode also hides it, because drawName shows the composite
    // graphic instead. Static mode hides the moving elements next and clock.
    Set<String> h = new HashSet<>();
    String logoMode = J.str(s, "mosque.logoMode", "none");
    boolean hasIcon = J.str(s, "mosque.logoIcon", "").length() > 0;
    boolean hasComp = J.str(s, "mosque.logoComposite", "").length() > 0;
    if (!("icon".equals(logoMode) && hasIcon)) h.add("logo");
    if (J.str(s, "mosque.description", "").trim().isEmpty()) h.add("description");
    if ("composite".equals(logoMode) && hasComp) h.add("logo");
    if (J.b(s, "display._static", false)) { h.add("next"); h.add("clock"); }
    // an empty ticker has nothing to show — don't draw its frame box
    if (J.str(s, "ticker.text", "").trim().isEmpty()) h.add("ticker");
    return h;
  }

  /**
   * LayoutEngine places the boxes for the theme, orientation, layout and hidden set. The clock
   * placement setting defaults to header.
   */
  public static Map<String, LayoutEngine.Box> layoutFor(JSONObject s, Look look, int w, int h) {
    Map<String, LayoutEngine.Box> boxes = LayoutEngine.layout(
        look.theme, look.portrait, look.lay, autoHidden(s),
        J.str(s, "display.clockPlacement", "header"), w, h);
    // English: boxes are flipped about the vertical center, except in free mode
    // (hand-placed boxes keep their coordinates).
    if (english(s) && (look.lay == null || !"free".equals(look.lay.optString("mode")))) {
      // Reflects each box about the vertical centre line by swapping and negating its edges. For
      // w=1000, a box from l=100 to r=300 becomes l=700 to r=900, so the width is preserved.
      for (LayoutEngine.Box b : boxes.values()) {
        float l = b.l;
        b.l = w - b.r;
        b.r = w - l;
      }
    }
    return boxes;
  }

  // ---------------------------------------------------------------- helpers

  /** Per-element font scale, clamped to 0.3..1; reports an issue when the
   *  requested size is larger than the box allows. */
  private float fontScale(LayoutEngine.Box b) {
    // Reads the per-box fontScale, 1.0 by default. This also writes to res.issues, so it must only
    // be called during a render, after res has been created.
    double sc = b.style.optDouble("fontScale", 1.0);
    // The 0.001 margin keeps rounding noise just above 1 from raising an issue. The factor is
    // rounded to two decimals, so 1.254 is reported as 1.25.
    if (sc > 1.001) {
      res.issues.put(J.obj("type", "textShrunk", "id", b.id,
          "factor", Math.round(sc * 100) / 100.0,
          "msg", "الخط المطلوب لـ" + Themes.elementName(b.id)
              + " أكبر من الإطار — كبّر الإطار أو فعّل التكبير التلقائي"));
    }
    // Clamps the returned scale to 0.3..1. A request of 1.25 draws at 1.0 after raising the issue,
    // and 0.2 draws at 0.3.
    return (float) Math.max(0.30, Math.min(1, sc));
  }

  private String translate(String s) { return Tr.t(english, s); }

  private String translateFormat(String s, Object... args) { return Tr.f(english, s, args); }

  /** English wording of the countdown phrase; Arabic keeps the given phrase. */
  private String translatePhrase(String phrase, boolean iqama, int prayer, String name) {
    // Only the English path rebuilds the phrase. In Arabic the phrase prepared by drawNext is
    // returned as is. The checks run in a fixed order: iqama, then imsak, then Eid, then a phrase
    // ending with the same escaped word that drawNext uses for the Ramadan maghrib case, and
    // finally the plain adhan form.
    if (english) {
      if (iqama) {
        phrase = Tr.f(true, "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0625\u0642\u0627\u0645\u0629 \u0635\u0644\u0627\u0629 %s", name);
      } else if (prayer == DayPlan.IMSAK) {
        phrase = Tr.t(true, "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0627\u0644\u0625\u0645\u0633\u0627\u0643");
      } else if (prayer == DayPlan.EID) {
        phrase = Tr.f(true, "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 %s", name);
      } else if (phrase.endsWith("\u0627\u0644\u0625\u0641\u0637\u0627\u0631")) {
        phrase = Tr.t(true, "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0627\u0644\u0625\u0641\u0637\u0627\u0631");
      } else {
        phrase = Tr.f(true, "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0623\u0630\u0627\u0646 %s", name);
      }
    }
    return phrase;
  }

  /**
   * A Gfx handed to box() by contentRect, so the content rectangle of a frame can be computed
   * without painting it.
   */
  private static final Gfx NULL = new NullGfx();

  /**
   * Replaced by a new Result at the start of every render. The draw methods write issues,
   * animating, video and brightness into it.
   */
  private Result res;
  private Look look;
  /**
   * Set by drawElement before each element and read by legible. Outside drawElement it keeps the
   * value left by the last element drawn.
   */
  private int surface;        // effective fill behind the current element (legibility)
  private Frame f;
  /**
   * u is one hundredth of the shorter screen side, so a 1920x1080 surface gives u = 10.8. Every
   * size, gap and stroke width in the draw methods is expressed in u.
   */
  private int width, height; private float u; // u = scale unit

  /** Cached clock-digit ink height for the current frame — the ceiling the
   *  rhythm pass holds text labels to. */
  private float clockInk;
  /** Visual height target for small text (name / date) — rhythm pass. */
  private float headerText;
  /**
   * Copied from the settings at the start of render. It chooses the Tr tables over the Ar ones and
   * turns on mirroring in drawElement.
   */
  private boolean english;

  /** English mirror: every element except the clock draws through `mirror`,
   *  reflected about the element's horizontal center; `currentFit` is the
   *  TextFit bound to whichever Gfx is current. */
  private final Gfx baseGfx;
  private Gfx gfx;
  private final TextFit baseFit;
  private TextFit currentFit;
  private final MirrorGfx mirror;
  private final TextFit mirrorFit;

  /** One element's worth of work — the mirror decision is per box. */
  private void drawElement(LayoutEngine.Box b) {
    // Sets surface first so that every col() and mark() call inside the element resolves against
    // that element's own fill.
    surface = surfaceOf(b);
    // the clock is never mirrored
    boolean mirrored = english && !"clock".equals(b.id);
    // The axis passed is the sum of the box edges. drawAd shows that a mirrored x maps to axis
    // minus x, so a box from 700 to 900 has axis 1600 and x=720 lands at 880, which reflects the
    // contents inside their own box. layoutFor has already moved the box itself.
    if (mirrored) {
      mirror.axis(b.l + b.r);
      gfx = mirror;
      currentFit = mirrorFit;
    }
    // The finally block restores the base pair even when the element throws. render swallows that
    // exception, so without this restore the following boxes would be drawn mirrored.
    try { drawElementInner(b); }
    finally { gfx = baseGfx; currentFit = baseFit; }
  }

  private void drawElementInner(LayoutEngine.Box b) {
    // Dispatches on the box id. An id with no case draws nothing, not even a frame, because box()
    // is called inside each drawer.
    switch (b.id) {
      case "logo": drawLogo(b); break;
      case "mosqueName": drawName(b); break;
      case "description": drawDescription(b); break;
      case "clock": drawClock(b); break;
      case "date": drawDate(b); break;
      case "next": drawNext(b); break;
      case "table": drawTable(b); break;
      case "content": drawContent(b); break;
      case "ticker": drawTicker(b); break;
    }
  }

  /** Draws an image contained and centered in the rect cr. */
  private void drawContain(Object img, float[] cr, int alpha) {
    // Scales by the smaller of the two ratios, so the whole image fits, and centres it. A 400x200
    // image in a 100x100 rectangle gets k = 0.25 and is drawn at 100x50, from y 25 to 75. An image
    // with a zero or negative size is skipped.
    float iw = gfx.imageW(img), ih = gfx.imageH(img);
    if (iw <= 0 || ih <= 0) return;
    float k = Math.min((cr[2] - cr[0]) / iw, (cr[3] - cr[1]) / ih);
    float dw = iw * k, dh = ih * k;
    float cx = (cr[0] + cr[2]) / 2, cy = (cr[1] + cr[3]) / 2;
    gfx.drawImage(img, cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2, alpha);
  }

  private void drawLogo(LayoutEngine.Box b) {
    // The frame is drawn before the image lookup, so an empty frame still shows when the media is
    // missing.
    float[] cr = box(b);
    String ref = "media:" + J.str(f.s, "mosque.logoIcon", "");
    Object img = gfx.image(ref);
    if (img == null) return;
    // Passing -1 (all bits set) through applyOpacity and keeping the top byte yields the element's
    // alpha. With opacity 1 the value stays -1, and the alpha is 255.
    drawContain(img, cr, applyOpacity(b, -1) >>> 24);
  }

  private String mosqueName() { return J.str(f.s, "mosque.name", "").trim(); }

  /** Rhythm pass: fits the single-line header texts (name, date) once before
   *  any element draws, so both can share one size, capped by the clock ink. */
  private void computeHeaderText(Map<String, LayoutEngine.Box> boxes) {
    // Runs in render before any element draws, while currentFit is still the base fit. Boxes that
    // are absent or hidden contribute a size of 0.
    LayoutEngine.Box nameBox = boxes.get("mosqueName"), dateBox = boxes.get("date");
    float fN = 0, fD = 0;
    if (nameBox != null && mosqueName().length() > 0) {
      // Uses the same 1u inset and the same 86% height that drawName does, so the size measured
      // here matches the size drawn there.
      float[] cr = Deco.inset(nameBox.l, nameBox.t, nameBox.r, nameBox.b, 1 * u);
      fN = currentFit.fitLine(mosqueName(), font(nameBox, "font", look.text),
          cr[2] - cr[0], (cr[3] - cr[1]) * 0.86f, 999);
    }
    if (dateBox != null) {
      float[] cr = Deco.inset(dateBox.l, dateBox.t, dateBox.r, dateBox.b, 1.2f * u);
      fD = dateFit(dateBox, cr);
    }
    float target = 0;
    // When both texts exist, the date may pull the name down but may exceed it by at most 30%.
    // With fN = 60 and fD = 40 the target is min(60, 52) = 52. When only one exists, that one is
    // used.
    if (fN > 0 && fD > 0) target = Math.min(fN, fD * 1.3f);
    else target = Math.max(fN, fD);
    if (clockInk > 0 && target > 0) {
      // the header block must not grow past the clock
      target = Math.min(target, Math.max(clockInk / 0.72f / 1.15f, 0));
    }
    headerText = target;
  }

  private void drawName(LayoutEngine.Box b) {
    // The frame is drawn first, so a name that is hidden or empty still leaves its frame on
    // screen.
    float[] cr = box(b);
    // logo-composite: one uploaded graphic replaces the plain name
    if ("composite".equals(J.str(f.s, "mosque.logoMode", "none"))) {
      Object img = gfx.image("media:" + J.str(f.s, "mosque.logoComposite", ""));
      // When the composite graphic exists it replaces the text entirely. When its media is
      // missing, the plain name is drawn as a fallback.
      if (img != null) { drawContain(img, cr, 255); return; }
    }
    String text = mosqueName();
    if (text.isEmpty() || !J.b(f.s, "mosque.showName", true)) return;
    FontSpec base = font(b, "font", look.text);
    float boxW = cr[2] - cr[0], boxH = cr[3] - cr[1];
    float single = currentFit.fitLine(text, base, boxW, boxH * 0.86f, 999);
    // rhythm pass: cap to the shared header size
    boolean shrinkHarmony = !b.style.optBoolean("noHarmony", false) && headerText > 0;
    // The name may exceed the shared header size by 15%. With headerText 52 the cap is 59.8.
    if (shrinkHarmony) single = Math.min(single, headerText * 1.15f);
    // per-element scale applies last
    float fz = single * fontScale(b);
    int ink = col(b, "color", "text");
    // Fits a paragraph with a minimum size of 1.5u and a maximum of 42% of the box height. It is
    // only used to decide whether the name should break onto two lines.
    TextFit.Para para = currentFit.fitPara(text, base, boxW, boxH, boxH * 0.42f, u * 1.5f, 1.05f);
    // Two lines are chosen only when the name has a space, fits as one page of exactly two lines,
    // grows by more than 35% over the single line, and no harmony cap applies. With fz = 20, a
    // two-line size of 30 qualifies because 30 > 27.
    if (text.contains(" ") && para.pages.size() == 1 && para.pages.get(0).size() == 2
        && para.size > fz * 1.35f && !shrinkHarmony) {
      currentFit.drawPara(para, 0, cr[0], cr[1], cr[2], cr[3], base, ink, mark(ink), align(b, 0), 1.05f);
    } else {
      currentFit.drawLine(text, cr[0], cr[1], cr[2], cr[3], base, fz, ink, mark(ink), align(b, 0));
    }
  }

  private void drawDescription(LayoutEngine.Box b) {
    float[] cr = box(b);
    String text = J.str(f.s, "mosque.description", "").trim();
    if (text.isEmpty()) return;
    FontSpec base = font(b, "font", look.textRegular);
    float boxH = cr[3] - cr[1];
    // rhythm pass: the description stays smaller than the header size
    float cap = headerText > 0 ? Math.min(boxH * 0.8f, headerText * 0.62f) : boxH * 0.8f;
    // per-element scale on top of the harmony cap
    float mx = cap * fontScale(b);
    TextFit.Para para = currentFit.fitPara(text, base, cr[2] - cr[0], boxH, mx, 1.2f * u, 1);
    int ink = col(b, "color", "muted");
    currentFit.drawPara(para, 0, cr[0], cr[1], cr[2], cr[3], base, ink, mark(ink), align(b, 0), 1);
  }

  /** Clock type: the layout's forced `el.clock.ctype` wins, then the setting;
   *  in theme mode the element style's `ctype` (default digital). */
  private String clockType(LayoutEngine.Box b) {
    // A ctype forced by the layout overrides the user setting. The user setting overrides the
    // element style only when it is not "theme".
    String forced = J.str(look.lay, "el.clock.ctype", "");
    if (forced.length() > 0) return forced;
    String t = J.str(f.s, "display.clockType", "theme");
    if ("theme".equals(t)) return b.style.optString("ctype", "digital");
    return t;
  }

  /** Main clock text per the time settings (12h with seconds hides the leading zero). */
  private String clockMain(long now, boolean withSecs) {
    // clock24 defaults to false, so the board shows 12-hour time unless it is switched on.
    boolean clock24 = J.b(f.s, "time.clock24", false);
    String t;
    if (withSecs) {
      t = TimeUtil.hms(now, f.today.tz, clock24);
      // Drops one leading zero in 12-hour mode with seconds, turning "09:05:30" into "9:05:30".
      // Without seconds, the clock24 flag is passed for both boolean arguments of hm.
      if (!clock24 && t.startsWith("0")) t = t.substring(1);
    } else {
      t = TimeUtil.hm(now, f.today.tz, clock24, clock24);
    }
    return t;
  }

  /** Digital sub-rect of a clock box: in "both" mode the dial shares the row
   *  (wide) or sits above the digits. */
  private float[] clockDigitalRect(LayoutEngine.Box b, float[] cr) {
    // These split rules must stay the same as the dial placement in drawClock, or the digits would
    // overlap the dial.
    if ("both".equals(clockType(b))) {
      float w = cr[2] - cr[0], h = cr[3] - cr[1];
      // Wide row: the dial takes the end of the box. For w=300 and h=100 the dial is min(100, 114)
      // = 100 wide, and the digits end 100 + u before the right edge.
      if (w > 1.6f * h) return new float[] { cr[0], cr[1], cr[2] - Math.min(h, w * 0.38f) - u, cr[3] };
      // Tall box: the dial sits on top. For w=100 and h=200 the digits start min(100, 110) + u
      // below the top.
      return new float[] { cr[0], cr[1] + Math.min(w, h * 0.55f) + u, cr[2], cr[3] };
    }
    return cr;
  }

  /** Ink height of the digital clock's digits (0 when there is none). */
  private float clockDigitInk(LayoutEngine.Box b) {
    // Only the plain "digital" type produces a value, so "both", analog and static frames give 0,
    // and the cap on the header and table digits is then lifted. The rectangle comes from
    // contentRect, so measuring paints nothing.
    if (!"digital".equals(clockType(b)) || f.staticMode) return 0;
    float[] dr = clockDigitalRect(b, contentRect(b));
    float fz = digitalSize(b, dr);
    // "10:48" is the fixed reference string for ink height here, in drawClock and in the table.
    // Keeping one reference stops the measured height changing as the time changes.
    return currentFit.inkHeight("10:48", font(b, "numFont", look.numbers), fz);
  }

  /** Seconds shown right after the minute (inline) vs as a small suffix. */
  private boolean inlineSecs(LayoutEngine.Box b) { return "inline".equals(b.style.optString("secs", "small")); }

  /** True when the AM/PM marker is rendered at all. */
  private boolean ampmShown(LayoutEngine.Box b) {
    // 24-hour mode never shows a marker. Otherwise the clockAmPm setting or the style ampm "long"
    // turns it on.
    if (J.b(f.s, "time.clock24", false)) return false;
    return J.b(f.s, "time.clockAmPm", false) || "long".equals(b.style.optString("ampm", ""));
  }

  /** Digit size for the digital glyphs given the digital sub-rect (reserving
   *  the ampm-line band when that variant is on). Shared by the clock draw
   *  and the rhythm-pass ink measure. */
  private float digitalSize(LayoutEngine.Box b, float[] digCr) {
    // Seconds are left out of the reference width in static mode, matching drawClock, which
    // returns before the digits when static.
    FontSpec numFont = font(b, "numFont", look.numbers);
    boolean withSecs = J.b(f.s, "time.clockSeconds", true) && !f.staticMode;
    boolean inline = withSecs && inlineSecs(b);
    String refMain = inline ? "00:00:00" : "00:00";
    float cw = digCr[2] - digCr[0], ch = digCr[3] - digCr[1];
    // "long" ampm reserves the bottom 22% band under the digits
    boolean ampmL = ampmShown(b) && "long".equals(b.style.optString("ampm", ""));
    // Shrinks the usable height to 78% for the long marker band. For example, 100 becomes 78.
    if (ampmL) ch *= 0.78f;
    float mainW = currentFit.width(refMain, numFont, 100);
    float secsW = (withSecs && !inline) ? currentFit.width("00", numFont, 100) * 0.42f
        + currentFit.width(" ", numFont, 100) * 0.4f : 0;
    // Takes the smaller of a width-limited and a height-limited size, each scaled from
    // measurements at size 100. With cw = 400, a combined width of 298 at 100 gives 134. With ch =
    // 100 and ink 70 at 100, the height limit is 92 / 0.7 ≈ 131. The result is 131 times
    // fontScale.
    return Math.min(cw / ((mainW + secsW) / 100), ch * 0.92f / (currentFit.inkHeight("10:48", numFont, 100) / 100)) * fontScale(b);
  }

  private void drawClock(LayoutEngine.Box b) {
    float[] cr = box(b);
    String ct = clockType(b);
    String orn = b.style.optString("orn", "none");
    // Milliseconds since local midnight in today's time zone drive the hands of the analog dial.
    long msInDay = TimeUtil.localMsOfDay(f.now, f.today.tz);
    float w = cr[2] - cr[0], h = cr[3] - cr[1];
    if ("analog".equals(ct) || "both".equals(ct)) {
      float acx, acy, ar;
      if ("both".equals(ct)) {
        if (w > 1.6f * h) {
          ar = Math.min(h, w * 0.38f) / 2; acx = cr[2] - ar; acy = (cr[1] + cr[3]) / 2;
        } else {
          ar = Math.min(w, h * 0.55f) / 2; acx = (cr[0] + cr[2]) / 2; acy = cr[1] + ar;
        }
      } else {
        String frame = look.frame("clock", b.style);
        // These frame shapes place the dial against the outer box edges rather than the content
        // rectangle, and lower it to 54% of the height, so it sits in the body of the shaped
        // frame.
        if ("horseshoe".equals(frame) || "norlevex".equals(frame) || "multifoil".equals(frame) || "octagon".equals(frame)) {
          float fw = b.r - b.l, fh = b.b - b.t;
          ar = Math.min(fw * 0.42f, fh * 0.4f); acx = (b.l + b.r) / 2; acy = b.t + fh * 0.54f;
        } else {
          ar = Math.min(w, h) / 2; acx = (cr[0] + cr[2]) / 2; acy = (cr[1] + cr[3]) / 2;
        }
      }
      // The dial is drawn at 97% of the computed radius.
      float rr = ar * 0.97f;
      ClockDraw.analog(gfx, currentFit, acx, acy, rr, msInDay, look,
          b.style.optString("face", look.clockFace()), J.b(f.s, "time.clockSeconds", true) && !f.staticMode, orn);
      if ("analog".equals(ct)) return;
    }
    // In static mode, "both" keeps its dial but loses the digits, and "digital" draws only its
    // frame.
    if (f.staticMode) return; // still slide: no motion
    // digital glyphs fill their sub-rect, so the both-mode split changes the digit size
    float[] digCr = clockDigitalRect(b, cr);
    FontSpec numFont = font(b, "numFont", look.numbers);
    boolean withSecs = J.b(f.s, "time.clockSeconds", true);
    boolean inline = withSecs && inlineSecs(b);
    boolean ampmLong = ampmShown(b) && "long".equals(b.style.optString("ampm", ""));
    // In the long-marker variant the digits take the top 78% of the digital rectangle and the
    // marker takes the rest.
    float[] numCr = ampmLong ? new float[] { digCr[0], digCr[1], digCr[2],
        digCr[1] + (digCr[3] - digCr[1]) * 0.78f } : digCr;
    float fz = digitalSize(b, digCr);
    String main = clockMain(f.now, inline);
    int ink = col(b, "color", "clock");
    float mainW = currentFit.width(main, numFont, fz);
    float secsSize = fz * 0.42f;
    // The seconds are the characters from index 6 of the 24-hour h:m:s text, which is the seconds
    // field when the text is laid out HH:MM:SS.
    String secs = (withSecs && !inline) ? TimeUtil.hms(f.now, f.today.tz, true).substring(6) : "";
    // The seconds are drawn at 42% of the main size. Their reserved width includes 40% of a space
    // at full size as the gap.
    float secsW = secs.length() > 0 ? currentFit.width(secs, numFont, secsSize) + currentFit.width(" ", numFont, fz) * 0.4f : 0;
    // Centres the main digits and the seconds together as one unit in the number rectangle.
    float x = (numCr[0] + numCr[2]) / 2 - (mainW + secsW) / 2;
    float[] ib = gfx.bounds("10:48", numFont, fz);
    // Centres vertically on the bounds of the reference "10:48" rather than on the live text, so
    // the baseline does not jump as the digits change.
    float y = (numCr[1] + numCr[3]) / 2 - (ib[1] + ib[3]) / 2;
    gfx.text(main, x, y, numFont, fz, ink, -1);
    if (secs.length() > 0) {
      // Positioned at the far end of the combined unit, and passed alignment 1 rather than the -1
      // used for the main digits.
      gfx.text(secs, x + mainW + secsW, y, numFont, secsSize, C.alpha(ink, 0.85f), 1);
    }
    if (ampmLong) {
      String mer = translate(TimeUtil.isPm(f.now, f.today.tz) ? "مساءً" : "صباحًا");
      // The long marker is limited to half the width, 20% of the height and 30% of the digit size.
      float ms = currentFit.fitLine(mer, look.text, (digCr[2] - digCr[0]) * 0.5f, (digCr[3] - digCr[1]) * 0.2f, fz * 0.3f);
      boolean mLines = b.style.optBoolean("ampmLines", false);
      int mCol = mLines ? col(b, "ampmColor", "accent") : C.alpha(ink, 0.9f);
      currentFit.drawLine(mer, digCr[0], numCr[3], digCr[2], digCr[3], look.text, ms, mCol, mCol, 0);
      if (mLines) {
        float mw = currentFit.width(mer, look.text, ms);
        float cx = (digCr[0] + digCr[2]) / 2, ly = (numCr[3] + digCr[3]) / 2, gap = ms * 0.6f;
        float len = 0.55f * u;
        int ornInk = look.c("orn");
        float startL = digCr[0] + (digCr[2] - digCr[0]) * 0.06f, endL = cx - mw / 2 - gap;
        float startR = cx + mw / 2 + gap, endR = digCr[2] - (digCr[2] - digCr[0]) * 0.06f;
        // The side rules and diamonds appear only when each side span is wider than 3u, which
        // keeps them from drawing over a wide marker.
        if (endL - startL > 3 * u) {
          gfx.line(startL + len, ly, endL, ly, Math.max(1, 0.2f * u), ornInk);
          gfx.line(startR, ly, endR - len, ly, Math.max(1, 0.2f * u), ornInk);
          gfx.path(new GPath().polygon(new float[] { startL, ly, startL + len, ly - len, startL + 2 * len, ly, startL + len, ly + len }), ornInk);
          gfx.path(new GPath().polygon(new float[] { endR, ly, endR - len, ly - len, endR - 2 * len, ly, endR - len, ly + len }), ornInk);
        }
      }
    } else if (ampmShown(b)) {
      // The short marker sits just after the main digits, level with the top of the digit ink, at
      // 90% of the seconds size.
      String mer = translate(TimeUtil.isPm(f.now, f.today.tz) ? "م" : "ص");
      float ms = secsSize * 0.9f;
      currentFit.drawLine(mer, x + mainW, y + ib[1], x + Math.max(mainW + secsW, mainW + ms * 1.2f), y + ib[1] + ms * 1.1f, look.text, ms, C.alpha(ink, 0.85f), C.alpha(ink, 0.85f), 0);
    }
  }

  private String dayName(long epochDay) {
    return english ? Tr.WEEKDAYS[TimeUtil.weekday(epochDay)] : Ar.WEEKDAYS[TimeUtil.weekday(epochDay)];
  }
  private String hijriText() {
    // The Hijri date is computed from today's epoch day together with the settings.
    int[] hd = DayPlan.hijriFor(f.today.epochDay, f.s);
    return english ? Tr.hijri(hd) : Hijri.format(hd);
  }
  private String gregText() {
    return english ? Tr.greg(TimeUtil.civil(f.today.epochDay)) : Hijri.formatGregorian(f.today.epochDay);
  }

  /** Desired single-line size of the date texts in box `b`. Runs before any
   *  element draws (see computeHeaderText). */
  private float dateFit(LayoutEngine.Box b, float[] cr) {
    // Only sizes the text. drawDate and computeHeaderText both call it, so the harmony target and
    // the drawn date agree.
    FontSpec base = font(b, "font", look.text);
    float cw = cr[2] - cr[0], ch = cr[3] - cr[1];
    String style = b.style.optString("ds", "stack");
    if ("line".equals(style)) {
      // With a time prefix, only 66% of the width is left for the date, which matches the 32% time
      // column plus its gap in drawDate.
      if (b.style.optBoolean("withTime", false)) cw *= 0.66f;
      // Takes the smaller of the Hijri and Gregorian variants, so the size does not change when
      // the alternating date switches.
      return Math.min(currentFit.fitLine(dayName(f.today.epochDay) + " — " + hijriText(), base, cw, ch * 0.7f, 999),
          currentFit.fitLine(dayName(f.today.epochDay) + " — " + gregText(), base, cw, ch * 0.7f, 999));
    }
    // Static and "full" styles stack three rows, each 30% of the height. The default stack has two
    // rows, each 50%.
    float row = f.staticMode || "full".equals(style) ? ch * 0.3f : ch * 0.5f;
    return Math.min(Math.min(currentFit.fitLine(hijriText(), base, cw, row * 0.82f, 999),
        currentFit.fitLine(gregText(), base, cw, row * 0.82f, 999)),
        currentFit.fitLine(dayName(f.today.epochDay), base, cw, row * 0.82f, 999));
  }

  private void drawDate(LayoutEngine.Box b) {
    float[] cr = box(b);
    FontSpec base = font(b, "font", look.text);
    FontSpec numFont = font(b, "numFont", look.numbers);
    float cw = cr[2] - cr[0], ch = cr[3] - cr[1];
    String style = b.style.optString("ds", "stack");
    int c1 = col(b, "color2", "text"), c2 = col(b, "color", "accent");
    int a = align(b, 0);
    // alternating hijri/gregorian, each switch fading in
    int sw = Math.max(3, J.i(f.s, "time.dateSwitch", 10));
    long secs = f.now / 1000;
    // Even periods show Hijri and odd periods Gregorian. With sw = 10, second 25 falls in period 2
    // and shows Hijri, and second 30 starts period 3, which shows Gregorian.
    boolean hijriPhase = (secs / sw) % 2 == 0;
    long intoSec = f.now - (secs / sw) * sw * 1000L;
    // The fade runs over the first 450 ms of each period. At 200 ms into a period the alpha is
    // about 0.44, and animating is set so the host keeps redrawing.
    float fadeA = f.staticMode ? 1 : Math.min(1, intoSec / 450f);
    if (fadeA < 1) res.animating = true;
    // day line above two inscribed day/month/year boxes
    if ("boxes".equals(style)) {
      float dH = ch * 0.26f, gap = 1.2f * u;
      float dFit = currentFit.fitLine(dayName(f.today.epochDay), base, cw, dH * 0.8f, 999) * fontScale(b);
      currentFit.drawLine(dayName(f.today.epochDay), cr[0], cr[1], cr[2], cr[1] + dH, base, dFit, c1, c1, 0);
      int[] hd = DayPlan.hijriFor(f.today.epochDay, f.s);
      int[] gd = TimeUtil.civil(f.today.epochDay);
      float cellW = (cw - gap) / 2;
      float cy0 = cr[1] + dH + 0.4f * u;
      // hd and gd are treated as year, month, day with 1-based months, so month 1 maps to index 0
      // of the month tables.
      String[][] cells = english
          ? new String[][] { { String.valueOf(hd[2]), Tr.HIJRI_MONTHS[hd[1] - 1], hd[0] + " AH" },
              { String.valueOf(gd[2]), Tr.GREG_MONTHS[gd[1] - 1], String.valueOf(gd[0]) } }
          : new String[][] { { String.valueOf(hd[2]), Ar.HIJRI_MONTHS[hd[1] - 1], hd[0] + " هـ" },
              { String.valueOf(gd[2]), Ar.GREG_MONTHS[gd[1] - 1], gd[0] + " م" } };
      for (int ci = 0; ci < 2; ci++) {
        // Cells are laid out from the right edge: index 0, the Hijri cell, takes the right half,
        // and the Gregorian cell sits to its left.
        float cx2 = cr[2] - ci * (cellW + gap), cx1 = cx2 - cellW;
        gfx.roundRect(cx1, cy0, cx2, cr[3], 1.2f * u, C.over(C.alpha(look.c("hdrBg"), 0.35f), C.over(look.c("rowBg"), surface)));
        gfx.strokeRoundRect(cx1, cy0, cx2, cr[3], 1.2f * u, 0.18f * u, C.alpha(look.c("orn2"), 0.9f));
        float bh = cr[3] - cy0;
        // Sized from "30" rather than the actual day, so every day number has the same size across
        // the month.
        float df = currentFit.fitLine("30", numFont, cellW * 0.8f, bh * 0.42f, 999);
        currentFit.drawLine(cells[ci][0], cx1, cy0 + bh * 0.04f, cx2, cy0 + bh * 0.5f, numFont, df, c2, c2, 0);
        float mf = Math.min(currentFit.fitLine(cells[ci][1], base, cellW * 0.9f, bh * 0.22f, 999),
            currentFit.fitLine(cells[ci][2], base, cellW * 0.9f, bh * 0.2f, 999));
        currentFit.drawLine(cells[ci][1], cx1, cy0 + bh * 0.5f, cx2, cy0 + bh * 0.75f, base, mf, c1, c1, 0);
        currentFit.drawLine(cells[ci][2], cx1, cy0 + bh * 0.74f, cx2, cr[3] - bh * 0.03f, base, mf, C.alpha(c1, 0.85f), C.alpha(c1, 0.85f), 0);
      }
      return;
    }
    float fit = dateFit(b, cr);
    // rhythm pass: snap to the shared header size so name+date read as one block
    if (headerText > 0 && !b.style.optBoolean("noHarmony", false) && !"line".equals(style)) fit = Math.min(fit, headerText);
    fit *= fontScale(b);

    if ("line".equals(style)) {
      float ax = cr[2], bx1 = cr[0];
      // The time takes the left 32% of the box, with a thin divider after it, and the date text
      // starts 1.2u after that.
      if (b.style.optBoolean("withTime", false) && !f.staticMode) {
        float tw = cw * 0.32f;
        String t = clockMain(f.now, true);
        // Replacing every digit with 0 makes the fit independent of the current time, so the size
        // does not shift each minute.
        float tf = currentFit.fitLine(t.replaceAll("[0-9]", "0"), numFont, tw, ch * 0.82f, 999);
        int tc = col(b, "timeColor", "clock");
        currentFit.drawLine(t, cr[0], cr[1], cr[0] + tw, cr[3], numFont, tf, tc, tc, 0);
        gfx.line(cr[0] + tw + 0.6f * u, cr[1] + ch * 0.2f, cr[0] + tw + 0.6f * u, cr[3] - ch * 0.2f, u * 0.15f,
            C.alpha(c1, 0.4f));
        bx1 = cr[0] + tw + 1.2f * u;
      }
      String txt = dayName(f.today.epochDay) + " — " + (hijriPhase ? hijriText() : gregText());
      if (f.staticMode)
        txt = dayName(f.today.epochDay) + " — " + hijriText() + " — " + gregText();
      float lfit = f.staticMode
          ? currentFit.fitLine(txt, base, ax - bx1, ch * 0.7f, fit) : fit;
      currentFit.drawLine(txt, bx1, cr[1], ax, cr[3], base, lfit, C.alpha(c2, fadeA), C.alpha(c2, fadeA), a);
    } else if (!f.staticMode && !"full".equals(style)) {
      // Two rows split at 46%: the day name on top at full alpha, and the alternating date below
      // it with the fade.
      currentFit.drawLine(dayName(f.today.epochDay), cr[0], cr[1], cr[2], cr[1] + ch * 0.46f, base, fit, c1, c1, a);
      String txt = hijriPhase ? hijriText() : gregText();
      currentFit.drawLine(txt, cr[0], cr[1] + ch * 0.46f, cr[2], cr[3], base, fit, C.alpha(c2, fadeA), C.alpha(c2, fadeA), a);
    } else {
      // Three equal rows: day, Hijri, Gregorian. Static frames always use this layout when not in
      // line style.
      float seg = ch / 3;
      // optional leading icon on the day line (centered alignment only)
      String icon = b.style.optString("icon", "");
      if (icon.length() > 0 && a == 0)
        iconCell(dayName(f.today.epochDay), icon, cr[0], cr[2], cr[1], cr[1] + seg, base, fit, c1);
      else
        currentFit.drawLine(dayName(f.today.epochDay), cr[0], cr[1], cr[2], cr[1] + seg, base, fit, c1, c1, a);
      currentFit.drawLine(hijriText(), cr[0], cr[1] + seg, cr[2], cr[1] + 2 * seg, base, fit, c2, c2, a);
      currentFit.drawLine(gregText(), cr[0], cr[1] + seg * 2, cr[2], cr[3], base, fit, C.alpha(c2, 0.9f), C.alpha(c2, 0.9f), a);
    }
  }

  /** Start of the countdown span: the adhan for an iqama target, else the
   *  latest adhan already passed (yesterday or today), else 6 h before the target. */
  private long countdownFrom() {
    // For an iqama target, the span starts at that prayer's adhan, so an adhan at 12:05 with an
    // iqama at 12:25 gives a 20-minute span.
    Phase ph = f.ph;
    if (ph.targetIsIqama && ph.plan != null && ph.prayer >= 0) {
      return ph.plan.adhan[ph.prayer];
    }
    long start = 0;
    // Otherwise the span starts at the latest adhan at or before now among the first six slots of
    // yesterday and today. Before today's first adhan, this is yesterday's last one. Slots with a
    // non-positive time are skipped.
    for (DayPlan dp : new DayPlan[] { f.yesterday, f.today }) {
      if (dp == null) continue;
      for (int i = 0; i < 6; i++)
        if (dp.adhan[i] > 0 && dp.adhan[i] <= f.now && dp.adhan[i] > start) start = dp.adhan[i];
    }
    // With no adhan found, the span is fixed at 6 hours before the target.
    return start > 0 ? start : ph.target - 6L * 3600000L;
  }

  /** True while the countdown runs toward the end of the forbidden window. */
  private boolean forbiddenCountdown() {
    Phase p = f.ph;
    // Applies only while the phase reports the forbidden time, outside static mode, and while
    // today's forbidden end is still ahead.
    return p.forbiddenNow && !f.staticMode
        // an iqama target keeps its own countdown
        && !(p.targetIsIqama && p.plan != null)
        && f.today.forbiddenEnd > f.now;
  }

  /** Elapsed fraction (0..1) of the countdown span shared by ring and bar;
   *  during the forbidden window, of that window. */
  private float countdownProgress() {
    if (forbiddenCountdown()) {
      long fs = f.today.forbiddenStart, fe = f.today.forbiddenEnd;
      // Fraction of the forbidden window elapsed, clamped to 0..1. An empty or reversed window
      // reads as complete.
      return fe > fs ? Math.max(0, Math.min(1, (float) (f.now - fs) / (fe - fs))) : 1;
    }
    long start = countdownFrom();
    long target = f.ph.target;
    // With a span from 12:05 to 15:30 (205 minutes) and now at 13:47, the progress is 102/205 ≈
    // 0.50. If the target is not after the start, the result is 1.
    return target > start ? Math.max(0, Math.min(1, (float) (f.now - start) / (target - start))) : 1;
  }

  /** Holds a countdown's digits below the clock digits' ink height. */
  private float capToClock(String value, FontSpec numFont, float fz) {
    // Scales the size so the value's ink stays within 85% of the clock digits' ink, and never
    // enlarges it. With clockInk 50, fz 40 and value ink 48, the size becomes 50 × 0.85 × 40 / 48
    // ≈ 35.4. With value ink 30 it stays 40.
    return clockInk > 0 ? Math.min(fz, clockInk * 0.85f * fz / Math.max(1, currentFit.inkHeight(value, numFont, fz))) : fz;
  }

  private void drawNext(LayoutEngine.Box b) {
    Phase ph = f.ph;
    // The adhan phase replaces the whole countdown with a solid banner. OR-ing in 0xFF000000 forces
    // the theme overlay colour fully opaque.
    if (ph.phase == Phase.ADHAN && !f.staticMode) {
      // adhan in progress: a solid banner with the prayer name
      int bg = look.c("ovBg") | 0xFF000000;
      // The banner is drawn on the raw box edges without calling box(), so the element's own frame
      // and padding are not drawn during the adhan.
      gfx.roundRect(b.l, b.t, b.r, b.b, 1.6f * u, bg);
      gfx.strokeRoundRect(b.l, b.t, b.r, b.b, 1.6f * u, 0.3f * u, look.c("ovAccent"));
      String text = translateFormat("\u0623\u0630\u0627\u0646 \u0635\u0644\u0627\u0629 %s", translate(ph.plan.name(ph.prayer)));
      float[] cr = Deco.inset(b.l, b.t, b.r, b.b, 1.5f * u);
      float fz = currentFit.fitLine(text, look.text, cr[2] - cr[0], (cr[3] - cr[1]) * 0.78f, 999);
      currentFit.drawLine(text, cr[0], cr[1], cr[2], cr[3], look.text, fz, look.c("ovAccent"), look.c("ovAccent"), 0);
      return;
    }
    float[] cr = box(b);
    FontSpec base = font(b, "font", look.text);
    FontSpec numFont = font(b, "numFont", look.numbers);
    float cw = cr[2] - cr[0], ch = cr[3] - cr[1];
    // The iqama wording needs both the iqama flag and a plan. The same pair decides the plan and
    // prayer used below.
    boolean iqama = ph.targetIsIqama && ph.plan != null;
    String head = iqama ? "\u0625\u0642\u0627\u0645\u0629 \u0635\u0644\u0627\u0629"
        : "\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u062f\u0645\u0629";
    int prayer = iqama ? ph.prayer : ph.nextPrayer;
    // For an adhan target, the next prayer's plan is used, falling back to today. This lets a
    // countdown past midnight name tomorrow's prayer.
    DayPlan plan = iqama ? ph.plan : (ph.nextPlan != null ? ph.nextPlan : f.today);
    String name = translate(plan.name(prayer));
    String sub = iqama ? "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0627\u0644\u0625\u0642\u0627\u0645\u0629"
        : "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0627\u0644\u0635\u0644\u0627\u0629";
    String phrase = iqama
        ? "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0625\u0642\u0627\u0645\u0629 \u0635\u0644\u0627\u0629 " + name
        : "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0623\u0630\u0627\u0646 " + name;
    String ringLabel = iqama ? "\u0644\u0644\u0625\u0642\u0627\u0645\u0629" : "\u0644\u0644\u0623\u0630\u0627\u0646";
    // Imsak and Eid use their own labels, as does maghrib on a Ramadan plan when the label
    // setting is on. These only apply when the target is not an iqama.
    if (!iqama && prayer == DayPlan.IMSAK) {
      head = "\u0627\u0644\u0625\u0645\u0633\u0627\u0643";
      sub = "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0627\u0644\u0625\u0645\u0633\u0627\u0643";
      ringLabel = "\u0644\u0644\u0625\u0645\u0633\u0627\u0643";
      phrase = "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0627\u0644\u0625\u0645\u0633\u0627\u0643";
    } else if (!iqama && prayer == DayPlan.EID) {
      head = "\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u062f\u0645\u0629";
      sub = "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0635\u0644\u0627\u0629 \u0627\u0644\u0639\u064a\u062f";
      phrase = "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 " + name;
      ringLabel = "\u0644\u0644\u0635\u0644\u0627\u0629";
    } else if (!iqama && prayer == 4 && plan.ramadan && J.b(f.s, "ramadan.iftarLabel", true)) {
      head = "\u0627\u0644\u0625\u0641\u0637\u0627\u0631";
      sub = "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0627\u0644\u0625\u0641\u0637\u0627\u0631";
      ringLabel = "\u0644\u0644\u0625\u0641\u0637\u0627\u0631";
      phrase = "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0627\u0644\u0625\u0641\u0637\u0627\u0631";
    }
    boolean forbidden = forbiddenCountdown();
    // The forbidden window overrides every label chosen above, including the name, but the prayer
    // and plan still come from the phase.
    if (forbidden) {
      head = "\u062a\u0646\u0628\u064a\u0647";
      name = translate("\u0648\u0642\u062a \u0627\u0644\u0646\u0647\u064a");
      sub = "\u0628\u0627\u0642\u064a \u0639\u0644\u0649 \u0627\u0646\u062a\u0647\u0627\u0621 \u0648\u0642\u062a \u0627\u0644\u0646\u0647\u064a";
      phrase = "\u0645\u062a\u0628\u0642\u064d \u0639\u0644\u0649 \u0627\u0646\u062a\u0647\u0627\u0621 \u0648\u0642\u062a \u0627\u0644\u0646\u0647\u064a";
      ringLabel = "\u0644\u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0646\u0647\u064a";
    }
    // Translation happens after all overrides, so each text is translated once in its final form.
    String headT = translate(head);
    String subT = translate(sub);
    boolean h24 = J.b(f.s, "time.table24", false);
    String mode = b.style.optString("cd", "compact");
    String value;
    // Still slides show the adhan time of the next prayer instead of a countdown. Only compact and
    // phrase layouts can present that, so other modes fall back to compact.
    if (f.staticMode) {
      // still slide: show the adhan time instead of a countdown
      subT = translate("\u0645\u0648\u0639\u062f \u0627\u0644\u0623\u0630\u0627\u0646");
      value = TimeUtil.hm(ph.nextTime, f.today.tz, h24, false);
      if (!"compact".equals(mode) && !"phrase".equals(mode)) mode = "compact";
    } else {
      // Counts down to the forbidden end during that window, otherwise to the phase target. The
      // table's countdownHours flag is negated before it is passed.
      value = TimeUtil.countdown((forbidden ? f.today.forbiddenEnd : ph.target) - f.now,
          !look.table.optBoolean("countdownHours", false));
    }
    int mutedInk = col(b, "color2", "muted");
    int accent = col(b, "color", "accent");
    int numInk = col(b, "numColor", "cd");
    float scale = fontScale(b);
    // The wide ring layout is used only when the text area is more than 2.6 times as wide as it is
    // tall. Narrower ring boxes use the next branch.
    if ("ring".equals(mode) && cw > 2.6f * ch) {
      // wide ring: ring at the start, countdown in the middle, name at the end
      float r = ch / 2 * 0.92f;
      float rx = cr[0] + r + 0.3f * u;
      float ry = (cr[1] + cr[3]) / 2;
      int ringInk = col(b, "ringColor", "ring");
      // The stroke is at least 0.6u and otherwise 16% of the radius. The track is drawn faint
      // first and the remaining arc over it.
      float stroke = Math.max(0.6f * u, 0.16f * r);
      gfx.strokeCircle(rx, ry, r - stroke / 2, stroke, C.alpha(ringInk, 0.22f));
      float remaining = 1 - countdownProgress();
      // The arc starts at -90 and sweeps -360 times the remaining fraction: with progress 0.25 it
      // sweeps -270. Below 0.2% nothing is drawn, leaving only the track.
      if (remaining > 0.002f) {
        gfx.strokePath(new GPath().arc(rx, ry, r - stroke / 2, r - stroke / 2, -90, -360 * remaining, true), stroke, ringInk);
      }
      String label = translate(ringLabel);
      float lfz = currentFit.fitLine(label, base, 1.5f * (r - stroke), (r - stroke) * 0.55f, 999) * scale;
      currentFit.drawLine(label, rx - r, ry - 0.4f * r, rx + r, ry + 0.4f * r, base, lfz, mutedInk, mutedInk, 0);
      float tx1 = cr[2];
      float tx0 = rx + r + 1.4f * u;
      // The head and name share the last 45% of the text span. The countdown fills the space
      // between the ring and them, with a 1.2u gap.
      float nameW = (tx1 - tx0) * 0.45f;
      float nameFz = currentFit.fitLine(name, base, nameW, ch * 0.56f, 999) * scale;
      float headFz = Math.min(currentFit.fitLine(headT, base, nameW, ch * 0.3f, 999) * scale, 0.6f * nameFz);
      currentFit.drawLine(headT, tx1 - nameW, cr[1], tx1, cr[1] + 0.36f * ch, base, headFz, mutedInk, mutedInk, 0);
      currentFit.drawLine(name, tx1 - nameW, cr[1] + 0.34f * ch, tx1, cr[3], base, nameFz, accent, accent, 0);
      float vfz = currentFit.fitLine(value, numFont, tx1 - nameW - tx0 - 1.2f * u, ch * 0.8f, 999) * scale;
      vfz = capToClock(value, numFont, vfz);
      currentFit.drawLine(value, tx0, cr[1], tx1 - nameW - 1.2f * u, cr[3], numFont, vfz, numInk, numInk, 0);
    } else if ("ring".equals(mode)) {
      // ring with the countdown inside; texts above (tall box) or beside it
      boolean tall = ch > 0.9f * cw;
      float rx, ry, r;
      float[] textRect;
      if (tall) {
        float topH = ch * 0.26f;
        textRect = new float[] { cr[0], cr[1], cr[2], cr[1] + topH };
        r = 0.96f * (Math.min(cw, ch - topH) / 2);
        rx = (cr[0] + cr[2]) / 2;
        ry = (ch - topH) / 2 + (cr[1] + topH);
      } else {
        r = Math.min(ch, 0.5f * cw) / 2 * 0.96f;
        rx = cr[0] + r + 0.3f * u;
        ry = (cr[1] + cr[3]) / 2;
        textRect = new float[] { rx + r + 1.2f * u, cr[1], cr[2], cr[3] };
      }
      int ringInk = col(b, "ringColor", "ring");
      float stroke = Math.max(0.6f * u, 0.12f * r);
      gfx.strokeCircle(rx, ry, r - stroke / 2, stroke, C.alpha(ringInk, 0.22f));
      float remaining = 1 - countdownProgress();
      if (remaining > 0.002f) {
        GPath arc = new GPath().arc(rx, ry, r - stroke / 2, r - stroke / 2, -90, -360 * remaining, true);
        gfx.strokePath(arc, stroke, ringInk);
      }
      // The inner text area is 1.55 times the inner radius. With r = 50 and stroke 6 it is 68, and
      // the countdown is fitted to 68 wide by about 28.6 high.
      float inner = (r - stroke) * 1.55f;
      if ("mosque".equals(b.style.optString("ringArt", ""))) {
        gfx.circle(rx, ry, r - stroke, C.alpha(look.c("bg2"), look.night ? 0.6f : 0.35f));
        gfx.strokeCircle(rx, ry, r + 0.35f * u, 0.12f * u, C.alpha(look.c("orn2"), 0.7f));
        Icons.mosque(gfx, rx, ry - 0.27f * inner, 0.56f * inner, C.alpha(mutedInk, 0.3f));
      }
      float vfz = currentFit.fitLine(value, numFont, inner, inner * 0.42f, 999) * scale;
      currentFit.drawLine(value, rx - inner / 2, ry - 0.28f * inner, rx + inner / 2, ry + 0.2f * inner, numFont, vfz, numInk, numInk, 0);
      String label = translate(ringLabel);
      float lfz = currentFit.fitLine(label, base, inner * 0.7f, inner * 0.16f, 999) * scale;
      String ringIcon = b.style.optString("ringIcon", "");
      if (ringIcon.length() > 0) {
        iconCell(label, ringIcon, rx - inner / 2, rx + inner / 2, ry + 0.2f * inner, ry + 0.4f * inner, base, lfz, mutedInk);
      } else {
        currentFit.drawLine(label, rx - inner / 2, ry + 0.2f * inner, rx + inner / 2, ry + 0.38f * inner, base, lfz, mutedInk, mutedInk, 0);
      }
      float tw = textRect[2] - textRect[0], th = textRect[3] - textRect[1];
      if (tall) {
        // The head is held to half the name's fitted size so it reads as a caption above the name.
        float hfz = Math.min(currentFit.fitLine(headT, base, tw, th * 0.38f, 999),
            currentFit.fitLine(name, base, tw, th * 0.56f, 999) * 0.5f) * scale;
        currentFit.drawLine(headT, textRect[0], textRect[1], textRect[2], textRect[1] + 0.4f * th, base, hfz, mutedInk, mutedInk, 0);
        float nfz = currentFit.fitLine(name, base, tw, th * 0.56f, 999) * scale;
        currentFit.drawLine(name, textRect[0], textRect[1] + 0.4f * th, textRect[2], textRect[3], base, nfz, accent, accent, 0);
      } else {
        float hfz = currentFit.fitLine(headT, base, tw, th * 0.24f, 999) * scale;
        currentFit.drawLine(headT, textRect[0], textRect[1] + 0.1f * th, textRect[2], textRect[1] + 0.38f * th, base, hfz, mutedInk, mutedInk, 0);
        float nfz = currentFit.fitLine(name, base, tw, th * 0.4f, 999) * scale;
        currentFit.drawLine(name, textRect[0], textRect[1] + 0.38f * th, textRect[2], textRect[1] + 0.86f * th, base, nfz, accent, accent, 0);
      }
    } else if ("bar".equals(mode)) {
      // texts above a progress bar that empties toward the start
      float barH = Math.max(0.8f * u, 0.12f * ch);
      float textY1 = cr[3] - barH - 0.8f * u;
      float th = textY1 - cr[1];
      // The text layout depends on the shape of that area. Above 2.2:1, the label and countdown
      // sit side by side. Above 1.3:1, they are stacked in two lines. Otherwise head, name and
      // countdown are stacked in three lines.
      if (cw > 2.2f * th) {
        String line = headT + ": " + name;
        float lw = cw * 0.55f;
        float lfz = currentFit.fitLine(line, base, lw, th * 0.6f, 999) * scale;
        currentFit.drawLine(line, cr[2] - lw, cr[1], cr[2], textY1, base, lfz, accent, accent, 0);
        float vfz = currentFit.fitLine(value, numFont, cw - lw - 1.2f * u, th * 0.8f, 999) * scale;
        vfz = capToClock(value, numFont, vfz);
        currentFit.drawLine(value, cr[0], cr[1], cr[2] - lw - 1.2f * u, textY1, numFont, vfz, numInk, numInk, 0);
      } else if (cw > 1.3f * th) {
        String line = headT + ": " + name;
        float lfz = currentFit.fitLine(line, base, cw, th * 0.34f, 999) * scale;
        currentFit.drawLine(line, cr[0], cr[1], cr[2], cr[1] + 0.4f * th, base, lfz, accent, accent, 0);
        float vfz = currentFit.fitLine(value, numFont, cw, th * 0.56f, 999) * scale;
        vfz = capToClock(value, numFont, vfz);
        currentFit.drawLine(value, cr[0], cr[1] + 0.4f * th, cr[2], textY1, numFont, vfz, numInk, numInk, 0);
      } else {
        float headH = th * 0.2f, nameH = th * 0.36f;
        float hfz = currentFit.fitLine(headT, base, cw, headH * 0.8f, 999) * scale;
        currentFit.drawLine(headT, cr[0], cr[1], cr[2], cr[1] + headH, base, hfz, mutedInk, mutedInk, 0);
        float nfz = currentFit.fitLine(name, base, cw, nameH * 0.85f, 999) * scale;
        currentFit.drawLine(name, cr[0], cr[1] + headH, cr[2], cr[1] + headH + nameH, base, nfz, accent, accent, 0);
        float vfz = currentFit.fitLine(value, numFont, cw, (th - headH - nameH) * 0.8f, 999) * scale;
        vfz = capToClock(value, numFont, vfz);
        currentFit.drawLine(value, cr[0], cr[1] + headH + nameH, cr[2], textY1, numFont, vfz, numInk, numInk, 0);
      }
      int ringInk = col(b, "ringColor", "ring");
      float rad = barH / 2;
      gfx.roundRect(cr[0], cr[3] - barH, cr[2], cr[3], rad, C.alpha(ringInk, 0.25f));
      float progress = countdownProgress();
      // The filled part is anchored at the right edge, and its width is the elapsed fraction of
      // the width: at progress 0.3 in a 200-wide bar it starts 60 from the right. It is at least
      // barH wide so the rounded ends fit, and it is omitted below 1%.
      float fillX = cr[2] - (cr[2] - cr[0]) * progress;
      if (progress > 0.01f) {
        gfx.roundRect(Math.min(fillX, cr[2] - barH), cr[3] - barH, cr[2], cr[3], rad, ringInk);
      }
    } else if ("phrase".equals(mode)) {
      // a sentence on top, the countdown, then the target time underneath
      String phraseT;
      // In static mode the phrase states the adhan time. During the forbidden window it is the
      // fixed forbidden phrase. Otherwise translatePhrase rewords it for English.
      if (f.staticMode) {
        phraseT = translateFormat("\u0645\u0648\u0639\u062f \u0623\u0630\u0627\u0646 %s", name);
      } else if (forbidden) {
        phraseT = translate(phrase);
      } else {
        phraseT = translatePhrase(phrase, iqama, prayer, name);
      }
      String foot;
      // The footer names the forbidden end time, or the target's kind and time. An iqama footer
      // uses the phase target, and the other footers use the next adhan time.
      if (forbidden) {
        foot = translateFormat("\u064a\u0646\u062a\u0647\u064a \u0627\u0644\u0633\u0627\u0639\u0629 %s",
            TimeUtil.hm(f.today.forbiddenEnd, f.today.tz, h24, false));
      } else {
        foot = translate(iqama ? "\u0627\u0644\u0625\u0642\u0627\u0645\u0629"
            : prayer == DayPlan.IMSAK ? "\u0627\u0644\u0625\u0645\u0633\u0627\u0643"
            : prayer == DayPlan.EID ? "\u0627\u0644\u0635\u0644\u0627\u0629"
            : "\u0627\u0644\u0623\u0630\u0627\u0646")
            + " " + TimeUtil.hm(iqama ? ph.target : ph.nextTime, f.today.tz, h24, false);
      }
      // Rows of 30% phrase, 50% countdown and 20% footer. Static frames leave the footer band
      // empty.
      float topH = ch * 0.3f, footH = ch * 0.2f;
      float pfz = currentFit.fitLine(phraseT, base, cw, topH * 0.82f, 999) * scale;
      currentFit.drawLine(phraseT, cr[0], cr[1], cr[2], cr[1] + topH, base, pfz, accent, accent, 0);
      float vfz = currentFit.fitLine(value, numFont, cw, (ch - topH - footH) * 0.9f, 999) * scale;
      vfz = capToClock(value, numFont, vfz);
      currentFit.drawLine(value, cr[0], cr[1] + topH, cr[2], cr[3] - footH, numFont, vfz, numInk, numInk, 0);
      if (!f.staticMode) {
        float ffz = Math.min(pfz * 0.8f, currentFit.fitLine(foot, base, cw, footH * 0.8f, 999));
        currentFit.drawLine(foot, cr[0], cr[3] - footH, cr[2], cr[3], base, ffz, mutedInk, mutedInk, 0);
      }
    } else {
      // compact: name and countdown side by side (wide) or stacked
      boolean wide = cw > 1.7f * ch;
      // In the wide layout the name takes the end 42% of the width and the countdown the rest,
      // less 2.4u. The head and sub texts share one size so the two columns line up.
      float nameShare = wide ? 0.42f : 1;
      float headH = wide ? 0.32f * ch : 0.18f * ch;
      if (wide) {
        float nx0 = cr[2] - cw * nameShare;
        float vx1 = nx0 - 2.4f * u;
        float hfz = Math.min(currentFit.fitLine(headT, base, cw * nameShare, headH * 0.8f, 999),
            currentFit.fitLine(subT, base, vx1 - cr[0], headH * 0.8f, 999)) * scale;
        currentFit.drawLine(headT, nx0, cr[1], cr[2], cr[1] + headH, base, hfz, mutedInk, mutedInk, 0);
        currentFit.drawLine(subT, cr[0], cr[1], vx1, cr[1] + headH, base, hfz, mutedInk, mutedInk, 0);
        float nfz = currentFit.fitLine(name, base, cw * nameShare, (ch - headH) * 0.84f, 999) * scale;
        currentFit.drawLine(name, nx0, cr[1] + headH, cr[2], cr[3], base, nfz, accent, accent, 0);
        float vfz = currentFit.fitLine(value, numFont, vx1 - cr[0], (ch - headH) * 0.86f, 999) * scale;
        vfz = capToClock(value, numFont, vfz);
        currentFit.drawLine(value, cr[0], cr[1] + headH, vx1, cr[3], numFont, vfz, numInk, numInk, 0);
        // A thin divider just before the name column, trimmed 12% at the top and bottom.
        gfx.line(nx0 - 0.6f * u, cr[1] + 0.12f * ch, nx0 - 0.6f * u, cr[3] - 0.12f * ch, 0.15f * u,
            C.alpha(mutedInk, 0.5f));
      } else {
        float topH = ch * 0.3f, subH = ch * 0.16f;
        String line = headT + ": " + name;
        float lfz = currentFit.fitLine(line, base, cw, topH * 0.82f, 999) * scale;
        currentFit.drawLine(line, cr[0], cr[1], cr[2], cr[1] + topH, base, lfz, accent, accent, 0);
        float sfz = currentFit.fitLine(subT, base, cw, subH * 0.82f, 999) * scale;
        currentFit.drawLine(subT, cr[0], cr[1] + topH, cr[2], cr[1] + topH + subH, base, sfz, mutedInk, mutedInk, 0);
        float vfz = currentFit.fitLine(value, numFont, cw, (ch - topH - subH) * 0.88f, 999) * scale;
        vfz = capToClock(value, numFont, vfz);
        currentFit.drawLine(value, cr[0], cr[1] + topH + subH, cr[2], cr[3], numFont, vfz, numInk, numInk, 0);
      }
    }
  }

  // ---------- prayer tables ----------
  private JSONObject tcfg(String path) {
    // Returns an empty object for a missing path, so chained optX calls always get their defaults
    // and never meet a null.
    JSONObject o = J.objAt(look.table, path);
    return o != null ? o : new JSONObject();
  }

  private String iqamaText(DayPlan dp, int i, boolean h24, boolean pad, boolean offset) {
    // Shows a dash when the iqama is disabled or has no time. In offset mode it shows minutes
    // after the adhan, rounded: an adhan at 12:05 and an iqama at 12:20 give "+15". Without an
    // adhan time it falls back to the clock time.
    if (!dp.iqamaEnabled[i] || dp.iqama[i] <= 0) return "—";
    return offset && dp.adhan[i] > 0
        ? "+" + Math.round((dp.iqama[i] - dp.adhan[i]) / 60000.0)
        : TimeUtil.hm(dp.iqama[i], dp.tz, h24, pad);
  }

  /** Visible table rows in display order: [kind, index] — kinds
   *  0 prayer · 1 sunrise · 2 lastThird · 3 forbidden · 4 imsak · 5 tarawih ·
   *  6 qiyam · 7 eid. */
  private List<int[]> tableRows(DayPlan today) {
    // Row order is imsak, fajr, then sunrise and Eid in the slot of index 1, then the remaining
    // prayer slots, then tarawih and qiyam. Index 1 is never added as a prayer row, and each row
    // can be hidden through its rows.<key> table setting.
    List<int[]> all = new ArrayList<>();
    if (today.imsak > 0 && tcfg("rows.imsak").optBoolean("visible", true)) all.add(new int[] { 4, 8 });
    for (int i = 0; i < 6; i++) {
      if (i == 1) {
        if (J.b(f.s, "extras.sunrise", true) && tcfg("rows.sunrise").optBoolean("visible", true))
          all.add(new int[] { 1, 1 });
        if (today.eid > 0 && tcfg("rows.eid").optBoolean("visible", true)) all.add(new int[] { 7, 11 });
      } else if (tcfg("rows." + Defaults.PRAYER_KEYS[i]).optBoolean("visible", true)) {
        all.add(new int[] { 0, i });
      }
    }
    if (today.tarawih > 0 && tcfg("rows.tarawih").optBoolean("visible", true)) all.add(new int[] { 5, 9 });
    if (today.qiyam > 0 && tcfg("rows.qiyam").optBoolean("visible", true)) all.add(new int[] { 6, 10 });
    return all;
  }

  /** `mode: bar` — one cell per row (name / time / iqama), in 1–3 lines
   *  whichever gives cells closest to the 0.95 aspect. */
  private void drawTableBar(LayoutEngine.Box b, float[] cr) {
    DayPlan today = f.today;
    boolean showIqama = J.b(f.s, "iqama.enabled", true) && !look.table.optBoolean("hideIqama", false);
    // A non-empty table-level iqamaAs overrides the element style's value. Only the exact value
    // "offset" switches to minute offsets.
    boolean offset = "offset".equals(look.table.optString("iqamaAs", "").length() > 0
        ? look.table.optString("iqamaAs") : b.style.optString("iqamaAs", "time"));
    List<int[]> rows = tableRows(today);
    int n = rows.size();
    if (n == 0) return;
    // The gap is the table rowGap (0.7 by default) times u times 1.4.
    float gap = (float) look.table.optDouble("rowGap", 0.7) * u * 1.4f;
    int lines = 1;
    double best = 1E9;
    for (int tryLines = 1; tryLines <= 3; tryLines++) {
      int tryPerLine = (int) Math.ceil((double) n / tryLines);
      double score = Math.abs(Math.log((cr[2] - cr[0] - (tryPerLine - 1) * gap) / tryPerLine
          / ((cr[3] - cr[1] - (tryLines - 1) * gap) / tryLines) / 0.95));
      if (score < best - 0.05) {
        lines = tryLines;
        best = score;
      }
    }
    int perLine = (int) Math.ceil((double) n / lines);
    float cellW = (cr[2] - cr[0] - (perLine - 1) * gap) / perLine;
    float cellH = (cr[3] - cr[1] - (lines - 1) * gap) / lines;
    boolean h24 = J.b(f.s, "time.table24", false);
    boolean pad = J.b(f.s, "time.tableLeadingZero", true);
    FontSpec nameFont = FontSpec.of(tcfg("cols.name").optJSONObject("font"), look.text);
    FontSpec timeFont = FontSpec.of(tcfg("cols.adhan").optJSONObject("font"), look.numbers);
    FontSpec iqFont = FontSpec.of(tcfg("cols.iqama").optJSONObject("font"), look.numbers);
    float radius = (float) look.table.optDouble("radius", 1.0) * u;
    boolean arches = "arches".equals(look.table.optString("style", look.theme.tableStyle));
    // Arches reserve a cap of up to 40% of the cell width or 24% of its height. The body below
    // holds the name (30%), the time, and the iqama line.
    float archH = arches ? Math.min(0.4f * cellW, 0.24f * cellH) : 0;
    float bodyH = cellH - archH;
    float nameH = bodyH * 0.3f;
    float timeH = bodyH * (showIqama ? 0.4f : 0.62f);
    float iqH = bodyH - nameH - timeH;
    float padX = 0.6f * u;
    float nameFz = 999;
    // Uses the smallest name fit across all rows, so every cell shows its name at the same size.
    for (int[] r : rows) {
      nameFz = Math.min(nameFz, currentFit.fitLine(rowName(r, today), nameFont, cellW - 2 * padX, 0.72f * nameH, 999));
    }
    // Reference time taken from today's first adhan, or from now if that is missing, with every
    // digit zeroed so the size stays stable through the day.
    String refTime = TimeUtil.hm(today.adhan[0] > 0 ? today.adhan[0] : f.now, today.tz, h24, true)
        .replaceAll("[0-9]", "0");
    float timeFz = currentFit.fitLine(refTime, timeFont, cellW - 2 * padX - (arches ? 0.8f * u : 0), timeH * 0.8f, 999);
    if (clockInk > 0) {
      float maxInk = clockInk * 0.8f;
      float inkAt = currentFit.inkHeight("10:48", timeFont, timeFz);
      if (inkAt > maxInk) timeFz *= maxInk / inkAt;
    }
    // The iqama line is fitted with its prefix and held to 62% of the time size.
    float iqFz = Math.min(0.62f * timeFz,
        currentFit.fitLine("\u0627\u0644\u0625\u0642\u0627\u0645\u0629 " + refTime, iqFont, cellW - 2 * padX, iqH * 0.68f, 999));
    nameFz *= (float) tcfg("cols.name").optDouble("scale", 1) * fontScale(b);
    timeFz *= (float) tcfg("cols.adhan").optDouble("scale", 1) * fontScale(b);
    iqFz *= (float) tcfg("cols.iqama").optDouble("scale", 1) * fontScale(b);
    int hdrBg = C.parse(tcfg("header").optString("bg", ""), look.c("hdrBg"));
    int hdrInk = C.parse(tcfg("header").optString("color", ""), look.c("hdrText"));
    int actBg = C.parse(tcfg("active").optString("bg", ""), look.c("actBg"));
    int actInk = C.parse(tcfg("active").optString("color", ""), look.c("actText"));
    for (int ri = 0; ri < n; ri++) {
      int[] r = rows.get(ri);
      JSONObject rcfg = tcfg("rows." + rowKey(r));
      int line = ri / perLine, column = ri % perLine;
      float x1 = cr[2] - column * (cellW + gap);
      float x0 = x1 - cellW;
      float y0 = cr[1] + line * (cellH + gap);
      float y1 = y0 + cellH;
      boolean active = rowActive(r);
      int cellBg = active ? actBg : C.parse(rcfg.optString("bg", ""), look.c("rowBg"));
      int nameInk;
      if (arches) {
        // shoulder is the fraction of the cell height below the arch cap. The inner outline
        // recomputes it for the inset rectangle.
        float shoulder = 1 - archH / cellH;
        gfx.path(Deco.pointedArch(x0, y0, x1, y1, shoulder).close(), cellBg);
        gfx.strokePath(Deco.pointedArch(x0, y0, x1, y1, shoulder).close(), Math.max(1, 0.18f * u),
            active ? actInk : look.c("orn"));
        float in = 0.55f * u;
        gfx.strokePath(Deco.pointedArch(x0 + in, y0 + 1.8f * in, x1 - in, y1 - in,
            1 - (archH - in) / (cellH - in * 2.8f)), Math.max(1, 0.07f * u),
            C.alpha(active ? actInk : look.c("orn"), 0.55f));
        float star = Math.min(0.26f * archH, 0.11f * cellW);
        gfx.path(new GPath().star((x0 + x1) / 2, y0 + 0.62f * archH, star, star * 0.45f, 8, 22.5f),
            active ? actInk : look.c("orn"));
        gfx.line(x0 + 0.22f * cellW, y0 + archH + nameH, x1 - 0.22f * cellW, y0 + archH + nameH,
            Math.max(1, 0.08f * u), C.alpha(active ? actInk : look.c("orn"), 0.6f));
        nameInk = active ? actInk : C.parse(rcfg.optString("color", ""), look.c("rowText"));
        // Shifts the body below the arch, so the name, time and iqama bands start under the cap.
        y0 += archH;
      } else {
        gfx.roundRect(x0, y0, x1, y1, radius, cellBg);
        // Inactive cells whose fill is almost transparent (alpha below 12) get an outline so they
        // still read as cells.
        if (!active && C.a(cellBg) < 12) {
          gfx.strokeRoundRect(x0, y0, x1, y1, radius, Math.max(1, 0.12f * u), C.alpha(look.c("orn"), 0.6f));
        }
        int headBg = active ? C.alpha(0xFF000000, 0.18f) : hdrBg;
        gfx.roundRect(x0, y0, x1, y0 + nameH, radius, headBg);
        // A plain rectangle over the lower part of the head band squares off its bottom corners
        // where it meets the body.
        gfx.rect(x0, y0 + nameH - radius, x1, y0 + nameH, headBg);
        nameInk = active ? actInk : C.parse(rcfg.optString("color", ""), hdrInk);
      }
      int timeInk = active ? actInk : C.parse(rcfg.optString("numColor", ""),
          C.parse(tcfg("cols.adhan").optString("color", ""), look.c("rowNum")));
      int iqInk = active ? actInk : C.parse(rcfg.optString("numColor", ""),
          C.parse(tcfg("cols.iqama").optString("color", ""), look.c("rowText")));
      float rScale = (float) rcfg.optDouble("scale", 1);
      currentFit.drawLine(rowName(r, today), x0 + padX, y0, x1 - padX, y0 + nameH, nameFont, nameFz * rScale, nameInk, nameInk, 0);
      float ty = y0 + nameH;
      if (r[0] == 0) {
        currentFit.drawLine(TimeUtil.hm(today.adhan[r[1]], today.tz, h24, pad), x0 + padX, ty, x1 - padX, ty + timeH,
            timeFont, timeFz * rScale, timeInk, timeInk, 0);
        if (showIqama) {
          String iq = iqamaText(today, r[1], h24, pad, offset);
          if (!"—".equals(iq)) {
            if (offset) {
              // Wraps the offset in Unicode left-to-right embedding and pop directional formatting
              // marks, so "+15" keeps its order inside the surrounding phrase.
              iq = translateFormat("\u0627\u0644\u0625\u0642\u0627\u0645\u0629 %s", "\u202a" + iq + "\u202c");
            } else {
              iq = translateFormat("\u0627\u0644\u0625\u0642\u0627\u0645\u0629 %s", iq);
            }
          }
          currentFit.drawLine(iq, x0 + padX, ty + timeH, x1 - padX, y1, iqFont, iqFz * rScale, C.alpha(iqInk, 0.92f),
              C.alpha(iqInk, 0.92f), 0);
        }
      } else if (r[0] == 3) {
        // Forbidden rows show the start time in the time band at 90% size, and the end time in the
        // iqama band.
        currentFit.drawLine(TimeUtil.hm(today.forbiddenStart, today.tz, h24, pad), x0 + padX, ty, x1 - padX, ty + timeH,
            timeFont, timeFz * rScale * 0.9f, timeInk, timeInk, 0);
        currentFit.drawLine(translateFormat("\u0625\u0644\u0649 %s", TimeUtil.hm(today.forbiddenEnd, today.tz, h24, pad)),
            x0 + padX, ty + timeH, x1 - padX, y1, iqFont, iqFz * rScale, timeInk, timeInk, 0);
      } else {
        currentFit.drawLine(TimeUtil.hm(rowTime(r, today), today.tz, h24, pad), x0 + padX, ty, x1 - padX, ty + timeH,
            timeFont, timeFz * rScale, timeInk, timeInk, 0);
      }
    }
  }

  private void drawTable(LayoutEngine.Box b) {
    float[] cr = box(b);
    // Bar mode draws its own cells and returns before any of the grid setup below.
    if ("bar".equals(b.style.optString("mode", "table"))) { drawTableBar(b, cr); return; }
    DayPlan today = f.today;
    boolean h24 = J.b(f.s, "time.table24", false);
    boolean pad = J.b(f.s, "time.tableLeadingZero", true);
    boolean offset = "offset".equals(look.table.optString("iqamaAs", "").length() > 0
        ? look.table.optString("iqamaAs") : b.style.optString("iqamaAs", "time"));
    // hide is true when the iqama column is drawn: the iqama setting is on and the table does not
    // set hideIqama.
    boolean hide = J.b(f.s, "iqama.enabled", true) && !look.table.optBoolean("hideIqama", false);

    List<int[]> rows = tableRows(today);
    // The group count comes from the table, then the style. A value of 0 or less means automatic.
    int groups = look.table.optInt("groups", b.style.optInt("groups", 0));
    if (groups <= 0) {
      float bw = cr[2] - cr[0], bh = cr[3] - cr[1];
      // Automatic grouping uses two groups when the box is wider than 1.25 times its height (2.2
      // in portrait) and there are at least 6 rows.
      groups = bw > bh * (look.portrait ? 2.2f : 1.25f) && rows.size() >= 6 ? 2 : 1;
    }
    // Fewer than 4 rows are never split.
    if (rows.size() < 4) groups = 1;
    float groupGap = 1.6f * u;
    float groupW = (cr[2] - cr[0] - (groups - 1) * groupGap) / groups;
    int perGroup = (int) Math.ceil((double) rows.size() / groups);
    boolean showTableHeader = look.table.optBoolean("showHeader", true);
    float headerScale = (float) look.table.optDouble("headerScale", 0.78);
    float rowGap = (float) look.table.optDouble("rowGap", 0.7) * u;
    // The header counts as headerScale of a row. For a 400-high area with 4 rows, a header, scale
    // 0.78 and a gap of 7, rowH = (400 − 4×7) / 4.78 ≈ 77.8 and the header is about 60.7.
    float slots = perGroup + (showTableHeader ? headerScale : 0);
    float rowH = (cr[3] - cr[1] - ((showTableHeader ? 1 : 0) + perGroup - 1) * rowGap) / slots;
    float headerH = rowH * headerScale;

    JSONArray cratio = look.table.optJSONArray("colRatio");
    float nR = cratio != null ? (float) cratio.optDouble(0, 1.15) : 1.15f;
    float aR = cratio != null ? (float) cratio.optDouble(1, 1.0) : 1f;
    float iRp = cratio != null ? (float) cratio.optDouble(2, 1.0) : 1f;
    // A hidden iqama column gets no width, so the name and adhan columns share the whole group.
    if (!hide) iRp = 0;
    float total = nR + aR + iRp;

    FontSpec nameFont = FontSpec.of(tcfg("cols.name").optJSONObject("font"), look.text);
    FontSpec timeFont = FontSpec.of(tcfg("cols.adhan").optJSONObject("font"), look.numbers);
    FontSpec iqFont = FontSpec.of(tcfg("cols.iqama").optJSONObject("font"), look.numbers);
    float radius = (float) look.table.optDouble("radius", 1.0) * u;
    String style = look.table.optString("style", look.theme.tableStyle);
    // Arches are only drawn in bar mode. Here that style falls back to cards, which uses the
    // default rounded rows.
    if ("arches".equals(style)) style = "cards";

    // Column widths are proportional to the ratios. With the defaults 1.15, 1 and 1 in a 315-wide
    // group, that gives about 115, 100 and 100.
    float nCw = groupW * nR / total, aCw = groupW * aR / total, iCw = iRp * groupW / total;
    float padX = 0.9f * u;
    // rhythm pass: size from the widest real values and names
    String refTime = TimeUtil.hm(today.adhan[0] > 0 ? today.adhan[0] : f.now,
        today.tz, h24, true);
    boolean renderCombined = "capsules".equals(style);
    float segGap = "pills".equals(style) ? rowH * 0.25f : (renderCombined ? rowH * 0.18f : 0);
    float nameFz = 999;
    // capsules: the row glyph must fit beside the name
    float glyphW = renderCombined ? Math.min(0.5f * rowH, 0.66f * rowH * 1.05f) * 1.4f : 0;
    for (int[] r : rows) {
      String nm = rowName(r, today);
      float gw = renderCombined && (r[0] == 2 || r[0] == 3) ? glyphW : 0;
      nameFz = Math.min(nameFz, currentFit.fitLine(nm, nameFont, nCw - 2 * padX - segGap - gw, rowH * 0.66f, 999));
    }
    float valFz = currentFit.fitLine(refTime.replaceAll("[0-9]", "0"), timeFont, aCw - 2 * padX, rowH * 0.66f, 999);
    float iqFz = currentFit.fitLine(refTime.replaceAll("[0-9]", "0"), iqFont, iCw - 2 * padX - segGap, rowH * 0.66f, 999);
    // forbidden range spans both time columns
    float rangeFz = currentFit.fitLine("00:00 - 00:00", timeFont, aCw + iCw - 2 * padX - segGap, rowH * 0.6f, 999);
    // rhythm pass: the adhan digits stay below the clock digits' ink
    if (clockInk > 0) {
      float maxInk = clockInk * 0.80f;
      float inkAt = currentFit.inkHeight("10:48", timeFont, valFz);
      // When the adhan digits would be taller than 80% of the clock ink, both time sizes shrink,
      // and the iqama size never ends up larger than the adhan size.
      if (inkAt > maxInk) { valFz *= maxInk / inkAt; iqFz = Math.min(iqFz, valFz); }
    }
    // user per-column scale × per-element scale
    valFz *= (float) tcfg("cols.adhan").optDouble("scale", 1) * fontScale(b);
    iqFz *= (float) tcfg("cols.iqama").optDouble("scale", 1) * fontScale(b);
    nameFz *= (float) tcfg("cols.name").optDouble("scale", 1) * fontScale(b);
    rangeFz = Math.min(rangeFz, valFz);

    int hdrBg = C.parse(tcfg("header").optString("bg", ""), look.c("hdrBg"));
    int hdrInk = C.parse(tcfg("header").optString("color", ""), look.c("hdrText"));
    int actBg = C.parse(tcfg("active").optString("bg", ""), look.c("actBg"));
    int actInk = C.parse(tcfg("active").optString("color", ""), look.c("actText"));

    // In offset mode the third header uses its offset wording.
    String[] heads = { translate("الصلاة"), translate("الأذان"), translate(offset ? "الإقامة بعد" : "الإقامة") };
    // headers sized to the narrower of the name / adhan columns
    float headerFz = 999;
    for (String hh : heads)
      headerFz = Math.min(headerFz, currentFit.fitLine(hh, look.text, Math.min(nCw, aCw) - 2 * padX, headerH * 0.64f, 999));
    // headers no larger than 0.9 × the row names
    headerFz = Math.min(headerFz, 0.9f * nameFz);

    for (int gi = 0; gi < groups; gi++) {
      // Groups run from the right edge leftwards. Each group repeats the header.
      float gx = cr[2] - gi * (groupW + groupGap);
      float gx0 = gx - groupW;
      float y = cr[1];

      if (showTableHeader) {
        // ---- header band
        if ("grid".equals(style) || "bands".equals(style)) gfx.rect(gx0, y, gx, y + headerH, hdrBg);
        else if ("pills".equals(style)) gfx.roundRect(gx0, y, gx, y + headerH, headerH / 2, hdrBg);
        else if (renderCombined) {
          GPath cap = new GPath().roundRect(gx0, y, gx, y + headerH, headerH * 0.36f);
          Deco.fillVertical(gfx, cap, y, y + headerH, C.mix(hdrBg, 0xFFFFFFFF, 0.28f), C.mix(hdrBg, 0xFF000000, 0.06f));
          gfx.strokePath(cap, Math.max(1, 0.12f * u), C.alpha(look.c("orn2"), 0.9f));
        }
        else if ("plain".equals(style)) {
          if (C.a(hdrBg) > 8) gfx.roundRect(gx0, y, gx, y + headerH, radius, hdrBg);
          gfx.line(gx0 + groupW * 0.04f, y + headerH + rowGap / 2, gx - groupW * 0.04f, y + headerH + rowGap / 2,
              Math.max(1, 0.18f * u), C.alpha(look.c("orn"), 0.85f));
        }
        else gfx.roundRect(gx0, y, gx, y + headerH, radius, hdrBg);
        float ax1 = gx - nCw, ax0 = ax1 - aCw, ix0 = ax0 - iCw;
        if (renderCombined) {
          iconCell(heads[0], "dome", ax1, gx, y, y + headerH, look.text, headerFz, hdrInk);
          iconCell(heads[1], "clock", ax0, ax1, y, y + headerH, look.text, headerFz, hdrInk);
          if (hide) iconCell(heads[2], "hourglass", ix0, ax0, y, y + headerH, look.text, headerFz, hdrInk);
        } else {
          currentFit.drawLine(heads[0], ax1, y, gx, y + headerH, look.text, headerFz, hdrInk, hdrInk, 0);
          currentFit.drawLine(heads[1], ax0, y, ax1, y + headerH, look.text, headerFz, hdrInk, hdrInk, 0);
          if (hide) currentFit.drawLine(heads[2], ix0, y, ax0, y + headerH, look.text, headerFz, hdrInk, hdrInk, 0);
        }
        // The first row starts one rowGap below the header.
        y += headerH + rowGap;
      }

      // Each group takes perGroup consecutive rows. The last group may hold fewer.
      for (int ri = gi * perGroup; ri < Math.min(rows.size(), (gi + 1) * perGroup); ri++) {
        int[] r = rows.get(ri);
        JSONObject rcfg = tcfg("rows." + rowKey(r));
        boolean active = rowActive(r);
        // Alternating fills use the global row index, so the striping continues across groups
        // rather than restarting.
        int rowBg = active ? actBg : C.parse(rcfg.optString("bg", ""),
            ri % 2 == 0 ? look.c("rowBg") : look.c("rowAlt"));
        int nameInk = active ? actInk : C.parse(rcfg.optString("color", ""),
            C.parse(tcfg("cols.name").optString("color", ""), look.c("rowText")));
        int timeInk = active ? actInk : C.parse(rcfg.optString("numColor", ""),
            C.parse(tcfg("cols.adhan").optString("color", ""), look.c("rowNum")));
        int iqInk = active ? actInk : C.parse(rcfg.optString("numColor", ""),
            C.parse(tcfg("cols.iqama").optString("color", ""), look.c("rowNum")));
        // Rows that are not prayers draw their name with C.alpha factor 0.92 unless the row is
        // active.
        if (r[0] != 0) nameInk = C.alpha(nameInk, active ? 1 : 0.92f);
        float rScale = (float) rcfg.optDouble("scale", 1); // user per-row scale

        if ("grid".equals(style)) {
          gfx.rect(gx0, y, gx, y + rowH, rowBg);
          gfx.line(gx0, y + rowH + rowGap / 2, gx, y + rowH + rowGap / 2, Math.max(1, 0.12f * u), C.alpha(look.c("orn"), 0.45f));
        } else if ("bands".equals(style)) {
          gfx.rect(gx0, y, gx, y + rowH, rowBg);
          if (active) gfx.rect(gx - 0.6f * u, y, gx, y + rowH, look.c("orn2"));
        } else if ("pills".equals(style)) {
          gfx.roundRect(gx0, y, gx, y + rowH, rowH / 2, rowBg);
        } else if (renderCombined) {
          GPath cap = new GPath().roundRect(gx0, y, gx, y + rowH, rowH * 0.42f);
          if (active) Deco.fillVertical(gfx, cap, y, y + rowH, C.mix(actBg, 0xFFFFFFFF, 0.22f), C.mix(actBg, 0xFF000000, 0.08f));
          else gfx.path(cap, rowBg);
          gfx.strokePath(cap, (active ? 0.26f : 0.13f) * u, C.alpha(active ? look.c("orn2") : look.c("orn"), active ? 1 : 0.85f));
        } else if ("plain".equals(style)) {
          if (active || C.a(rowBg) > 8) gfx.roundRect(gx0, y, gx, y + rowH, radius, rowBg);
          // A separator is drawn under every inactive row except the last in its group.
          if (ri != Math.min(rows.size(), (gi + 1) * perGroup) - 1 && !active)
            gfx.line(gx0 + groupW * 0.06f, y + rowH + rowGap / 2, gx - groupW * 0.06f, y + rowH + rowGap / 2,
                Math.max(1, 0.08f * u), C.alpha(look.c("orn"), 0.4f));
        } else gfx.roundRect(gx0, y, gx, y + rowH, radius, rowBg);

        // column boundaries: name ax1..rx1, adhan ax0..ax1, iqama ix0..ax0
        float ax1 = gx - nCw, ax0 = ax1 - aCw, ix0 = ax0 - iCw;
        float rx1 = gx;
        // Pills and capsules pull the name and iqama content in from their rounded ends.
        if ("pills".equals(style)) { rx1 = gx - 0.25f * rowH; ix0 += 0.25f * rowH; }
        if (renderCombined) { rx1 = gx - segGap; ix0 += segGap; }
        // capsule rows mark the last third (moon) and the forbidden time (sun)
        String icon = null;
        if (renderCombined) icon = r[0] == 2 ? "moon" : (r[0] == 3 ? "sun" : null);
        if (icon != null) {
          iconCell(rowName(r, today), icon, ax1 + padX, rx1 - padX, y, y + rowH,
              nameFont, nameFz * rScale, nameInk);
        } else {
          currentFit.drawLine(rowName(r, today), ax1 + padX, y, rx1 - padX, y + rowH,
              nameFont, nameFz * rScale, nameInk, nameInk, align(b, 0) == 1 ? 1 : 0);
        }
        if (r[0] == 0) {
          currentFit.drawLine(TimeUtil.hm(today.adhan[r[1]], today.tz, h24, pad),
              ax0 + padX, y, ax1 - padX, y + rowH, timeFont, valFz * rScale, timeInk, timeInk, 0);
          if (hide) {
            String t = iqamaText(today, r[1], h24, pad, offset);
            // Capsule offsets are drawn in a framed pill up to 2.1 times as wide as it is tall.
            // Other styles draw the offset in a small circle.
            if (offset && !"—".equals(t) && renderCombined) {
              // framed pill for the "+N" offset
              float ph = rowH * 0.66f, pw = Math.min((ax0 - ix0) * 0.78f, ph * 2.1f);
              float pcx = (ix0 + ax0) / 2, pcy = y + rowH / 2;
              gfx.roundRect(pcx - pw / 2, pcy - ph / 2, pcx + pw / 2, pcy + ph / 2, ph / 2, C.alpha(active ? look.c("bg2") : iqInk, active ? 0.25f : 0.14f));
              gfx.strokeRoundRect(pcx - pw / 2, pcy - ph / 2, pcx + pw / 2, pcy + ph / 2, ph / 2, 0.14f * u, C.alpha(active ? iqInk : look.c("orn"), 0.9f));
              float ihfz = currentFit.fitLine(t, iqFont, pw * 0.78f, ph * 0.78f, 999);
              currentFit.drawLine(t, pcx - pw / 2, pcy - ph / 2, pcx + pw / 2, pcy + ph / 2, iqFont, ihfz * rScale, iqInk, iqInk, 0);
            } else if (offset && !"—".equals(t)) {
              float cr2 = Math.min(0.36f * iCw, 0.4f * rowH), cx = (ix0 + ax0) / 2, cy = y + rowH / 2;
              gfx.circle(cx, cy, cr2, C.alpha(iqInk, 0.16f));
              gfx.strokeCircle(cx, cy, cr2, 0.12f * u, C.alpha(iqInk, 0.7f));
              float ihfz = currentFit.fitLine(t, iqFont, cr2 * 1.5f, cr2 * 1.05f, 999);
              currentFit.drawLine(t, cx - cr2, cy - cr2, cx + cr2, cy + cr2, iqFont, ihfz * rScale, iqInk, iqInk, 0);
            } else {
              currentFit.drawLine(t, ix0 + padX, y, ax0 - padX, y + rowH,
                  iqFont, iqFz * rScale, iqInk, iqInk, 0);
            }
          }
        } else {
          // Rows that are not prayers span the adhan and iqama columns. A forbidden row shows its
          // start and end as a range at the range size.
          String value = r[0] == 3
              ? TimeUtil.hm(today.forbiddenStart, today.tz, h24, pad) + " - "
                  + TimeUtil.hm(today.forbiddenEnd, today.tz, h24, pad)
              : TimeUtil.hm(rowTime(r, today), today.tz, h24, pad);
          float vfz = r[0] == 3 ? rangeFz : valFz;
          currentFit.drawLine(value, ix0 + padX, y, ax1 - padX, y + rowH,
              timeFont, vfz * rScale, timeInk, timeInk, 0);
        }
        y += rowH + rowGap;
      }
    }
  }

  /** Draws `name` and an icon after it as one centered unit, shrinking the
   *  name when both don't fit. */
  private void iconCell(String name, String key, float x0, float x1, float y0, float y1,
      FontSpec base, float maxFz, int color) {
    // The icon is at most half the height and 1.05 times the size. When the name, gap and icon
    // exceed the width, the name shrinks, but to no less than 30%. For a 200-wide cell with maxFz
    // 30 and mH 20, gap 7 and name width 190, the name is scaled by (200 − 27) / 190 ≈ 0.91.
    float mH = Math.min((y1 - y0) * 0.5f, 1.05f * maxFz);
    float gap = mH * 0.35f;
    float nw = currentFit.width(name, base, maxFz);
    if (nw + gap + mH > x1 - x0) {
      maxFz *= Math.max(0.3f, (x1 - x0 - gap - mH) / Math.max(1, nw));
      nw = currentFit.width(name, base, maxFz);
    }
    float total = nw + gap + mH, x = (x0 + x1) / 2 - total / 2, cy = (y0 + y1) / 2;
    // The text rectangle is one unit wider on each side than the measured name.
    currentFit.drawLine(name, x - 1, y0, x + total - mH - gap + 1, y1, base, maxFz, color, color, 0);
    Icons.draw(gfx, key, x + total - mH / 2, cy, mH, color);
  }

  private boolean rowActive(int[] r) {
    int a = f.ph.activeRow;
    // Prayer rows are active when their index equals activeRow. Eid rows are active for 6 and
    // imsak rows for 7. Every other kind is never active.
    return r[0] == 0 ? r[1] == a : r[0] == 7 ? a == 6 : r[0] == 4 ? a == 7 : false;
  }
  private long rowTime(int[] r, DayPlan a) {
    // Prayer and forbidden rows never call this, since their times come from adhan or the
    // forbidden window. The default of 0 covers them.
    switch (r[0]) {
      case 1: return a.adhan[1];
      case 2: return a.lastThird;
      case 4: return a.imsak;
      case 5: return a.tarawih;
      case 6: return a.qiyam;
      case 7: return a.eid;
      default: return 0;
    }
  }
  private String rowKey(int[] r) {
    // These keys select the per-row table settings under rows.<key>. Prayer rows use the
    // PRAYER_KEYS entry for their index.
    return r[0] == 4 ? "imsak" : r[0] == 5 ? "tarawih" : r[0] == 6 ? "qiyam" : r[0] == 7 ? "eid"
        : r[0] == 1 ? "sunrise" : r[0] == 2 ? "lastThird" : r[0] == 3 ? "forbidden" : Defaults.PRAYER_KEYS[r[1]];
  }
  private String rowName(int[] r, DayPlan a) {
    return r[0] == 4 ? translate("الإمساك") : r[0] == 5 ? translate("التراويح") : r[0] == 6 ? translate("القيام")
        : r[0] == 7 ? translate("صلاة العيد") : r[0] == 1 ? translate("الشروق") : r[0] == 2 ? translate("الثلث الأخير")
        : r[0] == 3 ? translate("وقت النهي") : translate(a.name(r[1]));
  }

  /** Removes the parts (split on — ، ,) of a displayed reference that name
   *  al-Albani, keeping the rest joined by " — ". */
  private static final Pattern OMITTED_NAME = Pattern.compile("\u0627\u0644[\u0627\u0623]\u0644\u0628\u0627\u0646\u064A");

  public static String withoutAlbani(String s) {
    // A null becomes an empty string, which the loop below turns into "". A string with no match
    // is returned unchanged.
    if (s == null) s = "";
    else if (!OMITTED_NAME.matcher(s).find()) return s;
    StringBuilder b = new StringBuilder();
    // Splits on em dashes, Arabic commas and commas, with any surrounding space, then drops empty
    // parts and parts that match. The rest are rejoined with " — ". A reference of three parts
    // where only the middle one matches comes back as the outer two joined by a dash, and one
    // where all parts match comes back empty.
    for (String p : s.split("\\s*[\u2014\u060C,]\\s*")) {
      if (p.trim().isEmpty() || OMITTED_NAME.matcher(p).find()) continue;
      if (b.length() > 0) b.append(" \u2014 ");
      b.append(p.trim());
    }
    return b.toString();
  }

  /** Attribution shown below a content item: ref + grade, and the note unless it is shown separately. */
  private String itemRef(JSONObject it, boolean wantsNote) {
    String ref = withoutAlbani(it.optString("ref", ""));
    String grade = withoutAlbani(it.optString("grade", ""));
    // The grade is appended only when the reference does not already contain it. With an empty
    // reference, the grade stands alone.
    String s = (grade.length() > 0 && !ref.contains(grade)) ? (ref.length() > 0 ? ref + " — " + grade : grade) : ref;
    String note = withoutAlbani(it.optString("note", ""));
    // The note is appended when it is not drawn separately, except for the ramadan_fatawa
    // category. A reference "R", grade "G" and note "N" give "R — G — N".
    if (!wantsNote && note.length() > 0 && !"ramadan_fatawa".equals(it.optString("cat")))
      s = s.length() > 0 ? s + " — " + note : note;
    return s;
  }

  /** Ornate title band: the title centred between rules ending in a star and a diamond. */
  private void ornateTitle(String title, float cx0, float cy0, float cx1, float cy1, FontSpec base, int ink) {
    float w = cx1 - cx0, h = cy1 - cy0, cxm = (cx0 + cx1) / 2, cym = (cy0 + cy1) / 2;
    // The title is held to 62% of the band width. The rule, star and diamond on each side are
    // drawn only when more than 4u remains there.
    float fz = currentFit.fitLine(title, base, w * 0.62f, h * 0.78f, 999);
    float tw = Math.min(w * 0.62f, currentFit.width(title, base, fz));
    currentFit.drawLine(title, cxm - tw / 2 - u, cy0, cxm + tw / 2 + u, cy1, base, fz, ink, ink, 0);
    int orn = look.c("orn2");
    float gap = 1.6f * u, len = Math.min(0.22f * h, 1.2f * u);
    float leftStart = cxm - tw / 2 - gap, rightEnd = cxm + tw / 2 + gap;
    float rightLen = cx1 - rightEnd;
    if (rightLen > 4 * u) {
      gfx.line(rightEnd + 2 * len, cym, cx1 - 2 * len, cym, Math.max(1, 0.14f * u), C.alpha(orn, 0.9f));
      gfx.path(new GPath().star(rightEnd + len, cym, len, len * 0.45f, 8, 22.5f), orn);
      gfx.path(new GPath().polygon(new float[] { cx1 - len * 1.6f, cym, cx1 - len * 0.8f, cym - len * 0.6f, cx1, cym, cx1 - len * 0.8f, cym + len * 0.6f }), orn);
    }
    float leftLen = leftStart - cx0;
    if (leftLen > 4 * u) {
      gfx.line(cx0 + 2 * len, cym, leftStart - 2 * len, cym, Math.max(1, 0.14f * u), C.alpha(orn, 0.9f));
      gfx.path(new GPath().star(leftStart - len, cym, len, len * 0.45f, 8, 22.5f), orn);
      gfx.path(new GPath().polygon(new float[] { cx0 + len * 1.6f, cym, cx0 + len * 0.8f, cym - len * 0.6f, cx0, cym, cx0 + len * 0.8f, cym + len * 0.6f }), orn);
    }
  }

  /** Draws one content item (text paged by the slide, an optional
   *  ayah-meaning note below a divider, and the attribution line) into a rect
   *  and returns its page count. With `measureOnly` nothing is drawn and the
   *  text pages times the note pages are returned. */
  private int drawItemBody(JSONObject it, ContentScheduler.Slide slide, float bx0, float by0, float bx1, float by1, FontSpec base,
      int panelText, int hdrText, int panelLabel, LayoutEngine.Box b, boolean measureOnly, float sizeFactor) {
    float cw = bx1 - bx0, ch = by1 - by0;
    String type = it.optString("type", "dhikr");
    String note = it.optString("note", "");
    boolean withNote = "ayah_meaning".equals(it.optString("cat")) && note.length() > 0;
    String ref = itemRef(it, withNote);
    float refFz = 0;
    // The attribution line takes the bottom band, up to 14% of the height or 4.6u. Without
    // attribution the text uses the full height.
    if (ref.length() > 0) refFz = Math.min(ch * 0.14f, 4.6f * u);
    float mainY1 = by1 - refFz;

    String txt = it.optString("text", "");
    FontSpec textFont = "quran".equals(type) ? look.quran : base;
    String shown = "quran".equals(type) ? "\uFD3F" + txt + "\uFD3E" : txt; // ornate ayah brackets
    // The preferred size is 3u (3.4u for Quran text) times fontScale, at least 2.6u, times
    // sizeFactor. With u = 10 and a factor of 1.15, Quran text asks for 39.1.
    float size = Math.max(u * 2.6f, ("quran".equals(type) ? 3.4f : 3f) * u * fontScale(b)) * sizeFactor;
    if (slide != null && ("adhan".equals(slide.kind) || "dua".equals(slide.kind))) size = Math.max(size, Math.min(5.5f * u, 0.2f * ch));
    // Fill themes allow up to 46% of the height or 13u. Others allow 32% or 9u. The element's
    // fontScale applies to the limit too.
    float maxSize = look.theme.fill ? Math.min(0.46f * ch, 13f * u) : Math.min(0.32f * ch, 9f * u);
    maxSize *= fontScale(b);
    float lineFit = "quran".equals(type) ? 1.0f : 1.12f;

    float trW = cw - 1 * u, noteY = 0;
    float textY1 = mainY1;
    TextFit.Para noteP = null;
    if (withNote) {
      // Ayah-meaning items split the area at 58%: the text above, and the meaning note below a
      // divider.
      noteY = by0 + (mainY1 - by0) * 0.58f;
      noteP = currentFit.fitPara("المعنى: " + note, look.textRegular, trW, mainY1 - noteY - 0.6f * u, maxSize * 0.62f, Math.min(size * 0.85f, maxSize), 1.1f);
      textY1 = noteY - 0.4f * u;
    }
    TextFit.Para para = currentFit.fitPara(shown, textFont, trW, textY1 - by0, maxSize, Math.min(size, maxSize), lineFit);
    // The measuring count multiplies the text pages by the note pages. A card candidate qualifies
    // only when both fit on one page.
    int pages = para.pages.size() * (noteP != null ? noteP.pages.size() : 1);

    if (measureOnly) return pages;
    float tx0 = bx0 + 0.5f * u, tx1 = bx1 - 0.5f * u;
    if (noteP != null) {
      gfx.line(bx0 + cw * 0.2f, noteY, bx1 - cw * 0.2f, noteY, Math.max(1, 0.1f * u), C.alpha(hdrText, 0.4f));
      currentFit.drawPara(noteP, 0, tx0, noteY + 0.6f * u, tx1, mainY1, look.textRegular, panelLabel, panelLabel, 0, 1.1f);
    }
    // The page index is clamped to the last page, so a slide page beyond what the text now needs
    // shows the last page instead of nothing.
    int pg = slide == null ? 0 : Math.min(slide.page, para.pages.size() - 1);
    int col = slide != null && "adhan".equals(slide.kind) ? hdrText : panelText;
    int inkBase = "quran".equals(type) ? col : mark(col); // Quran text keeps one ink for its marks
    currentFit.drawPara(para, pg, tx0, by0, tx1, textY1, textFont, col, inkBase, 0, lineFit);
    if (refFz > 0) {
      float rf = currentFit.fitLine(ref, look.textRegular, cw, refFz * 0.72f, 999);
      currentFit.drawLine(ref, bx0, mainY1, bx1, by1, look.textRegular, rf, panelLabel, panelLabel, 0);
    }
    // Returns the text pages only. The caller reports this count to the scheduler, which sets
    // later slide.page values.
    return para.pages.size();
  }

  private void drawContent(LayoutEngine.Box b) {
    // While the prayer or khutbah overlay covers the board, the content box shows only its frame,
    // and no pages are reported.
    if (f.ph.phase == Phase.PRAYER || f.ph.phase == Phase.KHUTBAH) {
      // prayer overlay is up: frame only
      box(b);
      return;
    }
    ContentScheduler.Slide slide = f.slide;
    // Cards are used only for item slides with a scheduler present and outside static mode.
    // Everything else uses the single layout.
    if ("cards".equals(b.style.optString("cmode", "single")) && slide != null && "item".equals(slide.kind)
        && f.scheduler != null && !f.staticMode) {
      drawContentCards(b, slide);
      return;
    }
    float[] cr = box(b);
    // A slide without an item leaves the frame empty.
    if (slide == null || slide.item == null) return;
    float cw = cr[2] - cr[0], ch = cr[3] - cr[1];
    int panelText = col(b, "color", "panelText");
    int accent = col(b, "color2", "accent");
    int muted = col(b, "color3", "muted");
    FontSpec base = font(b, "font", look.content);
    JSONObject item = slide.item;
    boolean silent = "silent".equals(slide.kind);
    String labelStyle = b.style.optString("label", "line");
    float labelH = Math.min(0.16f * ch, 6 * u);
    String label = slide.label == null ? "" : Tr.label(english, slide.label);
    if ("item".equals(slide.kind) && item.optString("title").length() > 0) {
      label = label + " — " + item.optString("title");
    }
    // The page number is shown 1-based and only when there are several pages, so page 0 of 3 reads
    // "1/3". It is joined to a repeat count with a bullet.
    String pageNo = slide.pages > 1 ? (slide.page + 1) + "/" + slide.pages : "";
    String repeat = item.optString("repeat", "");
    String counter = (repeat.length() > 0 ? repeat : "")
        + (pageNo.length() > 0 ? (repeat.length() > 0 ? "  \u2022  " : "") + pageNo : "");
    float ty0 = cr[1];
    float tx0 = cr[0];
    float tx1 = cr[2];
    boolean showLabel = label.length() > 0 && !silent && !"none".equals(labelStyle);
    // A side label needs a box more than 1.2 times as wide as it is tall. The panel sits at the
    // box end, and each word of the label gets its own line.
    if (showLabel && "side".equals(labelStyle) && cw > 1.2f * ch) {
      // label as a vertical word stack in a side panel at the start
      float sideW = Math.min(0.16f * cw, 0.6f * ch);
      int sideBg = look.c("hdrBg");
      int sideInk = look.c("hdrText");
      gfx.roundRect(cr[2] - sideW, cr[1], cr[2], cr[3], 1.2f * u, sideBg);
      gfx.strokeRoundRect(cr[2] - sideW + 0.5f * u, cr[1] + 0.5f * u, cr[2] - 0.5f * u, cr[3] - 0.5f * u,
          0.8f * u, 0.12f * u, C.alpha(look.c("orn2"), 0.8f));
      String sideLabel = slide.label == null ? "" : Tr.label(english, slide.label);
      List<String> words = new ArrayList<>();
      for (String word : sideLabel.split(" ")) {
        if (word.trim().length() > 0) words.add(word.trim());
      }
      // A label with no words after splitting is kept whole as one entry.
      if (words.isEmpty()) words.add(sideLabel);
      // Word rows share the height less 2u, each capped at 30%. All words use the smallest fit, so
      // the stack has one size.
      float wordH = Math.min((ch - 2 * u) / words.size(), 0.3f * ch);
      float wordFz = 999;
      for (String word : words) {
        wordFz = Math.min(wordFz, currentFit.fitLine(word, base, sideW - 2 * u, wordH * 0.72f, 999));
      }
      float wy = (cr[1] + cr[3]) / 2 - words.size() * wordH / 2;
      for (int i = 0; i < words.size(); i++) {
        currentFit.drawLine(words.get(i), cr[2] - sideW + u, wy + i * wordH, cr[2] - u, wy + (i + 1) * wordH,
            base, wordFz, sideInk, sideInk, 0);
      }
      tx1 = cr[2] - sideW - 1.2f * u;
      String title = item.optString("title", "");
      if (counter.length() > 0 || title.length() > 0) {
        float rowH = Math.min(0.11f * ch, 4.2f * u);
        if (title.length() > 0) {
          float fz = currentFit.fitLine(title, base, 0.7f * (tx1 - tx0), rowH * 0.8f, 999);
          currentFit.drawLine(title, tx0 + (tx1 - tx0) * 0.3f, cr[1], tx1, cr[1] + rowH, base, fz, accent, accent, 1);
        }
        if (counter.length() > 0) {
          float fz = currentFit.fitLine(counter, look.textRegular, 0.28f * (tx1 - tx0), rowH * 0.7f, 999);
          currentFit.drawLine(Ar.latinDigits(counter), tx0, cr[1], tx0 + (tx1 - tx0) * 0.28f, cr[1] + rowH,
              look.textRegular, fz, muted, muted, -1);
        }
        // The text starts below the title and counter row.
        ty0 = cr[1] + rowH + 0.5f * u;
      }
    } else if (showLabel && "ornate".equals(labelStyle)) {
      ornateTitle(label, cr[0], cr[1], cr[2], cr[1] + labelH, base, accent);
      if (counter.length() > 0) {
        float fz = currentFit.fitLine(counter, look.textRegular, cw * 0.14f, labelH * 0.5f, 999);
        currentFit.drawLine(Ar.latinDigits(counter), cr[0], cr[1] + labelH, cr[0] + 0.14f * cw, cr[1] + 1.5f * labelH,
            look.textRegular, fz, muted, muted, -1);
      }
      ty0 = cr[1] + labelH + 0.8f * u;
    } else if (showLabel) {
      float fz = currentFit.fitLine(label, base, cw * 0.7f, labelH * 0.8f, 999);
      currentFit.drawLine(label, cr[0] + 0.3f * cw, cr[1], cr[2], cr[1] + labelH, base, fz, accent, accent, 1);
      if (counter.length() > 0) {
        float cfz = Math.min(fz * 0.85f, currentFit.fitLine(counter, look.textRegular, cw * 0.28f, labelH * 0.7f, 999));
        currentFit.drawLine(Ar.latinDigits(counter), cr[0], cr[1], cr[0] + 0.28f * cw, cr[1] + labelH, look.textRegular,
            cfz, muted, muted, -1);
      }
      gfx.line(cr[0], cr[1] + labelH + 0.2f * u, cr[2], cr[1] + labelH + 0.2f * u, Math.max(1, 0.1f * u),
          C.alpha(accent, 0.5f));
      ty0 = cr[1] + labelH + 0.8f * u;
    }
    if ("ad".equals(slide.kind)) {
      drawAd(item, tx0, ty0, tx1, cr[3], base, panelText, accent);
    } else if (silent) {
      String text = translate("\u0635\u0627\u0645\u062a");
      float fz = currentFit.fitLine(text, base, cw * 0.8f, ch * 0.5f, 999);
      Deco.phoneIcon(gfx, (cr[0] + cr[2]) / 2, cr[1] + 0.22f * ch, ch * 0.22f, panelText, look.c("orn2"));
      currentFit.drawLine(text, cr[0], cr[1] + 0.38f * ch, cr[2], cr[3], base, fz, accent, accent, 0);
    } else {
      // Ads and silent slides report no pages here, though drawAd reports its own text pages.
      int pages = drawItemBody(item, slide, tx0, ty0, tx1, cr[3], base, panelText, accent, muted, b, false, 1.0f);
      if (f.scheduler != null) f.scheduler.reportPages(slide, pages);
    }
  }

  /** Content cards: the box holds up to 4 cards — the current slide's item,
   *  then upcoming items from the scheduler that fit on one page. The first
   *  card reports its page count back. */
  private void drawContentCards(LayoutEngine.Box b, ContentScheduler.Slide slide) {
    float bx0 = b.l, by0 = b.t, bx1 = b.r, by1 = b.b;
    float w = bx1 - bx0, h = by1 - by0;
    // Without a cards setting, the count follows the shape: wider than 2.6:1 gives 3, wider than
    // 1.4:1 gives 2, otherwise 1. It is clamped to 1..4.
    int n = Math.max(1, Math.min(4, b.style.optInt("cards", w > h * 2.6f ? 3 : (w > h * 1.4f ? 2 : 1))));
    float gap = 1.4f * u, cw = (w - (n - 1) * gap) / n;
    int panelText = col(b, "color", "panelText"), hdrText = col(b, "color2", "accent"), panelLabel = col(b, "color3", "muted");
    FontSpec base = font(b, "font", look.content);
    List<JSONObject> items = new ArrayList<>();
    items.add(slide.item);
    if (n > 1) {
      // Looks at up to 8 upcoming items and measures each in a first-slot-sized card at the 1.15
      // factor. Only items that fit on one page are added, until the count is reached.
      for (JSONObject it : f.scheduler.peek(8)) {
        if (items.size() >= n) break;
        float[] p = cardPadding(bx1 - cw, by0, bx1, by1);
        float labH = cardLabelH(p);
        if (drawItemBody(it, null, p[0], p[1] + labH, p[2], p[3], base, panelText, hdrText, panelLabel, b, true, 1.15f) == 1) items.add(it);
      }
    }
    n = items.size();
    // The count is recomputed from the items found, so with fewer candidates the cards widen to
    // fill the box.
    float slotW = (w - (n - 1) * gap) / n;
    for (int i = 0; i < n; i++) {
      float sx1 = bx1 - i * (slotW + gap), sx0 = sx1 - slotW;
      String frame = b.style.optString("cardFrame", "card");
      int bgc = b.style.has("bg") ? applyOpacity(b, C.parse(b.style.optString("bg"), 0)) : 0;
      float[] cr = Deco.frame(gfx, frame, sx0, by0, sx1, by1, u, look, bgc, look.c("orn"), 0.18f * u, 1.6f * u);
      float[] pr = Deco.inset(cr[0], cr[1], cr[2], cr[3], 0.4f * u);
      JSONObject it = items.get(i);
      // The first card is labelled with the slide's label. Later cards use their category name
      // from the library, or no pill when the category is unknown.
      String pill = Tr.label(english, i == 0 ? (slide.label == null ? "" : slide.label)
          : (ContentLibrary.CATEGORIES.containsKey(it.optString("cat")) ? ContentLibrary.CATEGORIES.get(it.optString("cat")) : ""));
      float labH = cardLabelH(pr);
      if (pill.length() > 0) {
        float pw = Math.min(pr[2] - pr[0], currentFit.width(pill, base, labH * 0.6f) + 4 * u);
        float pcx = (pr[0] + pr[2]) / 2;
        GPath arch = Deco.pointedArch(pcx - pw / 2, pr[1], pcx + pw / 2, pr[1] + labH, 0.35f);
        arch.close();
        gfx.path(arch, look.c("hdrBg"));
        gfx.strokePath(arch, 0.12f * u, look.c("orn2"));
        float lf = currentFit.fitLine(pill, base, pw - 3 * u, labH * 0.5f, 999);
        currentFit.drawLine(pill, pcx - pw / 2, pr[1] + labH * 0.3f, pcx + pw / 2, pr[1] + labH, base, lf, look.c("hdrText"), look.c("hdrText"), 0);
      }
      // Only the first card follows the slide's page and reports its pages. Later cards always
      // show page 0 at the 1.15 factor they were measured with.
      int total = drawItemBody(it, i == 0 ? slide : null, pr[0], pr[1] + labH + 0.4f * u, pr[2], pr[3], base, panelText, hdrText, panelLabel, b, false, i == 0 ? 1.0f : 1.15f);
      if (i == 0 && f.scheduler != null) f.scheduler.reportPages(slide, total);
    }
  }

  private float[] cardPadding(float x0, float y0, float x1, float y1) {
    return Deco.inset(x0, y0, x1, y1, 2 * u);
  }
  private float cardLabelH(float[] p) { return Math.min((p[3] - p[1]) * 0.16f, 6.5f * u); }

  /** Non-empty ticker lines, trimmed. */
  private List<String> tickerMessages() {
    List<String> ms = new ArrayList<>();
    // Splits on newlines and keeps the trimmed lines that are not empty. An empty setting yields
    // an empty list.
    for (String m : J.str(f.s, "ticker.text", "").split("\n")) if (m.trim().length() > 0) ms.add(m.trim());
    return ms;
  }

  private void drawTicker(LayoutEngine.Box b) {
    float[] tk = box(b);
    List<String> msgs = tickerMessages();
    if (msgs.isEmpty()) return; // filtered out by autoHidden; defensive
    FontSpec base = font(b, "font", look.text);
    int ink = col(b, "color", "tickText");
    // optional leading icon inside the ticker box
    String icon = b.style.optString("icon", "");
    if (icon.length() > 0) {
      // The icon sits at the box end. The text area then gives up 1.5 times the icon size.
      float gs = (tk[3] - tk[1]) * 0.6f;
      Icons.draw(gfx, icon, tk[2] - gs * 0.6f, (tk[1] + tk[3]) / 2, gs, look.c("orn2"));
      tk = new float[] { tk[0], tk[1], tk[2] - gs * 1.5f, tk[3] };
    }
    // The size is fitted to a fixed reference word rather than to the messages, so every message
    // shares one height. It is capped at 62% of the strip height and then scaled by fontScale.
    float maxfz = currentFit.fitLine("أبجد", base, tk[2] - tk[0], (tk[3] - tk[1]) * 0.72f, 999);
    maxfz = Math.min(maxfz, (tk[3] - tk[1]) * 0.62f) * fontScale(b);

    String mode = J.str(f.s, "ticker.mode", "rotate");
    boolean doStatic = f.staticMode;
    // Static frames always take the rotate path, so a still slide never scrolls.
    if ("scroll".equals(doStatic ? "rotate" : mode)) {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < msgs.size(); i++) line.append(i > 0 ? "   •   " : "").append(msgs.get(i));
      // A trailing separator makes the end of one copy run smoothly into the next copy.
      String full = line.toString() + "   •   ";
      float tw = currentFit.width(full, base, maxfz);
      float speed = (float) Math.max(2, Math.min(30, J.d(f.s, "ticker.speed", 8))) * u;
      // The speed is clamped to 2..30 u per second. The period is the time one copy takes to move
      // its own width, at least 1 s. With a width of 2000 and a speed of 80, the period is 25 s,
      // and 12.5 s into it the shift is 1000.
      long period = (long) Math.max(1000f, tw / speed * 1000f);
      float dx = speed * ((f.now % period) / 1000f);
      float[] ib = gfx.bounds("أبجد", base, maxfz);
      float ty = (tk[1] + tk[3]) / 2 - (ib[1] + ib[3]) / 2;
      gfx.save();
      gfx.clip(tk[0], tk[1], tk[2], tk[3]);
      // Copies are drawn one width apart, starting one width before the left edge, until the right
      // edge is covered. The clip keeps them inside the strip, and the save and restore keep the
      // clip from leaking into later elements.
      for (float x = tk[0] - tw + dx; x < tk[2]; x += tw) gfx.text(full, x, ty, base, maxfz, ink, -1);
      gfx.restore();
      res.animating = true; // moving every frame
    } else {
      int secs = Math.max(3, J.i(f.s, "ticker.seconds", 8));
      // Each message shows for at least 3 seconds. With 3 messages at 8 s, second 100 falls in
      // slot 12, which shows message 0. Static frames always show the first message.
      int idx = doStatic ? 0 : (int) ((f.now / 1000 / secs) % msgs.size());
      float fit = Math.min(maxfz, currentFit.fitLine(msgs.get(idx), base, tk[2] - tk[0], (tk[3] - tk[1]) * 0.72f, 999));
      // fade-in on each message; a single message is steady → drawn at full alpha
      long phase = f.now % (secs * 1000L);
      // The alpha ramps over the first 450 ms of each slot. A single message or a static frame
      // stays at full alpha, so there is no repeated fade.
      float alpha = (doStatic || msgs.size() == 1) ? 1f : Math.min(1, phase / 450f);
      if (alpha < 1) res.animating = true; // fade is in progress
      currentFit.drawLine(msgs.get(idx), tk[0], tk[1], tk[2], tk[3], base, fit,
          C.alpha(ink, alpha), C.alpha(ink, alpha), 0);
    }
  }

  /** Ad slide: optional video or image beside/above the title and text. */
  private void drawAd(JSONObject ad, float x0, float y0, float x1, float y1, FontSpec base, int textInk, int titleInk) {
    float w = x1 - x0, h = y1 - y0;
    Object img = ad.optString("image", "").length() > 0 ? gfx.image("media:" + ad.optString("image")) : null;
    String video = ad.optString("video", "");
    float textX0;
    if (video.length() > 0) {
      String title = ad.optString("title", "").trim();
      String text = ad.optString("text", "").trim();
      float[] vr;
      // A video with no title or text takes the whole area and the method returns after placing
      // it.
      if (title.length() == 0 && text.length() == 0) {
        vr = new float[] { x0, y0, x1, y1 };
        textX0 = x0;
      } else if (w > 1.4f * h) {
        // A wide area puts the video at the start, up to 60% of the width or a 16:9 width for the
        // height. A tall area stacks it on top, up to 62% of the height or a 9:16 height for the
        // width.
        float vw = Math.min(0.6f * w, 16 * h / 9);
        vr = new float[] { x0, y0, x0 + vw, y1 };
        textX0 = x0 + vw + u;
      } else {
        float vh = Math.min(0.62f * h, 9 * w / 16);
        vr = new float[] { x0, y0, x1, y0 + vh };
        y0 = y0 + vh + u;
        textX0 = x0;
        h = y1 - y0;
      }
      // placeholder with a play mark; the host places the real video over it
      gfx.roundRect(vr[0], vr[1], vr[2], vr[3], 0.8f * u, 0xFF000000);
      float cx = (vr[0] + vr[2]) / 2, cy = (vr[1] + vr[3]) / 2;
      float pr = Math.min(vr[2] - vr[0], vr[3] - vr[1]) * 0.14f;
      gfx.circle(cx, cy, pr, 0x55FFFFFF);
      gfx.path(new GPath().polygon(new float[] { cx - 0.35f * pr, cy - 0.5f * pr, cx - 0.35f * pr, cy + 0.5f * pr,
          cx + pr * 0.55f, cy }), 0xE6FFFFFF);
      if (!f.staticMode) {
        // The reported rectangle is given in screen coordinates. Through the mirror, the edges are
        // reflected with the axis, so a video drawn from 710 to 790 under axis 1600 is reported as
        // 810 to 890.
        float vl = vr[0];
        float vrt = vr[2];
        if (gfx == mirror) {
          vl = mirror.axis() - vr[2];
          vrt = mirror.axis() - vr[0];
        }
        res.video = J.obj("id", video, "l", vl, "t", vr[1], "r", vrt, "b", vr[3], "mute",
            ad.optBoolean("mute", true));
      }
      if (title.length() == 0 && text.length() == 0) return;
      // With a video, any image is dropped and the text fills the space beside or below the video.
      img = null;
    } else {
      textX0 = x0;
    }
    if (img != null) {
      if (w > 1.4f * h) {
        float iw = Math.min(0.45f * w, 1.6f * h);
        drawContain(img, new float[] { x0, y0, x0 + iw, y1 }, 255);
        textX0 = x0 + iw + u;
      } else {
        float ih = h * 0.5f;
        drawContain(img, new float[] { x0, y0, x1, y0 + ih }, 255);
        y0 = y0 + ih + u;
        h = y1 - y0;
      }
    }
    String title = ad.optString("title", "");
    String text = ad.optString("text", "");
    // The title takes 34% when text follows, otherwise the whole height.
    float titleH = title.length() > 0 ? (text.length() > 0 ? h * 0.34f : h) : 0;
    if (title.length() > 0) {
      TextFit.Para para = currentFit.fitPara(title, base, x1 - textX0, titleH, titleH * 0.8f, u * 2.4f, 1);
      currentFit.drawPara(para, 0, textX0, y0, x1, y0 + titleH, base, titleInk, titleInk, 0, 1);
    }
    if (text.length() > 0) {
      TextFit.Para para = currentFit.fitPara(text, base, x1 - textX0, h - titleH, Math.min(8 * u, (h - titleH) * 0.4f),
          2.4f * u, 1.1f);
      // Reports the ad text's pages, so the scheduler can page long ad texts like other items.
      if (f.scheduler != null && f.slide != null) f.scheduler.reportPages(f.slide, para.pages.size());
      currentFit.drawPara(para, f.slide == null ? 0 : f.slide.page, textX0, y0 + titleH, x1, y1, base, textInk,
          mark(textInk), 0, 1.1f);
    }
  }

  // ---------------------------------------------------------------- notifications

  /** Adhan announcement: full screen with the prayer name and adhan time. */
  private void adhanAnnouncement(Phase ph) {
    // Forces the overlay background fully opaque, keeping its RGB, so nothing on the board shows
    // through.
    int bgc = 0xFF000000 | (look.c("ovBg") & 0xffffff), c = look.c("ovText"), acc = look.c("ovAccent");
    gfx.rect(0, 0, width, height, bgc);
    float pad = u * 2.5f;
    gfx.strokeRoundRect(pad, pad, width - pad, height - pad, u * 2.4f, u * 0.55f, acc);
    gfx.strokeRoundRect(pad + u * 1.3f, pad + u * 1.3f, width - pad - u * 1.3f, height - pad - u * 1.3f, u * 1.6f,
        u * 0.14f, C.alpha(acc, 0.75f));
    float sz = u * 2.4f, sm = pad + 4.2f * u;
    for (float[] c0 : new float[][] { { sm, sm }, { width - sm, sm }, { sm, height - sm }, { width - sm, height - sm } })
      gfx.path(new GPath().star(c0[0], c0[1], sz, sz * 0.42f, 8, 22.5f), C.alpha(acc, 0.9f));
    // Wide and tall screens use different proportions: on a wide screen the headline starts at the
    // top and the name takes 40% of the height, while a tall screen starts 20% down.
    boolean wide = width > height;
    float x0 = pad + u * 7, x1 = width - pad - u * 7, y0 = pad + u * 6, y1 = height - pad - u * 6;
    float ch = y1 - y0;
    String hd = translate("حان موعد أذان"), pn = translate(ph.plan.name(ph.prayer));
    float head = y0 + ch * (wide ? 0.02f : 0.2f);
    float headH = ch * (wide ? 0.25f : 0.13f), nameH = ch * (wide ? 0.4f : 0.22f);
    float hfz = currentFit.fitLine(hd, look.text, x1 - x0, headH * 0.78f, 999);
    currentFit.drawLine(hd, x0, head, x1, head + headH, look.text, hfz, c, c, 0);
    float nfz = currentFit.fitLine(pn, look.text, x1 - x0, nameH * 0.86f, 999);
    currentFit.drawLine(pn, x0, head + headH, x1, head + headH + nameH, look.text, nfz, acc, acc, 0);
    // ornament
    float oy = head + headH + nameH + ch * 0.035f, cx2 = width / 2f, half = Math.min((x1 - x0) * 0.34f, 40 * u);
    gfx.line(cx2 - half, oy, cx2 - 2.2f * u, oy, u * 0.22f, C.alpha(acc, 0.8f));
    gfx.line(cx2 + 2.2f * u, oy, cx2 + half, oy, u * 0.22f, C.alpha(acc, 0.8f));
    gfx.path(new GPath().star(cx2, oy, u * 1.5f, u * 0.65f, 8, 22.5f), acc);
    boolean h24 = J.b(f.s, "time.table24", false);
    boolean lz = J.b(f.s, "time.tableLeadingZero", true);
    // The time shown is the announced plan's adhan, formatted with the table's 24-hour and
    // leading-zero settings.
    String at = TimeUtil.hm(ph.plan.adhan[ph.prayer], ph.plan.tz, h24, lz);
    float timeH = ch * (wide ? 0.13f : 0.11f), timeY = oy + ch * 0.025f;
    float tfz = currentFit.fitLine(at, look.numbers, x1 - x0, timeH * 0.8f, 999);
    currentFit.drawLine(at, x0, timeY, x1, timeY + timeH, look.numbers, tfz, c, c, 0);
    String mosque = J.b(f.s, "mosque.showName", true) ? J.str(f.s, "mosque.name", "").trim() : "";
    if (!mosque.isEmpty()) {
      float moH = ch * (wide ? 0.09f : 0.06f);
      // The mosque name is at most half the headline size and is drawn at the bottom of the inner
      // area.
      float mfz = Math.min(currentFit.fitLine(mosque, look.text, x1 - x0, moH * 0.72f, 999), hfz * 0.5f);
      currentFit.drawLine(mosque, x0, y1 - moH, x1, y1, look.text, mfz, C.alpha(c, 0.85f), C.alpha(c, 0.85f), 0);
    }
  }

  private void urgentOverlay(JSONObject m, boolean strip, Map<String, LayoutEngine.Box> boxes) {
    String title = m.optString("title", "").trim(), text = m.optString("text", "").trim();
    // A message with neither title nor text draws nothing.
    if (title.length() == 0 && text.length() == 0) return;
    int bgc = 0xF5000000 | (look.c("ovBg") & 0xffffff), c = look.c("ovText");
    int alertC = 0xFFFFC107; // alert amber; the outline blinks each second
    // Even seconds show the full amber outline. Odd seconds show it with C.alpha.
    boolean blinkOn = (f.now / 1000) % 2 == 0;
    if (strip) {
      LayoutEngine.Box cb = boxes.get("content");
      // The strip spans the content box horizontally when one exists, otherwise the screen less 3u
      // on each side. It is drawn near the top.
      float bx0 = cb != null ? cb.l : 3 * u, bx1 = cb != null ? cb.r : width - 3 * u;
      float h = Math.min(height * 0.16f, 15 * u), y0 = u * 2.5f, y1 = y0 + h;
      gfx.roundRect(bx0, y0, bx1, y1, u * 1.6f, bgc);
      gfx.strokeRoundRect(bx0, y0, bx1, y1, u * 1.6f, u * 0.4f, blinkOn ? alertC : C.alpha(alertC, 0.5f));
      String t = title.length() > 0 && text.length() > 0 ? title + ": " + text : title + text;
      TextFit.Para para = currentFit.fitPara(t, look.text, bx1 - bx0 - 4 * u, h - 1.6f * u, h * 0.45f, u * 2.6f, 1);
      // Long messages page automatically every 8 s: with 3 pages at 17 s, 17000 / 8000 = 2 selects
      // page 2.
      int pg = para.pages.size() > 1 ? (int) ((f.now / 8000) % para.pages.size()) : 0;
      currentFit.drawPara(para, pg, bx0 + 2 * u, y0 + 0.8f * u, bx1 - 2 * u, y1 - 0.8f * u, look.text, alertC, alertC, 0, 1);
    } else {
      // The modal box covers 80% by 62% of a landscape screen, or 92% by 50% in portrait, over a
      // translucent veil.
      float bw = width * (width > height ? 0.8f : 0.92f), bh = height * (width > height ? 0.62f : 0.5f);
      float ox = (width - bw) / 2, oy = (height - bh) / 2;
      gfx.rect(0, 0, width, height, 0x80000000);
      gfx.roundRect(ox, oy, ox + bw, oy + bh, u * 2.5f, bgc);
      gfx.strokeRoundRect(ox + u, oy + u, ox + bw - u, oy + bh - u, u * 2, u * 0.45f,
          blinkOn ? alertC : C.alpha(alertC, 0.55f));
      float pad2 = 4 * u, ix0 = ox + pad2, ix1 = ox + bw - pad2, iy0 = oy + pad2, iy1 = oy + bh - pad2, ih = iy1 - iy0;
      if (title.length() > 0) {
        float ufz = currentFit.fitLine(title, look.text, ix1 - ix0, ih * 0.24f, 999);
        currentFit.drawLine(title, ix0, iy0, ix1, iy0 + ih * 0.28f, look.text, ufz, alertC, alertC, 0);
        gfx.line(ix0 + (ix1 - ix0) * 0.2f, iy0 + ih * 0.3f, ix1 - (ix1 - ix0) * 0.2f, iy0 + ih * 0.3f, u * 0.2f,
            C.alpha(alertC, 0.6f));
        iy0 += ih * 0.33f;
      }
      if (text.length() > 0) {
        TextFit.Para para = currentFit.fitPara(text, look.text, ix1 - ix0, iy1 - iy0, ih * 0.16f, u * 3.0f, 1.1f);
        // The modal text pages every 10 s.
        int pg = para.pages.size() > 1 ? (int) ((f.now / 10000) % para.pages.size()) : 0;
        currentFit.drawPara(para, pg, ix0, iy0, ix1, iy1, look.text, c, mark(c), 0, 1.1f);
      }
    }
  }

  private void drawOverlays(Map<String, LayoutEngine.Box> boxes) {
    Phase ph = f.ph;
    // Overlays are painted in order, so later ones cover earlier ones: prayer or phone reminder,
    // fullscreen ad, urgent message, adhan announcement, setup banner, and the preview badge on
    // top. Static previews keep only the last two.
    if (!f.staticMode && (ph.phase == Phase.PRAYER || ph.phase == Phase.KHUTBAH)) prayerOverlay(ph);
    else if (ph.phoneReminder && !f.staticMode) phoneBanner(boxes);
    // a fullscreen ad slide covers the whole screen
    if (!f.staticMode && ph.phase == Phase.NORMAL && f.slide != null && "ad".equals(f.slide.kind) && f.slide.item != null && f.slide.item.optBoolean("fullscreen", false)) {
      gfx.rect(0, 0, width, height, 0xFF000000 | (look.c("ovBg") & 0xffffff));
      float pad = 3 * u;
      drawAd(f.slide.item, pad, pad, width - pad, height - pad, look.text, look.c("ovText"), look.c("ovAccent"));
    }
    // Urgent messages are suppressed during the adhan, the prayer and the khutbah. While waiting
    // for the iqama they always use the strip.
    if (f.urgent != null && !f.staticMode && ph.phase != Phase.ADHAN && ph.phase != Phase.PRAYER && ph.phase != Phase.KHUTBAH)
      urgentOverlay(f.urgent, ph.phase == Phase.IQAMA_WAIT || "strip".equals(f.urgent.optString("style")), boxes);
    // The announcement needs a plan because it reads that plan's name and adhan time.
    if (!f.staticMode && ph.announce && ph.plan != null) adhanAnnouncement(ph);
    if (f.setup != null) setupBanner();
    if (f.previewBadge) {
      String label = translate("معاينة — لم تُحفظ بعد");
      float bw = 30 * u, bh = 4.4f * u;
      gfx.roundRect(1.5f * u, 1.5f * u, 1.5f * u + bw, 1.5f * u + bh, bh / 2, 0xE6B91C1C);
      float fz = currentFit.fitLine(label, look.text, bw - 2 * u, bh * 0.7f, 999);
      currentFit.drawLine(label, 1.5f * u, 1.5f * u, 1.5f * u + bw, 1.5f * u + bh, look.text, fz, 0xFFFFFFFF, 0xFFFFFFFF, 0);
    }
  }

  private void prayerOverlay(Phase ph) {
    // The overlay fraction is clamped to 0.4..0.9, 0.66 by default. The square root splits it
    // between width and height. With 0.66 in landscape, the width is min(0.94, 1.08 × 0.812) ≈
    // 0.877 and the height is 0.66 / 0.877 ≈ 0.753, so the area stays near the fraction until a
    // 0.94 cap applies.
    float pct = (float) Math.max(0.4, Math.min(0.9, J.d(f.s, "display.prayerOverlay", 0.66)));
    double k = Math.sqrt(pct);
    float bw = (float) Math.min(0.94, (width > height ? 1.08 : 0.97) * k);
    float bh = Math.min(0.94f, pct / bw);
    bw *= width;
    bh *= height;
    float ox = (width - bw) / 2, oy = (height - bh) / 2;
    int bgc = look.c("ovBg") | 0xF0000000, c = look.c("ovText"), acc = look.c("ovAccent");
    gfx.rect(0, 0, width, height, 0x66000000);
    gfx.roundRect(ox, oy, ox + bw, oy + bh, u * 2.5f, bgc);
    gfx.strokeRoundRect(ox + u, oy + u, ox + bw - u, oy + bh - u, u * 2, u * 0.3f, acc);
    float pad = 4 * u, x0 = ox + pad, x1 = ox + bw - pad, y0 = oy + pad, y1 = oy + bh - pad, ch = y1 - y0;
    String pn = ph.plan != null ? translate(ph.plan.name(ph.prayer)) : "";
    boolean eid = ph.prayer == DayPlan.EID;
    if (ph.phase == Phase.KHUTBAH) {
      String hd = translate(eid ? "خطبة العيد" : "خطبة الجمعة");
      float hfz = currentFit.fitLine(hd, look.text, x1 - x0, ch * 0.2f, 999);
      currentFit.drawLine(hd, x0, y0, x1, y0 + ch * 0.24f, look.text, hfz, acc, acc, 0);
      // The Friday title and notes apply only to the Friday khutbah. Eid gets a fixed note
      // instead.
      String title = eid ? "" : J.str(f.s, "jumuah.title", "").trim();
      float ty = y0 + ch * 0.26f;
      if (title.length() > 0) {
        TextFit.Para tp = currentFit.fitPara(title, look.text, x1 - x0, ch * 0.2f, hfz * 0.75f, 2.5f * u, 1);
        currentFit.drawPara(tp, 0, x0, ty, x1, ty + ch * 0.2f, look.text, c, mark(c), 0, 1);
        ty += ch * 0.22f;
      }
      StringBuilder notes = new StringBuilder(eid
          ? translate("\u064a\u0631\u062c\u0649 \u0627\u0644\u0625\u0646\u0635\u0627\u062a \u0644\u0644\u062e\u0637\u0628\u0629")
          : J.str(f.s, "jumuah.notes", ""));
      if (!eid) for (JSONObject ad : f.khutbahAds)
        notes.append(notes.length() > 0 ? "\n" : "").append(ad.optString("title", "")).append(ad.optString("title", "").length() > 0 && ad.optString("text", "").length() > 0 ? ": " : "").append(ad.optString("text", ""));
      if (notes.length() > 0) {
        TextFit.Para para = currentFit.fitPara(notes.toString(), look.textRegular, x1 - x0, y1 - ty, hfz * 0.6f, 2.4f * u, 1.1f);
        // The khutbah notes page every 12 s.
        int pg = para.pages.size() > 1 ? (int) ((f.now / 12000) % para.pages.size()) : 0;
        currentFit.drawPara(para, pg, x0, ty, x1, y1, look.textRegular, c, mark(c), 0, 1.1f);
      }
    } else {
      String prayerLine = eid ? pn : translateFormat("\u0635\u0644\u0627\u0629 %s", pn);
      // Right after the iqama the headline announces it and the prayer name moves to the second
      // line. Otherwise the prayer name leads.
      String head = ph.iqamaJustCalled ? translate(eid ? "حان وقت صلاة العيد" : "أقيمت الصلاة") : prayerLine;
      String line2 = ph.iqamaJustCalled ? prayerLine : translate("الصلاة قائمة");
      float hfz = currentFit.fitLine(head, look.text, x1 - x0, ch * 0.3f, 999);
      currentFit.drawLine(head, x0, y0, x1, y0 + ch * 0.36f, look.text, hfz, acc, acc, 0);
      float l2 = currentFit.fitLine(line2, look.text, x1 - x0, ch * 0.17f, hfz * 0.7f);
      currentFit.drawLine(line2, x0, y0 + ch * 0.38f, x1, y0 + ch * 0.58f, look.text, l2, c, c, 0);
      String hint = translate("نرجو إغلاق الجوال أو وضعه على الصامت");
      float my = y0 + ch * 0.6f, sz = Math.min(ch * 0.13f, (x1 - x0) * 0.16f);
      Deco.phoneIcon(gfx, (x0 + x1) / 2, my + sz / 2, sz, c, acc);
      float hy = my + sz + u;
      TextFit.Para hp = currentFit.fitPara(hint, look.textRegular, x1 - x0, y1 - hy, l2 * 0.75f, 2.2f * u, 1);
      currentFit.drawPara(hp, 0, x0, hy, x1, y1, look.textRegular, c, c, 0, 1);
    }
  }

  private void phoneBanner(Map<String, LayoutEngine.Box> boxes) {
    LayoutEngine.Box cb = boxes.get("content");
    float bx0, bx1, y1, y0;
    if (cb != null) {
      bx0 = cb.l;
      bx1 = cb.r;
      y1 = cb.b;
      // The banner takes the bottom half of the content box, at least 9u tall but never above the
      // box top. Without a content box it is a 10u band above the bottom edge.
      y0 = Math.max(cb.t, cb.b - Math.max(cb.h() * 0.5f, 9 * u));
    } else {
      bx0 = 3 * u;
      bx1 = width - 3 * u;
      y1 = height - 3 * u;
      y0 = y1 - 10 * u;
    }
    int bgc = look.c("ovBg") | 0xF0000000;
    gfx.roundRect(bx0, y0, bx1, y1, u * 1.6f, bgc);
    String text = translate("اقتربت الإقامة — فضلاً ضع الجوال على الصامت");
    float ch = y1 - y0, sz = ch * 0.6f;
    // The text width leaves room for the phone icon. The text and icon are then centred together
    // as one unit.
    float fz = currentFit.fitLine(text, look.text, bx1 - bx0 - sz * 1.6f - 2 * u, ch * 0.5f, 999);
    float tw = currentFit.width(text, look.text, fz);
    float total = tw + sz * 1.4f, x = (bx0 + bx1) / 2;
    Deco.phoneIcon(gfx, x + total / 2 - sz / 2, (y0 + y1) / 2, sz, look.c("ovText"), look.c("ovAccent"));
    currentFit.drawLine(text, x - total / 2, y0, x + total / 2 - sz * 1.4f, y1, look.text, fz,
        look.c("ovAccent"), look.c("ovAccent"), 1);
  }

  private void setupBanner() {
    // The banner height is 24% of the screen or 26u, whichever is smaller. QR codes are square,
    // one padding inside the band, and placed from the right edge.
    float bh = Math.min(height * 0.24f, 26 * u), y0 = height - bh, p = u * 1.5f;
    gfx.rect(0, y0, width, height, 0xF2101418);
    gfx.line(0, y0, width, y0, u * 0.3f, 0xFFF5C518);
    float qs = bh - 2 * p, right = width - p;
    // The Wi-Fi code takes the outermost right slot, and the URL code goes to its left. The text
    // uses whatever width remains.
    if (f.qrWifi != null) {
      qr(f.qrWifi, right - qs, y0 + p, qs);
      right -= qs + p;
    }
    if (f.qrUrl != null) {
      qr(f.qrUrl, right - qs, y0 + p, qs);
      right -= qs + p;
    }
    float tw = right - p;
    String[] lines = f.setup;
    int n = Math.min(4, lines.length);
    // Three lines share the band in thirds. A fourth line adds a gap row of 19% beneath them. With
    // an inner height of 170, the gap is about 32.3 and each of the three lines about 45.9.
    float gap = n > 3 ? (bh - 2 * p) * 0.19f : 0, lh = (bh - 2 * p - gap) / 3;
    for (int i = 0; i < n; i++) {
      float ly0 = y0 + p + Math.min(i, 3) * lh, ly1 = i < 3 ? ly0 + lh : ly0 + gap;
      float fz = currentFit.fitLine(lines[i], look.text, tw - p, (ly1 - ly0) * 0.72f, 999);
      // The first line gets the highlight colour and the bold text font. The fourth line gets a
      // second tint.
      int ink2 = i == 0 ? 0xFFF5C518 : (i == 3 ? 0xFFFFCC80 : 0xFFFFFFFF);
      currentFit.drawLine(lines[i], p, ly0, tw, ly1, i == 0 ? look.text : look.textRegular, fz, ink2, ink2, 1);
    }
  }

  private void qr(boolean[][] modules, float x0, float y0, float size) {
    gfx.rect(x0, y0, x0 + size, y0 + size, 0xFFFFFFFF);
    int n = modules.length;
    // Leaves a quiet zone two cells wide around the modules: 25 modules in a size of 145 give
    // cells of 5. Each dark module is drawn half a unit larger so neighbours overlap.
    float cell = size / (n + 4);
    for (int r = 0; r < n; r++) for (int c = 0; c < n; c++) if (modules[r][c]) {
      gfx.rect(x0 + (c + 2) * cell, y0 + (r + 2) * cell, x0 + (c + 3) * cell + 0.5f, y0 + (r + 3) * cell + 0.5f,
          0xFF000000);
    }
  }

  // ---------------------------------------------------------------- main entry

  /** Fill behind an element, used by the contrast guard: the page background
   *  (panel-tinted for dark-panel themes by day), then the element's own fill —
   *  `bg` over none/outline frames, the ticker strip, the header tint for
   *  ornate/arch banners, otherwise the panel colour. */
  private int surfaceOf(LayoutEngine.Box b) {
    String kind = look.frame(b.id, b.style);
    // The base is the page background, with the panel colour laid over it when dark panels are
    // used by day.
    int base = look.pageBg();
    if (look.theme.darkPanelsInDay && !look.night) base = C.over(look.c("panel"), base);
    int fill = b.style.has("bg") ? C.parse(b.style.optString("bg"), 0) : 0;
    // Transparent frames show the page through, tinted by the element's own bg if set. Banners use
    // the header fill at 90%. The other frames use the bg or the panel colour.
    if ("none".equals(kind) || "outline".equals(kind))
      return fill != 0 ? C.over(fill, base) : base;
    if ("tickerStrip".equals(kind)) return C.over(fill == 0 ? look.c("tickBg") : fill, base);
    if ("ornateBanner".equals(kind) || "archBanner".equals(kind))
      return C.over(C.alpha(look.c("hdrBg"), 0.90f), base);
    return C.over(fill == 0 ? look.c("panel") : fill, base);
  }

  /** Tashkeel ink: the theme's mark colour when enabled, else the text colour. */
  private int mark(int c) {
    // When the tashkeel colour setting is on, the theme's mark colour passes through legible
    // against the current surface.
    return J.b(f.s, "display.tashkeelColor", false) ? legible(look.c("mark")) : c;
  }

  /** Keeps a colour when it reads on the current surface (contrast ≥ 3.5);
   *  otherwise picks the most contrasting of the theme's text colours,
   *  white and near-black, keeping the original alpha. */
  private int legible(int color) {
    double target = 3.5;
    int opaque = color | 0xff000000;
    // The contrast test uses the colour made opaque, so a faint colour is judged by its hue and
    // lightness alone.
    if (C.contrast(opaque, surface) >= target) return color;
    int[] palette = { look.c("panelText"), look.c("text"), look.c("hdrText"), look.c("accent"), 0xffffffff, 0xff141414 };
    int best = color;
    double bestRatio = C.contrast(opaque, surface);
    for (int candidate : palette) {
      int adjusted = candidate | 0xff000000;
      double ratio = C.contrast(adjusted, surface);
      // A candidate replaces the current best only when it beats it by more than 0.01. The best
      // one is returned even when it stays under 3.5, and the original alpha is restored.
      if (ratio > bestRatio + 0.01) {
        bestRatio = ratio;
        best = adjusted;
      }
    }
    return C.withAlpha(best, C.a(color));
  }

  /** Colour from style key `key`, else the legible theme colour `themeKey`, with the element opacity. */
  private int col(LayoutEngine.Box b, String key, String themeKey) {
    // A colour set in the style is used as given, falling back to the theme colour only if it
    // cannot be parsed. Theme colours go through legible against the current surface. Opacity
    // applies in both cases.
    int v = b.style.has(key) ? C.parse(b.style.optString(key), look.c(themeKey)) : legible(look.c(themeKey));
    return applyOpacity(b, v);
  }

  private int applyOpacity(LayoutEngine.Box b, int c) {
    double op = b.style.optDouble("opacity", 1);
    // Only opacities below 0.999 change the colour. A value of 1 returns it unchanged.
    return op < 0.999 ? C.alpha(c, (float) op) : c;
  }

  private FontSpec font(LayoutEngine.Box b, String key, FontSpec ctx) {
    return FontSpec.of(b.style.optJSONObject(key), ctx);
  }

  private int align(LayoutEngine.Box b, int dflt) {
    String a = b.style.optString("align", "");
    // Maps start to 1, end to -1 and center to 0. Any other value, including none, gives the
    // caller's default.
    return "start".equals(a) ? 1 : "end".equals(a) ? -1 : "center".equals(a) ? 0 : dflt;
  }

  /** Content rect computed without drawing the frame. */
  private float[] contentRect(LayoutEngine.Box b) { return box(b, NULL); }

  /**
   * Draws the frame on the current gfx, so in English the frame is drawn through the mirror as
   * well.
   */
  private float[] box(LayoutEngine.Box b) { return box(b, gfx); }

  /** Draws the element frame on `target` and returns the content rect inside frame and padding. */
  private float[] box(LayoutEngine.Box b, Gfx target) {
    // The fill and border pick up the element opacity. A missing radius is passed as -1, and
    // padding is measured in u inside the frame's content rectangle.
    String kind = look.frame(b.id, b.style);
    int fill = b.style.has("bg") ? applyOpacity(b, C.parse(b.style.optString("bg"), 0)) : 0;
    int bc = b.style.has("borderColor") ? applyOpacity(b, C.parse(b.style.optString("borderColor"), 0)) : 0;
    float bw = (float) b.style.optDouble("border", 0) * u;
    float radius = b.style.has("radius") ? (float) b.style.optDouble("radius") * u : -1;
    float[] cr = Deco.frame(target, kind, b.l, b.t, b.r, b.b, u, look, fill, bc, bw, radius);
    float pad = (float) b.style.optDouble("padding", 0) * u;
    return pad > 0 ? Deco.inset(cr[0], cr[1], cr[2], cr[3], pad) : cr;
  }

  public void background(int w, int h, Look look) { Deco.background(gfx, w, h, look); }

  /** Full render pass; the background is drawn only when `drawBg` is set. */
  public Result render(int w, int h, Frame frame, boolean drawBg) {
    this.width = w;
    this.height = h;
    this.f = frame;
    // Everything that depends on the surface size is derived here, before the layout, the rhythm
    // pass or any drawing.
    this.u = Math.min(w, h) / 100f;
    this.english = Renderer.english(frame.s);
    // Resets to the base pair in case an earlier render ended while mirroring.
    this.gfx = baseGfx;
    this.currentFit = baseFit;
    boolean portrait = Renderer.isPortrait(w, h, frame);
    this.look = Renderer.look(frame.s, frame.ph, portrait);
    this.res = new Result();
    res.W = w;
    res.H = h;
    res.portrait = portrait;

    // The background comes first, so every box and overlay draws over it.
    if (drawBg) background(w, h, look);
    Map<String, LayoutEngine.Box> boxes = Renderer.layoutFor(frame.s, look, w, h);
    res.boxes = boxes;

    // rhythm pass: cache the digit ink height, then size the header texts
    // relative to it (see computeHeaderText).
    clockInk = 0;
    // Cleared on every frame, so values from a previous size or theme never leak into the rhythm
    // pass.
    headerText = 0;
    LayoutEngine.Box cb = boxes.get("clock");
    // The clock ink must be measured before computeHeaderText, which caps the header size by it.
    if (cb != null) clockInk = clockDigitInk(cb);
    computeHeaderText(boxes);

    // LayoutEngine.sorted decides the paint order, so later boxes draw over earlier ones where
    // they overlap.
    for (LayoutEngine.Box b : LayoutEngine.sorted(boxes)) {
      // A failing element is skipped and the rest of the board is still drawn. Its outline is
      // still stroked in editor mode.
      try { drawElement(b); } catch (RuntimeException ex) { /* one bad element must not blank the board */ }
      if (frame.editorOutlines) {
        // editor outline around each box
        gfx.strokeRoundRect(b.l, b.t, b.r, b.b, u * 0.5f, u * 0.25f, 0xC0FF3D00);
      }
    }

    drawOverlays(boxes);
    // Dimming runs last, so it darkens overlays as well. Static previews keep full brightness.
    if (!frame.staticMode) drawPower(); // no power dimming on still previews

    // Any covering state drops the video rectangle the ad produced, so the host does not place a
    // live video over it.
    if (res.video != null && (frame.urgent != null || frame.ph.phoneReminder || frame.power != 0
        || frame.ph.overlayActive() || (frame.setup != null))) {
      res.video = null; // an overlay hides the video
    }

    // Layout issues follow the element issues gathered while drawing.
    JSONArray issues = LayoutEngine.issues(boxes, w, h);
    for (int i = 0; i < issues.length(); i++) res.issues.put(issues.opt(i));
    return res;
  }

  private void drawPower() {
    // Power 2 paints the screen black and reports brightness 0. When the off-clock setting is on,
    // a small dim time is drawn at the centre.
    if (f.power == 2) {
      gfx.rect(0, 0, width, height, 0xFF000000);
      res.brightness = 0;
      if (J.b(f.s, "power.off.clock", true)) {
        boolean h24 = J.b(f.s, "time.clock24", false);
        String main = TimeUtil.hm(f.now, f.today.tz, h24, false);
        float numFont = currentFit.fitLine("00:00", look.numbers, width * 0.18f, height * 0.08f, 999);
        currentFit.drawLine(main, 0, height * 0.46f, width, height * 0.54f, look.numbers, numFont, 0xFF2A2A2A, 0xFF2A2A2A, 0);
      }
    } else if (f.power == 1) {
      String dim = J.str(f.s, "power.dim.screen", "clock");
      // The clock and analog dim modes draw the night clock first. Any other value dims the normal
      // board.
      if ("clock".equals(dim) || "analog".equals(dim)) nightClock("analog".equals(dim));
      float lvl = Math.max(0.05f, Math.min(0.95f, f.powerLevel / 100f));
      // The brightness fraction is clamped to 0.05..0.95, and the black veil takes the rest: a
      // level of 30 gives a veil alpha of round(255 × 0.7) = 179 and a reported brightness of 0.3.
      int dark = Math.round(255 * (1 - lvl));
      gfx.rect(0, 0, width, height, C.withAlpha(0xFF000000, dark));
      res.brightness = lvl;
    }
  }

  /**
   * Night-dim screen: black page with an analog or digital clock and the
   * next-adhan countdown; the whole face drifts slightly each minute.
   */
  private void nightClock(boolean analog) {
    long now = f.now;
    // accent on night themes, else a warm default; kept only when it reads on black
    int gold = look.night ? look.c("accent") : 0xFFFFD27A;
    // The accent is kept only if its contrast on black is at least 4.5. Otherwise the fixed warm
    // colour is used.
    if (C.contrast(gold, 0xFF000000) < 4.5) gold = 0xFFFFD27A;

    gfx.rect(0, 0, width, height, 0xFF000000);
    long minute = now / 60000;
    // The offset changes once per minute and stays within 1.2u on each axis. The whole face moves
    // with it between the save and the restore.
    float dx = (float) Math.sin(minute * 0.7) * (1.2f * u), dy = (float) Math.cos(minute * 0.9) * (1.2f * u);
    gfx.save();
    gfx.translate(dx, dy);
    boolean wide = width >= height;
    // countdown area: x0..x1, y0..y1
    float x0 = 0, x1 = width, y0, y1 = height - 3 * u;
    if (analog) {
      float r, cx, cy;
      if (wide) {
        r = height * 0.42f; cx = width * 0.69f; cy = height * 0.5f;
        // A wide analog face puts the dial on the right and the countdown in the left column. A
        // tall face puts the countdown below the dial.
        x0 = width * 0.03f; x1 = width * 0.69f - r - 2 * u; y0 = height * 0.28f; y1 = height * 0.72f;
      } else {
        r = width * 0.42f; cx = width / 2f; cy = height * 0.36f;
        y0 = cy + r + 3 * u;
      }
      ClockDraw.analog(gfx, currentFit, cx, cy, r, TimeUtil.localMsOfDay(now, f.today.tz),
          look, look.clockFace(), J.b(f.s, "time.clockSeconds", true));
    } else {
      boolean h24 = J.b(f.s, "time.clock24", false);
      String main = TimeUtil.hm(now, f.today.tz, h24, h24);
      if (!h24 && main.startsWith("0")) main = main.substring(1);
      float y0b = wide ? height * 0.04f : height * 0.20f, y1b = wide ? height * 0.60f : height * 0.48f;
      // Fitted to the time with digits zeroed, so its size stays stable through the minutes. The
      // upper bound of 9999 lets it grow large.
      float numFont = currentFit.fitLine(main.replaceAll("[0-9]", "0"), look.numbers, width * 0.94f, (y1b - y0b) * 0.96f, 9999);
      currentFit.drawLine(main, 0, y0b, width, y1b, look.numbers, numFont, 0xFFF2F2F2, 0xFFF2F2F2, 0);
      if (!h24) {
        String mer = translate(TimeUtil.isPm(f.now, f.today.tz) ? "مساءً" : "صباحًا");
        float ms = currentFit.fitLine(mer, look.text, width * 0.4f, (wide ? 0.07f : 0.05f) * height, 999);
        currentFit.drawLine(mer, 0, y1b, width, y1b + (wide ? 0.08f : 0.06f) * height, look.text, ms, 0xFFB8B8B8, 0xFFB8B8B8, 0);
        y0 = y1b + (wide ? 0.09f : 0.08f) * height;
      } else {
        y0 = y1b + 2 * u;
      }
    }
    // next-adhan countdown sub-line
    Phase ph = f.ph;
    // The countdown line appears only while the next adhan is still ahead. A next-prayer index
    // outside 0..5 falls back to index 0 for the name.
    if (ph.nextTime > now) {
      String prayer = translate((ph.nextPlan != null ? ph.nextPlan : f.today).name(ph.nextPrayer >= 0 && ph.nextPrayer < 6 ? ph.nextPrayer : 0));
      String sub = translateFormat("باقي على أذان %s", prayer);
      String life = TimeUtil.countdown(ph.nextTime - now, false);
      float cw = x1 - x0, ch = y1 - y0;
      float sf = currentFit.fitLine(sub, look.text, cw * 0.9f, ch * 0.3f, 999);
      float lf = currentFit.fitLine("00:00:00", look.numbers, cw * (wide && !analog ? 0.6f : 0.94f), ch * 0.58f, 999);
      currentFit.drawLine(sub, x0, y0, x1, y0 + ch * 0.36f, look.text, sf, gold, gold, 0);
      currentFit.drawLine(life, x0, y0 + ch * 0.36f, x1, y1, look.numbers, lf, 0xFFF2F2F2, 0xFFF2F2F2, 0);
    }
    gfx.restore();
    // The night clock covers the whole board, so no video rectangle is reported.
    res.video = null; // no video under the night clock
  }

  public static String categoryName(String key) {
    String name = ContentLibrary.CATEGORIES.get(key);
    // An unknown category key is returned as itself rather than null.
    return name != null ? name : key;
  }

  public static String adKind(JSONObject ad) {
    return Ads.kindName(ad.optString("kind"));
  }
}
