package app.inventory;

import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Skill effects: the fireball's cast animation reaches a slime two tiles off; a unit's projectile flies from the pool. */
public class SkillEffectRulesTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void fireballAndPooledProjectile() {
        p = Tabs.play();
        Object slime = Play.unitAt(p, 252, 372);
        int[] hp = Play.health(slime);
        Play.learn(p, 9, 0);                               // 火球术: skills.txt anim base 40 (sprites.txt: ball flying ahead)
        Play.walk(p, Phone.DOWN, 300);                     // facing the slime, not touching it
        p.key(49);
        assertTrue("fireball reaches the slime", p.until(() -> hp[0] < hp[1], 1500));
        assertFalse("damage number", ((Vector<?>) Phone.get(slime, "damageNumbers")).isEmpty());

        // a unit's skill projectile (Unit action 31: category 12, hit type 14) from spawner.summons
        Object spawner = Phone.get(Tabs.world(p), "spawner");
        Object pl = Play.player(p);
        p.ui(() -> Phone.call(spawner, "addSummon", 252, 372, 2, 12, 14, pl));
        Object shot = null;
        for (Object o : (Vector<?>) Phone.get(spawner, "summons"))
            if (((byte[]) Phone.get(o, "attributes"))[3] >= 0) shot = o;
        assertNotNull("projectile active", shot);
        short[] pos = (short[]) Phone.get(shot, "position");
        int y0 = pos[1];
        assertTrue("it flies up (direction 2)", p.until(() -> pos[1] < y0 - 6, 1500));
    }
}
