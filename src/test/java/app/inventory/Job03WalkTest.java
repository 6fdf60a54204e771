package app.inventory;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Job 3: walking by keys and touch, the camera following, walls and units blocking, warps with the banner, '#' minimap. */
public class Job03WalkTest {
    private Phone p;

    /**
     * The paid flag is set on the SmsSender class, not an instance. It is cleared here because
     * Talk.toForest leaves it paid.
     */
    @After public void off() { if (p != null) { Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", false); p.shutdown(); } }

    @Test public void walkBlockWarpAndMinimap() throws Exception {
        p = Tabs.play();
        Object pl = Play.player(p), w = Tabs.world(p);
        // pos and view are the live arrays, so later reads see the moves without fetching them
        // again.
        short[] pos = Play.stats(pl), view = (short[]) Phone.get(w, "viewRect");
        assertEquals("starts in the village", 0, Play.scene(p));

        // keys: walking left moves the player and the camera follows; the west wall stops him
        int x0 = pos[0], cam0 = view[6];
        Play.walk(p, Phone.LEFT, 600);
        assertTrue("moved left", pos[0] < x0);
        // The camera offset grows as the player goes left. The screen position is world + offset
        // (see the tap below).
        assertTrue("camera followed", view[6] > cam0);
        Play.walk(p, Phone.LEFT, 3000);
        // Column 0 is wall, so x must stay at 24 or more, but still be near it.
        assertTrue("wall (column 0) blocks: x=" + pos[0], pos[0] >= 24 && pos[0] < 60);

        // touch: a tap right of the player walks him right
        int x1 = pos[0];
        // Turns world coordinates into screen coordinates for the tap.
        int sx = pos[0] + view[6], sy = pos[1] + view[7];
        for (int i = 0; i < 5; i++) p.tap(sx + 80, sy - 10);
        assertTrue("tap walked right", pos[0] > x1);

        // '#' cycles the minimap off -> small -> large -> off, and draws it in the top-left corner
        BufferedImage off = shot("mm0");
        // 35 is the key code of '#'.
        p.key(35);
        assertEquals(1, Phone.get(w, "minimapMode"));
        p.frames(3);
        // Only the 40x36 top-left corner is compared, where the minimap is drawn.
        assertFalse("small minimap drawn", same(off, shot("mm1"), 0, 0, 40, 36));
        p.key(35);
        assertEquals(2, Phone.get(w, "minimapMode"));
        p.key(35);
        assertEquals(0, Phone.get(w, "minimapMode"));

        // the activation paid (Job 20), the guard steps aside: walking north between the gate posts onto the warp
        // (script 8 of s0) enters the forest
        Talk.toForest(p);
        assertEquals("walked into the forest", 1, Play.scene(p));
        assertTrue("scene-name banner", p.until(() -> "幽暗森林".equals(first(w)), 2000));
        Talk.through(p);                                                       // free to walk in the forest

        // walking south onto the forest's exit 'e' warps back to the village
        pos = Play.stats(Play.player(p));
        // Up to ten 400 ms walks, stopping as soon as the scene changes.
        for (int i = 0; i < 10 && Play.scene(p) == 1; i++) Play.walk(p, Phone.DOWN, 400);
        assertTrue("walked back to the village", p.until(() -> Play.scene(p) == 0, 3000));
        assertTrue("village banner", p.until(() -> "晨曦村".equals(first(w)), 2000));
        // The guard at 252,36 keeps state[7] = -1 after the round trip.
        assertEquals("the guard still stands aside", -1, Play.state(Play.unitAt(p, 252, 36))[7]);
    }

    /**
     * Returns the oldest queued message, or null when the queue is empty.
     */
    private static Object first(Object w) { Vector<?> v = (Vector<?>) Phone.get(w, "messageQueue"); return v.isEmpty() ? null : v.elementAt(0); }

    private BufferedImage shot(String name) throws Exception {
        return javax.imageio.ImageIO.read(p.screenshot(new File("target/job03/" + name + ".png")));
    }

    /**
     * The right and bottom edges are exclusive: 0,0 to 40,36 checks 40x36 pixels.
     */
    private static boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }
}
