package app.inventory;

import static org.junit.Assert.*;
import java.util.Vector;
import org.junit.*;

/** Job 19: save from the in-game system menu (new slot, then overwrite), back to the title, 继续游戏: the empty slot
 *  is refused, slot 1 loads the saved game. */
public class Job19SaveLoadTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    /**
     * 100 is the title and 101 is in game, as the waits below rely on.
     */
    int appState() { return ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue(); }
    Object panel() { return Phone.get(Tabs.canvas(p), "panel"); }
    Object player() { return Phone.get(Tabs.world(p), "player"); }
    byte[] state() { return (byte[]) Phone.get(player(), "state"); }
    int gold() { return ((Number) Phone.get(p.cls("app.inventory.BattleScreen"), "totalGold")).intValue(); }

    /** -7 system list, into the list, down to row, fire. */
    void system(int row) {
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.until(() -> Tabs.state(p) == 12, 2000));
        p.key(Phone.DOWN);
        for (int i = 0; i < row; i++) p.key(Phone.DOWN);
    }

    @Test public void saveOverwriteAndLoadFromTitle() {
        p = Tabs.play();
        // A gold value unlike the start, so the load can be told apart from a new game.
        Phone.set(p.cls("app.inventory.BattleScreen"), "totalGold", 1234);
        byte x = state()[0], y = state()[1];

        system(0);
        p.key(Phone.FIRE);                                                       // 存: the slot list
        assertTrue(p.until(() -> panel() != null, 2000));
        assertEquals("保存成功！", Tabs.ask(p, Phone.FIRE));                     // slot 1 was empty: saved at once
        Tabs.answer(p, Phone.FIRE);
        assertNull(panel());

        system(0);
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> panel() != null, 2000));
        assertEquals("是否覆盖当前存档？", Tabs.ask(p, Phone.FIRE));             // slot 1 is taken: asked first
        p.key(Phone.FIRE);                                                       // yes
        assertTrue(p.until(() -> "保存成功！".equals(Tabs.dialogText(p)), 2000));
        Tabs.answer(p, Phone.FIRE);

        // Changed after the save, so 1234 after loading can only come from slot 1.
        Phone.set(p.cls("app.inventory.BattleScreen"), "totalGold", 0);         // play on after the save
        system(4);                                                               // 返回主菜单
        // The confirm prompt's text is not checked. The next FIRE answers yes.
        Tabs.ask(p, Phone.FIRE);
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> appState() == 100, 2000));

        p.key(Phone.DOWN).key(Phone.FIRE);                                       // 继续游戏
        assertTrue(p.until(() -> panel() != null, 2000));
        // Slot 1 is the one saved to above, so slot 2 has never been written.
        p.key(Phone.DOWN);                                                       // slot 2: empty
        assertEquals("该存档为空！", Tabs.ask(p, Phone.FIRE));
        Tabs.answer(p, Phone.FIRE);
        p.key(Phone.UP);
        assertEquals("是否读取该存档？", Tabs.ask(p, Phone.FIRE));
        p.key(Phone.FIRE);
        // On a timeout the message carries whatever dialog was showing.
        assertTrue("load failed: " + Tabs.dialogText(p), p.until(() -> appState() == 101 && panel() == null, 3000));
        assertEquals(4, Tabs.state(p));
        assertEquals(1234, gold());
        assertEquals(x, state()[0]);
        assertEquals(y, state()[1]);
        Vector<?> objects = (Vector<?>) Phone.get(Tabs.world(p), "objects");
        assertTrue(objects.size() > 0);
        // Every object rebuilt by the load must have its state array.
        for (Object u : objects) assertNotNull(Phone.get(u, "state"));
        // A few more frames, so a load that falls back to the title is caught.
        p.frames(5);                                                             // and it plays on
        assertEquals(101, appState());
    }
}
