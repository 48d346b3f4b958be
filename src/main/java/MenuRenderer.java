/*
 * Draws every screen of the game on a 176x208 display and turns key presses into state changes,
 * using MIDP graphics, a DirectGraphics flip and the RMS record store. renderFrame is the
 * per-frame entry point: it sets a re-entry guard, reads keys, picks the screen or the off-screen
 * backBuffer as target, then branches on GameCanvas.gameState and, inside menu state 5, on
 * GameCanvas.nextState. Screens share static cursors, timers and frame counters that are reset
 * when a screen is entered and advanced once per frame; several screens paint their static layer
 * into backBuffer once and copy it each frame. drawHud paints the HUD and the pause menu and acts
 * on that menu's keys, while drawScroll feeds newly exposed map rows into the ring-shaped map
 * buffer during play. loadHighScores and saveScores read and write one 75-byte record: nine bytes
 * per score entry (eight entries fill 72 bytes) followed by auto-fire, sound and device bytes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method here is static, so the class works as a set of functions over shared
 * static state plus the static fields of GameCanvas; nothing is ever instantiated.
 */
public class MenuRenderer {
    // Key sequence that toggles the cheat on the options screen
    static final int[] cheatKeys = {
        256, 65536, 32768, 2048
    };
    /**
     * Cleared each time the main menu is drawn and set when a new game starts, so the start-game
     * step can tell a fresh start (reset lives, score and level) from continuing into another
     * level; the high-score table also checks it before playing sound 9 on exit.
     */
    static boolean inGame = false;
    // Rank names shown on the stage-clear screen
    public static final String[] RANK_NAMES = {
        "Sergeant", "Captain", "Major", "Colonel", "General"
    };
    // Cheat sequence detection
    static int cheatStep = 0;
    /**
     * Set to 10 when the cheat toggles and counted down once per options frame; frames where it is
     * odd (9, 7, 5, 3, 1) paint the screen black, giving five alternating black frames as
     * feedback.
     */
    static int blinkTimer = 0;
    /**
     * Time of the last matched key of the cheat sequence; if more than 1000 ms pass without the
     * next key, cheatStep falls back to 0 and the sequence must start again.
     */
    static long lastKeyTime = 0L;
    // Menu/screen state
    public static boolean scoresLoaded = false;
    /**
     * Shared time stamp: the splash step sets it so the loading screen waits 2000 ms before
     * drawing, the about screen shows its header for 5000 ms after it, and the ending leaves on
     * its own 5000 ms after the last line appears.
     */
    public static long stateTime = 0;
    /**
     * The main menu reads keys only while this is zero or below and decrements it every frame;
     * screens that return to the menu set it to 1 or 3, so the menu skips input for that many
     * frames. It keeps decreasing below zero.
     */
    public static int menuDelay = 0;
    /**
     * Accumulates scrollDelta in drawScroll and is pulled back by 160 once it reaches 160; on a
     * wrap of the map ring it is set to the height just drawn.
     */
    public static int scrollOffset = 0;
    /**
     * Frame count of the current score screen: the high-score table uses it for the title slide
     * and row blink, name entry uses 0 to paint the full screen once and its low bits for the
     * letter blink. Leaving name entry sets it to -1 so that the increment at the end of that
     * frame hands 0 to the table.
     */
    public static int frameCounter = 0;
    /**
     * Raised when the game-over sequence finishes and hands control to the score screens.
     */
    public static boolean rankPending = false;
    /**
     * Incremented once per stage clear, each time the stage-clear step moves on to the summary.
     */
    public static int loadCount = 0;
    // Height offsets for the edges of the mega ray
    static final int[] tiltOffsets = new int[]{
            6, 4, 3, 2, 1, 1, 0, 0, 0, 0,
            0, 0, 0, 1, 1, 2, 3, 4, 6
    };
    // Selection cursor position
    static int selectedOption = 0;
    /**
     * Frame count of the about screen. Zero marks the first frame (background painted into
     * backBuffer, time stamped); after the header phase, creditsPos / 12 picks the first credit
     * line and creditsPos % 12 the pixel offset of the scroll.
     */
    public static int creditsPos = 0;
    // Off-screen buffer for menu screens and the pause screen
    static Image backBuffer = Image.createImage(176, 208);
    /**
     * Row of 18-pixel portraits in image 47 drawn at the left of the briefing box.
     */
    public static int spriteRow;
    /**
     * Table index of the score just entered, or -1 when the score did not place; the table blinks
     * that row and name entry writes the edited name into it.
     */
    public static int selectedRank = 0;
    /**
     * Index 0..2 of the letter being edited; confirming on the last letter makes it 3, which saves
     * and opens the score table.
     */
    public static int nameCursor;
    /**
     * Working copy of the three letters; each letter is stepped through 'A'..'Z' with wrap-around,
     * so 'Z' plus one gives 'A'.
     */
    public static char[] nameChars = new char[3];
    // Ending text scrolling
    public static int endingTimer = 0;
    /**
     * Index of the ending line drawn at the top edge; it advances every 12 frames, the height of
     * one text line.
     */
    public static int endingRow = 0;
    /**
     * Frame count of the ending that moves two 32x32 sprites 2 pixels per frame, one downward from
     * above the top edge and one upward from the bottom.
     */
    public static int endingSlide;
    public static long spareTime = 0;
    /**
     * Frames since the options or layout screen was opened; 0 triggers that screen's one-time
     * setup and the first paint of its static part into backBuffer.
     */
    public static int stepCount = 0;
    /**
     * Grows by 6 each options frame while auto-fire is selected; its value modulo 16 sets the
     * vertical phase of the animated stripes.
     */
    public static int stripeOffset = 0;
    /**
     * Options-screen copy of the sound setting, loaded from GameCanvas.soundDisabled when the
     * screen opens and written back only when the player accepts.
     */
    public static boolean soundOff;
    /**
     * Options-screen copy of the auto-fire setting, handled like soundOff: loaded on entry,
     * written back only on accept.
     */
    public static boolean autoFireOpt;
    /**
     * Frame counter of play; when it is 0 or 8 modulo 16, that is every eighth frame, the HUD is
     * flagged for a repaint.
     */
    public static int blinkCounter = 0;
    // Background pattern for menu screens
    public static byte[] backgroundTiles = new byte[] {
            0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 4, 5, 6, 7, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16,
            14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10,
            8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13,
            11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16,
            14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10,
            8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13,
            11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16,
            14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10,
            8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13,
            11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16,
            14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22,
            11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16,
            14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10,
            8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18,
            14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9,
            10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11,
            12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20,
            8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11,
            12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14,
            15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11,
            12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 23, 24, 25, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26,
            27, 28, 26, 27, 28, 26, 27, 28, 26, 29, 30
        };
    // Mission briefing text for each level
    static final String[][] levelMessages = {
        // Level 0 - no briefing
        new String[]{},
        // Level 1 - huge bomber
        new String[]{
            "I've detected a",
            "huge bomber in",
            "front of you",
            "Try to shoot the",
            "M-guns first!"
        },
        // Level 2 - no briefing
        new String[]{},
        // Level 3 - U-boat
        new String[]{
            "The russian navy",
            "has a",
            "secret U-boat!",
            "try to stay away",
            "from its turrets ..."
        },
        // Level 4 - ice canyon
        new String[]{
            "We're now in an ice",
            "canyon ...",
            "avoid the icebergs",
            "and don't crash",
            "your plane !"
        },
        // Levels 5 to 10 - no briefing
        new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}, new String[]{}
        };
    // Help screen layouts for different device types (A, B, C)
    static final String[] helpLayoutB = new String[]{
            "plane movements:",
            "pad or keys 2, 4, 6, 8",
            "",
            "megaray:",
            "keep pad or",
            "5 pressed to load",
            "",
            "",
            "megabomb:",
            "left select key or key 0",
            "",
            "menu:",
            "right select key"
        };
    // Layout A help text
    static final String[] helpLayoutA = new String[]{
            "plane movements:",
            "pad",
            "",
            "fire:",
            "any key from 0 to 9",
            "keep key pressed",
            "to charge beam",
            "",
            "megabomb:",
            "keys * and #",
            "",
            "menu:",
            "right and left select keys"
        };
    // Layout C help text
    static final String[] helpLayoutC = new String[]{
            "plane movements:",
            "pad or keys 2, 4, 6, 8",
            "",
            "megaray:",
            "keep pad or",
            "5 pressed to load",
            "",
            "",
            "megabomb:",
            "left select key or key 7",
            "",
            "menu:",
            "right select key"
        };
    // Ending text shown after the final stage
    static final String[] endingLines = new String[]{
            "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "Well done!", "", "",
            "You just finished the first", "phase of the combat!", "You're now at the threshold", "of the enemy arsenal.",
            "It's gonna be a bitch of", "a battle, but the fate", "of the world is in your", "hands ...", "you can't give up now!",
            "", "", "Complete the combat in", "Siberian Strike - Ep II!", "", ""
        };
    // Glyph widths of the proportional font, indexed from space (ASCII 32)
    // Characters: space !"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\]^_`abcdefghijklmnopqrstuvwxyz{|}~
    static final byte[] charWidths = new byte[]{
            4,5,5,7,7,8,7,4,5,5,7,7,4,5,3,6,7,4,7,7,7,7,7,7,7,7,3,4,7,5,7,6,8,7,
            7,7,7,7,7,7,7,5,6,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,7,4,6,4,7,8,4,7,7,7,
            7,7,6,7,7,3,4,7,3,7,7,7,7,7,7,7,5,7,7,7,7,7,7,5,8,5,6,8
        };
    // Header of the about screen
    static final String[] creditsHeader = new String[]{
            "Siberian Strike",
            "version " + Sib.instance.getAppProperty("MIDlet-Version"),
            "copyright Example Studio 2003",
            "",
            "info & support :",
            "www.studio.example",
            "support@studio.example"
        };
    /**
     * Scrolled past one line every 12 frames on the about screen; the line index wraps modulo the
     * array length, so the list repeats, and the empty strings act as spacer rows.
     */
    static final String[] creditsLines = new String[]{
            "Nokia S60 Version:",
            "",
            "Code",
            "Alex Martin",
            "Sam Lee",
            "",
            "Game Design",
            "Chris Moreau",
            "Dana Wu",
            "",
            "Art Direction",
            "Robin Blanc",
            "",
            "Sound Design",
            "Kim Roche",
            "",
            "Project Manager",
            "Pat Durand",
            "",
            "Test",
            "Jordan Fox",
            "Taylor Grant",
            "Morgan Hale",
            "Casey Price",
            "",
            "Test Coordinator",
            "Jamie Stone",
            "",
            "",
            "Original Palm Team:",
            "",
            "Code",
            "Drew Lambert",
            "",
            "Game Design",
            "Chris Moreau",
            "",
            "Graphic Design",
            "Robin Blanc",
            "",
            "Sound Design",
            "Kim Roche",
            "",
            "Project Manager",
            "Robin Blanc",
            "",
            "",
            "",
            ""
    };
    // Debug values
    static int timerDisplay = -1;
    static int lastSelected = -1;
    static int lastCheck = -1;

    // Draws the game HUD (score, lives, bombs) and the pause menu, and handles its input
    public static final void drawHud(Graphics g) {
        // Remember the score shown in the HUD
        GameCanvas.shownScore = GameCanvas.score;
        // Format score into 5 digits with leading zeros
        String scoreText = "";
        // Builds exactly five digits by taking the lowest digit each pass and putting it in front,
        // so 1234 becomes "01234"; from 100000 upward only the low five digits show, e.g. 123456
        // gives "23456".
        int scr = GameCanvas.score;
        for (int digit = 0; digit < 5; digit++) {
            scoreText = scr % 10 + scoreText;
            scr /= 10;
        }

        // Draw top status bar area
        GameCanvas.drawSprite(g, 35, 0, 0, 0, 0, 176, 24);
        // Draw bottom status bar area
        GameCanvas.drawSprite(g, 35, 0, 184, 0, 24, 176, 24);
        // Draw left side panel
        GameCanvas.drawSprite(g, 36, 0, 24, 0, 0, 8, 160);
        // Draw right side panel
        GameCanvas.drawSprite(g, 36, 168, 24, 8, 0, 8, 160);
        // Draw player badge
        GameCanvas.drawSprite(g, 47, 7, 188, 0, GameCanvas.playerType * 54 / 3, 66, 18);
        // Draw score text
        GameCanvas.drawText(g, scoreText, 28, 9, 0);
        // Draw lives remaining icons
        int livesDisplay = GameCanvas.lives;
        // Icons stop at four so they fit the bar; five or more lives still show four icons.
        if (GameCanvas.lives > 4) livesDisplay = 4;
        // Icon i sits 12 pixels further left than icon i-1, at x = 157, 145, 133, 121.
        for (int i = 0; i < livesDisplay; i++) {
            GameCanvas.drawSprite(g, 45, 157 - i * 12, 8, 0, 0, 12, 9);
        }

        // Draw bombs remaining icons
        int bombsDisplay = GameCanvas.bombs;
        // Same cap of four as for lives; bomb icons go at x = 155 - 10 * i on the bottom bar.
        if (GameCanvas.bombs > 4) bombsDisplay = 4;
        for (int i = 0; i < bombsDisplay; i++) {
            GameCanvas.drawSprite(g, 46, 155 - i * 10, 192, 0, 0, 10, 9);
        }

        // Draw the icon next to the score
        GameCanvas.drawSprite(g, 0, 10, 9, 0, 0, 12, 8);
        // Start pause menu rendering
        GameCanvas.redrawNeeded = false;
        // Covers the 160x160 play field with an 8x8 grid of 20x20 cells, drawing image 32 once per
        // cell.
        for (int cx = 0; cx < 8; cx++) {
            for (int cy = 0; cy < 8; cy++) {
                // Resetting the clip to the whole screen first makes the following clipRect
                // produce exactly the cell rectangle, rather than its overlap with whatever clip
                // was left from earlier drawing.
                g.setClip(0, 0, 176, 208);
                g.clipRect(GameCanvas.fieldX + cx * 20, cy * 20 + GameCanvas.fieldY, 20, 20);
                // The image is drawn at the cell origin, so the clip keeps only its top-left 20x20
                // part in every cell.
                g.drawImage(GameCanvas.images[32], GameCanvas.fieldX + cx * 20, cy * 20 + GameCanvas.fieldY, 0);
            }
        }

        // Draw pause screen title
        GameCanvas.drawSprite(g, 64, GameCanvas.fieldX + 62, 15 + GameCanvas.fieldY, 179, 0, 35, 13);
        // Draw menu item positions and sizes
        int itemX = 0, itemW = 0;
        // Each item gets a source x and width inside the label strip; image 44 draws the cursored
        // item and image 43 the others, one row every 12 pixels starting 48 pixels below the field
        // top.
        for (int item = 0; item < 5; item++) {
            switch (item) {
                case 0: { // Continue button
                    itemX = 0;
                    itemW = 38;
                    break;
                }
                case 1: { // Sound toggle
                    itemX = 507;
                    itemW = 32;
                    break;
                }
                case 2: { // Auto-fire toggle
                    itemX = 235;
                    itemW = 46;
                    break;
                }
                case 3: { // Main menu
                    itemX = 80;
                    itemW = 71;
                    break;
                }
                case 4: { // Exit game
                    itemX = 151;
                    itemW = 52;
                    break;
                }
            }
            // Draw toggle button for option (index 2)
            if (item == 2) {
                // The toggle word is cut from x 203 (14 wide) when the option is on and from x 217
                // (18 wide) when off; the label and the word are centred together with an 8-pixel
                // gap.
                int srcX, srcW;
                if (GameCanvas.autoFireOption) {
                    srcX = 203;
                    srcW = 14;
                } else {
                    srcX = 217;
                    srcW = 18;
                }
                // Example with auto-fire on: itemW 46, srcW 14 gives (160 - 68) / 2 = 46, so the
                // label starts 46 pixels into the field and the word at 46 + 46 + 8 = 100.
                int itemLeft = (160 - (itemW + srcW + 8)) / 2;
                // Only the toggle word switches to the highlight image when this row has the
                // cursor; the label itself stays in image 43.
                if (item == GameCanvas.menuCursor) {
                    GameCanvas.drawSprite(g, 44, GameCanvas.fieldX + itemLeft + itemW + 8, 48 + item * 12 + GameCanvas.fieldY, srcX, 0, srcW, 11);
                } else {
                    GameCanvas.drawSprite(g, 43, GameCanvas.fieldX + itemLeft + itemW + 8, 48 + item * 12 + GameCanvas.fieldY, srcX, 0, srcW, 11);
                }
                GameCanvas.drawSprite(g, 43, GameCanvas.fieldX + itemLeft, 48 + item * 12 + GameCanvas.fieldY, itemX, 0, itemW, 11);
            } else if (item == 1) { // Draw toggle button for sound option
                // Sound shows the "on" word when soundDisabled is false, the reverse sense of the
                // flag.
                int srcX, srcW;
                if (!GameCanvas.soundDisabled) {
                    srcX = 203;
                    srcW = 14;
                } else {
                    srcX = 217;
                    srcW = 18;
                }
                // Example with sound enabled: itemW 32, srcW 14 gives (160 - 54) / 2 = 53, word at
                // 53 + 32 + 8 = 93.
                int itemLeft = (160 - (itemW + srcW + 8)) / 2;
                if (item == GameCanvas.menuCursor) {
                    GameCanvas.drawSprite(g, 44, GameCanvas.fieldX + itemLeft + itemW + 8, 48 + item * 12 + GameCanvas.fieldY, srcX, 0, srcW, 11);
                } else {
                    GameCanvas.drawSprite(g, 43, GameCanvas.fieldX + itemLeft + itemW + 8, 48 + item * 12 + GameCanvas.fieldY, srcX, 0, srcW, 11);
                }
                GameCanvas.drawSprite(g, 43, GameCanvas.fieldX + itemLeft, 48 + item * 12 + GameCanvas.fieldY, itemX, 0, itemW, 11);
            } else {
                // Draw standard menu item
                if (item == GameCanvas.menuCursor) {
                    // Plain items are centred alone; the main-menu label of width 71 lands at (160
                    // - 71) / 2 = 44.
                    GameCanvas.drawSprite(g, 44, GameCanvas.fieldX + (160 - itemW) / 2, 48 + item * 12 + GameCanvas.fieldY, itemX, 0, itemW, 11);
                } else {
                    GameCanvas.drawSprite(g, 43, GameCanvas.fieldX + (160 - itemW) / 2, 48 + item * 12 + GameCanvas.fieldY, itemX, 0, itemW, 11);
                }
            }
        }

        // Handle menu navigation input
        if ((GameCanvas.keysPressed & GameCanvas.downMasks[GameCanvas.inputProfile]) != 0) {
            // Move selection down
            GameCanvas.menuCursor++;
        } else if ((GameCanvas.keysPressed & GameCanvas.upMasks[GameCanvas.inputProfile]) != 0) {
            // Move selection up
            GameCanvas.menuCursor--;
        } else if (GameCanvas.keysPressed != 0) {
            // Select pause menu option
            switch (GameCanvas.menuCursor) {
                // Resuming clears hideTransition, which lets renderFrame run the simulation again
                // and stops it drawing this menu; frameDelta is reset as well.
                case 0: { // Continue - resume game
                    GameCanvas.gameState = 1;
                    // The record written also holds the sound and auto-fire flags, so toggles made
                    // in this menu are stored when play resumes.
                    saveScores(); // Save progress
                    GameCanvas.frameDelta = 0L;
                    GameCanvas.hideTransition = 0;
                    break;
                }
                case 1: { // Sound toggle
                    // Unlike the options screen, this menu changes the live flag at once, with no
                    // working copy.
                    GameCanvas.soundDisabled = !GameCanvas.soundDisabled;
                    break;
                }
                case 2: { // Auto-fire toggle
                    GameCanvas.autoFireOption = !GameCanvas.autoFireOption;
                    // The active auto-fire flag follows the stored option immediately.
                    GameCanvas.autoFire = GameCanvas.autoFireOption;
                    break;
                }
                case 3: { // Return to main menu
                    // State 5 with nextState 0 is the main menu; menuDelay 3 makes it ignore keys
                    // for three frames, and the game data is reset with initGame before the record
                    // is saved.
                    GameCanvas.gameState = 5;
                    GameCanvas.nextState = 0;
                    menuDelay = 3;
                    GameCanvas.menuCursor = 0;
                    System.gc();
                    GameCanvas.initGame();
                    saveScores();
                    GameCanvas.playSound(9);
                    GameCanvas.hideTransition = 0;
                    break;
                }
                case 4: { // Quit game
                    // State 2 has no branch in renderFrame, so nothing more is drawn by this class
                    // once it is set; the record is saved before the state changes.
                    GameCanvas.gameState = 2;
                    saveScores(); // Save before quitting
                    GameCanvas.hideTransition = 0;
                    break;
                }
            }
        }
        // Wrap menu selection to keep it within bounds
        if (GameCanvas.menuCursor >= 5) {
            // Down from the last of the five items returns to the first.
            GameCanvas.menuCursor = 0;
        }
        if (GameCanvas.menuCursor < 0) {
            // Up from the first item wraps to the last, index 4.
            GameCanvas.menuCursor = 4;
        }
    }

    // Draws the newly scrolled-in rows into the map buffer
    public static final void drawScroll() {
        // Levels 3 and 4 do not redraw the scroll layer here
        if (GameCanvas.levelIndex != 3 && GameCanvas.levelIndex != 4) {
            // Only draw if scrolling
            if (GameCanvas.scrollDelta == 0) {
                // Nothing new has scrolled into view this frame, so the buffer is left as it is.
                return;
            }
            // Draw the scroll layer
            if (GameCanvas.tiledMap) {
                // The section whose rows are entering the view; it steps back by one each time
                // drawing wraps past the bottom of the ring, so the following rows come from the
                // previous section.
                int section = GameCanvas.screen + 1;
                // The map buffer is a ring of 160 pixel rows and scrollPos / 8 is the pixel
                // scroll. Example: scrollPos 800 gives 100 pixels and drawY (160 - 100) % 160 =
                // 60; renderFrame shows ring rows 60..159 at the top of the field, so new rows go
                // in at row 60.
                int drawY = (160 - GameCanvas.scrollPos / 8) % 160;
                // Adjust animation position
                if (scrollOffset >= 160) {
                    scrollOffset -= 160;
                }
                scrollOffset += GameCanvas.scrollDelta;
                int dy = 0;
                // Get graphics context for map buffer
                Graphics g = GameCanvas.mapBuffer.getGraphics();
                // Get image for current tileset
                Image tileImage = GameCanvas.images[GameCanvas.currentTileSet];
                // Fills scrollDelta pixel rows in pieces: each pass draws at most the rest of the
                // current tile row and stops at the bottom of the ring, then moves on.
                while (dy < GameCanvas.scrollDelta) {
                    // Get map index for current section
                    int sectionIndex = GameCanvas.clamp(section, 0, GameCanvas.mapSectionCount - 1);
                    // Two lookups turn a section into a map: mapSections gives the section's entry
                    // and mapBySection maps that entry to a map index.
                    int mapIndex = GameCanvas.mapBySection[GameCanvas.mapSections[sectionIndex]];

                    // Update map data for current section
                    GameCanvas.mapCols = GameCanvas.mapWidths[mapIndex];
                    GameCanvas.mapRows = GameCanvas.mapHeights[mapIndex];
                    GameCanvas.currentMap = GameCanvas.mapTiles[mapIndex];
                    GameCanvas.currentTileSet = GameCanvas.tileSetImages[mapIndex];
                    tileImage = GameCanvas.images[GameCanvas.currentTileSet];
                    // Calculate row position
                    int j = GameCanvas.mapRows / (160 / GameCanvas.tileHeight) - 1 - GameCanvas.mapSections[sectionIndex] + GameCanvas.mapFirstSections[mapIndex];
                    // Tile row within the 160-pixel block that holds drawY.
                    int tileRow = drawY / GameCanvas.tileHeight;
                    // Calculate remaining height visible
                    int remY = (tileRow + 1) * GameCanvas.tileHeight - drawY;
                    // A piece is never taller than the whole scroll step of this frame.
                    if (remY > GameCanvas.scrollDelta) {
                        remY = GameCanvas.scrollDelta;
                    }
                    // Ensure not beyond bottom
                    if (remY + drawY > 160) {
                        remY = 160 - drawY;
                    }
                    // Row in the map array; continuing the example, j = 2 and tileRow 3 give row
                    // 23.
                    int mapRow = tileRow + j * (160 / GameCanvas.tileHeight);
                    // Draw tiles for current row
                    for (int i = 0; i < GameCanvas.mapCols; i++) {
                        // Tile index to source position in a sheet of tilesPerRow tiles per row.
                        // Example: 8 per row, 16x16 tiles, tile 19 gives srcX 3 * 16 = 48 and srcY
                        // 2 * 16 = 32.
                        short tile = GameCanvas.currentMap[mapRow][i];
                        int srcX = tile % GameCanvas.tilesPerRow * GameCanvas.tileWidth;
                        int srcY = tile / GameCanvas.tilesPerRow * GameCanvas.tileHeight;
                        // Set clip and draw tile
                        if (GameCanvas.deviceType == 2) {
                            g.setClip(0, 0, 176, 208);
                            g.clipRect(i * GameCanvas.tileWidth, drawY, GameCanvas.tileWidth, remY);
                        } else {
                            g.setClip(i * GameCanvas.tileWidth, drawY, GameCanvas.tileWidth, remY);
                        }
                        // The whole tile sheet is drawn shifted by the source position so the
                        // wanted tile lies under the clip.
                        g.drawImage(tileImage, i * GameCanvas.tileWidth - srcX, tileRow * GameCanvas.tileHeight - srcY, 0);
                    }
                    // Update drawing position
                    dy += remY;
                    drawY += remY;
                    // Check for row wrap
                    if (drawY >= 160) {
                        drawY = drawY - 160;
                        section--;
                        scrollOffset = remY;
                    }
                }
            } else {
                // Alternative scrolling mode
                if (GameCanvas.screen == 3 && GameCanvas.levelIndex == 10) {
                    // Same ring row as in the tiled branch but without the modulo, followed by a
                    // strip of scrollDelta rows.
                    int dstY = 160 - GameCanvas.scrollPos / 8;
                    int h = GameCanvas.scrollDelta;
                    Graphics g = GameCanvas.mapBuffer.getGraphics();
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(0, dstY, 80, h);
                    // Transform 8192 is DirectGraphics.FLIP_HORIZONTAL, so the left 80 columns get
                    // a mirrored copy of image 1.
                    dg.drawImage(GameCanvas.images[1], 0, 0, 0, 8192);
                    g.setClip(0, 0, 176, 208);
                    g.clipRect(80, dstY, 80, h);
                    // The right 80 columns get image 1 unflipped, placed at x 0 and clipped to the
                    // right half.
                    dg.drawImage(GameCanvas.images[1], 0, 0, 0, 0);
                }
            }
        }
    }

    // Gets the width of a string using proportional font metrics
    private static final int textWidth(String s) {
        // Adds the table width of each character; characters below space or past the end of the
        // table add nothing. Example: "1." is 4 + 3 = 7 pixels. Callers centre text with (176 -
        // width) / 2.
        int len = s.length();
        int width = 0;
        for (int i = 0; i < len; i++) {
            // Get character index (offset by space ASCII 32)
            int idx = s.charAt(i) - 32;
            // Look up proportional width from table
            if (idx >= 0 && idx < charWidths.length) {
                width += charWidths[idx];
            }
        }
        // Width in pixels, 0 for an empty string.
        return width;
    }

    // Draws the options screen (auto-fire and sound settings)
    public static final void drawOptions(Graphics g) {
        // Paints the whole options screen from scratch; callers draw it into backBuffer only on
        // entry and when the selection changes.
        drawBackground(g);
        GameCanvas.drawSprite(g, 64, 64, 11, 285, 0, 47, 13);
        GameCanvas.drawSprite(g, 43, 21, 39, 235, 0, 46, 13);
        // Of each on/off pair, the current choice is drawn with the highlight image 44 and the
        // other with 43.
        if (autoFireOpt) {
            GameCanvas.drawSprite(g, 44, 20, 68, 203, 0, 14, 13);
            GameCanvas.drawSprite(g, 43, 59, 68, 217, 0, 18, 13);
        } else {
            GameCanvas.drawSprite(g, 43, 20, 68, 203, 0, 14, 13);
            GameCanvas.drawSprite(g, 44, 59, 68, 217, 0, 18, 13);
        }
        GameCanvas.drawSprite(g, 43, 21, 125, 507, 0, 32, 13);
        // Sound pair at y 125: the left word is highlighted while sound is on, the right one while
        // soundOff is set.
        if (!soundOff) {
            GameCanvas.drawSprite(g, 44, 88, 125, 203, 0, 14, 13);
            GameCanvas.drawSprite(g, 43, 127, 125, 217, 0, 18, 13);
        } else {
            GameCanvas.drawSprite(g, 43, 88, 125, 203, 0, 14, 13);
            GameCanvas.drawSprite(g, 44, 127, 125, 217, 0, 18, 13);
        }
        GameCanvas.drawSprite(g, 7, 85, 146, 0, 0, 20, 14);
        GameCanvas.drawSprite(g, 7, 124, 143, 0, 14, 20, 18);
        // The two buttons at the bottom light up when the cursor is on them, option 0 for accept
        // and 1 for cancel.
        if (selectedOption == 0) {
            GameCanvas.drawSprite(g, 44, 21, 183, 281, 0, 70, 13);
        } else {
            GameCanvas.drawSprite(g, 43, 21, 183, 281, 0, 70, 13);
        }
        if (selectedOption == 1) {
            GameCanvas.drawSprite(g, 44, 117, 183, 351, 0, 36, 13);
        } else {
            GameCanvas.drawSprite(g, 43, 117, 183, 351, 0, 36, 13);
        }
        // Places the arrow left of the cursored choice: 0 and 1 are the bottom buttons, 2 and 3
        // sound on and off, 4 and 5 auto-fire on and off.
        int cx = 0, cy = 0;
        switch (selectedOption) {
            case 0: {
                cx = 12;
                cy = 183;
                break;
            }
            case 1: {
                cx = 108;
                cy = 183;
                break;
            }
            case 2: {
                cx = 79;
                cy = 125;
                break;
            }
            case 3: {
                cx = 118;
                cy = 125;
                break;
            }
            case 4: {
                cx = 11;
                cy = 68;
                break;
            }
            case 5: {
                cx = 50;
                cy = 68;
                break;
            }
        }
        // The arrow is the 7-pixel cell at source x 7 of image 13, the same cell the main menu
        // uses for its right-hand arrow.
        GameCanvas.drawSprite(g, 13, cx, cy, 7, 0, 7, 11);
    }

    // Draws the device layout selection screen with its six choices
    public static final void drawLayouts(Graphics g) {
        // Built anew on each call with image 50 for all six labels; the selected label is then
        // switched to image 49. selectedOption must be 0..5 or the index leaves the array.
        byte[] labelImages = new byte[]{50, 50, 50, 50, 50, 50};
        drawBackground(g);
        labelImages[selectedOption] = 49;
        GameCanvas.drawSprite(g, 64, 47, 11, 468, 0, 82, 13);
        GameCanvas.drawSprite(g, labelImages[0], 73, 35, 0, 0, 29, 11);
        GameCanvas.drawSprite(g, labelImages[1], 73, 60, 29, 0, 30, 11);
        GameCanvas.drawSprite(g, labelImages[2], 73, 85, 59, 0, 30, 11);
        GameCanvas.drawSprite(g, labelImages[3], 73, 110, 89, 0, 29, 11);
        GameCanvas.drawSprite(g, labelImages[4], 68, 135, 118, 0, 40, 11);
        GameCanvas.drawSprite(g, labelImages[5], 37, 160, 158, 0, 101, 11);
        // The arrow sits 9 pixels left of its label, e.g. 73 - 9 = 64 for the first four labels
        // and 37 - 9 = 28 for the wide sixth one.
        int cx = 0, cy = 0;
        switch (selectedOption) {
            case 0: {
                cx = 64;
                cy = 35;
                break;
            }
            case 1: {
                cx = 64;
                cy = 60;
                break;
            }
            case 2: {
                cx = 64;
                cy = 85;
                break;
            }
            case 3: {
                cx = 64;
                cy = 110;
                break;
            }
            case 4: {
                cx = 59;
                cy = 135;
                break;
            }
            case 5: {
                cx = 28;
                cy = 160;
                break;
            }
        }
        GameCanvas.drawSprite(g, 13, cx, cy, 7, 0, 7, 11);
    }

    // Draws the background tile pattern for menus
    public static final void drawBackground(Graphics g) {
        // Set clip for full screen
        g.setClip(0, 0, 176, 208);
        g.clipRect(0, 0, 176, 208);
        // Tile the background with 8x8 tiles, 22 per row
        for (int i = 0; i < backgroundTiles.length; i++) {
            // Tile i goes to column i % 22 and row i / 22, 22 tiles of 8 pixels filling the
            // 176-pixel width; its 8x8 source is at x 8 * tile value in image 29. Example: i = 23
            // lands at (8, 8).
            GameCanvas.drawSprite(g, 29, (i % 22) * 8, (i / 22) * 8, 8 * backgroundTiles[i], 0, 8, 8);
        }
    }

    // Renders one frame of the current game state and handles menu input
    public static final void renderFrame(Graphics g) {
        // Guards against re-entry while a frame is still being produced; each return below clears
        // the flag again before leaving.
        if (GameCanvas.rendering) {
            return;
        }
        GameCanvas.rendering = true;
        // Update input state
        GameCanvas.updateKeys();
        // Determine which graphics context to use for drawing
        Graphics target = g;
        // While a pause transition runs, the whole frame is drawn into backBuffer instead of the
        // screen, so the pause screen can show that captured frame.
        if (GameCanvas.transitionState > 0) {
            target = backBuffer.getGraphics();
        }
        switch (GameCanvas.gameState) {
            // Splash step: loads images, clears to white, draws a 176x31 strip at y 88, then
            // switches to the loading screen on the next frame.
            case 0: {
                GameCanvas.loadImage(30, 0);
                GameCanvas.loadImage(42, 0);
                GameCanvas.loadImage(37, 0);
                GameCanvas.loadImage(0, 2);
                target.setColor(255, 255, 255);
                target.setClip(0, 0, 176, 208);
                target.clipRect(0, 0, 176, 208);
                target.fillRect(0, 0, 176, 208);
                GameCanvas.drawSprite(target, 30, 0, 88, 0, 0, 176, 31);
                // After splash, go to the loading screen
                GameCanvas.gameState = 8;
                // The loading screen draws nothing until 2000 ms after this stamp, so the splash
                // stays visible that long.
                stateTime = System.currentTimeMillis();
                // Only shown by the debug overlay during play; the loading screen sets it to 200.
                timerDisplay = 100;
                break;
            }
            case 1: {
                // The field is clipped to its 160x160 area below, so the bars and border drawn
                // here stay on screen until the next repaint; they are repainted only when flagged
                // or when the score changed.
                if (GameCanvas.redrawNeeded || GameCanvas.shownScore != GameCanvas.score) {
                    GameCanvas.shownScore = GameCanvas.score;
                    String scoreText = "";
                    int scr = GameCanvas.score;
                    for (int digit = 0; digit < 5; digit++) {
                        scoreText = scr % 10 + scoreText;
                        scr /= 10;
                    }

                    GameCanvas.drawSprite(target, 35, 0, 0, 0, 0, 176, 24);
                    GameCanvas.drawSprite(target, 35, 0, 184, 0, 24, 176, 24);
                    GameCanvas.drawSprite(target, 36, 0, 24, 0, 0, 8, 160);
                    GameCanvas.drawSprite(target, 36, 168, 24, 8, 0, 8, 160);
                    GameCanvas.drawSprite(target, 47, 7, 188, 0, GameCanvas.playerType * 54 / 3, 66, 18);
                    GameCanvas.drawText(target, scoreText, 28, 9, 0);
                    int livesRender = GameCanvas.lives;
                    if (GameCanvas.lives > 4) livesRender = 4;
                    for (int i = 0; i < livesRender; i++) {
                        GameCanvas.drawSprite(target, 45, 157 - i * 12, 8, 0, 0, 12, 9);
                    }

                    int bombsRender = GameCanvas.bombs;
                    if (GameCanvas.bombs > 4) bombsRender = 4;
                    for (int i = 0; i < bombsRender; i++) {
                        GameCanvas.drawSprite(target, 46, 155 - i * 10, 192, 0, 0, 10, 9);
                    }

                    GameCanvas.drawSprite(target, 0, 10, 9, 0, 0, 12, 8);
                    // The flag is cleared after a full HUD paint and raised again by the blink
                    // counter or by other code.
                    GameCanvas.redrawNeeded = false;
                }
                // Force a HUD redraw every 8 frames
                blinkCounter++;
                if (blinkCounter % 16 == 0 || blinkCounter % 16 == 8) {
                    GameCanvas.redrawNeeded = true;
                }
                // Set up rendering region based on device
                if (GameCanvas.deviceType == 2) {
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                } else {
                    target.setClip(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                }
                // Run game simulation
                if (GameCanvas.gameState != 6 && GameCanvas.hideTransition == 0) {
                    // While the bomb cooldown is positive and even the simulation runs twice this
                    // frame, e.g. bombTimer 10 gives two steps and 9 gives one.
                    int steps = 1;
                    if (GameCanvas.bombTimer > 0 && GameCanvas.bombTimer % 2 == 0) {
                        steps = 2;
                    }
                    try {
                        // The state before updating, compared after each step to spot a level or
                        // screen change.
                        int stateBefore = GameCanvas.gameState;
                        for (int i = 0; i < steps; i++) {
                            // Update all game state (player, enemies, bullets)
                            GameCanvas.updateFrame();
                            // Stop once the stage has been cleared
                            if (GameCanvas.nextState == 6 && GameCanvas.gameState == 5) {
                                // Stage cleared: the frame ends without drawing, and the next
                                // frame goes to the menu handling of nextState 6.
                                GameCanvas.rendering = false;
                                return;
                            }
                            // Draw newly scrolled-in rows
                            drawScroll();
                            // Check for level transition (gameState changed during update)
                            if (stateBefore != GameCanvas.gameState) {
                                // The update switched state, so this frame ends without drawing
                                // the field.
                                GameCanvas.rendering = false;
                                return;
                            }
                            // Stop if an action is pending
                            if (GameCanvas.actionPending) {
                                // An action is pending, so this frame ends after the update
                                // without drawing.
                                GameCanvas.rendering = false;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // An exception from the simulation is printed and the frame is still
                        // drawn.
                        e.printStackTrace();
                    }
                }
                // Any exception while drawing the field is caught below and switches to the error
                // screen.
                try {
                    // Draw the tilemap background (with a wobble while the cooldown runs)
                    if (GameCanvas.bombTimer > 0) {
                        // The field is drawn from the 160-row ring in 2-pixel strips, each shifted
                        // sideways by a sine offset for the wobble, and the part pushed out is
                        // redrawn on the other side.
                        int mapOffY = 160 - GameCanvas.scrollPos / 8 % 160;
                        int tc = GameCanvas.bombTimer / 2;
                        // Wobble effect: wave line by line using sine table
                        for (int line = 0; line < 160; line += 2) {
                            int dy2;
                            // Strips above 160 - mapOffY come from the upper copy of the ring, the
                            // rest from the copy placed 160 pixels lower, as in the normal draw.
                            if (line < 160 - mapOffY) {
                                dy2 = GameCanvas.fieldY - mapOffY;
                            } else {
                                dy2 = GameCanvas.fieldY - mapOffY + 160;
                            }
                            // Advances the sine index per strip so the offset varies down the
                            // screen; starting at bombTimer / 2 makes the wave move as the timer
                            // counts down.
                            tc = (tc + 1) % GameCanvas.sinTable.length;
                            // The sideways shift scales with bombTimer and shrinks to 0 as the
                            // cooldown ends.
                            int off = GameCanvas.sinTable[tc] * GameCanvas.bombTimer / 15;

                            if (GameCanvas.deviceType == 2) {
                                target.setClip(0, 0, 176, 208);
                                target.clipRect(GameCanvas.fieldX, line + GameCanvas.fieldY, 160, 2);
                            } else {
                                target.setClip(GameCanvas.fieldX, line + GameCanvas.fieldY, 160, 2);
                            }
                            // Main copy shifted by off; with off = 5 it covers the strip from
                            // fieldX + 5 onward.
                            target.drawImage(GameCanvas.mapBuffer, GameCanvas.fieldX + off, dy2, 0);

                            if (off > 0) {
                                if (GameCanvas.deviceType == 2) {
                                    target.setClip(0, 0, 176, 208);
                                    target.clipRect(GameCanvas.fieldX, line + GameCanvas.fieldY, off, 2);
                                } else {
                                    target.setClip(GameCanvas.fieldX, line + GameCanvas.fieldY, off, 2);
                                }
                                // Positive shift leaves a gap at the left; the copy placed 160
                                // pixels left fills it with the ring's last off columns.
                                target.drawImage(GameCanvas.mapBuffer, GameCanvas.fieldX + off - 160, dy2, 0);
                            } else {
                                if (GameCanvas.deviceType == 2) {
                                    target.setClip(0, 0, 176, 208);
                                    target.clipRect(GameCanvas.fieldX + off + 160, line + GameCanvas.fieldY, -off, 2);
                                } else {
                                    target.setClip(GameCanvas.fieldX + off + 160, line + GameCanvas.fieldY, -off, 2);
                                }
                                // Negative shift leaves a gap at the right, filled by a copy
                                // placed 160 pixels to the right; with off 0 the clip width is 0
                                // and nothing is drawn.
                                target.drawImage(GameCanvas.mapBuffer, GameCanvas.fieldX + off + 160, dy2, 0);
                            }
                        }
                    } else {
                        // Normal smooth scroll: draw tilemap at current scroll position
                        int mapOffY = 160 - GameCanvas.scrollPos / 8 % 160;
                        // Example: scroll 100 pixels gives mapOffY 60; ring rows 60..159 fill the
                        // top 100 rows of the field and the second copy puts rows 0..59 below
                        // them.
                        target.drawImage(GameCanvas.mapBuffer, GameCanvas.fieldX, GameCanvas.fieldY - mapOffY, 0);
                        target.drawImage(GameCanvas.mapBuffer, GameCanvas.fieldX, GameCanvas.fieldY - mapOffY + 160, 0);
                    }
                    // Draw entities (enemies, player, bullets) by depth layer
                    for (int layer = 0; layer < GameCanvas.depthSlots.length; layer++) {
                        // Layers are drawn in index order, so later layers overlap earlier ones.
                        int drawn = 0;
                        // depthCounts[layer] is the number of occupied slots; the scan stops after
                        // that many non-null entries, while null slots are skipped without
                        // counting.
                        for (int i = 0; i < GameCanvas.depthSlots[layer].length && drawn < GameCanvas.depthCounts[layer]; i++) {
                            if (GameCanvas.depthSlots[layer][i] == null) continue;
                            Grid pc = GameCanvas.depthSlots[layer][i];
                            // Draw sprite if it has an image
                            if (pc.image != -1) {
                                // Laser beams are drawn specially
                                if (pc.kind == 50200 && pc.state == 2) {
                                    // Beam objects (kind 50200 in state 2) draw a red beam from
                                    // their y position down to the field bottom before their own
                                    // sprite.
                                    if (GameCanvas.deviceType == 2) {
                                        target.setClip(0, 0, 176, 208);
                                        target.clipRect(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                                    } else {
                                        target.setClip(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                                    }
                                    if (pc.noteShort >= 0) {
                                        // Solid laser beam
                                        target.setColor(255, 0, 0);
                                        // Two 1-pixel lines at xPos plus and minus (7 -
                                        // noteShort); e.g. noteShort 3 puts them 4 pixels each
                                        // side of the centre.
                                        int tx2 = GameCanvas.fieldX + pc.xPos + (7 - pc.noteShort);
                                        target.drawLine(tx2, pc.yPos + GameCanvas.fieldY, tx2, GameCanvas.fieldY + 160);
                                        tx2 = GameCanvas.fieldX + pc.xPos + (pc.noteShort - 7);
                                        target.drawLine(tx2, pc.yPos + GameCanvas.fieldY, tx2, GameCanvas.fieldY + 160);
                                    } else {
                                        // Wide beam with a red gradient
                                        int lm = pc.noteShort * 3 / 4;
                                        // Negative noteShort draws 4-pixel columns from lm to -lm,
                                        // darker away from the centre. Example: noteShort -8 gives
                                        // lm -6, columns at -6, -2 and 2 with red 255 - 75 = 180,
                                        // 230 and 230.
                                        for (int lx = lm; lx < -lm; lx += 4) {
                                            target.setColor(255 - Math.abs(lx) * 200 / 16, 0, 0);
                                            target.fillRect(GameCanvas.fieldX + lx + pc.xPos, pc.yPos + GameCanvas.fieldY, 4, 160 + GameCanvas.fieldY - pc.yPos);
                                        }
                                    }
                                }
                                // Get image and frame, calculate draw position
                                Image img = GameCanvas.images[pc.image];
                                // The sprite is still drawn after this; a null image makes
                                // drawImage throw, and the catch below switches to error state 3,
                                // which prints this message.
                                if (img == null) {
                                    GameCanvas.statusMessage = "bitmap = " + pc.image;
                                }
                                // Objects are positioned by their centre; the sprite's top-left is
                                // half its size up and left.
                                int left = pc.xPos - pc.width / 2;
                                int top = pc.yPos - pc.height / 2;
                                // Clip the sprite to the 160x160 play field
                                int clipH;
                                int clipY;
                                // Clips the sprite to the field in field coordinates. Example: top
                                // -5 and height 20 give clipY 0 and clipH 15; left 150 and width
                                // 20 give clipW 10.
                                if (top < 0) {
                                    clipH = pc.height + top;
                                    clipY = 0;
                                } else if (top + pc.height > 160) {
                                    clipY = top;
                                    clipH = 160 - top;
                                } else {
                                    clipY = top;
                                    clipH = pc.height;
                                }
                                int clipW;
                                int clipX;
                                // Horizontal clip follows the same three cases as the vertical
                                // one.
                                if (left < 0) {
                                    clipW = pc.width + left;
                                    clipX = 0;
                                } else if (left + pc.width > 160) {
                                    clipX = left;
                                    clipW = 160 - left;
                                } else {
                                    clipX = left;
                                    clipW = pc.width;
                                }
                                if (GameCanvas.deviceType == 2) {
                                    target.setClip(0, 0, 176, 208);
                                    target.clipRect(clipX + GameCanvas.fieldX, clipY + GameCanvas.fieldY, clipW, clipH);
                                } else {
                                    target.setClip(clipX + GameCanvas.fieldX, clipY + GameCanvas.fieldY, clipW, clipH);
                                }
                                // The sprite sheet is drawn shifted by the frame's position, so
                                // only the wanted frame shows inside the clip.
                                target.drawImage(img, GameCanvas.fieldX + left - pc.frameX, top - pc.frameY + GameCanvas.fieldY, 0);
                            }
                            // Counts every non-null slot, including objects with no image, to
                            // match depthCounts.
                            drawn++;
                        }

                        // On level 8, once the script cursor reaches 55, part of mapBuffer is
                        // drawn over the field after layer 5, so it covers layers 0..5 and lies
                        // under the later layers.
                        if (GameCanvas.levelIndex == 8 && GameCanvas.scriptCursor >= 55 && layer == 5) {
                            GameCanvas.drawImageAt(target, GameCanvas.mapBuffer, GameCanvas.fieldX + 35, GameCanvas.fieldY, 35, 0, 90, 36);
                        }
                    }
                } catch (Exception e) {
                    // Any drawing failure leads to the error screen on the next frame.
                    GameCanvas.gameState = 3;
                }
                // Debug overlay with entity values
                if (GameCanvas.debugMode) {
                    // The overlay writes each object's debugValue on both sides of its sprite, in
                    // black, within the left 120x160 of the screen.
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 120, 160);
                    for (int layer = 0; layer < GameCanvas.depthSlots.length; layer++) {
                        int drawn = 0;
                        for (int i = 0; i < GameCanvas.depthSlots[layer].length && drawn < GameCanvas.depthCounts[layer]; i++) {
                            if (GameCanvas.depthSlots[layer][i] != null) {
                                Grid pc = GameCanvas.depthSlots[layer][i];
                                if (pc.image != -1 && pc.debugValue != -1) {
                                    target.setColor(0, 0, 0);
                                    target.drawString(String.valueOf(pc.debugValue),
                                            GameCanvas.fieldX + pc.xPos - pc.width / 2 - 16, pc.yPos + GameCanvas.fieldY, 0);
                                    target.drawString(String.valueOf(pc.debugValue),
                                            GameCanvas.fieldX + pc.xPos + pc.width / 2, pc.yPos + GameCanvas.fieldY, 0);
                                }
                            }
                        }
                    }
                }
                // Beam charge gauge
                if (GameCanvas.beamCharge >= 6) {
                    // The gauge appears from charge 6; the excess is clamped to 0..13 and scaled
                    // to at most 18 pixels.
                    int charge = GameCanvas.clamp(GameCanvas.beamCharge - 6, 0, 13);
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                    target.setColor(0, 0, 0);
                    target.fillRect(GameCanvas.fieldX + 3, GameCanvas.fieldY + 160 - 10, 20, 5);
                    target.setColor(0, 0, 0);
                    // Example: beamCharge 12 gives charge 6 and width 108 / 13 = 8, so bars at x
                    // 0, 2, 4 and 6 are drawn.
                    int gaugeW = charge * 18 / 13;
                    for (int x = 0; x < gaugeW; x += 2) {
                        // Green falls with x, shading from yellow at the left towards red; at x 6
                        // green is 255 - 85 = 170.
                        target.setColor(255, 255 - 255 * x / 18, 0);
                        target.fillRect(GameCanvas.fieldX + 4 + x, GameCanvas.fieldY + 160 - 9, 2, 3);
                    }
                }
                if (GameCanvas.beamTimer > 0) {
                    // Mega ray fired from the player's plane
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                    // The ray is drawn only when the plane is more than 16 pixels below the field
                    // top; it runs from the top down to 16 pixels above the plane.
                    if (GameCanvas.player.yPos > 16) {
                        // Columns run from -half to half and index tiltOffsets at dx + 9, so half
                        // must stay within 0..9 for the 19-entry table.
                        int half = GameCanvas.beamWidth / 2;
                        for (int dx = -half; dx <= half; dx++) {
                            int dist = Math.abs(dx);
                            // Colour runs from white at the centre column to (255, 169, 0) at the
                            // edges, e.g. dx = 9 with half 9 gives green 255 - 86 and blue 0.
                            target.setColor(255, 255 - dist * 86 / half, 255 - dist * 255 / half);
                            target.fillRect(GameCanvas.fieldX + GameCanvas.player.xPos + dx, GameCanvas.fieldY, 1,
                                    GameCanvas.player.yPos - 16 - tiltOffsets[dx + 9]);
                        }
                    }
                    // The ray timer drops by 4 each frame and stops at 0.
                    GameCanvas.beamTimer -= 4;
                    if (GameCanvas.beamTimer < 0) {
                        GameCanvas.beamTimer = 0;
                    }
                } else if (GameCanvas.beamCharge > 0) {
                    // Charging glow above the plane
                    int glowW = 16;
                    // 16x16 glow frame centred above the plane; when it would start above the
                    // field its top is cut off by moving it down and shortening it, e.g. -5 gives
                    // height 11 at y 0.
                    int glowH = 16;
                    int glowY = GameCanvas.player.yPos - GameCanvas.player.width;
                    if (glowY < 0) {
                        glowH += glowY;
                        glowY = 0;
                    }
                    // Source x (3 - beamCharge % 4) * 16 cycles through four frames as the charge
                    // grows.
                    GameCanvas.drawSprite(target, 25, GameCanvas.fieldX + GameCanvas.player.xPos - glowW / 2, glowY + GameCanvas.fieldY,
                            (3 - GameCanvas.beamCharge % 4) * glowW, 0, glowW, glowH);
                }
                // Debug numbers: the last frame delta and timerDisplay, drawn in red near the
                // top-left.
                if (GameCanvas.debugMode) {
                    target.setColor(255, 0, 0);
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 176, 208);
                    target.drawString(String.valueOf(GameCanvas.frameDelta), 20, 50, 0);
                    target.drawString(String.valueOf(timerDisplay), 20, 65, 0);
                }
                // Mission briefing messages, two lines at a time
                if (GameCanvas.messageActive) {
                    // Lines are shown in pairs; e.g. 5 lines make 3 pairs, and the briefing
                    // duration is split evenly into one step per pair.
                    int pairs = (levelMessages[GameCanvas.levelIndex].length + 1) / 2;
                    int step = GameCanvas.messageDuration / pairs;
                    // A pair is shown whenever messageTimer is back at zero or above; subtracting
                    // one step then delays the next pair until that many scroll pixels have
                    // passed.
                    if (GameCanvas.messageTimer >= 0 && GameCanvas.messageLine < levelMessages[GameCanvas.levelIndex].length) {
                        GameCanvas.messageTimer -= step;
                        Graphics mg = GameCanvas.messageImage.getGraphics();
                        mg.setColor(0, 0, 0);
                        mg.setClip(0, 0, 176, 208);
                        mg.clipRect(0, 0, GameCanvas.messageImage.getWidth(), GameCanvas.messageImage.getHeight());
                        mg.fillRect(0, 0, GameCanvas.messageImage.getWidth(), GameCanvas.messageImage.getHeight());
                        // The box is repainted black, then gets the portrait and up to two lines
                        // at x 35, 12 pixels apart.
                        GameCanvas.drawSprite(mg, 47, 5, 2, 0, 18 * spriteRow, 26, 18);
                        GameCanvas.drawText(mg, levelMessages[GameCanvas.levelIndex][GameCanvas.messageLine], 35, 0, 1);
                        if (GameCanvas.messageLine + 1 < levelMessages[GameCanvas.levelIndex].length) {
                            GameCanvas.drawText(mg, levelMessages[GameCanvas.levelIndex][GameCanvas.messageLine + 1], 35, 12, 1);
                        }
                        // Moving by two means an odd line count ends on a single line and then
                        // stops the display of new pairs.
                        GameCanvas.messageLine += 2;
                    }
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.fieldX, GameCanvas.fieldY, 160, 160);
                    // The briefing image is drawn 40 pixels below the field top and clipped to the
                    // field.
                    GameCanvas.drawImageAt(target, GameCanvas.messageImage, GameCanvas.fieldX, GameCanvas.fieldY + 40, 0, 0, 160, 160);
                    // The timer grows with the scroll, so the briefing paces itself to the
                    // distance flown, not to frames.
                    GameCanvas.messageTimer += GameCanvas.scrollDelta;
                }
                // Level number banner
                if (GameCanvas.levelBanner) {
                    // levelInfo[level][0] is the number shown and [1] a variant (0, 1 or 2), the
                    // same field the score table prints as a suffix "A" or "B".
                    int variant = GameCanvas.levelInfo[GameCanvas.levelIndex][1];
                    // The line is 53 pixels wide, 67 with a variant suffix; it is centred at (160
                    // - 53) / 2 = 53 or (160 - 67) / 2 = 46.
                    int bannerW = 53;
                    if (variant != 0) {
                        bannerW += 14;
                    }
                    int bannerX = (160 - bannerW) / 2;
                    int bannerY = GameCanvas.fieldY + 80;
                    GameCanvas.drawSprite(target, 64, GameCanvas.fieldX + 44, bannerY - 16, 214, 0, 71, 13);
                    GameCanvas.drawSprite(target, 64, GameCanvas.fieldX + bannerX, bannerY, 83, 0, 35, 13);
                    bannerX += 44;
                    // The digit comes from a strip of 9-pixel cells: number n uses source x 9 * (n
                    // - 1), e.g. 3 gives x 18.
                    GameCanvas.drawSprite(target, 64, GameCanvas.fieldX + bannerX, bannerY,
                            0 + 9 * (GameCanvas.levelInfo[GameCanvas.levelIndex][0] - 1), 0, 9, 13);
                    bannerX += 9;
                    // Variant 1 uses the 14-pixel suffix at x 54; any other non-zero variant uses
                    // the 15-pixel one at x 68.
                    if (variant != 0) {
                        if (variant == 1) {
                            GameCanvas.drawSprite(target, 64, GameCanvas.fieldX + bannerX, bannerY, 54, 0, 14, 13);
                        } else {
                            GameCanvas.drawSprite(target, 64, GameCanvas.fieldX + bannerX, bannerY, 68, 0, 15, 13);
                        }
                    }
                }
                // Pause transition: 2 becomes 1 here and 1 becomes pause state 6. Both frames are
                // drawn into backBuffer, so the pause screen shows the last of them.
                if (GameCanvas.transitionState == 1) {
                    GameCanvas.gameState = 6;
                    GameCanvas.transitionState = 0;
                } else if (GameCanvas.transitionState == 2) {
                    GameCanvas.transitionState = 1;
                }
                // A 10x6 corner sprite is drawn at the bottom right of the screen at the end of
                // most states.
                GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                // While the pause overlay is up during play, drawHud paints the pause menu over
                // the live frame and reads its keys.
                if (GameCanvas.hideTransition > 0) {
                    drawHud(target);
                    GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                }
                break;
            }
            case 3: {
                // Error screen
                target.setClip(0, 0, 176, 208);
                // Error screen: white background with statusMessage and debugText in black, if
                // set.
                target.clipRect(0, 0, 176, 208);
                target.setColor(255, 255, 255);
                target.fillRect(0, 0, 176, 208);
                target.setColor(0, 0, 0);
                if (GameCanvas.statusMessage != null) {
                    target.drawString(GameCanvas.statusMessage, 0, GameCanvas.fieldY, 0);
                }
                if (GameCanvas.debugText != null) {
                    target.drawString(GameCanvas.debugText, 0, GameCanvas.fieldY + 20, 0);
                }
                break;
            }
            case 5: {
                switch (GameCanvas.nextState) {
                    // Main menu.
                    case 0: {
                        // Main menu
                        inGame = false;
                        // The two arrows move apart by up to 5 pixels as arrowAnim runs 0..10 and
                        // then snap back; at 10 the left arrow is at 38 and the right at 176 - 43
                        // - 7 + 5 = 131.
                        int menuY = 170;
                        int arrowX = 43;
                        GameCanvas.drawSprite(target, 37, 0, 0, 0, 0, 176, 208);
                        GameCanvas.drawSprite(target, 13, arrowX - GameCanvas.arrowAnim / 2, menuY, 0, 0, 7, 11);
                        GameCanvas.drawSprite(target, 13, 176 - arrowX - 7 + GameCanvas.arrowAnim / 2, menuY, 7, 0, 7, 11);
                        GameCanvas.arrowAnim++;
                        if (GameCanvas.arrowAnim > 10) {
                            GameCanvas.arrowAnim = 0;
                        }
                        // For 4 frames after a move, sprite 16 replaces the label.
                        if (GameCanvas.menuSlideTimer > 0) {
                            GameCanvas.drawSprite(target, 16, 63, menuY, 0, 0, 50, 12);
                            GameCanvas.menuSlideTimer--;
                        } else {
                            int labelW = 0;
                            int labelX = 0;
                            // Labels are fixed by cursor position 0..6; the action taken comes
                            // from menuItems at that position.
                            switch (GameCanvas.menuCursor) {
                                case 0:
                                    labelX = 387;
                                    labelW = 33;
                                    break;
                                case 1:
                                    labelX = 38;
                                    labelW = 42;
                                    break;
                                case 2:
                                    labelX = 632;
                                    labelW = 37;
                                    break;
                                case 3:
                                    labelX = 582;
                                    labelW = 50;
                                    break;
                                case 4:
                                    labelX = 420;
                                    labelW = 46;
                                    break;
                                case 5:
                                    labelX = 466;
                                    labelW = 41;
                                    break;
                                case 6:
                                    labelX = 151;
                                    labelW = 52;
                                    break;
                            }
                            // Labels are centred, e.g. width 33 lands at (176 - 33) / 2 = 71.
                            GameCanvas.drawSprite(target, 43, (176 - labelW) / 2, menuY, labelX, 0, labelW, 11);
                        }
                        // Keys are read only once menuDelay has counted down to zero.
                        if (menuDelay <= 0) {
                            if ((GameCanvas.keysPressed & GameCanvas.rightMasks[GameCanvas.inputProfile]) != 0) {
                                GameCanvas.menuCursor++;
                                GameCanvas.menuSlideTimer = 4;
                                // Right past the last entry returns to the first; left from the
                                // first goes to the last.
                                if (GameCanvas.menuCursor == GameCanvas.menuItemCount) {
                                    GameCanvas.menuCursor = 0;
                                }
                            } else if ((GameCanvas.keysPressed & GameCanvas.leftMasks[GameCanvas.inputProfile]) != 0) {
                                GameCanvas.menuCursor--;
                                if (GameCanvas.menuCursor < 0) {
                                    GameCanvas.menuCursor = GameCanvas.menuItemCount - 1;
                                }
                                GameCanvas.menuSlideTimer = 4;
                            } else if (GameCanvas.keysPressed != 0) {
                                // The chosen entry's value becomes the next menu state, then each
                                // target gets its setup: table reset, layout selection starting at
                                // the current device, option copies, quit, or credits restart.
                                GameCanvas.nextState = GameCanvas.menuItems[GameCanvas.menuCursor];
                                GameCanvas.menuSlideTimer = 0;
                                GameCanvas.menuCursor = 0;
                                // A new game starts with the cursor on 1.
                                if (GameCanvas.nextState == 1) {
                                    GameCanvas.menuCursor = 1;
                                } else if (GameCanvas.nextState == 4) {
                                    frameCounter = 0;
                                    selectedRank = -1;
                                } else if (GameCanvas.nextState == 11) {
                                    // The layout screen opens with the current device type as its
                                    // choice.
                                    selectedOption = GameCanvas.deviceType;
                                    stepCount = 0;
                                } else if (GameCanvas.nextState == 2) {
                                    stepCount = 0;
                                    // The options screen edits copies; the live settings change
                                    // only when the player accepts.
                                    soundOff = GameCanvas.soundDisabled;
                                    autoFireOpt = GameCanvas.autoFireOption;
                                    selectedOption = 0;
                                } else if (GameCanvas.nextState == -1) {
                                    // Value -1 goes to state 2 directly, leaving the menu.
                                    GameCanvas.gameState = 2;
                                } else if (GameCanvas.nextState == 3) {
                                    creditsPos = 0;
                                }
                            }
                        }
                        // Decremented on every menu frame, including those where keys were read.
                        menuDelay--;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                        break;
                    }
                    case 1: {
                        // Start or continue a game
                        if (GameCanvas.levelIndex == 4) {
                            // Level 4 uses plane type 0 and all others type 1; the type selects
                            // the badge row in image 47.
                            GameCanvas.playerType = 0;
                        } else {
                            GameCanvas.playerType = 1;
                        }
                        // A fresh start resets lives to 3, bombs to 1 and score, rank, medals and
                        // level to zero, then waits in state 5 for loading.
                        if (!inGame) {
                            inGame = true;
                            GameCanvas.nextState = 5;
                            GameCanvas.loadPending = true;
                            GameCanvas.levelRequested = true;
                            GameCanvas.lives = 3;
                            GameCanvas.bombs = 1;
                            GameCanvas.rankPoints = 0;
                            GameCanvas.medals = 0;
                            GameCanvas.gameCounter = 0;
                            GameCanvas.score = 0;
                            GameCanvas.loadProgress = 0;
                            GameCanvas.levelIndex = 0;
                        } else {
                            // Continuing keeps score and lives and only requests the next level
                            // load, marking it as loading.
                            GameCanvas.nextState = 5;
                            GameCanvas.loadPending = true;
                            GameCanvas.loadProgress = 0;
                            GameCanvas.levelRequested = true;
                            GameCanvas.levelLoading = true;
                            System.gc();
                        }
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 2: {
                        // Options screen
                        if (blinkTimer > 0) {
                            // Counts down the cheat flash before the odd-frame test below.
                            blinkTimer--;
                        }
                        // On odd values the screen is painted black and the rest of the options
                        // frame, including input and stepCount, is skipped.
                        if (blinkTimer % 2 == 1) {
                            target.setColor(0, 0, 0);
                            target.setClip(0, 0, 176, 208);
                            target.clipRect(0, 0, 176, 208);
                            target.fillRect(0, 0, 176, 208);
                            break;
                        }
                        // First frame of the screen: cheat detection starts over.
                        if (stepCount == 0) {
                            cheatStep = 0;
                            lastKeyTime = 0L;
                            blinkTimer = 0;
                        }
                        // Each frame checks the key of the current step; a match advances. A wrong
                        // key does not reset, but a pause over 1000 ms does. Example: four keys of
                        // the sequence, each within a second of the last, toggle the cheat.
                        if ((GameCanvas.keysPressed & cheatKeys[cheatStep]) != 0) {
                            cheatStep++;
                            lastKeyTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - lastKeyTime > 1000) {
                            cheatStep = 0;
                        }
                        // Checked right after the increment, so cheatStep is reset before it could
                        // index past the four-key table.
                        if (cheatStep == 4) {
                            GameCanvas.cheatEnabled = !GameCanvas.cheatEnabled;
                            cheatStep = 0;
                            blinkTimer = 10;
                        }
                        // First frame paints the static part into backBuffer; later frames repaint
                        // it only when the selection changes.
                        if (stepCount == 0) {
                            drawOptions(backBuffer.getGraphics());
                        }
                        // The cached picture is copied each frame, and the animated parts are
                        // drawn over it.
                        GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                        // With auto-fire selected, two 2-pixel columns at x 130 and 132 scroll
                        // through segments at y 12 and 28; stripeOffset 6 puts them 15 - 6 = 9
                        // pixels down.
                        if (autoFireOpt) {
                            for (int y = 12; y < 44; y += 16) {
                                GameCanvas.drawSprite(target, 22, 130, y + (15 - stripeOffset % 16), 0, 0, 2, 6);
                                GameCanvas.drawSprite(target, 22, 132, y + (15 - stripeOffset % 16), 0, 0, 2, 6);
                            }
                            stripeOffset += 6;
                        }
                        GameCanvas.drawSprite(target, 6, 116, 60, 96, 32, 32, 32);
                        // Kept so the cached picture is repainted only when the cursor moved.
                        int previousOption = selectedOption;
                        // XOR with 1 swaps the two choices of the current row: 0 and 1 (accept,
                        // cancel), 2 and 3 (sound on, off), 4 and 5 (auto-fire on, off).
                        if ((GameCanvas.keysPressed & (GameCanvas.leftMasks[GameCanvas.inputProfile] | GameCanvas.rightMasks[GameCanvas.inputProfile])) != 0) {
                            selectedOption ^= 1;
                        } else if ((GameCanvas.keysPressed & GameCanvas.upMasks[GameCanvas.inputProfile]) != 0) {
                            // Up goes from the buttons to the sound row and from the sound row to
                            // the auto-fire row, landing on the current value of that setting; the
                            // top row stays.
                            if (selectedOption < 4) {
                                if (selectedOption < 2) {
                                    if (soundOff) {
                                        selectedOption = 3;
                                    } else {
                                        selectedOption = 2;
                                    }
                                } else if (autoFireOpt) {
                                    selectedOption = 4;
                                } else {
                                    selectedOption = 5;
                                }
                            }
                        } else if ((GameCanvas.keysPressed & GameCanvas.downMasks[GameCanvas.inputProfile]) != 0) {
                            // Down from the auto-fire row lands on the current sound value; from
                            // the sound row it goes to the button below, 2 to 0 and 3 to 1; the
                            // bottom row stays.
                            if (selectedOption > 1) {
                                if (selectedOption > 3) {
                                    if (soundOff) {
                                        selectedOption = 3;
                                    } else {
                                        selectedOption = 2;
                                    }
                                } else {
                                    selectedOption -= 2;
                                }
                            }
                        } else if (GameCanvas.keysPressed != 0) {
                            // Confirming acts only on the bottom row; other rows take effect by
                            // moving onto them.
                            switch (selectedOption) {
                                case 0:
                                    // Accept and save the settings
                                    GameCanvas.nextState = 0;
                                    // Accept: the copies become the live settings and are stored
                                    // with the record.
                                    menuDelay = 1;
                                    GameCanvas.menuCursor = 0;
                                    GameCanvas.autoFireOption = autoFireOpt;
                                    GameCanvas.soundDisabled = soundOff;
                                    saveScores();
                                    break;
                                // Cancel drops the copies; the live settings are left as they
                                // were.
                                case 1:
                                    // Cancel
                                    GameCanvas.nextState = 0;
                                    GameCanvas.menuCursor = 0;
                                    menuDelay = 1;
                                    break;
                            }
                        }
                        // Moving onto a row choice sets the copy at once, so the cursored choice
                        // is the current value.
                        switch (selectedOption) {
                            case 2:
                                soundOff = false;
                                break;
                            case 3:
                                soundOff = true;
                                break;
                            case 4:
                                autoFireOpt = true;
                                break;
                            case 5:
                                autoFireOpt = false;
                                break;
                        }
                        if (previousOption != selectedOption) {
                            drawOptions(backBuffer.getGraphics());
                        }
                        // Counts frames since entry; the first-frame setup runs only while this is
                        // 0.
                        stepCount++;
                        break;
                    }
                    case 3: {
                        // About screen followed by the scrolling credits
                        if (creditsPos == 0) {
                            // First frame: the background goes into backBuffer and the 5-second
                            // header timer starts.
                            drawBackground(backBuffer.getGraphics());
                            stateTime = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() - stateTime < 5000) {
                            GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            // Vertical centring of the header; 7 lines give (208 - 84 - 24) / 2 =
                            // 50.
                            int top = (208 - creditsHeader.length * 12 - 24) / 2;
                            for (int i = 0; i < creditsHeader.length; i++) {
                                GameCanvas.drawText(target, creditsHeader[i], (176 - textWidth(creditsHeader[i])) / 2, top + i * 12, 1);
                            }
                        } else {
                            GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            int line = creditsPos / 12 - 15;
                            for (int row = 0; row < 15; row++) {
                                if (line >= 0) {
                                    // The modulo wraps the list so the credits repeat.
                                    line %= creditsLines.length;
                                    GameCanvas.drawText(target, creditsLines[line], (176 - textWidth(creditsLines[line])) / 2,
                                            12 + row * 12 + (11 - creditsPos % 12), 1);
                                }
                                line++;
                            }
                        }
                        // Any key goes back to the main menu, with three frames of menu input
                        // skipped.
                        if (GameCanvas.keysPressed != 0) {
                            GameCanvas.menuCursor = 0;
                            GameCanvas.nextState = 0;
                            menuDelay = 3;
                        }
                        // Grows during the header phase too, so scrolling starts part way into the
                        // blank lead-in.
                        creditsPos++;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 4: {
                        // High score table
                        if (frameCounter == 0) {
                            // First frame caches the background; later frames copy it.
                            drawBackground(backBuffer.getGraphics());
                        }
                        GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                        // The title slides up 2 pixels per frame from y 176 and stops at 16, at
                        // frame 80.
                        int y = 16 + (160 - frameCounter * 2);
                        if (y < 16) {
                            y = 16;
                        }
                        GameCanvas.drawSprite(target, 64, 49, y, 332, 0, 78, 13);
                        // Rows start 22 pixels below the title and are 20 apart; those at y 188 or
                        // lower are not drawn yet. Example: frame 40 puts the title at 96 and four
                        // rows at 118, 138, 158 and 178.
                        y += 22;
                        int entry = 0;
                        for (; entry < GameCanvas.highScores.length && y < 188; y += 20, entry++) {
                            int x = 14;
                            // Each row starts with the 26x18 badge from row 1 of image 47.
                            GameCanvas.drawSprite(target, 47, x, y - 4, 0, 18, 26, 18);
                            String scoreText = "";
                            int value = GameCanvas.highScores[entry];
                            // Same five-digit formatting as the HUD, with leading zeros.
                            for (int digit = 0; digit < 5; digit++) {
                                scoreText = value % 10 + scoreText;
                                value /= 10;
                            }
                            x += 33;
                            // The new entry blinks
                            if (entry == selectedRank && frameCounter % 2 == 0 || entry != selectedRank) {
                                // The row of the new entry is drawn only on even frames, so it
                                // blinks; each row shows name, level with its variant suffix, and
                                // score, 40 pixels apart.
                                String levelText = "lv" + GameCanvas.levelInfo[GameCanvas.highScoreLevels[entry]][0];
                                if (GameCanvas.levelInfo[GameCanvas.highScoreLevels[entry]][1] == 1) {
                                    levelText += "A";
                                } else if (GameCanvas.levelInfo[GameCanvas.highScoreLevels[entry]][1] == 2) {
                                    levelText += "B";
                                }
                                GameCanvas.drawText(target, GameCanvas.highScoreNames[entry], x, y, 1);
                                x += 40;
                                GameCanvas.drawText(target, levelText, x, y, 1);
                                x += 40;
                                GameCanvas.drawText(target, scoreText, x, y, 1);
                            }
                        }
                        // Drives both the title slide and the blink.
                        frameCounter++;
                        if (GameCanvas.keysPressed != 0) {
                            GameCanvas.nextState = 0;
                            menuDelay = 3;
                            GameCanvas.menuCursor = 0;
                            // Sound 9 is played on leaving only when a game was started since the
                            // main menu was last shown.
                            if (inGame) {
                                GameCanvas.playSound(9);
                            }
                        }
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 5: {
                        // Stays here until level loading finishes, then starts play with a full
                        // HUD repaint.
                        if (!GameCanvas.levelLoading) {
                            GameCanvas.gameState = 1;
                            GameCanvas.redrawNeeded = true;
                        }
                        break;
                    }
                    case 6: {
                        // Moves straight on to the summary after playing sound 1.
                        GameCanvas.nextState = 7;
                        GameCanvas.playSound(1);
                        loadCount++;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 7: {
                        // Stage clear summary
                        drawBackground(target);
                        // The summary is recomputed and fully drawn every frame.
                        int y = 16;
                        int lineH = 14;
                        int medalStep = 12;
                        int medalSize = 16;
                        int margin = 16;
                        GameCanvas.drawText(target, "Stage clear!", (176 - textWidth("Stage clear!")) / 2, y, 1);
                        y += lineH;
                        GameCanvas.drawText(target, "Congratulations!", (176 - textWidth("Congratulations!")) / 2, y, 1);
                        y += lineH * 2;
                        GameCanvas.drawText(target, "* Shot Down:", margin, y, 1);
                        String shotText = String.valueOf(GameCanvas.killCount);
                        GameCanvas.drawText(target, shotText, 176 - margin - textWidth(shotText), y, 1);
                        y += lineH;
                        // The kill rate is whole percent, e.g. 45 kills of 60 enemies give 4500 /
                        // 60 = 75%.
                        if (GameCanvas.enemyCount > 0) {
                            GameCanvas.drawText(target, "* Kill Rate:", margin, y, 1);
                            String rateText;
                            if (GameCanvas.enemyCount == 0) {
                                rateText = "0%";
                            } else {
                                rateText = GameCanvas.killCount * 100 / GameCanvas.enemyCount + "%";
                            }
                            GameCanvas.drawText(target, rateText, 176 - margin - textWidth(rateText), y, 1);
                            y += lineH;
                        }
                        GameCanvas.drawText(target, "* Score:", margin, y, 1);
                        String scoreText = String.valueOf(GameCanvas.score);
                        GameCanvas.drawText(target, scoreText, 176 - margin - textWidth(scoreText), y, 1);
                        y += lineH;
                        GameCanvas.drawText(target, "* Rank:", margin, y, 1);
                        int rank;
                        // Rank steps every 25 points, e.g. 60 points gives index 2, the third
                        // name; 100 or more gives the last.
                        if (GameCanvas.rankPoints < 25) {
                            rank = 0;
                        } else if (GameCanvas.rankPoints < 50) {
                            rank = 1;
                        } else if (GameCanvas.rankPoints < 75) {
                            rank = 2;
                        } else if (GameCanvas.rankPoints < 100) {
                            rank = 3;
                        } else {
                            rank = 4;
                        }
                        String rankText = RANK_NAMES[rank];
                        GameCanvas.drawText(target, rankText, 176 - margin - textWidth(rankText), y, 1);
                        y += lineH;
                        GameCanvas.drawText(target, "* Medals:", margin, y, 1);
                        String medalText = String.valueOf(GameCanvas.medals);
                        GameCanvas.drawText(target, medalText, 176 - margin - textWidth(medalText), y, 1);
                        y += lineH + lineH / 6;
                        // Medal icons, at most four rows
                        int perRow = (176 - margin * 2) / medalStep;
                        // perRow is (176 - 32) / 12 = 12 icons, so at most 48 icons are drawn in
                        // four rows 17 pixels apart.
                        int medalCount = GameCanvas.medals;
                        if (medalCount > perRow * 4) {
                            medalCount = perRow * 4;
                        }
                        // The grid is (12 - 1) * 12 + 16 = 148 pixels wide and starts at (176 -
                        // 148) / 2 = 14.
                        int medalX = (176 - ((perRow - 1) * medalStep + medalSize)) / 2;
                        for (int m = 0; m < medalCount; m++) {
                            // Every icon uses the same 16x16 cell at source x 128.
                            GameCanvas.drawSprite(target, 17, medalX + m % perRow * medalStep, y + m / perRow * 17, 8 * medalSize, 0, medalSize, medalSize);
                        }
                        if (GameCanvas.keysPressed != 0) {
                            // Below level 5 the game goes on; from level 5 upward the ending
                            // starts with its counters reset.
                            if (GameCanvas.levelIndex < 5) {
                                if (GameCanvas.levelIndex != 2 && GameCanvas.levelIndex != 4 && GameCanvas.levelIndex != 5
                                        && GameCanvas.levelIndex != 7 && GameCanvas.levelIndex != 9) {
                                    // Load the next level directly with the current plane type.
                                    GameCanvas.nextState = 5;
                                    GameCanvas.loadPending = true;
                                    GameCanvas.loadProgress = 0;
                                    GameCanvas.levelRequested = true;
                                    GameCanvas.levelLoading = true;
                                    System.gc();
                                } else {
                                    // Levels 2 and 4 go through the start-game step, which picks
                                    // the plane type for the level before loading.
                                    GameCanvas.nextState = 1;
                                }
                            } else {
                                // Ending text, starting from its first line.
                                GameCanvas.nextState = 9;
                                endingTimer = 0;
                                endingRow = 0;
                                endingSlide = 0;
                            }
                        }
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 8: {
                        // Name entry for a new high score
                        int top = 16;
                        // The name row sits at 15 * 8 + 16 + 20 = 156, the same y the full paint
                        // on the first frame reaches (16 + 45 + 15 * 4 + 20 + 15), so later frames
                        // can use the constant.
                        int lineH = 15;
                        int defaultNameY = lineH * 8 + top + 20;
                        int y = top;
                        int tileX = 76;
                        int nameY;
                        // Only the first frame paints the background and the message; later frames
                        // redraw just the name area.
                        if (frameCounter == 0) {
                            drawBackground(target);
                            GameCanvas.drawSprite(target, 64, 49, y, 332, 0, 78, 13);
                            y += 3 * lineH;
                            GameCanvas.drawText(target, "Congratulations!", (176 - textWidth("Congratulations!")) / 2, y, 1);
                            y += lineH;
                            GameCanvas.drawText(target, "Your score is in the", (176 - textWidth("Your score is in the")) / 2,
                                    y, 1);
                            y += lineH;
                            String position = String.valueOf(selectedRank + 1);
                            String positionText;
                            // Ordinal suffix for the table position; only 1, 2 and 3 get special
                            // endings.
                            switch (selectedRank + 1) {
                                case 1:
                                    positionText = position + "st";
                                    break;
                                case 2:
                                    positionText = position + "nd";
                                    break;
                                case 3:
                                    positionText = position + "rd";
                                    break;
                                default:
                                    positionText = position + "th";
                                    break;
                            }
                            GameCanvas.drawText(target, positionText, (176 - textWidth(positionText)) / 2, y, 1);
                            y += lineH;
                            GameCanvas.drawText(target, "position!", (176 - textWidth("position!")) / 2, y, 1);
                            y += lineH;
                            GameCanvas.drawSprite(target, 47, 77, y, 0, GameCanvas.playerType * 18, 26, 18);
                            y += 20;
                            nameY = y + lineH;
                        } else {
                            nameY = defaultNameY;
                        }
                        // Restore the background under the name
                        for (int tx = tileX / 8; tx < (tileX + 56) / 8; tx++) {
                            // Re-stamps the background tiles behind the letters, columns 9..15 and
                            // two rows from nameY / 8; for nameY 156 that is tiles 427..433 and
                            // 449..455 of the pattern. This erases the previous letters before
                            // redrawing.
                            for (int ty = nameY / 8; ty < nameY / 8 + 2; ty++) {
                                GameCanvas.drawSprite(target, 29, tx * 8, ty * 8, 8 * backgroundTiles[ty * 22 + tx], 0, 8, 8);
                            }
                        }
                        GameCanvas.drawText(target, "Your name:", (176 - textWidth("Your name:")) / 2, nameY - 12, 1);
                        int x = 60;
                        GameCanvas.drawText(target, "* ", x, nameY, 1);
                        GameCanvas.drawText(target, " ", x + 8, nameY, 1);
                        x += 16;
                        // The name is rebuilt from the three edited letters each frame.
                        String name = new String(nameChars, 0, nameChars.length);
                        for (int c = 0; c < 3; c++) {
                            // The character under the cursor blinks
                            if (c != nameCursor || frameCounter % 8 < 4) {
                                // The letter under the cursor is hidden on 4 frames of every 8, so
                                // it blinks.
                                GameCanvas.drawText(target, name.substring(c, c + 1), x, nameY, 1);
                            }
                            x += 8;
                        }
                        GameCanvas.drawText(target, " ", x, nameY, 1);
                        GameCanvas.drawText(target, "*", x + 8, nameY, 1);
                        // Left and right move within the three letters; up and down step the
                        // letter with wrap between 'A' and 'Z'; any other key confirms and moves
                        // to the next letter.
                        if ((GameCanvas.keysPressed & GameCanvas.leftMasks[GameCanvas.inputProfile]) != 0) {
                            if (nameCursor > 0) {
                                nameCursor--;
                            }
                        } else if ((GameCanvas.keysPressed & GameCanvas.rightMasks[GameCanvas.inputProfile]) != 0 && nameCursor < 2) {
                            nameCursor++;
                        } else if ((GameCanvas.keysPressed & GameCanvas.upMasks[GameCanvas.inputProfile]) != 0) {
                            if (nameChars[nameCursor] == 'Z') {
                                nameChars[nameCursor] = 'A';
                            } else {
                                nameChars[nameCursor]++;
                            }
                        } else if ((GameCanvas.keysPressed & GameCanvas.downMasks[GameCanvas.inputProfile]) != 0) {
                            if (nameChars[nameCursor] == 'A') {
                                nameChars[nameCursor] = 'Z';
                            } else {
                                nameChars[nameCursor]--;
                            }
                        } else if (GameCanvas.keysPressed != 0) {
                            // Confirming the third letter makes the cursor 3, which saves and
                            // opens the score table.
                            nameCursor++;
                            if (nameCursor == 3) {
                                saveScores();
                                GameCanvas.nextState = 4;
                                // Set to -1 so the increment at the end of this frame gives the
                                // table 0, which makes it cache its background.
                                frameCounter = -1;
                            }
                        }
                        // The edited name is stored in the table every frame; the save on the
                        // confirm frame uses the value stored on the frame before, which matches
                        // because confirming does not change any letter.
                        GameCanvas.highScoreNames[selectedRank] = new String(nameChars);
                        frameCounter++;
                        break;
                    }
                    case 9: {
                        // Ending text
                        if (endingTimer >= 0) {
                            // While scrolling, the screen is cleared and redrawn each frame; once
                            // endingTimer is -1 nothing is redrawn.
                            target.setColor(0, 0, 0);
                            target.setClip(0, 0, 176, 208);
                            target.clipRect(0, 0, 176, 208);
                            target.fillRect(0, 0, 176, 208);
                            GameCanvas.drawSprite(target, 2, 20, endingSlide * 2 - 32, 128, 0, 32, 32);
                            GameCanvas.drawSprite(target, 2, 124, 208 - endingSlide * 2, 0, 0, 32, 32);
                            endingSlide++;
                            // Lines are drawn from endingRow down, 12 pixels apart, starting up to
                            // 11 pixels above the top, which scrolls the text one pixel per frame.
                            int line = endingRow;
                            int y = -(endingTimer % 12);
                            while (y < 208 && line < endingLines.length) {
                                GameCanvas.drawText(target, endingLines[line],
                                        (176 - textWidth(endingLines[line])) / 2, y, 1);
                                line++;
                                y += 12;
                            }
                            // If the loop ran out of lines rather than screen, the last line is in
                            // view; the timer becomes -1 and the 5-second wait starts.
                            if (line == endingLines.length) {
                                endingTimer = -1;
                                stateTime = System.currentTimeMillis();
                            } else {
                                endingTimer++;
                                // Every 12 frames the top line has scrolled off and the next one
                                // becomes first.
                                if (endingTimer % 12 == 0) {
                                    endingRow++;
                                }
                            }
                        }
                        // Leaves on a key once more than 10 frames have scrolled or the text has
                        // ended, or by itself 5 seconds after the end.
                        if (GameCanvas.keysPressed != 0 && (endingTimer > 10 || endingTimer == -1)
                                || endingTimer == -1 && System.currentTimeMillis() - stateTime > 5000) {
                            // A game-over timer above 60 makes state 7 skip its animation and go
                            // straight to the score handling.
                            GameCanvas.gameOverTimer = 10000;
                            GameCanvas.gameState = 7;
                            GameCanvas.levelIndex = 4;
                        }
                        break;
                    }
                    case 10: {
                        // Help screen
                        drawBackground(target);
                        GameCanvas.drawSprite(target, 64, 59, 9, 410, 0, 58, 13);
                        // Help text by device: type 0 uses layout A, type 4 layout C, all others
                        // layout B, one line every 12 pixels from y 29.
                        if (GameCanvas.deviceType == 0) {
                            for (int i = 0; i < helpLayoutA.length; i++) {
                                GameCanvas.drawText(target, helpLayoutA[i], (176 - textWidth(helpLayoutA[i])) / 2, 29 + i * 12, 1);
                            }
                        } else if (GameCanvas.deviceType == 4) {
                            for (int i = 0; i < helpLayoutC.length; i++) {
                                GameCanvas.drawText(target, helpLayoutC[i], (176 - textWidth(helpLayoutC[i])) / 2, 29 + i * 12, 1);
                            }
                        } else {
                            for (int i = 0; i < helpLayoutB.length; i++) {
                                GameCanvas.drawText(target, helpLayoutB[i], (176 - textWidth(helpLayoutB[i])) / 2, 29 + i * 12, 1);
                            }
                        }
                        // Any key returns to the main menu with three frames of input skipped.
                        if (GameCanvas.keysPressed != 0) {
                            GameCanvas.nextState = 0;
                            menuDelay = 3;
                        }
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                    case 11: {
                        // Device layout selection
                        if (stepCount == 0) {
                            // First frame: the selection starts at the current device and the
                            // screen is cached.
                            selectedOption = GameCanvas.deviceType;
                            drawLayouts(backBuffer.getGraphics());
                        }
                        GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                        int previousOption = selectedOption;
                        // Up and down move through the six choices with wrap-around.
                        if ((GameCanvas.keysPressed & GameCanvas.upMasks[GameCanvas.inputProfile]) != 0) {
                            selectedOption--;
                            if (selectedOption < 0) {
                                selectedOption = 5;
                            }
                        } else if ((GameCanvas.keysPressed & GameCanvas.downMasks[GameCanvas.inputProfile]) != 0) {
                            selectedOption++;
                            if (selectedOption > 5) {
                                selectedOption = 0;
                            }
                        } else if ((GameCanvas.keysPressed & 1052720) != 0) {
                            // Confirming uses only the keys in mask 1052720; other keys are
                            // ignored on this screen.
                            GameCanvas.nextState = 0;
                            // Choice 5 runs detectDevice instead of storing a device type
                            // directly.
                            if (selectedOption != 5) {
                                GameCanvas.deviceType = selectedOption;
                            } else {
                                GameCanvas.detectDevice();
                            }
                            // The record stores deviceType, which is already set; the input
                            // profile derived below is not stored.
                            saveScores();
                            // Same device-to-profile mapping as in loadHighScores: type 0 uses
                            // profile 0, type 4 profile 2, others profile 1.
                            if (GameCanvas.deviceType == 0) {
                                GameCanvas.inputProfile = 0;
                            } else if (GameCanvas.deviceType == 4) {
                                GameCanvas.inputProfile = 2;
                            } else {
                                GameCanvas.inputProfile = 1;
                            }
                            // On the first run, confirming the layout also plays sound 9.
                            if (GameCanvas.firstRun) {
                                GameCanvas.firstRun = false;
                                GameCanvas.playSound(9);
                            }
                            menuDelay = 3;
                        }
                        // The cached picture is repainted only when the choice moved.
                        if (previousOption != selectedOption) {
                            drawLayouts(backBuffer.getGraphics());
                        }
                        stepCount++;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                    }
                }
                // Drawn after every menu step, over whatever the step drew.
                GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                break;
            }
            // Pause: the captured frame in backBuffer is shown with the pause menu over it.
            case 6: {
                // Paused: show the frozen frame with the pause menu
                GameCanvas.drawImageAt(target, backBuffer, 0, 0, 0, 0, 176, 208);
                // drawHud paints the bars and the pause menu and reads its keys.
                drawHud(target);
                GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                break;
            }
            case 7: {
                // Game over
                if (GameCanvas.gameOverTimer <= 60 && (GameCanvas.keysPressed == 0 || GameCanvas.gameOverTimer <= 30)) {
                    // White square growing from the field centre, 2 pixels per side per frame;
                    // e.g. timer 20 gives an 80x80 square. Beyond timer 40 nothing new is drawn. A
                    // key ends the animation after frame 30, and frame 61 ends it anyway.
                    int half = GameCanvas.gameOverTimer * 2;
                    int center = 80;
                    if (half <= center) {
                        target.setColor(255, 255, 255);
                        target.setClip(0, 0, 176, 208);
                        target.clipRect(GameCanvas.fieldX + center - half, center - half + GameCanvas.fieldY, half * 2, half * 2);
                        target.fillRect(GameCanvas.fieldX + center - half, center - half + GameCanvas.fieldY, half * 2, half * 2);
                        GameCanvas.drawSprite(target, 64, 57, GameCanvas.fieldY + 80 - 6, 118, 0, 61, 13);
                    }
                } else {
                    // End of game over: the menu state takes over, either name entry or the score
                    // table.
                    rankPending = true;
                    int finalScore = GameCanvas.score;
                    GameCanvas.gameState = 5;
                    // Find the position of the score in the table
                    int pos;
                    // Finds the first entry the score strictly beats, so a tie goes below the
                    // existing entry; e.g. table 5000, 4000, 3000 and score 4000 gives position 2.
                    for (pos = 0; pos < GameCanvas.highScores.length && finalScore <= GameCanvas.highScores[pos]; pos++) {
                    }
                    // The score placed: entries from pos to 6 move down one slot and the one at
                    // index 7 drops out, which relies on a table of eight entries.
                    if (pos < GameCanvas.highScores.length) {
                        GameCanvas.nextState = 8;
                        selectedRank = pos;
                        for (int k = 6; k >= pos; k--) {
                            GameCanvas.highScoreNames[k + 1] = GameCanvas.highScoreNames[k];
                            GameCanvas.highScoreLevels[k + 1] = GameCanvas.highScoreLevels[k];
                            GameCanvas.highScorePlanes[k + 1] = GameCanvas.highScorePlanes[k];
                            GameCanvas.highScores[k + 1] = GameCanvas.highScores[k];
                        }
                        // A new String object, holding the name of the entry now below, seeds the
                        // three letters to edit.
                        GameCanvas.highScoreNames[pos] = new String(GameCanvas.highScoreNames[pos]);
                        GameCanvas.highScorePlanes[pos] = GameCanvas.playerType;
                        GameCanvas.highScores[pos] = finalScore;
                        GameCanvas.highScoreLevels[pos] = GameCanvas.levelIndex;
                        nameCursor = 0;
                        // Name entry starts on the first letter with the old name's letters; names
                        // need at least three characters here.
                        nameChars[0] = GameCanvas.highScoreNames[pos].charAt(0);
                        nameChars[1] = GameCanvas.highScoreNames[pos].charAt(1);
                        nameChars[2] = GameCanvas.highScoreNames[pos].charAt(2);
                    } else {
                        // Not placed: the score table opens with no highlighted row.
                        selectedRank = -1;
                        GameCanvas.nextState = 4;
                    }
                    // Both following screens start from frame 0.
                    frameCounter = 0;
                }
                // Counts game-over frames; the ending sets it to 10000 to skip straight to the
                // score handling.
                GameCanvas.gameOverTimer++;
                break;
            }
            case 8: {
                // Loading screen with progress bar
                if (System.currentTimeMillis() - stateTime > 2000) {
                    // Drawn only after 2000 ms from the splash stamp: background, label and
                    // progress bar.
                    GameCanvas.drawSprite(target, 37, 0, 0, 0, 0, 176, 208);
                    GameCanvas.drawSprite(target, 42, 71, 168, 0, 0, 34, 9);
                    int barY = 177;
                    // Bar width scales progress 0..100 onto 109 pixels; e.g. 50 gives 54 pixels,
                    // drawn as 14 strips of 4.
                    int barW = 109 * GameCanvas.loadProgress / 100;
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 176, 208);
                    for (int x = 0; x < barW; x += 4) {
                        // Red fades from 255 at the left towards about 65; x stays below barW
                        // inside the loop, so the division never sees zero.
                        target.setColor(255 - 190 * x / barW, 0, 0);
                        target.fillRect(x + 33, barY, 4, 5);
                    }
                }
                // Only shown in the debug overlay during play.
                timerDisplay = 200;
                break;
            }
        }
        GameCanvas.rendering = false;
    }

    /**
     * Loads high scores from RecordStore.
     * If no saved scores exist, initializes with defaults.
     */
    public static final void loadHighScores() {
        // Reads the single settings record, or creates it with defaults when the store is empty.
        RecordStore rs = null;
        try {
            // Opens the store, creating it if it does not exist yet.
            rs = RecordStore.openRecordStore("SibScores_", true);
            // Record 1 holds nine bytes per entry (4-byte little-endian score, 3 name bytes, level
            // byte, plane byte) followed by auto-fire, sound and device bytes, the layout
            // saveScores writes.
            if (rs.getNumRecords() > 0) {
                int recordId = 1;
                timerDisplay = 0;
                byte[] data = rs.getRecord(recordId);
                // Parse 8 saved entries (score, name, level, player type)
                int off = 0;
                for (int i = 0; i < GameCanvas.highScores.length; i++) {
                    // Masking with 0xFF before shifting stops bytes of 128 or more from
                    // sign-extending; byte 0xD2 is -46 as a Java byte but 210 after the mask.
                    GameCanvas.highScores[i] = ((data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) |
                            ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24));
                    off += 4;
                    // The three name bytes become a String using the platform's default character
                    // encoding.
                    GameCanvas.highScoreNames[i] = new String(data, off, 3);
                    off += 3;
                    GameCanvas.highScoreLevels[i] = data[off] & 0xFF;
                    off++;
                    GameCanvas.highScorePlanes[i] = data[off] & 0xFF;
                    off++;
                }
                // Load player preferences
                GameCanvas.autoFireOption = data[off] == 1;
                // The pre-increment reads the byte after the auto-fire flag.
                GameCanvas.soundDisabled = data[++off] == 1;
                off++;
                // Load device profile index
                GameCanvas.deviceType = data[off] & 0xFF;
                // Rebuilds the input profile from the device type: 0 gives 0, 4 gives 2, others 1.
                GameCanvas.inputProfile = GameCanvas.deviceType == 0 ? 0 : GameCanvas.deviceType == 4 ? 2 : 1;
                off++;
            } else {
                // Empty store: defaults are used, device type 3 is chosen, firstRun is set, and a
                // record in the same layout as saveScores is written; both layouts must stay in
                // step.
                for (int i = 0; i < GameCanvas.highScores.length; i++) {
                    GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                    GameCanvas.highScoreLevels[i] = GameCanvas.defaultLevels[i];
                    GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                    GameCanvas.highScorePlanes[i] = GameCanvas.defaultPlanes[i];
                }
                GameCanvas.autoFireOption = false;
                GameCanvas.soundDisabled = false;
                // The device type written with the defaults; firstRun lets the layout screen play
                // its sound on first confirmation.
                GameCanvas.deviceType = 3;
                GameCanvas.firstRun = true;
                // 75 bytes, the same size saveScores writes.
                byte[] initData = new byte[75];
                int off = 0;
                for (int i = 0; i < GameCanvas.highScores.length; i++) {
                    int score = GameCanvas.highScores[i];
                    initData[off] = (byte) (score & 0xFF);
                    initData[off + 1] = (byte) ((score >> 8) & 0xFF);
                    initData[off + 2] = (byte) ((score >> 16) & 0xFF);
                    initData[off + 3] = (byte) ((score >> 24) & 0xFF);
                    off += 4;
                    initData[off] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                    initData[off + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                    initData[off + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                    off += 3;
                    initData[off] = (byte) GameCanvas.highScoreLevels[i];
                    off++;
                    initData[off] = (byte) GameCanvas.highScorePlanes[i];
                    off++;
                }
                // Save auto-fire preference
                if (GameCanvas.autoFireOption) {
                    initData[off] = 1;
                } else {
                    initData[off] = 0;
                }
                off++;
                // Save sound preference
                if (GameCanvas.soundDisabled) {
                    initData[off] = 1;
                } else {
                    initData[off] = 0;
                }
                off++;
                // Save device type
                initData[off] = (byte) (GameCanvas.deviceType & 0xFF);
                off++;
                // Persist default scores
                rs.addRecord(initData, 0, initData.length);
            }
            // Closed on success; the catch closes it on failure.
            rs.closeRecordStore();
        } catch (Exception e) {
            // On any failure, such as a short record making an array index fail, the store is
            // closed and deleted so the next start recreates it.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception e2) {
                }
            }
            // Fall back to default high scores
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                // Scores fall back to the defaults; the device type goes back to 3 with firstRun
                // set.
                GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                GameCanvas.highScoreLevels[i] = GameCanvas.defaultLevels[i];
                GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                GameCanvas.highScorePlanes[i] = GameCanvas.defaultPlanes[i];
            }
            // Initialize defaults on failure
            GameCanvas.deviceType = 3;
            GameCanvas.firstRun = true;
        }
    }

    // Saves high scores and settings to RecordStore
    public static final void saveScores() {
        // Writes all scores and settings as one record, replacing record 1 or adding it to an
        // empty store.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SibScores_", true);
            // 75 bytes fit eight entries of nine bytes plus three setting bytes.
            byte[] data = new byte[75];
            // Write 8 high score entries
            int off = 0;
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                // Write 4-byte score (little-endian)
                int score = GameCanvas.highScores[i];
                // Low byte first; e.g. 70000 is 0x11170 and is stored as 0x70, 0x11, 0x01, 0x00.
                data[off + 0] = (byte) (score & 0xFF);
                data[off + 1] = (byte) ((score >> 8) & 0xFF);
                data[off + 2] = (byte) ((score >> 16) & 0xFF);
                data[off + 3] = (byte) ((score >> 24) & 0xFF);
                off += 4;
                // Write 3-char pilot name
                data[off + 0] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                data[off + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                data[off + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                off += 3;
                // Write level index and player type
                data[off] = (byte) GameCanvas.highScoreLevels[i];
                off++;
                data[off] = (byte) GameCanvas.highScorePlanes[i];
                off++;
            }
            // Write preferences
            if (GameCanvas.autoFireOption) {
                data[off] = 1;
            } else {
                data[off] = 0;
            }
            off++;
            if (GameCanvas.soundDisabled) {
                data[off] = 1;
            } else {
                data[off] = 0;
            }
            off++;
            // The device type is stored in one byte, as loadHighScores reads it back.
            data[off] = (byte) (GameCanvas.deviceType & 0xFF);
            off++;
            // Save to RecordStore
            if (rs.getNumRecords() > 0) {
                // RMS numbers records from 1, so the record added to an empty store is the one
                // replaced here.
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed save is dropped after closing the store; the values in memory stay as they
            // are.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
    }
}
