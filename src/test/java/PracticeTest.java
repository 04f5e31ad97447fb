/*
 * Checks practice: the subject list's cursor order, Society's locked level 2, and a level-1 round
 * whose points are modelled after each scripted answer. Once the clock reaches 0, it checks the
 * score screen's music and the best score for Society level 1, in memory and in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Practice: subject and level select, a 60-second round scored by level and speed, the score screen. */
public class PracticeTest {
    @Test
    public void practiceRoundScoresBySpeedAndKeepsTheBest() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.menu(18);
        game.waitState(10);
        // Slot c shows subject subjectOfCursor[c], so slot 2 is Society (0) and slot 3 is Logic
        // (1).
        int[] subjectOfCursor = {2, 4, 0, 1, 3};
        for (int c = 0; c < 5; c++) {
            while (game.i("cursor") != c) {
                game.press(Game.DOWN);
            }
            game.press(Game.FIRE);
            game.waitState(16);
            assertEquals("cursor " + c, subjectOfCursor[c], game.i("subject"));
            game.press(Game.RIGHT_SOFT);
            game.waitState(10);
        }
        game.press(Game.UP, Game.UP);
        game.press(Game.FIRE);
        game.waitState(16);
        assertEquals(0, game.i("subject"));
        game.press(Game.DOWN);
        // Down leaves the cursor at 0, so a new player can choose only level 1.
        assertEquals("level 2 is locked without a daily score of 20", 0, game.i("cursor"));
        game.press(Game.FIRE);
        game.waitState(3);
        assertEquals(1, game.i("levelIndex"));

        String[] plan = {"fast", "6s", "11s", "16s", "wrong"};
        int points = 0;
        Set<Integer> gains = new HashSet<>();
        for (int k = 0; k < plan.length; k++) {
            Object q = game.choosing();
            assertEquals("Society's music", 1, game.i("musicTrack"));
            int id = (Integer) Game.field(q, "id");
            int[] bounds = game.bounds(0, id);
            assertTrue("question " + id + " fits level 1", bounds[0] - 1 <= 0 && bounds[1] - 1 >= 19);
            if (plan[k].endsWith("s")) {
                game.waitSpent(Integer.parseInt(plan[k].replace("s", "")));
            }
            game.answer(!plan[k].equals("wrong"));
            game.awaitVerdict(k);
            if (plan[k].equals("wrong")) {
                // A wrong answer costs 60, four fifths of 75, floored at 0; if the four gains were
                // 90, 75, 60 and 45, points fall from 270 to 210.
                points = Math.max(0, points - 75 * 4 / 5);
                assertEquals(2, game.i("answerLog", k));
            } else {
                int spent = game.i("lastTimeLeft");
                // The base of 75 scales with seconds spent: under 5 gives 90, 5 to 10 gives 75, 11
                // to 15 gives 60, and over 15 gives 45, so "16s" earns 45.
                int gain = spent < 5 ? 75 * 6 / 5 : spent > 15 ? 75 * 3 / 5 : spent > 10 ? 75 * 4 / 5 : 75;
                gains.add(gain);
                points += gain;
                assertEquals(1, game.i("answerLog", k));
            }
            assertEquals("points after question " + k, points, game.i("points", 0));
        }
        assertEquals("90, 75, 60 and 45 by speed", 4, gains.size());
        game.waitFor(() -> game.state() == 19, 90000);
        assertEquals("the clock ran out", 0, game.i("timeLeft"));
        game.waitFor(() -> game.i("subState") == 1, 20000);
        assertEquals("score music", 16, game.i("musicTrack"));
        assertEquals(points, game.i("points", 0));
        assertEquals("the best score of level 1", points, game.i("bestScores", 0, 0));
        assertEquals(points, Record.read(game).best[0][0]);
        game.press(Game.FIRE);
        game.waitState(10);
    }
}
