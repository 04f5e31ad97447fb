import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The intro note after a new profile: fire starts the first daily test, right soft goes to the menu. */
public class IntroNoteTest {
    private Game game;

    @After
    public void stop() throws Exception {
        // Stops each game's frame loop so the next test's start finds only its own MIDlet.
        game.stop();
    }

    @Test
    public void fireStartsTheFirstDailyTest() throws Exception {
        game = Game.start();
        game.toIntro();
        assertEquals("AD", game.get("MainCanvas", "nameBuffer").toString());
        game.press(Game.FIRE);
        game.waitState(3);
        // Fire starts the daily test as subject 5, whereas practice uses subjects 0 to 4.
        assertEquals(5, game.i("subject"));
        game.choosing();
        assertEquals(20, game.i("questionCount"));
    }

    @Test
    public void rightSoftGoesToTheMenu() throws Exception {
        game = Game.start();
        game.toIntro();
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        // No daily test has been taken yet, so dayIndex stays -1.
        assertEquals(-1, game.i("dayIndex"));
    }
}
