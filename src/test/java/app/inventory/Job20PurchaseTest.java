package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 20: the gate guard asks for the activation (正版激活, product 0): its fee text is shown to the billing stand-in;
 *  unpaid he refuses and nothing is unlocked; paid, the activation is kept and he steps aside. */
public class Job20PurchaseTest {
    Phone p;
    /**
     * Payment is switched back off before shutdown, so a failed test does not leave it on.
     */
    @After public void down() { if (p != null) { Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", false); p.shutdown(); } }

    @Test public void activationGatesTheForest() {
        p = Tabs.play();
        Object guard = Play.unitAt(p, 252, 36);
        // The live array. Later reads see what the game wrote into it, so it is not fetched again.
        byte[] flags = (byte[]) Phone.get(Tabs.canvas(p), "flags");
        Talk.toGuard(p);
        Talk.bump(p, Phone.UP);
        String talk = Talk.through(p);
        assertTrue(talk, talk.contains("激活正版后再来吧"));
        assertTrue((String) Phone.get(p.cls("app.inventory.SmsSender"), "feeText"), ((String) Phone.get(p.cls("app.inventory.SmsSender"), "feeText")).startsWith("正版激活"));
        assertEquals("unpaid: not activated", 0, flags[6]);
        assertEquals("guard stays", 0, Play.state(guard)[7]);

        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        // Both parts are joined, so the reply is found whichever call returns it.
        talk = Talk.bump(p, Phone.UP) + Talk.through(p);
        assertTrue(talk, talk.contains("原来是正版勇者，请通过！"));
        assertEquals("paid: activated", 1, flags[6]);
        assertEquals("guard steps aside", -1, Play.state(guard)[7]);

        // the map purchases by the forest's entry (s1.txt scripts 9, 10): the map weapon (product 5, 'J' to the left)
        // and the map chest (product 6, 'D' to the right); unpaid refused, paid the sword and the chest's gold
        p.hold(Phone.UP);
        assertTrue("walked into the forest", p.until(() -> Play.scene(p) == 1, 4000));
        p.release(Phone.UP);
        Talk.through(p);
        java.util.Vector<?> gear = (java.util.Vector<?>) Phone.get(Tabs.player(p), "equipBag");
        int items = gear.size(), gold = Tabs.gold(p);
        // The guard part left payment on, so it is switched off for the unpaid map purchases.
        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", false);
        assertTrue(Talk.bump(p, Phone.LEFT).startsWith("地图武器"));
        Talk.through(p);
        Talk.go(p, Phone.RIGHT, 0, 13);
        assertEquals("宝箱已锁", Talk.bump(p, Phone.RIGHT));
        assertTrue(Talk.through(p).contains("地图宝箱"));
        // Both flags, items gained and gold gained are summed; the sum is 0 when the refusals
        // changed nothing.
        assertEquals("unpaid: no map weapon, no chest", 0, flags[3] + flags[4] + gear.size() - items + Tabs.gold(p) - gold);
        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        Talk.bump(p, Phone.RIGHT); Talk.through(p);
        // Paid, the chest gives exactly 1000 gold.
        assertEquals("paid: the chest's gold", gold + 1000, Tabs.gold(p));
        Talk.bump(p, Phone.LEFT); Talk.through(p);
        // The newest bag entry's id 0 is 10.
        assertEquals("paid: the map weapon 审判之剑", 10, ((short[]) gear.lastElement())[0]);
        // flags 3 and 4 are the two map purchases and must each be 1 now.
        assertEquals("both kept", 2, flags[3] + flags[4]);
    }

    /** The system list's 商城 (entry 3) sells the gold pack (product 4): its fee text names it; unpaid nothing
     *  changes, paid the gold comes; the discount (product 9) bought is kept in the global record. */
    @Test public void mallGoldPackAndDiscount() {
        p = Tabs.play();
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.until(() -> Tabs.state(p) == 12 && Tabs.screen(p) != null, 2000));
        // The first DOWN enters the list and three more reach entry 3.
        p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN);   // into the list, entry 3
        assertEquals("商城", Tabs.ask(p, Phone.FIRE));
        p.key(Phone.DOWN).key(Phone.FIRE);                                     // 金钱礼包
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("金钱礼包"), 2000));
        int gold = Tabs.gold(p);
        p.key(Phone.FIRE);                                                     // confirm the fee: unpaid
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("未付费"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals("unpaid: no gold", gold, Tabs.gold(p));

        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        Tabs.ask(p, Phone.FIRE);
        p.key(Phone.DOWN).key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("金钱礼包"), 2000));
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("购买成功"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals("paid: 10000 gold", gold + 10000, Tabs.gold(p));

        Tabs.ask(p, Phone.FIRE);
        // UP from the first row wraps to the last one.
        p.key(Phone.UP).key(Phone.FIRE);                                       // wrap up to 惊喜打折
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("惊喜打折"), 2000));
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("购买成功"), 2000));
        Tabs.answer(p, Phone.FIRE);
        // reboot keeps the RMS, so the discount must come back from the saved global record. The
        // wait allows up to 10 s for the world.
        p = p.reboot();
        assertTrue("shop prices halved after a restart", p.until(() -> Tabs.world(p) != null
                && ((int[]) Phone.get(Tabs.canvas(p), "bonusTable"))[0] == 1, 10000));
    }
}
