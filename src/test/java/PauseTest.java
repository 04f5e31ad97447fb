/*
 * Pauses a question with left soft and checks that the pause menu toggles sound, shows help and
 * comes back, then resumes the same question with its clock unchanged. Hiding the game during a
 * question and during a verdict also opens the pause menu, with pendingState set to the screen to
 * return to. The test ends with the quit and back-to-menu dialogs.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu: during a question by left soft, or when the game is hidden during states 7 and 11. */
public class PauseTest {
    private Game game;

    /**
     * Steps the pause menu cursor to slot with down and up, then fires; slot 0 resumes, 1 goes
     * back to the menu, and 2 to 5 are effects, music, help and quit.
     */
    private void choose(int slot) throws Exception {
        while (game.i("cursor") != slot) {
            game.press(game.i("cursor") < slot ? Game.DOWN : Game.UP);
        }
        game.press(Game.FIRE);
    }

    @Test
    public void pauseMenuKeepsTheQuestionAndItsClock() throws Exception {
        game = Game.start();
        game.toIntro();
        game.press(Game.FIRE);
        game.choosing();
        game.waitFor(() -> game.i("timeLeft") <= 19, 10000);
        Object question = game.question();
        game.press(Game.LEFT_SOFT);
        game.waitState(8);
        int left = game.i("timeLeft");
        // The pause lasts 1.5 seconds, longer than one clock second, so a clock still running
        // would show a smaller timeLeft.
        Thread.sleep(1500);
        choose(2);
        assertEquals("effects off", 1, game.i("sfxMuted"));
        choose(3);
        assertEquals("music off", 1, game.i("musicMuted"));
        choose(4);
        game.waitState(5);
        game.painting();
        game.press(Game.RIGHT_SOFT);
        game.waitState(8);
        choose(0);
        game.waitState(7);
        assertEquals(question, game.question());
        assertEquals("the clock stood still", left, game.i("timeLeft"));

        game.visible(false);
        game.waitState(8);
        assertEquals(7, game.i("pendingState"));
        Thread.sleep(2000);
        game.visible(true);
        game.press(Game.RIGHT_SOFT);
        game.waitState(7);
        assertEquals(question, game.question());

        game.answer(true);
        game.waitState(11);
        game.visible(false);
        game.waitState(8);
        assertEquals(11, game.i("pendingState"));
        game.visible(true);
        choose(0);
        game.waitState(11);
        game.waitFor(() -> game.state() == 7 && game.i("currentIndex") == 1, 10000);

        game.choosing();
        game.press(Game.LEFT_SOFT);
        game.waitState(8);
        choose(5);
        game.waitState(2);
        assertEquals("quit?", 14, game.i("menuTarget"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(8);
        choose(1);
        game.waitState(2);
        assertEquals("back to the menu?", 16, game.i("menuTarget"));
        game.press(Game.LEFT_SOFT);
        game.waitState(15);
    }
}
