import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The four question kinds, each answered right and wrong, with their own keys, reached through the
 * question list of the hidden test mode: Society's questions 12 to 29 in list order.
 */
public class QuestionKindsTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** Where record index starts in a question bank: after the count and the end offsets. */
    private static int record(byte[] bank, int index) {
        // The count is bytes 0 and 1, big-endian and unsigned. A table of 4-byte end offsets, one
        // per record, follows it.
        int count = (bank[0] & 255) << 8 | bank[1] & 255;
        // Offsets count from the end of that table. With a count of 30 the table ends at byte 122,
        // and record 6 starts at 122 plus the int at bytes 22 to 25.
        return 2 + count * 4 + (index == 0 ? 0 : java.nio.ByteBuffer.wrap(bank, 2 + (index - 1) * 4, 4).getInt());
    }

    /** Waits for the verdict of the question on screen and returns whether it was right. */
    private boolean verdict() throws Exception {
        int index = game.i("pickedIndex");
        // The wait also stops when pickedIndex changes. A skipped verdict then fails the assert
        // below instead of waiting the full 30 s.
        game.waitFor(() -> game.state() == 11 || game.i("pickedIndex") != index, 30000);
        assertEquals(11, game.state());
        boolean right = (Boolean) game.get("Question", "right");
        // The verdict screen must be gone before the next question is answered.
        game.waitFor(() -> game.state() != 11, 30000);
        return right;
    }

    @Test
    public void eachKindAnsweredRightAndWrong() throws Exception {
        game = Game.start();
        game.toMenu();
        game.unlock();
        game.menu(18);
        game.waitState(10);
        // Row 2 of the practice menu opens Society's question list.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(20);
        // Right turns to the second page, which starts at 8, and four downs reach row 4: question
        // 12.
        game.press(Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);

        // 12: single choice with lists; the list's limit is the question's upper bound, 40.
        game.choosing();
        assertEquals(12, game.i("pickedIndex"));
        assertEquals("threshold 40 reaches the limit 40", 0, game.q("groupIndex"));
        assertEquals(3, game.q("fixedChoicesNum"));
        game.answer(true);
        assertTrue(verdict());
        // 13-15: single choice with picture choices in a grid: down moves a row (two slots).
        game.choosing();
        assertEquals(1, game.q("showConfirmButton"));
        game.press(Game.DOWN);
        assertEquals(2, game.q("fixedIndex"));
        game.press(Game.UP);
        assertEquals(0, game.q("fixedIndex"));
        game.answer(false);
        assertFalse(verdict());
        game.answer(true);
        assertTrue(verdict());
        game.answer(true);
        assertTrue(verdict());
        // 16: ordering; key 0 takes the last pick back.
        game.choosing();
        assertEquals(1, game.q("qType"));
        game.press(Game.FIRE);
        assertEquals(1, game.q("answerCount"));
        game.press('0');
        assertEquals(0, game.q("answerCount"));
        game.answer(true);
        assertTrue(verdict());
        // 17: ordering with lists; limit 100 skips the first list (40) for the one of 100.
        game.choosing();
        assertEquals(1, game.q("groupIndex"));
        assertEquals(5, game.q("fixedChoicesNum"));
        game.answer(false);
        assertFalse(verdict());
        // 18: right soft gives up, which counts as a timeout with its banner.
        game.choosing();
        game.press(Game.RIGHT_SOFT);
        game.waitFor(() -> game.i("dialogState", 0) == 64, 5000);
        assertEquals(1, game.i("timeUp"));
        assertFalse(verdict());
        // 19: picture list; keys 1 and 7 scroll it, a right answer plays the picture's reveal.
        game.choosing();
        assertEquals(2, game.q("qType"));
        // Holding 1 for 400 ms moves the list down, which makes listOffset negative.
        game.hold('1', 400);
        assertTrue("scrolled down", (Integer) Game.field(game.question(), "listOffset") < 0);
        game.hold('7', 400);
        assertEquals(0, (int) (Integer) Game.field(game.question(), "listOffset"));
        // Kept before answering, so the wait below watches this question's reveal.
        Object picture = game.question();
        game.answer(true);
        game.waitFor(() -> game.state() == 11 && game.i("answerState", 0) == 5, 5000);
        game.waitFor(() -> (Integer) Game.field(picture, "overlayRightGroup") == -1, 5000);
        assertTrue(verdict());
        // 20-21
        game.answer(false);
        assertFalse(verdict());
        game.answer(true);
        assertTrue(verdict());
        // 22: matching; key 0 drops a half-made pair.
        game.choosing();
        assertEquals(3, game.q("qType"));
        game.press(Game.FIRE);
        assertEquals(0, game.q("fixedMode"));
        game.press('0');
        assertEquals(1, game.q("fixedMode"));
        assertEquals(0, game.q("answerCount"));
        game.answer(true);
        assertTrue(verdict());
        // 23: matching with lists: all four pairs.
        game.choosing();
        assertEquals(1, game.q("groupIndex"));
        assertEquals(4, game.q("fixedChoicesNum"));
        game.answer(false);
        assertFalse(verdict());
        // 24: single choice: fire plays the confirm animation before the verdict.
        game.choosing();
        int slot = Game.slotOf(game.question(), "fixedChoices", ((byte[]) Game.field(game.question(), "answerIds"))[0]);
        game.moveTo(game.question(), "fixedIndex", slot);
        // Fire is held until the confirm animation is seen (state 3, markState 7) and released
        // only then.
        game.key(Game.FIRE, true);
        game.waitFor(() -> game.q("state") == 3 && game.i("markState", 0) == 7, 3000);
        game.key(Game.FIRE, false);
        assertTrue(verdict());
        // 25 (with the badge), 26, 27 (with a header icon), 28
        game.answer(false);
        assertFalse(verdict());
        // k only counts questions 26 to 28.
        for (int k = 26; k <= 28; k++) {
            game.answer(true);
            assertTrue(verdict());
        }
        // 29: a question text longer than its box; keys 9 and 3 scroll it.
        game.choosing();
        // At 13 a line, 7 lines take 91, past 81, while 6 take 78 and fit.
        assertTrue(game.q("textLines") * 13 > 81);
        int before = game.q("textScroll");
        game.press('9');
        // Key 9 scrolls at least one line of 13.
        assertTrue(game.q("textScroll") >= before + 13);
        int after = game.q("textScroll");
        game.press('3');
        // Key 3 scrolls back at least one line, less 2.
        assertTrue(game.q("textScroll") <= after - 13 + 2);
        game.answer(true);
        assertTrue(verdict());
        // Question 29 is the last on the list, so play ends back at state 15.
        game.waitState(15);
    }

    @Test
    public void matchingWithFewerFreeChoices() throws Exception {
        game = Game.start();
        game.toMenu(false);
        game.unlock();
        byte[] society = ((byte[][]) game.get("MainCanvas", "levelData"))[0];
        // Question 1007 (record 6) matches choices 0-2 to 3-5, four bytes a choice from byte 7;
        // its last choice turns fixed, so 4 fixed choices face 2 free ones.
        int at = record(society, 6) + 7 + 5 * 4;
        assertEquals("choice 5 is free", 1, society[at]);
        // The bank is changed in memory before the list opens, so question 1007 is built from the
        // changed byte.
        society[at] = 0;
        game.menu(18);
        game.waitState(10);
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(20);
        // Six downs reach row 6 of the first page: record 6, question 1007.
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        game.choosing();
        assertEquals(1007, game.q("id"));
        assertEquals(4, game.q("fixedChoicesNum"));
        assertEquals(2, game.q("freeChoicesNum"));
        byte[][] measured = (byte[][]) Game.field(game.question(), "freeTextSize");
        assertTrue("both free rows measured", measured[0][0] > 0 && measured[1][0] > 0);
    }
}
