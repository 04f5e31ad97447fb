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
                // Subject s, day d holds 10*s + d (subject 2, day 3 is 23), so a copied or shifted
                // day can be recognised.
                record.scores[s][d] = (byte) (10 * s + d);
            }
        }
        record.write();
        game.reloadRecord();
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
        // A new day moves dayIndex from 3 to 4 and seeds day 4 with day 3's scores.
        assertEquals(4, game.i("dayIndex"));
        for (int s = 0; s < 5; s++) {
            assertEquals("day 4 starts from day 3", 10 * s + 3, game.i("scores", s, 4));
            assertEquals(10 * s + 3, game.i("savedScores", s));
        }
        game.leaveToMenu();
        assertEquals("leaving early gives the day back", 3, game.i("dayIndex"));

        returningPlayer(8);
        startDailyTest();
        // With dayIndex 8 the nine days are full, so the index stays at 8 and the days shift left.
        // Day d now holds the old day d+1: subject 1, day 0 reads 11.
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
