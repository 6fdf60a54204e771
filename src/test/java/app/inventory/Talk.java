package app.inventory;

/** Test helpers for the script jobs (8, 9, 16-18, 20): walking to an NPC of s0.txt and talking to it. */
final class Talk {
    /**
     * [0] is the grid column and [1] the row, as go reads them.
     */
    static byte[] cell(Phone p) { return Play.state(Play.player(p)); }
    /** Holds an arrow until the player's grid column (axis 0) or row (axis 1) is v. */
    static void go(Phone p, int key, int axis, int v) {
        p.hold(key);
        // It needs an exact match within 6 s of holding the key.
        boolean ok = p.until(() -> cell(p)[axis] == v, 6000);
        p.release(key); p.frames(3);
        if (!ok) throw new AssertionError("could not walk to " + (axis == 0 ? "column " : "row ") + v);
    }
    /** Walks into the NPC (holding the arrow) until its script opens a box. */
    static String bump(Phone p, int key) {
        p.hold(key);
        boolean ok = p.until(() -> Tabs.dialog(p) != null, 3000);
        p.release(key);
        if (!ok) throw new AssertionError("no talk");
        return Tabs.dialogText(p);
    }
    /** Presses fire until the script has ended (free play, no box); returns every box's text. */
    static String through(Phone p) {
        StringBuilder b = new StringBuilder();
        // At most 40 presses 200 ms apart, about 8 s. Frames without a box add an empty piece
        // before '|'.
        for (int i = 0; i < 40 && !(Tabs.dialog(p) == null && Tabs.state(p) == 4); i++) {
            b.append(Tabs.dialogText(p)).append('|');
            p.key(Phone.FIRE).wait(200);
        }
        // Checked again after the loop, since the 40 presses can run out with the script still
        // going.
        if (Tabs.state(p) != 4) throw new AssertionError("script did not end: state " + Tabs.state(p));
        return b.toString();
    }
    /** From the start cell to the cell right of the village elder (s0.txt 'E' at 5,5). */
    static void toElder(Phone p) { go(p, Phone.UP, 1, 8); go(p, Phone.LEFT, 0, 6); go(p, Phone.UP, 1, 5); }
    /** From the village's south (row 12) to the cell below the gate guard (s0.txt 'G' at 10,1), beside the posts '[' ']'. */
    static void toGuard(Phone p) { go(p, cell(p)[0] > 9 ? Phone.LEFT : Phone.RIGHT, 0, 9); go(p, Phone.UP, 1, 2); go(p, Phone.RIGHT, 0, 10); }
    /** Pays the activation (正版激活) at the guard, the stand-in made to answer paid by the test's own SmsSender.setPaid(true). */
    static void activate(Phone p) {
        toGuard(p);
        // Set before bumping, so the send made by the guard's script answers paid.
        Phone.call(p.cls("app.inventory.SmsSender"), "setPaid", true);
        bump(p, Phone.UP); through(p);
    }
    /** Activates at the guard and walks north through the gate into the forest (its first-visit talk is left to the caller). */
    static void toForest(Phone p) {
        activate(p);
        p.hold(Phone.UP);
        // Scene 1 is taken as the forest, reached by holding UP through the gate.
        boolean ok = p.until(() -> Play.scene(p) == 1, 4000);
        p.release(Phone.UP);
        if (!ok) throw new AssertionError("did not walk into the forest");
    }
    /** Fells a unit the way a lethal hit does: hp 0 and the dying action (Unit:1055); run it on the event thread. */
    static Object fell(Object u) {
        Play.health(u)[0] = 0;
        // state[9] and state[11] are passed as they stand. 5 is the action given for dying.
        return Phone.call(u, "setAction", (int) Play.state(u)[9], (int) Play.state(u)[11], 5, 0, true);
    }
    /** Kills n live slimes with a lethal hit each. */
    static void killSlimes(Phone p, int n) {
        p.ui(() -> {
            int k = 0;
            for (Object u : (java.util.Vector<?>) Phone.get(Tabs.world(p), "objects"))
                if (k < n && (Integer) Phone.call(u, "getType", true) == 5 && Play.health(u)[0] > 0) {
                    fell(u);
                    k++;
                }
            return null;
        });
    }
}
