package app.inventory;

import static org.junit.Assert.*;
import java.util.Vector;
import org.junit.*;

/** Job 2: New game from the title: a fresh level-1 player with the skill table's unlocked skills, scene 0 entered
 *  with its first-visit script (the opening talk), then free play with the HUD drawn; again after 返回主菜单. */
public class Job02NewGameTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    /**
     * appState is read from the Utils class, not an instance. 100 is the main menu and 101 a
     * running game.
     */
    private int appState() { return ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue(); }

    /** 开始游戏 on the title, then the fresh state, the opening talk and free play with the HUD. */
    private void newGame() {
        p.key(Phone.FIRE);                                                   // 开始游戏
        assertTrue(p.until(() -> appState() == 101, 10000));
        Object w = Tabs.world(p), pl = Phone.get(w, "player");
        assertEquals(0, ((Number) Phone.get(w, "sceneId")).intValue());
        assertNotNull(((byte[][]) Phone.get(w, "sceneStates"))[0]);          // first visit recorded
        assertEquals(1, ((short[]) Phone.get(pl, "stats"))[25]);             // level 1
        assertEquals("the elder's quest not taken", 0, ((byte[][]) Phone.get(w, "questStates"))[0][0]);
        Vector<?> table = (Vector<?>) Phone.get(Tabs.canvas(p), "skillDefs"); // skills.txt: column 8 = unlocked at start
        byte[][] skills = (byte[][]) Phone.get(pl, "skills");
        // Skill i's row is element 3 + 2i of the table. The bound stops at the last row: with 10
        // elements, i runs 0..3 and reads elements 3, 5, 7 and 9.
        for (int i = 0; i < table.size() / 2 - 1; i++)
            assertEquals("skill " + i, ((int[]) table.elementAt(3 + 2 * i))[8], skills[i][5]);

        StringBuilder talk = new StringBuilder();                            // the opening talk, clicked through
        // The text is taken before each press, so the last page is kept too. The loop gives up
        // after 60 presses (about 6 s).
        for (int i = 0; i < 60 && !(Tabs.dialog(p) == null && Tabs.state(p) == 4); i++) { talk.append(Tabs.dialogText(p)); p.key(Phone.FIRE).wait(100); }
        assertTrue(talk.toString(), talk.toString().contains("晨曦村"));
        assertEquals(4, Tabs.state(p));                                      // free play
        assertFalse("HUD hidden after the opening", (Boolean) Phone.get(pl, "hideHud"));
        assertNotNull("HUD", Phone.get(w, "tileLayer"));
        // Units of type 5 are counted as the slimes.
        assertEquals("the seven slimes of s0.txt", 7L, (long) p.ui(() -> ((Vector<?>) Phone.get(w, "objects")).stream().filter(u -> (Integer) Phone.call(u, "getType", true) == 5).count()));
    }

    @Test public void newGameRunsOpeningAndShowsHud() {
        p = Phone.boot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        newGame();
        Play.walk(p, Phone.DOWN, 300);
        p.key(Phone.SOFT_RIGHT);                                             // system list, entry 4: 返回主菜单
        assertTrue(p.until(() -> Tabs.state(p) == 12 && Tabs.screen(p) != null, 2000));
        // DOWN enters the page at entry 0, and UP wraps round to the last entry (4).
        p.key(Phone.DOWN).key(Phone.UP);
        assertTrue(Tabs.ask(p, Phone.FIRE).contains("主菜单"));
        p.key(Phone.FIRE);                                                   // 是
        assertTrue(p.until(() -> appState() == 100, 2000));
        // The second pass asserts the same level-1, scene-0 state, so nothing carries over from
        // the first game.
        newGame();                                                           // a second new game is fresh too
    }
}
