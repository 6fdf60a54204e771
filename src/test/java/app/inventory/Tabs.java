package app.inventory;

/** Test helpers for the menu-tab jobs (10-15): a new game played to free movement. */
final class Tabs {
    static Object canvas(Phone p) { return Phone.get(p.cls("app.inventory.MainMIDlet"), "canvas"); }
    static Object world(Phone p) { return Phone.get(canvas(p), "activeGame"); }
    /**
     * 4 is free movement, 6+n is menu tab n, and 18 is a running script.
     */
    static int state(Phone p) { return ((Number) Phone.call(world(p), "accessState", 0, 0, false)).intValue(); }
    static Object dialog(Phone p) { return Phone.get(p.cls("app.inventory.DialogMenu"), "lines"); }
    /**
     * A missing box gives "" so error messages can still print. The lines are joined without a
     * separator.
     */
    static String dialogText(Phone p) { Object l = dialog(p); return l == null ? "" : String.join("", (String[]) l); }

    static Object player(Phone p) { return Phone.get(world(p), "player"); }
    /**
     * null when no panel is open, which openTab keeps waiting through.
     */
    static Object screen(Phone p) { java.util.Vector<?> v = (java.util.Vector<?>) Phone.get(world(p), "panels"); return v.isEmpty() ? null : v.elementAt(0); }
    static int gold(Phone p) { return ((Number) Phone.get(p.cls("app.inventory.BattleScreen"), "totalGold")).intValue(); }
    /** Gives the player loot as a drop does: BattleScreen.grantReward(id, type 0 gear / 4 gold / 5 material / 6 item, count). */
    static void give(Phone p, int id, int type, int count) { p.ui(() -> Phone.call(player(p), "grantReward", id, type, count, false)); }
    /** Waits for free movement (state 4; a script running, state 18, ignores the soft keys), opens the menu with the
     *  left soft key and walks right to tab n (state 6 + n). */
    static void openTab(Phone p, int n) {
        if (!p.until(() -> state(p) == 4, 3000)) throw new AssertionError("no free movement: state " + state(p));
        p.key(Phone.SOFT_LEFT);
        // For n = 2 this waits for states 6, 7 and 8 and presses RIGHT twice, never after the last
        // tab.
        for (int i = 0; i <= n; i++) {
            int s = 6 + i;
            if (!p.until(() -> state(p) == s && screen(p) != null, 2000)) throw new AssertionError("tab " + i + " not open: state " + state(p));
            if (i < n) p.key(Phone.RIGHT);
        }
    }

    /** The text the open tab paints (its strings and glyph characters, shadows left out), recorded by painting it
     *  into a Graphics that keeps them: strings end with '|', glyphs follow each other. */
    static String shown(Phone p) {
        StringBuilder b = new StringBuilder();
        // The colour field starts at 0, so text drawn before any setColor counts as shadow and is
        // dropped.
        javax.microedition.lcdui.Graphics g = new javax.microedition.lcdui.Graphics() {
            int colour;
            @Override public void setColor(int c) { colour = c; }
            // The clip is the whole phone screen, so layouts that size themselves from the clip
            // paint in full.
            @Override public int getClipWidth() { return Phone.W; }
            @Override public int getClipHeight() { return Phone.H; }
            @Override public void drawString(String s, int x, int y, int a) { if (colour != 0 && colour != 0x202020) b.append(s).append('|'); }
            @Override public void drawChar(char c, int x, int y, int a) { if (colour != 0 && colour != 0x202020) b.append(c); }
        };
        // The panel is painted on the event thread, like any other change to the game.
        p.ui(() -> Phone.call(screen(p), "paint", g));
        return b.toString();
    }

    /** Presses key, then waits till the modal box is gone and the screen has run a few frames (it clears keys after). */
    static void answer(Phone p, int key) {
        p.key(key);
        if (!p.until(() -> dialog(p) == null, 2000)) throw new AssertionError("box still open: " + dialogText(p));
        p.frames(3);
    }
    /** Presses key and waits for a modal box. */
    static String ask(Phone p, int key) {
        p.key(key);
        if (!p.until(() -> dialog(p) != null, 2000)) throw new AssertionError("no box after key " + key);
        return dialogText(p);
    }

    /** Boots, starts a new game from the title menu and clicks through the opening talk. */
    static Phone play() {
        String dir = System.getProperty("phone.classes");
        // Without the phone.classes property the default boot is used. With it, MainMIDlet is
        // loaded from that directory.
        Phone p = dir == null ? Phone.boot() : Phone.boot("app.inventory.MainMIDlet", dir);
        if (!p.until(() -> world(p) != null, 10000)) throw new AssertionError("no world");
        p.key(Phone.FIRE);
        // appState 101 is taken as a game in progress after the title menu.
        if (!p.until(() -> ((Number) Phone.get(p.cls("app.inventory.Utils"), "appState")).intValue() == 101, 10000)) throw new AssertionError("no game");
        // At most 60 presses 100 ms apart, about 6 s. It stops once no box is open and isPlaying
        // is false.
        for (int i = 0; i < 60 && !(dialog(p) == null && !(Boolean) Phone.call(world(p), "isPlaying")); i++) p.key(Phone.FIRE).wait(100);
        if (dialog(p) != null) throw new AssertionError("opening talk did not end");
        return p;
    }
}
