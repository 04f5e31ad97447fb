/*
 * Checks the hidden test mode through the shared Game helper. It covers the unlock sequence, a
 * frozen clock with the pound key showing the answer, paging a subject's question list, stepping a
 * question through its choice lists, playing a question by its id, and the score editor. Each test
 * starts a fresh game and unlocks the mode itself, and a second unlock turns the mode off again.
 * toList steps the practice screen's cursor down to one subject and opens its list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The hidden test mode: its unlock, question list, group stepping, number entry and score editor. */
public class TestModeTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    /** With the mode on, from the menu through practice to a subject's question list. */
    private void toList(int cursor) throws Exception {
        game.menu(18);
        game.waitState(10);
        // Relies on DOWN reaching every row; otherwise this loop would not end.
        while (game.i("cursor") != cursor) {
            game.press(Game.DOWN);
        }
        game.press(Game.FIRE);
        game.waitState(20);
    }

    @Test
    public void unlockFreezesTheClockAndHashShowsTheAnswer() throws Exception {
        game = Game.start();
        game.toMenu();
        game.type("1973*4");
        assertEquals("another key restarts the sequence", 0, game.i("keyStep"));
        game.unlock();
        assertEquals(1, game.i("testMode"));
        game.menu(17);
        game.choosing();
        Thread.sleep(2000);
        assertEquals("the clock stands still", 20, game.i("timeLeft"));
        int type = game.q("qType");
        game.key(Game.POUND, true);
        game.waitFor(() -> game.get("Question", "resultState").equals(3), 3000);
        // Only kinds 0 and 2 are checked: for those, the answer is the fixedChoices slot of the
        // first answer id.
        if (type == 0 || type == 2) {
            int answer = ((byte[]) Game.field(game.question(), "answerIds"))[0];
            assertEquals("the cursor shows the answer", Game.slotOf(game.question(), "fixedChoices", answer), game.q("fixedIndex"));
        }
        game.key(Game.POUND, false);
        // Releasing pound returns resultState to 0 before the test leaves.
        game.waitFor(() -> game.get("Question", "resultState").equals(0), 3000);
        game.leaveToMenu();
        game.unlock();
        assertEquals("entered again: off", 0, game.i("testMode"));
        assertEquals(15, game.state());
    }

    @Test
    public void questionListPagesAndPlaysItsLastEntry() throws Exception {
        game = Game.start();
        game.toMenu(false);
        game.unlock();
        toList(2);
        assertEquals("Society", 0, game.i("subject"));
        game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, game.i("cursor"));
        // LEFT on the first page keeps page 0.
        game.press(Game.LEFT);
        assertEquals(0, game.i("pageIndex"));
        game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals("row 8 of a full page", 7, game.i("cursor"));
        // Thirty questions at eight a page give pages 0 to 3, and the last page holds 30 - 24 = 6,
        // so row 7 is pulled back to row 5.
        game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals("30 questions: pages 0 to 3", 3, game.i("pageIndex"));
        assertEquals("the last page holds 6: the cursor is pulled onto its last entry", 5, game.i("cursor"));
        // pickedIndex 29 = 3 * 8 + 5, so DOWN on the last entry kept the cursor there.
        game.press(Game.DOWN, Game.FIRE);
        game.choosing();
        assertEquals(29, game.i("pickedIndex"));
        assertEquals(1030, game.q("id"));
        game.answer(true);
        game.waitState(15);
    }

    @Test
    public void groupSteppingShowsEachList() throws Exception {
        game = Game.start();
        game.toMenu(false);
        game.unlock();
        toList(2);
        // Each 7979 toggles testMode between 1 and 2. Mode 2 replays a question once for each of
        // its choice lists.
        game.type("7979");
        assertEquals(2, game.i("testMode"));
        game.type("7979");
        assertEquals(1, game.i("testMode"));
        game.type("7979");
        assertEquals(2, game.i("testMode"));
        // Page 2, row 1 gives index 2 * 8 + 1 = 17, which is question 1018.
        game.press(Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE);
        game.choosing();
        assertEquals(1018, game.q("id"));
        assertEquals("first list", 0, game.q("groupIndex"));
        assertEquals(3, game.q("fixedChoicesNum"));
        game.answer(true);
        game.waitFor(() -> game.state() == 11, 5000);
        game.waitFor(() -> game.state() == 7, 20000);
        assertEquals("the same question again", 1018, game.q("id"));
        game.choosing();
        assertEquals("second list", 1, game.q("groupIndex"));
        assertEquals(5, game.q("fixedChoicesNum"));
        game.answer(true);
        // After its second list, the game moves on to index 18.
        game.waitFor(() -> game.state() == 7 && game.i("pickedIndex") == 18, 20000);
        assertEquals(1019, game.q("id"));
    }

    @Test
    public void numberEntryPlaysThatQuestion() throws Exception {
        game = Game.start();
        game.toMenu(false);
        game.unlock();
        game.press('0');
        game.waitState(13);
        // The digits build inputValue 1013, which is Society's question at index 12.
        game.type("1013");
        assertEquals(1013, game.i("inputValue"));
        game.press(Game.LEFT_SOFT);
        game.choosing();
        assertEquals(1013, game.q("id"));
        assertEquals(0, game.i("subject"));
        assertEquals(12, game.i("pickedIndex"));
        game.leaveToMenu();
        game.press('0');
        game.waitState(13);
        // 999 matches no question, so confirming returns to the menu.
        game.type("999");
        game.press(Game.LEFT_SOFT);
        game.waitState(15);
        assertEquals("an unknown id clears the entry", 0, game.i("inputValue"));
    }

    @Test
    public void scoreEditorNeedsADayAndKeepsScoresIn0To99() throws Exception {
        game = Game.start();
        game.toMenu(false);
        game.unlock();
        // Without a daily result, '1' does not open the editor.
        game.press('1');
        assertEquals("no daily result yet", 15, game.state());
        Record record = Record.read(game);
        // Setting day 0 with today's score for each subject in column 0, writing it over the saved
        // record and reloading lets '1' open the editor.
        record.dayIndex = 0;
        byte[] today = {90, 95, 50, 50, 5};
        for (int s = 0; s < 5; s++) {
            record.scores[s][0] = today[s];
        }
        record.write();
        game.reloadRecord();
        game.press('1');
        game.waitState(18);
        game.painting();
        game.press(Game.DOWN);
        assertEquals(1, game.i("inputStep"));
        // Holding RIGHT raises subject 1 from 95 and stops at 99.
        game.hold(Game.RIGHT, 2500);
        assertEquals("raised to 99 at most", 99, game.i("scores", 1, 0));
        // Two UPs from step 1 pass step 0 and wrap to the last step, 4.
        game.press(Game.UP, Game.UP);
        assertEquals("wraps to Science", 4, game.i("inputStep"));
        // Holding LEFT lowers subject 4 from 5 and stops at 0.
        game.hold(Game.LEFT, 2500);
        assertEquals("lowered to 0 at least", 0, game.i("scores", 4, 0));
        assertEquals(90, game.i("scores", 0, 0));
        game.press(Game.LEFT_SOFT);
        game.waitState(15);
        assertTrue(game.i("testMode") != 0);
    }
}
