package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 9: the elder offers quest 0 (kill 5 slimes, quests.txt); accepted, it is tracked (kills counted, shown in the
 *  quest log tab); done, the elder gives the reward (铁剑 and 50 XP) and the quest is closed. */
public class Job09QuestTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void killFiveSlimesForTheElder() {
        p = Tabs.play();
        Object w = Tabs.world(p), pl = Tabs.player(p);
        // quest[0]: 0 not taken, 1 accepted, 2 completed, 3 closed. quest[4] counts kills.
        byte[] quest = ((byte[][]) Phone.get(w, "questStates"))[0];
        Talk.toElder(p);
        Talk.bump(p, Phone.LEFT);
        // Clicks through the talk every 150 ms, up to 20 times, until the offer page replaces it.
        for (int i = 0; i < 20 && Tabs.dialog(p) != null; i++) p.key(Phone.FIRE).wait(150);
        // instanceof Object is only a null check before the class-name compare.
        assertTrue("the offer page", p.until(() -> Tabs.screen(p) instanceof Object && Tabs.screen(p).getClass().getSimpleName().equals("TaskScreen"), 2000));
        Talk.through(p);                                                   // accept
        assertEquals("accepted", 1, quest[0]);

        Talk.killSlimes(p, 3);
        assertTrue("kills counted", p.until(() -> quest[4] == 3, 3000));
        assertEquals(1, quest[0]);
        Tabs.openTab(p, 4);                                                // quest log: the 5th tab
        assertArrayEquals(new String[] {"消灭史莱姆"}, (String[]) Phone.get(Tabs.screen(p), "taskNames"));
        p.key(Phone.SOFT_RIGHT);
        assertTrue(p.until(() -> Tabs.state(p) == 4, 2000));
        byte[][] quests = (byte[][]) Phone.get(w, "questStates");
        // Two more quests are marked taken only for the log checks. They are cleared again below
        // so they do not affect the rest of the test.
        quests[2][0] = quests[3][0] = 1;                                   // three quests in the log
        Tabs.openTab(p, 4);
        p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN);                 // the list, down to the third
        // Leaving the list and entering it again resets the selection to the first quest.
        p.key(Phone.SOFT_RIGHT).key(Phone.DOWN);                           // out and in again: the first one
        assertTrue("the first quest listed again", Tabs.shown(p).contains("消灭史莱姆|"));
        p.key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT);
        assertTrue(p.until(() -> Tabs.state(p) == 4, 2000));
        quests[2][0] = quests[3][0] = 0;

        Talk.killSlimes(p, 2);
        assertTrue("completed", p.until(() -> quest[0] == 2, 3000));
        int[] xp = (int[]) Phone.get(pl, "timerProgress");
        int xp0 = xp[0], level0 = Play.stats(pl)[25];
        p.key(Phone.RIGHT);
        Talk.bump(p, Phone.LEFT);                                          // choice: 关于任务
        assertTrue(Talk.through(p).contains("干得漂亮！这把铁剑送给你。"));
        assertEquals("closed", 3, quest[0]);
        java.util.Vector<?> bag = (java.util.Vector<?>) Phone.get(pl, "equipBag");
        assertEquals("铁剑 (equip 1) in the bag", 1, ((short[]) bag.elementAt(bag.size() - 1))[0]);
        // 50 XP may cause a level-up that changes the counter, so a higher level also passes.
        assertTrue("50 XP", xp[0] == xp0 + 50 || Play.stats(pl)[25] > level0);
    }
}
