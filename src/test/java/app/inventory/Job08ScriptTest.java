package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 8: walking into the village elder runs his script: talk boxes with portrait and speaker name, items given,
 *  a scene flag set, and on the next talk a choice menu whose answer picks the branch; the forest cutscene. */
public class Job08ScriptTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    @Test public void elderTalksGivesAndAsks() {
        p = Tabs.play();
        Object pl = Tabs.player(p);
        short[][] inv = (short[][]) Phone.get(pl, "inventory");
        // Taken before the talk, so the 5 potions the elder gives can be checked as a difference.
        int potions = inv[0][2];
        Talk.toElder(p);
        assertEquals("年轻的勇者，欢迎来到晨曦村。", Talk.bump(p, Phone.LEFT));
        // speakerName and icon are read from the DialogMenu class, not an instance.
        assertEquals("村长", Phone.get(p.cls("app.inventory.DialogMenu"), "speakerName"));       // speaker name
        assertNotNull("portrait", Phone.get(p.cls("app.inventory.DialogMenu"), "icon"));
        String talk = Talk.through(p);
        assertTrue(talk, talk.contains("太好了！这些药水和金币你先拿着。"));
        assertEquals("5 potions given", potions + 5, inv[0][2]);
        assertEquals("100 gold given", 100, Tabs.gold(p));
        // sceneStates[0][2] holds the elder's talk state. 2 selects the next talk's choice menu.
        assertEquals("scene flag: elder's next state", 2, ((byte[][]) Phone.get(Tabs.world(p), "sceneStates"))[0][2]);

        // Stepping away lets the next LEFT bump into the elder again.
        p.key(Phone.RIGHT);                                                          // step back, talk again
        assertTrue(Talk.bump(p, Phone.LEFT).startsWith("村长：还有什么事吗？"));
        // DOWN picks the second answer.
        p.key(Phone.DOWN);                                                           // 关于村子
        assertTrue(Talk.through(p).contains("北边就是幽暗森林"));
    }

    /** Walking onto the forest trigger 'x' (s1.txt script 5) before the Forest King's door plays the cutscene:
     *  letterbox, blackout, rain, the camera panned up to the boss and shaken, his talk, then his scripted walk
     *  (op 9/0: a PathFinder path) from 12,3 to the door at 11,4. */
    @Test public void forestCutscene() {
        p = Tabs.play();
        Talk.toForest(p);
        Talk.through(p);
        Object w = Tabs.world(p), tiles = Phone.get(w, "tileLayer"), boss = Play.unitAt(p, 300, 84);
        short[] view = (short[]) Phone.get(w, "viewRect");
        // UP is held until the trigger takes the game out of free play (state 4).
        p.hold(Phone.UP);
        assertTrue("walked onto the trigger", p.until(() -> Tabs.state(p) != 4, 8000));
        p.release(Phone.UP);
        // cam is the camera's y before the cutscene. The effects are short-lived, so the loop
        // keeps their maximums.
        int cam = view[7], bar = 0, black = 0, shake = 0, pan = 0, path = 0;
        // At most 500 rounds. Dialogs are clicked through; otherwise it waits 10 ms so the
        // scripted moves run.
        for (int i = 0; i < 500 && !(Tabs.state(p) == 4 && Tabs.dialog(p) == null); i++) {
            bar = Math.max(bar, ((Number) Phone.get(tiles, "barHeight")).intValue());
            black |= (Boolean) Phone.get(tiles, "blackout") ? 1 : 0;
            shake = Math.max(shake, ((Number) Phone.get(tiles, "shakeTime")).intValue());
            // A rising view[7] means the camera moved up, just as view[6] rises when the player
            // walks left.
            pan = Math.max(pan, view[7] - cam);
            path = Math.max(path, ((java.util.Vector<?>) Phone.get(boss, "path")).size());
            if (Tabs.dialog(p) != null) p.key(Phone.FIRE); else p.wait(10);
        }
        assertEquals("letterbox", 40, bar);
        assertEquals("blackout", 1, black);
        assertTrue("shake", shake > 0);
        assertTrue("camera panned up to the boss", pan >= 24);
        assertNotNull("rain", Phone.get(w, "animations"));
        assertTrue("the boss walked along a path", path > 0);
        // state[0] and state[1] hold the boss's tile column and row.
        assertArrayEquals("to the door", new byte[] { 11, 4 }, new byte[] { Play.state(boss)[0], Play.state(boss)[1] });
    }
}
