package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 1: the MIDlet reads /channel.xxl, shows the canvas with the title menu, and pause/resume hold and restore it. */
public class Job01StartTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    /**
     * appState is static, so it is read from the class.
     */
    int appState() { return ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue(); }

    @Test public void titleMenuThenPauseAndResume() {
        p = Phone.boot();
        Object canvas = Tabs.canvas(p);
        assertSame(canvas, p.current());
        assertTrue(((String) Phone.get(p.cls("app.media.ChannelLoader"), "channelName")).length() > 0);
        assertTrue((Boolean) Phone.get(p.cls("app.inventory.MainMIDlet"), "firstInit"));
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);
        assertEquals(100, appState());
        // Five items, because firstInit is set.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, (int[]) Phone.get(canvas, "menuItems")); // with 更多游戏: a channel is set

        Phone.call(p.midlet(), "pauseApp");                                   // the phone takes the screen
        // 102 is STATE_PAUSED. update returns early, so the FIRE below changes nothing.
        assertEquals(102, appState());
        p.key(Phone.FIRE).frames(3);                                          // ignored while paused
        assertEquals(102, appState());
        Phone.call(p.midlet(), "startApp");                                   // back: the title again
        // 100 is the menu state saved when the game was paused.
        assertEquals(100, appState());
        p.key(Phone.FIRE);                                                    // and it answers: 开始游戏
        // 101 is reached only through setReady after the new game has loaded.
        assertTrue(p.until(() -> appState() == 101, 10000));
    }
}
