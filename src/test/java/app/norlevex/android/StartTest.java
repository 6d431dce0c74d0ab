package app.norlevex.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartTest {

    @Test public void appStartsTheEngineAndMainActivityDrawsAFrame() {
        assertNotNull(App.engine());
        assertNull(App.initError);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NorlevexService.class.getName(), service.getComponent().getClassName());
        android.view.ViewGroup root = (android.view.ViewGroup) a.findViewById(android.R.id.content);
        android.view.View view = ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertTrue(view instanceof DisplayView);
        view.layout(0, 0, 960, 540);
        Bitmap bmp = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int y = 0; y < 540; y += 9) for (int x = 0; x < 960; x += 9) colours.add(bmp.getPixel(x, y));
        assertTrue("colours " + colours.size(), colours.size() > 20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
