/*
 * Loads ChannelLoader from target/classes through MicroEmulator's MIDlet class loader and calls
 * its static loadChannel() by reflection. The test checks that the call returns true and leaves
 * the shipped link in channelName.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

public class ChannelLoaderTest {

    /** The channel config is read the way the phone reads it: through MicroEmulator's MIDlet class loader. */
    @Test
    public void loadsTheChannelLinkFromTheShippedConfig() throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.addURL(new File("target/classes").toURI().toURL());
        // This is a static field, so resource reads go through this loader from here on, in this
        // test and in any later one.
        MIDletResourceLoader.classLoader = loader;
        // The class comes from another loader, so it is used only through reflection and not as
        // the test's own type.
        Class c = loader.loadClass("app.media.ChannelLoader");
        assertEquals(Boolean.TRUE, c.getMethod("loadChannel").invoke(null));
        assertEquals("http://localhost/games", c.getField("channelName").get(null));
    }
}
