package app.inventory;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 21: '0' flies only once the story opened flight and it is bought (product 2); the stand-in answers unpaid unless the test pays. */
public class Job21FlightTest {
    private Phone p;

    @After public void off() { if (p != null) p.shutdown(); }

    private boolean flying() { return (Boolean) Phone.get(p.cls("app.inventory.SkillManager"), "flyMode"); }

    @Test public void flightLockedThenBoughtThenFlown() {
        p = Tabs.play();
        Object pl = Play.player(p);
        assertEquals("未开启飞行剧情", Tabs.ask(p, 48));
        Tabs.answer(p, Phone.FIRE);
        assertFalse(flying());

        Phone.set(pl, "maxWave", (short) 1);                 // the story opened flight (ScriptEvent:250-252)
        ((byte[]) Phone.get(Tabs.canvas(p), "settings"))[6] = 1;
        p.key(48);
        p.frames(3);
        assertNull("unpaid: no purchase", Tabs.dialog(p));
        assertFalse("unpaid: no flight", flying());

        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        Tabs.ask(p, 48);
        assertEquals("flight bought", 1, ((byte[]) Phone.get(Tabs.canvas(p), "settings"))[7]);
        Tabs.answer(p, Phone.FIRE);
        p.key(48);
        assertTrue("flying", p.until(this::flying, 2000));
        assertEquals("flight action", 12, Play.state(pl)[10]);
    }
}
