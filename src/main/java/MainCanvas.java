/*
 * Runs a quiz game on a full-screen 176 by 208 canvas. The constructor starts a thread that calls
 * repaint and serviceRepaints about every 71 ms. Each paint turns the keys recorded by keyPressed
 * and keyReleased into this frame's presses, then draws the screen held in screenState and handles
 * its input. Every screen switch goes through changeState, which resets the frame counters and
 * cursor and loads that screen's images, sprites, music and scoring. Questions come from six-byte
 * entries per subject and are read out of length-prefixed resource blobs into sessions; one
 * record-store record holds scores, profile and best results.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * Key sequence that toggles testMode between 0 and 1 on the main menu, matched one press at
     * a time: keys 1, 9, 7, 3, *, #.
     */
    static final int[] testModeKeys = new int[] { 32, 8192, 2048, 128, 16384, 32768 };

    /**
     * Shorter sequence (7, 9, 7, 9) used on the question list screen to toggle testMode between
     * 1 and 2.
     */
    static final int[] groupStepKeys = new int[] { 2048, 8192, 2048, 8192 };

    /**
     * Set once the last group of a multi-group question has been shown while testMode is 2.
     */
    static boolean sequenceDone = false;
    /**
     * Position reached so far in a key sequence. Screen 15 matches it against testModeKeys and
     * screen 20 against groupStepKeys, and a key that does not match sets it back to 0, so a
     * sequence must be typed without any other key in between.
     */
    static int keyStep = 0;
    /**
     * 0 in normal play. Any nonzero value makes updateTimer skip the countdown and sends the
     * subject picker to the question list (screen 20). It also lets key 0 open number entry and
     * key 1 open the score editor from menus. On screen 7, holding the key with mask 32768 then
     * paints the question with other arguments. Value 2 also makes screen 11 replay a single
     * question group by group.
     */
    static int testMode = 0;
    /**
     * Page of the question list screen, eight entries per page. Entering screen 20 sets it back to
     * 0.
     */
    static int pageIndex = 0;

    /**
     * Set true at the start of every save read and cleared only when a record is found. The splash
     * screen uses it to send a player with no save to profile entry (screen 14) instead of the
     * main menu.
     */
    static boolean saveMissing = false;
    /**
     * Copied from AppConfig when the canvas is built. It chooses the longer main menu list, whose
     * extra item 55 opens screen 24.
     */
    static boolean hardMode = false;
    /**
     * Saved as the last byte of the record. While it is false, menu item 55 blinks a marker;
     * entering screen 24 sets it and saves.
     */
    static boolean tutorialDone = false;

    /**
     * Screen being drawn, and the value paint switches on. Only changeState assigns it, keeping
     * the old value in prevState.
     */
    static int screenState;
    /**
     * Screen shown before the last changeState. Several screens read it to decide where to return
     * or what to draw. For example, screen 14 entered from the splash (4) continues to the intro
     * memo (17), while screen 14 entered from the options screen (23) returns there.
     */
    static int prevState;
    /**
     * Screen to resume when the pause menu (8) closes, or 0 to resume the question screen 7.
     * hideNotify stores 7 or 11 here when the game is hidden during a question.
     */
    static int pendingState;
    /**
     * Frame counter of the current screen. changeState sets it to 0 and paint adds one after each
     * frame. Screens use frameTick % 10 for blinking and frameTick % 2 for bobbing arrows. Screen
     * 19 also uses it as the rolling score value.
     */
    static int frameTick;
    /**
     * Scroll counter of drawWrappedText. Each call advances it one step and changeState resets it,
     * so every wrapped text on one screen scrolls from the same counter.
     */
    static int scrollStep = 0;
    /**
     * Sub-phase of the current screen. changeState sets it to 0, and screen 21 then sets it to 7.
     * It means the answer step on 11, the entry field on 14, the shown subject on 21 and 22, and
     * the counting phase on 12 and 19.
     */
    static int subState;
    /**
     * Practice level 1 to 5, set on screen 16 as cursor + 1. findFreeSlot uses it for the score
     * range a question must cover, changeState(11) for the points formula, and changeState(19) for
     * the bestScores column (levelIndex - 1).
     */
    static int levelIndex;
    /**
     * One flag per sprite sheet slot. clearImages sets all 50 to -1, and runTransition sets the
     * first question's overlay slot to 1.
     */
    static byte[] usedSlots = new byte[50];
    public static Sprite fontSprite;
    public static Sprite buttonSprite;
    public static Sprite timeSprite;
    /**
     * Filled by loadAssets in the order of sheetFiles, so slot i holds the sprite from
     * sheetFiles[i]. Question fields such as overlayIndex and iconIndex index into this array.
     */
    public static Sprite[] spriteSheets = new Sprite[50];
    public static Sprite menuSprite;
    public static Sprite practiceSprite;
    public static boolean returnToMenu = false;
    /**
     * Questions of the current round, written by loadQuestion. loadQuestions fills entries 0 to 19
     * for a daily test and only entry 0 otherwise. currentIndex selects the question on screen.
     */
    public static Question[] sessions = new Question[200];
    /**
     * Record count of each subject's levelData blob, read from the blob's first two bytes. It
     * bounds the question scans and the question list.
     */
    public static int[] levelSizes;
    /**
     * Questions in the round: loadQuestions sets 20 for the daily test and 1 when a single
     * question is picked.
     */
    public static int questionCount;
    /**
     * Index of the question on screen, both in sessions and in answerLog. startRound sets it to 0
     * and screen 11 advances it.
     */
    public static int currentIndex;
    /**
     * Column of scores that holds today's daily result, or -1 before the first daily test.
     * runTransition advances it up to 8, the last of the nine columns; after that, older columns
     * are shifted left instead.
     */
    public static int dayIndex = -1;
    /**
     * Daily rating per subject (first index) and day (second index). The code that writes it keeps
     * it within 0 to 99. Screens show the rating plus one as a percentage, so 49 appears as 50%.
     */
    public static byte[][] scores = new byte[5][9];
    /**
     * Working copy of today's five subject scores during a daily test. startRound fills it, each
     * answer adjusts it in changeState(11), and entering screen 12 copies it back into scores.
     */
    public static byte[] savedScores = new byte[5];
    /**
     * Book frame picked at random for each tile stacked in a subject column on screen 9; it is
     * chosen when that screen is entered.
     */
    public static byte[][] tileIds = new byte[5][20];
    /**
     * Column (subject) and tile of the tile now falling on screen 9. Tiles before this position
     * are drawn settled and later ones are not drawn yet.
     */
    static int animCol;
    static int animRow;
    /**
     * Seconds left: 20 per question in the daily test, or 60 for a whole practice round.
     * updateTimer derives it from elapsedMs and never lets it drop below 0.
     */
    public static int timeLeft;
    /**
     * timeLeft when the current question began. Entering screen 11 turns it into the seconds spent
     * on the question. For example, 60 at the start and 52 now gives 8, which then selects the
     * points, the sound and the rating banner.
     */
    public static int lastTimeLeft;
    /**
     * Clock time at which the round or daily question started. readLetterInput reuses it as the
     * time of the last letter key, for multi-tap.
     */
    public static long phaseStartMs;
    /**
     * Milliseconds added by run only while screen 7 is shown and timerRunning is set, so the pause
     * and answer screens do not use up time.
     */
    public static long elapsedMs;
    /**
     * Practice points per subject for this round, cleared by startRound; only the entry of the
     * subject being played changes.
     */
    public static short[] points;
    /**
     * Best practice points per subject (first index) and level (second index), saved as two bytes
     * each.
     */
    public static short[][] bestScores;
    /**
     * Per-screen images. changeState replaces entries 0 to 2 for the screen it enters.
     */
    public static Image[] images;
    public static Image buttonBackground;
    /**
     * Off-screen images that loadAssets draws once from frames 0 and 5 of the hint sprite.
     */
    public static Image dialogBuffer;
    public static Image headerBuffer;
    /**
     * Snapshot behind the pause menu. Entering screen 8 draws the background, timer and blank menu
     * rows into it once. Each frame of screen 8 then copies it to the screen before drawing the
     * selected row and the sound labels.
     */
    public static Image screenBuffer;
    public static Sprite hintSprite;
    /**
     * Direct graphics and flag set around each draw into an off-screen image, in loadAssets and in
     * changeState(8).
     */
    static DirectGraphics renderTarget;
    static boolean renderingOffscreen;
    /**
     * Progress of loading screen 3. runTransition moves it through 0, 10, 30, 60, 70 and 80, doing
     * one loading step at each, and then adds 10 per frame. drawTransition starts the round once
     * it reaches 110.
     */
    private static int transitionStep;
    /**
     * Question blob per subject. It starts with a two-byte record count and one four-byte end
     * offset per record, followed by the records; each offset counts from the end of that header.
     */
    public static byte[][] levelData;
    /**
     * Six bytes per question and subject. The first two bytes are the id, then come a lower and an
     * upper score bound, each stored one higher than the score it is compared with. Next is a
     * group byte that saveRecords keeps, and last a byte that findFreeSlot sets to 5 when it picks
     * the question.
     */
    public static byte[][] questionData;
    /**
     * 0 to 4 pick one subject for practice; 5 is the daily test, which mixes all five.
     */
    public static int subject;
    public static Sprite peopleSprite;
    /**
     * Player name of at most 7 letters, a limit readLetterInput enforces; it is saved as one byte
     * per character.
     */
    public static StringBuffer nameBuffer;
    /**
     * Which of the two markers on screen 14 is selected: 0 draws it at y 86 and 1 at y 104. It is
     * -1 before a profile exists.
     */
    public static int nameCursor;
    /**
     * Number typed on the profile screen, one or two digits; 0 means none has been entered yet.
     */
    public static int enteredNumber;
    public static Sprite profileSprite;
    /**
     * Outcome per practice question index, written on entering screen 11 (1 right, 2 wrong) and
     * counted on screen 19.
     */
    public static byte[] answerLog;
    static DirectGraphics directG;
    /**
     * Set when a wrong answer enters screen 11. drawChoice then plays the wrong mark to its end,
     * clears the flag, and only then plays the closing mark.
     */
    static boolean pendingPayout;
    /**
     * Set when screen 11 is entered without an answer: the daily question timed out or the player
     * skipped. drawDialog clears it after its banner has played.
     */
    static boolean timeUp;
    /**
     * Ends the loop in run, which then destroys the MIDlet.
     */
    static boolean runLoopStop;
    /**
     * Set by hideNotify and cleared by showNotify on the host's thread; the frame loop reads it.
     */
    static volatile boolean paused;
    /**
     * Set on entering screen 7. run adds frame time to elapsedMs only while this flag is set and
     * screen 7 is shown.
     */
    static boolean timerRunning;

    /**
     * Sprite sheets in slot order. runTransition makes sure slot 0 and the last slot are loaded
     * for every round.
     */
    static final String[] sheetFiles;

    /**
     * Six boundaries of the global string ids. Ids below stringOffsets[0] are common strings, and
     * subject i owns the ids from stringOffsets[i] up to stringOffsets[i + 1]. For example, if
     * stringOffsets[1] were 300, id 305 would be entry 5 of subject 1's string file.
     */
    static short[] stringOffsets;
    /**
     * Strings of the current round, packed together. runTransition and loadSubjectStrings rewrite
     * each question's text ids to positions in this array.
     */
    static String[] subjectStrings;
    /**
     * The whole string file of the subject being practised, indexed by id minus that subject's
     * stringOffsets entry.
     */
    static String[] loadedSubjectStrings;

    static final String[] subjectFiles;

    /**
     * Next free position in subjectStrings while a practice question's strings are copied in.
     */
    static short stringCursor;
    static String[] commonStrings;

    /**
     * Credits text, built on the first visit to screen 6 by inserting the MIDlet-Version property
     * into common string 171.
     */
    static String versionText;

    /**
     * Background colour per subject on chart screen 21, indexed by subState 0 to 4.
     */
    static final int[] badgeColors;

    /**
     * Three-byte animation states: sprite group, frame within the group, and ticks spent on that
     * frame, driven by resetAnimation and stepAnimation. choiceState animates the profile sprite
     * on score screens, dialogState the rating banner, markState the logo and the right and wrong
     * marks, and answerState an answer overlay.
     */
    static byte[] choiceState;
    static byte[] dialogState;
    static byte[] markState;
    static byte[] answerState;
    /**
     * One animation state per main menu item; the hard-mode list has 9 items and there are 10
     * entries.
     */
    static byte[][] iconState;

    static byte badgeState;

    /**
     * When true, the next frame of screen 7 starts round music. It is set on entering screen 3,
     * and by hideNotify when the menu track was cut off.
     */
    static boolean startMusic;
    /**
     * Painter wrapping the Graphics of the current paint call; it is rebuilt every frame.
     */
    static Painter activeGraphics;
    /**
     * Start time of the current frame in run. drawTransition resets it after loading a sprite, so
     * the load time is not added to elapsedMs.
     */
    static long lastFrameMs;
    /**
     * Set by showNotify when the game returns during loading screen 3, so the round then starts in
     * the pause menu instead of screen 7.
     */
    static boolean pendingIntro;
    /**
     * Key state. keyMaskNow holds the keys down now, written by keyPressed and keyReleased. Once
     * per frame, updateKeys copies it into keysHeld and derives keysPressed (keys that went down
     * this frame) and keysReleased, using keyCandidate and keyHoldFrames.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysReleased;
    static int keyCandidate;
    static int keyHoldFrames;
    static int keyMaskNow;

    /**
     * Line and legend colour of each subject on the chart screen.
     */
    static final int[] optionColors;

    // ===== 菜单项定义 =====
    static final byte[] mainMenuItems = new byte[] { 7, 1, 8, 9, 22, 3 };

    /**
     * Menu item lists. Each value is both an index into commonStrings for the label and the
     * selection code that handleMenuKeys acts on; values 8 and 9 are the sound toggles.
     */
    static final byte[] soundMenuItems = new byte[] { 8, 9, 34, 35 };

    /**
     * Main menu lists. The hard-mode list puts item 55 in fifth place and shifts the rest down, so
     * both lists end with the exit code 3.
     */
    static final byte[] menuItemsEasy = new byte[] { 17, 18, 21, 23, 19, 22, 20, 3 };
    static final byte[] menuItemsHard = new byte[] { 17, 18, 21, 23, 55, 19, 22, 20, 3 };

    /**
     * Subject picker labels. Each value minus 38 is the subject the entry selects, matching the
     * cursor mapping on screen 10: cursor 0 shows string 40 and picks subject 2.
     */
    static final byte[] subjectItems = new byte[] { 40, 42, 38, 39, 41 };
    static final byte[] levelItems = new byte[] { 57, 58, 59, 60, 61 };
    /**
     * Y positions of the five visible main menu rows: two fixed rows and three that scroll.
     */
    static final short[] iconRowY = new short[] { 8, 59, 110, 135, 160 };
    static final short[] labelRowY = new short[] { 20, 71, 115, 140, 165 };
    /**
     * Label positions stored as bytes. Values above 127 do not fit and are kept negative, so every
     * reader masks them with 0xFF; for example, -123 & 0xFF gives 133.
     */
    static final byte[] subjectX = new byte[] { 88, 115, 45, 120, 67 };
    static final byte[] subjectY = new byte[] { 31, 67, 85, -123, -96 };
    /**
     * Vertical offset of each picker frame; all of them are 0.
     */
    static final byte[] subjectOffsets = new byte[] { 0, 0, 0, 0, 0 };
    static final byte[] levelX = new byte[] { 94, 45, -125, 67, 114 };
    static final byte[] levelY = new byte[] { 59, 92, 102, -121, -88 };
    static final byte[] levelOffsets = new byte[] { 0, 0, 0, 0, 0 };
    /**
     * Row Y positions of the best-score table on screen 22, read with & 0xFF.
     */
    static final byte[] scoreRowY = new byte[] { 65, 88, 110, -124, -101 };
    /**
     * Highlighted item of the current list. changeState stores and restores it through
     * previousCursor and savedCursor, so the main menu keeps its position across visits.
     */
    static int cursor;
    static int previousCursor;
    static int savedCursor;
    /**
     * Item list that handleMenuKeys navigates; each menu screen assigns it before calling
     * handleMenuKeys.
     */
    static byte[] menuItems;
    /**
     * Common string index used as the title of confirm screen 2, which also decides what
     * confirming does: 13 sound prompt, 14 exit, 15 reset progress, 16 return from a round to the
     * main menu.
     */
    static int menuTarget;
    /**
     * Number of characters in the font's character list. The glyph for list position g in font f
     * is frame g + f * charsetLength of fontSprite.
     */
    static final int charsetLength = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae".length();
    /**
     * Pixels subtracted from each glyph's width, per font, so that neighbouring glyphs sit that
     * much closer.
     */
    static final int[] charSpacing;
    /**
     * Scratch buffer of drawTextLine holding one line's glyph positions, so a drawn line can have
     * at most 50 characters.
     */
    static short[] glyphIndices;
    /**
     * Sound bank: all tracks stored back to back, with track i running from soundOffsets[i] to
     * soundOffsets[i + 1].
     */
    static byte[] soundData;
    static int[] soundOffsets;
    /**
     * The one Player used for both music and effects; playTrack closes it before creating the
     * player for a new track.
     */
    static Player player;
    /**
     * First byte of each track, read when the track is played: 0 means music played as MIDI, and
     * any other value an effect played as AMR.
     */
    static byte[] trackKinds;
    /**
     * Mute flags; playTrack returns at once when both are set.
     */
    static boolean sfxMuted;
    static boolean musicMuted;
    /**
     * Set by stopTrack when it stops a playing music or effect track, so the track can be
     * restarted on returning to screen 7 or by showNotify.
     */
    static boolean resumeSfx;
    static boolean resumeMusic;
    static InputStream trackStream;
    /**
     * Last effect track and last music track started; both are -1 right after the sound bank has
     * loaded.
     */
    static int sfxTrack;
    static int musicTrack;
    /**
     * Text entry state shared by number entry and name entry. inputStep counts digits, or the
     * letter reached within a multi-tap key. inputValue holds the number typed or the last letter
     * group, and inputText holds the digits shown on screen 13.
     */
    static int inputStep;
    static int inputValue;
    static StringBuffer inputText;
    /**
     * -1 makes loadQuestions pick questions at random. A value of 0 or more is a record index into
     * the subject's levelData, set by the question list or by number entry; loadQuestions then
     * loads only that question.
     */
    static int pickedIndex;  //选题号
    /**
     * Letters for keys 2 to 9 in the order readLetterInput assigns groups 0 to 7, with key 0
     * (group 8) giving a space.
     */
    static final char[][] letterGroups;

    /**
     * Reads AppConfig before changeState(0), since the hard-mode flag chooses the main menu list.
     * The frame thread starts last, so its first paint already finds the logo screen set up.
     */
    public MainCanvas()
    {
        this.setFullScreenMode(true);
        AppConfig.load();
        hardMode = AppConfig.hardMode;
        changeState(0);
        new Thread(this).start();
    }

    /**
     * Swaps each position with a position drawn by randomBetween over 0 to length - 1, in one
     * pass. length must not exceed the array's size.
     */
    static void shuffleBytes(byte[] bytes, int length)
    {
        for (int i = 0; i < length; i++)
        {
            int pick = Question.randomBetween(0, length - 1);
            byte temp = bytes[pick];
            bytes[pick] = bytes[i];
            bytes[i] = temp;
        }
    }

    /**
     * Big-endian unsigned 16-bit read: bytes 0x01 and 0x2C give 256 + 44 = 300.
     */
    private static int readU16(byte[] data, int offset)
    {
        return ((data[offset++] & 0xFF) << 8) | (data[offset] & 0xFF);
    }

    /**
     * Big-endian 32-bit read of four bytes starting at offset.
     */
    private static int readInt32(byte[] data, int offset)
    {
        return ((data[offset++] & 0xFF) << 24) | 
               ((data[offset++] & 0xFF) << 16) | 
               ((data[offset++] & 0xFF) << 8) | 
               (data[offset] & 0xFF);
    }

    /**
     * Advances an animation state of [group, frame, tick] by one call. getEntryValue gives how
     * many calls a frame stays on screen; for example, with 3 the tick runs 1, 2, 3 and the third
     * call moves to the next frame. It returns true only when the last frame of the group wraps
     * back to frame 0. A negative group or tick, or a duration of 0, holds the frame and returns
     * false.
     */
    static boolean stepAnimation(Sprite sprite, byte[] state)
    {
        if (state[2] >= 0 && state[0] >= 0)
        {
            int frames;
            if ((frames = sprite.getEntryValue(state[0], state[1])) == 0)
            {
                return false;
            }
            state[2]++;
            if (frames > state[2])
            {
                return false;
            }
            state[2] = 0;
            state[1]++;
            if (state[1] >= sprite.getGroupSize(state[0]))
            {
                state[1] = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Restarts the state only when the group changes, so screens can call it every frame with the
     * same group without restarting the animation.
     */
    static void resetAnimation(byte[] state, int group)
    {
        if (state[0] == group)
        {
            return;
        }
        state[0] = (byte)group;
        state[1] = 0;
        state[2] = 0;
    }

    /**
     * Called through repaint from the frame loop. Keys are sampled before the switch so every
     * isPressed in a screen sees the same presses. frameTick is incremented after the switch, so a
     * screen entered during this frame starts counting from 1.
     */
    protected final void paint(Graphics graphics)
    {
        directG = DirectUtils.getDirectGraphics(graphics);
        activeGraphics = new Painter(graphics);
        updateKeys();
        int screen = screenState;
        switch (screen)
        {
            case 0:
                drawRect(activeGraphics, 0, 0, 176, 208, 0);
                profileSprite.drawPart(activeGraphics, markState[0], markState[1], 88, 104, 0, 0, 0);
                // The logo plays once; when its group wraps, loading starts on the next frame.
                if (stepAnimation(profileSprite, markState))
                {
                    changeState(1);
                }
                break;
            case 1:
                // Loads every asset inside this one paint call and ends with changeState(2), so
                // the sound prompt follows directly.
                loadAssets();
                break;
            // Confirm dialog whose title and action come from menuTarget; the key with mask 65536
            // confirms and 131072 declines.
            case 2:
            {
                drawRect(activeGraphics, 0, 0, 176, 208, 0);
                menuSprite.drawPart(activeGraphics, 32, 0, 0, 0, 0, 0, 0);
                String title = commonStrings[menuTarget];
                drawCenteredText(activeGraphics, title, 88, 90, 1, 0, 0);
                drawButtons(activeGraphics, commonStrings[4], commonStrings[5]);
                if (isPressed(65536))
                {
                    // Confirming exit stops the frame loop, which then destroys the app.
                    if (menuTarget == 14)
                    {
                        runLoopStop = true;
                    }
                    else if (menuTarget == 13)
                    {
                        // Sound prompt: confirming unmutes both channels and declining mutes both;
                        // either way the splash screen follows.
                        sfxMuted = false;
                        musicMuted = false;
                        changeState(4);
                    }
                    else if (menuTarget == 16)
                    {
                        // Leaving a daily test takes back the day that runTransition advanced when
                        // the test started.
                        if (dayIndex >= 0 && subject == 5)
                        {
                            dayIndex--;
                        }
                        changeState(15);
                    }
                    else if (menuTarget == 15)
                    {
                        // Reset clears every daily score, every question's group byte and every
                        // best score, and marks that no daily result exists yet. It then saves and
                        // moves on to the options screen.
                        for (int s = 0; s < 5; s++)
                        {
                            for (int d = 0; d < 9; d++)
                            {
                                scores[s][d] = 0;
                            }
                            for (int q = 0; q < questionData[s].length / 6; q++)
                            {
                                questionData[s][q * 6 + 4] = 0;
                            }
                            for (int l = 0; l < 5; l++)
                            {
                                bestScores[s][l] = 0;
                            }
                        }
                        dayIndex = -1;
                        saveRecords(true);
                        changeState(23);
                    }
                }
                else if (isPressed(131072))
                {
                    if (menuTarget == 13)
                    {
                        sfxMuted = true;
                        musicMuted = true;
                        changeState(4);
                    }
                    else
                    {
                        // With returnToMenu set, changeState(15) does not restart the menu track
                        // unless resumeMusic is also set.
                        if (prevState == 15)
                        {
                            returnToMenu = true;
                        }
                        changeState(prevState);
                    }
                }
                break;
            }
            case 3:
                // Does one loading step per frame, then draws the progress animation.
                runTransition();
                drawTransition(activeGraphics);
                break;
            // Splash with a blinking prompt. Any key leads to profile entry when no save was
            // found, otherwise to the main menu.
            case 4:
                activeGraphics.drawImage(images[0], 0, 0, 0);
                if (frameTick % 10 < 6)
                {
                    drawCenteredText(activeGraphics, commonStrings[46], 88, 115, 1, 0, 1);
                }
                if (anyKeyPressed())
                {
                    if (saveMissing)
                    {
                        changeState(14);
                    }
                    else
                    {
                        changeState(15);
                    }
                }
                break;
            // Text page with a picture. The back key returns to prevState, setting returnToMenu
            // when that is the main menu so its music is not restarted.
            case 5:
                activeGraphics.drawImage(images[1], 0, 0, 0);
                activeGraphics.drawImage(images[2], 88, 59, Graphics.TOP | Graphics.HCENTER);
                drawCenteredText(activeGraphics, commonStrings[22], 88, 38, 1, 0, 0);
                drawWrappedText(activeGraphics, commonStrings[50], 0, 15, 73, 4, 20, 145, false, 0, 14, 1, 66, 1);
                drawButtons(activeGraphics, null, commonStrings[24]);
                if (isPressed(131072))
                {
                    if (prevState == 15)
                    {
                        returnToMenu = true;
                    }
                    changeState(prevState);
                }
                break;
            // Credits roll up 2 pixels per frame. When drawTextBox reports that the last line
            // starts above y 0, frameTick = 0 starts the roll again. The clip keeps the text off
            // the button bar.
            case 6:
            {
                if (isPressed(131072))
                {
                    returnToMenu = true;
                    changeState(15);
                    break;
                }
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.setClip(0, 0, 176, 190);
                boolean finished = drawTextBox(activeGraphics, versionText, 0, 88, 208 - frameTick * 2, 1, Question.textSize[0] & 0xFF, 176, true, 0, 14, 1);
                activeGraphics.setClip(0, 0, 176, 208);
                drawButtons(activeGraphics, null, commonStrings[24]);
                if (finished)
                {
                    frameTick = 0;
                }
                break;
            }
            case 7:
                // Round music starts on the first frame: a random one of tracks 6 to 10 for the
                // daily test, or track 1 + subject in practice.
                if (startMusic)
                {
                    startMusic = false;
                    if (subject == 5)
                    {
                        playTrack(6 + Question.randomBetween(0, 4) % 5);
                        resumeMusic = false;
                    }
                    else
                    {
                        playTrack(1 + subject);
                        resumeMusic = false;
                    }
                }
                updateTimer();
                drawBadgeFrame(activeGraphics);
                // When time runs out, practice ends the whole round on the results screen, while
                // the daily test scores the question as unanswered.
                if (timeLeft <= 0)
                {
                    timeLeft = 0;
                    if (subject != 5)
                    {
                        playTrack(23);
                        changeState(19);
                    }
                    else
                    {
                        timeUp = true;
                        changeState(11);
                    }
                }
                if (isPressed(65536))
                {
                    changeState(8);
                }
                else if (isPressed(131072) && sessions[currentIndex].state == 2)
                {
                    timeUp = true;
                    changeState(11);
                }
                drawButtons(activeGraphics, commonStrings[51], commonStrings[52]);
                break;
            // Pause menu drawn over the screenBuffer snapshot. Rows 2 and 3, the sound toggles,
            // get their on/off labels drawn every frame because the snapshot left them blank. The
            // back key resumes pendingState, or screen 7 when none is set.
            case 8:
            {
                menuItems = mainMenuItems;
                directG.drawImage(screenBuffer, 0, 0, 0, 0);
                menuSprite.drawPart(activeGraphics, 34, 0, 31, 27 + cursor * 24, 0, 0, 0);
                if (cursor != 2 && cursor != 3)
                {
                    String item = commonStrings[menuItems[cursor]];
                    drawCenteredText(activeGraphics, item, 93, 33 + cursor * 24, 1, 0, 0);
                }
                String itemStr = commonStrings[menuItems[2]];
                itemStr = new StringBuffer().append(itemStr).append(sfxMuted ? commonStrings[11] : commonStrings[10]).toString();
                drawCenteredText(activeGraphics, itemStr, 93, 81, 1, 0, 0);
                String itemStr2 = commonStrings[menuItems[3]];
                itemStr2 = new StringBuffer().append(itemStr2).append(musicMuted ? commonStrings[11] : commonStrings[10]).toString();
                drawCenteredText(activeGraphics, itemStr2, 93, 105, 1, 0, 0);
                handleMenuKeys();
                drawButtons(activeGraphics, commonStrings[54], commonStrings[24]);
                if (isPressed(131072))
                {
                    if (pendingState != 0)
                    {
                        changeState(pendingState);
                        pendingState = 0;
                    }
                    else
                    {
                        changeState(7);
                    }
                }
                break;
            }
            // Daily overview. Each subject column stacks scores / 10 + 1 tiles, and the tiles fall
            // one at a time, column by column. The loop also checks whether one subject is alone
            // at the lowest or the highest score, to choose a comment.
            case 9:
            {
                frameTick++;
                activeGraphics.drawImage(images[0], 0, 0, 0);
                int lowestSubj = 0;
                int highestSubj = 0;
                // Reads today's column, so this screen needs a dayIndex of 0 or more.
                byte minScore = scores[0][dayIndex];
                byte maxScore = scores[0][dayIndex];
                int avgScore = 0;
                for (int s = 0; s < 5; s++)
                {
                    avgScore += scores[s][dayIndex];
                }
                // Integer average of the five raw scores; for example, 40, 55, 61, 70 and 99 add
                // up to 325 and give 65.
                avgScore /= 5;
                for (int s = 0; s < 5; s++)
                {
                    boolean showPercent = true;
                    if (s > 0)
                    {
                        if (scores[s][dayIndex] < minScore)
                        {
                            minScore = scores[s][dayIndex];
                            lowestSubj = s;
                        }
                        else if (scores[s][dayIndex] == minScore && minScore > avgScore - 5)
                        {
                            // A tie with the current lowest clears lowestSubj only while that
                            // score is above average minus 5, and a later lower score sets it
                            // again. A tie with the current highest clears highestSubj until a
                            // higher score appears.
                            lowestSubj = -1;
                        }
                        if (scores[s][dayIndex] > maxScore)
                        {
                            maxScore = scores[s][dayIndex];
                            highestSubj = s;
                        }
                        else if (scores[s][dayIndex] == maxScore)
                        {
                            highestSubj = -1;
                        }
                    }
                    // Tiles are drawn from the bottom up, 6 pixels apart. The tile at (animRow,
                    // animCol) is the one falling, and the tiles after it are not drawn yet.
                    for (int i = 0; i <= scores[s][dayIndex] / 10; i++)
                    {
                        if (s == animRow && i == animCol)
                        {
                            // A select key moves animRow past every column, so from the next frame
                            // all tiles are drawn settled.
                            if (isPressed(262656))
                            {
                                animRow = 10;
                            }
                            int y;
                            // The falling tile starts at y 19 and moves 24 pixels per tick until
                            // it reaches its place at 108 - i * 6; the first tile lands at tick 4,
                            // since 19 + 96 = 115 > 108. A landing moves on to the next tile, and
                            // after a column's last tile to the next column with a sound.
                            if ((y = 19 + frameTick * 6 * 4) > 108 - i * 6)
                            {
                                y = 108 - i * 6;
                                animCol++;
                                frameTick = 0;
                                if (animCol > scores[s][dayIndex] / 10)
                                {
                                    animCol = 0;
                                    animRow++;
                                    playTrack(26);
                                }
                            }
                            peopleSprite.drawPart(activeGraphics, tileIds[s][i], 0, 18 + s * 33, y, 0, 0, 0);
                            drawTextBox(activeGraphics, commonStrings[47], 0, 6, 145, 4, 20, 89, false, 0, 14, 1);
                            showPercent = false;
                            break;
                        }
                        if (s > animRow || s == animRow && i > animCol)
                        {
                            showPercent = false;
                            break;
                        }
                        peopleSprite.drawPart(activeGraphics, tileIds[s][i], 0, 18 + s * 33, 108 - i * 6, 0, 0, 0);
                    }
                    if (showPercent)
                    {
                        // Once a column has settled, its score plus one is shown as a percentage
                        // above it.
                        String pct = new StringBuffer().append("").append(scores[s][dayIndex] + 1).append("%").toString();
                        drawCenteredText(activeGraphics, pct, 18 + s * 33, 108 - scores[s][dayIndex] / 10 * 6 - 18, 1, 0, 1);
                    }
                }
                // Chooses the profile animation and comment in this order: average of 99 or more;
                // then a single lowest subject (string 132 + 2s); then a single highest subject
                // (133 + 2s); otherwise the neutral string 142.
                if (avgScore >= 99)
                {
                    resetAnimation(choiceState, 2);
                }
                else if (lowestSubj >= 0)
                {
                    resetAnimation(choiceState, 0);
                }
                else if (highestSubj >= 0)
                {
                    resetAnimation(choiceState, 2);
                }
                else
                {
                    resetAnimation(choiceState, 1);
                }
                profileSprite.drawPart(activeGraphics, choiceState[0], choiceState[1], 88, 142, 0, 0, 0);
                // frameTick grows by two per frame on this screen (once above and once at the end
                // of paint), and each landing resets it. Because no tile needs more than 4 ticks
                // to land, the comment appears only after all tiles have settled.
                if (frameTick > 5)
                {
                    if (avgScore >= 99)
                    {
                        drawWrappedText(activeGraphics, commonStrings[116], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                    else if (lowestSubj >= 0)
                    {
                        drawWrappedText(activeGraphics, commonStrings[132 + lowestSubj * 2], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                    else if (highestSubj >= 0)
                    {
                        drawWrappedText(activeGraphics, commonStrings[133 + highestSubj * 2], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                    else
                    {
                        drawWrappedText(activeGraphics, commonStrings[142], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                }
                if (isPressed(65536))
                {
                    changeState(21);
                }
                drawButtons(activeGraphics, commonStrings[53], null);
                break;
            }
            // Subject picker. The up and down masks move the cursor through the five subjects,
            // wrapping around at both ends.
            case 10:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                for (int i = 0; i < subjectItems.length; i++)
                {
                    menuSprite.drawPart(activeGraphics, 5 + i, 0, 0, subjectOffsets[i], 0, 0, 0);
                    String label = commonStrings[subjectItems[i]];
                    drawCenteredText(activeGraphics, label, subjectX[i] & 0xFF, subjectY[i] & 0xFF, 1, 0, 0);
                }
                menuSprite.drawPart(activeGraphics, cursor, 0, 0, subjectOffsets[cursor], 0, 0, 0);
                String selected = commonStrings[subjectItems[cursor]];
                drawCenteredText(activeGraphics, selected, subjectX[cursor] & 0xFF, subjectY[cursor] & 0xFF, 1, 0, 0);
                drawButtons(activeGraphics, commonStrings[54], commonStrings[24]);
                // Composite masks are sums of keyToMask bits: 4098 is digit 8 (4096) plus codes -2
                // and 6 (2), and 65 is digit 2 (64) plus codes -1 and 1 (1).
                if (isPressed(4098))
                {
                    playTrack(22);
                    cursor++;
                    if (cursor == 5)
                    {
                        cursor = 0;
                    }
                }
                else if (isPressed(65))
                {
                    playTrack(22);
                    cursor--;
                    if (cursor < 0)
                    {
                        cursor = 4;
                    }
                }
                else if (isPressed(328192))
                {
                    // The screen order differs from the subject numbers; each branch sets subject
                    // to subjectItems[cursor] - 38, so cursor 0 gives subject 2.
                    if (cursor == 0)
                    {
                        subject = 2;
                    }
                    else if (cursor == 1)
                    {
                        subject = 4;
                    }
                    else if (cursor == 3)
                    {
                        subject = 1;
                    }
                    else if (cursor == 2)
                    {
                        subject = 0;
                    }
                    else if (cursor == 4)
                    {
                        subject = 3;
                    }
                    // In test mode the chosen subject opens the question list instead of the level
                    // picker.
                    if (testMode != 0)
                    {
                        changeState(20);
                    }
                    else
                    {
                        changeState(16);
                    }
                }
                else if (isPressed(131072))
                {
                    returnToMenu = true;
                    changeState(15);
                }
                break;
            }
            // Answer feedback in two steps. subState 0 plays the right or wrong mark through
            // drawChoice, and subState 1 the rating banner through drawDialog. After that, the
            // code chooses the next question, the end of the round, or the next position in the
            // single-question list.
            case 11:
                if (subState == 0)
                {
                    // Without an answer there is no mark to play, so the banner step starts at
                    // once.
                    if (timeUp)
                    {
                        Question.startMs = System.currentTimeMillis();
                        subState = 1;
                        frameTick = 0;
                        break;
                    }
                    if (drawChoice(activeGraphics))
                    {
                        Question.startMs = System.currentTimeMillis();
                        subState = 1;
                        frameTick = 0;
                    }
                    drawHud(activeGraphics);
                }
                else if (subState == 1)
                {
                    if (!drawDialog(activeGraphics))
                    {
                        break;
                    }
                    // Single-question mode. With testMode 2, the same question is replayed until
                    // all its groups have been shown. Otherwise the list position moves on, and
                    // the subject's last question ends the run at the main menu.
                    if (pickedIndex >= 0)
                    {
                        if (testMode == 2 && !sequenceDone)
                        {
                            sessions[currentIndex].reset();
                            changeState(7);
                            break;
                        }
                        pickedIndex++;
                        if (pickedIndex == levelSizes[subject])
                        {
                            changeState(15);
                            break;
                        }
                    }
                    // While the Preloader thread is still loading, the frame ends here and the
                    // same checks run again on the next frame.
                    if (Preloader.loading)
                    {
                        break;
                    }
                    // The daily test ends after questionCount answers. Practice ends when its time
                    // is used up. Either mode also ends when Preloader.running is false.
                    currentIndex++;
                    if (subject == 5)
                    {
                        if (currentIndex == questionCount)
                        {
                            changeState(12);
                            break;
                        }
                    }
                    else if (timeLeft == 0)
                    {
                        changeState(19);
                        break;
                    }
                    if (subject == 5)
                    {
                        if (!Preloader.running)
                        {
                            changeState(12);
                            break;
                        }
                    }
                    else if (!Preloader.running)
                    {
                        changeState(19);
                        break;
                    }
                    // Starts the next question. The daily test gives each question a fresh 20
                    // seconds and clears the elapsed time, so lastTimeLeft is set again after that
                    // reset.
                    sessions[currentIndex].reset();
                    lastTimeLeft = timeLeft;
                    changeState(7);
                    if (subject == 5)
                    {
                        timeLeft = 20;
                        phaseStartMs = System.currentTimeMillis();
                        elapsedMs = 0L;
                    }
                    lastTimeLeft = timeLeft;
                }
                drawButtons(activeGraphics, commonStrings[51], commonStrings[52]);
                break;
            // Daily result. The average of the five percentages picks one of ten tiers: for
            // example, all scores at 49 show 50% each, so the total is 250, the average 50 and the
            // tier 5. The tier selects the picture, comment 151 + tier and caption 161 + tier.
            case 12:
            {
                activeGraphics.setClip(0, 0, 176, 208);
                activeGraphics.drawImage(images[0], 0, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[149], 36, 24, 4, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[150], 19, 42, 4, 0, 0);
                int totalScore = 0;
                for (int s = 0; s < 5; s++)
                {
                    totalScore += scores[s][dayIndex] + 1;
                }
                int avgScoreResult = totalScore / 5;
                int tier = avgScoreResult / 10;
                if (tier > 9)
                {
                    tier = 9;
                }
                peopleSprite.drawPart(activeGraphics, 11 + tier, 0, 88, 89, 0, 0, 0);
                // subState 0 waits for as many frames as a fifth of the total. subState 1 then
                // counts the percentage up by one per frame, and subState 2 shows the final
                // figures and waits for a select key.
                if (subState == 0 && frameTick > totalScore / 5)
                {
                    subState = 1;
                    resetAnimation(choiceState, 1);
                    frameTick = 0;
                }
                frameTick++;
                if (subState == 1)
                {
                    if (frameTick * 1 < avgScoreResult)
                    {
                        String pct = new StringBuffer().append(frameTick * 1).append("%").toString();
                        drawCenteredText(activeGraphics, pct, 117, 84, 4, 1, 0);
                        break;
                    }
                    subState = 2;
                }
                if (subState == 2)
                {
                    profileSprite.drawPart(activeGraphics, choiceState[0], choiceState[1], 88, 142, 0, 0, 0);
                    String avgStr = new StringBuffer().append(avgScoreResult).append("%").toString();
                    drawCenteredText(activeGraphics, avgStr, 117, 84, 4, 1, 0);
                    drawWrappedText(activeGraphics, commonStrings[151 + tier], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    drawTextBox(activeGraphics, commonStrings[161 + tier], 0, 88, 125, 1, 20, 176, false, 0, 14, 0);
                    drawButtons(activeGraphics, commonStrings[53], null);
                    if (isPressed(328192))
                    {
                        changeState(9);
                    }
                }
                break;
            }
            // Number entry for a question id in test mode. Digits build up inputValue, and the key
            // with mask 65536 makes readNumberInput return it.
            case 13:
            {
                drawRect(activeGraphics, 0, 0, 176, 208, 0);
                inputText.delete(0, inputText.length());
                inputText.append(inputValue);
                drawCenteredText(activeGraphics, inputText.toString(), 88, 104, 1, 0, 0);
                drawButtons(activeGraphics, commonStrings[53], commonStrings[24]);
                if (isPressed(131072))
                {
                    returnToMenu = true;
                    changeState(15);
                }
                if (readNumberInput(false) > 0 && inputValue > 0)
                {
                    boolean found = false;
                    // Searches every subject's entries for the id. A match goes straight to
                    // loading screen 3 with that subject and record index (the if chain amounts to
                    // subject = s). No match returns to the main menu.
                    for (int s = 0; s < 5; s++)
                    {
                        for (int q = 0; q < questionData[s].length / 6; q++)
                        {
                            if (getQuestionId(q, s) == inputValue)
                            {
                                found = true;
                                if (s == 0)
                                {
                                    subject = 0;
                                }
                                else if (s == 1)
                                {
                                    subject = 1;
                                }
                                else if (s == 2)
                                {
                                    subject = 2;
                                }
                                else if (s == 3)
                                {
                                    subject = 3;
                                }
                                else if (s == 4)
                                {
                                    subject = 4;
                                }
                                pickedIndex = q;
                                changeState(3);
                                break;
                            }
                        }
                    }
                    if (!found)
                    {
                        resetInput();
                        returnToMenu = true;
                        changeState(15);
                    }
                }
                break;
            }
            // Profile entry. subState 0 types the name, 1 the number, 2 chooses between the two
            // markers, 3 shows the confirm prompt, and 4 shows a message when a field was left
            // empty. A key on 4 returns to name typing if the name is empty, otherwise to the
            // number.
            case 14:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.drawImage(images[1], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                profileSprite.drawPart(activeGraphics, 1, 0, 88, 142, 0, 0, 0);
                if (subState < 3)
                {
                    peopleSprite.drawPart(activeGraphics, subState, 0, 0, 0, 0, 0, 0);
                    // When the screen was entered from the options screen (prevState 23), the
                    // prompt text is string 83 at every step.
                    if (prevState == 23)
                    {
                        drawWrappedText(activeGraphics, commonStrings[83], 0, 4, 145, 4, 10, 92, false, 0, 14, 1, 46, 1);
                    }
                    else if (subState == 0)
                    {
                        drawWrappedText(activeGraphics, commonStrings[78], 0, 4, 145, 4, 10, 92, false, 0, 14, 1, 46, 1);
                    }
                    else
                    {
                        drawWrappedText(activeGraphics, commonStrings[79 + subState], 0, 4, 145, 4, 10, 92, false, 0, 14, 1, 46, 1);
                    }
                }
                else
                {
                    peopleSprite.drawPart(activeGraphics, 2, 0, 0, 0, 0, 0, 0);
                    if (subState == 3)
                    {
                        drawTextBox(activeGraphics, commonStrings[44], 0, 4, 160, 4, 10, 92, false, 0, 14, 1);
                    }
                    else
                    {
                        drawTextBox(activeGraphics, commonStrings[82], 0, 4, 145, 4, 10, 92, false, 0, 14, 1);
                    }
                }
                drawCenteredText(activeGraphics, commonStrings[71], 36, 30, 4, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[72], 36, 54, 4, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[73], 36, 76, 4, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[74], 118, 95, 8, 0, 1);
                drawCenteredText(activeGraphics, commonStrings[75], 118, 114, 8, 0, 1);
                if (subState == 3)
                {
                    drawCenteredText(activeGraphics, nameBuffer.toString(), 90, 31, 4, 0, 1);
                    if (enteredNumber > 0)
                    {
                        drawCenteredText(activeGraphics, String.valueOf(enteredNumber), 90, 55, 4, 0, 1);
                    }
                    peopleSprite.drawPart(activeGraphics, 3, 0, 128, nameCursor == 1 ? 104 : 86, 0, 0, 0);
                    peopleSprite.drawPart(activeGraphics, 4, 0, 0, 124, 0, 0, 0);
                    drawCenteredText(activeGraphics, commonStrings[76], 36, 133, 1, 0, 0);
                    if (isPressed(328192))
                    {
                        // Saves only when both a name and a number are present. The first profile,
                        // entered from the splash, continues to the intro memo; otherwise the
                        // options screen follows.
                        if (enteredNumber > 0 && nameBuffer.length() > 0)
                        {
                            if (prevState == 4)
                            {
                                changeState(17);
                            }
                            else
                            {
                                changeState(23);
                            }
                            saveRecords(true);
                        }
                        break;
                    }
                    if (isPressed(1))
                    {
                        subState = 2;
                    }
                }
                else if (subState == 4)
                {
                    drawCenteredText(activeGraphics, nameBuffer.toString(), 90, 31, 4, 0, 1);
                    if (enteredNumber > 0)
                    {
                        drawCenteredText(activeGraphics, String.valueOf(enteredNumber), 90, 55, 4, 0, 1);
                    }
                    if (anyKeyPressed())
                    {
                        if (nameBuffer.length() == 0)
                        {
                            subState = 0;
                        }
                        else
                        {
                            subState = 1;
                        }
                    }
                }
                else if (subState == 0)
                {
                    drawCenteredText(activeGraphics, nameBuffer.toString(), 90, 31, 4, 0, 1);
                    measureText(nameBuffer.toString(), 0, 176, false, 1, Question.textSize);
                    byte caretWidth = Question.textSize[1];
                    if (enteredNumber > 0)
                    {
                        drawCenteredText(activeGraphics, String.valueOf(enteredNumber), 90, 55, 4, 0, 1);
                    }
                    peopleSprite.drawPart(activeGraphics, 3, 0, 128, nameCursor == 1 ? 104 : 86, 0, 0, 0);
                    // The caret is drawn right after the name's measured width and is hidden once
                    // 7 letters have been entered.
                    if (frameTick % 10 < 6 && nameBuffer.length() < 7)
                    {
                        activeGraphics.setColor(16777215);
                        activeGraphics.fillRect(90 + caretWidth, 31, 4, 10);
                    }
                    readLetterInput();
                    // 327690 joins masks 262144, 65536, 8 and 2. Confirming an empty name shows
                    // message subState 4; otherwise number typing starts. It is seeded with the
                    // stored number, with inputStep 2 for two digits, so typing continues after
                    // those digits.
                    if (isPressed(327690))
                    {
                        if (nameBuffer.length() == 0)
                        {
                            subState = 4;
                            break;
                        }
                        subState = 1;
                        if (enteredNumber == 0)
                        {
                            resetInput();
                        }
                        else
                        {
                            inputStep = enteredNumber > 9 ? 2 : 1;
                            inputValue = enteredNumber;
                        }
                    }
                }
                else if (subState == 2)
                {
                    drawCenteredText(activeGraphics, nameBuffer.toString(), 90, 31, 4, 0, 1);
                    if (enteredNumber > 0)
                    {
                        drawCenteredText(activeGraphics, String.valueOf(enteredNumber), 90, 55, 4, 0, 1);
                    }
                    if (frameTick % 10 < 5)
                    {
                        peopleSprite.drawPart(activeGraphics, 3, 0, 128, nameCursor == 1 ? 104 : 86, 0, 0, 0);
                    }
                    // Mask 1 moves the marker up, and from the top marker goes back to number
                    // typing. Mask 2 moves it down, and from the bottom marker goes to the confirm
                    // prompt, except when editing from options. There, the select keys save and
                    // return instead.
                    if (isPressed(1))
                    {
                        if (nameCursor == 1)
                        {
                            nameCursor = 0;
                        }
                        else
                        {
                            subState = 1;
                            if (enteredNumber == 0)
                            {
                                resetInput();
                            }
                            else
                            {
                                inputStep = enteredNumber > 9 ? 2 : 1;
                                inputValue = enteredNumber;
                            }
                        }
                    }
                    else if (isPressed(2))
                    {
                        if (nameCursor == 0)
                        {
                            nameCursor = 1;
                        }
                        else if (prevState != 23)
                        {
                            subState = 3;
                        }
                    }
                    else if (isPressed(328200))
                    {
                        if (prevState == 23)
                        {
                            saveRecords(true);
                            changeState(23);
                        }
                        else
                        {
                            subState = 3;
                        }
                    }
                }
                else if (subState == 1)
                {
                    drawCenteredText(activeGraphics, nameBuffer.toString(), 90, 31, 4, 0, 1);
                    peopleSprite.drawPart(activeGraphics, 3, 0, 128, nameCursor == 1 ? 104 : 86, 0, 0, 0);
                    byte caretWidth = 0;
                    if (enteredNumber > 0)
                    {
                        drawCenteredText(activeGraphics, String.valueOf(enteredNumber), 90, 55, 4, 0, 1);
                        measureText(String.valueOf(enteredNumber), 0, 176, false, 1, Question.textSize);
                        caretWidth = Question.textSize[1];
                    }
                    if (frameTick % 10 < 6)
                    {
                        activeGraphics.setColor(16777215);
                        activeGraphics.fillRect(90 + caretWidth, 55, 4, 10);
                    }
                    // readNumberInput(true) returns the value being typed on every frame, so the
                    // number on screen follows each digit as it is typed.
                    enteredNumber = readNumberInput(true);
                    if (isPressed(327690))
                    {
                        // Confirming keeps the typed number; 0 shows the message, otherwise marker
                        // choice starts at the top marker. Mask 1 goes back to name typing and
                        // also keeps the number.
                        enteredNumber = inputValue;
                        if (enteredNumber <= 0)
                        {
                            subState = 4;
                            break;
                        }
                        subState = 2;
                        nameCursor = 0;
                        resetInput();
                    }
                    else if (isPressed(1))
                    {
                        enteredNumber = inputValue;
                        subState = 0;
                        resetInput();
                    }
                }
                if (prevState == 23)
                {
                    drawButtons(activeGraphics, commonStrings[53], commonStrings[24]);
                }
                else
                {
                    drawButtons(activeGraphics, commonStrings[53], null);
                }
                // From options, the back key reloads the saved record, dropping the edits, and
                // returns there.
                if (prevState == 23 && isPressed(131072))
                {
                    saveRecords(false);
                    changeState(23);
                }
                break;
            }
            case 15:
            {
                // 检测解锁组合
                if (isPressed(testModeKeys[keyStep]))
                {
                    // Post-increment: the toggle fires on the sixth matching key, when keyStep
                    // was 5. Any other key restarts the sequence.
                    if (keyStep++ >= 5)
                    {
                        if (testMode == 0)
                        {
                            testMode = 1;
                        }
                        else
                        {
                            testMode = 0;
                        }
                        keyStep = 0;
                    }
                }
                else if (anyKeyPressed())
                {
                    keyStep = 0;
                }

                // Hard mode puts item 55 at position 4, so items from 5 onwards take the icon
                // groups of one position earlier.
                menuItems = hardMode ? menuItemsHard : menuItemsEasy;

                activeGraphics.drawImage(images[0], 0, 0, 0);

                for (int i = 0; i < menuItems.length; i++)
                {
                    // Each item's icon plays group 10 + 2i, or 10 + 2i + 1 while selected. In hard
                    // mode, item 4 uses groups 26 and 27 and each later item i uses the groups of
                    // i - 1.
                    if (hardMode)
                    {
                        if (i < 4)
                        {
                            resetAnimation(iconState[i], cursor == i ? 10 + i * 2 + 1 : 10 + i * 2);
                        }
                        else if (i == 4)
                        {
                            resetAnimation(iconState[i], cursor == i ? 27 : 26);
                        }
                        else
                        {
                            resetAnimation(iconState[i], cursor == i ? 10 + (i - 1) * 2 + 1 : 10 + (i - 1) * 2);
                        }
                    }
                    else
                    {
                        resetAnimation(iconState[i], cursor == i ? 10 + i * 2 + 1 : 10 + i * 2);
                    }
                    stepAnimation(menuSprite, iconState[i]);
                }

                // Arrows bob by one pixel above and below the list to show which way it can
                // scroll.
                if (cursor == 0)
                {
                    menuSprite.drawPart(activeGraphics, 29, 0, 88, 52 - frameTick % 2, 0, 0, 0);
                }
                else if (cursor == 1)
                {
                    menuSprite.drawPart(activeGraphics, 28, 0, 88, 52 - frameTick % 2, 0, 0, 0);
                    menuSprite.drawPart(activeGraphics, 29, 0, 88, 103 - frameTick % 2, 0, 0, 0);
                }
                else if (cursor < menuItems.length - 1)
                {
                    menuSprite.drawPart(activeGraphics, 28, 0, 88, 103 - frameTick % 2, 0, 0, 0);
                    menuSprite.drawPart(activeGraphics, 29, 0, 88, 190 - frameTick % 2, 0, 0, 0);
                }
                else
                {
                    menuSprite.drawPart(activeGraphics, 28, 0, 88, 103 + frameTick % 2, 0, 0, 0);
                }

                // 绘制前两个主要选项
                menuSprite.drawPart(activeGraphics, iconState[0][0], iconState[0][1], 18, iconRowY[0], 0, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[menuItems[0]], 88, labelRowY[0], 1, 0, 0);
                menuSprite.drawPart(activeGraphics, iconState[1][0], iconState[1][1], 18, iconRowY[1], 0, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[menuItems[1]], 88, labelRowY[1], 1, 0, 0);

                // 滚动显示其他选项
                for (int i = 0; i < 3; i++)
                {
                    // Rows 2 to 4 show items 2 to 4 until the cursor reaches 5; after that they
                    // show items cursor - 2 to cursor, keeping the selection on the bottom row.
                    // For example, cursor 7 in the nine-item hard list shows items 5, 6 and 7.
                    if (cursor < 5)
                    {
                        menuSprite.drawPart(activeGraphics, iconState[2 + i][0], iconState[2 + i][1], 18, iconRowY[2 + i], 0, 0, 0);
                        // Item 55 is drawn with palette 1, plus a blinking marker until the
                        // tutorial has been opened.
                        if (hardMode && menuItems[2 + i] == 55)
                        {
                            drawCenteredText(activeGraphics, commonStrings[menuItems[2 + i]], 88, labelRowY[2 + i], 1, 1, 0);
                            if (!tutorialDone && frameTick % 10 < 6 && hardMode)
                            {
                                menuSprite.drawPart(activeGraphics, 30, 0, 149, labelRowY[2 + i] + 2, 0, 0, 0);
                            }
                        }
                        else
                        {
                            drawCenteredText(activeGraphics, commonStrings[menuItems[2 + i]], 88, labelRowY[2 + i], 1, 0, 0);
                        }
                    }
                    else
                    {
                        menuSprite.drawPart(activeGraphics, iconState[cursor - 2 + i][0], iconState[cursor - 2 + i][1], 18, iconRowY[2 + i], 0, 0, 0);
                        if (hardMode && menuItems[cursor - 2 + i] == 55)
                        {
                            drawCenteredText(activeGraphics, commonStrings[menuItems[cursor - 2 + i]], 88, labelRowY[2 + i], 1, 1, 0);
                            if (!tutorialDone && frameTick % 10 < 6 && hardMode)
                            {
                                menuSprite.drawPart(activeGraphics, 30, 0, 149, labelRowY[2 + i] + 2, 0, 0, 0);
                            }
                        }
                        else
                        {
                            drawCenteredText(activeGraphics, commonStrings[menuItems[cursor - 2 + i]], 88, labelRowY[2 + i], 1, 0, 0);
                        }
                    }
                }

                drawButtons(activeGraphics, commonStrings[54], null);

                // The corner badge shows today's average percentage in tiers of ten, tier 0 when
                // no daily test has been taken.
                int avgScoreForMenu = 0;
                if (dayIndex >= 0)
                {
                    for (int s = 0; s < 5; s++)
                    {
                        avgScoreForMenu += scores[s][dayIndex] + 1;
                    }
                }
                avgScoreForMenu /= 5;
                int avgTier = avgScoreForMenu / 10;
                if (avgTier > 9)
                {
                    avgTier = 9;
                }
                profileSprite.drawPart(activeGraphics, 21 + avgTier, 0, 126, 1, 0, 0, 0);
                handleMenuKeys();
                break;
            }
            // Level picker. The highest open level is the subject's score for today / 20; for
            // example, 45 opens cursor 0 to 2. Closed levels show ??? and the cursor cannot move
            // past the last open one. Before the first daily test, column 0 is used.
            case 16:
            {
                int maxLevel;
                if (dayIndex < 0)
                {
                    maxLevel = scores[subject][0] / 20;
                }
                else
                {
                    maxLevel = scores[subject][dayIndex] / 20;
                }
                activeGraphics.drawImage(images[0], 0, 0, 0);
                practiceSprite.drawPart(activeGraphics, 10, 0, 0, 0, 0, 0, 0);
                for (int i = 0; i < levelItems.length; i++)
                {
                    practiceSprite.drawPart(activeGraphics, 5 + i, 0, 0, levelOffsets[i], 0, 0, 0);
                    String levelLabel = maxLevel < i ? "???" : commonStrings[levelItems[i]];
                    drawCenteredText(activeGraphics, levelLabel, levelX[i] & 0xFF, levelY[i] & 0xFF, 1, 0, 0);
                }
                practiceSprite.drawPart(activeGraphics, cursor, 0, 0, levelOffsets[cursor], 0, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[levelItems[cursor]], levelX[cursor] & 0xFF, levelY[cursor] & 0xFF, 1, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[43], 88, 11, 1, 0, 0);
                drawButtons(activeGraphics, commonStrings[54], commonStrings[24]);
                if (isPressed(4098))
                {
                    playTrack(22);
                    if (cursor < maxLevel)
                    {
                        cursor++;
                    }
                }
                else if (isPressed(65))
                {
                    playTrack(22);
                    if (cursor > 0)
                    {
                        cursor--;
                    }
                }
                else if (isPressed(328192))
                {
                    // levelIndex counts from 1, so cursor 0 is level 1.
                    levelIndex = cursor + 1;
                    changeState(3);
                }
                else if (isPressed(131072))
                {
                    changeState(10);
                }
                break;
            }
            // Intro memo: common string 49 with the player's name in place of its *** marker,
            // followed by string 68, scrolled inside a box. Confirming starts the first daily
            // test.
            case 17:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.drawImage(images[1], 5, 12, 0);
                int nameIdx = commonStrings[49].indexOf("***");
                String memoText = new StringBuffer().append(commonStrings[49].substring(0, nameIdx)).append(" ").append(nameBuffer.toString()).append(commonStrings[49].substring(nameIdx + 3)).toString();
                drawWrappedText(activeGraphics, new StringBuffer().append(memoText).append(" ").append(commonStrings[68]).toString(), 0, 15, 26, 4, 10, 145, false, 0, 14, 1, 66, 1);
                profileSprite.drawPart(activeGraphics, 1, 0, 88, 142, 0, 0, 0);
                if (frameTick % 10 < 5)
                {
                    drawCenteredText(activeGraphics, commonStrings[45], 4, 160, 4, 0, 1);
                }
                activeGraphics.drawImage(images[2], 0, 191, 0);
                drawButtons(activeGraphics, commonStrings[53], commonStrings[51]);
                if (isPressed(328192))
                {
                    subject = 5;
                    changeState(3);
                }
                else if (isPressed(131072))
                {
                    changeState(15);
                }
                break;
            }
            // Test-mode score editor for today's column. Up and down choose a subject row, and
            // holding the 260 or 1032 mask lowers or raises that score by one per frame, kept
            // within 0 to 99.
            case 18:
            {
                drawRect(activeGraphics, 0, 0, 176, 208, 0);
                drawButtons(activeGraphics, commonStrings[53], null);
                activeGraphics.setColor(8947848);
                activeGraphics.fillRect(0, 49 + inputStep * 50, 176, 12);
                drawCenteredText(activeGraphics, "Society : ", 50, 50, 4, 0, 0);
                drawCenteredText(activeGraphics, "Logic : ", 50, 100, 4, 0, 0);
                drawCenteredText(activeGraphics, "Nature : ", 50, 150, 4, 0, 0);
                drawCenteredText(activeGraphics, "ArtsHistory : ", 50, 200, 4, 0, 0);
                drawCenteredText(activeGraphics, "Science : ", 50, 250, 4, 0, 0);
                for (int s = 0; s < 5; s++)
                {
                    drawCenteredText(activeGraphics, new StringBuffer().append("").append(scores[s][dayIndex]).toString(), 160, 50 + s * 50, 4, 0, 0);
                }
                if (isPressed(65))
                {
                    inputStep--;
                    if (inputStep < 0)
                    {
                        inputStep = 4;
                    }
                }
                else if (isPressed(4098))
                {
                    inputStep++;
                    if (inputStep == 5)
                    {
                        inputStep = 0;
                    }
                }
                else if (isHeld(260))
                {
                    scores[inputStep][dayIndex]--;
                    if (scores[inputStep][dayIndex] < 0)
                    {
                        scores[inputStep][dayIndex] = 0;
                    }
                }
                else if (isHeld(1032))
                {
                    scores[inputStep][dayIndex]++;
                    if (scores[inputStep][dayIndex] > 99)
                    {
                        scores[inputStep][dayIndex] = 99;
                    }
                }
                else if (isPressed(65536))
                {
                    returnToMenu = true;
                    changeState(15);
                }
                break;
            }
            // Practice results. It counts the right (1) and wrong (2) entries of answerLog below
            // currentIndex and shows the share right, then rolls the points up before showing a
            // rank.
            case 19:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.drawImage(images[1], 0, 0, 0);
                activeGraphics.drawImage(images[2], 0, 191, 0);
                int correctCount = 0;
                int wrongCount = 0;
                for (int i = 0; i < currentIndex; i++)
                {
                    if (answerLog[i] == 1)
                    {
                        correctCount++;
                    }
                    else if (answerLog[i] == 2)
                    {
                        wrongCount++;
                    }
                }
                // Keeps the percentage below from dividing by zero when the round ended before the
                // first answer.
                if (currentIndex == 0)
                {
                    currentIndex = 1;
                }
                drawCenteredText(activeGraphics, commonStrings[117], 82, 17, 1, 0, 0);
                drawCenteredText(activeGraphics, new StringBuffer().append("").append(correctCount).toString(), 125, 22, 4, 0, 1);
                drawCenteredText(activeGraphics, commonStrings[118], 82, 39, 1, 0, 0);
                drawCenteredText(activeGraphics, new StringBuffer().append("").append(wrongCount).toString(), 125, 44, 4, 0, 1);
                drawCenteredText(activeGraphics, commonStrings[119], 82, 62, 1, 0, 0);
                drawCenteredText(activeGraphics, new StringBuffer().append("").append(correctCount * 100 / currentIndex).append("%").toString(), 125, 67, 4, 0, 1);
                drawCenteredText(activeGraphics, commonStrings[120], 22, 89, 4, 0, 0);
                short finalScore = points[subject];
                // The rolling value grows by 1 up to 10, by 10 up to 100, by 100 up to 1000 and by
                // 1000 up to 10000, plus the one paint adds each frame. For example, it passes 360
                // on about the 17th frame.
                if (frameTick < 10)
                {
                    frameTick++;
                }
                else if (frameTick < 100)
                {
                    frameTick += 10;
                }
                else if (frameTick < 1000)
                {
                    frameTick += 100;
                }
                else if (frameTick < 10000)
                {
                    frameTick += 1000;
                }
                timeSprite.currentPalette = 2;
                // Once the roll passes the score, subState 1 shows the exact score and the rank.
                // The comment waits for frameTick above 10030, which comes about 30 frames after
                // the roll has reached 10000 and only paint's increment is left.
                if (frameTick > finalScore)
                {
                    subState = 1;
                    int x = 36 + (56 - textWidth(finalScore)) / 2;
                    drawNumber(activeGraphics, finalScore, x, 112, timeSprite, false);
                }
                else
                {
                    int x = 36 + (56 - textWidth(frameTick)) / 2;
                    drawNumber(activeGraphics, frameTick, x, 112, timeSprite, false);
                }
                timeSprite.currentPalette = 0;
                if (subState == 1)
                {
                    // Rank 0 to 4 from the number of right answers: more than 10, 8, 5 or 3 gives
                    // 4, 3, 2 or 1. The rank picks stamp frame 10 + rank and comment 121 + rank.
                    int rank = 0;
                    if (correctCount > 10)
                    {
                        rank = 4;
                    }
                    else if (correctCount > 8)
                    {
                        rank = 3;
                    }
                    else if (correctCount > 5)
                    {
                        rank = 2;
                    }
                    else if (correctCount > 3)
                    {
                        rank = 1;
                    }
                    else if (correctCount >= 0)
                    {
                        rank = 0;
                    }
                    timeSprite.drawPart(activeGraphics, 10 + rank, 0, 120, 109, 0, 0, 0);
                    profileSprite.drawPart(activeGraphics, 1, 0, 88, 142, 0, 0, 0);
                    if (frameTick > 10030)
                    {
                        drawWrappedText(activeGraphics, commonStrings[121 + rank], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                    if (isPressed(328192))
                    {
                        stopTrack(musicTrack);
                        changeState(10);
                    }
                }
                drawButtons(activeGraphics, commonStrings[53], null);
                break;
            }
            // Test-mode question list for one subject, eight per page. Each line shows '<id> :
            // <text>', where the text is the record's first two bytes used as a common string
            // index, if that index is in range.
            case 20:
            {
                drawRect(activeGraphics, 0, 0, 176, 208, 16777215);
                drawTextBox(activeGraphics, commonStrings[29 + subject], 0, 88, 6, 1, 1, 176, false, 0, 1, 0);
                int itemsPerPage = 8;
                int lineY = 23;
                int itemsToShow = 8;
                for (int i = 0; i < itemsPerPage; i++)
                {
                    // Eight entries per page. itemsToShow shrinks on the final partial page so the
                    // cursor cannot move past its end; a cursor already past it, after a page
                    // change, is pulled back onto its last entry.
                    int questionIdx = i + pageIndex * itemsPerPage;
                    if (questionIdx >= levelSizes[subject])
                    {
                        itemsToShow = i;
                        if (cursor >= i)
                        {
                            cursor = i - 1;
                        }
                        break;
                    }
                    int textIdx;
                    String qText;
                    if ((textIdx = readRecordValue(levelData[subject], questionIdx)) < 0 || textIdx >= commonStrings.length)
                    {
                        qText = new StringBuffer().append(getQuestionId(questionIdx, subject)).append(" : ").toString();
                    }
                    else
                    {
                        qText = new StringBuffer().append(getQuestionId(questionIdx, subject)).append(" : ").append(commonStrings[textIdx]).toString();
                    }
                    if (i == cursor)
                    {
                        activeGraphics.setColor(65280);
                        activeGraphics.fillRect(0, lineY + 1, 176, 14);
                    }
                    drawTextBox(activeGraphics, qText, 0, 0, lineY, 4, 1, 176, false, 0, 1, 1);
                    lineY += 13;
                }
                // Page count is levelSizes / 8 + 1; for example, 20 questions give 3 pages, the
                // last with 4 entries.
                String pageInfo = new StringBuffer().append(pageIndex + 1).append("/").append(levelSizes[subject] / itemsPerPage + 1).toString();
                drawTextBox(activeGraphics, pageInfo, 0, 88, 179, 1, 1, 176, false, 0, 1, 1);
                drawButtons(activeGraphics, commonStrings[4], commonStrings[24]);
                // Post-increment: the fourth matching key toggles testMode between 1 and 2.
                if (isPressed(groupStepKeys[keyStep]))
                {
                    if (keyStep++ >= 3)
                    {
                        if (testMode == 1)
                        {
                            testMode = 2;
                        }
                        else
                        {
                            testMode = 1;
                        }
                        keyStep = 0;
                    }
                }
                else if (anyKeyPressed())
                {
                    keyStep = 0;
                }
                if (isPressed(4098))
                {
                    if (cursor < itemsToShow - 1)
                    {
                        cursor++;
                    }
                }
                else if (isPressed(65))
                {
                    if (cursor > 0)
                    {
                        cursor--;
                    }
                }
                else if (isPressed(260))
                {
                    if (pageIndex > 0)
                    {
                        pageIndex--;
                    }
                }
                else if (isPressed(1032))
                {
                    if (pageIndex < levelSizes[subject] / itemsPerPage)
                    {
                        pageIndex++;
                    }
                }
                else if (isPressed(262656))
                {
                    pickedIndex = cursor + pageIndex * itemsPerPage;
                    Question.pickedGroup = 0;
                    changeState(3);
                }
                else if (isPressed(131072))
                {
                    changeState(10);
                }
                break;
            }
            // Progress chart. subState 0 to 4 shows one subject's line on its colour, 5 all five
            // with a legend, 6 the daily average, and 7 (set on entry) the average with a comment.
            // The 260 and 1032 masks cycle through 0 to 6.
            case 21:
            {
                if (subState >= 5)
                {
                    drawRect(activeGraphics, 0, 0, 176, 208, 16777215);
                }
                else
                {
                    drawRect(activeGraphics, 0, 0, 176, 208, badgeColors[subState]);
                }
                activeGraphics.drawImage(images[0], 0, 0, 0);
                if (subState >= 5)
                {
                    if (subState >= 6)
                    {
                        drawCenteredText(activeGraphics, commonStrings[37], 88, 18, 1, 0, 1);
                        measureText(commonStrings[37], 0, 176, false, 1, Question.textSize);
                        drawSubjectIcon(activeGraphics, 6);
                    }
                    else
                    {
                        drawCenteredText(activeGraphics, commonStrings[36], 88, 18, 1, 0, 1);
                        measureText(commonStrings[36], 0, 176, false, 1, Question.textSize);
                        for (int s = 0; s < 5; s++)
                        {
                            drawSubjectIcon(activeGraphics, s);
                        }
                    }
                }
                else
                {
                    drawCenteredText(activeGraphics, commonStrings[29 + subState], 88, 18, 1, 0, 1);
                    measureText(commonStrings[29 + subState], 0, 176, false, 1, Question.textSize);
                    drawSubjectIcon(activeGraphics, subState);
                }
                // The arrows sit on each side of the measured title width, which is stored in
                // textSize[1] as a byte and read unsigned.
                profileSprite.drawPart(activeGraphics, 3, 0, (176 - (Question.textSize[1] & 0xFF)) / 2 - frameTick % 2 - 3, 16, 0, 0, 0);
                profileSprite.drawPart(activeGraphics, 4, 0, (176 + (Question.textSize[1] & 0xFF)) / 2 + frameTick % 2 + 5, 16, 0, 0, 0);
                if (subState == 7)
                {
                    if (prevState == 15)
                    {
                        profileSprite.drawPart(activeGraphics, 1, 0, 88, 142, 0, 0, 0);
                        drawWrappedText(activeGraphics, commonStrings[143], 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                    else
                    {
                        String tipText;
                        // On the first day there is no earlier day to compare with.
                        if (dayIndex == 0)
                        {
                            resetAnimation(choiceState, 1);
                            tipText = commonStrings[146];
                        }
                        else
                        {
                            // Compares today's five-score sum with the previous day's. Equal sums
                            // give the neutral comment, and a drop or gain picks a mild or strong
                            // comment, strong when the difference exceeds 9. For example, sums of
                            // 250 and 262 are a gain of 12 and give string 145.
                            int previousSum = 0;
                            int currentSum = 0;
                            for (int s = 0; s < 5; s++)
                            {
                                previousSum += scores[s][dayIndex - 1];
                                currentSum += scores[s][dayIndex];
                            }
                            if (currentSum == previousSum)
                            {
                                resetAnimation(choiceState, 1);
                                tipText = commonStrings[146];
                            }
                            else if (currentSum < previousSum)
                            {
                                resetAnimation(choiceState, 0);
                                if (previousSum - currentSum > 9)
                                {
                                    tipText = commonStrings[148];
                                }
                                else
                                {
                                    tipText = commonStrings[147];
                                }
                            }
                            else
                            {
                                resetAnimation(choiceState, 2);
                                if (currentSum - previousSum > 9)
                                {
                                    tipText = commonStrings[145];
                                }
                                else
                                {
                                    tipText = commonStrings[144];
                                }
                            }
                        }
                        profileSprite.drawPart(activeGraphics, choiceState[0], choiceState[1], 88, 142, 0, 0, 0);
                        drawWrappedText(activeGraphics, tipText, 0, 6, 145, 4, 20, 89, false, 0, 14, 1, 46, 1);
                    }
                }
                else if (subState == 5)
                {
                    activeGraphics.drawImage(images[1], 0, 137, 0);
                    drawCenteredText(activeGraphics, commonStrings[29], 40, 143, 4, 0, 1);
                    activeGraphics.setColor(optionColors[0]);
                    activeGraphics.fillRect(34, 146, 4, 4);
                    drawCenteredText(activeGraphics, commonStrings[30], 116, 143, 4, 0, 1);
                    activeGraphics.setColor(optionColors[1]);
                    activeGraphics.fillRect(110, 146, 4, 4);
                    drawCenteredText(activeGraphics, commonStrings[31], 40, 158, 4, 0, 1);
                    activeGraphics.setColor(optionColors[2]);
                    activeGraphics.fillRect(34, 161, 4, 4);
                    drawCenteredText(activeGraphics, commonStrings[32], 116, 158, 4, 0, 1);
                    activeGraphics.setColor(optionColors[3]);
                    activeGraphics.fillRect(110, 161, 4, 4);
                    drawCenteredText(activeGraphics, commonStrings[33], 40, 173, 4, 0, 1);
                    activeGraphics.setColor(optionColors[4]);
                    activeGraphics.fillRect(34, 176, 4, 4);
                }
                else
                {
                    activeGraphics.drawImage(images[1], 0, 137, 0);
                }
                if (prevState == 15 && subState != 7)
                {
                    drawButtons(activeGraphics, null, commonStrings[24]);
                }
                else
                {
                    drawButtons(activeGraphics, commonStrings[53], null);
                }
                // The comment page only lets the 65536 key move on to the average chart.
                if (subState == 7)
                {
                    if (isPressed(65536))
                    {
                        subState = 6;
                    }
                    break;
                }
                // Opened from the main menu, the back key returns there; after a daily test, the
                // 65536 key does.
                if (prevState == 15)
                {
                    if (isPressed(131072))
                    {
                        closePlayer();
                        changeState(15);
                    }
                }
                else if (isPressed(65536))
                {
                    changeState(15);
                }
                if (isPressed(260))
                {
                    playTrack(25);
                    subState--;
                    if (subState < 0)
                    {
                        subState = 6;
                    }
                }
                else if (isPressed(1032))
                {
                    playTrack(25);
                    subState++;
                    if (subState == 7)
                    {
                        subState = 0;
                    }
                }
                break;
            }
            // Best practice points of subject subState for each of the five levels; the 260 and
            // 1032 masks cycle through the subjects.
            case 22:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.drawImage(images[1], 0, 0, 0);
                drawCenteredText(activeGraphics, commonStrings[38 + subState], 88, 31, 1, 0, 0);
                measureText(commonStrings[38 + subState], 0, 176, false, 0, Question.textSize);
                profileSprite.drawPart(activeGraphics, 3, 0, (176 - (Question.textSize[1] & 0xFF)) / 2 - frameTick % 2, 30, 0, 0, 0);
                profileSprite.drawPart(activeGraphics, 4, 0, (176 + (Question.textSize[1] & 0xFF)) / 2 + frameTick % 2, 30, 0, 0, 0);
                for (int i = 0; i < 5; i++)
                {
                    drawCenteredText(activeGraphics, commonStrings[63 + i], 57, scoreRowY[i] & 0xFF, 1, 0, 1);
                    drawCenteredText(activeGraphics, new StringBuffer().append("").append(bestScores[subState][i]).toString(), 129, scoreRowY[i] & 0xFF, 1, 0, 1);
                }
                drawButtons(activeGraphics, null, commonStrings[24]);
                if (isPressed(260))
                {
                    subState--;
                    if (subState < 0)
                    {
                        subState = 4;
                    }
                }
                else if (isPressed(1032))
                {
                    subState++;
                    if (subState == 5)
                    {
                        subState = 0;
                    }
                }
                else if (isPressed(131072))
                {
                    returnToMenu = true;
                    changeState(15);
                }
                break;
            }
            // Options screen: the two sound toggles with their on/off state, profile editing (34)
            // and progress reset (35), navigated by handleMenuKeys.
            case 23:
            {
                activeGraphics.drawImage(images[0], 0, 0, 0);
                activeGraphics.drawImage(images[1], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
                menuSprite.drawPart(activeGraphics, 32, 0, 0, 0, 0, 0, 0);
                menuItems = soundMenuItems;
                drawButtons(activeGraphics, commonStrings[54], commonStrings[24]);
                drawCenteredText(activeGraphics, commonStrings[19], 88, 28, 1, 0, 0);
                for (int i = 0; i < soundMenuItems.length; i++)
                {
                    String itemText = commonStrings[soundMenuItems[i]];
                    if (soundMenuItems[i] == 8)
                    {
                        itemText = new StringBuffer().append(itemText).append(sfxMuted ? commonStrings[11] : commonStrings[10]).toString();
                    }
                    else if (soundMenuItems[i] == 9)
                    {
                        itemText = new StringBuffer().append(itemText).append(musicMuted ? commonStrings[11] : commonStrings[10]).toString();
                    }
                    if (i == cursor)
                    {
                        menuSprite.drawPart(activeGraphics, 34, 0, 26, 46 + i * 28, 0, 0, 0);
                    }
                    else
                    {
                        menuSprite.drawPart(activeGraphics, 33, 0, 28, 48 + i * 28, 0, 0, 0);
                    }
                    drawCenteredText(activeGraphics, itemText, 88, 52 + i * 28, 1, 0, 0);
                }
                handleMenuKeys();
                if (isPressed(131072))
                {
                    returnToMenu = true;
                    changeState(15);
                }
                break;
            }
            // Turns this frame's press into the codes AppConfig.handleKey expects (0 for none) and
            // lets AppConfig draw; returns to the main menu when handleKey reports it is finished.
            case 24:
            {
                int key = 0;
                if (isPressed(65))
                {
                    key = 21;
                }
                else if (isPressed(4098))
                {
                    key = 32;
                }
                else if (isPressed(260))
                {
                    key = 23;
                }
                else if (isPressed(1032))
                {
                    key = 24;
                }
                else if (isPressed(328192))
                {
                    key = 25;
                }
                else if (isPressed(131072))
                {
                    key = 26;
                }

                boolean finished = AppConfig.handleKey(key);
                AppConfig.paint(activeGraphics.graphics);

                if (finished)
                {
                    changeState(15);
                }
                break;
            }
            default:
                break;
        }
        frameTick++;
    }

    /**
     * Draws the question screen: background, then the current question (left out under the pause
     * menu), then the timer.
     */
    private static void drawBadgeFrame(Painter painter)
    {
        painter.drawImage(images[0], 0, 0, 0);
        if (screenState != 8)
        {
            // In test mode, holding the key with mask 32768 (key code 35) paints the question with
            // the arguments true and 2.
            if (testMode != 0 && isHeld(32768))
            {
                sessions[currentIndex].paint(painter, true, 2);
            }
            else
            {
                sessions[currentIndex].paint(painter, false, 0);
            }
        }
        drawHud(painter);
    }

    /**
     * Prepares the first question of a round and its clock. The daily test gets 20 seconds per
     * question and copies today's scores into savedScores to be adjusted; practice gets 60 seconds
     * for the whole round. Points of all subjects are cleared.
     */
    private static void startRound()
    {
        currentIndex = 0;
        sessions[currentIndex].reset();
        phaseStartMs = System.currentTimeMillis();
        elapsedMs = 0L;
        if (subject == 5)
        {
            timeLeft = 20;
            for (int i = 0; i < 5; i++)
            {
                savedScores[i] = scores[i][dayIndex];
            }
        }
        else
        {
            timeLeft = 60;
        }
        lastTimeLeft = timeLeft;
        for (int i = 0; i < 5; i++)
        {
            points[i] = 0;
        }
    }

    /**
     * Marks every sprite slot unused and drops the background image, so the next screen loads its
     * own.
     */
    private static void clearImages()
    {
        for (int i = 0; i < usedSlots.length; i++)
        {
            usedSlots[i] = -1;
        }
        images[0] = null;
    }

    /**
     * Updates the current question every frame, then derives timeLeft from elapsedMs; for example,
     * 7500 ms into a practice round gives 60 - 7 = 53. Test mode skips the countdown, so timeLeft
     * stays where it is.
     */
    private static void updateTimer()
    {
        sessions[currentIndex].update();
        if (testMode != 0)
        {
            return;
        }
        if (subject == 5)
        {
            timeLeft = 20 - (int)(elapsedMs / 1000L);
        }
        else
        {
            timeLeft = 60 - (int)(elapsedMs / 1000L);
        }
        if (timeLeft < 0)
        {
            timeLeft = 0;
        }
    }

    /**
     * Frame loop on its own thread. It repaints and waits for the paint to finish, holds each
     * frame to at least 71 ms, and sleeps 20 ms before the next frame. When runLoopStop is set, it
     * destroys the MIDlet.
     */
    public final void run()
    {
        runLoopStop = false;
        while (!runLoopStop)
        {
            // While paused, the loop keeps turning without drawing or timing.
            if (paused)
            {
                continue;
            }
            lastFrameMs = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            // elapsedMs receives the span from this frame's start to the end of the wait, only
            // during a timed question; the 20 ms sleep that follows falls outside that span.
            long now = System.currentTimeMillis();
            // The now >= lastFrameMs check stops the wait from spinning if the clock goes
            // backwards.
            while (now >= lastFrameMs && now - lastFrameMs < 71L)
            {
                Thread.yield();
                now = System.currentTimeMillis();
            }
            if (screenState == 7 && timerRunning)
            {
                elapsedMs += System.currentTimeMillis() - lastFrameMs;
            }
            // A URL left by AppConfig ends the loop and is passed to platformRequest.
            if (AppConfig.pendingUrl != null)
            {
                runLoopStop = true;
                try
                {
                    GloftCOSE.instance.platformRequest(AppConfig.pendingUrl);
                }
                catch (Exception ex)
                {
                }
            }
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        GloftCOSE.instance.destroyApp(true);
    }

    /**
     * Called when the canvas is hidden. Outside the question and answer screens it stops both
     * tracks and releases the player, and it flags menu music (track 0) to restart. During a
     * question it switches to the pause menu, which stops the tracks itself, and remembers where
     * to resume.
     */
    public final void hideNotify()
    {
        if (GloftCOSE.gameScreen != null)
        {
            if (screenState != 7 && screenState != 11)
            {
                stopTrack(musicTrack);
                stopTrack(sfxTrack);
                if (musicTrack == 0)
                {
                    startMusic = true;
                }
                closePlayer();
            }
            else
            {
                pendingState = screenState;
                changeState(8);
            }
            paused = true;
        }
    }

    /**
     * Called when the canvas is shown again. Returning during loading makes the round start
     * paused. Menu music is restarted when resumeMusic is set, except on the pause, AppConfig and
     * loading screens and right after leaving the pause menu.
     */
    public final void showNotify()
    {
        if (screenState == 3)
        {
            pendingIntro = true;
        }
        cursor = 0;
        paused = false;
        if (screenState != 8 && screenState != 24 && screenState != 3 && prevState != 8 && startMusic)
        {
            if (resumeMusic)
            {
                resumeMusic = false;
                playTrack(musicTrack);
            }
            return;
        }
    }

    /**
     * Forgets all held and pressed keys, including key-downs not yet sampled.
     */
    static void clearKeyState()
    {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keyCandidate = 0;
        keyHoldFrames = 0;
        keyMaskNow = 0;
    }

    /**
     * keysPressed holds the keys that are down now but were not down last frame. keysReleased is
     * set when the same key set goes down again within 4 frames of being noted: press A, and
     * keyCandidate becomes A with keyHoldFrames 0; press A again two frames later, and
     * keysReleased becomes A and the candidate clears. keysReleased clears on the next frame with
     * no new press.
     */
    private static void updateKeys()
    {
        int currentMask = keyMaskNow;
        keysPressed = ~keysHeld & currentMask;
        keysHeld = currentMask;
        keyHoldFrames++;
        if (keysPressed != 0)
        {
            if (keyCandidate == 0 || keyHoldFrames >= 4 || keyCandidate != keysPressed)
            {
                keyHoldFrames = 0;
                keysReleased = 0;
                keyCandidate = keysPressed;
            }
            else
            {
                keyCandidate = 0;
                keysReleased = keysPressed;
            }
        }
        else if (keysReleased != 0)
        {
            keysReleased = 0;
        }
    }

    static boolean isHeld(int key)
    {
        if ((keysHeld & key) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed()
    {
        if (keysPressed != 0)
        {
            return true;
        }
        return false;
    }

    static boolean isPressed(int key)
    {
        if ((keysPressed & key) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Runs on the event thread and only records the key in keyMaskNow. paint samples that once per
     * frame, so a press and release that both happen between two frames are not seen.
     */
    protected final void keyPressed(int key)
    {
        int code = keyToMask(key);
        keyMaskNow |= code;
    }

    protected final void keyReleased(int key)
    {
        keyMaskNow &= ~keyToMask(key);
    }

    /**
     * Gives each key code one bit. Digits 48 to 57 ('0' to '9') map to 16 up to 8192, doubling per
     * digit; '*' maps to 16384 and '#' to 32768. Codes -1 to -7 share bits with 1, 6, 2, 5, 20, 21
     * and 22 in that order. Any other key gives 0 and is never seen as pressed.
     */
    private static int keyToMask(int key)
    {
        switch (key)
        {
            case -7:
            case 22:
                return 131072;
            case -6:
            case 21:
                return 65536;
            case -5:
            case 20:
                return 262144;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case 35:
                return 32768;
            case 42:
                return 16384;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 64;
            case 51:
                return 128;
            case 52:
                return 256;
            case 53:
                return 512;
            case 54:
                return 1024;
            case 55:
                return 2048;
            case 56:
                return 4096;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * The question id is the first two bytes of its six-byte entry.
     */
    static int getQuestionId(int index, int subjectIndex)
    {
        return readU16(questionData[subjectIndex], index * 6);
    }

    /**
     * In the daily test the subject is currentIndex % 5, the same order loadAllQuestions uses to
     * fill sessions. It returns byte 3 of the entry with that id, or 100 when no entry matches.
     */
    static int findAnswerValue(int questionId)
    {
        int subjectIndex;
        if (subject == 5)
        {
            subjectIndex = currentIndex % 5;
        }
        else
        {
            subjectIndex = subject;
        }
        for (int i = 0; i < questionData[subjectIndex].length / 6; i++)
        {
            if (readU16(questionData[subjectIndex], i * 6) == questionId)
            {
                return questionData[subjectIndex][i * 6 + 3];
            }
        }
        return 100;
    }

    /**
     * Walks the subject's entries in order and takes the count-th one that is in range, belongs to
     * group and has not been picked yet; it marks that entry with 5 and returns its index, or -1
     * if there are fewer. Daily range means today's score lies within the entry's bounds after
     * subtracting 1 from each. In practice, level 2 needs a lower bound of at most 20 and an upper
     * bound of at least 39; relaxed mode checks only the upper bound.
     */
    private static int findFreeSlot(int count, int group, int subjectIndex, boolean relaxed)
    {
        for (int i = 0; i < levelSizes[subjectIndex]; i++)
        {
            int low = questionData[subjectIndex][i * 6 + 2] - 1;
            int high = questionData[subjectIndex][i * 6 + 3] - 1;
            boolean inRange;
            if (subject == 5)
            {
                inRange = low <= scores[subjectIndex][dayIndex] && high >= scores[subjectIndex][dayIndex];
            }
            else
            {
                if (relaxed)
                {
                    inRange = high >= levelIndex * 20 - 1;
                }
                else
                {
                    inRange = low <= (levelIndex - 1) * 20 && high >= levelIndex * 20 - 1;
                }
            }
            if (inRange && questionData[subjectIndex][i * 6 + 4] == group && questionData[subjectIndex][i * 6 + 5] == 0)
            {
                if (--count == 0)
                {
                    questionData[subjectIndex][i * 6 + 5] = 5;
                    return i;
                }
            }
        }
        return -1;
    }

    static int findSlot(int subjectIndex)
    {
        return findSlotAny(subjectIndex, false);
    }

    /**
     * Counts the unpicked in-range entries of group 0, of group 1, and of any other group, then
     * picks one at random from the first non-empty count through findFreeSlot. When practice finds
     * nothing with the strict range, it tries once more with the relaxed range; otherwise it
     * returns -1.
     */
    private static int findSlotAny(int subjectIndex, boolean relaxed)
    {
        int groupZero = 0;
        int groupOne = 0;
        int groupTwo = 0;
        for (int i = 0; i < levelSizes[subjectIndex]; i++)
        {
            int low = questionData[subjectIndex][i * 6 + 2] - 1;
            int high = questionData[subjectIndex][i * 6 + 3] - 1;
            boolean inRange;
            if (subject == 5)
            {
                inRange = low <= scores[subjectIndex][dayIndex] && high >= scores[subjectIndex][dayIndex];
            }
            else
            {
                if (relaxed)
                {
                    inRange = high >= levelIndex * 20 - 1;
                }
                else
                {
                    inRange = low <= (levelIndex - 1) * 20 && high >= levelIndex * 20 - 1;
                }
            }
            if (inRange)
            {
                if (questionData[subjectIndex][i * 6 + 4] == 0 && questionData[subjectIndex][i * 6 + 5] == 0)
                {
                    groupZero++;
                }
                else if (questionData[subjectIndex][i * 6 + 4] == 1 && questionData[subjectIndex][i * 6 + 5] == 0)
                {
                    groupOne++;
                }
                else
                {
                    if (questionData[subjectIndex][i * 6 + 5] == 0)
                    {
                        groupTwo++;
                    }
                }
            }
        }
        int slot = -1;
        int pick;
        if (groupZero > 0)
        {
            pick = Question.randomBetween(1, groupZero);
            slot = findFreeSlot(pick, 0, subjectIndex, relaxed);
        }
        else if (groupOne > 0)
        {
            pick = Question.randomBetween(1, groupOne);
            slot = findFreeSlot(pick, 1, subjectIndex, relaxed);
        }
        else if (groupTwo > 0)
        {
            pick = Question.randomBetween(1, groupTwo);
            slot = findFreeSlot(pick, 2, subjectIndex, relaxed);
        }
        else if (subject != 5 && !relaxed)
        {
            slot = findSlotAny(subjectIndex, true);
        }
        return slot;
    }

    /**
     * A picked question is loaded alone. The daily test loads 20 questions across all subjects.
     * Practice loads one random question into entry 0.
     */
    private static void loadQuestions()
    {
        if (pickedIndex >= 0)
        {
            loadQuestion(levelData[subject], pickedIndex, 0, subject);
            questionCount = 1;
            return;
        }
        if (subject == 5)
        {
            questionCount = 20;
            loadAllQuestions();
            return;
        }
        int slot;
        if ((slot = findSlot(subject)) >= 0)
        {
            loadQuestion(levelData[subject], slot, 0, subject);
        }
    }

    /**
     * Record index runs from the previous record's end offset to its own, both counted from the
     * end of the header. For example, with 3 records the header is 2 + 3 * 4 = 14 bytes, so record
     * 1 starts at byte 14 + end offset of record 0. The daily test passes the subject the record
     * came from; practice uses the current subject.
     */
    static void loadQuestion(byte[] data, int index, int slotIndex, int subjectIndex)
    {
        int startOffset = index == 0 ? 0 : readInt32(data, (index - 1) * 4 + 2);
        int length = readInt32(data, index * 4 + 2) - (index == 0 ? 0 : startOffset);
        int offset = startOffset + (readU16(data, 0) * 4 + 2);
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, length);
        DataInputStream dataStream = new DataInputStream(stream);
        sessions[slotIndex] = new Question();
        if (subject == 5)
        {
            sessions[slotIndex].load(dataStream, getQuestionId(index, subjectIndex), subjectIndex);
            return;
        }
        sessions[slotIndex].load(dataStream, getQuestionId(index, subject), subject);
    }

    /**
     * Reads the first two bytes of record index, using the same offset table as loadQuestion.
     */
    private static int readRecordValue(byte[] data, int index)
    {
        int previousOffset = index == 0 ? 0 : readInt32(data, (index - 1) * 4 + 2);
        return readU16(data, previousOffset + (readU16(data, 0) * 4 + 2));
    }

    /**
     * Takes question i from subject i % 5, so subjects repeat 0 to 4. count advances only when a
     * question was found, which keeps the filled entries of sessions contiguous.
     */
    private static void loadAllQuestions()
    {
        int count = 0;
        for (int i = 0; i < questionCount; i++)
        {
            int subjectIndex = i % 5;
            int slot;
            if ((slot = findSlot(subjectIndex)) >= 0)
            {
                loadQuestion(levelData[subjectIndex], slot, count, subjectIndex);
                count++;
            }
        }
        if (count != questionCount)
        {
            System.out.println("error: not 20");
        }
    }

    /**
     * Leaves the clip set to the rectangle, so a full-screen fill also resets the clip.
     */
    private static void drawRect(Painter painter, int x, int y, int width, int height, int color)
    {
        painter.setClip(x, y, width, height);
        painter.setColor(color);
        painter.fillRect(x, y, width, height);
    }

    /**
     * Soft-key labels at the bottom corners; a null label draws neither its background nor its
     * text.
     */
    private static void drawButtons(Painter painter, String leftLabel, String rightLabel)
    {
        if (leftLabel != null)
        {
            painter.drawImage(buttonBackground, 0, 193, 0);
        }
        drawCenteredText(painter, leftLabel, 18, 195, 1, 0, 1);
        if (rightLabel != null)
        {
            painter.drawImage(buttonBackground, 176, 193, Graphics.TOP | Graphics.RIGHT);
        }
        drawCenteredText(painter, rightLabel, 156, 195, 1, 0, 1);
    }

    /**
     * Draws the loading animation at frame transitionStep / 10 - 1. At 110 it starts the round and
     * enters screen 7, or the pause menu when pendingIntro is set.
     */
    private static void drawTransition(Painter painter)
    {
        peopleSprite.drawPart(painter, 0, transitionStep / 10 - 1, 0, 0, 0, 0, 0);
        drawCenteredText(painter, commonStrings[28], 88, 125, 1, 0, 0);
        peopleSprite.drawPart(painter, 1, transitionStep / 10 - 1, 0, 0, 0, 0, 0);
        if (transitionStep >= 110)
        {
            transitionStep = 110;
            startRound();
            if (pendingIntro)
            {
                changeState(8);
            }
            else
            {
                changeState(7);
            }
        }
        // Runs once the screen has changed. It swaps the press sprite for the hint sprite and
        // restarts the frame clock, so the load is not counted as play time.
        if (screenState != 3)
        {
            peopleSprite = null;
            peopleSprite = loadSprite("/hint.bsprite");
            lastFrameMs = System.currentTimeMillis();
        }
    }

    /**
     * Shows the question's cursor and paints the question over the background with the given
     * group.
     */
    private static void drawBadge(Painter painter, int group)
    {
        Question.showCursor = true;
        painter.drawImage(images[0], 0, 0, 0);
        sessions[currentIndex].paint(painter, true, group);
    }

    /**
     * Plays the banner after an answer and returns true when it has finished. A wrong answer that
     * did not time out has no banner and finishes at once. A timeout shows string 129 when time is
     * 0, otherwise 130. A right answer picks by seconds used: under 5 gives 126, over 15 gives
     * 128, over 10 gives 127, otherwise 131. The banner slides in from the right edge by 20 pixels
     * per tick for five ticks; tick 3 puts it at x 116.
     */
    private static boolean drawDialog(Painter painter)
    {
        if (!Question.right && !timeUp)
        {
            return true;
        }
        int state;
        if (!Question.right)
        {
            if (timeLeft == 0)
            {
                state = 129;
            }
            else
            {
                state = 130;
            }
            resetAnimation(dialogState, 64);
            if (dialogState[2] < 5)
            {
                buttonSprite.drawPart(painter, dialogState[0], dialogState[1], 176 - 20 * dialogState[2], 104, 0, 0, 0);
                drawCenteredText(painter, commonStrings[state], 176 - 20 * dialogState[2] + 10, 94, 4, 0, 0);
            }
            if (stepAnimation(buttonSprite, dialogState))
            {
                timeUp = false;
                return true;
            }
        }
        else
        {
            if (lastTimeLeft < 5)
            {
                state = 126;
            }
            else if (lastTimeLeft > 15)
            {
                state = 128;
            }
            else if (lastTimeLeft > 10)
            {
                state = 127;
            }
            else
            {
                state = 131;
            }
            resetAnimation(dialogState, 62);
            if (dialogState[2] < 5)
            {
                buttonSprite.drawPart(painter, dialogState[0], dialogState[1], 176 - 20 * dialogState[2], 104, 0, 0, 0);
                drawCenteredText(painter, commonStrings[state], 176 - 20 * dialogState[2] + 10, 94, 4, 0, 0);
            }
            if (stepAnimation(buttonSprite, dialogState))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the mark animations of screen 11 and returns true when they have finished. A wrong
     * answer first plays the wrong mark while pendingPayout is set. A type 2 question with an
     * answer overlay first plays its overlay group and then switches the overlay to its resting
     * group. Both cases end with mark group 6 over the question painted with group 1.
     */
    private static boolean drawChoice(Painter painter)
    {
        painter.setClip(0, 0, 176, 208);
        sessions[currentIndex].state = 2;
        if (Question.right)
        {
            if (sessions[currentIndex].qType == 2 && sessions[currentIndex].overlayRightGroup >= 0)
            {
                resetAnimation(answerState, sessions[currentIndex].overlayRightGroup);
                sessions[currentIndex].paintAnswers(painter);
                if (!stepAnimation(spriteSheets[sessions[currentIndex].overlayIndex], answerState))
                {
                    return false;
                }
                resetAnimation(answerState, sessions[currentIndex].overlayGroup);
                sessions[currentIndex].overlayRightGroup = -1;
            }
            drawBadge(painter, 1);
            if (stepAnimation(buttonSprite, markState))
            {
                return true;
            }
            return false;
        }
        if (pendingPayout)
        {
            drawBadge(painter, 0);
            if (stepAnimation(buttonSprite, markState))
            {
                pendingPayout = false;
            }
            return false;
        }
        if (sessions[currentIndex].qType == 2 && sessions[currentIndex].overlayRightGroup >= 0)
        {
            resetAnimation(answerState, sessions[currentIndex].overlayRightGroup);
            sessions[currentIndex].paintAnswers(painter);
            if (!stepAnimation(spriteSheets[sessions[currentIndex].overlayIndex], answerState))
            {
                return false;
            }
            resetAnimation(answerState, sessions[currentIndex].overlayGroup);
            sessions[currentIndex].overlayRightGroup = -1;
        }
        resetAnimation(markState, 6);
        drawBadge(painter, 1);
        if (stepAnimation(buttonSprite, markState))
        {
            return true;
        }
        return false;
    }

    /**
     * Draws the timer in the top bar. It blinks with palette 1 when 10 or fewer seconds remain in
     * a daily question, or 20 or fewer in practice. The number is centred in a 28-pixel field
     * starting at x 75.
     */
    private static void drawHud(Painter painter)
    {
        painter.setClip(0, 0, 176, 208);
        boolean lowTime;
        if (subject == 5 && timeLeft <= 10)
        {
            lowTime = true;
        }
        else if (subject != 5 && timeLeft <= 20)
        {
            lowTime = true;
        }
        else
        {
            lowTime = false;
        }
        if (lowTime && frameTick % 10 < 5)
        {
            timeSprite.currentPalette = 1;
        }
        else
        {
            timeSprite.currentPalette = 0;
        }
        timeSprite.drawPart(painter, 15, 0, 63, 0, 0, 0, 0);
        drawNumber(painter, timeLeft, 75 + (28 - textWidth(timeLeft)) / 2, 2, timeSprite, false);
    }

    /**
     * Draws 0 to 9999 from timeSprite-style digit frames, where frame d is digit d. Each digit
     * advances by its frame width plus 1; for example, 47 draws 4 at x and 7 at x + width(4) + 1.
     * Values of 10000 and above draw no digits. The optional suffix is frame 10.
     */
    private static void drawNumber(Painter painter, int value, int x, int y, Sprite font, boolean showSuffix)
    {
        int advance = 0;
        if (value < 10)
        {
            font.drawPart(painter, value, 0, x, y, 0, 0, 0);
            advance += font.getEntryWidth(value) + 1;
        }
        else if (value < 100)
        {
            int tens = value / 10;
            font.drawPart(painter, tens, 0, x, y, 0, 0, 0);
            advance += font.getEntryWidth(tens) + 1;
            int ones = value % 10;
            font.drawPart(painter, ones, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(ones) + 1;
        }
        else if (value < 1000)
        {
            int hundreds = value / 100;
            font.drawPart(painter, hundreds, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(hundreds) + 1;
            int tens = value % 100 / 10;
            font.drawPart(painter, tens, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(tens) + 1;
            int ones = value % 10;
            font.drawPart(painter, ones, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(ones) + 1;
        }
        else if (value < 10000)
        {
            int thousands = value / 1000;
            font.drawPart(painter, thousands, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(thousands) + 1;
            int hundreds = value % 1000 / 100;
            font.drawPart(painter, hundreds, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(hundreds) + 1;
            int tens = value % 100 / 10;
            font.drawPart(painter, tens, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(tens) + 1;
            int ones = value % 10;
            font.drawPart(painter, ones, 0, x + advance, y, 0, 0, 0);
            advance += font.getEntryWidth(ones) + 1;
        }
        if (showSuffix)
        {
            font.drawPart(painter, 10, 0, x + advance, y, 0, 0, 0);
        }
    }

    /**
     * Width drawNumber will need, leaving out leading zeros only: 305 counts 3, 0 and 5, because
     * the tens zero comes after a counted digit. It measures with timeSprite.
     */
    private static int textWidth(int value)
    {
        int width = 0;
        int thousands = value / 1000;
        if (thousands > 0)
        {
            width += timeSprite.getEntryWidth(thousands) + 1;
        }
        int hundreds = value % 1000 / 100;
        if (hundreds > 0 || hundreds == 0 && width > 0)
        {
            width += timeSprite.getEntryWidth(hundreds) + 1;
        }
        int tens = value % 100 / 10;
        if (tens > 0 || tens == 0 && width > 0)
        {
            width += timeSprite.getEntryWidth(tens) + 1;
        }
        int ones = value % 10;
        return width + (timeSprite.getEntryWidth(ones) + 1);
    }

    /**
     * Plots a line on the chart: day i sits at x 28 + i * 13 and a score s at y 120 - s * 14 / 20,
     * so a score of 60 is at y 78. Index 6 plots the five-subject average. On day 0 a single point
     * is drawn at x 26. Today's value plus one is written above the last point, for one subject
     * (subState below 5) or for the average (6 and 7).
     */
    private static void drawSubjectIcon(Painter painter, int index)
    {
        if (index == 6)
        {
            painter.setColor(0);
        }
        else
        {
            painter.setColor(optionColors[index]);
        }
        if (dayIndex == 0)
        {
            if (index == 6)
            {
                int sum = 0;
                for (int i = 0; i < 5; i++)
                {
                    sum += scores[i][0];
                }
                painter.fillRect(26, 120 - sum / 5 * 14 / 20 - 2, 4, 4);
                return;
            }
            painter.fillRect(26, 120 - scores[index][0] * 14 / 20 - 2, 4, 4);
            return;
        }
        for (int i = 0; i < dayIndex; i++)
        {
            int left;
            int right;
            if (index == 6)
            {
                int sumLeft = 0;
                int sumRight = 0;
                for (int s = 0; s < 5; s++)
                {
                    sumLeft += scores[s][i];
                    sumRight += scores[s][i + 1];
                }
                left = sumLeft / 5;
                right = sumRight / 5;
            }
            else
            {
                left = scores[index][i];
                right = scores[index][i + 1];
            }
            painter.fillRect(28 + i * 13 - 2, 120 - left * 14 / 20 - 2, 4, 4);
            painter.fillRect(28 + (i + 1) * 13 - 2, 120 - right * 14 / 20 - 2, 4, 4);
            painter.drawLine(28 + i * 13, 120 - left * 14 / 20, 28 + (i + 1) * 13, 120 - right * 14 / 20);
        }
        if (dayIndex < 0)
        {
            return;
        }
        if (subState < 5)
        {
            drawCenteredText(painter, new StringBuffer().append("").append(scores[index][dayIndex] + 1).toString(), 28 + dayIndex * 13, 120 - scores[index][dayIndex] * 14 / 20 - 14, 1, 0, 1);
            return;
        }
        if (subState == 6 || subState == 7)
        {
            int sum = 0;
            for (int s = 0; s < 5; s++)
            {
                sum += scores[s][dayIndex];
            }
            int avg = sum / 5;
            drawCenteredText(painter, new StringBuffer().append("").append(avg + 1).toString(), 28 + dayIndex * 13, 120 - avg * 14 / 20 - 14, 1, 0, 1);
        }
    }

    /**
     * Moves to another screen. It resets frameTick, subState, scrollStep and transitionStep, and
     * swaps the cursor: the main menu's cursor is kept in savedCursor and restored on return.
     * Leaving a menu-like screen saves the cursor and starts the next one at 0, while leaving any
     * other screen restores it. After that comes per-screen setup, which for most screens ends
     * with a return.
     */
    static void changeState(int newState)
    {
        scrollStep = 0;
        if (screenState == 15)
        {
            savedCursor = cursor;
        }
        if (screenState != 15 && screenState != 8 && screenState != 10 && screenState != 23 && screenState != 7 && screenState != 11)
        {
            cursor = previousCursor;
        }
        else
        {
            previousCursor = cursor;
            cursor = 0;
        }
        prevState = screenState;
        screenState = newState;
        frameTick = 0;
        subState = 0;
        if (screenState == 15)
        {
            cursor = savedCursor;
        }
        transitionStep = 0;
        profileSprite = null;
        // Entering the question screen only makes sure the background is loaded, starts the timer
        // and returns, so none of the setup below runs for screen 7.
        if (screenState == 7)
        {
            try
            {
                if (images[0] == null)
                {
                    images[0] = Image.createImage("/background_1.png");
                }
            }
            catch (Exception ex)
            {
            }
        }
        // Back from the pause menu or the answer screen, tracks that stopTrack had cut are
        // resumed.
        if ((prevState == 8 || prevState == 11) && screenState == 7)
        {
            if (resumeMusic)
            {
                playTrack(musicTrack);
                resumeMusic = false;
            }
            if (resumeSfx)
            {
                playTrack(sfxTrack);
                resumeSfx = false;
            }
        }
        // Frees the two images of screen 5 when leaving it.
        if (prevState == 5)
        {
            images[1] = null;
            images[2] = null;
            System.gc();
        }
        if (screenState == 7)
        {
            timerRunning = true;
            return;
        }
        // Main menu: restarts the menu track unless returnToMenu says it kept playing (resumeMusic
        // still forces a restart). It then loads the menu background and sprites.
        if (screenState == 15)
        {
            if (!returnToMenu || resumeMusic)
            {
                playTrack(0);
                returnToMenu = false;
            }
            clearImages();
            try
            {
                images[0] = Image.createImage("/bg_level.png");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                profileSprite = null;
                profileSprite = loadSprite("/people.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 8)
        {
            pendingIntro = false;
            if (prevState != 5)
            {
                menuItems = mainMenuItems;
                Graphics g = screenBuffer.getGraphics();
                renderTarget = DirectUtils.getDirectGraphics(g);
                Painter p = new Painter(g);
                renderingOffscreen = true;
                g.drawImage(images[0], 0, 0, 0);
                drawHud(p);
                menuSprite.drawPart(p, 32, 0, 0, 0, 0, 0, 0);
                for (int i = 0; i < menuItems.length; i++)
                {
                    menuSprite.drawPart(p, 33, 0, 31, 27 + i * 24, 0, 0, 0);
                    String item = commonStrings[menuItems[i]];
                    // The sound toggle rows are left blank in the snapshot, because screen 8 draws
                    // them with their current state every frame.
                    if (menuItems[i] == 8)
                    {
                        item = "";
                    }
                    else if (menuItems[i] == 9)
                    {
                        item = "";
                    }
                    drawCenteredText(p, item, 93, 33 + i * 24, 1, 0, 0);
                }
                renderingOffscreen = false;
            }
            menuSprite = null;
            menuSprite = loadSprite("/menu_button.bsprite");
            stopTrack(musicTrack);
            stopTrack(sfxTrack);
            return;
        }
        if (screenState == 4)
        {
            try
            {
                images[0] = Image.createImage("/splash.png");
                peopleSprite = null;
                playTrack(0);
                returnToMenu = true;
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        // Scores the answer once, on entering screen 11; re-entry from the pause menu skips this.
        if (screenState == 11)
        {
            if (prevState == 8)
            {
                return;
            }
            // lastTimeLeft becomes the seconds spent on this question.
            lastTimeLeft -= timeLeft;
            if (Question.right)
            {
                if (lastTimeLeft < 5)
                {
                    playTrack(20);
                }
                else if (lastTimeLeft > 10)
                {
                    playTrack(21);
                }
                else
                {
                    playTrack(19);
                }
                // Daily: a right answer adds 4 under 5 seconds, 2 over 10 seconds, otherwise 3,
                // capped at 99. A wrong or missing answer takes 3, floored at 0.
                if (subject == 5)
                {
                    if (lastTimeLeft < 5)
                    {
                        savedScores[sessions[currentIndex].subjectIndex] = (byte)(savedScores[sessions[currentIndex].subjectIndex] + 4);
                    }
                    else if (lastTimeLeft > 10)
                    {
                        savedScores[sessions[currentIndex].subjectIndex] = (byte)(savedScores[sessions[currentIndex].subjectIndex] + 2);
                    }
                    else
                    {
                        savedScores[sessions[currentIndex].subjectIndex] = (byte)(savedScores[sessions[currentIndex].subjectIndex] + 3);
                    }
                    if (savedScores[sessions[currentIndex].subjectIndex] > 99)
                    {
                        savedScores[sessions[currentIndex].subjectIndex] = 99;
                    }
                }
                else
                {
                    // Practice: the base is levelIndex * 25 + 50, for example 100 at level 2. A
                    // right answer earns 6/5 of it under 5 seconds, 3/5 over 15, 4/5 over 10,
                    // otherwise the full base. A wrong answer loses 4/5 of it, floored at 0.
                    if (lastTimeLeft < 5)
                    {
                        points[subject] = (short)(points[subject] + (levelIndex * 25 + 50) * 6 / 5);
                    }
                    else if (lastTimeLeft > 15)
                    {
                        points[subject] = (short)(points[subject] + (levelIndex * 25 + 50) * 3 / 5);
                    }
                    else if (lastTimeLeft > 10)
                    {
                        points[subject] = (short)(points[subject] + (levelIndex * 25 + 50) * 4 / 5);
                    }
                    else
                    {
                        points[subject] = (short)(points[subject] + (levelIndex * 25 + 50));
                    }
                    answerLog[currentIndex] = 1;
                }
                resetAnimation(markState, 6);
            }
            else
            {
                if (timeUp)
                {
                    if (timeLeft <= 1)
                    {
                        playTrack(23);
                    }
                    else
                    {
                        playTrack(17);
                    }
                }
                else
                {
                    playTrack(24);
                }
                if (subject == 5)
                {
                    savedScores[sessions[currentIndex].subjectIndex] = (byte)(savedScores[sessions[currentIndex].subjectIndex] - 3);
                    if (savedScores[sessions[currentIndex].subjectIndex] < 0)
                    {
                        savedScores[sessions[currentIndex].subjectIndex] = 0;
                    }
                }
                else
                {
                    points[subject] = (short)(points[subject] - (levelIndex * 25 + 50) * 4 / 5);
                    if (points[subject] < 0)
                    {
                        points[subject] = 0;
                    }
                    answerLog[currentIndex] = 2;
                }
                resetAnimation(markState, 5);
                pendingPayout = true;
            }
            sessions[currentIndex].updateRecord();
            Question.startMs = System.currentTimeMillis();
            // Test mode 2 advances to the question's next group and skips preloading while groups
            // remain; after the last group it sets sequenceDone and goes back to group 0.
            if (testMode == 2)
            {
                if (sessions[currentIndex].groups != null && Question.pickedGroup < sessions[currentIndex].groups.length - 1)
                {
                    sequenceDone = false;
                    Question.pickedGroup++;
                    return;
                }
                sequenceDone = true;
                Question.pickedGroup = 0;
            }
            // Starts loading the next question in the background, except after the last daily
            // question.
            if (currentIndex != questionCount - 1 || subject != 5)
            {
                new Thread(new Preloader()).start();
            }
            return;
        }
        if (screenState == 10)
        {
            clearImages();
            try
            {
                images[0] = Image.createImage("/bg_universal.png");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 16)
        {
            try
            {
                images[0] = Image.createImage("/bg_level.png");
                practiceSprite = null;
                practiceSprite = loadSprite("/practice_lv_button.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        // Daily result: today's scores are replaced by the working copy and saved, and the music
        // follows the tier from the average percentage: below 3, below 6, below 8, or higher.
        if (screenState == 12)
        {
            clearImages();
            try
            {
                images[0] = Image.createImage("/bg_score2.png");
                profileSprite = null;
                peopleSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                peopleSprite = loadSprite("/people.bsprite");
                int total = 0;
                for (int i = 0; i < 5; i++)
                {
                    scores[i][dayIndex] = savedScores[i];
                    total += scores[i][dayIndex] + 1;
                }
                saveRecords(true);
                int tier;
                int track;
                if ((tier = (total / 5) / 10) < 3)
                {
                    track = 11;
                }
                else if (tier < 6)
                {
                    track = 12;
                }
                else if (tier < 8)
                {
                    track = 13;
                }
                else
                {
                    track = 14;
                }
                playTrack(track);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 14)
        {
            inputText.delete(0, inputText.length());
            try
            {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/bg_down.png");
                peopleSprite = null;
                peopleSprite = loadSprite("/profile.bsprite");
                profileSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 17)
        {
            try
            {
                profileSprite = null;
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/note.png");
                images[2] = Image.createImage("/bg_down.png");
                profileSprite = loadSprite("/profile_man.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 19)
        {
            try
            {
                // Practice results: every subject's points for this round that beat the best for
                // the current level replace it, before saving.
                if (levelIndex > 0)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        if (points[i] > bestScores[i][levelIndex - 1])
                        {
                            bestScores[i][levelIndex - 1] = points[i];
                        }
                    }
                }
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/score.png");
                images[2] = Image.createImage("/bg_down.png");
                profileSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                saveRecords(true);
                playTrack(16);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        // Loading screen: stops the menu track and arms startMusic, so screen 7 starts round
        // music.
        if (screenState == 3)
        {
            stopTrack(0);
            startMusic = true;
            returnToMenu = false;
            try
            {
                peopleSprite = null;
                peopleSprite = loadSprite("/press.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 20)
        {
            pageIndex = 0;
            return;
        }
        if (screenState == 9)
        {
            try
            {
                animCol = 0;
                animRow = 0;
                for (int i = 0; i < 5; i++)
                {
                    // Picks random book frames up to index score / 6; a score of 99 gives 16,
                    // which stays within the 20 entries per subject.
                    for (int j = 0; j <= scores[i][dayIndex] / 6; j++)
                    {
                        tileIds[i][j] = (byte)Question.randomBetween(0, 15);
                    }
                }
                images[0] = Image.createImage("/over_view.png");
                peopleSprite = null;
                peopleSprite = loadSprite("/book.bsprite");
                profileSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                menuSprite = loadSprite("/menu_button.bsprite");
                playTrack(15);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        // The chart opens on its comment page (subState 7).
        if (screenState == 21)
        {
            try
            {
                subState = 7;
                images[0] = Image.createImage("/chart.png");
                images[1] = Image.createImage("/chart_1.png");
                peopleSprite = null;
                profileSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                playTrack(15);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 22)
        {
            try
            {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/highscore.png");
                profileSprite = null;
                profileSprite = loadSprite("/profile_man.bsprite");
                saveRecords(false);
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 6)
        {
            try
            {
                if (versionText == null)
                {
                    String appVersion = GloftCOSE.instance.getAppProperty("MIDlet-Version");
                    // Inserts a space and the version at three characters before the INFO marker
                    // of string 171.
                    int insertPos = commonStrings[171].indexOf("INFO") - 3;
                    versionText = new StringBuffer().append(commonStrings[171].substring(0, insertPos)).append(" ").append(appVersion).append(commonStrings[171].substring(insertPos)).toString();
                }
                measureText(versionText, 0, 176, true, 0, Question.textSize);
                images[0] = Image.createImage("/bg_universal.png");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 23)
        {
            try
            {
                images[0] = Image.createImage("/bg_universal.png");
                images[1] = Image.createImage("/bg_down.png");
                menuSprite = null;
                menuSprite = loadSprite("/menu_button.bsprite");
                return;
            }
            catch (Exception ex)
            {
                return;
            }
        }
        if (screenState == 2)
        {
            return;
        }
        if (screenState == 0)
        {
            profileSprite = loadSprite("/logo.bsprite");
            resetAnimation(markState, 0);
            return;
        }
        // AppConfig screen: stops the menu track, records that the tutorial was opened, saves, and
        // hands string 28 to AppConfig.start.
        if (screenState == 24)
        {
            stopTrack(0);
            resumeMusic = false;
            if (!tutorialDone)
            {
                tutorialDone = true;
                saveRecords(true);
            }
            clearImages();
            AppConfig.start(commonStrings[28]);
            return;
        }
        if (screenState == 5)
        {
            try
            {
                images[1] = Image.createImage("/bg_universal.png");
                images[2] = Image.createImage("/note.png");
                return;
            }
            catch (IOException ex)
            {
                return;
            }
        }
    }

    /**
     * Reads a resource made of a four-byte big-endian length followed by that many bytes, and
     * returns those bytes; any failure returns null.
     */
    private static byte[] readResource(String path)
    {
        try
        {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            int length = (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF;
            byte[] buffer = new byte[length];
            stream.readFully(buffer);
            stream.close();
            return buffer;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static DataInputStream openStream(String path)
    {
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    /**
     * One loading step per call, chosen by transitionStep. It also advances the day when a daily
     * test begins, and copies the round's strings into subjectStrings.
     */
    private static void runTransition()
    {
        if (transitionStep == 0)
        {
            clearImages();
            // A daily test starts a new day: the previous day's scores are copied in as today's
            // starting point. Once all nine columns are used (dayIndex 8), the history shifts left
            // one column and column 8 is reused.
            if (subject == 5)
            {
                if (dayIndex == 8)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        for (int j = 0; j < dayIndex; j++)
                        {
                            scores[i][j] = scores[i][j + 1];
                        }
                    }
                }
                else
                {
                    dayIndex++;
                    if (dayIndex > 0)
                    {
                        for (int i = 0; i < 5; i++)
                        {
                            scores[i][dayIndex] = scores[i][dayIndex - 1];
                        }
                    }
                }
            }
            transitionStep = 10;
            return;
        }
        if (transitionStep == 10)
        {
            loadQuestions();
            transitionStep = 30;
            return;
        }
        // Makes sure the sheets for the first question are loaded: slot 0, the last slot, and its
        // icon, image and overlay sheets.
        if (transitionStep < 60)
        {
            Preloader.ensureLoaded(0);
            Preloader.ensureLoaded(sheetFiles.length - 1);
            if (sessions[0].iconIndex >= 0)
            {
                Preloader.ensureLoaded(sessions[0].iconIndex);
            }
            for (int i = 0; i < sessions[0].imageIds.length; i++)
            {
                if (sessions[0].imageIds[i] >= 0)
                {
                    Preloader.ensureLoaded(sessions[0].imageIds[i]);
                }
            }
            if (sessions[0].overlayIndex >= 0)
            {
                usedSlots[sessions[0].overlayIndex] = 1;
                Preloader.ensureLoaded(sessions[0].overlayIndex);
            }
            transitionStep = 60;
            return;
        }
        if (transitionStep < 70)
        {
            transitionStep = 70;
            return;
        }
        if (transitionStep < 80)
        {
            loadSubjectStrings();
            // Practice copies only the first question's strings into subjectStrings and rewrites
            // its ids to their new positions. Ids below stringOffsets[0] come from commonStrings,
            // other ids from the subject file at id - stringOffsets[subject]. An answer id of 0 or
            // below becomes -1, unless 0 is below stringOffsets[0] and so counts as a common
            // string.
            if (subject != 5 && sessions[0].textIndex > -1)
            {
                if (0 <= sessions[0].textIndex && sessions[0].textIndex < stringOffsets[0])
                {
                    subjectStrings[stringCursor] = commonStrings[sessions[0].textIndex];
                }
                else
                {
                    subjectStrings[stringCursor] = loadedSubjectStrings[sessions[0].textIndex - stringOffsets[subject]];
                }
                sessions[0].textIndex = stringCursor++;
                for (int i = 0; i < sessions[0].answerTextIds.length; i++)
                {
                    if (0 <= sessions[0].answerTextIds[i] && sessions[0].answerTextIds[i] < stringOffsets[0])
                    {
                        subjectStrings[stringCursor] = commonStrings[sessions[0].answerTextIds[i]];
                        sessions[0].answerTextIds[i] = stringCursor++;
                    }
                    else if (sessions[0].answerTextIds[i] > 0)
                    {
                        subjectStrings[stringCursor] = loadedSubjectStrings[sessions[0].answerTextIds[i] - stringOffsets[subject]];
                        sessions[0].answerTextIds[i] = stringCursor++;
                    }
                    else
                    {
                        sessions[0].answerTextIds[i] = -1;
                    }
                }
            }
            transitionStep = 80;
            return;
        }
        transitionStep += 10;
    }

    /**
     * Startup load, all in one frame: sound bank, sprites with their frames cached, off-screen
     * buffers, question blobs, and question entries and string id boundaries from /libconfig. The
     * order matters: questionData must exist before saveRecords(false) reads one group byte per
     * question, and the strings must be loaded before the sound prompt's title is drawn. Any
     * exception aborts the rest silently.
     */
    private static void loadAssets()
    {
        try
        {
            loadSoundBank();
            fontSprite = loadSprite("/font.bsprite");
            timeSprite = loadSprite("/time_number.bsprite");
            buttonSprite = loadSprite("/buttons.bsprite");
            menuSprite = loadSprite("/menu_button.bsprite");
            hintSprite = loadSprite("/hint.bsprite");
            for (int i = 0; i < 207; i++)
            {
                fontSprite.cacheFrame(i);
            }
            for (int i = 0; i < 107; i++)
            {
                menuSprite.cacheFrame(i);
            }
            for (int i = 0; i < 16; i++)
            {
                timeSprite.cacheFrame(i);
            }
            for (int i = 0; i < 104; i++)
            {
                buttonSprite.cacheFrame(i);
            }
            for (int i = 0; i < 12; i++)
            {
                hintSprite.cacheFrame(i);
            }
            for (int i = 0; i < sheetFiles.length; i++)
            {
                spriteSheets[i] = loadSprite(sheetFiles[i]);
            }
            for (int i = 0; i < 58; i++)
            {
                spriteSheets[1].cacheFrame(i);
            }
            for (int i = 0; i < 112; i++)
            {
                spriteSheets[2].cacheFrame(i);
            }
            for (int i = 0; i < 36; i++)
            {
                spriteSheets[3].cacheFrame(i);
            }
            for (int i = 0; i < 47; i++)
            {
                spriteSheets[4].cacheFrame(i);
            }
            for (int i = 0; i < 53; i++)
            {
                spriteSheets[5].cacheFrame(i);
            }
            for (int i = 0; i < 16; i++)
            {
                spriteSheets[6].cacheFrame(i);
            }
            for (int i = 0; i < 46; i++)
            {
                spriteSheets[7].cacheFrame(i);
            }
            for (int i = 0; i < 66; i++)
            {
                spriteSheets[8].cacheFrame(i);
            }
            for (int i = 0; i < 47; i++)
            {
                spriteSheets[9].cacheFrame(i);
            }
            for (int i = 0; i < 96; i++)
            {
                spriteSheets[10].cacheFrame(i);
            }
            for (int i = 0; i < 12; i++)
            {
                spriteSheets[11].cacheFrame(i);
            }
            for (int i = 0; i < 154; i++)
            {
                spriteSheets[12].cacheFrame(i);
            }
            for (int i = 0; i < 90; i++)
            {
                spriteSheets[13].cacheFrame(i);
            }
            for (int i = 0; i < 43; i++)
            {
                spriteSheets[14].cacheFrame(i);
            }
            screenBuffer = DirectUtils.createImage(352, 416, 255);
            dialogBuffer = Image.createImage(352, 212);
            Graphics g = dialogBuffer.getGraphics();
            renderTarget = DirectUtils.getDirectGraphics(g);
            Painter p = new Painter(g);
            renderingOffscreen = true;
            hintSprite.drawPart(p, 0, 0, 0, 0, 0, 0, 0);
            renderingOffscreen = false;
            headerBuffer = Image.createImage(352, 28);
            g = headerBuffer.getGraphics();
            renderTarget = DirectUtils.getDirectGraphics(g);
            p = new Painter(g);
            renderingOffscreen = true;
            hintSprite.drawPart(p, 5, 0, 0, 0, 0, 0, 0);
            renderingOffscreen = false;
            hintSprite = null;
            for (int i = 0; i < usedSlots.length; i++)
            {
                usedSlots[i] = -1;
            }
            levelData = new byte[5][];
            levelData[0] = readResource("/Society");
            levelData[1] = readResource("/Logic");
            levelData[2] = readResource("/Nature");
            levelData[3] = readResource("/ArtsHistory");
            levelData[4] = readResource("/Science");
            questionData = new byte[5][];
            points = new short[5];
            bestScores = new short[5][5];
            levelSizes = new int[5];
            levelSizes[0] = readU16(levelData[0], 0);
            levelSizes[1] = readU16(levelData[1], 0);
            levelSizes[2] = readU16(levelData[2], 0);
            levelSizes[3] = readU16(levelData[3], 0);
            levelSizes[4] = readU16(levelData[4], 0);
            buttonBackground = Image.createImage("/bg_button.png");
            // /libconfig holds, for each subject, a one-byte count followed by four bytes per
            // question (id high, id low, lower bound, upper bound), then six shorts of string id
            // boundaries. The two bytes that track use are cleared here.
            DataInputStream stream = openStream("/libconfig");
            for (int i = 0; i < 5; i++)
            {
                int count = stream.readByte() & 0xFF;
                questionData[i] = new byte[count * 6];
                for (int j = 0; j < count; j++)
                {
                    questionData[i][j * 6 + 0] = stream.readByte();
                    questionData[i][j * 6 + 0 + 1] = stream.readByte();
                    questionData[i][j * 6 + 2] = stream.readByte();
                    questionData[i][j * 6 + 3] = stream.readByte();
                    questionData[i][j * 6 + 4] = 0;
                    questionData[i][j * 6 + 5] = 0;
                }
            }
            stringOffsets = new short[6];
            for (int i = 0; i < 6; i++)
            {
                stringOffsets[i] = stream.readShort();
            }
            stream.close();
            saveRecords(false);
            pickedIndex = -1;
            loadStrings();
            menuTarget = 13;
            changeState(2);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The string file starts with a little-endian count, for example bytes 0x2C and 0x01 give 44 +
     * 256 = 300, followed by that many UTF strings.
     */
    private static void loadStrings()
    {
        try
        {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/common.strings"));
            short count = (short)((stream.readByte() & 0xFF) + (stream.readByte() << 8));
            commonStrings = new String[count];
            for (int i = 0; i < count; i++)
            {
                commonStrings[i] = stream.readUTF();
            }
            stream.close();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Practice loads the whole string file of the subject. The daily test instead packs only the
     * strings its 20 questions use: common strings first, then one pass per subject file for ids
     * in that subject's range, rewriting each question's ids to packed positions as it goes.
     */
    private static void loadSubjectStrings()
    {
        try
        {
            if (subject != 5)
            {
                subjectStrings = null;
                subjectStrings = new String[50];
                stringCursor = 0;
                DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(subjectFiles[subject]));
                short count = (short)((stream.readByte() & 0xFF) + (stream.readByte() << 8));
                loadedSubjectStrings = new String[count];
                for (int i = 0; i < count; i++)
                {
                    loadedSubjectStrings[i] = stream.readUTF();
                }
                stream.close();
            }
            else
            {
                subjectStrings = null;
                subjectStrings = new String[200];
                short cursorValue = 0;
                for (int i = 0; i < questionCount; i++)
                {
                    if (0 <= sessions[i].textIndex && sessions[i].textIndex < stringOffsets[0])
                    {
                        subjectStrings[cursorValue] = commonStrings[sessions[i].textIndex];
                        sessions[i].textIndex = cursorValue++;
                    }
                    for (int j = 0; j < sessions[i].answerTextIds.length; j++)
                    {
                        if (0 <= sessions[i].answerTextIds[j] && sessions[i].answerTextIds[j] < stringOffsets[0])
                        {
                            subjectStrings[cursorValue] = commonStrings[sessions[i].answerTextIds[j]];
                            sessions[i].answerTextIds[j] = cursorValue++;
                        }
                    }
                }
                for (int i = 0; i < 5; i++)
                {
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(subjectFiles[i]));
                    short count = (short)((stream.readByte() & 0xFF) + (stream.readByte() << 8));
                    String[] strings = new String[count];
                    for (int j = 0; j < count; j++)
                    {
                        strings[j] = stream.readUTF();
                    }
                    for (int j = 0; j < questionCount; j++)
                    {
                        if (stringOffsets[i] <= sessions[j].textIndex && sessions[j].textIndex < stringOffsets[i + 1])
                        {
                            int local = sessions[j].textIndex - stringOffsets[i];
                            subjectStrings[cursorValue] = strings[local];
                            sessions[j].textIndex = cursorValue++;
                        }
                        for (int k = 0; k < sessions[j].answerTextIds.length; k++)
                        {
                            if (stringOffsets[i] <= sessions[j].answerTextIds[k] && sessions[j].answerTextIds[k] < stringOffsets[i + 1])
                            {
                                int local = sessions[j].answerTextIds[k] - stringOffsets[i];
                                subjectStrings[cursorValue] = strings[local];
                                sessions[j].answerTextIds[k] = cursorValue++;
                            }
                        }
                    }
                    stream.close();
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reads the sprite resource and builds a Sprite from it, logging its size.
     */
    static final Sprite loadSprite(String path)
    {
        byte[] data = readResource(path);
        Sprite sprite = new Sprite();
        System.out.println(new StringBuffer().append("Load sprite: ").append(path).append(" Size: ").append(data.length).toString());
        sprite.load(data, 0);
        return sprite;
    }

    /**
     * Menu navigation shared by several screens. Up and down move the cursor without wrapping. A
     * select key plays a click (except for the sound toggles) and acts on the selected code; on
     * screen 7 it only returns the code. The return value is the selected code, or -1 when nothing
     * was selected.
     */
    private static int handleMenuKeys()
    {
        if (isPressed(65))
        {
            playTrack(22);
            cursor--;
            if (cursor < 0)
            {
                cursor = 0;
            }
        }
        else if (isPressed(4098))
        {
            playTrack(22);
            cursor++;
            if (cursor == menuItems.length)
            {
                cursor = menuItems.length - 1;
            }
        }
        else
        {
            if (isPressed(328192))
            {
                if (menuItems[cursor] != 8 && menuItems[cursor] != 9)
                {
                    playTrack(18);
                }
                if (screenState == 7)
                {
                    return menuItems[cursor];
                }
                int selection = menuItems[cursor];
                if (selection == 1)
                {
                    menuTarget = 16;
                    changeState(2);
                }
                else if (selection == 3)
                {
                    menuTarget = 14;
                    changeState(2);
                }
                else if (selection == 7)
                {
                    if (pendingState != 0)
                    {
                        changeState(pendingState);
                        pendingState = 0;
                    }
                    else
                    {
                        changeState(7);
                    }
                }
                else if (selection == 8)
                {
                    sfxMuted = !sfxMuted;
                    if (sfxMuted)
                    {
                        stopTrack(sfxTrack);
                    }
                    else
                    {
                        playTrack(18);
                    }
                }
                else if (selection == 9)
                {
                    musicMuted = !musicMuted;
                    if (musicMuted)
                    {
                        stopTrack(musicTrack);
                    }
                    else
                    {
                        playTrack(18);
                    }
                }
                else if (selection == 17)
                {
                    subject = 5;
                    pickedIndex = -1;
                    changeState(3);
                }
                else if (selection == 18)
                {
                    changeState(10);
                }
                else if (selection == 19)
                {
                    changeState(23);
                }
                else if (selection == 20)
                {
                    changeState(6);
                }
                else if (selection == 21)
                {
                    changeState(21);
                }
                else if (selection == 22)
                {
                    changeState(5);
                }
                else if (selection == 23)
                {
                    changeState(22);
                }
                else if (selection == 29)
                {
                    subject = 0;
                    changeState(3);
                }
                else if (selection == 30)
                {
                    subject = 1;
                    changeState(3);
                }
                else if (selection == 31)
                {
                    subject = 2;
                    changeState(3);
                }
                else if (selection == 32)
                {
                    subject = 3;
                    changeState(3);
                }
                else if (selection == 33)
                {
                    subject = 4;
                    changeState(3);
                }
                else if (selection == 34)
                {
                    changeState(14);
                }
                else if (selection == 35)
                {
                    menuTarget = 15;
                    changeState(2);
                }
                else if (selection == 55)
                {
                    changeState(24);
                }
                return menuItems[cursor];
            }
            // Key 0 in unlock mode opens number entry, and key 1 opens the score editor of
            // today's results once there is a daily result.
            if (isPressed(16))
            {
                if (testMode != 0)
                {
                    resetInput();
                    changeState(13);
                }
            }
            else if (isPressed(32) && testMode != 0 && dayIndex >= 0)
            {
                changeState(18);
                resetInput();
            }
        }
        return -1;
    }

    /**
     * Draws up to 3 lines of width 140 with line height 13, in font and palette given by the
     * caller; a null text draws nothing and returns false.
     */
    static boolean drawCenteredText(Painter painter, String text, int x, int y, int align, int palette, int font)
    {
        if (text == null)
        {
            return false;
        }
        return drawTextBox(painter, text, 0, x, y, align, 3, 140, false, palette, 13, font);
    }

    // 在剪裁区域内向上滚动显示文字
    private static boolean drawWrappedText(Painter painter, String text, int startIndex, int x, int y, int align, int maxLines, int width, boolean pipeBreak, int palette, int lineHeight, int font, int boxHeight, int speed)
    {
        // Scrolls the text upward inside a clip box of the given height, restoring the caller's
        // clip afterwards. A speed below 1 draws nothing.
        if (speed < 1)
        {
            return false;
        }
        int lineCount = measureText(text, startIndex, width, pipeBreak, font, new byte[2]);
        int clipX = painter.getClipX();
        int clipY = painter.getClipY();
        int clipWidth = painter.getClipWidth();
        int clipHeight = painter.getClipHeight();
        painter.setClip(x, y, width, boxHeight);
        int scrollPos;
        // The text starts at the bottom of the box and rises speed pixels per step. The counter
        // starts over once the last line has left the top; for example, a 46-pixel box with 3
        // lines of 14 at speed 1 starts over after 88 steps.
        if ((scrollPos = scrollStep * speed) + speed >= boxHeight + lineCount * lineHeight)
        {
            scrollStep = 0;
        }
        else
        {
            scrollStep++;
        }
        drawTextBox(painter, text, startIndex, x, y + (boxHeight - scrollPos), align, lineCount, width, pipeBreak, palette, lineHeight, font);
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    /**
     * Draws wrapped text line by line, from startIndex, for at most maxLines lines. A line breaks
     * at the last space before it would reach the width; with no space it breaks one character
     * early, and that character starts the next line. With pipeBreak, lines end at '|' instead.
     * Returns true only when the last line was drawn above y 0; it returns false on reaching the
     * end on screen or below y 208.
     */
    static boolean drawTextBox(Painter painter, String text, int startIndex, int x, int y, int align, int maxLines, int width, boolean pipeBreak, int palette, int lineHeight, int font)
    {
        fontSprite.currentPalette = palette;
        int endIndex = startIndex;
        int length = text.length();
        for (; maxLines > 0; maxLines--)
        {
            boolean wrappedAtSpace = true;
            if (!pipeBreak)
            {
                int scan = startIndex;
                int lineWidth = 0;
                while (scan < length)
                {
                    int glyph;
                    if ((glyph = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae".indexOf(text.charAt(scan))) < 0)
                    {
                        glyph = 0;
                    }
                    int frame = glyph + font * charsetLength;
                    if ((lineWidth += fontSprite.getFrameWidth(frame, 0) - charSpacing[font]) < width - charSpacing[font])
                    {
                        scan++;
                        continue;
                    }
                    for (endIndex = scan; endIndex > startIndex && text.charAt(endIndex) != ' '; endIndex--)
                    {
                    }
                    if (--endIndex > startIndex)
                    {
                        endIndex++;
                    }
                    else
                    {
                        endIndex = scan - 1;
                        wrappedAtSpace = false;
                    }
                    break;
                }
                if (scan == length)
                {
                    endIndex = length;
                }
            }
            else
            {
                for (; endIndex < length && text.charAt(endIndex) != '|'; endIndex++)
                {
                }
            }
            // Lines below the screen end the loop, and lines more than one line height above the
            // top are skipped, so long scrolling texts cost little.
            if (y > 208)
            {
                return false;
            }
            if (y >= -lineHeight)
            {
                drawTextLine(painter, text, startIndex, endIndex, x, y, align, font);
            }
            if (endIndex == length)
            {
                if (y < 0)
                {
                    return true;
                }
                return false;
            }
            y += lineHeight;
            endIndex++;
            startIndex = endIndex;
            if (!wrappedAtSpace)
            {
                startIndex--;
            }
        }
        if (y < 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Looks up each character's glyph, falling back to position 0 when the character is not in the
     * list, and sums the widths. align 8 ends the line at x, align 1 centres it on x, and any
     * other value starts it at x; align 4 skips the width sum.
     */
    private static void drawTextLine(Painter painter, String text, int startIndex, int endIndex, int x, int y, int align, int font)
    {
        int cursorX = x;
        int advance = 0;
        int i = startIndex;
        while (i < endIndex)
        {
            int glyph;
            if ((glyph = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae".indexOf(text.charAt(i))) < 0)
            {
                glyph = 0;
            }
            glyphIndices[i - startIndex] = (short)glyph;
            if (glyph >= 0 && align != 4)
            {
                int frame = glyph + font * charsetLength;
                advance += fontSprite.getFrameWidth(frame, 0) - charSpacing[font];
            }
            i++;
        }
        if (align == 8)
        {
            cursorX = x - advance;
        }
        else if (align == 1)
        {
            cursorX = x - advance / 2;
        }
        int i2 = startIndex;
        while (i2 < endIndex)
        {
            int frame = glyphIndices[i2 - startIndex] + font * charsetLength;
            fontSprite.drawSequence(painter, frame, cursorX, y, 0, 0, 0);
            if (frame >= 0)
            {
                cursorX += fontSprite.getFrameWidth(frame, 0) - charSpacing[font];
            }
            i2++;
        }
    }

    // result[0] 为行数, result[1] 为最宽行的宽度
    static int measureText(String text, int startIndex, int maxWidth, boolean pipeBreak, int font, byte[] result)
    {
        if (text == null)
        {
            return 0;
        }
        // Finds line breaks the same way drawTextBox does, but only measures. It stores the line
        // count in result[0] and the widest line in result[1], both as bytes, so callers read a
        // width above 127 with & 0xFF.
        int cursorStart = startIndex;
        int length = text.length();
        int lineCount = 0;
        int lineWidth = maxWidth;
        int longest = 0;
        while (true)
        {
            boolean wrappedAtSpace = true;
            if (!pipeBreak)
            {
                int scan = startIndex;
                lineWidth = 0;
                while (scan < length)
                {
                    int glyph;
                    if ((glyph = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae".indexOf(text.charAt(scan))) < 0)
                    {
                        glyph = 0;
                    }
                    int frame = glyph + font * charsetLength;
                    if ((lineWidth += fontSprite.getFrameWidth(frame, 0) - charSpacing[font]) < maxWidth - charSpacing[font])
                    {
                        scan++;
                        continue;
                    }
                    // Moving back to the last space takes the widths of the characters carried
                    // over to the next line off this line's width, plus one space width.
                    cursorStart = scan;
                    char ch;
                    while (cursorStart > startIndex && (ch = text.charAt(cursorStart)) != ' ')
                    {
                        cursorStart--;
                        int backGlyph;
                        if ((backGlyph = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}``\u00c4\u00c1\u00c0\u00c2\u00c3\u00dc\u00da\u00d9\u00db\u00d6\u00d3\u00d2\u00d4\u00d5\u00c9\u00c8\u00ca\u00cd\u00cc\u00ce\u00d1\u00c7\u0152\u00e4\u00e1\u00e0\u00e2\u00e3\u00fc\u00fa\u00f9\u00fb\u00f6\u00f3\u00f2\u00f4\u00f5\u00e9\u00e8\u00ea\u00ed\u00ec\u00ee\u00f1\u00e7\u0153\u00a5\u00a3\u20ac\u00bf\u00df\u00cb\u00eb\u00a1\u00cf\u00ef\u00aa\u00ae".indexOf(ch)) < 0)
                        {
                            backGlyph = 0;
                        }
                        int backFrame = backGlyph + font * charsetLength;
                        lineWidth -= fontSprite.getFrameWidth(backFrame, 0) - charSpacing[font];
                    }
                    cursorStart--;
                    lineWidth -= fontSprite.getFrameWidth(0, 0) - charSpacing[font];
                    if (cursorStart > startIndex)
                    {
                        cursorStart++;
                    }
                    else
                    {
                        cursorStart = scan - 1;
                        wrappedAtSpace = false;
                    }
                    break;
                }
                if (lineWidth > longest)
                {
                    longest = lineWidth;
                }
                if (scan == length)
                {
                    cursorStart = length;
                }
            }
            else
            {
                while (cursorStart < length && text.charAt(cursorStart) != '|')
                {
                    cursorStart++;
                }
            }
            lineCount++;
            if (cursorStart == length)
            {
                result[0] = (byte)lineCount;
                if (lineCount > 1)
                {
                    result[1] = (byte)longest;
                }
                else
                {
                    result[1] = (byte)lineWidth;
                }
                return lineCount;
            }
            cursorStart++;
            startIndex = cursorStart;
            if (!wrappedAtSpace)
            {
                startIndex--;
            }
        }
    }

    // save 为 true 时存档, 否则读档
    private static void saveRecords(boolean save)
    {
        // The record holds, in order: name length, name bytes, enteredNumber, nameCursor,
        // dayIndex, 45 daily scores, one group byte per question, 25 best scores as big-endian
        // pairs, and the tutorial flag. For example, a 4-letter name and 200 questions give 1 + 4
        // + 3 + 45 + 200 + 50 + 1 = 304 bytes. Only the first record of store "r" is used.
        RecordStore store = null;
        // Before reading, the profile is cleared and the save marked missing, so these stay empty
        // when no record exists.
        if (!save)
        {
            nameBuffer.delete(0, nameBuffer.length());
            enteredNumber = 0;
            nameCursor = -1;
            saveMissing = true;
        }
        try
        {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save)
            {
                int totalSize = 1 + nameBuffer.length() + 1 + 1 + 1  // 名字长度 + 名字数据 + enteredNumber + nameCursor + dayIndex
                                + 45                                  // 5 subjects * 9 scores
                                + questionData[0].length / 6 + questionData[1].length / 6 + questionData[2].length / 6 + questionData[3].length / 6 + questionData[4].length / 6  // 题目数据
                                + 50                                  // 5 subjects * 5 levels * 2 bytes (bestScores)
                                + 1;                                  // tutorialDone
                byte[] record = new byte[totalSize];
                int index = 0;
                record[index++] = (byte)nameBuffer.length();
                for (int i = 0; i < nameBuffer.length(); i++)
                {
                    record[index++] = (byte)nameBuffer.charAt(i);
                }
                record[index++] = (byte)enteredNumber;
                record[index++] = (byte)nameCursor;
                record[index++] = (byte)dayIndex;
                for (int s = 0; s < 5; s++)
                {
                    for (int d = 0; d < 9; d++)
                    {
                        record[index++] = scores[s][d];
                    }
                }
                for (int s = 0; s < 5; s++)
                {
                    for (int q = 0; q < questionData[s].length / 6; q++)
                    {
                        record[index++] = questionData[s][q * 6 + 4];
                    }
                }
                for (int s = 0; s < 5; s++)
                {
                    for (int l = 0; l < 5; l++)
                    {
                        record[index++] = (byte)(bestScores[s][l] >> 8);
                        record[index++] = (byte)(bestScores[s][l] & 0xFF);
                    }
                }
                record[index] = (byte)(tutorialDone ? 1 : 0);

                // An existing record is overwritten in place; otherwise the first one is added.
                if (enumeration.hasNextElement())
                {
                    store.setRecord(enumeration.nextRecordId(), record, 0, totalSize);
                }
                else
                {
                    store.addRecord(record, 0, totalSize);
                }
            }
            else if (enumeration.hasNextElement())
            {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int index = 0;
                byte nameLength = record[index++];
                for (int i = 0; i < nameLength; i++)
                {
                    nameBuffer.append((char)record[index++]);
                }
                enteredNumber = record[index++];
                nameCursor = record[index++];
                dayIndex = record[index++];
                for (int s = 0; s < 5; s++)
                {
                    for (int d = 0; d < 9; d++)
                    {
                        scores[s][d] = record[index++];
                    }
                }
                for (int s = 0; s < 5; s++)
                {
                    for (int q = 0; q < questionData[s].length / 6; q++)
                    {
                        questionData[s][q * 6 + 4] = record[index++];
                    }
                }
                for (int s = 0; s < 5; s++)
                {
                    for (int l = 0; l < 5; l++)
                    {
                        bestScores[s][l] = (short)((record[index++] << 8) + (record[index++] & 0xFF));
                    }
                }
                tutorialDone = record[index] == 1;
                saveMissing = false;
            }
            enumeration.destroy();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Loads /sou once: a short track count, one int end offset per track, then all track bytes.
     * soundOffsets[0] is 0, so track i spans soundOffsets[i] to soundOffsets[i + 1]. Later calls
     * return at once while the bank is loaded.
     */
    static void loadSoundBank()
    {
        try
        {
            if (soundData != null && trackKinds != null)
            {
                return;
            }
            soundData = null;
            trackKinds = null;
            String path = "/sou";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            short count = stream.readShort();
            trackKinds = new byte[count];
            soundOffsets = new int[count + 1];
            soundOffsets[0] = 0;
            for (int i = 1; i < count + 1; i++)
            {
                soundOffsets[i] = stream.readInt();
            }
            soundData = new byte[soundOffsets[count]];
            stream.readFully(soundData);
            stream.close();
            sfxTrack = -1;
            musicTrack = -1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a MIDI player for the track, skipping tracks of one byte or less, and notes the
     * track's kind byte.
     */
    static void loadTrack(int track)
    {
        try
        {
            int length;
            if ((length = soundOffsets[track + 1] - soundOffsets[track]) <= 1)
            {
                return;
            }
            trackStream = new ByteArrayInputStream(soundData, soundOffsets[track], length);
            trackKinds[track] = (byte)trackStream.read();
            player = Manager.createPlayer(trackStream, "audio/midi");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts a track on the one shared player. The kind byte, read as the track's first byte,
     * picks music (0, MIDI) or effect (AMR). A track already playing (state 400, Player.STARTED)
     * is left alone, and an effect does not interrupt a playing player. Music is skipped while
     * muted, on the AppConfig screen, or while menu music is due to resume. Otherwise the old
     * player is closed first.
     */
    static void playTrack(int track)
    {
        if (track < 0)
        {
            return;
        }
        if (sfxMuted && musicMuted)
        {
            return;
        }
        if (soundData == null)
        {
            loadSoundBank();
        }
        try
        {
            if ((musicTrack == track || sfxTrack == track) && player != null && player.getState() == 400)
            {
                return;
            }
            if (musicTrack != track || sfxTrack != track || player == null)
            {
                int length;
                if ((length = soundOffsets[track + 1] - soundOffsets[track]) <= 1)
                {
                    return;
                }
                trackStream = new ByteArrayInputStream(soundData, soundOffsets[track], length);
                trackKinds[track] = (byte)trackStream.read();
                if (trackKinds[track] == 1 && player != null && player.getState() == 400)
                {
                    return;
                }
                if (trackKinds[track] == 0)
                {
                    if (musicMuted)
                    {
                        return;
                    }
                    if (screenState == 24)
                    {
                        return;
                    }
                    if (returnToMenu && resumeMusic)
                    {
                        return;
                    }
                    closePlayer();
                    musicTrack = track;
                    player = Manager.createPlayer(trackStream, "audio/midi");
                }
                else
                {
                    if (sfxMuted)
                    {
                        return;
                    }
                    closePlayer();
                    player = Manager.createPlayer(trackStream, "audio/amr");
                    sfxTrack = track;
                }
                trackStream = null;
            }
            player.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the shared player. If it was playing, it notes whether music or effects should resume,
     * going by the kind of the given track.
     */
    static void stopTrack(int track)
    {
        try
        {
            if (player == null)
            {
                return;
            }
            if (player.getState() == 400)
            {
                if (trackKinds[track] == 0)
                {
                    resumeMusic = true;
                }
                else
                {
                    resumeSfx = true;
                }
            }
            player.stop();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and drops the shared player; later playTrack calls create a new one.
     */
    private static void closePlayer()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            if (player != null)
            {
                player.close();
                player = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the typed number and the digits shown on screen 13.
     */
    private static void resetInput()
    {
        inputStep = 0;
        inputValue = 0;
        inputText.delete(0, inputText.length());
    }

    /**
     * Multi-tap name entry. Keys 2 to 9 select letter groups 0 to 7 and key 0 a space. Pressing
     * the same key again within 1000 ms replaces the last letter with the group's next one,
     * wrapping around: '2' twice gives A, then B. A new key appends the group's first letter while
     * the name is shorter than 7. Delete removes the last letter and sets inputValue to -1, so the
     * next key appends a letter instead of cycling.
     */
    private static void readLetterInput()
    {
        int group = -1;
        if (isPressed(64))
        {
            group = 0;
        }
        else if (isPressed(128))
        {
            group = 1;
        }
        else if (isPressed(256))
        {
            group = 2;
        }
        else if (isPressed(512))
        {
            group = 3;
        }
        else if (isPressed(1024))
        {
            group = 4;
        }
        else if (isPressed(2048))
        {
            group = 5;
        }
        else if (isPressed(4096))
        {
            group = 6;
        }
        else if (isPressed(8192))
        {
            group = 7;
        }
        else if (isPressed(16))
        {
            group = 8;
        }
        else if (isPressed(16388))
        {
            inputStep = 0;
            if (nameBuffer.length() > 0)
            {
                nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                inputValue = -1;
            }
        }
        if (group > -1)
        {
            if (System.currentTimeMillis() - phaseStartMs < 1000L && inputValue == group)
            {
                inputStep++;
                if (inputStep >= letterGroups[group].length)
                {
                    inputStep = 0;
                }
                nameBuffer.setCharAt(nameBuffer.length() - 1, letterGroups[group][inputStep]);
            }
            else if (nameBuffer.length() < 7)
            {
                inputStep = 0;
                nameBuffer.append(letterGroups[group][inputStep]);
                inputValue = group;
            }
            phaseStartMs = System.currentTimeMillis();
        }
    }

    /**
     * Digit entry. In append mode (the profile number) it keeps at most two digits and ignores a
     * leading 0, because inputStep is stepped back before the increment; it returns the value on
     * every call. Otherwise any number of digits is appended, and the method returns the value
     * only when the 65536 key is pressed, else -1. Delete drops the last digit by dividing by 10.
     */
    private static int readNumberInput(boolean append)
    {
        int digit = -1;
        if (isPressed(16))
        {
            digit = 0;
        }
        else if (isPressed(32))
        {
            digit = 1;
        }
        else if (isPressed(64))
        {
            digit = 2;
        }
        else if (isPressed(128))
        {
            digit = 3;
        }
        else if (isPressed(256))
        {
            digit = 4;
        }
        else if (isPressed(512))
        {
            digit = 5;
        }
        else if (isPressed(1024))
        {
            digit = 6;
        }
        else if (isPressed(2048))
        {
            digit = 7;
        }
        else if (isPressed(4096))
        {
            digit = 8;
        }
        else if (isPressed(8192))
        {
            digit = 9;
        }
        else if (isPressed(16388))
        {
            inputStep--;
            if (inputStep < 0)
            {
                inputStep = 0;
            }
            inputValue /= 10;
            if (append)
            {
                return inputValue;
            }
            return -1;
        }
        else if (isPressed(65536))
        {
            return inputValue;
        }
        if (digit > -1)
        {
            if (append)
            {
                if (inputStep < 2)
                {
                    if (inputStep == 0 && digit == 0)
                    {
                        inputStep--;
                    }
                    else
                    {
                        inputValue = inputValue * 10 + digit;
                    }
                }
                else
                {
                    inputStep--;
                }
            }
            else
            {
                inputValue = inputValue * 10 + digit;
            }
            inputStep++;
        }
        if (append)
        {
            return inputValue;
        }
        return -1;
    }

    // ===== 静态初始化块 =====
    static
    {
        byte[] table = 
        {
            0, -35, -36, -10, -22, 36, 22, 30, 36, -10
        };
        // Twenty image slots, one answer log entry for each of 150 question indices, and one
        // animation state per menu item.
        images = new Image[20];
        renderingOffscreen = false;
        transitionStep = 0;
        nameBuffer = new StringBuffer();
        nameCursor = -1;
        answerLog = new byte[150];
        sheetFiles = new String[]
        {
            "/buttons.bsprite", 
            "/Answer_SO.bsprite", 
            "/Answer_NA.bsprite", 
            "/Answer_pic.bsprite", 
            "/Answer_AH.bsprite", 
            "/Answer_SC.bsprite", 
            "/Answer_lo.bsprite", 
            "/Logic_01.bsprite", 
            "/Logic_02.bsprite", 
            "/Question_SO.bsprite", 
            "/Question_AH.bsprite", 
            "/Question_AH_1.bsprite", 
            "/Question_NA.bsprite", 
            "/Question_SC.bsprite", 
            "/Question_lo.bsprite", 
            "/cha_1.bsprite", 
            "/barrel.bsprite", 
            "/crab.bsprite", 
            "/cricket.bsprite", 
            "/scorpion.bsprite", 
            "/candle.bsprite", 
            "/Logic_circle.bsprite", 
            "/Logic_block.bsprite", 
            "/hand_ring.bsprite", 
            "/football.bsprite", 
            "/time_number.bsprite"
        };
        subjectFiles = new String[]
        {
            "/Society.strings", 
            "/Logic.strings", 
            "/Nature.strings", 
            "/Arts.strings", 
            "/Science.strings"
        };
        badgeColors = new int[]
        {
            16171676, 
            16053132, 
            11793550, 
            10405878, 
            15250883
        };
        choiceState = new byte[3];
        dialogState = new byte[3];
        markState = new byte[3];
        answerState = new byte[3];
        iconState = new byte[10][3];
        startMusic = true;
        optionColors = new int[]
        {
            14950912, 
            16750095, 
            5425666, 
            29439, 
            16711831
        };
        charSpacing = new int[]
        {
            2, 
            2
        };
        glyphIndices = new short[50];
        inputText = new StringBuffer();
        letterGroups = new char[][]
        {
            new char[]
            {
                'A', 
                'B', 
                'C'
            }, 
            new char[]
            {
                'D', 
                'E', 
                'F'
            }, 
            new char[]
            {
                'G', 
                'H', 
                'I'
            }, 
            new char[]
            {
                'J', 
                'K', 
                'L'
            }, 
            new char[]
            {
                'M', 
                'N', 
                'O'
            }, 
            new char[]
            {
                'P', 
                'Q', 
                'R', 
                'S'
            }, 
            new char[]
            {
                'T', 
                'U', 
                'V'
            }, 
            new char[]
            {
                'W', 
                'X', 
                'Y', 
                'Z'
            }, 
            new char[]
            {
                ' '
            }
        };
    }
}
