import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help shows its text and returns; About scrolls the credits with the JAD's version, then starts over. */
public class HelpAboutTest {
    @Test
    public void helpAndAbout() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.menu(22);
        game.waitState(5);
        game.painting();
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        game.menu(20);
        game.waitState(6);
        String credits = (String) game.get("MainCanvas", "versionText");
        // The version comes from the JAD that start() passes to the emulator.
        assertTrue(credits, credits.contains("Version 1.0.0|"));
        // frameTick first climbs past 100 and then falls below 10, showing the credits ran through
        // and started over.
        game.waitFor(() -> game.i("frameTick") > 100, 20000);
        game.waitFor(() -> game.i("frameTick") < 10, 30000);
        game.painting();
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
    }
}
