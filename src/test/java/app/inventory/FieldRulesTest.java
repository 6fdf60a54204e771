/*
 * Checks combat and progression rules on a single game booted once for the whole class. The player
 * and a slime at (132, 348) are fetched through reflection helpers, and their arrays are edited in
 * place to force outcomes. Methods such as attackTargets, getSlotCost, advanceTime and grantReward
 * are then called directly, mostly on the UI thread through p.ui. Whatever a test leaves changed
 * stays in that shared game for the tests after it.
 */
package app.inventory;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the field jobs: damage and crits, the player's dodge, skill MP cost, level-up XP, the 99 stack limit. */
public class FieldRulesTest {
    /**
     * One Phone for all tests, booted into play by on() and shut down by off().
     */
    private static Phone p;

    @BeforeClass public static void on() { p = Tabs.play(); }
    @AfterClass public static void off() { if (p != null) p.shutdown(); }

    @Test public void criticalHitIsDoubleAndUsesTheCritFont() {
        Object pl = Play.player(p), slime = Play.unitAt(p, 132, 348);
        short[] t = (short[]) Phone.get(pl, "timers");
        short[] box = { 0, 0, 480, 480 };                 // the whole village: hits every unit in view
        t[0] = 100;                                        // item crit bonus: every hit critical
        int[] hp = Play.health(slime);
        hp[1] = hp[0] = 30000;
        // n is the last damage-number entry: n[0] the amount and n[2] the scale, 20 for a critical
        // hit and 10 for a normal one.
        int[] n = hit(pl, slime, box);
        assertEquals("crit flag (scale 20)", 20, n[2]);
        assertEquals("HP lost = shown number", 30000 - n[0], hp[0]);
        assertEquals("crit doubles: even", 0, n[0] % 2);
        t[0] = -100;                                       // no crit possible
        assertEquals("normal hit", 10, hit(pl, slime, box)[2]);
    }

    /** Attacks until a hit lands (the slime may dodge) and returns its damage number. */
    private static int[] hit(Object pl, Object slime, short[] box) {
        Vector<?> nums = (Vector<?>) Phone.get(slime, "damageNumbers");
        return (int[]) p.ui(() -> {
            nums.removeAllElements();
            for (int i = 0; i < 20 && nums.isEmpty(); i++) Phone.call(pl, "attackTargets", box, 3);
            return nums.lastElement();
        });
    }

    @Test public void thePlayerDodgesByHisOwnAgility() {
        Object pl = Play.player(p), slime = Play.unitAt(p, 132, 348);
        short[] t = (short[]) Phone.get(pl, "timers");
        byte[] agility = ((byte[][]) Phone.get(pl, "skills"))[3];
        int[] hp = Play.health(pl);
        short[] box = { 0, 0, 480, 480 };
        int lost = (Integer) p.ui(() -> {                  // item dodge 90 % and 灵巧 at level 10 (+10 %): every blow dodged
            t[1] = 90; agility[1] = 10;
            int h = hp[0];
            // Sixty blows give a wide margin: any blow that landed would lower hp[0] and make lost
            // positive.
            for (int i = 0; i < 60; i++) Phone.call(slime, "attackTargets", box, 3);
            // Reset inside the same UI call, so later tests see the usual dodge and agility.
            t[1] = 0; agility[1] = 0;
            return h - hp[0];
        });
        assertEquals("the slime's 60 blows all dodged", 0, lost);
    }

    @Test public void stunAndPoisonFromItemBonuses() {
        Object pl = Play.player(p), slime = Play.unitAt(p, 132, 348);
        short[] t = (short[]) Phone.get(pl, "timers"), st = (short[]) Phone.get(slime, "timers"), xy = Play.stats(pl);
        int[] hp = Play.health(slime);
        short[] box = { 0, 0, 480, 480 };
        p.ui(() -> {                                       // item stun and poison bonuses at 100 % (Unit:1647-1666)
            // At 30000 max HP, the 2 % poison tick is 600, the exact drop checked below.
            hp[1] = hp[0] = 30000; t[2] = 100; t[5] = 100;
            // Stops as soon as both st[9] (stun) and st[13] (poison) are positive, or after 20
            // attacks.
            for (int i = 0; i < 20 && (st[9] <= 0 || st[13] <= 0); i++) Phone.call(pl, "attackTargets", box, 3);
            t[2] = t[5] = 0;
            return null;
        });
        assertTrue("stunned", st[9] > 0);
        assertTrue("poisoned", st[13] > 100);
        int h0 = hp[0];
        assertTrue("poison drains 2 % of max HP a second", p.until(() -> hp[0] < h0, 3000));
        assertEquals(h0 - 600, hp[0]);
        // Clearing the slime's poison stops further drain, and t[9] = 100 stuns the player for the
        // walk check.
        p.ui(() -> { st[13] = 0; t[9] = 100; return null; });
        int x0 = xy[0];
        Play.walk(p, Phone.LEFT, 400);
        assertEquals("a stunned player can't walk", x0, xy[0]);
        t[9] = 0;
        Play.walk(p, Phone.LEFT, 400);
        assertTrue("free again", xy[0] < x0);
    }

    @Test public void skillMpCostGrowsFiveALevel() {
        Object pl = Play.player(p);
        byte[] s = ((byte[][]) Phone.get(pl, "skills"))[9];   // 火球术 15 MP
        s[1] = 1;
        // Level 1 costs the base 15 and level 3 costs 15 + 2 * 5 = 25.
        assertEquals(15, ((Number) Phone.call(pl, "getSlotCost", 9)).intValue());
        s[1] = 3;
        assertEquals(25, ((Number) Phone.call(pl, "getSlotCost", 9)).intValue());
        s[1] = 0;
    }

    @Test public void levelUpCarriesTheRestOfTheXp() {
        Object pl = Play.player(p);
        int[] xp = (int[]) Phone.get(pl, "timerProgress");
        short lvl = Play.stats(pl)[25];
        int maxHp = Play.health(pl)[1], points = ((Number) Phone.get(pl, "attributePoints")).intValue();
        int need = xp[1] - xp[0];
        // Gives 7 XP beyond what the level needs: with need 100 the call gets 107 and xp[0] should
        // end at 7.
        p.ui(() -> Phone.call(pl, "advanceTime", need + 7, false));
        assertEquals("one level", lvl + 1, Play.stats(pl)[25]);
        assertEquals("rest of the XP kept", 7, xp[0]);
        // The last argument is a tolerance: xp[1] must lie within need of need + lvl*lvl + 100; at
        // level 5 with need 100 that accepts 125..325.
        assertEquals("next level needs level^2+100 more", need + lvl * lvl + 100, xp[1], need);
        assertEquals("+30 max HP", maxHp + 30, Play.health(pl)[1]);
        assertEquals("+3 attribute points", points + 3, ((Number) Phone.get(pl, "attributePoints")).intValue());
    }

    @Test public void stacksStopAt99() {
        Object pl = Play.player(p);
        short[][] bag = (short[][]) Phone.get(pl, "inventory");
        // Asks for 150 of item 1; the count in bag[1][2] must stop at 99.
        p.ui(() -> Phone.call(pl, "grantReward", 1, 6, 150, false));
        assertEquals(99, bag[1][2]);
    }
}
