package app.inventory;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 5: a hot-keyed skill cast in the field costs its MP and starts its cooldown; cast again too soon it is refused. */
public class Job05SkillTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    @Test public void castOnHotKeyWithMpAndCooldown() {
        p = Tabs.play();
        Object pl = Play.player(p);
        Play.learn(p, 2, 0);                               // 重斩 (skills.txt: 10 MP, 2 s) on key '1'
        short[] st = Play.stats(pl);
        int[] timers = (int[]) Phone.get(pl, "skillTimers");
        assertEquals(60, st[4]);
        // 49 is the key code of '1', the hot-key slot that skill 2 was put on.
        p.key(49);
        assertTrue("cast costs 10 MP", p.until(() -> st[4] == 50, 2000));
        // 2 s is 40 frames at 20 frames a second. The delta of 2 allows for frames that run before
        // the read.
        assertEquals("cooldown 2 s = 40 frames", 40, timers[0], 2);
        assertEquals("skill action", 78, Play.state(pl)[10]);
        // Two frames in, the cooldown is still running.
        p.frames(2);
        p.key(49);
        assertEquals("refused while cooling down", 50, st[4]);
        assertTrue("cooldown message", Play.messages(p).contains("技能冷却中！"));
        assertTrue("cooldown runs out", p.until(() -> timers[0] == 0, 4000));
        // A few frames after the timer reaches 0 before the recast.
        p.frames(3);
        p.key(49);
        // A second cast takes 10 more MP: 50 -> 40.
        assertTrue("cast again after the cooldown", p.until(() -> st[4] == 40, 2000));
    }
}
