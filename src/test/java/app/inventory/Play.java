package app.inventory;

import java.util.Vector;

/** Test helpers for the field jobs (3-7, 21): the player, the units of the scene and the world's timers. */
final class Play {
    /**
     * The player is read from the world on each call, so after a reboot it is the new run's
     * player.
     */
    static Object player(Phone p) { return Tabs.player(p); }
    static short[] stats(Object unit) { return (short[]) Phone.get(unit, "stats"); }
    static byte[] state(Object unit) { return (byte[]) Phone.get(unit, "state"); }
    static int[] health(Object unit) { return (int[]) Phone.get(unit, "health"); }
    static int scene(Phone p) { return ((Number) Phone.get(Tabs.world(p), "sceneId")).intValue(); }
    static Vector<?> messages(Phone p) { return (Vector<?>) Phone.get(player(p), "messageQueue"); }

    /** The unit of the scene standing at pixel (x, y), e.g. a slime from s0.txt. */
    static Object unitAt(Phone p, int x, int y) {
        // The first unit whose stats[0] and stats[1] match the pixel exactly wins. A moved or
        // missing unit throws here rather than giving null to the caller.
        for (Object u : (Vector<?>) Phone.get(Tabs.world(p), "objects"))
            if (stats(u)[0] == x && stats(u)[1] == y) return u;
        throw new AssertionError("no unit at " + x + "," + y);
    }

    /** Holds a key for ms (the player walks while an arrow is held). */
    static void walk(Phone p, int key, int ms) { p.hold(key); p.wait(ms); p.release(key); p.frames(2); }

    /** Gives the player skill `id` at level 1 on hot slot `slot` as the skill tab's "learn" does (SkillScreen:409-421). */
    static void learn(Phone p, int id, int slot) {
        // All writes go inside p.ui, on the event thread, so a frame does not see the skill half
        // set.
        p.ui(() -> {
            Object pl = player(p);
            byte[] s = ((byte[][]) Phone.get(pl, "skills"))[id];
            Object table = Phone.get(Tabs.canvas(p), "skillDefs");
            s[1] = 1;
            // readField values are cast to byte, so a table value above 127 wraps: 200 becomes
            // -56.
            s[3] = (byte) (int) (Integer) Phone.call(p.cls("app.inventory.Utils"), "readField", table, id, 1, 0, null, false);
            // Column 4 of the table fills both s[2] and s[4].
            s[2] = s[4] = (byte) (int) (Integer) Phone.call(p.cls("app.inventory.Utils"), "readField", table, id, 4, 0, null, false);
            s[6] = (byte) (int) (Integer) Phone.call(p.cls("app.inventory.Utils"), "readField", table, id, 5, 0, null, false);
            ((byte[]) Phone.get(pl, "slotIndices"))[slot] = (byte) id;
            return null;
        });
    }
}
