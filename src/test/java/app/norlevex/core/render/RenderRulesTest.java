/*
 * Checks that MirrorGfx, wrapping another Gfx, reflects drawing about a vertical axis even after a
 * translate and a rotate. The target is a dynamic proxy that replays translate and rotate into an
 * AffineTransform, so the rectangle's final bounds show what the wrapper actually forwarded.
 */
package app.norlevex.core.render;

import static org.junit.Assert.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class RenderRulesTest {

    @Test public void mirroredDrawingTurnsAboutTheMirroredOrigin() {
        AffineTransform at = new AffineTransform();
        Rectangle2D[] drawn = new Rectangle2D[1];
        // the target keeps its transform and records where a rect lands
        Gfx target = (Gfx) Proxy.newProxyInstance(Gfx.class.getClassLoader(), new Class<?>[]{Gfx.class}, (o, m, a) -> {
            if (m.getName().equals("translate")) at.translate((Float) a[0], (Float) a[1]);
            if (m.getName().equals("rotate")) at.rotate(Math.toRadians((Float) a[0]));
            // rect's arguments are read as two corners, so width and height are the corner
            // differences: here 10 by 1.
            if (m.getName().equals("rect")) drawn[0] = at.createTransformedShape(new Rectangle2D.Float(
                    (Float) a[0], (Float) a[1], (Float) a[2] - (Float) a[0], (Float) a[3] - (Float) a[1])).getBounds2D();
            return null;
        });
        MirrorGfx g = new MirrorGfx(target);
        // With the axis at 1000, the expected bars match x becoming 1000 minus x: the unmirrored
        // span 299..300 turns into 700..701, while y is left alone.
        g.axis(1000);
        g.translate(300, 200);
        g.rotate(90);
        g.rect(0, 0, 10, 1, 0xFFFFFFFF);
        // unmirrored this bar runs down from (300, 200) over x 299..300; mirrored, over x 700..701
        assertEquals(700, drawn[0].getMinX(), 1e-3);
        assertEquals(701, drawn[0].getMaxX(), 1e-3);
        assertEquals(200, drawn[0].getMinY(), 1e-3);
        assertEquals(210, drawn[0].getMaxY(), 1e-3);
    }
}
