import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: logo, loading, the sound question, the splash, then profile entry for a new player. */
public class StartTest {
    @Test
    public void newPlayerStartsToProfileEntry() throws Exception {
        Game game = Game.start("--rms", "memory");
        // Either 0 or 1 may be the first state seen, so both are accepted before waiting for 2.
        game.waitFor(() -> game.state() == 0 || game.state() == 1, 10000);
        game.waitState(2);
        assertEquals("the sound question", 13, game.i("menuTarget"));
        // Left soft answers the sound question yes, which unmutes both.
        game.press(Game.LEFT_SOFT);
        game.waitState(4);
        assertTrue(game.i("sfxMuted") == 0 && game.i("musicMuted") == 0);
        game.press('5');
        game.waitState(14);
        assertEquals("a new player", 1, game.i("saveMissing"));
    }
}
