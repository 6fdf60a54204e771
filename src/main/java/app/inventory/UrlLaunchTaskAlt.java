/*
 * Requests ChannelLoader.channelName from the platform, as UrlLaunchTask does; failures are
 * ignored.
 */
package app.inventory;

import app.media.ChannelLoader;
import javax.microedition.midlet.MIDlet;

final class UrlLaunchTaskAlt implements Runnable {
    UrlLaunchTaskAlt(final Utils owner) {
    }

    public final void run() {
        try {
            ((MIDlet)MainMIDlet.instance).platformRequest(ChannelLoader.channelName);
        }
        catch (Exception e) {}
    }
}
