/*
 * Writes distinct best practice scores into the record and checks that the high-score screen loads
 * all 25 of them. From subject 0, left wraps to subject 4, and two rights then reach subject 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** High scores: the best practice points per subject and level; left and right change the subject. */
public class HighScoresTest {
    @Test
    public void bestScoresBySubjectAndLevel() throws Exception {
        Game game = Game.start();
        game.toMenu();
        Record record = Record.read(game);
        for (int s = 0; s < 5; s++) {
            for (int l = 0; l < 5; l++) {
                // Each score is 1000 per subject plus 90 per level; the largest, subject 4 at
                // level 4, is 4360, within a short.
                record.best[s][l] = (short) (1000 * s + 90 * l);
            }
        }
        record.write();
        game.menu(23);
        game.waitState(22);
        for (int s = 0; s < 5; s++) {
            for (int l = 0; l < 5; l++) {
                assertEquals(1000 * s + 90 * l, game.i("bestScores", s, l));
            }
        }
        assertEquals(0, game.i("subState"));
        game.press(Game.LEFT);
        assertEquals("wraps to Science", 4, game.i("subState"));
        game.painting();
        game.press(Game.RIGHT, Game.RIGHT);
        assertEquals(1, game.i("subState"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
    }
}
