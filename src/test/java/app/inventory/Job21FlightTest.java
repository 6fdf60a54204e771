package app.inventory;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 21: '0' flies only once the story opened flight (the Forest King's death script, s1.txt script 8) and it is
 *  bought (product 2) in a game activated at the guard; the stand-in answers unpaid unless the test pays. */
public class Job21FlightTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    /**
     * flyMode is a static of SkillManager.
     */
    private boolean flying() { return (Boolean) Phone.get(p.cls("app.inventory.SkillManager"), "flyMode"); }

    @Test public void flightOpenedByTheStoryThenBoughtThenFlown() {
        p = Tabs.play();
        Object pl = Play.player(p);
        Talk.toForest(p);
        Talk.through(p);
        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", false);
        // 48 is the key code of '0' on MIDP phones. Before the story opens flight the key only
        // answers with this refusal.
        assertEquals("未开启飞行剧情", Tabs.ask(p, 48));
        Tabs.answer(p, Phone.FIRE);
        assertFalse(flying());

        Object boss = Play.unitAt(p, 300, 84);                // the Forest King falls to a lethal hit
        // Run on the event thread, where the game's own handlers run.
        p.ui(() -> Talk.fell(boss));
        assertTrue("his death script", p.until(() -> Tabs.dialog(p) != null, 5000));
        assertTrue(Talk.through(p).contains("按0键就能飞行了"));

        // The live stats array, so xy[0] and xy[1] read again below show where the player is then.
        short[] xy = Play.stats(pl);
        int x0 = xy[0], y0 = xy[1];
        assertTrue("fee text", Tabs.ask(p, 48).startsWith("飞行"));
        p.key(Phone.FIRE);                                   // confirm the fee
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("未付费"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertFalse("unpaid: no flight", flying());
        // settings[7] records the flight purchase and stays 0 while unpaid.
        assertEquals("unpaid: no purchase", 0, ((byte[]) Phone.get(Tabs.canvas(p), "settings"))[7]);
        assertArrayEquals("unpaid: the player stays put", new int[] { x0, y0 }, new int[] { xy[0], xy[1] });

        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        assertTrue(Tabs.ask(p, 48).startsWith("飞行"));
        p.key(Phone.FIRE);
        assertTrue("flight bought", p.until(() -> ((byte[]) Phone.get(Tabs.canvas(p), "settings"))[7] == 1 && Tabs.dialog(p) != null, 2000));
        Tabs.answer(p, Phone.FIRE);
        p.key(48);
        assertTrue("flying", p.until(this::flying, 2000));
        // Unit state 10 holds the action, and 12 is the one used while flying.
        assertEquals("flight action", 12, Play.state(pl)[10]);
    }
}
