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
    /**
     * Key codes as the canvas's keyPressed receives them: negative for the soft keys and arrows,
     * and character codes for * and #.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int STAR = '*', POUND = '#';

    final ClassLoader loader;
    final Object midlet;

    private Game(Object midlet) {
        this.midlet = midlet;
        // Game classes are looked up by name through this loader, not the test's own, so the
        // statics read and written are those of the running game.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game; options go before the MIDlet's class name (for example "--rms", "file"). */
    static Game start(String... options) throws Exception {
        // Remembers a MIDlet that is already current, so one left over from an earlier test is not
        // taken for this start.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The array holds 3 device arguments, the options, the class name and 2 JAD arguments.
        // With "--rms", "file" it is 8 long and the class name sits at index 5.
        String[] args = new String[options.length + 6];
        args[0] = "--resizableDevice";
        args[1] = "352";
        args[2] = "416";
        System.arraycopy(options, 0, args, 3, options.length);
        args[options.length + 3] = "GloftCOSE";
        args[options.length + 4] = "--propertiesjad";
        args[options.length + 5] = "target/GloftCOSE.jad";
        // The emulator runs on its own daemon thread, so this thread can poll for the MIDlet and
        // the host does not keep the JVM alive.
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
        // The MIDlet becomes current before its canvas exists. Waiting for gameScreen ensures key
        // calls and field reads find it.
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

    /** An int, byte, short or boolean as an int. */
    static int number(Object v) {
        // A Boolean becomes 1 or 0. Any other value must be a Number, or a ClassCastException is
        // thrown.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** An int, byte, short or boolean static of MainCanvas, as an int. */
    int i(String name) {
        return number(get("MainCanvas", name));
    }

    /** An element of a static array of MainCanvas: i("scores", 2, 0) is scores[2][0]. */
    int i(String name, int... index) {
        Object v = get("MainCanvas", name);
        for (int k : index) {
            v = Array.get(v, k);
        }
        // Only numeric elements work here; unlike number(), a boolean element is not converted.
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
        // The element can be null before the question is built, which choosing() checks for.
        return Array.get(get("MainCanvas", "sessions"), i("currentIndex"));
    }

    /** A number or flag of the question on screen, as an int. */
    int q(String name) {
        return number(field(question(), name));
    }

    /** libconfig's score bounds plus one, {low, high}, of question id, found by the game's getQuestionId. */
    int[] bounds(int subject, int id) throws Exception {
        Method questionId = Class.forName("MainCanvas", true, loader).getDeclaredMethod("getQuestionId", int.class, int.class);
        questionId.setAccessible(true);
        // Each question takes 6 bytes. Bytes 2 and 3 are the low and high bounds, each stored one
        // above the score, so callers subtract 1.
        byte[] rows = ((byte[][]) get("MainCanvas", "questionData"))[subject];
        for (int n = 0; n < rows.length / 6; n++) {
            // Scans the rows in turn through the game's own id mapping. An id that no row gives
            // fails only after every row has been tried.
            if ((Integer) questionId.invoke(null, n, subject) == id) {
                return new int[] {rows[n * 6 + 2], rows[n * 6 + 3]};
            }
        }
        throw new AssertionError("no question " + id);
    }

    /** Waits, before answering, until the question on screen has taken seconds of its clock. */
    void waitSpent(int seconds) throws Exception {
        // The gap between lastTimeLeft and timeLeft is taken as the seconds spent. The check uses
        // >= because the clock steps in whole seconds while polling runs every 20 ms.
        waitFor(() -> i("lastTimeLeft") - i("timeLeft") >= seconds, 60000);
    }

    /** Waits for the verdict (state 11) of question index, which is on screen or was just answered. */
    void awaitVerdict(int index) throws Exception {
        // The wait ends once state 7 is left or another question is on screen, so a missed verdict
        // fails at once with the screen state instead of timing out.
        waitFor(() -> state() != 7 || i("currentIndex") != index, 60000);
        if (state() != 11) {
            throw new AssertionError("no verdict for question " + index + "; screen state " + state());
        }
        Thread.sleep(50);
    }

    int state() {
        return i("screenState");
    }

    /** Calls the canvas's keyPressed (down) or keyReleased. */
    void key(int key, boolean down) throws Exception {
        Object canvas = get("GloftCOSE", "gameScreen");
        // getDeclaredMethod looks only on the canvas's own class, and setAccessible allows the
        // call whatever the method's access.
        Method m = canvas.getClass().getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    /** Holds a key down for ms milliseconds, then lets it go. */
    void hold(int key, long ms) throws Exception {
        key(key, true);
        Thread.sleep(ms);
        key(key, false);
        // The gap after the release lets the frame loop see the key go up, so two presses of the
        // same key count twice.
        Thread.sleep(150);
    }

    /** Presses each key for 150 ms, as a player does: the frame loop samples keys once a frame. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 150);
        }
    }

    /** Types digits and letters by their phone keys: "19" presses 1 then 9. */
    void type(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // A char passes its character code as the key code, so '2' is phone key 2.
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

    /** Asserts that the screen still paints whole frames: frameTick counts at the end of paint. */
    void painting() throws Exception {
        int tick = i("frameTick");
        waitFor(() -> i("frameTick") != tick, 3000);
    }

    /** Calls the canvas's hideNotify or showNotify, as the phone does when the game is hidden or shown. */
    void visible(boolean shown) throws Exception {
        Object canvas = get("GloftCOSE", "gameScreen");
        canvas.getClass().getMethod(shown ? "showNotify" : "hideNotify").invoke(canvas);
    }

    /** Whether the game has ended its MIDlet: its frame loop stopped and the host let it go. */
    boolean destroyedQuietly() {
        return i("runLoopStop") == 1 && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    void waitState(int state) throws Exception {
        waitFor(() -> state() == state, 30000);
    }

    /** From the start through the sound question to the splash (4). */
    void toSplash(boolean soundOn) throws Exception {
        waitState(2);
        press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitState(4);
    }

    /** A new player from the start, sound on: name "AD", number 42, confirmed, to the intro note (17). */
    void toIntro() throws Exception {
        toIntro(true);
    }

    void toIntro(boolean soundOn) throws Exception {
        toSplash(soundOn);
        press(FIRE);
        waitState(14);
        type("2");
        // A pause of over a second lets key 2 give its letter on its own before key 3 is pressed;
        // the name becomes "AD".
        Thread.sleep(1100);
        type("3");
        press(FIRE);
        type("42");
        press(FIRE, FIRE, FIRE);
        waitState(17);
    }

    /** A new player from the start to the main menu (15). */
    void toMenu() throws Exception {
        toMenu(true);
    }

    void toMenu(boolean soundOn) throws Exception {
        toIntro(soundOn);
        press(RIGHT_SOFT);
        waitState(15);
    }

    /** Chooses main-menu item id (17 daily test, 18 practice, 19 options...) from the menu. */
    void menu(int item) throws Exception {
        byte[] items = (byte[]) get("MainCanvas", "menuItems");
        int slot = 0;
        // Finds the slot of the item id. An id not in the menu runs off the array.
        while (items[slot] != item) {
            slot++;
        }
        while (i("cursor") != slot) {
            // Moves one step at a time, reading the game's cursor back after each press.
            press(i("cursor") < slot ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From a question through the pause menu and its confirm dialog back to the main menu. */
    void leaveToMenu() throws Exception {
        press(LEFT_SOFT);
        waitState(8);
        // The second pause entry leads to the confirm dialog, where left soft answers yes.
        press(DOWN, FIRE);
        waitState(2);
        press(LEFT_SOFT);
        waitState(15);
    }

    /** From the main menu, a daily test given up but for question right (-1 for none), to its result. */
    void dailyTest(int right) throws Exception {
        menu(17);
        for (int k = 0; k < 20; k++) {
            // Only question right is answered right; every other is given up, which counts as
            // lost.
            if (k == right) {
                // answer() waits through choosing() itself, so this branch needs no separate wait.
                answer(true);
            } else {
                choosing();
                press(RIGHT_SOFT);
            }
        }
        waitState(12);
        waitFor(() -> i("subState") == 2, 30000);
    }

    /** Makes the game read its saved record again: the high-score screen does so on entry. */
    void reloadRecord() throws Exception {
        // The high-score screen (item 23, state 22) rereads the record on entry, and right soft
        // returns to the menu.
        menu(23);
        waitState(22);
        press(RIGHT_SOFT);
        waitState(15);
    }

    /** Switches the hidden test mode on or off from the main menu. */
    void unlock() throws Exception {
        press('1', '9', '7', '3', STAR, POUND);
    }

    /** Ends the game through its own frame loop flag, so the next test starts alone. */
    void stop() throws Exception {
        Field f = Class.forName("MainCanvas", true, loader).getDeclaredField("runLoopStop");
        f.setAccessible(true);
        // The frame loop reads runLoopStop. The 300 ms sleep gives it time to stop before the next
        // test starts a MIDlet.
        f.set(null, true);
        Thread.sleep(300);
    }

    /** Waits until the question on screen takes keys (its state 2) and paints whole frames; returns it. */
    Object choosing() throws Exception {
        waitFor(() -> state() == 7 && question() != null && (Integer) field(question(), "state") == 2, 30000);
        int tick = i("frameTick");
        // Waits two more frames so the question has been painted after taking keys. Leaving state
        // 7 also ends the wait, because a round can end here.
        waitFor(() -> i("frameTick") > tick + 1 || state() != 7, 3000);
        return question();
    }

    /** Moves a cursor of the question (fixedIndex or freeIndex) to slot target with right and left. */
    void moveTo(Object q, String cursor, int target) throws Exception {
        while ((Integer) field(q, cursor) != target) {
            press((Integer) field(q, cursor) < target ? RIGHT : LEFT);
        }
    }

    static int slotOf(Object q, String column, int id) {
        byte[] ids = (byte[]) field(q, column);
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == id) {
                return k;
            }
        }
        throw new AssertionError("no choice " + id);
    }

    /** Answers the question on screen right or wrong, as a player with the answer would. */
    void answer(boolean right) throws Exception {
        Object q = choosing();
        int type = (Byte) field(q, "qType");
        byte[] answer = (byte[]) field(q, "answerIds");
        byte[] fixed = (byte[]) field(q, "fixedChoices");
        // Types 0 and 2 take one pick. A wrong answer takes the next slot, wrapping round, which
        // differs from the right one whenever there are at least two choices.
        if (type == 0 || type == 2) {
            int slot = slotOf(q, "fixedChoices", answer[0]);
            moveTo(q, "fixedIndex", right ? slot : (slot + 1) % fixed.length);
            press(FIRE);
        } else if (type == 1) {
            byte[][] lists = (byte[][]) field(q, "groups");
            for (int k = 0; k < fixed.length; k++) {
                // Right picks follow answer order and wrong picks reverse it: with 4 picks, the
                // wrong order is 3, 2, 1, 0.
                int pick = right ? k : fixed.length - 1 - k;
                // A group list starts with one entry before its answer indices, hence pick + 1.
                int id = lists == null ? answer[pick] : answer[lists[(Integer) field(q, "groupIndex")][pick + 1]];
                moveTo(q, "fixedIndex", slotOf(q, "fixedChoices", id));
                press(FIRE);
            }
        } else {
            for (int k = 0; k < fixed.length; k++) {
                // answerIds holds pairs of fixed id and free id. Slot k is joined with the partner
                // of its own id when right, or of slot k+1's id (wrapping) when wrong.
                int of = fixed[right ? k : (k + 1) % fixed.length];
                int pair = 0;
                while (answer[pair * 2] != of) {
                    pair++;
                }
                int partner = answer[pair * 2 + 1];
                moveTo(q, "fixedIndex", k);
                press(FIRE);
                moveTo(q, "freeIndex", slotOf(q, "freeChoices", partner));
                press(FIRE);
            }
        }
    }
}
