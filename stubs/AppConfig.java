import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside link and promotion page (an ad service), which is not rebuilt here. It
 * shows the loading text and one link line; select hands a page on this machine to the platform,
 * back leaves.
 */
public class AppConfig
{
    static final String LINK = "http://localhost/";

    /**
     * Puts the link item (55) into the main menu.
     */
    static boolean hardMode;

    /**
     * Set when the player chose the link; the frame loop then ends the game and opens it.
     */
    static String pendingUrl;

    private static String text = "";

    static void load()
    {
        hardMode = true;
    }

    static void start(String loadingText)
    {
        text = loadingText;
    }

    /**
     * Key codes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. Returns true when the
     * player has left.
     */
    static boolean handleKey(int key)
    {
        if (key == 25)
        {
            pendingUrl = LINK;
        }
        return key == 26;
    }

    static void paint(Graphics g)
    {
        g.setClip(0, 0, 352, 416);
        g.setColor(0);
        g.fillRect(0, 0, 352, 416);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, 176, 180, Graphics.TOP | Graphics.HCENTER);
        g.drawString(LINK, 176, 210, Graphics.TOP | Graphics.HCENTER);
    }
}
