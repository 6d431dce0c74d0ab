/*
 * Builds a settings menu, driven by the remote, entirely in code: a box of QR codes on the left
 * and a scrolling column of buttons on the right, two buttons per row. onCreate sizes the layout
 * from the display once and then calls build(). build() clears and recreates every button and
 * caption, then calls refresh(). It is rerun whenever a label depends on changed state, such as
 * orientation, home role or location. refresh() reads hotspot status and the panel address on a
 * worker thread, then on the main thread rebuilds the available QR modes, picks the code to show
 * and rewrites the status text. The static open flag is set in onResume and cleared in onPause.
 */
package app.norlevex.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.norlevex.core.Engine;
import app.norlevex.core.model.Defaults;
import app.norlevex.core.server.Auth;
import app.norlevex.core.util.J;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * قائمة الجهاز المحلية تُدار بالريموت: رموز QR لنقطة الاتصال ولوحة التحكم، وأزرار الإعدادات المحلية.
 */
public final class LocalMenuActivity extends Activity {
  /**
   * true بين onResume و onPause: يعني أن القائمة هي الشاشة الظاهرة.
   */
  static volatile boolean open;

  /**
   * The engine is taken from App once, when the activity is constructed; every status read and
   * save below goes through it.
   */
  private final Engine engine = App.engine();
  /**
   * Bound to the main looper so that worker threads can post view updates back to the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * row is the button row being filled; button() starts a new row when it is null or already holds
   * two buttons.
   */
  private LinearLayout root, qrBox, row;
  private TextView status, capWifi, capUrl;
  private ImageView qrWifi, qrUrl;
  private Button qrBtn;
  private Typeface face;
  /**
   * landscape and side are set once in onCreate and reused by every build() and refresh().
   */
  private boolean landscape;
  private int side;
  /** wifi | panel | remote: الرمز المعروض حاليًا */
  private String qrShow = "wifi";
  /**
   * True when more than one QR mode is available, which is the only case in which toggleQr cycles;
   * refresh keeps it in step with qrModes.
   */
  private boolean qrBoth;
  /**
   * Modes available at the last refresh, always added in wifi, panel, remote order; toggleQr and
   * the toggle button label both step through this list.
   */
  private final List<String> qrModes = new ArrayList<>();

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // If the font asset cannot be loaded, the default bold typeface is used so text() and button()
    // still have one to set.
    try { face = Typeface.createFromAsset(getAssets(), "fonts/Cairo-Bold.ttf"); }
    catch (Exception e) { face = Typeface.DEFAULT_BOLD; }

    DisplayMetrics dm = getResources().getDisplayMetrics();
    int w = dm.widthPixels, h = dm.heightPixels, pad = dp(20);
    // A square screen counts as landscape. For example, 1920x1080 gives side = min(720, 921) = 720
    // px, and 1080x1920 gives min(720, 768) = 720 px.
    landscape = w >= h;

    LinearLayout base = new LinearLayout(this);
    base.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    base.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); // الرموز يسارًا والأزرار يمينًا مهما كانت لغة النظام
    base.setBackgroundColor(0xFF0B1F19); base.setPadding(pad, pad, pad, pad);

    /** ضلع الرمز بحسب مقاس الشاشة واتجاهها. */
    side = landscape ? Math.min(h * 2 / 3, (int) (w * 0.48f)) : Math.min(w * 2 / 3, (int) (h * 0.40f));

    /** صندوق الرموز؛ تتلوّن خلفيته عند التركيز بالريموت. */
    qrBox = new LinearLayout(this); qrBox.setOrientation(LinearLayout.VERTICAL);
    qrBox.setGravity(Gravity.CENTER);
    // In landscape the QR box has a fixed width of side plus padding on each side and full height;
    // in portrait it spans the width and wraps its height.
    LinearLayout.LayoutParams qp = landscape ? new LinearLayout.LayoutParams(side + pad * 2, -1)
        : new LinearLayout.LayoutParams(-1, -2);
    base.addView(qrBox, qp);

    ScrollView sv = new ScrollView(this);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    /** الأزرار والنصوص من اليمين إلى اليسار. */
    root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
    root.setPadding(landscape ? pad : 0, 0, 0, 0); sv.addView(root);
    // The scroll column takes the remaining space through weight 1, with zero size along the base
    // orientation: zero width in landscape, zero height in portrait.
    LinearLayout.LayoutParams srcLp = new LinearLayout.LayoutParams(
        landscape ? 0 : -1, landscape ? -1 : 0);
    srcLp.weight = 1; base.addView(sv, srcLp);
    // build() needs root, qrBox and side to exist, so it must come after the setup above.
    setContentView(base); build();
  }

  /**
   * Converts dp to pixels using the current density; for example, 20 dp at density 2.0 gives 40
   * px.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Appends the label to root, so the order of text() and button() calls in build() is the order
   * on screen.
   */
  private TextView text(String s, int sp, int color) {
    TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    t.setTypeface(face); t.setGravity(Gravity.RIGHT); t.setPadding(0, dp(4), 0, dp(4));
    root.addView(t); return t;
  }

  private Button button(String label, View.OnClickListener l) {
    Button b = new Button(this); b.setText(label); b.setTypeface(face); b.setTextSize(16);
    b.setAllCaps(false); b.setPadding(dp(10), dp(6), dp(10), dp(6)); b.setTextColor(0xFFFFFFFF);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFF0E5C4A);
    bg.setCornerRadius(dp(10)); bg.setStroke(dp(2), 0xFF1F7A63); b.setBackground(bg);
    // Remote focus widens the stroke to 4 dp in gold, and losing focus restores the 2 dp green
    // stroke; each button owns its drawable, so only that button changes.
    b.setOnFocusChangeListener((v, f) -> { ((GradientDrawable) v.getBackground()).setStroke(dp(f ? 4 : 2), f ? 0xFFF5C518 : 0xFF1F7A63); });
    b.setOnClickListener(l); b.setMinHeight(dp(56));
    /** زران في كل صف. */
    if (row == null || row.getChildCount() >= 2) {
      row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
      row.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
      rp.topMargin = dp(8); root.addView(row, rp);
    }
    // Buttons split the row width equally by weight; the second button gets an 8 dp start margin,
    // which under RTL is the gap between it and the first button.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
    if (row.getChildCount() == 1) lp.setMarginStart(dp(8));
    row.addView(b, lp); return b;
  }

  /** تعليق يظهر تحت الرمز. */
  private TextView caption(String label) {
    TextView t = new TextView(this); t.setText(label); t.setTextSize(16);
    t.setTextColor(0xFFF5C518); t.setTypeface(face); t.setGravity(Gravity.CENTER);
    t.setPadding(0, dp(6), 0, dp(10)); return t;
  }

  /** رمز أسود على خلفية بيضاء مع هامش بعرض وحدتين حوله. */
  private static Bitmap qrBitmap(boolean[][] matrix, int size) {
    if (matrix == null) return null;
    // Two white modules of border surround the code, and the scale is an integer of at least 1.
    // For example, size 720 with 25 modules gives scale 720/29 = 24 and a 696 px bitmap, which
    // FIT_CENTER then scales to the view.
    int modules = matrix.length, quiet = 2, scale = Math.max(1, size / (modules + quiet * 2));
    Bitmap bitmap = Bitmap.createBitmap((modules + quiet * 2) * scale,
        (modules + quiet * 2) * scale, Bitmap.Config.RGB_565);
    bitmap.eraseColor(Color.WHITE);
    // Each dark module is painted as a scale-by-scale block, offset by the border; a null matrix
    // has already returned null above, which leaves the ImageView empty.
    for (int y = 0; y < modules; y++) for (int x = 0; x < modules; x++)
      if (matrix[y][x]) for (int py = 0; py < scale; py++) for (int px = 0; px < scale; px++)
        bitmap.setPixel((x + quiet) * scale + px, (y + quiet) * scale + py, Color.BLACK);
    return bitmap;
  }

  private void build() {
    // Everything in root is recreated, including the status view; setting row to null makes the
    // first button start a new row instead of reusing a removed one.
    root.removeAllViews();
    text("محراب — قائمة الجهاز", 26, 0xFFF5C518);
    text("استخدم أسهم الريموت وزر OK. لوحة التحكم الكاملة تُفتح من متصفح الهاتف.", 15, 0xFFCDE7DF);
    status = text("…", 17, 0xFFFFFFFF);
    row = null;
    // Both image views and captions are recreated in a fixed order; the Wi-Fi pair stays hidden
    // until refresh decides a Wi-Fi code is shown.
    qrBox.removeAllViews();
    qrWifi = new ImageView(this); qrUrl = new ImageView(this);
    qrWifi.setScaleType(ImageView.ScaleType.FIT_CENTER);
    qrUrl.setScaleType(ImageView.ScaleType.FIT_CENTER);
    capWifi = caption("١) امسح بكاميرا الجوال للاتصال بشبكة محراب");
    capUrl = caption("امسح بكاميرا الجوال لفتح لوحة التحكم");
    qrBox.addView(qrWifi, new LinearLayout.LayoutParams(side, side));
    qrBox.addView(capWifi);
    qrBox.addView(qrUrl, new LinearLayout.LayoutParams(side, side));
    qrBox.addView(capUrl);
    qrWifi.setVisibility(View.GONE); capWifi.setVisibility(View.GONE);

    /** زر العودة يأخذ التركيز الأول. */
    Button back = button("العودة إلى شاشة العرض", v -> finish());
    qrBtn = button("تبديل الرمز", v -> toggleQr());
    // The QR box itself can take focus and clicks, so pressing OK on it switches codes just as the
    // toggle button does.
    qrBox.setFocusable(true); qrBox.setClickable(true);
    qrBox.setOnClickListener(v -> toggleQr());
    qrBox.setOnFocusChangeListener((v, f) -> v.setBackgroundColor(f ? 0x44F5C518 : 0));

    button("لوحة التحكم على هذه الشاشة (بالريموت)", v -> {
      // Passes one hour (3,600,000 ms) to MainActivity.quiet, opens the on-screen panel, then
      // closes this menu.
      MainActivity.quiet(3_600_000L);
      startActivity(new Intent(this, PanelActivity.class)); finish();
    });
    button("تشغيل نقطة الاتصال", v -> hotspot(true));
    button("إيقاف نقطة الاتصال", v -> hotspot(false));
    // The write-settings button is added only below API 26.
    if (Build.VERSION.SDK_INT < 26) button("منح إذن «تعديل إعدادات النظام» (لازم لنقطة الاتصال في Android 7)", v -> control("grantWriteSettings"));
    button("الاتصال بشبكة Wi-Fi موجودة (فتح الإعدادات)", v -> control("openWifiSettings"));
    button("إعدادات نقطة الاتصال في النظام", v -> control("openHotspotSettings"));
    button("سجل نقطة الاتصال (سبب عدم التشغيل)", v -> showHotspotLog());
    button("اتجاه الشاشة: " + orientationName(), v -> cycleOrientation());

    button("التاريخ والوقت (إعدادات التلفاز)", v -> {
      // 600,000 ms is ten minutes. If the device has no date settings screen, startActivity throws
      // and the toast points to the phone panel instead.
      MainActivity.quiet(600_000L);
      try { startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)); }
      catch (Throwable e) { Toast.makeText(this, "لا توجد شاشة التاريخ والوقت في هذا التلفاز — اضبط الساعة من لوحة التحكم في الجوال", Toast.LENGTH_LONG).show(); }
    });
    button("تحديد الموقع تلقائيًا (من الجهاز أو الإنترنت)", v -> locate());

    // The count comes from PermissionsActivity.missing and is recomputed on every build().
    List<?> missing = PermissionsActivity.missing(this);
    button("معالج الأذونات" + (missing.isEmpty() ? " (كلها مفعّلة)" : " (ينقص " + missing.size() + ")"),
        v -> PermissionsActivity.open(this));
    // The label depends on the current home role, which is why toggleHome calls build()
    // afterwards.
    button(homeEnabled() ? "إلغاء جعل محراب الواجهة الرئيسية"
                        : "جعل محراب الواجهة الرئيسية (أقوى تشغيل تلقائي)", v -> toggleHome());
    button("إعدادات التلفاز", v -> control("openSettings"));
    button("واجهة التلفاز الأصلية", v -> openTvLauncher());
    button("إعادة كلمة مرور الإدارة إلى 666666", v -> resetPassword());
    // finishAffinity closes this activity together with those below it in the same task.
    button("إغلاق محراب", v -> finishAffinity());

    text("تنبيه: كلمة مرور نقطة الاتصال منفصلة عن كلمة مرور لوحة الإدارة.", 13, 0xFFCDE7DF);
    // Focus is requested only after all views exist, so pressing OK right away leaves the menu.
    back.requestFocus();
    refresh();
    }

  /**
   * With fewer than two modes a toast explains instead. For example, modes [wifi, panel, remote]
   * with panel shown: index 1 gives (1+1)%3 = 2, so remote; a mode not in the list gives indexOf
   * -1, which selects the first mode.
   */
  private void toggleQr() {
    if (!qrBoth) {
      Toast.makeText(this, "يتبدل الرمز حين تعمل نقطة الاتصال أو التحكم عن بعد — الظاهر الآن رمز لوحة التحكم", Toast.LENGTH_SHORT).show();
      return;
    }
    int i = qrModes.indexOf(qrShow); qrShow = qrModes.get((i + 1) % qrModes.size()); refresh();
  }

  private void refresh() {
    new Thread(() -> {
      // Hotspot status and the panel URL are fetched off the main thread; every view change is
      // then posted to the main thread.
      engine.invalidateHotspot();
      JSONObject hs = engine.hotspotStatus();
      String url = engine.panelUrl();
      handler.post(() -> {
        StringBuilder sb = new StringBuilder();
        boolean hsOn = hs.optBoolean("enabled");
        String remoteUrl = engine.relay.status().optString("link", "");
        // Modes are rebuilt from what is available now: hotspot enabled, a non-null panel URL, a
        // non-empty relay link. If the shown mode is gone, the first available mode takes over;
        // with no modes, qrShow keeps its old value.
        qrModes.clear();
        if (hsOn) qrModes.add("wifi");
        if (url != null) qrModes.add("panel");
        if (!remoteUrl.isEmpty()) qrModes.add("remote");
        if (!qrModes.isEmpty() && !qrModes.contains(qrShow)) qrShow = qrModes.get(0);
        qrBoth = qrModes.size() > 1;
        // The Wi-Fi code shows only when the hotspot is on and selected; the remote code shows
        // only when selected and a link exists.
        boolean showWifi = hsOn && "wifi".equals(qrShow), showRemote = "remote".equals(qrShow) && !remoteUrl.isEmpty();
        int renderedSide = side;
        qrWifi.getLayoutParams().height = renderedSide; qrWifi.getLayoutParams().width = renderedSide;
        qrUrl.getLayoutParams().height = renderedSide; qrUrl.getLayoutParams().width = renderedSide;
        capWifi.setText(qrBoth ? "١) امسح بكاميرا الجوال للاتصال بشبكة محراب\nثم اضغط «عرض رمز لوحة التحكم»"
            : "امسح بكاميرا الجوال للاتصال بشبكة محراب");
        capUrl.setText(showRemote ? "التحكم عن بعد: امسح بجوال الإمام واحفظ الرابط — يعمل من أي مكان عبر الإنترنت"
            : hsOn && url != null ? "٢) بعد الاتصال بالشبكة امسح هذا لفتح لوحة التحكم"
            : "امسح بكاميرا الجوال لفتح لوحة التحكم");
        if (qrBtn != null) {
          // The label names the mode a press would switch to, using the same next-index formula as
          // toggleQr.
          String next = qrBoth ? qrModes.get((qrModes.indexOf(qrShow) + 1) % qrModes.size()) : "";
          qrBtn.setText(!qrBoth ? "تبديل الرمز (مع نقطة الاتصال أو التحكم عن بعد)"
              : "wifi".equals(next) ? "عرض رمز الاتصال بنقطة الاتصال" : "remote".equals(next) ? "عرض رمز التحكم عن بعد" : "عرض رمز لوحة التحكم");
        }
        // An empty reported password is replaced by a placeholder in the status text.
        if (hsOn) {
          sb.append("نقطة الاتصال: تعمل\nالشبكة: ").append(hs.optString("ssid", "—"))
            .append("\nكلمة المرور: ").append(hs.optString("password", "").length() > 0 ? hs.optString("password") : "غير مقروءة");
        } else sb.append("نقطة الاتصال: متوقفة");
        if (showWifi) {
          // Wi-Fi join payload. The SSID and password are inserted as the hotspot reports them,
          // with the special characters escaped as Engine does for the display.
          qrWifi.setImageBitmap(qrBitmap(Engine.qr("WIFI:T:WPA;S:" + Engine.esc(hs.optString("ssid")) + ";P:" + Engine.esc(hs.optString("password")) + ";;"), renderedSide));
          qrWifi.setVisibility(View.VISIBLE); capWifi.setVisibility(View.VISIBLE);
        }
        else { qrWifi.setImageBitmap(null); qrWifi.setVisibility(View.GONE); capWifi.setVisibility(View.GONE); }
        if (hs.optString("message").length() > 0) sb.append("\n").append(hs.optString("message"));
        sb.append("\nلوحة التحكم: ").append(url == null ? "لا يوجد اتصال شبكي" : url);
        JSONObject clock = engine.clock.status();
        sb.append("\nالساعة: ").append(clock.optBoolean("invalid")
            ? "غير مضبوطة — افتح لوحة التحكم من الجوال فتُضبط تلقائيًا"
            : "مضبوطة" + ("phone".equals(clock.optString("source")) ? " (من الجوال)" : "internet".equals(clock.optString("source")) ? " (من الإنترنت)" : ""));
        sb.append(NorlevexService.serverRunning() ? "" : "\n(خادم اللوحة لا يعمل حاليًا)");
        status.setText(sb.toString());
        // One image serves either the remote link or the panel URL, and never alongside the Wi-Fi
        // code. For example, with the hotspot on and qrShow set to wifi, only the Wi-Fi code
        // shows; one toggle shows only the panel code.
        boolean showUrl = (url != null || showRemote) && !showWifi;
        qrUrl.setImageBitmap(showUrl ? qrBitmap(Engine.qr(showRemote ? remoteUrl : url), renderedSide) : null);
        qrUrl.setVisibility(showUrl ? View.VISIBLE : View.GONE);
        capUrl.setVisibility(showUrl ? View.VISIBLE : View.GONE);
        /** إعادة حساب المقاسات بعد تبدّل الرموز. */
        qrBox.requestLayout();
      });
    }).start();
  }

  private void hotspot(boolean on) {
    // Starting the hotspot preselects the Wi-Fi code, so it appears once a later refresh reports
    // the hotspot enabled.
    if (on) qrShow = "wifi";
    Toast.makeText(this, on ? "جارٍ تشغيل نقطة الاتصال…" : "جارٍ الإيقاف…", Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      try {
        // SSID and password come from saved settings under network.ssid and network.pass, falling
        // back to the Defaults constants.
        if (on) engine.pf.hotspot().start(J.str(engine.savedSettings(), "network.ssid", Defaults.HOTSPOT_DEFAULT_SSID),
            J.str(engine.savedSettings(), "network.pass", Defaults.HOTSPOT_DEFAULT_PASS));
        else engine.pf.hotspot().stop();
      } catch (Throwable e) { engine.pf.log("hotspot: " + e); }
      // A failure is only logged; refresh is posted either way, so the status text shows the
      // actual hotspot state.
      handler.post(this::refresh);
    }).start();
  }

  private void control(String a) {
    // Runs on the UI thread; any exception is shown as a long toast carrying its message.
    try { engine.pf.control(a, new JSONObject()); }
    catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
  }

  private String orientationName() {
    // A missing or unrecognised value reads as automatic.
    switch (J.str(engine.savedSettings(), "display.orientation", "auto")) {
      case "landscape": return "عرضي";
      case "portrait": return "عمودي (تدوير 90°)";
      case "portrait_reverse": return "عمودي معكوس";
      case "landscape_reverse": return "عرضي معكوس";
      default: return "تلقائي";
    }
  }

  private void cycleOrientation() {
    // Steps to the next entry, wrapping from landscape_reverse to auto; an unknown stored value
    // leaves next at 0, so it moves to landscape.
    String[] order = {"auto", "landscape", "portrait", "portrait_reverse", "landscape_reverse"};
    JSONObject s = engine.savedSettings();
    String current = J.str(s, "display.orientation", "auto"); int next = 0;
    for (int i = 0; i < order.length; i++) if (order[i].equals(current)) next = i;
    J.set(s, "display.orientation", order[(next + 1) % order.length]);
    // The value is saved first, and build() then redraws so the button label shows the new name.
    engine.save(s);
    build(); // يظهر الاسم الجديد فورًا
  }

  /**
   * Time of the permission request, compared in onRequestPermissionsResult.
   */
  private long locAsked;

  private void locate() {
    // Only API 23 and above asks at runtime, and only while coarse location is missing and the
    // stored flag is unset; if requestPermissions throws, control falls through to locateNow.
    if (Build.VERSION.SDK_INT >= 23
        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && !getSharedPreferences("norlevex", MODE_PRIVATE).getBoolean("locNoDialog", false)) {
      locAsked = System.currentTimeMillis();
      try { requestPermissions(new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 77);
        return; } catch (Throwable ignored) {}
    }
    locateNow();
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] granted) {
    // Code 77 matches the request in locate(). Only the first result, fine location, is checked,
    // and location is attempted whether or not it was granted.
    if (code != 77) return;
    boolean ok = granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED;
    /** رفض فوري دون ظهور نافذة يعني أن النظام لن يسأل ثانية، فلا نطلب الإذن بعد ذلك. */
    if (!ok && System.currentTimeMillis() - locAsked < 350)
      getSharedPreferences("norlevex", MODE_PRIVATE).edit().putBoolean("locNoDialog", true).apply();
    locateNow();
  }

  private void locateNow() {
    Toast.makeText(this, "جارٍ تحديد الموقع من الجهاز، ثم عبر الإنترنت إن لزم…", Toast.LENGTH_LONG).show();
    new Thread(() -> {
      // A result with lat is applied to the engine before the UI update, so the toast can read
      // location.nearest from saved settings; without lat, the result's message is shown instead.
      JSONObject r = App.platform().requestLocation();
      if (r.has("lat")) engine.applyLocation(r.optDouble("lat"), r.optDouble("lon"), r.optString("source", "device"), false);
      handler.post(() -> {
        String m = "تم ضبط الموقع: " + J.str(engine.savedSettings(), "location.nearest", "")
            + (r.optBoolean("approx", false)
                ? " — تقريبي عبر الإنترنت، تأكد أنها مدينة المسجد (يمكن تعديلها من لوحة التحكم)" : "");
        Toast.makeText(this, r.has("lat") ? m : r.optString("message"), Toast.LENGTH_LONG).show();
        build();
      });
    }).start();
  }

  private boolean homeEnabled() { return App.platform().homeEnabled(); }

  private void toggleHome() {
    // enable inverts the current home role; build() then refreshes the label whether or not
    // setHome succeeded.
    boolean enable = !homeEnabled();
    if (enable) Toast.makeText(this, "اختر «محراب» ثم «دائمًا». للتراجع عد إلى هذه القائمة.", Toast.LENGTH_LONG).show();
    try { App.platform().setHome(enable); }
    catch (Throwable e) { Toast.makeText(this, "تعذر تغيير الواجهة الرئيسية", Toast.LENGTH_LONG).show(); }
    build();
  }

  /** يعيد كلمة مرور لوحة الإدارة إلى قيمتها الافتراضية بعد التأكيد. */
  private void resetPassword() {
    new AlertDialog.Builder(this)
        .setTitle("إعادة كلمة مرور الإدارة")
        .setMessage("ستعود كلمة مرور لوحة التحكم إلى 666666. متابعة؟")
        .setPositiveButton("نعم", (DialogInterface d, int i) -> {
          // Resets through the running service's auth when there is one, otherwise through a new
          // Auth over the engine store.
          if (NorlevexService.api() != null) NorlevexService.api().auth().resetToDefault();
          else new Auth(engine.store).resetToDefault();
          Toast.makeText(this, "أُعيدت كلمة المرور إلى 666666", Toast.LENGTH_LONG).show();
        })
        .setNegativeButton("إلغاء", null).show();
  }

  @Override protected void onResume() {
      super.onResume();
      // Marks the menu open, sets MainActivity.quietUntil to 0, calls maybeGranted, and refreshes
      // the QR codes and status from current state after any time spent in other screens.
      open = true;
      MainActivity.quietUntil = 0;
      NorlevexService.maybeGranted(this);
      refresh();
    }

  @Override protected void onPause() {
      super.onPause();
      open = false;
  }

  /** يعرض سبب فشل نقطة الاتصال كما سجّله النظام. */
  private void showHotspotLog() {
    new Thread(() -> {
      // Status is read off the main thread; its message and diag text appear in a dialog, with a
      // hint in place of an empty diag.
      JSONObject h = engine.pf.hotspot().status();
      handler.post(() -> {
        String diag = h.optString("diag", "");
        String shown = (h.optString("message").length() > 0 ? h.optString("message") + "\n\n" : "")
            + (diag.length() > 0 ? diag : "لم تُجر\u064e\u0651ب نقطة الاتصال بعد — اضغط «تشغيل نقطة الاتصال» ثم افتح هذا السجل.");
        new AlertDialog.Builder(this).setTitle("سجل نقطة الاتصال — صوّره إن لم تعمل")
            .setMessage(shown).setPositiveButton("إغلاق", null).show();
      });
    }).start();
  }

  /** يفتح أول واجهة رئيسية أخرى غير محراب. */
  private void openTvLauncher() {
    try {
      // Walks every HOME handler, skipping entries without activityInfo and those from this
      // package. It launches the first remaining one explicitly with NEW_TASK, after passing
      // 900,000 ms (fifteen minutes) to MainActivity.quiet.
      Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      for (ResolveInfo ri : getPackageManager().queryIntentActivities(home, 0)) {
        if (ri.activityInfo == null || getPackageName().equals(ri.activityInfo.packageName)) continue;
        MainActivity.quiet(900_000L);
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return;
      }
      Toast.makeText(this, "لم أجد واجهة أخرى في هذا الجهاز", Toast.LENGTH_LONG).show();
    } catch (Throwable e) { Toast.makeText(this, "تعذر فتح واجهة التلفاز", Toast.LENGTH_LONG).show(); }
  }
}
