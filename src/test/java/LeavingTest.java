/*
 * Checks both ways out of the game. Quit asks first: right soft returns to the menu, and left soft
 * ends the MIDlet. The link item's first visit sets tutorialDone in memory and in the record, and
 * fire stores its page in pendingUrl and then ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quit (item 3) and the link item (55): both end the MIDlet, the host stays up. */
public class LeavingTest {
    @Test
    public void quitAsksFirst() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.menu(3);
        game.waitState(2);
        assertEquals(14, game.i("menuTarget"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        game.menu(3);
        game.waitState(2);
        game.press(Game.LEFT_SOFT);
        // destroyedQuietly needs both the stopped frame loop and the host no longer holding this
        // MIDlet.
        game.waitFor(game::destroyedQuietly, 10000);
    }

    @Test
    public void linkItemIsVisitedThenHandsItsPageOn() throws Exception {
        Game game = Game.start();
        game.toMenu();
        assertEquals(0, game.i("tutorialDone"));
        game.menu(55);
        game.waitState(24);
        game.painting();
        assertEquals("visited: it stops blinking", 1, game.i("tutorialDone"));
        assertTrue(Record.read(game).tutorialDone);
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        game.menu(55);
        game.waitState(24);
        game.press(Game.FIRE);
        assertEquals("http://localhost/", game.get("AppConfig", "pendingUrl"));
        game.waitFor(game::destroyedQuietly, 10000);
    }
}
