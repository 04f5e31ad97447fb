/*
 * Starts the app: the constructor publishes itself in instance, and startApp creates the
 * MainCanvas, loads the sound bank and loads then stops track 1 only on the first start, then
 * shows the canvas on every start or resume. pauseApp and destroyApp only notify the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCOSE extends MIDlet {
    
    public static GloftCOSE instance = null;
    
    public static MainCanvas gameScreen = null;

    public GloftCOSE() {
        instance = this;
    }

    public final void startApp() {
        if (gameScreen == null) {
            gameScreen = new MainCanvas();
            MainCanvas.loadSoundBank();
            MainCanvas.loadTrack(1);
            MainCanvas.stopTrack(1);
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
