/*
 * Checks menu rules by poking player and world fields directly. It sockets a gem and enchants the
 * worn weapon through tab 1, then checks the stat bonus and that both items were used up. A weapon
 * forced to refine level 9 must be refused. Tab 2 must refuse a skill whose prerequisite is
 * missing, keeping the point. The kill achievement must unlock only at 50 and pay its points once.
 */
package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Rules behind jobs 11, 12 and 14: sockets/enchant/refine on the worn weapon, skill prerequisites, achievement thresholds. */
public class MenuRulesTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void gearSkillsAndAchievements() {
        p = Tabs.play();
        Object pl = Tabs.player(p), w = Tabs.world(p);
        // stats, weapon and inventory are the live arrays, so later reads see changes the game
        // makes; stats[7] is the value the gem raises by 2.
        short[] stats = (short[]) Phone.get(pl, "stats");
        short[] weapon = ((short[][]) Phone.get(pl, "equipSlots"))[0];
        int str = stats[7];
        Tabs.give(p, 12, 6, 1);                                  // 碎裂的红宝石 (gem 1: strength +2)
        Tabs.give(p, 46, 6, 1);                                  // 初级锋利卷轴 (rune 1)
        Tabs.openTab(p, 1);
        p.key(Phone.DOWN).key(Phone.FIRE).key(Phone.DOWN);       // worn weapon: 精炼/镶嵌/附魔/说明 -> 镶嵌
        p.key(Phone.FIRE).key(Phone.FIRE).key(Phone.FIRE);       // hole 0, gem 0
        // weapon[5] records the socketed gem and weapon[4] the enchant; polling waits for the
        // event thread to apply them.
        assertTrue(p.until(() -> weapon[5] == 1, 2000));
        assertEquals(str + 2, stats[7]);                         // the gem's bonus is applied
        p.key(Phone.FIRE).key(Phone.DOWN).key(Phone.DOWN);       // 附魔
        p.key(Phone.FIRE).key(Phone.FIRE).key(Phone.FIRE);
        assertTrue(p.until(() -> weapon[4] == 1, 2000));
        short[][] inv = (short[][]) Phone.get(pl, "inventory");
        // inventory rows hold the count at index 2; rows 12 and 46 are the two items given above.
        assertEquals(0, inv[12][2]);                             // gem and rune used up
        assertEquals(0, inv[46][2]);
        // Writing 9 into weapon[8] makes the next refine attempt hit the cap check.
        weapon[8] = 9;                                           // a +9 weapon cannot be refined further
        p.key(Phone.FIRE);
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("最高级"));
        Tabs.answer(p, Phone.FIRE);
        p.key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT);

        byte[][] skills = (byte[][]) Phone.get(pl, "skills");
        // One spendable point is granted, so a refusal shows as the point still being 1 and
        // skills[5][1] staying 0.
        Phone.set(pl, "bonusCount", (short) 1);
        Tabs.openTab(p, 2);                                      // 蛮力 (node 5) needs 锐眼 (node 1) at level 1
        p.key(Phone.DOWN).key(Phone.RIGHT).key(Phone.RIGHT).key(Phone.DOWN).key(Phone.FIRE);
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("1阶"));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(0, skills[5][1]);
        assertEquals(1, ((Number) Phone.get(pl, "bonusCount")).intValue());

        byte[] done = (byte[]) Phone.get(w, "achievementDone");
        int points = ((Number) Phone.get(w, "achievementPoints")).intValue();
        // 49 is just under the threshold; the two calls at 50 prove the +10 points are added only
        // on the first unlock.
        Phone.set(w, "killCount", (short) 49);
        p.ui(() -> Phone.call(w, "unlockAchievement", 0, true));
        assertEquals(0, done[0]);                                // 杀死50个怪: not at 49
        Phone.set(w, "killCount", (short) 50);
        p.ui(() -> Phone.call(w, "unlockAchievement", 0, true));
        p.ui(() -> Phone.call(w, "unlockAchievement", 0, true));
        assertEquals(1, done[0]);
        assertEquals(points + 10, ((Number) Phone.get(w, "achievementPoints")).intValue()); // counted once
    }
}
