/*
 * Asks the platform to open ChannelLoader.serverUrl. Only if that request throws does it save
 * global data through a temporary SaveSlotMenu, mark the game active and quit.
 */
package app.inventory;

import app.media.ChannelLoader;
import javax.microedition.midlet.MIDlet;

final class UrlLaunchOrExitTask implements Runnable {
    private final Utils game;

    UrlLaunchOrExitTask(final Utils game) {
        this.game = game;
    }

    public final void run() {
        try {
            ((MIDlet)MainMIDlet.instance).platformRequest(ChannelLoader.serverUrl);
        }
        catch (Exception e) {
            this.game.saveMenu = new SaveSlotMenu(this.game.activeGame);
            this.game.saveMenu.saveGlobal();
            this.game.saveMenu = null;
            Utils.setActive(this.game, true);
            MainMIDlet.quit();
        }
    }
}
