package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 23: sound switched off on the title, and the other global settings saved with it, stay so after a restart. */
public class Job23SettingsTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    boolean music() { return (Boolean) Phone.get(Tabs.canvas(p), "musicOn"); }

    @Test public void soundAndFlagsSurviveRestart() {
        p = Phone.boot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);
        assertTrue(music());
        ((byte[]) Phone.get(Tabs.canvas(p), "settings"))[4] = 1;             // e.g. the map chest paid for
        // Two DOWNs reach the sound row on the title.
        p.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);                          // 声音：开 → 关 (saves the global record)
        assertTrue(p.until(() -> !music(), 2000));
        p = p.reboot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);                                                         // the global record read
        assertFalse(music());
        byte[] flags = (byte[]) Phone.get(Tabs.canvas(p), "settings");
        assertEquals(1, flags[4]);
        // The same array, so a change to settings is a change to flags.
        assertSame(flags, Phone.get(Tabs.canvas(p), "flags"));               // the game reads them as flags
    }
}
