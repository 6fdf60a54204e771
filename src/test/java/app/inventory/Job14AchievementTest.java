package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 14: an achievement earned by play (a refine) shows as 已达成 with its points in the achievement tab. */
public class Job14AchievementTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void refineUnlocksAchievement() {
        p = Tabs.play();
        Object w = Tabs.world(p);
        byte[] done = (byte[]) Phone.get(w, "achievementDone");
        // With the blessed stone the refine cannot fail by chance.
        Tabs.give(p, 44, 6, 1);                                  // 祝福强化石: refining always succeeds
        Tabs.openTab(p, 1);
        p.key(Phone.DOWN).key(Phone.FIRE).key(Phone.FIRE);       // worn weapon, 精炼, pick the stone
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> Tabs.dialogText(p).contains("精炼成功"), 2000));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(1, done[14]);                               // 成功使用过一次装备强化
        // Read after the refine, so the tab must show the same total.
        int points = ((Number) Phone.get(w, "achievementPoints")).intValue();
        assertTrue(points > 0);

        p.key(Phone.SOFT_RIGHT).key(Phone.SOFT_RIGHT);           // back to the tab strip, close
        Tabs.openTab(p, 5);
        p.key(Phone.DOWN);
        // Fourteen presses reach the last rows of the 14-row list.
        for (int i = 0; i < 14; i++) p.key(Phone.DOWN);
        Object scr = Tabs.screen(p);
        assertEquals(14, ((Number) Phone.get(scr, "pageCount")).intValue());
        String shown = Tabs.shown(p);                            // rows 12-14: 初窥门径 (refine) done, its points counted
        // Cells are joined by '|'. The trailing '|' stops a longer value from matching.
        assertTrue(shown, shown.contains("初窥门径|已达成|") && shown.contains("源源不断|未达成|") && shown.contains("成就点数：" + points + "|"));
    }
}
