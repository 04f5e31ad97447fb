import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless mode, under the emulator's own
 * MIDlet class loader, and reaches the game's statics and its canvas's key handlers by reflection
 * through that loader.
 */
final class Game {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = '*', POUND = '#';

    final ClassLoader loader;
    final Object midlet;

    private Game(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game; options go before the MIDlet's class name (for example "--rms", "file"). */
    static Game start(String... options) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[options.length + 6];
        args[0] = "--resizableDevice";
        args[1] = "352";
        args[2] = "416";
        System.arraycopy(options, 0, args, 3, options.length);
        args[options.length + 3] = "GloftCOSE";
        args[options.length + 4] = "--propertiesjad";
        args[options.length + 5] = "target/GloftCOSE.jad";
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        Object midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        Game game = new Game(midlet);
        game.waitFor(() -> game.get("GloftCOSE", "gameScreen") != null, 20000);
        return game;
    }

    /** A static field of one of the game's classes. */
    Object get(String cls, String name) {
        try {
            Field f = Class.forName(cls, true, loader).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An int, byte, short or boolean static of MainCanvas, as an int. */
    int i(String name) {
        Object v = get("MainCanvas", name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** An element of a static array of MainCanvas: i("scores", 2, 0) is scores[2][0]. */
    int i(String name, int... index) {
        Object v = get("MainCanvas", name);
        for (int k : index) {
            v = Array.get(v, k);
        }
        return ((Number) v).intValue();
    }

    /** A field of an object of the game's. */
    static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The question on screen. */
    Object question() {
        return Array.get(get("MainCanvas", "sessions"), i("currentIndex"));
    }

    int state() {
        return i("screenState");
    }

    /** Presses each key for 150 ms, as a player does: the frame loop samples keys once a frame. */
    void press(int... keys) throws Exception {
        Object canvas = get("GloftCOSE", "gameScreen");
        Method down = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method up = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        down.setAccessible(true);
        up.setAccessible(true);
        for (int key : keys) {
            down.invoke(canvas, key);
            Thread.sleep(150);
            up.invoke(canvas, key);
            Thread.sleep(150);
        }
    }

    /** Types digits and letters by their phone keys: "19" presses 1 then 9. */
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    void waitFor(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen state " + state());
            }
            Thread.sleep(20);
        }
    }

    void waitState(int state) throws Exception {
        waitFor(() -> state() == state, 30000);
    }

    /** From the start to the main menu (15) or the profile entry (14) of a new player. */
    void toSplash(boolean soundOn) throws Exception {
        waitState(2);
        press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitState(4);
    }
}
