import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator's headless mode inside the test JVM, on the stubs/ device.
 * Its classes come from the emulator's MIDlet class loader, so they read the suite's resources
 * as on a phone; their static fields are read and set through that loader.
 */
public class Phone {

    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, CENTRE = -26, SOFT1 = -1,
        SOFT2 = -4, BACK = -12; // BACK: a back key that the stand-in device lacks

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the MIDlet and waits for the main menu. With keepStore the record store of the last
     * start that kept it is read again (file RMS under user.home); otherwise it starts empty.
     */
    static Phone start(boolean keepStore) throws Exception {
        if (!keepStore)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        Headless.main(new String[] {"--rms", "file", "--device",
            "org/microemu/device/default/phone.xml", "GameMidlet"});
        final Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitIdle(16);
        return phone;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files)
                delete(c);
        f.delete();
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A static field, as "Class.field", or a field of the object after it ("Class.a.b"). */
    Object get(String path) throws Exception {
        String[] p = path.split("\\.");
        Object o = type(p[0]).getField(p[1]).get(null);
        for (int i = 2; i < p.length; i++)
            o = o.getClass().getField(p[i]).get(o);
        return o;
    }

    int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    /** Sets a field; the last name is the field of what the path before it gives. */
    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String owner = path.substring(0, dot);
        Object o = owner.indexOf('.') < 0 ? null : get(owner);
        Class<?> c = o == null ? type(owner) : o.getClass();
        Field f = c.getField(path.substring(dot + 1));
        if (f.getType() == byte.class)
            value = ((Number) value).byteValue();
        f.set(o, value);
    }

    /** Calls a static method of the game by its name. */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                return m.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    /** The text the screen shows (Renderer.menuItems). */
    String[] text() throws Exception {
        return (String[]) get("Renderer.menuItems");
    }

    int state() throws Exception {
        return num("GameController.screenState");
    }

    void press(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
    }

    void release(int code) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
    }

    /** A short press, seen once by the game. */
    void tap(int code) {
        press(code);
        release(code);
    }

    /** Taps a key on a screen that takes input, then waits for that screen's next tick. */
    void key(int code) throws Exception {
        waitFor("input", () -> !(Boolean) get("GameController.transitioning"));
        final int frame = num("GameController.frameCounter");
        tap(code);
        waitFor("a tick", () -> num("GameController.frameCounter") > frame + 1);
    }

    /** Waits until the given screen is shown and takes input. */
    void waitIdle(final int state) throws Exception {
        waitFor("screen " + state, () -> state() == state && !(Boolean) get("GameController.transitioning"));
    }

    /** From the main menu, starts level index n (0 to 4) through level select. */
    void play(int n) throws Exception {
        if (num("GameController.highestLevel") < n)
            set("GameController.highestLevel", n);
        set("GameController.selectedIndex", 0);
        key(CENTRE);
        waitIdle(19);
        choose(n);
        waitIdle(97);
    }

    /** Moves the highlight of a menu to the entry with down, then selects it. */
    void choose(int entry) throws Exception {
        while (num("GameController.selectedIndex") != entry)
            key(DOWN);
        key(CENTRE);
    }

    /** Puts the player standing in tile x, y of the current zone. */
    void put(int x, int y) throws Exception {
        set("World.player.velocity", 0);
        set("World.player.posX", (x * 32 + 4) << 16);
        set("World.player.posY", y * 32 << 16);
    }

    int x() throws Exception {
        return num("World.player.posX") >> 16;
    }

    int y() throws Exception {
        return num("World.player.posY") >> 16;
    }

    /** The index of the zone the player is in. */
    int zone() throws Exception {
        return java.util.Arrays.asList((Object[]) get("World.zones")).indexOf(get("World.currentZone"));
    }

    /** Lets the game run the given number of ticks. */
    void ticks(int n) throws Exception {
        final int end = num("GameController.frameCounter") + n;
        waitFor(n + " ticks", () -> num("GameController.frameCounter") >= end);
    }

    /** Holds a key down until the condition holds. */
    void hold(int code, String what, Callable<Boolean> until) throws Exception {
        press(code);
        try {
            waitFor(what, until);
        } finally {
            release(code);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}
