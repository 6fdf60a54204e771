package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 10: the attribute tab shows the stats, allocates points, and resets them for 10,000 gold. */
public class Job10AttributeTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void allocateAndResetPoints() {
        p = Tabs.play();
        Object pl = Phone.get(Tabs.world(p), "player");
        short[] stats = (short[]) Phone.get(pl, "stats");
        // stats[7] is the stat raised by attribute 0.
        int str = stats[7];
        // The cast keeps the boxed value a Short.
        Phone.set(pl, "attributePoints", (short) 2);                  // two unspent attribute points (a level-up gives 3)
        p.key(Phone.SOFT_LEFT);                                  // open the tabs: attribute tab first
        assertTrue(p.until(() -> Tabs.state(p) == 6, 2000));
        p.key(Phone.DOWN).key(Phone.FIRE);                       // into the page, spend one on attribute 0
        assertTrue(p.until(() -> stats[7] == str + 1, 2000));
        assertEquals(1, ((Number) Phone.get(pl, "attributePoints")).intValue());
        assertEquals(1, ((short[]) Phone.get(pl, "spentAttributePoints"))[0]);

        Class<?> bs = p.cls("app.inventory.BattleScreen");
        // totalGold is set on the BattleScreen class. 9999 is one short of the 10000 fee.
        Phone.set(bs, "totalGold", 9999);                        // reset with too little gold: refused
        assertTrue(Tabs.ask(p, '0').contains("10000"));
        p.key(Phone.FIRE);                                       // yes
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("金钱不足"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(str + 1, stats[7]);

        Phone.set(bs, "totalGold", 12000);                       // enough gold: the point comes back
        Tabs.ask(p, '0');
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> stats[7] == str, 2000));
        Tabs.answer(p, Phone.FIRE);
        // 12000 - 10000 = 2000.
        assertEquals(2000, ((Number) Phone.get(bs, "totalGold")).intValue());
        // One unspent point plus the one refunded gives 2.
        assertEquals(2, ((Number) Phone.get(pl, "attributePoints")).intValue());
        assertEquals(6, Tabs.state(p));
    }
}
