/*
 * Gives up every Logic question of a level-1 practice round until the round ends for want of
 * questions, with time still on the clock. Along the way it checks that no question repeats and
 * that questions outside the level's range come only late.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A practice round also ends when no question is left: first those whose range covers the level,
 * then any that reaches it; no question comes twice in a launch.
 */
public class PracticePoolTest {
    @Test
    public void roundEndsWhenTheSubjectRunsDry() throws Exception {
        Game game = Game.start();
        game.toMenu(false);
        game.menu(18);
        game.waitState(10);
        // From cursor 0, two ups wrap to cursor 3, which maps to Logic in PracticeTest.
        game.press(Game.UP, Game.UP, Game.FIRE);
        game.waitState(16);
        assertEquals("Logic", 1, game.i("subject"));
        game.press(Game.FIRE);
        Set<Object> seen = new HashSet<>();
        boolean relaxed = false;
        while (game.state() != 19) {
            Object q = game.choosing();
            if (game.state() == 19) {
                break;
            }
            assertTrue("a question once", seen.add(Game.field(q, "id")));
            // bounds adds one, so strict means a stored low bound of at most 0; only from the 27th
            // question on may a non-strict one appear.
            boolean strict = game.bounds(1, (Integer) Game.field(q, "id"))[0] - 1 <= 0;
            assertTrue("in range for level 1 until none is left", strict || seen.size() > 26);
            relaxed |= !strict;
            int index = game.i("currentIndex");
            game.press(Game.RIGHT_SOFT);
            game.waitFor(() -> game.i("currentIndex") != index || game.state() == 19, 10000);
        }
        assertTrue("then the rest", relaxed);
        // Thirty distinct questions come up, and each given-up one logs 2, as a wrong answer does.
        assertEquals(30, seen.size());
        assertTrue("time was left", game.i("timeLeft") > 0);
        assertEquals(30, game.i("currentIndex"));
        for (int k = 0; k < 30; k++) {
            assertEquals(2, game.i("answerLog", k));
        }
    }
}
