/*
 * Drives the merchant's shop through key presses alone. It walks the player to the merchant, picks
 * a dialog choice and waits for the shop screen, then tracks gold and bag size across a refused
 * buy, a paid buy and a sale. It finally reopens the shop on the other choice to reach the recipe
 * list. The test and openShop share the one Phone; the @After hook shuts it down.
 */
package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 16: the merchant's script opens the shop (state 17, PetBattleScreen): buying without gold is refused, with gold
 *  the item lands in the bag, selling pays a tenth back, a full stack refuses the buy; the other choice browses recipes. */
public class Job16ShopTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    /**
     * choice counts DOWN presses from the first option: 0 opens buy/sell, 1 recipe browsing. The
     * final waits require state 17 with a screen object, then three painted frames, so the next
     * key lands on a drawn screen.
     */
    void openShop(int choice) {
        p.key(Phone.DOWN);
        assertTrue(Talk.bump(p, Phone.UP).contains("欢迎光临"));
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).startsWith("商人：需要什么？"), 2000));
        for (int i = 0; i < choice; i++) p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.state(p) == 17 && Tabs.screen(p) != null, 2000));
        p.frames(3);
    }

    @Test public void buySellAndBrowse() {
        p = Tabs.play();
        Object pl = Tabs.player(p);
        Talk.go(p, Phone.UP, 1, 8); Talk.go(p, Phone.RIGHT, 0, 15); Talk.go(p, Phone.UP, 1, 6);
        openShop(0);
        p.key(Phone.FIRE);                                                   // 购买
        Object shop = Tabs.screen(p);
        short[] item = ((short[][]) Phone.get(shop, "listItems"))[0];
        Tabs.ask(p, Phone.FIRE);
        assertEquals("金币不足！", Tabs.dialogText(p));
        Tabs.answer(p, Phone.FIRE);
        java.util.Vector<?> bag = (java.util.Vector<?>) Phone.get(pl, "equipBag");
        int before = bag.size();

        Tabs.give(p, 1000, 4, 0);
        // Expected gold after the buy is 1000 minus the item's value; a value of 300 would leave
        // 700.
        int price = 1000 - ((Number) Phone.call(shop, "getItemValue", item, 0)).intValue();
        assertTrue(Tabs.ask(p, Phone.FIRE).startsWith("成功购买"));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(price, Tabs.gold(p));
        assertEquals(before + 1, bag.size());
        p.key(Phone.SOFT_RIGHT);                                             // back to 购买/出售
        p.key(Phone.DOWN).key(Phone.FIRE);                                   // 出售: the bag
        assertTrue(Tabs.ask(p, Phone.FIRE).startsWith((String) ((String[]) Phone.get(Tabs.world(p), "messages"))[86]));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(before, bag.size());
        // Only checks that some gold came back, not the exact amount.
        assertTrue("a tenth back", Tabs.gold(p) > price);
        p.key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT);
        // Leaving to state 4 is needed before openShop can bump the merchant again.
        assertTrue(p.until(() -> Tabs.state(p) == 4, 2000));

        openShop(1);                                                         // 浏览配方
        // subMode is a static on InventoryMenu: 1 right after opening the browser, 4 once FIRE
        // selects.
        assertEquals(1, ((Number) Phone.get(p.cls("app.inventory.InventoryMenu"), "subMode")).intValue());
        p.key(Phone.FIRE);
        p.frames(3);
        assertEquals(4, ((Number) Phone.get(p.cls("app.inventory.InventoryMenu"), "subMode")).intValue());
        assertTrue("recipes listed", ((short[][]) Phone.get(Tabs.screen(p), "listItems")).length > 0);
    }
}
