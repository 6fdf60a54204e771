/*
 * Tests the auto-potion by writing the player's live health, stats and inventory arrays, then
 * waiting for the running game to drink and restore them. Small potions sit in inventory rows 0
 * and 6 and the given larger ones in rows 4 and 10; each drop is checked to use exactly one
 * potion, and the emptied stock to give only a warning.
 */
package app.inventory;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 6: auto-potion below half HP / MP drinks from the start stock; with none left the out-of-potions warning shows. */
public class Job06PotionTest {
    private Phone p;

    /**
     * Tabs.play can fail before p is set, so the null check keeps shutdown from hiding that
     * failure.
     */
    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void autoPotionAndWarning() {
        p = Tabs.play();
        Object pl = Play.player(p);
        // hp, st and bag are the game's own arrays, so writing them acts on the game and later
        // reads see its changes.
        int[] hp = Play.health(pl);
        short[] st = Play.stats(pl);
        short[][] bag = (short[][]) Phone.get(pl, "inventory");
        assertEquals("10 small red potions at start", 10, bag[0][2]);
        assertEquals("10 small blue potions at start", 10, bag[6][2]);

        hp[0] = 40;                                        // below 50 % of 120
        assertTrue("small red potion (+50) drunk", p.until(() -> hp[0] == 90, 2000));
        assertEquals(9, bag[0][2]);
        st[4] = 20;                                        // below 50 % of 60
        assertTrue("small blue potion (+50) drunk", p.until(() -> st[4] == 60, 2000));
        assertEquals(9, bag[6][2]);

        Tabs.give(p, 4, 6, 1);                             // 特大红药 beside the small ones: one potion a drop
        hp[0] = 40;
        assertTrue("特大红药 drunk", p.until(() -> bag[4][2] == 0, 2000));
        // Gives the game a few frames to try a second potion before counts are checked.
        p.frames(3);
        assertNull("no second potion tried at full HP", Tabs.dialog(p));
        assertEquals("no small red potion as well", 9, bag[0][2]);
        Tabs.give(p, 10, 6, 1);                            // the same for 特大蓝药
        st[4] = 20;
        assertTrue("特大蓝药 drunk", p.until(() -> bag[10][2] == 0, 2000));
        p.frames(3);
        assertEquals("no small blue potion as well", 9, bag[6][2]);

        // Clears rows 0 to 11, which covers every potion row used above.
        for (int i = 0; i < 12; i++) bag[i][2] = 0;
        hp[0] = 30;
        assertTrue("out of red potions warning", p.until(() -> Play.messages(p).contains("红药不足请及时补充！"), 2000));
        assertEquals("nothing drunk", 30, hp[0]);
    }
}
