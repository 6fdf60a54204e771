package app.inventory;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Job 4: attacking a slime: hits with damage numbers, the target HUD and hit combo, the kill's XP and loot (magnet), the slime hitting back. */
public class Job04FightTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void killASlime() {
        p = Tabs.play();
        Object pl = Play.player(p);
        // Taken before walking, while the slime still stands at its start tile.
        Object slime = Play.unitAt(p, 252, 372);          // s0.txt 's' two tiles below the start, facing it after DOWN
        // hp is the live [current, max] pair; while they are equal the slime is unhurt.
        int[] hp = Play.health(slime);
        Play.walk(p, Phone.DOWN, 900);

        // the slime (aggressive, 警戒 4) attacks the player standing next to it
        int[] php = Play.health(pl);
        // The slime has up to 8 s to land a hit.
        assertTrue("slime hits back", p.until(() -> php[0] < php[1], 8000));

        int[] xp = (int[]) Phone.get(pl, "timerProgress");
        int xp0 = xp[0];
        // Up to ten presses for the first hit, then up to twenty more for the kill.
        for (int i = 0; i < 10 && hp[0] == hp[1]; i++) p.key(Phone.FIRE);
        assertTrue("a hit lands", hp[0] < hp[1]);
        assertFalse("damage number shown", ((Vector<?>) Phone.get(slime, "damageNumbers")).isEmpty());
        assertEquals("target HUD names it", "史莱姆", Phone.get(pl, "hudText"));
        assertTrue("hit combo counted", ((Number) Phone.get(pl, "hitCombo")).intValue() > 0);
        for (int i = 0; i < 20 && hp[0] > 0; i++) p.key(Phone.FIRE);
        assertEquals("slime killed", 0, hp[0]);
        // XP lives in timerProgress[0]. xp0 is taken before the kill, so the gain must be exactly
        // 10.
        assertTrue("kill gives the slime's 10 XP", p.until(() -> xp[0] == xp0 + 10, 3000));
        Vector<?> drops = (Vector<?>) Phone.get(Phone.get(Tabs.world(p), "spawner"), "spawnQueue");
        // The drops wait in the spawner's queue until the magnet pulls them in.
        assertTrue("drops picked up by the magnet", p.until(drops::isEmpty, 3000));
    }
}
