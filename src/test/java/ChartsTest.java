/*
 * Writes a four-day history into the saved record and visits the charts screen twice: once from
 * the main menu, and once after a daily test in which every question is given up. Each visit opens
 * on page 7 and moves to page 6 on left soft; right then steps through pages 0 to 6 and wraps back
 * to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Charts: from the menu, and after a daily test with a comment on the change since the day before. */
public class ChartsTest {
    @Test
    public void chartsPageThroughTheHistory() throws Exception {
        Game game = Game.start();
        game.toMenu(false);
        Record record = Record.read(game);
        // Day 3 is the last saved day; scores rise 20 per subject and 5 per day, so subject 0
        // reads 0, 5, 10 and 15.
        record.dayIndex = 3;
        for (int s = 0; s < 5; s++) {
            for (int d = 0; d < 4; d++) {
                record.scores[s][d] = (byte) (20 * s + 5 * d);
            }
        }
        record.write();
        game.reloadRecord();

        game.menu(21);
        game.waitState(21);
        assertEquals("the first page: the average with a comment", 7, game.i("subState"));
        game.painting();
        game.press(Game.LEFT_SOFT);
        assertEquals(6, game.i("subState"));
        int[] pages = {0, 1, 2, 3, 4, 5, 6, 0};
        for (int page : pages) {
            game.press(Game.RIGHT);
            assertEquals(page, game.i("subState"));
            game.painting();
        }
        game.press(Game.LEFT);
        assertEquals(6, game.i("subState"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);

        // Giving up all 20 questions costs each subject 3 points four times, so subject 0's new
        // day falls from 15 to 3.
        game.dailyTest(-1);
        game.press(Game.FIRE);
        game.waitState(9);
        game.press(Game.LEFT_SOFT);
        game.waitState(21);
        game.painting();
        assertEquals(7, game.i("subState"));
        assertEquals("much worse than yesterday: the sad face", 0, game.i("choiceState", 0));
        game.press(Game.LEFT_SOFT);
        assertEquals(6, game.i("subState"));
        game.press(Game.LEFT_SOFT);
        game.waitState(15);
    }
}
