package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 11: the equipment tab equips gear from the bag (the worn piece goes back), uses and discards items. */
public class Job11EquipmentTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void equipUseDiscard() {
        p = Tabs.play();
        Object pl = Tabs.player(p);
        short[] stats = (short[]) Phone.get(pl, "stats");
        int str = stats[7];
        // Arguments are equip id, category, count.
        Tabs.give(p, 1, 0, 1);                                   // 铁剑 (strength +3) into the bag
        Tabs.openTab(p, 1);
        p.key(Phone.DOWN).key(Phone.DOWN);                       // page, then the bag grid of the weapon category
        Object scr = Tabs.screen(p);
        assertTrue(p.until(() -> ((Number) Phone.get(scr, "hpDiff")).intValue() > 0, 2000)); // stat-difference preview
        p.key(Phone.FIRE);                                       // options: 装备 first
        // Option code 0 is 装备, the first option.
        assertEquals(0, ((byte[]) Phone.get(scr, "extraStats"))[0]);
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("铁剑"), 2000));
        Tabs.answer(p, Phone.FIRE);
        short[][] worn = (short[][]) Phone.get(pl, "equipSlots");
        // Worn ids are stored + 1, so equip 1 reads 2.
        assertEquals(2, worn[0][0]);                             // equip id 1 worn (stored +1)
        assertEquals(str + 3, stats[7]);
        java.util.Vector<?> bag = (java.util.Vector<?>) Phone.get(pl, "equipBag");
        assertEquals(1, bag.size());                             // the wooden sword went back to the bag
        // Equip 0, the wooden sword, is the bag's only entry.
        assertEquals(0, ((short[]) bag.elementAt(0))[0]);

        int[] hp = (int[]) Phone.get(pl, "health");
        // HP is lowered so the potion's healing can be seen.
        hp[0] = 20;
        p.key('1').key(Phone.DOWN);                              // key 1: previous category (0 -> 8, items), then its grid
        assertEquals(8, ((Number) Phone.get(scr, "pageIndex")).intValue());
        p.key(Phone.FIRE);                                       // 小红药: options 使用/说明/丢弃
        // The option codes for an item: 2 使用, 8 说明, 9 丢弃.
        assertArrayEquals(new byte[] {2, 8, 9}, (byte[]) Phone.get(scr, "extraStats"));
        p.key(Phone.FIRE);
        short[][] inv = (short[][]) Phone.get(pl, "inventory");
        assertTrue(p.until(() -> inv[0][2] == 9, 2000));
        assertTrue(hp[0] > 20);
        p.key(Phone.FIRE).key(Phone.DOWN).key(Phone.DOWN);       // 丢弃, confirmed
        assertEquals("确定要丢弃该物品吗？", Tabs.ask(p, Phone.FIRE));
        Tabs.answer(p, Phone.FIRE);
        // Discarding removes the whole stack: 9 -> 0.
        assertEquals(0, inv[0][2]);
    }
}
