/*
 * Edits a running game's player and world, saves slot 2 and the global record, reboots the
 * emulator with its record stores kept, then loads slot 2 into the new world and checks that each
 * edited value came back. The pause before the edits and again after the reboot keeps the game
 * loop from changing these fields while the test reads or writes them.
 */
package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Rules under job 19: what saveSlot writes, loadSlot reads back in the same order, after a restart (RMS kept). */
public class SaveLoadRulesTest {
    /**
     * Shared with down(): it always holds the most recent Phone, so the one created by the reboot
     * is the one shut down.
     */
    Phone p;
    /**
     * p stays null if the test fails before Tabs.play() returns, so the null check keeps teardown
     * from hiding the first error.
     */
    @After public void down() { if (p != null) p.shutdown(); }


    @Test public void playerSurvivesSaveRestartLoad() throws Exception {
        p = Tabs.play();
        Phone.call(p.midlet(), "pauseApp");                          // hold the game loop while we change and save
        Object w = Tabs.world(p), pl = Phone.get(w, "player");
        Class<?> bs = p.cls("app.inventory.BattleScreen");
        short[] stats = (short[]) Phone.get(pl, "stats");
        stats[25] = 7;                                               // level
        Phone.set(bs, "totalGold", 4321);
        ((short[][]) Phone.get(pl, "inventory"))[0][2] = 5;          // 5 of the first potion
        short[] weapon = ((short[][]) Phone.get(pl, "equipSlots"))[0];
        weapon[0] = 2; weapon[1] = 3;                                // weapon id 2, refined +3
        byte[] st = (byte[]) Phone.get(pl, "state");
        // x is one column east of the current cell, and the byte cast wraps a column of 127 to
        // -128. y is kept only to check that the row comes back unchanged.
        byte x = (byte) (st[0] + 1), y = st[1];
        st[0] = x;                                                   // one tile east
        ((byte[][]) Phone.get(w, "questStates"))[0][0] = 1;          // a quest taken
        Phone.set(w, "minimapMode", 2);                              // the last field written
        Object saver = p.cls("app.inventory.SaveSlotMenu").getConstructor(p.cls("app.inventory.GameWorld")).newInstance(w);
        assertTrue((Boolean) Phone.call(saver, "saveSlot", 2));
        assertTrue((Boolean) Phone.call(saver, "saveGlobal"));
        // Counted before the reboot so that the scene rebuilt by loadSlot can be checked for the
        // same number of units.
        int units = ((java.util.Vector<?>) Phone.get(w, "objects")).size();

        // reboot() gives a new Phone. Reassigning p makes Tabs.world(p) in the lambda below, and
        // down(), use the new emulator.
        p = p.reboot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);                                                 // the global record read
        Phone.call(p.midlet(), "pauseApp");
        w = Tabs.world(p);
        // Slot 2's summary is at index 1: saveSlot(2) shows up at levels[1] and slotSceneIds[1].
        assertEquals(7, ((short[]) Phone.get(w, "levels"))[1]);      // the slot list's summary: level 7, scene 0
        assertEquals(0, ((byte[]) Phone.get(w, "slotSceneIds"))[1]);
        Object loader = p.cls("app.inventory.SaveSlotMenu").getConstructor(p.cls("app.inventory.GameWorld")).newInstance(w);
        // The loader is built on the new world, so loadSlot fills the objects of this run, which
        // are then read back from w.
        assertTrue((Boolean) Phone.call(loader, "loadSlot", 2));
        pl = Phone.get(w, "player");
        assertEquals(7, ((short[]) Phone.get(pl, "stats"))[25]);
        // totalGold is a static field, so it is read through the class that p.cls gives for the
        // rebooted emulator, not through the bs from before the reboot.
        assertEquals(4321, ((Number) Phone.get(p.cls("app.inventory.BattleScreen"), "totalGold")).intValue());
        assertEquals(5, ((short[][]) Phone.get(pl, "inventory"))[0][2]);
        weapon = ((short[][]) Phone.get(pl, "equipSlots"))[0];
        assertEquals(2, weapon[0]);
        assertEquals(3, weapon[1]);
        st = (byte[]) Phone.get(pl, "state");
        assertEquals(x, st[0]);
        assertEquals(y, st[1]);
        assertEquals(0, ((Number) Phone.get(w, "sceneId")).intValue());
        assertEquals(1, ((byte[][]) Phone.get(w, "questStates"))[0][0]);
        assertEquals(2, ((Number) Phone.get(w, "minimapMode")).intValue());
        assertEquals(units, ((java.util.Vector<?>) Phone.get(w, "objects")).size());
    }
}
