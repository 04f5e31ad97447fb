import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * Sound: music and effects go to MMAPI unless muted. This host has no MIDI line and no AMR player:
 * the MIDI player it gives never leaves STARTED, so effects (which never cut into music) are heard
 * only with the music off, and for an effect it gives no player at all; the game goes on.
 */
public class SoundTest {
    private Game game;

    @After
    public void stop() throws Exception {
        game.stop();
    }

    @Test
    public void noAtTheStartMutesMusicAndEffects() throws Exception {
        game = Game.start();
        game.toMenu(false);
        assertEquals(1, game.i("musicMuted"));
        assertEquals(1, game.i("sfxMuted"));
        game.press(Game.DOWN);
        // With both muted, the cursor move starts no effect, and no music runs: both stay -1.
        assertEquals(-1, game.i("musicTrack"));
        assertEquals(-1, game.i("sfxTrack"));
    }

    @Test
    public void effectsPlayWithTheMusicOff() throws Exception {
        game = Game.start();
        game.toMenu();
        assertEquals("menu music", 0, game.i("musicTrack"));
        game.menu(19);
        game.waitState(23);
        // Down and fire turn the music off in the options.
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, game.i("musicMuted"));
        // With the music off, the cursor move's effect starts.
        game.press(Game.DOWN);
        assertEquals("cursor move", 22, game.i("sfxTrack"));
        assertNull("the host gave no AMR player", game.get("MainCanvas", "player"));
        game.press(Game.RIGHT_SOFT);
        game.waitState(15);
        game.menu(18);
        game.waitState(10);
        assertEquals("menu confirm", 18, game.i("sfxTrack"));
        game.press(Game.FIRE);
        game.waitState(16);
        game.press(Game.FIRE);
        game.choosing();
        // Track 0 is still the menu track, because practice does not change it while music is off.
        assertEquals("no practice music while it is off", 0, game.i("musicTrack"));
        game.press(Game.RIGHT_SOFT);
        // State 11 comes once the give-up counts as a timeout.
        game.waitFor(() -> game.state() == 11, 5000);
        assertEquals("given up", 17, game.i("sfxTrack"));
        game.answer(false);
        game.waitFor(() -> game.state() == 11, 5000);
        assertEquals("wrong", 24, game.i("sfxTrack"));
        game.answer(true);
        game.waitFor(() -> game.state() == 11, 5000);
        assertEquals("right in under 5 s", 20, game.i("sfxTrack"));
    }
}
