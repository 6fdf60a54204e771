package app.inventory;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.*;
import org.microemu.device.j2se.*;

/**
 * Test helper: runs a MIDlet (default app.inventory.MainMIDlet from target/classes) in MicroEmulator, in-process
 * and headless, the way org.microemu.app.Headless does (Common + J2SEDevice, --rms memory, --resizableDevice 240 320),
 * loaded by a new MIDletClassLoader per boot: fresh statics, resources and Thread/Timer rewritten as on the phone.
 * Input goes to the current DisplayAccess, i.e. MicroEmulator's event queue and event thread, as J2SEInputMethod
 * delivers it. One Phone at a time; boot() shuts down a phone left running.
 */
public final class Phone {
    /**
     * Must match the --resizableDevice size given to MicroEmulator.
     */
    public static final int W = 240, H = 320;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Read by the Message listener on MicroEmulator's threads.
     */
    private static volatile Phone current;
    /**
     * The listener is added once per JVM and reports to whichever Phone is current.
     */
    private static boolean listening;

    /** URLs the MIDlet passed to platformRequest (answered false, as Headless does). */
    public final List<String> platformRequests = new CopyOnWriteArrayList<>();
    /** What MicroEmulator reported through its Message dialogs, e.g. "Unable to create MIDlet ...". */
    public final List<String> messages = new CopyOnWriteArrayList<>();
    /** How long key()/tap() keep the key/finger down, so a game loop that polls "held" state sees it. */
    public int holdMs = 100;
    private final String midletClass, classDir;
    private final String[] extraArgs;
    /**
     * Taken when the Phone is built, so shutdown only touches MIDlet threads started after it.
     */
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final Ctx ctx = new Ctx();
    /**
     * Written by the repaint listener, read by the test thread.
     */
    private volatile int frames;
    private volatile Thread eventThread;
    private volatile Throwable eventError;
    private Common common; private MIDlet midlet;

    private Phone(String midletClass, String classDir, String[] extraArgs) { this.midletClass = midletClass; this.classDir = classDir; this.extraArgs = extraArgs; }

    /** Boots app.inventory.MainMIDlet from target/classes. */
    public static Phone boot() { return boot("app.inventory.MainMIDlet", "target/classes"); }
    /** Boots any MIDlet from a class folder; extraArgs are MicroEmulator options, e.g. "--propertiesjad", "x.jad". */
    public static Phone boot(String midletClass, String classDir, String... extraArgs) {
        return start(new Phone(midletClass, classDir, extraArgs), null);
    }

    /** Shuts down and boots the same MIDlet again (fresh statics) keeping this run's RMS, i.e. the save games. */
    public Phone reboot() {
        // Taken before shutdown and handed to the new Common, so record stores survive the reboot.
        RecordStoreManager rms = common.getRecordStoreManager();
        shutdown();
        return start(new Phone(midletClass, classDir, extraArgs), rms);
    }

    private static synchronized Phone start(Phone p, RecordStoreManager keepRms) {
        // Only one Phone may run; a phone left running is shut down first.
        if (current != null) current.shutdown();
        System.setProperty("java.awt.headless", "true");
        current = p;
        // The assignment inside the condition makes the listener register only on the first start.
        if (!listening && (listening = true))
            Message.addListener((level, title, text, t) -> { Phone c = current; if (c != null) c.messages.add(title + ": " + text + (t == null ? "" : " (" + t + ")")); });
        p.common = new Common(p.ctx);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + W, "" + H,
                "--appclasspath", new File(p.classDir).getAbsolutePath()));
        args.addAll(Arrays.asList(p.extraArgs));
        args.add(p.midletClass);
        p.common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Replaces the fresh memory store that initParams set up, keeping the old save games.
        if (keepRms != null) p.common.setRecordStoreManager(keepRms);
        ((NoUiDisplayComponent) p.ctx.dc).addDisplayRepaintListener(img -> p.frames++);
        p.common.initMIDlet(true); // MIDlet constructor + startApp run here, on the calling thread (as in Headless.main)
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // A MIDlet from the test's own class path would share its statics. Only one from
        // MIDletClassLoader counts as started.
        if (m == null || !m.getClass().getName().equals(p.midletClass) || !(m.getClass().getClassLoader() instanceof MIDletClassLoader)) {
            p.shutdown();
            throw new IllegalStateException("MIDlet " + p.midletClass + " did not start: " + p.messages);
        }
        p.midlet = m;
        // Waits until the setCurrent queued by startApp has been handled.
        if (access(m) != null && access(m).getDisplayAccess() != null) p.flush(); // Display.setCurrent lands on the event thread
        return p;
    }

    // ---- access ---------------------------------------------------------------------------------------------

    public MIDlet midlet() { return midlet; }
    public Displayable current() { return display().getCurrent(); }
    /** Number of frames painted to the device display so far. */
    public int frames() { return frames; }
    /** True once the MIDlet is destroyed (it called notifyDestroyed(): MicroEmulator then runs its Launcher). */
    public boolean destroyed() { return (Boolean) get(midlet, "destroyed"); }
    /** A class as the MIDlet sees it (its loader; initialised). */
    public Class<?> cls(String name) {
        // Initialised, so static initialisers have run before fields are read.
        try { return Class.forName(name, true, midlet.getClass().getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalArgumentException(name, e); }
    }

    /** Field of an object, or static field when target is a Class; non-public and inherited fields too. */
    public static Object get(Object target, String name) {
        try { return field(target, name).get(target instanceof Class ? null : target); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }
    public static void set(Object target, String name, Object value) {
        try { field(target, name).set(target instanceof Class ? null : target, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
    }

    /** Calls a method (static when target is a Class) picked by name and arguments; rethrows what it throws. */
    public static Object call(Object target, String name, Object... args) {
        // Searches from the class up through its superclasses. The order of getDeclaredMethods is
        // unspecified, so when two overloads both fit, either may be picked.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    // a MethodHandle, not m.invoke: after 15 calls Method.invoke generates an accessor class that
                    // MIDletClassLoader would try to define itself (IllegalAccessError on MagicAccessorImpl)
                    try {
                        java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(target);
                        // invokeWithArguments boxes and unboxes, so Integer arguments reach int
                        // parameters.
                        return h.invokeWithArguments(args);
                    }
                    catch (IllegalAccessException e) { throw new RuntimeException(e); }
                    catch (Throwable e) { throw sneaky(e); }
                }
        throw new IllegalArgumentException("no method " + name + " for " + args.length + " args in " + target);
    }

    private static Field field(Object target, String name) {
        // The nearest declaring class wins, so a field hides one of the same name in a superclass.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) { f.setAccessible(true); return f; }
        throw new IllegalArgumentException("no field " + name + " in " + target);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Primitive parameter types are boxed for the test, e.g. int becomes Integer.
            Class<?> t = java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType();
            // null fits any reference parameter, but never a primitive one.
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T { throw (T) t; }

    // ---- input as J2SEInputMethod gives it: DisplayAccess -> event queue -> event thread; each call waits till handled

    public Phone key(int code) { hold(code); wait(holdMs); return release(code); }
    public Phone keys(int... codes) { for (int c : codes) key(c); return this; }
    public Phone hold(int code) { display().keyPressed(code); return flush(); }
    public Phone release(int code) { display().keyReleased(code); return flush(); }
    public Phone tap(int x, int y) { display().pointerPressed(x, y); flush(); wait(holdMs); display().pointerReleased(x, y); return flush(); }
    public Phone drag(int x1, int y1, int x2, int y2) { display().pointerPressed(x1, y1); flush();
        // Five steps along the line, e.g. from x 0 to 100 the steps are 20, 40, 60, 80 and 100,
        // each holdMs/5 apart.
        for (int i = 1; i <= 5; i++) { display().pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5); flush(); wait(holdMs / 5); }
        display().pointerReleased(x2, y2); return flush(); }
    /** Waits until every event queued so far (keys, pointer, setCurrent, callSerially) is handled. */
    public Phone flush() { ui(() -> null); return this; }
    /** Runs code on MicroEmulator's event thread (where paint and key/pointer handlers run); returns its result. */
    public <T> T ui(Callable<T> code) {
        FutureTask<T> task = new FutureTask<>(() -> {
            // The first task records the event thread and catches its crashes, so a waiting ui()
            // fails instead of hanging.
            if (eventThread == null) (eventThread = Thread.currentThread()).setUncaughtExceptionHandler((t, e) -> { eventError = e; e.printStackTrace(); });
            return code.call();
        });
        display().getDisplay().callSerially(task);
        // Polls every 20 ms for up to 5 s, so a dead event thread is noticed between polls.
        for (long end = System.currentTimeMillis() + 5000; ; )
            try { return task.get(20, TimeUnit.MILLISECONDS); }
            catch (ExecutionException e) { throw sneaky(e.getCause()); }
            catch (InterruptedException | TimeoutException e) {
                if (eventError != null) throw new IllegalStateException("MicroEmulator's event thread died: the game threw in a key/pointer/paint handler", eventError);
                if (System.currentTimeMillis() > end) throw new IllegalStateException("event thread blocked for 5 s", e);
            }
    }

    private DisplayAccess display() {
        DisplayAccess d = access(midlet) == null ? null : access(midlet).getDisplayAccess();
        if (d == null) throw new IllegalStateException("MIDlet has no display (destroyed?)");
        return d;
    }
    private static MIDletAccess access(MIDlet m) { // MIDletBridge.getMIDletAccess(m) throws NPE once m is destroyed
        MIDletContext c = m == null ? null : MIDletBridge.getMIDletContext(m);
        return c == null ? null : c.getMIDletAccess();
    }

    // ---- time and pictures ----------------------------------------------------------------------------------

    /** Lets the game run for ms. (An int overload: phone.wait(500L) would be Object.wait.) */
    public Phone wait(int ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } return this; }
    /** Waits until n more frames are painted to the device display. */
    public Phone frames(int n) {
        int target = frames + n;
        // Allows 2 s plus 0.5 s per frame, e.g. 3.5 s for 3 frames. The message counts frames
        // painted since the call.
        if (!until(() -> frames >= target, 2000L + 500L * n)) throw new AssertionError((frames - target + n) + " of " + n + " frames painted");
        return this;
    }

    /** Polls cond every 10 ms; false if it did not hold within timeoutMs. */
    public boolean until(BooleanSupplier cond, long timeoutMs) {
        // cond is tested before the deadline, so it is tried at least once even with a timeout of
        // 0.
        for (long end = System.currentTimeMillis() + timeoutMs; !cond.getAsBoolean(); wait(10))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    /** Paints the current Displayable into the 240x320 device display (on the event thread) and saves it as PNG. */
    public File screenshot(File png) {
        BufferedImage out = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        ui(() -> {
            // Repaints on the event thread before copying, so the picture is current.
            ctx.dc.repaintRequest(0, 0, W, H);
            Graphics g = out.getGraphics();
            g.drawImage(((J2SEMutableImage) ctx.dc.getDisplayImage()).getImage(), 0, 0, null);
            g.dispose();
            return null;
        });
        try { png.getAbsoluteFile().getParentFile().mkdirs(); ImageIO.write(out, "png", png); } catch (IOException e) { throw new RuntimeException(e); }
        return png;
    }

    /** destroyApp(true) (display, event thread and timers cleaned), then MIDlet threads interrupted, else stopped. */
    public synchronized void shutdown() {
        // Cleared first, so MicroEmulator messages during shutdown no longer land on this Phone.
        if (current == this) current = null;
        for (MIDlet m : new MIDlet[] {midlet, MIDletBridge.getCurrentMIDlet()}) { // ours, and the Launcher if it quit
            MIDletAccess ma = access(m);
            // Failures go to messages and the shutdown carries on.
            try { if (ma != null) ma.destroyApp(true); } catch (Throwable t) { messages.add("destroyApp: " + t); }
        }
        ctx.im.dispose();
        ((Timer) get(ctx.im, "keyReleasedDelayTimer")).cancel(); // dispose() leaves this non-daemon timer running
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof MIDletThread && !threadsBefore.contains(t)) {
                t.interrupt();
                try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // stop() is called reflectively, and any exception from it is ignored.
                if (t.isAlive()) try { Thread.class.getMethod("stop").invoke(t); } catch (Exception ignored) { }
            }
        // Cleared, so the next start finds no MIDlet from this run.
        MIDletBridge.clear();
    }

    /** Headless's EmulatorContext, except that platformRequest is recorded instead of logged. */
    private final class Ctx implements EmulatorContext {
        final DisplayComponent dc = new NoUiDisplayComponent(); public DisplayComponent getDisplayComponent() { return dc; }
        final InputMethod im = new J2SEInputMethod();           public InputMethod getDeviceInputMethod() { return im; }
        final DeviceDisplay dd = new J2SEDeviceDisplay(this);   public DeviceDisplay getDeviceDisplay() { return dd; }
        final FontManager fm = new J2SEFontManager();           public FontManager getDeviceFontManager() { return fm; }
        /**
         * Resources load through the current MIDlet's class, so its class loader finds them.
         */
        public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
        /**
         * Answering false tells the MIDlet the request was not carried out.
         */
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    }
}
