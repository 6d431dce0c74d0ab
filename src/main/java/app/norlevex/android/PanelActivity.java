/*
 * Shows the local control server's web panel full screen in a WebView, for remote-control
 * navigation. onCreate refuses to open unless the engine, the service's Api and a running server
 * are all present. It then sets a local-session cookie for the loopback origin and loads the page
 * with tv=1. The open flag, set in onResume and onPause, and a one-hour quiet window keep
 * NorlevexService from pushing MainActivity over the panel. finish clears the quiet window so
 * automatic reopening can resume.
 */
package app.norlevex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.norlevex.core.Engine;
import app.norlevex.core.server.Api;

/**
 * لوحة التحكم على شاشة التلفاز: WebView يحمّل الخادم المحلي بجلسة محلية.
 */
public final class PanelActivity extends Activity {

    /**
     * NorlevexService.bringToFront reads this flag and skips reopening the display while it is
     * true.
     */
    static volatile boolean open;
    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // الشاشة لا تنطفئ ما دامت اللوحة مفتوحة.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Engine eng = App.engine();
        Api api = NorlevexService.api();
        // If any of the three is missing, the user gets a toast and the activity closes; that
        // finish also clears the quiet window.
        if (eng == null || api == null || !NorlevexService.serverRunning()) {
            Toast.makeText(this, "خادم لوحة التحكم لا يعمل الآن", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        // Uses the service's port, or 8080 when no server object exists.
        String origin = "http://127.0.0.1:" + NorlevexService.httpPort();
        // كوكي الجلسة المحلية قبل تحميل اللوحة.
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Cookie "mt" carries the Api's local session for every path, set before loadUrl so
            // the first request already has it; flush then persists it.
            cm.setCookie(origin,
                    "mt=" + api.auth().localSession() + "; Path=/");
            cm.flush();
        } catch (Throwable e) { CrashLog.record(PanelActivity.this, "لوحة التحكم على الشاشة", e, false); }
        try {
            // Building a WebView throws on devices with no WebView provider; that case is recorded
            // and the activity closes with a message.
            web = new WebView(this);
        } catch (Throwable e) {
            CrashLog.record(this, "لوحة التحكم على الشاشة", e, false);
            Toast.makeText(this, "هذا التلفاز لا يحتوي متصفح النظام (WebView). افتح لوحة التحكم من الجوال.", Toast.LENGTH_LONG).show();
            finish(); return;
        }
        web.setBackgroundColor(Color.parseColor("#062A22"));
        WebSettings w = web.getSettings();
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);
        w.setTextZoom(115);                                   // تكبير النص للشاشة الكبيرة
        w.setMediaPlaybackRequiresUserGesture(true);
        w.setAllowFileAccess(false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {            // تُحجب الروابط خارج الخادم المحلي
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith("http://127.0.0.1:") && !url.startsWith("http://localhost:");
            }
        });
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        web.loadUrl(origin + "/?tv=1");
        web.requestFocus(View.FOCUS_DOWN);
        Toast.makeText(this, "تنقّل بأسهم الريموت وزر OK — زر الرجوع يعيدك إلى العرض", Toast.LENGTH_LONG).show();
    }

    /**
     * Each resume renews a quiet window of 3,600,000 ms (one hour), so the service does not reopen
     * the display over the panel.
     */
    @Override protected void onResume() { super.onResume(); open = true; MainActivity.quiet(3_600_000L); }
    @Override protected void onPause() { super.onPause(); open = false; }

    /** زر الرجوع يتنقّل داخل اللوحة ما دام فيها سجلّ، وإلا يغلقها. */
    @Override public boolean onKeyDown(int kc, KeyEvent ev) {
        // Back goes back in page history first; only without history does it fall through and
        // close the panel.
        if (kc == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(kc, ev);
    }

    /** يُلغي فترة الهدوء عند الخروج ليعود العرض. */
    @Override public void finish() {
        // Setting zero lets the quietUntil check in bringToFront pass at once.
        MainActivity.quietUntil = 0L;
        super.finish();
    }

    @Override protected void onDestroy() {
        if (web != null) {
            // Destroys the WebView so it releases its resources when the activity ends.
            try { web.destroy(); } catch (Throwable ignored) { }
            web = null;
        }
        super.onDestroy();
    }
}
