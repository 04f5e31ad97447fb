/*
 * Runs the game twice with file record storage under a fresh temporary user.home, so the second
 * launch sees only what the first one saved. The first launch plays a daily test, goes back to the
 * menu and reads the record. The second goes from the splash to the menu, and its loaded profile,
 * scores, per-question marks, best scores and tutorial flag must all match that record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The saved record outlives the launch: a second launch reads it back and skips profile entry. */
public class SavedRecordTest {
    @Test
    public void secondLaunchReadsTheRecordBack() throws Exception {
        File home = Files.createTempDirectory("quiz-home").toFile();
        // This is set before the first start so that both launches share the new directory.
        System.setProperty("user.home", home.getPath());
        Game first = Game.start("--rms", "file");
        first.toMenu();
        first.dailyTest(15);
        first.press(Game.FIRE);
        first.waitState(9);
        first.press(Game.LEFT_SOFT);
        first.waitState(21);
        first.press(Game.LEFT_SOFT, Game.LEFT_SOFT);
        first.waitState(15);
        first.menu(55);
        first.waitState(24);
        first.press(Game.RIGHT_SOFT);
        first.waitState(15);
        Record saved = Record.read(first);
        first.stop();

        Game second = Game.start("--rms", "file");
        second.toSplash(true);
        second.press(Game.FIRE);
        second.waitState(15);
        assertEquals("AD", second.get("MainCanvas", "nameBuffer").toString());
        assertEquals(42, second.i("enteredNumber"));
        assertEquals(0, second.i("dayIndex"));
        assertEquals(saved.dayIndex, second.i("dayIndex"));
        assertTrue("the last Society question was right", saved.scores[0][0] > 0);
        assertArrayEquals(saved.scores, (byte[][]) second.get("MainCanvas", "scores"));
        byte[][] questions = (byte[][]) second.get("MainCanvas", "questionData");
        int answered = 0;
        for (int s = 0; s < 5; s++) {
            for (int q = 0; q < saved.groups[s].length; q++) {
                // Byte 4 of each six-byte question entry holds the loaded mark.
                assertEquals(saved.groups[s][q], questions[s][q * 6 + 4]);
                answered += saved.groups[s][q] != 0 ? 1 : 0;
            }
        }
        // Nonzero marks are counted across all five subjects.
        assertEquals("each question of the test keeps right or wrong", 20, answered);
        assertArrayEquals(saved.best, (short[][]) second.get("MainCanvas", "bestScores"));
        assertEquals(1, second.i("tutorialDone"));
        second.stop();
    }
}
