package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 12: the skill tab learns a skill with a skill point, puts it on a hot-key, and resets the points for 10,000 gold. */
public class Job12SkillTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void learnAssignReset() {
        p = Tabs.play();
        Object pl = Tabs.player(p);
        byte[][] skills = (byte[][]) Phone.get(pl, "skills");
        // The cast keeps the boxed value a Short.
        Phone.set(pl, "bonusCount", (short) 2);                  // two skill points
        Tabs.openTab(p, 2);
        p.key(Phone.DOWN).key(Phone.LEFT);                       // tree node 0, left neighbour = node 2 重斩 (active)
        Object scr = Tabs.screen(p);
        assertEquals(2, ((Number) Phone.get(scr, "pageCount")).intValue());
        p.key(Phone.FIRE).key(Phone.FIRE);                       // options, 加点
        // skills[2][1] is skill 2's learned level.
        assertTrue(p.until(() -> skills[2][1] == 1, 2000));
        assertEquals(1, ((Number) Phone.get(pl, "bonusCount")).intValue());
        p.key(Phone.FIRE).key(Phone.DOWN).key(Phone.FIRE);       // options, 快捷: pick hot-key slot 0
        p.key(Phone.FIRE);
        byte[] hot = (byte[]) Phone.get(pl, "slotIndices");
        // The field is read again on every poll, so the test still passes if a new array is
        // stored.
        assertTrue(p.until(() -> ((byte[]) Phone.get(pl, "slotIndices"))[0] == 2, 2000));

        // Exactly the fee, so gold ends at 0.
        Phone.set(p.cls("app.inventory.BattleScreen"), "totalGold", 10000);
        Tabs.ask(p, '0');
        p.key(Phone.FIRE);                                       // yes: points back, hot-keys cleared
        assertTrue(p.until(() -> skills[2][1] == 0, 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(2, ((Number) Phone.get(pl, "bonusCount")).intValue());
        // -1 marks an empty hot-key slot.
        assertEquals(-1, ((byte[]) Phone.get(pl, "slotIndices"))[0]);
        assertEquals(0, Tabs.gold(p));
    }
}
