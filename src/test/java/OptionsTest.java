/*
 * Seeds the record with nonzero daily scores, groups and best scores on day index 2, toggles
 * effects and music on the options screen, and then answers the reset dialog both ways. Declining
 * keeps day 2. Confirming sets the day index to -1 in memory and in the record and zeroes every
 * score, group and best, while the name stays.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Options: the sound toggles, and reset, which clears every result after its confirm dialog. */
public class OptionsTest {
    @Test
    public void togglesAndReset() throws Exception {
        Game game = Game.start();
        game.toMenu();
        Record record = Record.read(game);
        record.dayIndex = 2;
        for (int s = 0; s < 5; s++) {
            record.scores[s][0] = record.scores[s][2] = 50;
            record.groups[s][3] = 2;
            record.best[s][1] = 300;
        }
        record.write();
        game.menu(19);
        game.waitState(23);
        game.press(Game.FIRE);
        assertEquals("effects off", 1, game.i("sfxMuted"));
        game.press(Game.FIRE);
        assertEquals("effects on", 0, game.i("sfxMuted"));
        game.press(Game.DOWN, Game.FIRE);
        assertEquals("music off", 1, game.i("musicMuted"));
        // The cursor is on music, so two downs reach reset, the fourth item, whose dialog carries
        // menuTarget 15.
        game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        game.waitState(2);
        assertEquals(15, game.i("menuTarget"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(23);
        assertEquals("no keeps the record", 2, Record.read(game).dayIndex);
        // The cursor stays on reset after declining, so fire opens the dialog again.
        game.press(Game.FIRE);
        game.waitState(2);
        game.press(Game.LEFT_SOFT);
        game.waitState(23);
        assertEquals(-1, game.i("dayIndex"));
        Record cleared = Record.read(game);
        assertEquals(-1, cleared.dayIndex);
        assertEquals("AD", cleared.name);
        for (int s = 0; s < 5; s++) {
            for (int d = 0; d < 9; d++) {
                assertEquals(0, cleared.scores[s][d]);
            }
            for (byte group : cleared.groups[s]) {
                assertEquals(0, group);
            }
            for (short best : cleared.best[s]) {
                assertEquals(0, best);
            }
        }
    }
}
