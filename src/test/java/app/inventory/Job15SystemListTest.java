package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 15: the last tab's five commands (save, load, sound, mall, back to the main menu) run through Utils.useSkill. */
public class Job15SystemListTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void soundSaveAndBackToMenu() {
        p = Tabs.play();
        Object canvas = Tabs.canvas(p);
        // SOFT_RIGHT (-7) in free play opens the system list.
        p.key(Phone.SOFT_RIGHT);                                 // -7 in play opens the system list (state 12)
        assertTrue(p.until(() -> Tabs.state(p) == 12 && Tabs.screen(p) != null, 2000));
        // The current setting, so the test can check it was toggled.
        boolean music = (Boolean) Phone.get(canvas, "musicOn");
        // The first DOWN enters the page at entry 0, and two more reach entry 2.
        p.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN);       // page, entry 2: sound
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("声音"));
        Tabs.answer(p, Phone.FIRE);
        assertEquals(!music, Phone.get(canvas, "musicOn"));
        assertEquals(12, Tabs.state(p));                         // the list stays open

        // UP twice goes back to entry 0.
        p.key(Phone.UP).key(Phone.UP).key(Phone.FIRE);           // entry 0: save opens the slot panel
        assertTrue(p.until(() -> Phone.get(canvas, "panel") != null, 2000));
        p.key(Phone.SOFT_RIGHT);                                 // cancel
        assertTrue(p.until(() -> Phone.get(canvas, "panel") == null, 2000));

        // Cancelling the panel does not bring the list back; it must be reopened.
        assertTrue(p.until(() -> Tabs.state(p) != 12, 2000));  // the list closed for the panel
        p.key(Phone.SOFT_RIGHT);                                 // reopen it; entry 4: back to the main menu
        assertTrue(p.until(() -> Tabs.state(p) == 12 && Tabs.screen(p) != null, 2000));
        // DOWN enters the page at entry 0, and UP wraps to entry 4.
        p.key(Phone.DOWN).key(Phone.UP);                         // page, wrap up to entry 4
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("主菜单"));
        p.key(Phone.FIRE);
        assertTrue(p.until(() -> ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue() == 100, 2000));
    }
}
