package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 17: the arena master asks (yes/no) and opens the arena (state 17, PetBattleScreen mode 5, opponents from
 *  texts[13]); a fight costs the opponent's fee, is replayed as a log, and a win pays a reward. */
public class Job17ArenaTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void fightTheScarecrow() {
        p = Tabs.play();
        Talk.go(p, Phone.UP, 1, 8); Talk.go(p, Phone.RIGHT, 0, 15);
        assertEquals("竞技场主：要挑战竞技场吗？", Talk.bump(p, Phone.RIGHT));
        p.key(Phone.FIRE);                                                   // yes
        assertTrue(p.until(() -> Tabs.state(p) == 17 && Tabs.screen(p) != null, 2000));
        Object arena = Tabs.screen(p);
        assertEquals("稻草人", ((String[]) Phone.get(arena, "opponentNames"))[0]);
        // No gold has been given yet, so the first challenge is refused.
        assertEquals("金币不足！", Tabs.ask(p, Phone.FIRE));                 // no gold, no fight
        Tabs.answer(p, Phone.FIRE);

        Tabs.give(p, 1000, 4, 0);
        p.key(Phone.FIRE);                                                   // 稻草人, fee 100
        // 1000 given minus the scarecrow's fee of 100.
        assertEquals(900, Tabs.gold(p));
        java.util.Vector<?> log = (java.util.Vector<?>) Phone.get(Tabs.world(p), "arenaLog");
        assertTrue("the replay log", log.contains("宠物挑战成功。"));
        // The tap must not cancel the fight; pageCount 0 is what is expected right after it.
        p.tap(120, 160);                                                     // a tap on the replay keeps the challenge fought
        assertEquals(0, ((Number) Phone.get(arena, "pageCount")).intValue());
        assertTrue(Tabs.ask(p, Phone.SOFT_RIGHT).startsWith("挑战成功"));   // skip the replay: the reward
        Tabs.answer(p, Phone.FIRE);
        // The reward amount is not fixed here, only that gold rose above what was left after the
        // fee.
        assertTrue("reward paid", Tabs.gold(p) > 900);
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.until(() -> Tabs.state(p) == 4, 2000));
    }
}
