import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The daily test's days: a new day starts from the previous day's scores, leaving early gives the
 * day back, and after nine days the history shifts left. The days before are a saved record, which
 * the high-score screen reads back.
 */
public class DayHistoryTest {
    private Game game;

    private void returningPlayer(int dayIndex) throws Exception {
        Record record = Record.read(game);
        record.dayIndex = dayIndex;
        for (int s = 0; s < 5; s++) {
            for (int d = 0; d < 9; d++) {
                record.scores[s][d] = (byte) (10 * s + d);
            }
        }
        record.write();
        game.menu(23);
        game.waitState(22);
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        assertEquals(dayIndex, game.i("dayIndex"));
    }

    private void startDailyTest() throws Exception {
        game.menu(17);
        game.choosing();
    }

    @Test
    public void daysFollowOnAndShiftAfterNine() throws Exception {
        game = Game.start();
        game.toMenu();
        returningPlayer(3);
        startDailyTest();
        assertEquals(4, game.i("dayIndex"));
        for (int s = 0; s < 5; s++) {
            assertEquals("day 4 starts from day 3", 10 * s + 3, game.i("scores", s, 4));
            assertEquals(10 * s + 3, game.i("savedScores", s));
        }
        game.press(Game.LEFT_SOFT);
        game.waitState(8);
        game.press(Game.DOWN, Game.FIRE);
        game.waitState(2);
        assertEquals(16, game.i("menuTarget"));
        game.press(Game.LEFT_SOFT);
        game.waitState(15);
        assertEquals("leaving early gives the day back", 3, game.i("dayIndex"));

        returningPlayer(8);
        startDailyTest();
        assertEquals(8, game.i("dayIndex"));
        for (int s = 0; s < 5; s++) {
            for (int d = 0; d < 8; d++) {
                assertEquals("day " + d + " of subject " + s, 10 * s + d + 1, game.i("scores", s, d));
            }
            assertEquals("the new last day starts from the old last day", 10 * s + 8, game.i("scores", s, 8));
            assertEquals(10 * s + 8, game.i("savedScores", s));
        }
    }
}
