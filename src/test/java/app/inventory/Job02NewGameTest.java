package app.inventory;

import static org.junit.Assert.*;
import java.util.Vector;
import org.junit.*;

/** Job 2: New game from the title: a fresh level-1 player with the skill table's unlocked skills, scene 0 entered
 *  with its first-visit script (the opening talk), then free play with the HUD drawn. */
public class Job02NewGameTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void newGameRunsOpeningAndShowsHud() {
        p = Phone.boot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.key(Phone.FIRE);                                                   // 开始游戏
        assertTrue(p.until(() -> ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue() == 101, 10000));
        Object w = Tabs.world(p), pl = Phone.get(w, "player");
        assertEquals(0, ((Number) Phone.get(w, "sceneId")).intValue());
        assertNotNull(((byte[][]) Phone.get(w, "sceneStates"))[0]);          // first visit recorded
        assertEquals(1, ((short[]) Phone.get(pl, "stats"))[25]);             // level 1
        Vector<?> table = (Vector<?>) Phone.get(Tabs.canvas(p), "slotData"); // skills.txt: column 8 = unlocked at start
        byte[][] skills = (byte[][]) Phone.get(pl, "skills");
        for (int i = 0; i < table.size() / 2 - 1; i++)
            assertEquals("skill " + i, ((int[]) table.elementAt(3 + 2 * i))[8], skills[i][5]);

        StringBuilder talk = new StringBuilder();                            // the opening talk, clicked through
        for (int i = 0; i < 60 && !(Tabs.dialog(p) == null && Tabs.state(p) == 4); i++) { talk.append(Tabs.dialogText(p)); p.key(Phone.FIRE).wait(100); }
        assertTrue(talk.toString(), talk.toString().contains("晨曦村"));
        assertEquals(4, Tabs.state(p));                                      // free play
        assertFalse("HUD hidden after the opening", (Boolean) Phone.get(pl, "hideHud"));
    }
}
