/*
 * Plays a new player's first daily test from a script of fast, slow, wrong, timed-out and given-up
 * answers. After each verdict it checks every subject's saved score against a running model of the
 * scoring. It then checks the result music, day 0 of the record and the overview, and moves on to
 * the charts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The daily test: 20 questions, one subject in turn, scored by speed, then the result and overview. */
public class DailyTestTest {
    @Test
    public void dailyTestScoresEachSubjectBySpeed() throws Exception {
        Game game = Game.start();
        game.toIntro();
        game.press(Game.FIRE);
        game.choosing();
        assertEquals("a new day", 0, game.i("dayIndex"));
        Object[] sessions = (Object[]) game.get("MainCanvas", "sessions");
        // The questions cycle through the five subjects, so each subject gets four questions;
        // question 7, for example, is subject 2.
        for (int k = 0; k < 20; k++) {
            assertEquals("question " + k + "'s subject", k % 5, Game.field(sessions[k], "subjectIndex"));
        }
        // Each word scripts one question: "6s" and "11s" wait that many clock seconds, "wrong"
        // picks a wrong choice, "clock" lets the time run out, and "give" presses right soft.
        String[] plan = ("fast 6s 11s wrong fast wrong clock give give give "
            + "give give give give give fast fast fast fast give").split(" ");
        int[] expected = new int[5];
        Set<Integer> bonuses = new HashSet<>();
        for (int k = 0; k < 20; k++) {
            Object q = game.choosing();
            assertTrue("daily music", game.i("musicTrack") >= 6 && game.i("musicTrack") <= 10);
            if (Game.field(q, "groups") != null) {
                assertEquals("today's score 0 takes the first list", 0, Game.field(q, "groupIndex"));
            }
            if (plan[k].endsWith("s")) {
                game.waitSpent(Integer.parseInt(plan[k].replace("s", "")));
            }
            if (plan[k].equals("give")) {
                game.press(Game.RIGHT_SOFT);
            } else if (!plan[k].equals("clock")) {
                game.answer(!plan[k].equals("wrong"));
            }
            game.awaitVerdict(k);
            boolean right = (Boolean) game.get("Question", "right");
            assertEquals(plan[k], right, !plan[k].equals("wrong") && !plan[k].equals("give") && !plan[k].equals("clock"));
            int s = k % 5;
            if (right) {
                int spent = game.i("lastTimeLeft");
                // The bonus comes from lastTimeLeft, taken as seconds spent: under 5 earns 4, over
                // 10 earns 2, and 5 to 10 earns 3, so an "11s" answer earns 2; a score never
                // passes 99.
                int bonus = spent < 5 ? 4 : spent > 10 ? 2 : 3;
                bonuses.add(bonus);
                expected[s] = Math.min(99, expected[s] + bonus);
            } else {
                // Wrong, timed-out and given-up answers each cost 3, floored at 0.
                expected[s] = Math.max(0, expected[s] - 3);
            }
            for (int t = 0; t < 5; t++) {
                assertEquals("subject " + t + " after question " + k, expected[t], game.i("savedScores", t));
            }
        }
        assertTrue("4, 3 and 2 points by speed", bonuses.contains(4) && bonuses.contains(3) && bonuses.contains(2));
        game.waitState(12);
        game.waitFor(() -> game.i("subState") == 2, 30000);
        assertEquals("result music of tier 0", 11, game.i("musicTrack"));
        Record record = Record.read(game);
        assertEquals(0, record.dayIndex);
        for (int s = 0; s < 5; s++) {
            assertEquals(expected[s], game.i("scores", s, 0));
            assertEquals(expected[s], record.scores[s][0]);
        }
        game.press(Game.FIRE);
        game.waitState(9);
        assertEquals("overview music", 15, game.i("musicTrack"));
        game.waitFor(() -> game.i("animRow") >= 5, 20000);
        // Science gets questions 4, 9, 14 and 19, so it ends at 4 − 3 − 3 − 3, floored to 0, while
        // each other subject ends at 4 from its fast answer among questions 15 to 18.
        assertEquals("Science alone lowest: the weak-subject face", 0, game.i("choiceState", 0));
        game.press(Game.LEFT_SOFT);
        game.waitState(21);
        assertFalse(expected[4] > 0);
    }
}
