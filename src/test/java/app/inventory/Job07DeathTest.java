package app.inventory;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 7: dying in an activated game offers the revive purchase (product 1): unpaid it is game over and the menu; paid the player revives. */
public class Job07DeathTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    /**
     * The potions are emptied first, so the auto-potion cannot heal the player before HP 0 counts
     * as death.
     */
    private String die() {
        short[][] bag = (short[][]) Phone.get(Play.player(p), "inventory");
        for (int i = 0; i < 12; i++) bag[i][2] = 0;
        Play.health(Play.player(p))[0] = 0;
        assertTrue("fee text", p.until(() -> Tabs.dialogText(p).startsWith("原地复活"), 5000));
        p.key(Phone.FIRE);                                            // confirm the fee (the billing SDK's box)
        // Waits for the next box; its text must differ from the fee text.
        assertTrue("death box", p.until(() -> Tabs.dialog(p) != null && !Tabs.dialogText(p).startsWith("原地复活"), 5000));
        return Tabs.dialogText(p);
    }

    @Test public void unpaidReviveIsGameOver() {
        p = Tabs.play();
        Talk.activate(p);                                             // activated (正版): revives are sold, not free
        // Cleared after activating, so the revive purchase fails.
        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", false);
        assertEquals("短信发送失败（未付费）", die());
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).equals("游戏失败"), 3000));
        p.key(Phone.FIRE);
        // 100 is the main menu.
        assertTrue("back to the main menu", p.until(() -> ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue() == 100, 3000));
        p.key(Phone.FIRE);                                            // 开始游戏: a fresh game, the opening talk in 晨曦村
        assertTrue("a new game", p.until(() -> Tabs.dialogText(p).contains("晨曦村"), 5000));
        assertEquals(0, Play.scene(p));
        assertEquals("level 1", 1, Play.stats(Play.player(p))[25]);
    }

    @Test public void paidReviveRestoresThePlayer() {
        p = Tabs.play();
        Talk.activate(p);                                             // paid, and the stand-in stays paid for the revive
        assertEquals("购买成功，请及时保存。", die());
        p.key(Phone.FIRE);
        int[] hp = Play.health(Play.player(p));
        assertTrue("revived with full HP", p.until(() -> hp[0] == hp[1], 3000));
        // A paid revive leaves reviveCount at 2 and gold at 10000.
        assertEquals("two more revives bought", 2, ((Number) Phone.get(Tabs.canvas(p), "reviveCount")).intValue());
        assertEquals("and 10000 gold", 10000, Tabs.gold(p));
        // State 4 is free play, so the game goes on.
        assertEquals("still in the game", 4, Tabs.state(p));
    }
}
