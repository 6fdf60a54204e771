package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 18: walking into the village chest (s0.txt 'C', script 6) opens it: the chest is gone and its loot is in the bag. */
public class Job18ChestTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void openTheChest() {
        p = Tabs.play();
        Object w = Tabs.world(p), chest = Play.unitAt(p, 252, 180);
        short[][] inv = (short[][]) Phone.get(Tabs.player(p), "inventory");
        int before = 0;
        // Column 2 of each inventory row is its count; the sum is the total carried.
        for (short[] row : inv) before += row[2];
        Talk.go(p, Phone.UP, 1, 8);
        p.hold(Phone.UP);
        // Unit state 7 becomes -1 once the chest is removed from the map.
        assertTrue("opened", p.until(() -> Play.state(chest)[7] == -1, 3000));
        p.release(Phone.UP);
        // A copy, because the lambda below needs an effectively final value.
        int b = before;
        assertTrue("loot in the bag", p.until(() -> { int n = 0; for (short[] row : inv) n += row[2]; return n > b; }, 3000));
        assertEquals("scene flag: stays open", 2, ((byte[][]) Phone.get(w, "sceneStates"))[0][6]);
    }
}
