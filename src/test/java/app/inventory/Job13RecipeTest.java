package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 13: the recipe tab crafts gear from materials and gold; a locked recipe is activated with a 超级配方. */
public class Job13RecipeTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void craftAndActivate() {
        p = Tabs.play();
        Object pl = Tabs.player(p);
        // Materials sit in the inventory after materialOffset; ore is material 3, so its row is 3
        // + offset.
        int ore = 3 + ((Number) Phone.get(pl, "materialOffset")).intValue();
        short[][] inv = (short[][]) Phone.get(pl, "inventory");
        Tabs.give(p, 3, 5, 3);                                   // 铁矿石 x3 (material 3)
        // Category 4 is gold, and the first argument is the amount.
        Tabs.give(p, 500, 4, 0);                                 // 500 gold
        Tabs.openTab(p, 3);
        p.key(Phone.DOWN).key(Phone.FIRE);                       // weapon recipes; the row gets focus: recipe 0 = 铁剑
        String shown = Tabs.shown(p);                            // its materials: 3 铁矿石 and 200 gold (魂), against what is carried
        // Shown cells are joined by '|', and each material reads carried/needed.
        assertTrue(shown, shown.contains("铁矿石|" + inv[ore][2] + "/3") && shown.contains("魂|500/200"));
        p.key(Phone.FIRE);                                       // options: 合成 first
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("合成成功"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(0, inv[ore][2]);                            // 3 ore and 200 gold spent
        // 500 - 200 = 300.
        assertEquals(300, Tabs.gold(p));
        java.util.Vector<?> bag = (java.util.Vector<?>) Phone.get(pl, "equipBag");
        // The bag was empty, so the crafted sword is element 0.
        assertEquals(1, ((short[]) bag.elementAt(0))[0]);        // 铁剑 in the bag

        short[][] recipes = (short[][]) Phone.get(pl, "gridState");
        // recipes[i][2]: 2 is locked, 0 is active.
        assertEquals(2, recipes[5][2]);                          // recipe 5 (审判之剑) is locked
        p.key(Phone.RIGHT).key(Phone.FIRE);
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("激活"));
        p.key(Phone.FIRE);                                       // yes, but no 超级配方
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("超级配方不足"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(2, recipes[5][2]);

        Tabs.give(p, 68, 6, 1);                                  // 超级配方
        // FIRE on the same recipe asks again.
        p.key(Phone.FIRE);
        Tabs.ask(p, Phone.FIRE);
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("激活成功"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(0, recipes[5][2]);
        // The 超级配方 is item row 68, with no offset, and activation uses it up.
        assertEquals(0, inv[68][2]);
    }
}
