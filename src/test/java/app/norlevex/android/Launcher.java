package app.norlevex.android;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part of a TV, for running the app by hand (excluded from the normal test run):
 *   mvn -B test -Dtest=Launcher
 * It starts the App and MainActivity from the launcher intent on a 1920×1080 screen, runs the main
 * looper in real time, builds the activities and services the app starts, writes the top screen to
 * a PNG every second, and reads remote keys (MENU, DPAD_UP/DOWN/LEFT/RIGHT, DPAD_CENTER, ENTER,
 * BACK) through the top window as a device's input does, "tap X Y", "allow" or "deny" (the answer
 * to the system's permission question, which the host asks) and "quit" from a file
 * (-Dnorlevex.input, default target/launcher/input.txt) or, with -Dnorlevex.stdin=true, from
 * standard input. It prints the address a web screen loads.
 * -Dnorlevex.lat / -Dnorlevex.lon give the device a location (a TV without GPS has none).
 */
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = Launcher.TvResources.class)
public class Launcher extends AppTestBase {

    /** A TV's framework value: a screen being built is not in touch mode, so the focus it asks for holds. */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject private Resources real;

        @Implementation protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class) interface Real { @Direct boolean getBoolean(int id); }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The permission question on screen: the activity that asked, and the question's intent (what it asked). */
    private Activity asking;
    private Intent question;
    private final Set<ShadowActivity.PermissionsRequest> asked = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The screenshot's frame, kept while the window's size stays. */
    private Bitmap frame;
    private Canvas canvas;
    /** The window with the input focus. */
    private View focusWindow;

    @SuppressWarnings("unchecked")
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("norlevex.out", "target/launcher")).getAbsoluteFile();
        out.mkdirs();
        File screen = new File(out, "screen.png");
        File inputFile = new File(System.getProperty("norlevex.input", new File(out, "input.txt").getPath())).getAbsoluteFile();
        new FileOutputStream(inputFile).close();
        String lat = System.getProperty("norlevex.lat"), lon = System.getProperty("norlevex.lon");
        if (lat != null && lon != null) {
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(Double.parseDouble(lat));
            l.setLongitude(Double.parseDouble(lon));
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        knowMedia();
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false); // a remote, not a touch screen
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup());
        System.out.println("data folder: " + App.platform().dataDir());
        System.out.println("screen: " + screen);
        System.out.println("remote keys: append lines to " + inputFile);

        BufferedReader in = Boolean.getBoolean("norlevex.stdin")
                ? new BufferedReader(new InputStreamReader(System.in)) : new BufferedReader(new FileReader(inputFile));
        long startUp = SystemClock.uptimeMillis(), startReal = System.nanoTime(), lastShot = 0;
        boolean printedUrl = false;
        String webUrl = null;
        while (true) {
            Thread.sleep(100);
            long target = startUp + (System.nanoTime() - startReal) / 1_000_000L;
            if (target > SystemClock.uptimeMillis())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(target - SystemClock.uptimeMillis()));
            knowMedia();
            hostStep(app);
            if (!printedUrl && NorlevexService.serverRunning()) {
                printedUrl = true;
                System.out.println("panel: http://127.0.0.1:" + NorlevexService.httpPort() + "/");
            }
            WebView web = stack.isEmpty() ? null : find(stack.peek().get().getWindow().getDecorView());
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(webUrl)) System.out.println("web page: " + url);
            webUrl = url;
            if (System.currentTimeMillis() - lastShot >= 1000 && !stack.isEmpty()) {
                lastShot = System.currentTimeMillis();
                shot(stack.peek().get(), screen);
            }
            while (in.ready() || Boolean.getBoolean("norlevex.stdin")) {
                String line = in.readLine();
                if (line == null || "quit".equals(line.trim())) { System.out.println("quit"); return; }
                input(line.trim());
                if (!in.ready()) break;
            }
        }
    }

    /** Builds what the app started, and takes down what it finished. */
    @SuppressWarnings("unchecked")
    private void hostStep(Application app) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null) continue;
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) {
                s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                services.put(name, s);
            }
            s.withIntent(i).startCommand(0, 1);
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) { ask(i); continue; }
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("no such screen on this host: " + i);
                continue;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            ActivityController<? extends Activity> existing = null;
            for (ActivityController<? extends Activity> a : stack) if (a.get().getClass() == cls) existing = a;
            if (existing != null && existing == stack.peek()) { existing.newIntent(i); continue; }
            if (!stack.isEmpty()) stack.peek().pause().stop();
            if (existing != null && (i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                stack.remove(existing);
                stack.push(existing);
                existing.newIntent(i).restart().start().resume();
            } else {
                stack.push(Robolectric.buildActivity(cls, i).setup());
            }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().start().resume();
        }
        for (java.util.Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> a = it.next();
            if (a != stack.peek() && a.get().isFinishing()) { a.destroy(); it.remove(); }
        }
        View w = stack.isEmpty() ? null : topWindow(); // the top window has the input focus, as on a device
        if (w != focusWindow && w != null && w.getViewRootImpl() != null) {
            if (focusWindow != null && focusWindow.getViewRootImpl() != null) windowFocus(focusWindow, false);
            windowFocus(w, true);
            focusWindow = w;
        }
    }

    /** The system's permission question: the activity that asked last and was not answered yet. */
    private void ask(Intent intent) {
        for (ActivityController<? extends Activity> a : stack) {
            ShadowActivity.PermissionsRequest r = shadowOf(a.get()).getLastRequestedPermission();
            if (r == null || !asked.add(r)) continue;
            asking = a.get();
            question = intent;
            System.out.println("the app asks for " + String.join(", ", r.requestedPermissions) + ": answer with a line allow or deny");
            return;
        }
    }

    private void answer(boolean allow) {
        if (question == null) { System.out.println("no permission question is open"); return; }
        String[] perms = question.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        int[] results = new int[perms.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Activity a = asking;
        Intent intent = question;
        asking = null;
        question = null;
        // as a device does: the question's result goes back to the activity, which clears its request in progress
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, data);
    }

    /** The window keys go to: a dialog shown over the screens, else the top screen. */
    private View topWindow() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    private static void windowFocus(View window, boolean focus) {
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(focus);
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private void input(String line) {
        if (stack.isEmpty() || line.isEmpty()) return;
        if (line.equals("allow") || line.equals("deny")) { answer(line.equals("allow")); return; }
        Activity top = stack.peek().get();
        if (line.startsWith("tap ")) {
            String[] p = line.split("\\s+");
            float x = Float.parseFloat(p[1]), y = Float.parseFloat(p[2]);
            long t = SystemClock.uptimeMillis();
            top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            top.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + line.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("unknown input: " + line); return; }
        // as a device's input does: the view root looks for the next focus with the arrows
        android.view.ViewRootImpl root = topWindow().getViewRootImpl();
        long t = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    }

    private void shot(Activity a, File file) {
        try {
            View v = a.getWindow().getDecorView();
            int w = v.getWidth() > 0 ? v.getWidth() : 1920, h = v.getHeight() > 0 ? v.getHeight() : 1080;
            if (v.getWidth() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, w, h);
            }
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
                if (frame != null) frame.recycle();
                frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(frame);
            }
            frame.eraseColor(0);
            v.draw(canvas);
            View top = topWindow();
            if (top != v) { // a dialog, centred as a device shows it
                canvas.save();
                canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
                top.draw(canvas);
                canvas.restore();
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { frame.compress(Bitmap.CompressFormat.PNG, 100, o); }
            tmp.renameTo(file);
        } catch (Throwable e) {
            System.out.println("screen capture failed: " + e);
        }
    }
}
