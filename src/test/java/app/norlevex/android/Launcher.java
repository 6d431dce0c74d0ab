package app.norlevex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The host's part of a TV, for running the app by hand (excluded from the normal test run):
 *   mvn -B test -Dtest=Launcher
 * It starts the App and MainActivity from the launcher intent on a 1920×1080 screen, runs the main
 * looper in real time, builds the activities and services the app starts, writes the top screen to
 * a PNG every second, and reads remote keys (MENU, DPAD_UP/DOWN/LEFT/RIGHT, DPAD_CENTER, ENTER,
 * BACK), "tap X Y" and "quit" from a file (-Dnorlevex.input, default target/launcher/input.txt)
 * or, with -Dnorlevex.stdin=true, from standard input.
 * -Dnorlevex.lat / -Dnorlevex.lon give the device a location (a TV without GPS has none).
 */
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class Launcher extends AppTestBase {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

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
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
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
    }

    private void input(String line) {
        if (stack.isEmpty() || line.isEmpty()) return;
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
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void shot(Activity a, File file) {
        try {
            View v = a.getWindow().getDecorView();
            int w = v.getWidth() > 0 ? v.getWidth() : 1920, h = v.getHeight() > 0 ? v.getHeight() : 1080;
            if (v.getWidth() == 0) {
                v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, w, h);
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bmp));
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
            tmp.renameTo(file);
            bmp.recycle();
        } catch (Throwable e) {
            System.out.println("screen capture failed: " + e);
        }
    }
}
