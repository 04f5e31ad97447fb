/*
 * Drives a running game through profile entry and checks the canvas's name buffer and sub-state
 * after each key. The first test types a name by multi-tap and a two-digit number, passes review
 * and confirm, then reads the saved record. The second edits the name from Options: confirming
 * saves at once, and the right soft key throws the edit away.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The profile: a name by multi-tap, a number of two digits, review and confirm; editing from Options. */
public class ProfileTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    private String name() {
        return game.get("MainCanvas", "nameBuffer").toString();
    }

    private int sub() {
        return game.i("subState");
    }

    @Test
    public void newPlayerEntersNameAndNumber() throws Exception {
        game = Game.start();
        game.toSplash(false);
        game.press(Game.FIRE);
        game.waitState(14);
        game.press(Game.FIRE);
        assertEquals("an empty name warns", 4, sub());
        // '5' only clears the warning, since the name is still empty: the next two presses leave
        // just B.
        game.press('5');
        assertEquals(0, sub());
        game.type("22");
        assertEquals("the same key within a second cycles", "B", name());
        // Waiting past the one-second cycle window commits B, so 2 starts a new A and 0 adds a
        // space.
        Thread.sleep(1100);
        game.type("20");
        assertEquals("BA ", name());
        game.press(Game.STAR);
        game.press(Game.LEFT);
        assertEquals("star and left delete", "B", name());
        // 3 to 8 add D, G, J, M, P and T, which fills seven letters, so the three 9s are dropped.
        game.type("345678999");
        assertEquals("at most seven letters", "BDGJMPT", name());
        game.press(Game.FIRE);
        assertEquals(1, sub());
        game.press(Game.FIRE);
        assertEquals("an empty number warns", 4, sub());
        game.press(Game.FIRE);
        assertEquals(1, sub());
        // The 0 is dropped as a leading zero, 4 and 2 fill both digits, and 7 is dropped as a
        // third digit.
        game.type("0427");
        assertEquals("no leading zero, two digits", 42, game.i("enteredNumber"));
        // Star deletes the 2 and leaves 4, so 5 then gives 45.
        game.press(Game.STAR);
        game.type("5");
        assertEquals(45, game.i("enteredNumber"));
        game.press(Game.FIRE);
        assertEquals("review", 2, sub());
        game.press(Game.DOWN);
        assertEquals(1, game.i("nameCursor"));
        game.press(Game.UP, Game.UP);
        assertEquals("up from the name goes back to the number", 1, sub());
        game.press(Game.FIRE, Game.DOWN, Game.DOWN);
        assertEquals("confirm", 3, sub());
        game.press(Game.FIRE);
        game.waitState(17);
        Record record = Record.read(game);
        assertEquals("BDGJMPT", record.name);
        assertEquals(45, record.number);
    }

    @Test
    public void editingFromOptionsSavesOrThrowsAway() throws Exception {
        game = Game.start();
        game.toMenu();
        game.menu(19);
        game.waitState(23);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(14);
        game.press(Game.STAR);
        assertEquals("A", name());
        game.press(Game.FIRE, Game.FIRE);
        assertEquals(2, sub());
        game.press(Game.FIRE);
        game.waitState(23);
        assertEquals("saved at once", "A", Record.read(game).name);
        game.press(Game.FIRE);
        game.waitState(14);
        game.type("9");
        assertEquals("AW", name());
        // The right soft key leaves without saving, so the buffer falls back to the saved A.
        game.press(Game.RIGHT_SOFT);
        game.waitState(23);
        assertEquals("the edit is thrown away", "A", name());
    }
}
