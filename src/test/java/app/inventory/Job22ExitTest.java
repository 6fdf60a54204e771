package app.inventory;

import static org.junit.Assert.*;
import org.junit.*;

/** Job 22: 更多游戏 opens the channel's link and the game goes on; 退出游戏 asks for the server link, saves the
 *  global record and quits the MIDlet. */
public class Job22ExitTest {
    Phone p;
    @After public void down() { if (p != null) p.shutdown(); }

    int appState() { return ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue(); }

    @Test public void moreGamesThenExit() {
        p = Phone.boot();
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);
        Class<?> ch = p.cls("app.media.ChannelLoader");
        p.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);              // 更多游戏
        // 更多游戏 is the fourth title row and must make exactly one platform request.
        assertTrue(p.until(() -> p.platformRequests.size() == 1, 2000));
        assertEquals(Phone.get(ch, "channelName"), p.platformRequests.get(0));
        p.frames(3);
        assertFalse(p.destroyed());
        assertEquals(100, appState());

        // Set while on the title, so only the save made on exit can carry it across the reboot.
        Phone.set(Tabs.canvas(p), "reviveCount", 3);                         // a global value not saved yet
        // Held, not pressed: the MIDlet is gone before a release, and release() would then throw
        // for want of a display.
        p.key(Phone.DOWN).hold(Phone.FIRE);                                  // 退出游戏 (gone before the key is up)
        assertTrue(p.until(() -> p.destroyed(), 3000));
        // The exit's request is the second one recorded, after 更多游戏.
        assertEquals(Phone.get(ch, "serverUrl"), p.platformRequests.get(1));
        p = p.reboot();                                                      // exit saved the global record
        assertTrue(p.until(() -> Tabs.world(p) != null, 10000));
        p.frames(3);                                                         // the global record read
        assertEquals(3, ((Number) Phone.get(Tabs.canvas(p), "reviveCount")).intValue());
    }
}
