package app.inventory;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Job 3: walking by keys and touch, the camera following, walls and units blocking, warps with the banner, '#' minimap. */
public class Job03WalkTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void walkBlockWarpAndMinimap() throws Exception {
        p = Tabs.play();
        Object pl = Play.player(p), w = Tabs.world(p);
        short[] pos = Play.stats(pl), view = (short[]) Phone.get(w, "viewRect");
        assertEquals("starts in the village", 0, Play.scene(p));

        // keys: walking left moves the player and the camera follows; the west wall stops him
        int x0 = pos[0], cam0 = view[6];
        Play.walk(p, Phone.LEFT, 600);
        assertTrue("moved left", pos[0] < x0);
        assertTrue("camera followed", view[6] > cam0);
        Play.walk(p, Phone.LEFT, 3000);
        assertTrue("wall (column 0) blocks: x=" + pos[0], pos[0] >= 24 && pos[0] < 60);

        // touch: a tap right of the player walks him right
        int x1 = pos[0];
        int sx = pos[0] + view[6], sy = pos[1] + view[7];
        for (int i = 0; i < 5; i++) p.tap(sx + 80, sy - 10);
        assertTrue("tap walked right", pos[0] > x1);

        // '#' cycles the minimap off -> small -> large -> off, and draws it in the top-left corner
        BufferedImage off = shot("mm0");
        p.key(35);
        assertEquals(1, Phone.get(w, "minimapMode"));
        p.frames(3);
        assertFalse("small minimap drawn", same(off, shot("mm1"), 0, 0, 40, 36));
        p.key(35);
        assertEquals(2, Phone.get(w, "minimapMode"));
        p.key(35);
        assertEquals(0, Phone.get(w, "minimapMode"));

        // the warp north of the guard (script 8 of s0): touching it runs its script as GameWorld.findTarget does
        Object warp = Play.unitAt(p, 252, 12);
        Class<?> se = p.cls("app.inventory.ScriptEvent");
        Constructor<?> c = se.getDeclaredConstructor(int.class, int.class, int.class, p.cls("app.inventory.Unit"));
        c.setAccessible(true);
        p.ui(() -> {
            int target = ((Number) Phone.call(w, "accessSceneState", -1, 8, 0, false)).intValue();
            ((java.util.Vector<Object>) Phone.get(w, "effects")).addElement(c.newInstance(8, 4, target, warp));
            Phone.set(Tabs.canvas(p), "screenState", (byte) 4);
            return Phone.call(w, "accessState", 0, 18, true);
        });
        assertTrue("warped into the forest: scene " + Play.scene(p), p.until(() -> Play.scene(p) == 1, 5000));
        assertTrue("scene-name banner", p.until(() -> "幽暗森林".equals(first(w)), 2000));
        for (int i = 0; i < 60 && (Tabs.state(p) != 4 || Tabs.dialog(p) != null); i++) p.key(Phone.FIRE).wait(100);
        assertEquals("free to walk in the forest", 4, Tabs.state(p));

        // walking south onto the forest's exit 'e' warps back to the village
        pos = Play.stats(Play.player(p));
        for (int i = 0; i < 10 && Play.scene(p) == 1; i++) Play.walk(p, Phone.DOWN, 400);
        assertTrue("walked back to the village", p.until(() -> Play.scene(p) == 0, 3000));
        assertTrue("village banner", p.until(() -> "晨曦村".equals(first(w)), 2000));
    }

    private static Object first(Object w) { Vector<?> v = (Vector<?>) Phone.get(w, "messageQueue"); return v.isEmpty() ? null : v.elementAt(0); }

    private BufferedImage shot(String name) throws Exception {
        return javax.imageio.ImageIO.read(p.screenshot(new File("target/job03/" + name + ".png")));
    }

    private static boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }
}
