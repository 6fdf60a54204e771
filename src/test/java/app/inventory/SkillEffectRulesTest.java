package app.inventory;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Skill effects: the fireball's cast animation reaches a slime two tiles off; a unit's projectile flies from the pool;
 *  the forest boss summons its flyer, which chases and hits the player. */
public class SkillEffectRulesTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void fireballAndPooledProjectile() {
        p = Tabs.play();
        Object slime = Play.unitAt(p, 252, 372);
        // hp[0] is current and hp[1] is maximum HP. The wait below assumes the slime starts at
        // full health.
        int[] hp = Play.health(slime);
        Play.learn(p, 9, 0);                               // 火球术: skills.txt anim base 40 (sprites.txt: ball flying ahead)
        Play.walk(p, Phone.DOWN, 300);                     // facing the slime, not touching it
        // 49 is the MIDP key code of '1'. It is pressed to cast the skill that learn put on hot
        // slot 0.
        p.key(49);
        assertTrue("fireball reaches the slime", p.until(() -> hp[0] < hp[1], 1500));
        assertFalse("damage number", ((Vector<?>) Phone.get(slime, "damageNumbers")).isEmpty());

        // a unit's skill projectile (Unit action 31: category 12, hit type 14) from spawner.projectiles
        Object spawner = Phone.get(Tabs.world(p), "spawner");
        Object pl = Play.player(p);
        // The projectile starts at the slime's pixel, 252,372, with direction 2.
        p.ui(() -> Phone.call(spawner, "spawnProjectile", 252, 372, 2, 12, 14, pl));
        Object shot = null;
        // Pool entries with a negative attributes[3] are taken as inactive. The last active one is
        // kept.
        for (Object o : (Vector<?>) Phone.get(spawner, "projectiles"))
            if (((byte[]) Phone.get(o, "attributes"))[3] >= 0) shot = o;
        assertNotNull("projectile active", shot);
        short[] pos = (short[]) Phone.get(shot, "position");
        // y0 is copied before waiting, so the check needs a climb of more than 6 pixels within 1.5
        // s.
        int y0 = pos[1];
        assertTrue("it flies up (direction 2)", p.until(() -> pos[1] < y0 - 6, 1500));
    }

    @Test public void bossSummonsAFlyerThatChasesAndHits() {
        p = Tabs.play();
        Talk.toForest(p);
        Talk.through(p);
        Object w = Tabs.world(p);
        Object pl = Play.player(p);
        int[] hp = Play.health(pl);
        p.ui(() -> {                                                    // step into the boss's room (s1.txt 'B' at column 12, row 3)
            byte[] s = Play.state(pl); short[] xy = Play.stats(pl);
            // These are 24-pixel cells: 11*24+12 = 276 and 4*24+12 = 108, the centre of cell
            // (11,4). Both pairs of state bytes are set alike.
            s[0] = s[2] = 11; s[1] = s[3] = 4; xy[0] = 11 * 24 + 12; xy[1] = 4 * 24 + 12;
            // 30000 HP keeps the player alive through up to about 27 s of waits below.
            hp[0] = hp[1] = 30000;
            return null;
        });
        // 森林之王's pattern 3 (attacks.txt row 3, type 2) -> Unit action 35 -> SkillManager.summonFlyer: units.txt row 57
        Object[] f = {null};
        // The one-slot array lets the lambda hand back the unit it found. A maximum of 30 HP
        // singles out row 57.
        assertTrue("the boss summons its flyer (row 57: 30 HP)", p.until(() -> (f[0] = unitOf(w, 57)) != null && Play.health(f[0])[1] == 30, 6000));
        // its random spot may be a wall cell (spreadOffsets has no walk check): the next one is put on the floor 3 cells above the player
        Object spawner = Phone.get(w, "spawner");
        p.ui(() -> Phone.call(spawner, "summonFlyer", 3, 6, 6, 11, 1, 57));
        Vector<?> objects = (Vector<?>) Phone.get(w, "objects");
        // lastElement assumes summonFlyer appends the new unit to objects.
        Object flyer = objects.lastElement();
        byte[] s = Play.state(flyer);
        assertTrue("it flies towards the player", p.until(() -> s[1] > 1, 4000));
        assertTrue("it attacks", p.until(() -> s[10] == 13, 15000));
        // hp0 is taken once the attack action has begun, so only hits after that count.
        int hp0 = hp[0];
        assertTrue("the player is hurt", p.until(() -> hp[0] < hp0, 2000));
    }

    private static Object unitOf(Object w, int row) {
        for (Object u : (Vector<?>) Phone.get(w, "objects"))
            if (Play.state(u).length > 14 && ((Number) Phone.get(u, "textId")).intValue() == row) return u;
        return null;
    }
}
