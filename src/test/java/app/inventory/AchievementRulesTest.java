package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Rules behind job 14: each family unlocks from where the player does it (hit combo and kill, gold earned, potion, stat 200, gold spent). */
public class AchievementRulesTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void familiesUnlockByPlay() {
        p = Tabs.play();
        Object pl = Play.player(p), w = Tabs.world(p);
        byte[] done = (byte[]) Phone.get(w, "achievementDone");
        Object slime = Play.unitAt(p, 252, 372);
        int[] hp = Play.health(slime);
        // Counters are set one short of 50, so the next hit and kill cross the threshold.
        Phone.set(pl, "hitCombo", (short) 49);                 // hit combo at 49
        Phone.set(w, "killCount", (short) 49);                   // 49 kills
        Play.walk(p, Phone.DOWN, 900);
        int[] php = Play.health(pl);
        // Losing HP shows the player is in reach of the slime.
        assertTrue(p.until(() -> php[0] < php[1], 8000));        // next to the slime: it hits back
        // Up to 30 attacks, stopping once the slime's HP reaches 0.
        for (int i = 0; i < 30 && hp[0] > 0; i++) p.key(Phone.FIRE);
        assertEquals(1, done[24]);                               // 连击次数50
        assertTrue(p.until(() -> done[0] == 1, 3000));           // 杀死50个怪

        Class<?> bs = p.cls("app.inventory.BattleScreen");
        // 9999 plus the 1-gold drop makes 10000.
        Phone.set(bs, "totalGold", 9999);
        Tabs.give(p, 1, 4, 0);                                   // a gold drop reaches 10000
        assertEquals(1, done[6]);                                // 收集1万金币
        Phone.set(w, "redPotionUses", (short) 49);
        // Dropping HP to 20 triggers the auto-potion, which is the 50th red potion.
        php[0] = 20;                                             // auto-potion drinks the 50th red potion
        assertTrue(p.until(() -> done[10] == 1, 2000));          // 使用50个血瓶

        short[] stats = Play.stats(pl);
        // 199 plus one point on 力量 makes 200.
        stats[7] = 199;
        Phone.set(pl, "attributePoints", (short) 1);                   // one attribute point, spent on 力量
        p.key(Phone.SOFT_LEFT);
        assertTrue(p.until(() -> Tabs.state(p) == 6, 2000));
        p.key(Phone.DOWN).key(Phone.FIRE);
        assertTrue(p.until(() -> stats[7] == 200, 2000));
        assertEquals(1, done[39]);                               // 力量值达到200
        // 12000 covers the 10000-gold reset.
        Phone.set(bs, "totalGold", 12000);                       // reset the points: 10000 gold spent
        Tabs.ask(p, '0');
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> done[4] == 1, 2000));           // 累积消费1万金币
        assertEquals(1, done[3]);
    }
}
