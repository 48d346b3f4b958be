/*
 * Runs a vertical-scrolling shooter on a full-screen canvas. The constructor starts a game thread
 * that loads images and sounds, then loops: it repaints, paces itself to frameRate and performs
 * level loads when loadPending asks for one. Key callbacks fold key codes into a bit set, and
 * updateKeys turns that set into held, pressed and released masks. Each tick, updateFrame advances
 * the scroll, fires due rows of the level script, then updates the player, wingmen, shots, wave
 * spawners, enemies, animations, enemy projectiles and pickups in that order. Every game object is
 * a pooled Grid: acquireProc takes a slot from pool kind % 100, addToDepth files it in a draw
 * layer, and releaseProc frees it together with its children and shadow. Nearly all state is
 * static and shared with MenuRenderer and Sib, so loadLevel must have built the pools and player
 * before updateFrame runs.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the game thread as a Runnable, hands every paint to MenuRenderer.renderFrame, and pauses
 * and resumes through hideNotify and showNotify; FullCanvas gives it the whole screen.
 */
class GameCanvas extends FullCanvas implements Runnable
{
    long versionStamp = 62558113L;
    static boolean absFlag = false;
    static boolean rendering = false;
    /**
     * Toggled by the cheat key with bit 16384 ('7'); while true, the dying state 4 skips the life
     * decrement.
     */
    static boolean invincible = false;
    /**
     * Enables the '*' cheat prefix in updateFrame; while it is set, a '*' press cannot also set
     * off a bomb, although bombMasks for profile 0 includes the '*' bit 262144.
     */
    static boolean cheatEnabled = false;
    /**
     * When true, holding '*' (bit 262144) puts the player into exit state 2 every frame, which
     * ends the level once the plane has flown above the screen.
     */
    static boolean fireHeld = false;
    /**
     * Set when '*' is held with cheats on; the next updateFrame consumes it and reads one key as a
     * cheat command. If no command key is down it is set again, and updateFrame returns without
     * simulating, so the game stands still until a command key arrives.
     */
    static boolean actionPending = false;
    /**
     * Error text set together with gameState 3, for example "proc " plus the kind when a pool is
     * exhausted, or "ld: " plus the exception message when a level load fails.
     */
    static String statusMessage = "";
    /**
     * Scratch text: loadLevel writes the tile-sheet image index here, with " is null" appended if
     * that image failed to load, and loadImage writes the index of an image that threw.
     */
    static String debugText = "";
    /**
     * Vertical offset that drawImageAt adds to the clip and image position, only while gameState
     * is 5; initGame resets it to 0.
     */
    static int screenShiftY = 0;
    static int fieldY = 0;
    static int fieldX = 0;
    /**
     * Key masks indexed by inputProfile (0 to 2). Profile 0 uses only the bits keyMask gives key
     * codes -1 to -4; profiles 1 and 2 also accept a digit, e.g. 513 = 1 | 512, the bits of key
     * code -1 and '2'.
     */
    static final int[] upMasks = { 1, 513, 513 };
    /**
     * 32770 = 2 | 32768: key code -2 plus '8'.
     */
    static final int[] downMasks = { 2, 32770, 32770 };
    /**
     * 2052 = 4 | 2048: key code -3 plus '4'.
     */
    static final int[] leftMasks = { 4, 2052, 2052 };
    /**
     * 8200 = 8 | 8192: key code -4 plus '6'.
     */
    static final int[] rightMasks = { 8, 8200, 8200 };
    /**
     * Bomb keys: 786432 = 262144 | 524288 ('*' and '#') for profile 0, 131088 = 131072 | 16 ('0'
     * and key code -6) for profile 1, 16400 = 16384 | 16 ('7' and key code -6) for profile 2.
     */
    static final int[] bombMasks = { 786432, 131088, 16400 };
    /**
     * Fire keys: 261888 is the sum of every digit bit from 256 ('1') to 131072 ('0'); 1052672 =
     * 1048576 | 4096 is key code -5 or space plus '5'.
     */
    static final int[] chargeMasks = { 261888, 1052672, 1052672 };
    /**
     * Keys that open the in-game menu from updatePlayer: 48 = 16 | 32 (key codes -6 and -7) for
     * profile 0, and only key code -7 (bit 32) for the other profiles.
     */
    static final int[] menuMasks = { 48, 32, 32 };
    /**
     * Sprite sheets indexed by number; slot i is loaded from "/i.png" and stays null if loading
     * fails, which is why loadLevel tests the tile sheet for null.
     */
    static Image[] images = new Image[67];
    private static Command exitCommand = new Command("Exit", 7, 20);
    static boolean vibrationOn = false;
    /**
     * Key bits as sampled by updateKeys at the start of the frame; bit values come from keyMask.
     */
    static long keysNow = 0L;
    /**
     * Bits that went down since the previous updateKeys call; used for one-shot actions such as
     * bombs and the menu.
     */
    static long keysPressed = 0L;
    /**
     * keysNow of the previous frame; the charge logic requires a key to be down in both keysPrev
     * and keysNow.
     */
    static long keysPrev = 0L;
    /**
     * Copy of keysPrev taken each frame in the flying state.
     */
    static long lastKeys = 0L;
    /**
     * Bits that went up since the previous updateKeys call.
     */
    static long keysReleased = 0L;
    /**
     * Live key bits written by the event callbacks; updateKeys copies it once per frame, so all
     * logic in one frame sees the same key set.
     */
    private static int keyBits = 0;
    /**
     * Top-level mode shared with MenuRenderer. In this class, 2 ends the run loop and the app, 3
     * is the error state paired with statusMessage, 5 is entered together with a nextState to move
     * on to, 7 is game over, hideNotify treats 1 specially and initGame leaves 9 untouched.
     */
    static int gameState = 0;
    static boolean flagDisplay = false;
    /**
     * When true, playSound returns at once.
     */
    static boolean soundDisabled = false;
    /**
     * Byte offsets of the ten sounds inside "/ott.dat": sound i spans soundOffsets[i] up to
     * soundOffsets[i + 1], so sound 0 is 25 bytes long, and the last entry, 486, is the total
     * number of bytes read.
     */
    static final short[] soundOffsets = { 0, 25, 109, 156, 184, 219, 274, 336, 360, 407, 486 };
    /**
     * Built once by run from the slices that soundOffsets describes; soundData keeps each slice's
     * bytes.
     */
    static Sound[] sounds = null;
    static boolean[] soundLoaded = null;
    static byte[][] soundData = null;
    /**
     * Target frames per second for the run loop; 20 gives a 50 ms frame. The '0' cheat adds 5, and
     * a value above 60 falls back to 20.
     */
    static int frameRate = 20;
    /**
     * Eight default high-score entries, parallel by index with defaultLevels, defaultPlanes and
     * defaultNames; the four live arrays below have the same size of eight.
     */
    static final int[] defaultScores = { 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000 };
    static final int[] defaultLevels = { 3, 3, 3, 2, 2, 1, 1, 0 };
    static final int[] defaultPlanes = { 0, 2, 1, 2, 2, 0, 1, 0 };
    static final String[] defaultNames = { "UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA" };
    static final int[] highScores = new int[8];
    static final int[] highScoreLevels = new int[8];
    static final int[] highScorePlanes = new int[8];
    static final String[] highScoreNames = new String[8];
    /**
     * Raised whenever lives, bombs or the in-game menu change, and by hideNotify.
     */
    static boolean redrawNeeded = true;
    /**
     * Whether shadows are positioned and shown; loadLevel turns it on, and script command 104
     * switches it off, sets custom offsets (mode 1) or restores 20, 20 (mode 2).
     */
    static boolean showShadows = false;
    /**
     * Shadow displacement from its owner, in pixels.
     */
    static int shadowOffsetX = 20;
    static int shadowOffsetY = 20;
    /**
     * Scroll position within the current screen, in eighths of a pixel; updateFrame adds
     * scrollSpeed every frame and wraps it after 160 pixels (1280 eighths).
     */
    static int scrollPos = 0;
    /**
     * Whole pixels scrolled this frame; ground-bound objects add it to yPos so they stay fixed to
     * the map.
     */
    static int scrollDelta = 0;
    static int prevScrollTile = 0;
    /**
     * Index of the next script row to fire. Rows must be ordered by screen and position, because
     * updateFrame tests only the row at the cursor.
     */
    static short scriptCursor = 0;
    /**
     * Row stamp copied into every object spawned while updateWaves runs a wave, so each object
     * records which script row created it.
     */
    static short spawnStamp = 0;
    /**
     * Set by loadLevel to the level's first map section.
     */
    static short playIndex = 0;
    /**
     * Number of whole 160-pixel screens scrolled since the level began; script rows fire on
     * (screen, position) pairs.
     */
    static short screen = 0;
    static short lastScreen = 0;
    /**
     * Level number; it indexes mapIndexByLevel, levelInfo and the blocks of the level file. The
     * cheat keys and the exit flight change it before a load.
     */
    static short levelIndex = 0;
    /**
     * Reset to -1 by initGame and set to levelIndex as the very last step of loadLevel, so it
     * holds a level number only after that level has loaded completely.
     */
    static short pendingLevel = -1;
    /**
     * Scroll speed in eighths of a pixel per frame, set by script command 100 and adjusted by
     * command 101; 8 scrolls one pixel per frame.
     */
    static short scrollSpeed = 0;
    /**
     * Off-screen 160x160 background image that loadLevel fills with the first screen of the level.
     */
    static Image mapBuffer = Image.createImage(160, 160);
    /**
     * True for levels 0 to 8, whose backgrounds are drawn from tile maps; higher levels use a
     * mirrored image instead.
     */
    static boolean tiledMap = false;
    /**
     * Sprite frame for a moving walker, looked up as dirFrames[signOf(dy)][signOf(dx)]; signOf
     * gives 0 for positive, 1 for zero and 2 for negative, so dx > 0 with dy > 0 selects 3, the
     * down-right entry of dirOffsets.
     */
    static final byte[][] dirFrames = { { 3, 4, 5 }, { 2, 4, 6 }, { 1, 0, 7 } };
    /**
     * Unit steps for the eight directions in screen coordinates, clockwise from up: 0 up, 2 right,
     * 4 down, 6 left, and the odd entries are the diagonals between them.
     */
    static final short[][] dirOffsets = {
        { 0, -1 },
        { 1, -1 },
        { 1, 0 },
        { 1, 1 },
        { 0, 1 },
        { -1, 1 },
        { -1, 0 },
        { -1, -1 }
    };
    /**
     * Thirty-two points on a circle of radius about 16, clockwise from straight up. Turrets use an
     * entry as a fixed projectile velocity, and index / 4 gives the matching dirOffsets direction
     * for the muzzle.
     */
    static final short[][] arcOffsets = {
        { 0, -16 }, { 3, -15 }, { 6, -14 }, { 8, -13 },
        { 11, -11 }, { 13, -8 }, { 14, -6 }, { 15, -3 },
        { 16, 0 }, { 15, 3 }, { 14, 6 }, { 13, 8 },
        { 11, 11 }, { 8, 13 }, { 6, 14 }, { 3, 15 },
        { 0, 16 }, { -3, 15 }, { -6, 14 }, { -8, 13 },
        { -11, 11 }, { -13, 8 }, { -14, 6 }, { -15, 3 },
        { -16, 0 }, { -15, -3 }, { -14, -6 }, { -13, -8 },
        { -11, -11 }, { -8, -13 }, { -6, -14 }, { -3, -15 },
    };
    /**
     * One period of a cosine-like wave of amplitude about 20 in forty steps.
     */
    static final int[] sinTable = {
        20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14,
        -16, -17, -19, -19, -19, -19, -19, -17, -16, -14, -11, -9, -6, -3,
        0, 3, 6, 9, 11, 14, 16, 17, 19, 19
    };
    /**
     * One pair per level number, eleven in all, the same count as mapIndexByLevel.
     */
    static final int[][] levelInfo = {
        { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 },
        { 3, 0 }, { 4, 1 }, { 4, 2 }, { 5, 1 }, { 5, 2 }, { 6, 1 }, { 6, 2 }
    };
    /**
     * Image index of the tile sheet for each map index.
     */
    static final int[] tileSetImages = { 55, 57, 56, 58, 58, 1 };
    /**
     * Map index for each section number; -1 marks sections that have no tile map.
     */
    static final int[] mapBySection = {
        0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, -1, -1, 5, 5
    };
    /**
     * Map block of the tile file for each level. Levels 0 to 8, the only tiled ones, use blocks 0
     * to 3, exactly the blocks that mapSkipBytes covers.
     */
    static final int[] mapIndexByLevel = { 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4 };
    /**
     * First section number of each map; loadLevel uses it to find which band of map rows a section
     * shows.
     */
    static final int[] mapFirstSections = { 0, 1, 4, 11, 19 };
    /**
     * Byte offset of each map block inside "/grid_epA.dat".
     */
    static final short[] mapSkipBytes = { 0, 267, 1046, 1046 };
    static final boolean[] levelFlags = new boolean[5];
    static int currentTileSet = 0;
    /**
     * Per-map caches filled by loadLevel the first time a map block is needed and kept across
     * later loads, so each block is parsed once; mapTiles[key] stays null until then.
     */
    static int[] mapTileCounts = new int[5];
    static short[][][] mapTiles = new short[5][][];
    static int[] mapWidths = new int[5];
    static int[] mapHeights = new int[5];
    static int mapCols = 0;
    static int mapRows = 0;
    /**
     * Tile rows of the map in use, indexed [row][col].
     */
    static short[][] currentMap;
    /**
     * Tile size in pixels from the map header read most recently; loadLevel draws the background
     * with these values.
     */
    static int tileWidth = 0;
    static int tileHeight = 0;
    /**
     * Tiles per row of the tile sheet: tile t is taken from column t % 32 and row t / 32.
     */
    static int tilesPerRow = 0;
    /**
     * Image, width and height of ground parts (base type 600), indexed by the row's subtype; a
     * subtype at or beyond the table length selects a large fallback image instead.
     */
    static byte[] partImageIds = { 24, 21 };
    static byte[] partWidths = { 32, 32 };
    static byte[] partHeights = { 32, 32 };
    /**
     * Classpath resource with every level's section list and script rows, read front to back by
     * loadLevel.
     */
    static String levelResourcePath = "/level_editor.dat";
    /**
     * First short of the level file.
     */
    static short levelVersion = 0;
    static short maxMapSections = 50;
    static short mapSectionCount = 0;
    /**
     * Section numbers of the level being loaded, with room for maxMapSections (50) entries.
     */
    static short[] mapSections = new short[maxMapSections];
    static short scriptRowCount = 0;
    /**
     * Script rows of the current level: up to 200 rows of 16 shorts. Columns as the code reads
     * them: 0 screen, 1 pixel position within the screen, 2 type or command, 3 repeat count, 4
     * subtype, 5 health, 6 and 7 x and y, 8 and 9 velocity, 10 interval, 11 to 15 type-specific
     * values.
     */
    static short[][] scriptRows = new short[200][16];
    /**
     * Slots per pool, indexed by kind % 100: 0 enemies and ground objects, 1 pickups, 2 wingmen, 3
     * the player, 4 enemy projectiles, 5 player shots, 6 animations, 7 wave spawners, 8 shadows.
     */
    static final byte[] poolSizes = { 50, 30, 2, 1, 50, 70, 20, 30, 20 };
    /**
     * Preallocated Grid objects for each pool, built once by loadLevel and reused; a slot is in
     * use while its free flag is false.
     */
    static Grid[][] pools = null;
    /**
     * Slots in use per pool. Update loops stop scanning a pool once they have visited this many
     * live slots.
     */
    static short[] activeCounts = null;
    /**
     * Live objects per draw layer.
     */
    static byte[] depthCounts = null;
    /**
     * Draw layers 0 to 9, 80 slots each. Layers assigned in this class include 0 ground, 1
     * turrets, 2 icebergs, 3 walkers, 4 bosses, 5 boss turrets, 6 pickups, 7 shadows, 8 the player
     * and wingmen, and 9 shots, projectiles and sparks.
     */
    static Grid[][] depthSlots = null;
    /**
     * Increasing id stamped on every object acquireProc hands out.
     */
    static int nextProcId = 0;
    /**
     * The single slot of pool 3. loadLevel never frees pool 3, so the same player object persists
     * across levels.
     */
    static Grid player = null;
    /**
     * Horizontal velocity of the previous frame, and the number of consecutive frames dx kept the
     * same sign; after 11 such frames the bank may go past ±2 into a roll.
     */
    static short lastVelX = 0;
    static short sameDirFrames = 0;
    /**
     * Milliseconds between the last two passes of the run loop; some wrecks are freed at once when
     * it exceeds 500.
     */
    static long frameDelta = 0L;
    /**
     * Muzzle offsets from the player, indexed [playerType][weaponLevel][gun] = {dx, dy}. Each
     * volley spawns one shot per gun, so plane 0 fires 2, 2 and 3 shots at weapon levels 0, 1 and
     * 2, and plane 2 fires 2, 4 and 5.
     */
    static final byte[][][][] gunOffsets = {
        {
            { { -2, -13 }, { 2, -13 } },
            { { -8, -6 }, { 8, -6 } },
            { { -9, -8 }, { 0, -21 }, { 9, -8 } }
        },
        {
            { { -2, -16 }, { 2, -16 } },
            { { -5, -16 }, { 0, -16 }, { 5, -16 } },
            { { -9, -9 }, { -4, -16 }, { 4, -16 }, { 9, -9 } }
        },
        {
            { { -2, -16 }, { 2, -16 } },
            { { -9, -9 }, { -4, -16 }, { 4, -16 }, { 9, -9 } },
            { { -9, -9 }, { -4, -16 }, { 0, -16 }, { 4, -16 }, { 9, -9 } }
        }
    };
    /**
     * Base projectile speed in 1/42 pixel per frame; spawnProjectile adds levelIndex, so
     * projectiles speed up on later levels. 98 is about 2.3 pixels per frame.
     */
    static byte projectileSpeed = 98;
    /**
     * Per plane type: minimum dx, maximum dx, minimum dy, maximum dy. Position changes by about a
     * third of the velocity per frame, so type 0's limit of 25 moves about 8 pixels.
     */
    static final byte[][] speedLimits = {
        { -25, 25, -13, 20 }, { -18, 18, -16, 20 }, { -12, 12, -12, 18 }
    };
    /**
     * True on frames in which the player's guns are firing; wingmen fire their own shots on the
     * same volleys.
     */
    static boolean firing = false;
    /**
     * Menu option copied into autoFire at each level load, except on level 4, where autoFire is
     * always off.
     */
    static boolean autoFireOption = false;
    static boolean autoFire = false;
    /**
     * Firing frames left after a fresh fire press; a single tap gives 8.
     */
    static int fireCooldown = 0;
    /**
     * Beam charge. holdFrames counts frames the fire key stays down; at 12 the charge starts at 6
     * and then grows by one per held frame. On release it becomes beamTimer and beamWidth, capped
     * at 19.
     */
    static int beamCharge = 0;
    static int holdFrames = 0;
    static int beamTimer = 0;
    static int beamWidth = 0;
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Ascending roll thresholds used by maybeDrop, defaults 70 to 90; script command 120 replaces
     * all five.
     */
    static byte[] dropThresholds = { 70, 75, 80, 85, 90 };
    /**
     * Selected plane, 0 to 2; it indexes gunOffsets, speedLimits and hitLimits and picks the
     * sprite row.
     */
    static byte playerType = 0;
    /**
     * Weapon level, 0 to 2.
     */
    static byte weaponLevel = 0;
    static int score = 0;
    static int shownScore = 0;
    static int bombs = 0;
    /**
     * Frames left of the current bomb's effect; a bomb sets it to 15.
     */
    static int bombTimer = 0;
    /**
     * Spare lives; falling below 0 in the dying state ends the game.
     */
    static int lives = 0;
    /**
     * Medals collected this level; they are added to medals when the exit flight ends.
     */
    static int levelMedals = 0;
    /**
     * Enemies acquired (any pool-0 object) and enemies killed during this level.
     */
    static int enemyCount = 0;
    static int killCount = 0;
    static short prevX = 0;
    static short medals = 0;
    static short tickA = 0;
    static short tickB = 0;
    static short runCounter = 0;
    /**
     * Volley timer: the guns fire only while it is below 0, and each volley sets it back to 1, so
     * volleys come at most every third frame.
     */
    static short shotTimer = 0;
    /**
     * Hits each plane type survives in one life before it is shot down; script command 110 sets
     * all three.
     */
    static short[] hitLimits = new short[3];
    /**
     * Horizontal knock-back from an iceberg; while it is non-zero it replaces steering input and
     * moves one step toward 0 each frame.
     */
    static short recoilX = 0;
    /**
     * Frames of blinking invulnerability after a respawn (63); in the dying state the same counter
     * times the explosion delay (26).
     */
    static short invulnTimer = 0;
    /**
     * Live wingmen; wingmenFlying stays true until the last one has left the screen, and while it
     * is true a wingman pickup turns into a medal.
     */
    static int wingmanCount = 0;
    static boolean wingmenFlying = false;
    /**
     * Image index of each bitmap font used by drawText: font 0 holds digits, font 1 holds text.
     */
    static final int[] fontIndexes = { 65, 12 };
    /**
     * State to move on to after gameState 5.
     */
    static int nextState = 0;
    static int lastJumpHeight = 0;
    static int tickCounter = 0;
    static int gameOverTimer = 0;
    static final int[] menuItems = { 1, 2, 11, 10, 4, 3, -1 };
    static final int menuItemCount = menuItems.length;
    static int menuCursor = 0;
    /**
     * Device class from detectDevice; 2 selects drawing with a full setClip followed by clipRect,
     * and a fixed gain for sound 9.
     */
    static int deviceType = 3;
    static boolean firstRun = false;
    /**
     * Index into the key-mask tables.
     */
    static int inputProfile = 1;
    static int lastState = 0;
    static boolean levelLoading = true;
    static boolean levelRequested = false;
    /**
     * Level-load request: the run loop calls loadLevel on the game thread and clears the flag only
     * when the load succeeds.
     */
    static boolean loadPending = false;
    /**
     * Percentage shown while loading: loadAllImages raises it per image, and loadLevel sets it to
     * 100 once the script is read.
     */
    static int loadProgress = 0;
    /**
     * Toggled by each script row with command 200; loadLevel sets messageDuration to the scroll
     * distance between the first and last such rows.
     */
    static boolean messageActive = false;
    static boolean levelReady = false;
    static boolean levelBanner = false;
    static int messageTimer = 0;
    static int messageDuration = 0;
    static int messageLine = 0;
    static Image messageImage = Image.createImage(160, 24);
    /**
     * Set to 2 when the in-game menu key is pressed.
     */
    static int transitionState = 0;
    static int hideTransition = 0;
    static boolean started = false;
    /**
     * True while the canvas is hidden; the run loop then only yields and does not repaint until
     * showNotify or restoreDisplay clears it.
     */
    static boolean paused = false;
    static boolean spritesLoaded = false;
    static int arrowAnim = 0;
    static int menuSlideTimer = 0;
    static int rankPoints = 0;
    static int gameCounter = 0;
    static boolean debugMode = false;

    /**
     * Makes the canvas current and registers it as Sib.controller before starting the game thread,
     * because that thread's loadAllImages calls Sib.controller.refresh.
     */
    GameCanvas()
    {
        Display.getDisplay(Sib.instance).setCurrent(this);
        Sib.controller = this;
        new Thread(this).start();
    }

    /**
     * Runs at the start of the game thread. It loads every image with progress, resets the
     * playfield offsets and loads the high-score table on the first call only. Unless gameState is
     * 9, it then enters gameState 5 with nextState 11 on a first run or 0 otherwise. It always
     * returns 1.
     */
    public static final int initGame()
    {
        loadProgress = 0;
        loadAllImages();
        loadProgress = 0;
        for (int i = 0; i < levelFlags.length; i++)
        {
            levelFlags[i] = false;
        }
        levelLoading = true;
        fieldY = 24;
        fieldX = 8;
        screenShiftY = 0;
        if (!MenuRenderer.scoresLoaded)
        {
            MenuRenderer.loadHighScores();
        }
        MenuRenderer.scoresLoaded = true;
        pendingLevel = -1;
        loadProgress = 0;
        if (gameState != 9)
        {
            loadProgress = 0;
            MenuRenderer.menuDelay = 1;
            if (firstRun == true)
            {
                nextState = 11;
            }
            else
            {
                nextState = 0;
            }
            gameState = 5;
        }
        return 1;
    }

    /**
     * Reads two bytes as a little-endian short: the low byte is masked to 0..255 and the high byte
     * keeps its sign, so bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give -1.
     */
    private final short readShort(InputStream in) throws IOException
    {
        byte[] data = new byte[2];
        in.read(data);
        return (short) ((data[0] & 0xFF) | (data[1] << 8));
    }

    /**
     * Returns one byte sign-extended, so 0xFF gives -1; callers that need 0..255 mask the result
     * with 0xFF.
     */
    private final short readByte(InputStream in) throws IOException
    {
        byte[] data = new byte[1];
        in.read(data);
        return data[0];
    }

    /**
     * Prepares the level given by levelIndex. It builds or clears the pools and draw layers, reads
     * that level's section list and script rows, draws the first screen of background into
     * mapBuffer, and resets scrolling, timers and counters. It runs on the game thread when
     * loadPending is set, and an exception there becomes gameState 3. pendingLevel is written
     * last, so it matches levelIndex only after a complete load.
     */
    private final void loadLevel() throws IOException
    {
        InputStream mapStream;
        int mapKey;
        int firstMessage;
        int lastMessage;
        int mapIndex;

        // Shows the loading screen at 0% before the slow work starts.
        levelLoading = true;
        loadProgress = 0;
        repaint();
        serviceRepaints();

        // First load: allocate every pool slot and draw layer, then create the player in pool 3,
        // where it stays for the rest of the run.
        if (pools == null)
        {
            pools = new Grid[poolSizes.length][];
            for (int poolIndex = 0; poolIndex < poolSizes.length; poolIndex++)
            {
                pools[poolIndex] = new Grid[poolSizes[poolIndex]];
                for (int slot = 0; slot < poolSizes[poolIndex]; slot++)
                {
                    pools[poolIndex][slot] = new Grid();
                }
            }
            activeCounts = new short[poolSizes.length];
            depthSlots = new Grid[10][];
            for (int depth = 0; depth < depthSlots.length; depth++)
            {
                depthSlots[depth] = new Grid[80];
            }
            depthCounts = new byte[10];
            player = pools[3][0];
            // Kind 3 selects pool 3, because the pool is kind % 100.
            spawnPlayer(3);
        }
        else
        {
            // Later loads mark slots free and zero the counts directly, without releaseProc, in
            // every pool except the player's. The player's old shadow in pool 8 is freed this way
            // too, which is why a new shadow is spawned below.
            for (int poolIndex = 0; poolIndex < poolSizes.length; poolIndex++)
            {
                if (poolIndex != 3)
                {
                    activeCounts[poolIndex] = 0;
                    for (int slot = 0; slot < poolSizes[poolIndex]; slot++)
                    {
                        pools[poolIndex][slot].free = true;
                    }
                }
            }
            // Empty every draw layer, then put the player back into layer 8, which it kept in its
            // depth field.
            for (int depth = 0; depth < depthSlots.length; depth++)
            {
                depthCounts[depth] = 0;
                for (int slot = 0; slot < depthSlots[depth].length; slot++)
                {
                    depthSlots[depth][slot] = null;
                }
            }
            addToDepth(player);
            player.shadow = spawnShadow(player, 16, 16, 54);
        }

        // The level file holds a version short followed by one block per level; the blocks before
        // levelIndex are read only as far as needed to skip them.
        InputStream levelStream = getClass().getResourceAsStream(levelResourcePath);
        levelVersion = readShort(levelStream);

        // Each block holds a section count, that many section shorts, a row count, and then rows
        // of 17 little-endian shorts (34 bytes each); only the block at levelIndex is kept.
        for (int entry = 0; entry <= levelIndex; entry++)
        {
            mapSectionCount = readShort(levelStream);
            // A block may list at most maxMapSections (50) sections, the capacity of mapSections.
            for (int slot = 0; slot < mapSectionCount; slot++)
            {
                mapSections[slot] = readShort(levelStream);
            }
            scriptRowCount = readShort(levelStream);
            int idx = 0;
            if (entry == levelIndex)
            {
                // The row bytes are read in one pass and decoded afterwards.
                byte[] rowData = new byte[scriptRowCount * 17 * 2];
                for (int ri = 0; ri < scriptRowCount * 17 * 2; ri++)
                {
                    rowData[ri] = (byte) readByte(levelStream);
                }
                // scriptRows has room for 200 rows, so a level may define at most 200.
                for (int ri = 0; ri < scriptRowCount; ri++)
                {
                    // The first short of each 17-short row is skipped; the following 16 become
                    // columns 0 to 15.
                    idx += 2;
                    for (int ci = 0; ci < 16; ci++)
                    {
                        scriptRows[ri][ci] = (short) ((rowData[idx] & 0xFF) | (rowData[idx + 1] << 8));
                        idx += 2;
                    }
                }
            }
            else
            {
                // Another level's rows: skip 34 bytes per row.
                levelStream.skip(scriptRowCount * 17 * 2);
            }
        }

        levelStream.close();
        loadProgress = 100;
        repaint();
        serviceRepaints();

        // Levels above 8 have no tile map and use the mirrored image background.
        if (levelIndex > 8)
        {
            tiledMap = false;
        }
        else
        {
            tiledMap = true;
        }

        // mapKey selects the file block for this level; the map that is drawn is chosen
        // separately, from the level's first section.
        mapKey = mapIndexByLevel[levelIndex];

        // A map block is parsed only once; later loads that need the same block reuse mapTiles.
        if (tiledMap && mapTiles[mapKey] == null)
        {
            // Block header after the skip: one ignored byte, tile width, tile height, a 16-bit
            // tile count, one ignored byte, then 16-bit width and height in tiles, all
            // little-endian.
            mapStream = getClass().getResourceAsStream("/grid_epA.dat");
            if (mapSkipBytes[mapKey] > 0)
            {
                mapStream.skip(mapSkipBytes[mapKey]);
            }
            mapStream.skip(1L);
            tileWidth = readByte(mapStream);
            tileHeight = readByte(mapStream);
            mapTileCounts[mapKey] = readByte(mapStream) & 0xFF;
            mapTileCounts[mapKey] |= (readByte(mapStream) & 0xFF) << 8;
            mapStream.skip(1L);
            mapWidths[mapKey] = readByte(mapStream) & 0xFF;
            mapWidths[mapKey] |= (readByte(mapStream) & 0xFF) << 8;
            mapHeights[mapKey] = readByte(mapStream) & 0xFF;
            mapHeights[mapKey] |= (readByte(mapStream) & 0xFF) << 8;
            tilesPerRow = 32;
            mapTiles[mapKey] = new short[mapHeights[mapKey]][mapWidths[mapKey]];
            int tileDataPos = 0;
            // With fewer than 256 distinct tiles each cell is one unsigned byte; otherwise each
            // cell is two bytes, low byte first.
            if (mapTileCounts[mapKey] < 256)
            {
                byte[] tileData = new byte[mapHeights[mapKey] * mapWidths[mapKey]];
                for (int ri = 0; ri < mapHeights[mapKey] * mapWidths[mapKey]; ri++)
                {
                    tileData[ri] = (byte) readByte(mapStream);
                }
                for (int row = 0; row < mapHeights[mapKey]; row++)
                {
                    for (int col = 0; col < mapWidths[mapKey]; col++)
                    {
                        mapTiles[mapKey][row][col] = (short) (tileData[tileDataPos] & 0xFF);
                        tileDataPos++;
                    }
                }
            }
            else
            {
                byte[] tileData = new byte[mapHeights[mapKey] * mapWidths[mapKey] * 2];
                for (int ri = 0; ri < mapHeights[mapKey] * mapWidths[mapKey] * 2; ri++)
                {
                    tileData[ri] = (byte) readByte(mapStream);
                }
                for (int row = 0; row < mapHeights[mapKey]; row++)
                {
                    for (int col = 0; col < mapWidths[mapKey]; col++)
                    {
                        mapTiles[mapKey][row][col] = (short) ((tileData[tileDataPos] & 0xFF) | ((tileData[tileDataPos + 1] & 0xFF) << 8));
                        tileDataPos += 2;
                    }
                }
            }
            mapStream.close();
        }

        if (tiledMap)
        {
            // The first section's map index selects the tile sheet, the map size and the tiles.
            mapIndex = mapBySection[mapSections[0]];
            currentTileSet = tileSetImages[mapIndex];
            debugText = String.valueOf(currentTileSet);
            mapCols = mapWidths[mapIndex];
            mapRows = mapHeights[mapIndex];
            currentMap = mapTiles[mapIndex];

            Graphics mapGfx = mapBuffer.getGraphics();
            Image tileSet = images[currentTileSet];
            if (tileSet == null)
            {
                debugText += " is null";
            }

            // Draws one screen (160 pixels) of rows from the band the first section covers,
            // counting bands up from the bottom of the map. With 16-pixel tiles (10 rows) and the
            // map's own first section, rows mapRows - 10 to mapRows - 1 are drawn.
            int visibleRows = 160 / tileHeight;
            for (int row = 0; row < visibleRows; row++)
            {
                int mapRow = row + mapRows - (mapSections[0] - mapFirstSections[mapIndex] + 1) * visibleRows;
                for (int col = 0; col < mapCols; col++)
                {
                    // Clip to one tile cell and draw the whole sheet shifted so that only the
                    // wanted tile lands inside the clip; deviceType 2 sets a full clip and narrows
                    // it with clipRect instead of calling setClip directly.
                    if (deviceType == 2)
                    {
                        mapGfx.setClip(0, 0, 176, 208);
                        mapGfx.clipRect(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                    }
                    else
                    {
                        mapGfx.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                    }
                    int tile = currentMap[mapRow][col];
                    // Tile t comes from sheet column t % 32 and row t / 32; for example, tile 35
                    // with 16-pixel tiles is taken from (48, 16).
                    int srcX = (tile % tilesPerRow) * tileWidth;
                    int srcY = (tile / tilesPerRow) * tileHeight;
                    mapGfx.drawImage(tileSet, col * tileWidth - srcX, row * tileHeight - srcY, 0);
                }
            }
        }
        else
        {
            // Untiled background built from image 1: the right half is drawn as is from x 80, and
            // the left half is drawn from x -80 with DirectGraphics manipulation 8192
            // (FLIP_HORIZONTAL). For a 160-pixel-wide image this makes the background a mirror
            // image about its centre.
            Graphics mapGfx = mapBuffer.getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(mapGfx);
            mapGfx.setClip(0, 0, 176, 208);
            mapGfx.clipRect(0, 0, 80, 160);
            dg.drawImage(images[1], -80, 0, 0, 8192);
            mapGfx.setClip(0, 0, 176, 208);
            mapGfx.clipRect(80, 0, 80, 160);
            dg.drawImage(images[1], 80, 0, 0, 0);
        }

        // Message rows are those with command 200. The duration is the scroll distance between the
        // first and the last one: first at screen 2 pixel 40 and last at screen 3 pixel 20 gives
        // 160 + 20 - 40 = 140.
        messageDuration = 0;
        firstMessage = -1;
        lastMessage = -1;
        for (int row = 0; row < scriptRowCount; row++)
        {
            if (scriptRows[row][2] == 200)
            {
                if (firstMessage == -1)
                {
                    firstMessage = row;
                }
                lastMessage = row;
            }
        }
        if (firstMessage != -1 && lastMessage != -1)
        {
            messageDuration = (scriptRows[lastMessage][0] - scriptRows[firstMessage][0]) * 160 + scriptRows[lastMessage][1] - scriptRows[firstMessage][1];
        }

        // Restart scrolling and the script from the beginning and clear the per-level counters;
        // player.state 0 makes updatePlayer run its full reset and placement on the next frame.
        MenuRenderer.scrollOffset = 0;
        scriptCursor = 0;
        screen = 0;
        lastScreen = 0;
        playIndex = mapSections[0];
        scrollPos = 0;
        prevScrollTile = 0;
        scrollDelta = 0;
        wingmanCount = 0;
        messageTimer = 0;
        messageLine = 0;
        wingmenFlying = false;
        transitionState = 0;
        showShadows = true;
        levelLoading = false;
        bombTimer = 0;
        player.state = 0;
        messageActive = false;
        levelBanner = false;
        levelReady = true;
        enemyCount = 0;
        killCount = 0;
        levelMedals = 0;
        // Autofire is off on level 4 whatever the option says.
        if (levelIndex == 4)
        {
            autoFire = false;
        }
        else
        {
            autoFire = autoFireOption;
        }
        // Picks one of the two plane types other than playerType, since randomRange(1, 2) adds 1
        // or 2 before the modulo 3.
        MenuRenderer.spriteRow = (playerType + randomRange(1, 2)) % 3;
        pendingLevel = levelIndex;
    }

    /**
     * Adds the key's bit to keyBits; during gameState 5 it also repaints and waits for that paint
     * to finish.
     */
    protected final void keyPressed(int keyCode)
    {
        keyBits |= (int) keyMask(keyCode);
        if (gameState == 5)
        {
            repaint();
            serviceRepaints();
        }
    }

    protected final void keyRepeated(int keyCode)
    {
        keyBits |= (int) keyMask(keyCode);
    }

    /**
     * Clears the key's bit: XOR with -1 inverts the mask, so the AND removes only that bit. An
     * unknown key gives mask 0 and clears nothing.
     */
    protected final void keyReleased(int keyCode)
    {
        keyBits &= (int) (keyMask(keyCode) ^ -1L);
    }

    /**
     * Maps a key code to one bit of the key set. Codes -1 to -4 get 1, 2, 4 and 8; -6 and -7 get
     * 16 and 32; -5 and space share 1048576. The character codes of '1' to '9' and '0' get 256 to
     * 131072 in that order, '*' gets 262144 and '#' gets 524288. Any other code gives 0.
     */
    private long keyMask(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            {
                return 1L;
            }
            case -2:
            {
                return 2L;
            }
            case -3:
            {
                return 4L;
            }
            case -4:
            {
                return 8L;
            }
            case -5:
            case 32:
            {
                return 1048576L;
            }
            case -6:
            {
                return 16L;
            }
            case -7:
            {
                return 32L;
            }
            case 49:
            {
                return 256L;
            }
            case 50:
            {
                return 512L;
            }
            case 51:
            {
                return 1024L;
            }
            case 52:
            {
                return 2048L;
            }
            case 53:
            {
                return 4096L;
            }
            case 54:
            {
                return 8192L;
            }
            case 55:
            {
                return 16384L;
            }
            case 56:
            {
                return 32768L;
            }
            case 57:
            {
                return 65536L;
            }
            case 48:
            {
                return 131072L;
            }
            case 42:
            {
                return 262144L;
            }
            case 35:
            {
                return 524288L;
            }
            default:
            {
                return 0L;
            }
        }
    }

    /**
     * Called once per frame before game logic. keysPressed gets the bits that are down now but
     * were not at the last call, and keysReleased the bits that were down then but are not now.
     * For example, previous 0b0101 and live 0b0110 give pressed 0b0010 and released 0b0001.
     */
    public static final void updateKeys()
    {
        keysPrev = keysNow;
        keysPressed = ~keysNow & keyBits;
        keysReleased = keysNow & ~keyBits;
        keysNow = keyBits;
    }

    /**
     * Acts only while paused: it clears the flag and makes this canvas the current screen again.
     */
    public final void restoreDisplay()
    {
        if (paused == true)
        {
            paused = false;
            Display.getDisplay(Sib.instance).setCurrent(this);
        }
    }

    public final void onStart()
    {
    }

    /**
     * Draws the width by height region at (srcX, srcY) of images[imageIndex] with its top-left
     * corner at (destX, destY).
     */
    public static final void drawSprite(Graphics g, int imageIndex, int destX, int destY, int srcX, int srcY, int width, int height)
    {
        drawImageAt(g, images[imageIndex], destX, destY, srcX, srcY, width, height);
    }

    /**
     * Blits a sub-rectangle by clipping to the destination rectangle and drawing the whole image
     * shifted by the source offset; in gameState 5 both the clip and the image move down by
     * screenShiftY. The clip is left in place afterwards, so later drawing must set its own.
     */
    public static final void drawImageAt(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int width, int height)
    {
        if (gameState == 5)
        {
            if (deviceType == 2)
            {
                g.setClip(0, 0, 176, 208);
                g.clipRect(destX, destY + screenShiftY, width, height);
            }
            else
            {
                g.setClip(destX, destY + screenShiftY, width, height);
            }
            g.drawImage(img, destX - srcX, (destY - srcY) + screenShiftY, 0);
        }
        else
        {
            if (deviceType == 2)
            {
                g.setClip(0, 0, 176, 208);
                g.clipRect(destX, destY, width, height);
            }
            else
            {
                g.setClip(destX, destY, width, height);
            }
            g.drawImage(img, destX - srcX, destY - srcY, 0);
        }
    }

    /**
     * Font 0 draws digits only: each character is clamped to '0'..'9', taken from an 8x8 cell at
     * row c - 48, and advanced a fixed 8 pixels. Font 1 takes 8x12 cells at row c - 32 and
     * advances by MenuRenderer.charWidths, so 'A' (65) is read from y 33 * 12 = 396. Any other
     * font index draws nothing.
     */
    public static final void drawText(Graphics g, String text, int destX, int destY, int fontIndex)
    {
        int xPos = destX;
        for (int i = 0; i < text.length(); i++)
        {
            int charCode = text.charAt(i);
            if (fontIndex == 0)
            {
                int row = clamp(charCode, 48, 57) - 48;
                drawSprite(g, fontIndexes[fontIndex], destX + i * 8, destY, 0, row * 8, 8, 8);
            }
            else if (fontIndex == 1)
            {
                charCode -= 32;
                drawSprite(g, fontIndexes[fontIndex], xPos, destY, 0, charCode * 12, 8, 12);
                xPos += MenuRenderer.charWidths[charCode];
            }
        }
    }

    public final void paint(Graphics g)
    {
        MenuRenderer.renderFrame(g);
    }

    /**
     * Game thread. It loads the sounds once, shows a first frame, runs initGame and plays sound 9
     * unless this is a first run. It then loops until gameState is 2: repainting each pass, pacing
     * to frameRate, and doing pending level loads here rather than on the UI thread. Starting the
     * thread a second time shuts the app down instead.
     */
    public final void run()
    {
        if (started == true)
        {
            Sib.instance.destroyApp(true);
            return;
        }
        started = true;

        if (sounds == null)
        {
            sounds = new Sound[10];
            soundData = new byte[10][];
            soundLoaded = new boolean[10];
            byte[] fullData = new byte[soundOffsets[10]];
            // A read failure is swallowed and leaves the unread bytes zero, so a Sound object is
            // still created for every slot.
            try
            {
                InputStream in = getClass().getResourceAsStream("/ott.dat");
                for (int i = 0; i < soundOffsets[10]; i++)
                {
                    fullData[i] = (byte) readByte(in);
                }
                in.close();
            }
            catch (Exception ex)
            {
            }
            // Slice sound i out of the shared buffer between two consecutive offsets.
            for (int i = 0; i < sounds.length; i++)
            {
                soundData[i] = new byte[soundOffsets[i + 1] - soundOffsets[i]];
                System.arraycopy(fullData, soundOffsets[i], soundData[i], 0, soundOffsets[i + 1] - soundOffsets[i]);
                sounds[i] = new Sound(soundData[i], 1);
                soundLoaded[i] = false;
            }
        }

        long loopStart = 0L;
        long lastTime = 0L;
        int lastGameState = -1;
        int lastNextState = -1;

        repaint();
        serviceRepaints();
        initGame();

        if (!firstRun)
        {
            playSound(9);
        }

        // The loop ends only when gameState becomes 2, after which the app is destroyed.
        while (gameState != 2)
        {
            Thread.yield();

            // While hidden, the loop only yields and does no painting.
            if (paused == true)
            {
                continue;
            }

            repaint();
            serviceRepaints();

            try
            {
                // The rest of the frame is slept off only when neither gameState nor nextState
                // changed since the previous pass, so the first pass after a state change runs at
                // once. At 20 fps the target is 50 ms, so after 30 ms of work the thread sleeps 20
                // ms.
                if (lastGameState == gameState && lastNextState == nextState)
                {
                    long elapsed = System.currentTimeMillis() - loopStart;
                    long targetDelay = 1000 / frameRate;
                    long sleepTime = targetDelay - elapsed;
                    if (sleepTime > 0L)
                    {
                        Thread.sleep(sleepTime);
                    }
                }
                loopStart = System.currentTimeMillis();
                lastGameState = gameState;
                lastNextState = nextState;
            }
            catch (Exception ex)
            {
            }

            // Time since the previous pass, kept for the update code.
            frameDelta = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

            // Level loads happen here, between paints; an exception switches to the error state
            // and stores its message.
            if (loadPending == true)
            {
                try
                {
                    loadLevel();
                    loadPending = false;
                }
                catch (Exception e)
                {
                    gameState = 3;
                    statusMessage = "ld: " + e.getMessage();
                }
            }
        }

        Sib.instance.destroyApp(true);
    }

    public final void onHide()
    {
    }

    /**
     * Integer in min..max inclusive: the absolute value of a random int modulo the size of the
     * range, plus min, so randomRange(-24, 24) gives -24 to 24. max must not be below min.
     */
    public static final int randomRange(int min, int max)
    {
        int r = random.nextInt();
        if (r < 0)
        {
            r = -r;
        }
        return r % (max - min + 1) + min;
    }

    /**
     * Returns an index, not a sign: 0 for positive, 1 for zero, 2 for negative. Callers use 1 -
     * signOf(x) to get +1, 0 or -1, or index dirFrames with it.
     */
    public static final int signOf(int x)
    {
        if (x > 0)
        {
            return 0;
        }
        if (x == 0)
        {
            return 1;
        }
        return 2;
    }

    public static final int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        if (value > max)
        {
            return max;
        }
        return value;
    }

    /**
     * Reduces a vector to one of the eight dirOffsets directions. The ratio |dy| * 8 / |dx| picks
     * vertical (19 or more, about 2.4 to 1), diagonal (3 to 18) or horizontal (under 3) as 0, 1 or
     * 2 in the up-right quadrant, and the signs then mirror that into the right quadrant. For
     * example, (10, 10) gives ratio 8 and base 1, and dy > 0 turns it into 4 - 1 = 3, down-right.
     */
    public static final byte directionIndex(int dx, int dy)
    {
        byte dir;
        if (dx == 0)
        {
            dir = 0;
        }
        else
        {
            // dx is non-zero on this path; dx == 0 is treated as straight up, or as straight down
            // after the sign step.
            int ratio = (Math.abs(dy) * 8) / Math.abs(dx);
            if (ratio >= 19)
            {
                dir = 0;
            }
            else if (ratio < 19 && ratio >= 3)
            {
                dir = 1;
            }
            else
            {
                dir = 2;
            }
        }

        // 1 - signOf gives +1 for positive, 0 for zero and -1 for negative.
        int xSign = 1 - signOf(dx);
        int ySign = 1 - signOf(dy);

        // Left half: downward vectors add 4 (5 down-left, 6 left), and the others reflect to (8 -
        // dir) % 8 (0 up, 7 up-left, 6 left).
        if (xSign < 0)
        {
            if (ySign > 0)
            {
                dir = (byte) (dir + 4);
            }
            else
            {
                dir = (byte) ((8 - dir) % 8);
            }
        }
        else if (ySign > 0)
        {
            // Right half or vertical, pointing down: reflect to 4 - dir (4 down, 3 down-right, 2
            // right).
            dir = (byte) (4 - dir);
        }

        return dir;
    }

    /**
     * Plays sound soundId once, unless sounds are disabled or any sound reports state 0, the state
     * that hideNotify stops; so a new sound never starts while one is in that state. Before
     * playing sound 9 it sets that sound's gain to 96 on deviceType 2 and otherwise to sound 0's
     * gain.
     */
    public static final void playSound(int soundId)
    {
        if (soundDisabled == true)
        {
            return;
        }
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i].getState() == 0)
            {
                return;
            }
        }
        if (soundId == 9)
        {
            if (deviceType == 2)
            {
                sounds[soundId].setGain(96);
            }
            else
            {
                sounds[soundId].setGain(sounds[0].getGain());
            }
        }
        sounds[soundId].play(1);
    }

    /**
     * Sets deviceType from the prefix of the microedition.platform property. Four known prefixes
     * map directly to 3, 4, 2 and 1, and one more is resolved by probing vibration. A missing
     * property gives 3, and an unknown prefix leaves the current value in place.
     */
    public static final void detectDevice()
    {
        String platform = System.getProperty("microedition.platform");
        if (platform != null)
        {
            if (platform.startsWith("Nokia7650"))
            {
                deviceType = 3;
            }
            else if (platform.startsWith("NokiaN-Gage"))
            {
                deviceType = 4;
            }
            else if (platform.startsWith("Nokia3650"))
            {
                // Probe with a zero-strength, zero-length vibration: IllegalStateException gives
                // 0, while success or any other exception gives 4.
                try
                {
                    DeviceControl.startVibra(0, 0L);
                    deviceType = 4;
                }
                catch (IllegalStateException e)
                {
                    deviceType = 0;
                }
                catch (Exception e)
                {
                    deviceType = 4;
                }
            }
            else if (platform.startsWith("Nokia6600"))
            {
                deviceType = 2;
            }
            else if (platform.startsWith("Nokia3660"))
            {
                deviceType = 1;
            }
        }
        else
        {
            deviceType = 3;
        }
    }

    /**
     * Axis-aligned box test on centres and half sizes in which touching edges count: boxes at x 10
     * and x 20 with half widths 5 overlap, because 15 >= 15.
     */
    public static final boolean overlaps(Grid a, Grid b)
    {
        return a.yPos + a.halfHeight >= b.yPos - b.halfHeight && b.yPos + b.halfHeight >= a.yPos - a.halfHeight && a.xPos + a.halfWidth >= b.xPos - b.halfWidth && b.xPos + b.halfWidth >= a.xPos - a.halfWidth;
    }

    /**
     * One game tick. It handles the '*' cheat prefix, advances scrolling and fires at most one due
     * script row. It then updates each group in a fixed order: player, wingmen, shots, wave
     * spawners, enemies, animations, enemy projectiles, pickups. Enemies are therefore tested
     * against the shots as already moved this frame.
     */
    public static final void updateFrame()
    {
        // With fireHeld set, holding '*' starts the exit flight.
        if (fireHeld == true && (keysNow & 262144) != 0)
        {
            player.state = 2;
        }

        // With cheats on, '*' arms actionPending, and on the next frame one key picks the command.
        // '1' to '6' load levels 0, 2, 4, 5, 7 and 9; '7' toggles invincibility; '8' moves to
        // level 5 through nextState 6; '9' starts the exit flight; '#' cycles weaponLevel; '0'
        // raises frameRate. Bit 16 toggles debugMode and bit 32 sets 4 bombs.
        if (cheatEnabled == true)
        {
            if (actionPending == true)
            {
                actionPending = false;
                if ((keysNow & 256) != 0)
                {
                    levelIndex = 0;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 512) != 0)
                {
                    levelIndex = 2;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 1024) != 0)
                {
                    levelIndex = 4;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 2048) != 0)
                {
                    levelIndex = 5;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 4096) != 0)
                {
                    levelIndex = 7;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 8192) != 0)
                {
                    levelIndex = 9;
                    loadPending = true;
                    nextState = 5;
                    levelRequested = true;
                    gameState = 5;
                }
                else if ((keysNow & 16384) != 0)
                {
                    invincible = !invincible;
                }
                else if ((keysNow & 32768) != 0)
                {
                    levelIndex = 5;
                    MenuRenderer.loadCount = 0;
                    gameState = 5;
                    nextState = 6;
                }
                else if ((keysNow & 65536) != 0)
                {
                    player.state = 2;
                }
                else if ((keysNow & 524288) != 0)
                {
                    weaponLevel = (byte) ((weaponLevel + 1) % 3);
                }
                else if ((keysNow & 131072) != 0)
                {
                    frameRate += 5;
                    if (frameRate > 60)
                    {
                        frameRate = 20;
                    }
                }
                else if ((keysNow & 16) != 0)
                {
                    debugMode = !debugMode;
                }
                else if ((keysNow & 32) != 0)
                {
                    bombs = 4;
                }
                else
                {
                    // No command key yet: stay armed and keep skipping updates.
                    actionPending = true;
                }
                // Every frame that consumes actionPending returns here, so nothing else moves that
                // frame.
                return;
            }
            if ((keysNow & 262144) != 0)
            {
                actionPending = true;
            }
        }

        // scrollPos counts eighths, and scrollDelta is the change of its whole-pixel part: at
        // speed 12 starting from 4 it becomes 16, pixel 0 becomes 2, so scrollDelta is 2.
        prevScrollTile = scrollPos >> 3;
        scrollPos += scrollSpeed;
        scrollDelta = (scrollPos >> 3) - prevScrollTile;
        // Past 160 pixels the next screen begins: subtract 1280 eighths (160 pixels) and count the
        // screen.
        if ((scrollPos >> 3) > 160)
        {
            scrollPos -= 1280;
            lastScreen = screen;
            screen = (short) (screen + 1);
        }

        // The row at the cursor is due once the scroll has reached its (screen, position) or any
        // later screen. Only one row fires per frame, so several rows due together fire on
        // consecutive frames.
        if (scriptCursor < scriptRowCount && ((screen == scriptRows[scriptCursor][0] && (scrollPos >> 3) >= scriptRows[scriptCursor][1]) || screen > scriptRows[scriptCursor][0]))
        {
            // Types below 100 create a wave spawner; 100 and above are commands that act at once.
            if (scriptRows[scriptCursor][2] < 100)
            {
                spawnWave(scriptRows[scriptCursor]);
            }
            else
            {
                switch (scriptRows[scriptCursor][2])
                {
                    case 200:
                    {
                        messageActive = !messageActive;
                        break;
                    }
                    case 201:
                    {
                        levelBanner = !levelBanner;
                        break;
                    }
                    case 100:
                    {
                        scrollSpeed = scriptRows[scriptCursor][9];
                        break;
                    }
                    case 101:
                    {
                        scrollSpeed = (short) (scrollSpeed + scriptRows[scriptCursor][9]);
                        break;
                    }
                    case 110:
                    {
                        hitLimits[0] = scriptRows[scriptCursor][10];
                        hitLimits[1] = scriptRows[scriptCursor][11];
                        hitLimits[2] = scriptRows[scriptCursor][12];
                        break;
                    }
                    case 120:
                    {
                        dropThresholds[0] = (byte) scriptRows[scriptCursor][10];
                        dropThresholds[1] = (byte) scriptRows[scriptCursor][11];
                        dropThresholds[2] = (byte) scriptRows[scriptCursor][12];
                        dropThresholds[3] = (byte) scriptRows[scriptCursor][13];
                        dropThresholds[4] = (byte) scriptRows[scriptCursor][14];
                        break;
                    }
                    case 104:
                    {
                        if (scriptRows[scriptCursor][10] == 0)
                        {
                            showShadows = false;
                        }
                        else if (scriptRows[scriptCursor][10] == 1)
                        {
                            showShadows = true;
                            shadowOffsetX = scriptRows[scriptCursor][8];
                            shadowOffsetY = scriptRows[scriptCursor][9];
                        }
                        else if (scriptRows[scriptCursor][10] == 2)
                        {
                            showShadows = true;
                            shadowOffsetX = 20;
                            shadowOffsetY = 20;
                        }
                        break;
                    }
                    // End-of-level gate: if the player is flying normally the exit flight starts;
                    // otherwise the cursor steps back so that, after the increment below, the same
                    // row is tested again next frame.
                    case 999:
                    {
                        if (player.state == 1)
                        {
                            player.state = 2;
                        }
                        else
                        {
                            scriptCursor = (short) (scriptCursor - 1);
                        }
                        break;
                    }
                }
            }
            scriptCursor = (short) (scriptCursor + 1);
        }

        updatePlayer();
        updateWingmen();
        updateShots();
        updateWaves();
        updateEnemies();
        updateAnimations();
        updateBullets();
        updatePickups();
    }

    /**
     * Player state machine: 0 full reset, 6 partial reset and 7 placement fall through in turn
     * into a fresh start in state 1; 1 is normal flight, 4 exploding, 5 re-entering from below, 3
     * being steered home while a boss dies, and 2 the exit flight that ends the level. After the
     * switch, banking, the sprite frame, the bomb timer and the shadow are updated.
     */
    public static final void updatePlayer()
    {
        // The in-game menu key works in every state.
        if ((keysPressed & menuMasks[inputProfile]) != 0)
        {
            redrawNeeded = true;
            menuCursor = 0;
            transitionState = 2;
        }

        switch (player.state)
        {
            case 0:
            {
                player.health = 3;
                prevX = 0;
                shotTimer = 0;
                sameDirFrames = 0;
                recoilX = 0;
                player.zoomShort = 0;
                firing = false;
                fireCooldown = 0;
                beamCharge = 0;
                holdFrames = 0;
                beamTimer = 0;
                // falls through
            }
            case 6:
            {
                tickA = 0;
                tickB = 0;
                levelMedals = 0;
                wingmenFlying = false;
                // falls through
            }
            case 7:
            {
                // Start position: horizontally centred, 142 from the top, with 63 frames of
                // invulnerability.
                player.yPos = 142;
                player.xPos = 80;
                player.zoomShort = 0;
                player.dx = 0;
                player.dy = 0;
                invulnTimer = 63;
                player.weightShort = 0;
                runCounter = 0;
                player.state = 1;
                break;
            }
            // Glide back to (80, 142): 3 pixels per frame horizontally and 4 vertically while more
            // than 8 pixels away, then 1 pixel per frame.
            case 3:
            {
                player.image = 6;
                shotTimer = 0;
                runCounter = 0;
                beamTimer = 0;
                beamCharge = 0;
                holdFrames = 0;
                if (Math.abs(80 - player.xPos) > 8)
                {
                    if (player.xPos < 80)
                    {
                        player.xPos += 3;
                    }
                    else if (player.xPos > 80)
                    {
                        player.xPos -= 3;
                    }
                    player.dx = 0;
                }
                else
                {
                    if (player.xPos < 80)
                    {
                        player.xPos++;
                    }
                    else if (player.xPos > 80)
                    {
                        player.xPos--;
                    }
                    player.dx = 0;
                }
                if (Math.abs(142 - player.yPos) > 8)
                {
                    if (player.yPos < 142)
                    {
                        player.yPos += 4;
                    }
                    else if (player.yPos > 142)
                    {
                        player.yPos -= 4;
                    }
                    player.dy = 0;
                }
                else
                {
                    if (player.yPos < 142)
                    {
                        player.yPos++;
                    }
                    else if (player.yPos > 142)
                    {
                        player.yPos--;
                    }
                    player.dy = 0;
                }
                break;
            }
            case 1:
            {
                // While invulnerable, the sprite alternates between hidden (-1) and visible each
                // frame and hits are wiped, so they do not count.
                if (invulnTimer > 0)
                {
                    invulnTimer = (short) (invulnTimer - 1);
                    player.weightShort = 0;
                    if (player.image != -1 && invulnTimer != 0)
                    {
                        player.image = -1;
                    }
                    else
                    {
                        player.image = 6;
                    }
                }
                else
                {
                    player.image = 6;
                    // player.weightShort counts hits in this life; exceeding the plane's hitLimits
                    // entry shoots the player down.
                    if (player.weightShort > hitLimits[playerType])
                    {
                        spawnSpark(player.xPos, player.yPos);
                        invulnTimer = 26;
                        player.image = -1;
                        player.state = 4;
                        playSound(7);
                        break;
                    }
                }

                // A bomb needs bombTimer at 0, a fresh press of a bomb key that is not '*' while
                // cheats are on, and a bomb in stock. It frees every enemy projectile and every
                // player shot and starts 15 frames of damage.
                if (bombTimer == 0 && (keysPressed & bombMasks[inputProfile]) != 0 && (cheatEnabled == false || (keysPressed & 262144) == 0) && bombs != 0)
                {
                    short projectileCount = activeCounts[4];
                    int released = 0;
                    // The live count is read before the loop because releaseProc lowers
                    // activeCounts while the loop runs.
                    for (int i = 0; i < pools[4].length && released < projectileCount; i++)
                    {
                        if (pools[4][i].free == false)
                        {
                            releaseProc(pools[4][i]);
                            released++;
                        }
                    }
                    projectileCount = activeCounts[5];
                    released = 0;
                    for (int i = 0; i < pools[5].length && released < projectileCount; i++)
                    {
                        if (pools[5][i].free == false)
                        {
                            releaseProc(pools[5][i]);
                            released++;
                        }
                    }
                    bombTimer = 15;
                    bombs--;
                    redrawNeeded = true;
                }

                // While the bomb lasts, every hittable enemy within one sprite size of the screen
                // loses 3 health per frame, and a spark appears at a random point.
                if (bombTimer > 0)
                {
                    int visited = 0;
                    for (int i = 0; i < pools[0].length && visited < activeCounts[0]; i++)
                    {
                        if (pools[0][i].free == false)
                        {
                            Grid sprite = pools[0][i];
                            if (sprite.xPos <= 160 + sprite.width && sprite.yPos <= 160 + sprite.height && sprite.xPos >= -sprite.width && sprite.yPos >= -sprite.height && sprite.hittable == true)
                            {
                                sprite.health -= 3;
                            }
                            visited++;
                        }
                    }
                    spawnHit(randomRange(0, 160), randomRange(0, 160));
                }

                // Knock-back replaces steering and moves one step toward 0 each frame.
                if (recoilX != 0)
                {
                    player.dx = recoilX;
                    if (recoilX > 0)
                    {
                        recoilX--;
                    }
                    else if (recoilX < 0)
                    {
                        recoilX++;
                    }
                }
                else
                {
                    // Holding a direction adds 5 per frame to a velocity already going that way
                    // and snaps to 5 on reversal. With no key, the velocity falls to 40% per
                    // frame, truncating toward 0: 12, 4, 1, 0.
                    if ((keysNow & leftMasks[inputProfile]) != 0)
                    {
                        if (player.dx < 0)
                        {
                            player.dx -= 5;
                        }
                        else
                        {
                            player.dx = -5;
                        }
                    }
                    else if ((keysNow & rightMasks[inputProfile]) != 0)
                    {
                        if (player.dx > 0)
                        {
                            player.dx += 5;
                        }
                        else
                        {
                            player.dx = 5;
                        }
                    }
                    else
                    {
                        player.dx = (short) ((player.dx * 4) / 10);
                    }
                    if ((keysNow & upMasks[inputProfile]) != 0)
                    {
                        if (player.dy < 0)
                        {
                            player.dy -= 5;
                        }
                        else
                        {
                            player.dy = -5;
                        }
                    }
                    else if ((keysNow & downMasks[inputProfile]) != 0)
                    {
                        if (player.dy > 0)
                        {
                            player.dy += 5;
                        }
                        else
                        {
                            player.dy = 5;
                        }
                    }
                    else
                    {
                        player.dy = (short) ((player.dy * 4) / 10);
                    }
                }

                // Clamp the velocity to the plane's speed limits.
                player.dx = (short) clamp(player.dx, speedLimits[playerType][0], speedLimits[playerType][1]);
                player.dy = (short) clamp(player.dy, speedLimits[playerType][2], speedLimits[playerType][3]);
                firing = false;

                // Fire and charge logic runs only while no beam is active.
                if (beamTimer == 0)
                {
                    // holdFrames counts frames with the fire key down both last frame and now, and
                    // restarts when it was up last frame; on reaching 12 the beam charge starts at
                    // 6 and sound 6 plays.
                    if (holdFrames < 12)
                    {
                        if ((keysPrev & chargeMasks[inputProfile]) != 0 && (keysNow & chargeMasks[inputProfile]) != 0)
                        {
                            holdFrames++;
                        }
                        if ((keysPrev & chargeMasks[inputProfile]) == 0)
                        {
                            holdFrames = 0;
                        }
                        if (holdFrames == 12)
                        {
                            beamCharge = 6;
                        }
                        if (holdFrames == 12)
                        {
                            playSound(6);
                        }
                        // A fresh press outside autofire grants 8 frames of firing; with autofire
                        // on, firing is set on every frame.
                        if ((keysPressed & chargeMasks[inputProfile]) != 0 && autoFire == false)
                        {
                            fireCooldown = 8;
                        }
                        if (fireCooldown > 0 || autoFire == true)
                        {
                            firing = true;
                            fireCooldown--;
                        }
                    }
                    else if ((keysPrev & chargeMasks[inputProfile]) != 0 && (keysNow & chargeMasks[inputProfile]) != 0)
                    {
                        // Charging grows by one per frame while the key stays down.
                        beamCharge++;
                    }
                    else
                    {
                        // On release the beam takes the charge, capped at 19, as both duration and
                        // width, and sound 5 plays.
                        if (beamCharge > 19)
                        {
                            beamCharge = 19;
                        }
                        beamTimer = beamCharge;
                        beamWidth = beamCharge;
                        beamCharge = 0;
                        holdFrames = 0;
                        playSound(5);
                    }
                }

                lastKeys = keysPrev;
                // When the timer is below 0 and the guns are firing, one shot is spawned per gun
                // offset and the timer is set to 1; it then counts 1, 0, -1, so volleys come at
                // most every third frame.
                if (shotTimer < 0)
                {
                    if (firing == true)
                    {
                        for (int b = 0; b < gunOffsets[playerType][weaponLevel].length; b++)
                        {
                            spawnShot(player, gunOffsets[playerType][weaponLevel][b][0], gunOffsets[playerType][weaponLevel][b][1], 0, 0);
                        }
                        shotTimer = 1;
                    }
                }
                else
                {
                    shotTimer--;
                }

                // Position moves by velocity / 3 with rounding: x 80 with dx 25 gives (240 + 26) /
                // 3 = 88, and with dx -5 gives 236 / 3 = 78.
                player.xPos = (short) ((player.xPos * 3 + player.dx + 1) / 3);
                player.yPos = (short) ((player.yPos * 3 + player.dy + 1) / 3);
                // Keeps the plane on screen: x from 12 to 148, y from 12 to 160 minus half the
                // sprite width.
                player.xPos = (short) clamp(player.xPos, 12, 148);
                player.yPos = (short) clamp(player.yPos, 12, 160 - player.width / 2);
                break;
            }
            // Shot down: the plane stays hidden for invulnTimer frames and then a life is lost.
            // Below 0 lives the game ends (gameState 7, sound 4); otherwise the plane re-enters
            // from y 172.
            case 4:
            {
                beamCharge = 0;
                holdFrames = 0;
                beamTimer = 0;
                if (invulnTimer > 0)
                {
                    invulnTimer = (short) (invulnTimer - 1);
                    player.image = -1;
                }
                else
                {
                    if (invincible == false)
                    {
                        lives--;
                    }
                    if (lives < 0)
                    {
                        gameState = 7;
                        gameOverTimer = 0;
                        playSound(4);
                    }
                    else
                    {
                        player.xPos = 80;
                        player.dy = 24;
                        player.yPos = 172;
                        player.state = 5;
                    }
                }
                break;
            }
            // Re-entry: the plane climbs 6 pixels per frame while blinking until it is above 142.
            // It then gets 1 bomb, loses a weapon level and goes to state 7 for the standard
            // placement; the return skips banking, the bomb timer and the shadow for this frame.
            case 5:
            {
                beamCharge = 0;
                holdFrames = 0;
                beamTimer = 0;
                if (player.yPos >= 142)
                {
                    player.yPos -= 6;
                    if (player.image == -1)
                    {
                        player.image = 6;
                    }
                    else
                    {
                        player.image = -1;
                    }
                }
                else
                {
                    player.yPos = 142;
                    bombs = 1;
                    redrawNeeded = true;
                    player.image = 6;
                    if (weaponLevel > 0)
                    {
                        weaponLevel--;
                    }
                    player.state = 7;
                    return;
                }
                break;
            }
            // Exit flight: the plane steers toward x 80 with 2 per frame of acceleration and
            // climbs with dy falling by 1 each frame. Once above y -20 the next level starts
            // through gameState 5 and nextState 6, and the level's medals are banked.
            case 2:
            {
                beamTimer = 0;
                beamCharge = 0;
                holdFrames = 0;
                player.image = 6;
                if (player.yPos < -20)
                {
                    levelIndex = (short) (levelIndex + 1);
                    nextState = 6;
                    MenuRenderer.loadCount = 0;
                    gameState = 5;
                    medals = (short) (medals + levelMedals);
                }
                else
                {
                    if (player.xPos < 80)
                    {
                        player.dx = (short) (player.dx + 2);
                    }
                    else if (player.xPos > 80)
                    {
                        player.dx = (short) (player.dx - 2);
                    }
                    else
                    {
                        player.dx = 0;
                    }
                    player.dx = (short) clamp(player.dx, speedLimits[0][0], speedLimits[0][1]);
                    player.xPos = (short) ((player.xPos * 3 + player.dx + 1) / 3);
                    if (player.dy > 0)
                    {
                        player.dy = -1;
                    }
                    player.dy = (short) (player.dy - 1);
                    player.yPos += player.dy;
                }
                break;
            }
        }

        // Banking: zoomShort tilts by 1 per frame in the direction of dx and relaxes toward 0 with
        // no input. It stays within ±2 until dx has kept one sign for 11 frames; after that it
        // runs on and wraps from 8 to -6, or from below -6 to 8, as a roll. The exit flight keeps
        // rolling.
        if (player.state != 2)
        {
            if (player.dx * lastVelX > 0)
            {
                sameDirFrames = (short) (sameDirFrames + 1);
            }
            else
            {
                sameDirFrames = 0;
            }
            lastVelX = player.dx;

            if (player.dx == 0)
            {
                if (player.zoomShort > 0)
                {
                    player.zoomShort = (short) (player.zoomShort - 1);
                }
                else if (player.zoomShort < 0)
                {
                    player.zoomShort = (short) (player.zoomShort + 1);
                }
            }
            else if (player.dx < 0)
            {
                player.zoomShort = (short) (player.zoomShort - 1);
            }
            else
            {
                player.zoomShort = (short) (player.zoomShort + 1);
            }

            if (sameDirFrames < 11)
            {
                player.zoomShort = (short) clamp(player.zoomShort, -2, 2);
            }
            if (player.zoomShort > 8)
            {
                player.zoomShort = -6;
            }
            if (player.zoomShort < -6)
            {
                player.zoomShort = 8;
            }
        }
        else
        {
            player.zoomShort = (short) (player.zoomShort + 1);
            if (player.zoomShort > 8)
            {
                player.zoomShort = -6;
            }
        }

        // Sprite column zoomShort / 2 + 3 runs from 0 to 7 for zoomShort -6..8; zoomShort -2 gives
        // column 2, x 64 for a 32-pixel sprite. The row is the plane type.
        player.frameX = (short) ((player.zoomShort / 2 + 3) * player.width);
        player.frameY = (short) (playerType * player.height);
        if (bombTimer > 0)
        {
            bombTimer--;
        }
        // The shadow is hidden when the player is hidden or shadows are off.
        if (player.image != -1 && showShadows == true)
        {
            player.shadow.image = 54;
            player.shadow.xPos = (short) (player.xPos + shadowOffsetX);
            player.shadow.yPos = (short) (player.yPos + shadowOffsetY);
            // The shadow sheet has eight 16-pixel frames per plane type, read in the reverse
            // column order of the plane sprite.
            player.shadow.frameX = (short) (8 * playerType * 16 + (7 - (player.zoomShort / 2 + 3)) * player.shadow.width);
        }
        else
        {
            player.shadow.image = -1;
        }
    }

    /**
     * Wingmen in pool 2 move through state 0 joining formation, 1 flying in formation and firing,
     * and 2 leaving. In state 0, weightShort packs the axes still to settle: 11 means both.
     * Settling x subtracts 10 and settling y turns 11 into 10 or 1 into 0, so it reaches 0 only
     * when both have settled, and then 80 frames of formation flight begin.
     */
    public static final void updateWingmen()
    {
        short activeWingmen = activeCounts[2];
        int processed = 0;
        for (int i = 0; i < pools[2].length && processed < activeWingmen; i++)
        {
            Grid wingman = pools[2][i];
            if (wingman.free == false)
            {
                processed++;
                switch (wingman.state)
                {
                    case 0:
                    {
                        // Any player state other than normal flight sends the wingman away.
                        if (player.state != 1)
                        {
                            wingman.state = 2;
                        }
                        else
                        {
                            if (wingman.weightShort != 0)
                            {
                                // The target window around the formation spot uses the speedLimits
                                // row picked by player.planeType as offsets; inside the window the
                                // velocity decays to 4/5 per frame.
                                if (wingman.xPos < player.xPos + wingman.xOffsetShort + speedLimits[player.planeType][0])
                                {
                                    wingman.dx = (short) (wingman.dx + 1);
                                }
                                else if (wingman.xPos > player.xPos + wingman.xOffsetShort + speedLimits[player.planeType][1])
                                {
                                    wingman.dx = (short) (wingman.dx - 1);
                                }
                                else
                                {
                                    wingman.dx = (short) (wingman.dx * 4);
                                    wingman.dx = (short) (wingman.dx / 5);

                                    if (wingman.weightShort == 10 || wingman.weightShort == 11)
                                    {
                                        wingman.weightShort = (short) (wingman.weightShort - 10);
                                    }
                                }

                                if (wingman.dx > 0)
                                {
                                    wingman.zoomShort = 4;
                                }
                                else
                                {
                                    wingman.zoomShort = 2;
                                }

                                if (wingman.yPos < player.yPos + wingman.yOffsetShort + speedLimits[player.planeType][2])
                                {
                                    wingman.dy = (short) (wingman.dy + 1);
                                }
                                else if (wingman.yPos > player.yPos + wingman.yOffsetShort + speedLimits[player.planeType][3])
                                {
                                    wingman.dy = (short) (wingman.dy - 1);
                                }
                                else
                                {
                                    wingman.dy = (short) (wingman.dy * 4);
                                    wingman.dy = (short) (wingman.dy / 5);

                                    if (wingman.weightShort == 11)
                                    {
                                        wingman.weightShort = 10;
                                    }
                                    else if (wingman.weightShort == 1)
                                    {
                                        wingman.weightShort = 0;
                                    }
                                }

                                wingman.dx = (short) clamp(wingman.dx, speedLimits[player.planeType][0], speedLimits[player.planeType][1]);
                                wingman.dy = (short) clamp(wingman.dy, speedLimits[player.planeType][2], speedLimits[player.planeType][3]);
                                wingman.xPos = (short) ((wingman.xPos * 3 + wingman.dx + 1) / 3);
                                wingman.yPos = (short) ((wingman.yPos * 3 + wingman.dy + 1) / 3);
                            }
                            else
                            {
                                wingman.weightShort = 80;
                                wingman.state = (byte) (wingman.state + 1);
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        // In formation, the velocity is a 3:1 blend of the old velocity and the
                        // gap to the player plus the offset, so a gap of 8 from rest gives 2. Each
                        // player volley also spawns two shots drifting sideways by noteShort.
                        // After 80 frames, or when the player leaves normal flight, the wingman
                        // departs.
                        if (wingman.weightShort > 0 && player.state == 1)
                        {
                            wingman.dx = (short) (wingman.dx * 3);
                            wingman.dx = (short) (wingman.dx + player.xPos + wingman.xOffsetShort - wingman.xPos);
                            wingman.dx = (short) (wingman.dx / 4);
                            wingman.dy = (short) (wingman.dy * 3);
                            wingman.dy = (short) (wingman.dy + player.yPos + wingman.yOffsetShort - wingman.yPos);
                            wingman.dy = (short) (wingman.dy / 4);
                            wingman.xPos += wingman.dx;
                            wingman.yPos += wingman.dy;
                            wingman.zoomShort = player.zoomShort;

                            if (firing == true && shotTimer < 0)
                            {
                                spawnShot(wingman, -2, -14, wingman.noteShort, -2);
                                spawnShot(wingman, 2, -14, wingman.noteShort, -2);
                            }
                            wingman.weightShort = (short) (wingman.weightShort - 1);
                        }
                        else
                        {
                            wingman.dy = 0;
                            wingman.dx = 0;
                            wingman.state = (byte) (wingman.state + 1);
                        }
                        break;
                    }
                    case 2:
                    {
                        // Leaving: the wingman accelerates upward and sideways away from the
                        // player's x; 16 pixels off screen it is freed, and wingmenFlying clears
                        // when the last one goes.
                        wingman.dy = (short) (wingman.dy - 1);
                        wingman.yPos += wingman.dy;
                        if (wingman.xPos > player.xPos)
                        {
                            wingman.dx = (short) (wingman.dx + 1);
                            wingman.zoomShort = 4;
                        }
                        else
                        {
                            wingman.dx = (short) (wingman.dx - 1);
                            wingman.zoomShort = 2;
                        }
                        wingman.xPos += wingman.dx;

                        if (wingman.xPos < -16 || wingman.xPos > 176 || wingman.yPos < -16 || wingman.yPos > 176)
                        {
                            releaseProc(wingman);
                            wingmanCount--;
                            if (wingmanCount == 0)
                            {
                                wingmenFlying = false;
                            }
                        }
                        break;
                    }
                }

                // Sprite column 3 is level flight and 2 or 4 are banked, by the sign of dx; the
                // shadow uses the mirrored column 7 - frameIndex.
                int frameIndex = 3;
                wingman.frameX = (short) (3 * wingman.width);

                if (wingman.dx < 0)
                {
                    wingman.frameX = (short) (wingman.frameX - wingman.width);
                    frameIndex--;
                }
                else if (wingman.dx > 0)
                {
                    wingman.frameX = (short) (wingman.frameX + wingman.width);
                    frameIndex++;
                }

                if (wingman.shadow != null)
                {
                    if (wingman.image != -1)
                    {
                        wingman.shadow.image = 54;
                        wingman.shadow.xPos = (short) (wingman.xPos + shadowOffsetX);
                        wingman.shadow.yPos = (short) (wingman.yPos + shadowOffsetY);
                        wingman.shadow.frameX = (short) (8 * wingman.planeType * 16 + (7 - frameIndex) * wingman.shadow.width);
                    }
                    else
                    {
                        wingman.shadow.image = -1;
                    }
                }
            }
        }
    }

    /**
     * Player shots move 10 pixels up per frame plus their sideways dx; a shot found above the top
     * or past either side is freed.
     */
    public static final void updateShots()
    {
        short shotCount = activeCounts[5];
        int processed = 0;
        for (int i = 0; i < pools[5].length && processed < shotCount; i++)
        {
            Grid shot = pools[5][i];
            if (shot.free == false)
            {
                processed++;
                if (shot.yPos < 0 || shot.xPos < 0 || shot.xPos > 160)
                {
                    releaseProc(shot);
                }
                shot.yPos = (short) (shot.yPos - 10);
                shot.xPos += shot.dx;
            }
        }
    }

    /**
     * Each wave spawner waits zoomShort frames and then spawns one object chosen by its row's
     * type. It then loses one of its row[3] repeats, is freed after the last one, and reloads the
     * wait from row[10]. With row[3] = 4 and row[10] = 5, four objects appear 6 frames apart, the
     * first at once.
     */
    public static final void updateWaves()
    {
        short waveCount = activeCounts[7];
        int processed = 0;
        for (int i = 0; i < pools[7].length && processed < waveCount; i++)
        {
            Grid wave = pools[7][i];
            if (wave.free == false)
            {
                processed++;
                if (wave.zoomShort == 0)
                {
                    // Objects spawned now carry this wave's row stamp.
                    spawnStamp = wave.debugValue;
                    switch (wave.scriptRow[2])
                    {
                        case 0:
                        {
                            spawnFromData(10100, wave.scriptRow);
                            break;
                        }
                        case 1:
                        {
                            spawnFromData(20100, wave.scriptRow);
                            break;
                        }
                        case 2:
                        {
                            spawnFromData(30100, wave.scriptRow);
                            break;
                        }
                        case 3:
                        {
                            spawnFromData(40100, wave.scriptRow);
                            break;
                        }
                        case 4:
                        {
                            spawnFromData(50100, wave.scriptRow);
                            break;
                        }
                        case 10:
                        {
                            spawnFromData(800, wave.scriptRow);
                            break;
                        }
                        case 22:
                        {
                            spawnSleeper(wave.scriptRow);
                            break;
                        }
                        case 21:
                        {
                            spawnSkipper(wave.scriptRow);
                            break;
                        }
                        case 20:
                        {
                            spawnChild(null, (short) 0, (short) 0, wave.scriptRow);
                            break;
                        }
                        case 31:
                        {
                            spawnFromData(500, wave.scriptRow);
                            break;
                        }
                        case 32:
                        {
                            spawnFromData(400, wave.scriptRow);
                            break;
                        }
                        case 40:
                        {
                            spawnFromData(60100, wave.scriptRow);
                            break;
                        }
                        case 41:
                        {
                            spawnFromData(900, wave.scriptRow);
                            break;
                        }
                        case 51:
                        {
                            spawnFromData(10200, wave.scriptRow);
                            break;
                        }
                        case 52:
                        {
                            spawnFromData(20200, wave.scriptRow);
                            break;
                        }
                        case 53:
                        {
                            spawnFromData(30200, wave.scriptRow);
                            break;
                        }
                        case 54:
                        {
                            spawnFromData(40200, wave.scriptRow);
                            break;
                        }
                        case 55:
                        {
                            spawnFromData(50200, wave.scriptRow);
                            break;
                        }
                        // Pickup row: subtypes 0 to 4 become kinds 401, 101, 301, 201 and 501,
                        // placed at the row's x and y with downward drift row[9].
                        case 60:
                        {
                            short pickupType = wave.scriptRow[4];
                            int pickupId = 0;
                            switch (pickupType)
                            {
                                case 0:
                                {
                                    pickupId = 401;
                                    break;
                                }
                                case 1:
                                {
                                    pickupId = 101;
                                    break;
                                }
                                case 2:
                                {
                                    pickupId = 301;
                                    break;
                                }
                                case 3:
                                {
                                    pickupId = 201;
                                    break;
                                }
                                case 4:
                                {
                                    pickupId = 501;
                                    break;
                                }
                            }
                            spawnPickup(pickupId, wave.scriptRow[6], wave.scriptRow[7], wave.scriptRow[9]);
                            break;
                        }
                        case 70:
                        {
                            spawnFromData(600, wave.scriptRow);
                            break;
                        }
                        case 80:
                        {
                            spawnFromData(700, wave.scriptRow);
                            break;
                        }
                    }
                    wave.weightShort = (short) (wave.weightShort - 1);
                    if (wave.weightShort <= 0)
                    {
                        releaseProc(wave);
                    }
                    wave.zoomShort = wave.scriptRow[10];
                }
                else
                {
                    wave.zoomShort = (short) (wave.zoomShort - 1);
                }
            }
        }
    }

    /**
     * For each live pool-0 object: count down its spawn grace and run its type's movement. Free it
     * if it has left the screen after the grace, apply body contact with the player, and apply
     * player shots and the beam. On death, award its points once and, for types that drop, spawn a
     * pickup and a spark and free it.
     */
    public static final void updateEnemies()
    {
        short spriteCount = activeCounts[0];
        int processed = 0;
        for (int i = 0; i < pools[0].length && processed < spriteCount; i++)
        {
            Grid sprite = pools[0][i];
            if (sprite.free == false)
            {
                processed++;
                // Off-screen freeing waits for graceFrames to run out, so objects spawned just
                // outside the screen survive long enough to enter it.
                if (sprite.graceFrames > 0)
                {
                    sprite.graceFrames = (byte) (sprite.graceFrames - 1);
                }

                // kind % 10000 is the base type (100 walkers, 200 bosses, 300 turrets, 400
                // rollers, 500 hoppers, 600 ground parts, 700 icebergs), and kind / 10000 is the
                // variant, so 30100 is walker variant 3.
                short type = (short) (sprite.kind % 10000);
                if (type == 100)
                {
                    updateWalk(sprite);
                }
                else if (type == 300)
                {
                    updateTurret(sprite);
                }
                else if (type == 400)
                {
                    updateRoller(sprite);
                }
                else if (type == 500)
                {
                    updateHopper(sprite);
                }
                else if (type == 600)
                {
                    // Ground parts only ride the scroll.
                    sprite.yPos += scrollDelta;
                }
                else if (type == 700)
                {
                    updateIceberg(sprite);
                }
                else if (type == 200)
                {
                    if (sprite.kind == 10200)
                    {
                        updateBoss1(sprite);
                    }
                    if (sprite.kind == 20200)
                    {
                        updateBoss2(sprite);
                    }
                }

                if (sprite.releaseOffscreen == true && sprite.graceFrames <= 0 && (sprite.xPos > 160 + sprite.width || sprite.yPos > 160 + sprite.height || sprite.xPos < -sprite.width || sprite.yPos < -sprite.height))
                {
                    releaseProc(sprite);
                }

                // Contact counts only for objects above layer 1, and not for kind 700 icebergs,
                // which push the player themselves. On level 8, from script row 55 on, contact is
                // skipped while the player is above y 22.
                if (player.state != 4 && overlaps(sprite, player) && sprite.depth > 1 && sprite.kind != 700)
                {
                    if (levelIndex != 8 || scriptCursor < 55 || player.yPos >= 22)
                    {
                        spawnHit((player.xPos + sprite.xPos) / 2, (player.yPos + sprite.yPos) / 2);
                        // A contact hit counts only during normal flight; a negative weightShort
                        // turns hit counting off.
                        if (player.state == 1 && player.weightShort >= 0)
                        {
                            player.weightShort++;
                        }
                        if (sprite.diesOnContact == true)
                        {
                            releaseProc(sprite);
                        }
                    }
                }

                boolean hit = false;

                // Shots and the beam hurt only hittable objects whose centre is on the 160-pixel
                // screen. Each overlapping shot deals its health as damage and is consumed, with
                // at most one spark per object per frame.
                if (sprite.free == false && sprite.hittable == true && sprite.xPos >= 0 && sprite.xPos <= 160 && sprite.yPos >= 0 && sprite.yPos <= 160)
                {
                    short shotCount = activeCounts[5];
                    int checked = 0;
                    for (int s = 0; s < pools[5].length && checked < shotCount; s++)
                    {
                        Grid bullet = pools[5][s];
                        if (bullet.free == false)
                        {
                            if (sprite.yPos + sprite.halfHeight >= bullet.yPos && bullet.yPos >= sprite.yPos - sprite.halfHeight && sprite.xPos + sprite.halfWidth >= bullet.xPos && bullet.xPos >= sprite.xPos - sprite.halfWidth)
                            {
                                sprite.health -= bullet.health;
                                int hx = (bullet.xPos + sprite.xPos) / 2;
                                int hy = (bullet.yPos + sprite.yPos) / 2;
                                if (hit == false)
                                {
                                    spawnHit(hx, hy);
                                }
                                hit = true;
                                releaseProc(bullet);
                            }
                            checked++;
                        }
                    }

                    if (beamTimer > 0)
                    {
                        // The beam's half width is beamWidth / 4, so a full charge of 19 reaches 4
                        // pixels either side of the player; it hits anything above the player in
                        // that column for 2 per frame.
                        int shieldHalf = beamWidth / 2 / 2;
                        if (sprite.xPos + sprite.halfWidth >= player.xPos - shieldHalf && player.xPos + shieldHalf >= sprite.xPos - sprite.halfWidth && sprite.yPos < player.yPos)
                        {
                            if (hit == false)
                            {
                                spawnHit(sprite.xPos, sprite.yPos);
                            }
                            sprite.health -= 2;
                        }
                    }
                }

                // points is zeroed after scoring, so an object that lingers while dead is scored
                // only once.
                if (sprite.health <= 0 && sprite.points > 0)
                {
                    score += sprite.points;
                    sprite.points = 0;
                    killCount++;
                }

                // Kind 600 ground parts always drop a weapon pickup (401); other dropping objects
                // roll maybeDrop.
                if (sprite.health <= 0 && sprite.dropsOnDeath == true)
                {
                    if (sprite.kind == 600)
                    {
                        spawnPickup(401, sprite.xPos, sprite.yPos, 0);
                    }
                    else
                    {
                        maybeDrop(sprite.xPos, sprite.yPos);
                    }
                    spawnSpark(sprite.xPos, sprite.yPos);
                    releaseProc(sprite);
                }
            }
        }
    }

    /**
     * First boss. In state 0, while its turrets live (weightShort counts them), it is not
     * hittable, and every keyShort + 1 frames it orders the next of its three turrets to aim at
     * the player, fire once and stay open for keyShort * 2 frames. It bounces inside x 53..106, y
     * 32..60. With no turrets left it becomes hittable, and at 0 health it goes to state 10.
     */
    public static final void updateBoss1(Grid boss)
    {
        boss.hittable = false;
        switch (boss.state)
        {
            case 0:
            {
                if (boss.health > 0)
                {
                    if (boss.weightShort == 0)
                    {
                        boss.hittable = true;
                    }
                    else
                    {
                        if (boss.noteShort <= 0)
                        {
                            // Only a live turret gets the order; a dead one simply lets the
                            // rotation pass.
                            if (boss.childGrids[boss.zoomShort].free == false)
                            {
                                boss.childGrids[boss.zoomShort].noteShort = -1;
                                boss.childGrids[boss.zoomShort].extraShort = (short) (boss.keyShort * 2);
                                boss.childGrids[boss.zoomShort].weightShort = -1;
                            }
                            boss.zoomShort = (short) (boss.zoomShort + 1);
                            if (boss.zoomShort > 2)
                            {
                                boss.zoomShort = 0;
                            }
                            boss.noteShort = boss.keyShort;
                        }
                        else
                        {
                            boss.noteShort = (short) (boss.noteShort - 1);
                        }
                    }
                    boss.xPos += boss.dx;
                    boss.yPos += boss.dy;
                    // Bounce: reverse a velocity only while it still points out of the box, so the
                    // boss cannot stick on an edge.
                    if (boss.yPos > 60 && boss.dy > 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }
                    else if (boss.yPos < 32 && boss.dy < 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }

                    if (boss.xPos > 106 && boss.dx > 0)
                    {
                        boss.dx = (short) (boss.dx * -1);
                        break;
                    }
                    if (boss.xPos < 53 && boss.dx < 0)
                    {
                        boss.dx = (short) (boss.dx * -1);
                    }
                    break;
                }
                else
                {
                    boss.dy = 0;
                    boss.state = 10;
                }
                break;
            }
            // Death: the boss rises while dy serves as a timer growing by 2 per frame, with two
            // random explosions per frame. The player is held in the glide-home state 3 and nudged
            // up. After 50 frames (dy above 99) the player starts the exit flight and the boss is
            // freed with its turrets.
            case 10:
            {
                boss.hittable = false;
                boss.yPos = (short) (boss.yPos - 1);
                boss.dy = (short) (boss.dy + 2);
                spawnHit(boss.xPos + randomRange(-24, 24), boss.yPos + randomRange(-24, 24));
                spawnHit(boss.xPos + randomRange(-48, 48), boss.yPos + randomRange(-48, 48));
                player.yPos = (short) (player.yPos - 1);
                if (boss.dy > 99)
                {
                    player.state = 2;
                    releaseProc(boss);
                }
                else
                {
                    player.state = 3;
                }
                break;
            }
        }
    }

    /**
     * Second boss, in phases. State 0 runs while more than its two strikers live (weightShort
     * counts all twelve children): every fireDelay + 1 frames it orders the next pair of its ten
     * turrets to fire for 20 frames while it drifts in x 45..100, y 29..60. State 1 runs while
     * strikers live: it recentres at (80, 60) and then takes turns arming striker 10 and striker
     * 11 as sweeping arc guns. In state 9 the body itself is hittable, and state 10 is the same
     * death sequence as the first boss.
     */
    public static final void updateBoss2(Grid boss)
    {
        switch (boss.state)
        {
            case 0:
            {
                if (boss.weightShort > 2)
                {
                    if (boss.fireTimer <= 0)
                    {
                        boss.childGrids[boss.zoomShort * 2].extraShort = 20;
                        boss.childGrids[boss.zoomShort * 2].weightShort = -1;
                        boss.childGrids[boss.zoomShort * 2 + 1].extraShort = 20;
                        boss.childGrids[boss.zoomShort * 2 + 1].weightShort = -1;

                        boss.zoomShort = (short) (boss.zoomShort + 1);
                        if (boss.zoomShort > 4)
                        {
                            boss.zoomShort = 0;
                        }
                        boss.fireTimer = boss.fireDelay;
                    }
                    else
                    {
                        boss.fireTimer--;
                    }

                    if (boss.yPos > 60 && boss.dy > 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }
                    else if (boss.yPos < 29 && boss.dy < 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }

                    if (boss.xPos > 100 && boss.dx > 0)
                    {
                        boss.dx = (short) (boss.dx * -1);
                    }
                    else if (boss.xPos < 45 && boss.dx < 0)
                    {
                        boss.dx = (short) (boss.dx * -1);
                    }

                    // Fixed-point drift: (x * 30 + dx + 15) / 30 moves x by dx / 30 rounded, so dx
                    // 16 moves about 1 pixel per frame.
                    boss.xPos = (short) ((boss.xPos * 30 + boss.dx + 15) / 30);
                    boss.yPos = (short) ((boss.yPos * 30 + boss.dy + 15) / 30);
                }
                else
                {
                    // Phase change: fireDelay 160 becomes the strikers' open time, and noteShort 0
                    // means the boss first moves to the centre.
                    boss.fireDelay = 3 * 40 + 40;
                    boss.fireTimer = 5;
                    boss.zoomShort = 0;
                    boss.dx = 1;
                    boss.dy = 1;
                    boss.noteShort = 0;
                    boss.state = (byte) (boss.state + 1);
                }
                break;
            }
            case 1:
            {
                if (boss.weightShort > 0)
                {
                    // Once centred (noteShort -1), each 192-frame cycle arms the other striker
                    // with arc index 16 for fireDelay frames. In between, that striker's arc index
                    // advances every frame, and every 5 frames it fires once and its open time
                    // drops by one. If that striker is dead, the wait is halved each frame.
                    if (boss.noteShort == -1)
                    {
                        if (boss.fireTimer <= 0)
                        {
                            if (boss.zoomShort != 10)
                            {
                                boss.zoomShort = 10;
                            }
                            else
                            {
                                boss.zoomShort = 11;
                            }
                            boss.childGrids[boss.zoomShort].zoomShort = 3;
                            boss.childGrids[boss.zoomShort].noteShort = 16;
                            boss.childGrids[boss.zoomShort].extraShort = boss.fireDelay;
                            boss.childGrids[boss.zoomShort].weightShort = -1;
                            boss.fireTimer = 192;
                        }
                        else
                        {
                            if (boss.childGrids[boss.zoomShort].shadeByte < 4)
                            {
                                boss.childGrids[boss.zoomShort].noteShort = (short) (boss.childGrids[boss.zoomShort].noteShort + 1);
                                if (boss.fireTimer % 5 == 0)
                                {
                                    boss.childGrids[boss.zoomShort].extraShort = (short) (boss.childGrids[boss.zoomShort].extraShort - 1);
                                    boss.childGrids[boss.zoomShort].weightShort = -1;
                                }
                            }
                            else
                            {
                                boss.fireTimer = (short) (boss.fireTimer / 2);
                            }
                            boss.fireTimer = (short) (boss.fireTimer - 1);
                        }

                        if (boss.yPos > 58 && boss.dy > 0)
                        {
                            boss.dy = -1;
                        }
                        else if (boss.yPos < 52 && boss.dy < 0)
                        {
                            boss.dy = 1;
                        }

                        if (boss.xPos > 86 && boss.dx > 0)
                        {
                            boss.dx = -2;
                        }
                        else if (boss.xPos < 74 && boss.dx < 0)
                        {
                            boss.dx = 2;
                        }

                        // While the player flies normally the boss drifts against the player's dx.
                        if (player.state == 1)
                        {
                            boss.xPos = (short) ((boss.xPos * 30 + boss.dx - player.dx + 15) / 30);
                        }
                        else
                        {
                            boss.xPos = (short) ((boss.xPos * 30 + boss.dx + 15) / 30);
                        }
                        boss.yPos += boss.dy;
                    }
                    else
                    {
                        // noteShort 0: step one pixel per frame to y 60 and x 80, then switch to
                        // the firing pattern.
                        if (boss.yPos < 60)
                        {
                            boss.yPos = (short) (boss.yPos + 1);
                        }
                        else
                        {
                            boss.dy = 0;
                        }

                        if (boss.xPos > 80)
                        {
                            boss.xPos = (short) (boss.xPos - 1);
                        }
                        else if (boss.xPos < 80)
                        {
                            boss.xPos = (short) (boss.xPos + 1);
                        }
                        else
                        {
                            boss.dx = 0;
                        }

                        if (boss.dx == 0 && boss.dy == 0)
                        {
                            boss.dx = 1;
                            boss.dy = 1;
                            boss.noteShort = -1;
                        }
                    }
                }
                else
                {
                    boss.dy = 0;
                    boss.state = 9;
                    boss.hittable = true;
                }
                break;
            }
            // Exposed body: it bobs vertically with dy clamped to the player plane's vertical
            // speed limits and bounces within x 58..102.
            case 9:
            {
                if (boss.health > 0)
                {
                    boss.dy = (short) (boss.dy + 1);
                    boss.dy = (short) clamp(boss.dy, speedLimits[playerType][2], speedLimits[playerType][3]);
                    boss.yPos = (short) ((boss.yPos * 3 + boss.dy + 1) / 3);

                    if (boss.yPos > 60 && boss.dy > 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }
                    else if (boss.yPos < -9 && boss.dy < 0)
                    {
                        boss.dy = (short) (boss.dy * -1);
                    }

                    if (boss.xPos > 102 && boss.dx > 0)
                    {
                        boss.dx = -1;
                    }
                    else if (boss.xPos < 58 && boss.dx < 0)
                    {
                        boss.dx = 1;
                    }

                    boss.xPos += boss.dx;
                }
                else
                {
                    boss.dy = 0;
                    boss.state = 10;
                    boss.hittable = false;
                }
                break;
            }
            case 10:
            {
                boss.yPos = (short) (boss.yPos - 1);
                boss.dy = (short) (boss.dy + 2);
                spawnHit(boss.xPos + randomRange(-24, 24), boss.yPos + randomRange(-24, 24));
                spawnHit(boss.xPos + randomRange(-48, 48), boss.yPos + randomRange(-48, 48));
                player.yPos = (short) (player.yPos - 1);
                if (boss.dy > 99)
                {
                    player.state = 2;
                    releaseProc(boss);
                }
                else
                {
                    player.state = 3;
                }
                break;
            }
        }
    }

    /**
     * Only mobile icebergs (state 1) act. noteShort and keyShort are push momentum, clamped to ±32
     * and ±48, added as momentum / 17 per frame (32 gives 1 pixel) and decaying by 1 per frame
     * toward 0. Once partly on screen, an iceberg damages rollers it touches and is deflected,
     * trades momentum with other moving icebergs, is pushed by the first shot touching it, and
     * knocks the player back.
     */
    public static final void updateIceberg(Grid iceberg)
    {
        switch (iceberg.state)
        {
            case 1:
            {
                iceberg.noteShort = (short) clamp(iceberg.noteShort, -32, 32);
                iceberg.keyShort = (short) clamp(iceberg.keyShort, -48, 48);
                // Besides the push, x moves by about dx / 12 and y by dy / 5 plus the scroll.
                iceberg.xPos = (short) ((iceberg.xPos * 12 + iceberg.dx + 6) / 12 + iceberg.noteShort / 17);
                iceberg.yPos = (short) ((iceberg.yPos * 5 + iceberg.dy) / 5 + iceberg.keyShort / 17 + scrollDelta);

                boolean moving;
                if (iceberg.noteShort == 0 && iceberg.keyShort == 0)
                {
                    moving = false;
                }
                else
                {
                    moving = true;
                    if (iceberg.noteShort > 0)
                    {
                        iceberg.noteShort = (short) (iceberg.noteShort - 1);
                    }
                    if (iceberg.noteShort < 0)
                    {
                        iceberg.noteShort = (short) (iceberg.noteShort + 1);
                    }
                    if (iceberg.keyShort > 0)
                    {
                        iceberg.keyShort = (short) (iceberg.keyShort - 1);
                    }
                    if (iceberg.keyShort < 0)
                    {
                        iceberg.keyShort = (short) (iceberg.keyShort + 1);
                    }
                }

                if (iceberg.yPos + iceberg.height / 2 > 0)
                {
                    short spriteCount = activeCounts[0];
                    int s = 0;
                    for (int idx = 0; idx < pools[0].length && s < spriteCount; idx++)
                    {
                        Grid sprite = pools[0][idx];
                        if (sprite.free == false)
                        {
                            if (iceberg != sprite)
                            {
                                // Each overlapping roller (kind 400) loses 1 health per frame and
                                // pushes the iceberg away from the contact point, 9 sideways and 6
                                // or 8 vertically.
                                if (sprite.kind == 400 && overlaps(iceberg, sprite))
                                {
                                    int hitX = (sprite.xPos + iceberg.xPos) / 2;
                                    int hitY = (sprite.yPos + iceberg.yPos) / 2;
                                    sprite.health = (short) (sprite.health - 1);
                                    if (hitX > iceberg.xPos)
                                    {
                                        iceberg.noteShort = (short) (iceberg.noteShort - 9);
                                    }
                                    else
                                    {
                                        iceberg.noteShort = (short) (iceberg.noteShort + 9);
                                    }
                                    if (hitY > iceberg.yPos)
                                    {
                                        iceberg.keyShort = (short) (iceberg.keyShort - 6);
                                    }
                                    else
                                    {
                                        iceberg.keyShort = (short) (iceberg.keyShort + 8);
                                    }
                                }
                                else if (moving == true && sprite.kind == 700 && sprite.state == 1 && overlaps(iceberg, sprite))
                                {
                                    // Iceberg against iceberg: the other gains this one's momentum
                                    // and both are forced apart on each axis, this one by 5 more.
                                    // Clearing moving stops this one from pushing further icebergs
                                    // this frame.
                                    sprite.noteShort += iceberg.noteShort;
                                    sprite.keyShort += iceberg.keyShort;
                                    if (sprite.xPos > iceberg.xPos)
                                    {
                                        if (iceberg.noteShort > 0)
                                        {
                                            iceberg.noteShort = (short) (iceberg.noteShort * -1);
                                        }
                                        iceberg.noteShort = (short) (iceberg.noteShort - 5);
                                        if (sprite.noteShort < 0)
                                        {
                                            sprite.noteShort = (short) (sprite.noteShort * -1);
                                        }
                                        sprite.noteShort = (short) (sprite.noteShort + 1);
                                    }
                                    else
                                    {
                                        if (iceberg.noteShort < 0)
                                        {
                                            iceberg.noteShort = (short) (iceberg.noteShort * -1);
                                        }
                                        iceberg.noteShort = (short) (iceberg.noteShort + 5);
                                        if (sprite.noteShort > 0)
                                        {
                                            sprite.noteShort = (short) (sprite.noteShort * -1);
                                        }
                                        sprite.noteShort = (short) (sprite.noteShort - 1);
                                    }
                                    if (sprite.yPos > iceberg.yPos)
                                    {
                                        if (iceberg.keyShort > 0)
                                        {
                                            iceberg.keyShort = (short) (iceberg.keyShort * -1);
                                        }
                                        iceberg.keyShort = (short) (iceberg.keyShort - 5);
                                        if (sprite.keyShort < 0)
                                        {
                                            sprite.keyShort = (short) (sprite.keyShort * -1);
                                        }
                                        sprite.keyShort = (short) (sprite.keyShort + 1);
                                    }
                                    else
                                    {
                                        if (iceberg.keyShort < 0)
                                        {
                                            iceberg.keyShort = (short) (iceberg.keyShort * -1);
                                        }
                                        iceberg.keyShort = (short) (iceberg.keyShort + 5);
                                        if (sprite.keyShort > 0)
                                        {
                                            sprite.keyShort = (short) (sprite.keyShort * -1);
                                        }
                                        sprite.keyShort = (short) (sprite.keyShort - 1);
                                    }
                                    moving = false;
                                }
                            }
                            s++;
                        }
                    }

                    // Only the first overlapping shot pushes the iceberg.
                    short shotCount = activeCounts[5];
                    int n = 0;
                    for (int idx = 0; idx < pools[5].length && n < shotCount; idx++)
                    {
                        Grid shot = pools[5][idx];
                        if (shot.free == false)
                        {
                            if (overlaps(iceberg, shot))
                            {
                                spawnHit((shot.xPos + iceberg.xPos) / 2, (shot.yPos + iceberg.yPos) / 2);
                                if (shot.xPos < iceberg.xPos)
                                {
                                    iceberg.noteShort = (short) (iceberg.noteShort + 9);
                                }
                                else
                                {
                                    iceberg.noteShort = (short) (iceberg.noteShort - 9);
                                }
                                if (shot.yPos > iceberg.yPos)
                                {
                                    iceberg.keyShort = (short) (iceberg.keyShort - 9);
                                }
                                else
                                {
                                    iceberg.keyShort = (short) (iceberg.keyShort + 9);
                                }
                                break;
                            }
                            n++;
                        }
                    }

                    // Player contact counts a hit and pushes the iceberg 6 away from the player.
                    // It also sets a 6-pixel sideways recoil and adds 40 to the player's dy away
                    // from the iceberg, which updatePlayer clamps to the plane's limit on the next
                    // frame.
                    if (player.state == 1 && invulnTimer <= 0)
                    {
                        if (overlaps(player, iceberg))
                        {
                            if (player.weightShort >= 0)
                            {
                                player.weightShort++;
                            }
                            if (player.xPos > iceberg.xPos)
                            {
                                if (iceberg.noteShort > 0)
                                {
                                    iceberg.noteShort = (short) (iceberg.noteShort * -1);
                                }
                                iceberg.noteShort = (short) (iceberg.noteShort - 6);
                                recoilX = 6;
                            }
                            else
                            {
                                if (iceberg.noteShort < 0)
                                {
                                    iceberg.noteShort = (short) (iceberg.noteShort * -1);
                                }
                                iceberg.noteShort = (short) (iceberg.noteShort + 6);
                                recoilX = -6;
                            }
                            if (player.yPos > iceberg.yPos)
                            {
                                if (iceberg.keyShort > 0)
                                {
                                    iceberg.keyShort = (short) (iceberg.keyShort * -1);
                                }
                                iceberg.keyShort = (short) (iceberg.keyShort - 6);
                                player.dy += 40;
                            }
                            else
                            {
                                if (iceberg.keyShort < 0)
                                {
                                    iceberg.keyShort = (short) (iceberg.keyShort * -1);
                                }
                                iceberg.keyShort = (short) (iceberg.keyShort + 6);
                                player.dy -= 40;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Moves walkers (base type 100) by variant and sets their sprite column from zoomShort, except
     * variant 6, which keeps frame 0; any shadow follows at the shadow offset.
     */
    public static final void updateWalk(Grid walker)
    {
        switch (walker.kind)
        {
            case 10100:
            {
                walker.xPos += walker.dx;
                walker.yPos += walker.dy;
                // Variant 1: straight flight, with the frame taken from the signs of dy and dx.
                walker.zoomShort = dirFrames[signOf(walker.dy)][signOf(walker.dx)];
                break;
            }
            case 20100:
            {
                // Variant 2 flies along dy until it passes target y weightShort and then turns.
                // Homing ones slide toward the player's x by at most dx per frame; the others
                // drift sideways with |dx| growing by 1 per frame. The frame is 12 flying down or
                // 9 flying up, tilted by -1, 0 or 1.
                if ((walker.dy < 0 && walker.yPos <= walker.weightShort) || (walker.dy > 0 && walker.yPos >= walker.weightShort))
                {
                    walker.weightShort = 0;
                }

                if (walker.weightShort == 0)
                {
                    if (walker.homing == true)
                    {
                        int diff = clamp(player.xPos - walker.xPos, -walker.dx, walker.dx);
                        walker.shadeByte = (byte) (1 - signOf(diff));
                        walker.xPos += diff;
                    }
                    else
                    {
                        walker.xPos += walker.dx;
                        if (walker.dx > 0)
                        {
                            walker.shadeByte = 1;
                            walker.dx = (short) (walker.dx + 1);
                        }
                        else if (walker.dx < 0)
                        {
                            walker.shadeByte = -1;
                            walker.dx = (short) (walker.dx - 1);
                        }
                        else
                        {
                            walker.shadeByte = 0;
                        }
                    }
                }

                walker.yPos += walker.dy;
                if (walker.dy > 0)
                {
                    walker.zoomShort = 12;
                }
                else
                {
                    walker.zoomShort = 9;
                }
                walker.zoomShort += walker.shadeByte;
                break;
            }
            case 30100:
            {
                // Variant 3: the heading shadeByte is a 16-step wheel. Once weightShort passes
                // runFrames, the heading turns by turnStep * 2 steps and the count restarts;
                // movement uses dirOffsets[shadeByte / 2] scaled by dx and dy.
                if (walker.weightShort > walker.runFrames)
                {
                    walker.shadeByte += walker.turnStep * 2;
                    if (walker.shadeByte < 0)
                    {
                        walker.shadeByte += 16;
                    }
                    if (walker.shadeByte > 15)
                    {
                        walker.shadeByte -= 16;
                    }
                    walker.weightShort = 0;
                }
                else
                {
                    walker.weightShort++;
                }
                walker.xPos += walker.dx * dirOffsets[walker.shadeByte / 2][0];
                walker.yPos += walker.dy * dirOffsets[walker.shadeByte / 2][1];
                walker.zoomShort = (short) (walker.shadeByte / 2);
                break;
            }
            case 40100:
            {
                // Variant 4 dives until it reaches the target y, which is the player's y when
                // weightShort is -1. It then lands and moves at twice the scroll while animating
                // one frame every frameDelay + 1 frames. At frame 3 it leaves with dy reversed,
                // first firing one shot straight down if it had a fixed target.
                if (walker.state == 0)
                {
                    if (walker.weightShort == 0)
                    {
                        walker.yPos += scrollDelta * 2;
                        if (walker.extraShort == 0)
                        {
                            walker.shadeByte++;
                            walker.extraShort = walker.frameDelay;
                        }
                        else
                        {
                            walker.extraShort--;
                        }
                        if (walker.shadeByte == 3)
                        {
                            if (walker.noteShort < 0)
                            {
                                spawnProjectile(walker.xPos, walker.yPos, 0, 1, 0);
                            }
                            walker.state++;
                        }
                    }
                    else
                    {
                        walker.xPos += walker.dx;
                        short targetY;
                        if (walker.weightShort == -1)
                        {
                            targetY = player.yPos;
                        }
                        else
                        {
                            targetY = walker.weightShort;
                            walker.noteShort = -1;
                        }
                        if (walker.yPos >= targetY)
                        {
                            walker.weightShort = 0;
                        }
                        walker.yPos += walker.dy;
                    }
                }
                else
                {
                    walker.xPos += walker.dx;
                    walker.yPos -= walker.dy;
                }
                if (walker.shadeByte == 0)
                {
                    walker.zoomShort = 12;
                }
                else
                {
                    walker.zoomShort = (short) (13 + walker.shadeByte);
                }
                break;
            }
            case 50100:
            {
                switch (walker.state)
                {
                    case 0:
                    {
                        // Variant 5: state 0 bleeds dx down to 0 by 1 per frame; state 1 flies
                        // distanceLeft pixels along dy; state 2 eases dx toward targetDx by 1 per
                        // frame and moves 2 * dy vertically each frame.
                        if (walker.dx != 0)
                        {
                            walker.xPos += walker.dx;
                            if (walker.dx > 0)
                            {
                                walker.dx = (short) (walker.dx - 1);
                            }
                            else
                            {
                                walker.dx = (short) (walker.dx + 1);
                            }
                        }
                        else
                        {
                            walker.state++;
                        }
                        walker.yPos += walker.dy;
                        break;
                    }
                    case 1:
                    {
                        walker.yPos += walker.dy;
                        if (walker.dy > 0)
                        {
                            walker.distanceLeft -= walker.dy;
                        }
                        else
                        {
                            walker.distanceLeft += walker.dy;
                        }
                        if (walker.distanceLeft <= 0)
                        {
                            walker.state++;
                        }
                        break;
                    }
                    case 2:
                    {
                        walker.xPos += walker.dx;
                        walker.yPos += walker.dy;
                        if (walker.dx < walker.targetDx)
                        {
                            walker.dx++;
                        }
                        else if (walker.dx > walker.targetDx)
                        {
                            walker.dx = (short) (walker.dx - 1);
                        }
                        walker.yPos += walker.dy;
                        break;
                    }
                }
                // Frame 9 when climbing and 12 otherwise, tilted by the sign of dx except in state
                // 1.
                if (walker.dy < 0)
                {
                    walker.zoomShort = 9;
                    if (walker.state != 1)
                    {
                        if (walker.dx > 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort + 1);
                        }
                        else if (walker.dx < 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort - 1);
                        }
                    }
                }
                else
                {
                    walker.zoomShort = 12;
                    if (walker.state != 1)
                    {
                        if (walker.dx > 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort + 1);
                        }
                        else if (walker.dx < 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort - 1);
                        }
                    }
                }
                break;
            }
            case 60100:
            {
                switch (walker.state)
                {
                    case 0:
                    {
                        // Variant 6, the large plane: before its target y it moves dy / 6 plus the
                        // scroll with dy growing; after it, dy / 5 plus the scroll with dy
                        // shrinking, and it either tracks the player's x or accelerates sideways.
                        // Every extraShort + 1 frames it fires three shots toward the player's
                        // vertical side, spread -1, 0 and 1 sideways.
                        if ((walker.dy < 0 && walker.yPos <= walker.weightShort) || (walker.dy > 0 && walker.yPos >= walker.weightShort))
                        {
                            walker.weightShort = 0;
                        }
                        if (walker.weightShort == 0)
                        {
                            walker.yPos += walker.dy / 5 + scrollDelta;
                            walker.dy = (short) (walker.dy - 1);
                            if (walker.homing == true)
                            {
                                walker.xPos += clamp(player.xPos - walker.xPos, -walker.dx, walker.dx);
                            }
                            else
                            {
                                if (walker.dx > 0)
                                {
                                    walker.dx = (short) (walker.dx + 1);
                                }
                                else if (walker.dx < 0)
                                {
                                    walker.dx = (short) (walker.dx - 1);
                                }
                                walker.xPos += walker.dx;
                            }
                        }
                        else
                        {
                            walker.yPos += walker.dy / 6 + scrollDelta;
                            walker.dy = (short) (walker.dy + 1);
                        }
                        if (walker.noteShort <= 0)
                        {
                            if (player.yPos < walker.yPos)
                            {
                                short fx = (short) (walker.xPos + walker.dx);
                                short fy = (short) (walker.yPos + walker.dy / 5 + scrollDelta);
                                spawnProjectile(fx, fy, -1, -2, -2);
                                spawnProjectile(fx, fy, 0, -2, -2);
                                spawnProjectile(fx, fy, 1, -2, -2);
                            }
                            else
                            {
                                short fx = (short) (walker.xPos + walker.dx);
                                short fy = (short) (walker.yPos + walker.dy / 5 + scrollDelta);
                                spawnProjectile(fx, fy, -1, 2, -2);
                                spawnProjectile(fx, fy, 0, 2, -2);
                                spawnProjectile(fx, fy, 1, 2, -2);
                            }
                            walker.noteShort = walker.extraShort;
                        }
                        else
                        {
                            walker.noteShort = (short) (walker.noteShort - 1);
                        }
                        break;
                    }
                }
                break;
            }
        }

        // Variant 6 keeps its single frame.
        if (walker.kind != 60100)
        {
            walker.frameX = (short) (walker.zoomShort * walker.width);
        }

        if (walker.shadow != null)
        {
            walker.shadow.xPos = (short) (walker.xPos + shadowOffsetX);
            walker.shadow.yPos = (short) (walker.yPos + shadowOffsetY);
            if (walker.kind != 60100)
            {
                walker.shadow.frameX = (short) (walker.zoomShort * walker.shadow.width);
            }
            else
            {
                walker.shadow.frameX = 0;
            }
        }
    }

    /**
     * Turret behaviour by kind. Carriers (10300) ride their owner and aim at the player.
     * Standalone turrets (20300, state 0) alternate active and hidden periods. Boss turrets
     * (20300, state 100) and strikers (50300, state 100) fire only when their owner sets
     * weightShort to -1. Skippers (30300) and sleepers (40300) scroll and aim. The sprite column
     * is shadeByte: 0..7 for aim directions, 8 and above for closed or wrecked frames.
     */
    public static final void updateTurret(Grid turret)
    {
        if (turret.kind == 10300)
        {
            turret.xPos = (short) (turret.owner.xPos + turret.dx);
            turret.yPos = (short) (turret.owner.yPos + turret.dy);

            if (turret.health > 0)
            {
                // Aim at the player and fire from the muzzle point, half a sprite out in that
                // direction.
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                // Fires every extraShort + 2 frames: weightShort counts down past 0 and is
                // reloaded after each shot, so extraShort 10 gives a shot every 12 frames.
                if (turret.weightShort < 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.shadeByte < 8)
            {
                // On death, once: lower the owner's live-turret count, which makes the roller or
                // hopper hittable when it reaches 0, and mark the owner's extraShort. Afterwards
                // the turret flickers between frames 8 and 9.
                turret.owner.weightShort = (short) (turret.owner.weightShort - 1);
                turret.owner.extraShort = -1;
                turret.shadeByte = 8;
            }
            else if (turret.shadeByte == 8)
            {
                turret.shadeByte = 9;
            }
            else
            {
                turret.shadeByte = 8;
            }
        }
        else if (turret.kind == 20300)
        {
            switch (turret.state)
            {
                case 0:
                {
                    turret.yPos += scrollDelta;
                    if (turret.health > 0)
                    {
                        // Active phase (zoomShort 0): aim unless a fixed velocity is set, and
                        // count noteShort up to activeFrames before resting (activeFrames 0 never
                        // rests). Fires every extraShort + 1 frames, aimed or along dx, dy.
                        if (turret.zoomShort == 0)
                        {
                            if (turret.dx == 0 && turret.dy == 0)
                            {
                                turret.shadeByte = directionIndex((player.xPos - turret.xPos) * 8, (player.yPos - turret.yPos) * 8);
                            }
                            if (turret.activeFrames > 0)
                            {
                                if (turret.noteShort < turret.activeFrames)
                                {
                                    turret.noteShort++;
                                }
                                else
                                {
                                    turret.noteShort = 0;
                                    turret.zoomShort = 8;
                                }
                            }

                            if (turret.weightShort <= 0)
                            {
                                if (turret.dx == 0 && turret.dy == 0)
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, 0, 0, 1);
                                }
                                else
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, turret.dx, turret.dy, 1);
                                }
                                turret.weightShort = turret.extraShort;
                            }
                            else
                            {
                                turret.weightShort = (short) (turret.weightShort - 1);
                            }
                            turret.image = 61;
                            turret.hittable = true;
                        }
                        else
                        {
                            // Resting: hidden and not hittable for restFrames frames.
                            if (turret.noteShort < turret.restFrames)
                            {
                                turret.noteShort++;
                                turret.zoomShort = (short) (8 - turret.shadeByte);
                            }
                            else
                            {
                                turret.noteShort = 0;
                                turret.zoomShort = 0;
                            }
                            turret.image = -1;
                            turret.hittable = false;
                        }
                    }
                    else
                    {
                        // Wreck: alternate frames 9 and 10.
                        turret.hittable = false;
                        if (turret.shadeByte == 10)
                        {
                            turret.shadeByte = 9;
                        }
                        else
                        {
                            turret.shadeByte = 10;
                        }
                    }
                    break;
                }
                // Boss turret: follows its owner at offset dx, dy. extraShort > 0 is its open
                // time, counting down each frame. noteShort -1 aims at the player, and other
                // values pick an arc direction, 16 being straight down. It fires once each time
                // the owner sets weightShort to -1, then waits at 1.
                case 100:
                {
                    if (turret.owner != null)
                    {
                        turret.xPos = (short) (turret.owner.xPos + turret.dx);
                        turret.yPos = (short) (turret.owner.yPos + turret.dy);
                    }

                    if (turret.health > 0)
                    {
                        if (turret.extraShort > 0)
                        {
                            if (turret.noteShort == -1)
                            {
                                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                            }
                            else if (turret.noteShort <= 16)
                            {
                                turret.shadeByte = (byte) (turret.noteShort / 4);
                            }
                            else
                            {
                                turret.shadeByte = (byte) ((turret.noteShort + 2) / 4);
                            }

                            if (turret.weightShort < 0)
                            {
                                if (turret.noteShort == -1)
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, 0, 0, -2);
                                }
                                else
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, arcOffsets[turret.noteShort][0], arcOffsets[turret.noteShort][1], -2);
                                }
                                turret.weightShort = 1;
                            }
                            turret.extraShort = (short) (turret.extraShort - 1);
                            turret.hittable = true;
                        }
                        else
                        {
                            turret.shadeByte = 8;
                            turret.hittable = false;
                        }
                    }
                    else
                    {
                        // First frame dead: lower the owner's live-turret count exactly once,
                        // guarded by hittable.
                        if (turret.hittable == true)
                        {
                            turret.owner.weightShort = (short) (turret.owner.weightShort - 1);
                            turret.hittable = false;
                        }
                        if (turret.shadeByte == 10)
                        {
                            turret.shadeByte = 9;
                        }
                        else
                        {
                            turret.shadeByte = 10;
                        }
                    }
                    break;
                }
            }
        }
        else if (turret.kind == 30300)
        {
            // Skipper: scrolls with the ground, aims, and fires every extraShort + 1 frames.
            turret.yPos += scrollDelta;
            if (turret.health > 0)
            {
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                if (turret.weightShort <= 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.hittable == true && frameDelta > 500)
            {
                // A dead skipper that is still hittable is freed at once if the last frame took
                // over 500 ms; otherwise it becomes an unhittable wreck flickering between frames
                // 8 and 9.
                releaseProc(turret);
            }
            else
            {
                turret.hittable = false;
                if (turret.shadeByte == 9)
                {
                    turret.shadeByte = 8;
                }
                else
                {
                    turret.shadeByte = 9;
                }
            }
        }
        else if (turret.kind == 40300)
        {
            // Sleeper: same behaviour as the skipper, with its flicker frames in the opposite
            // order.
            turret.yPos += scrollDelta;
            if (turret.health > 0)
            {
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                if (turret.weightShort <= 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.halfHeight, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.hittable == true && frameDelta > 500)
            {
                releaseProc(turret);
            }
            else
            {
                turret.hittable = false;
                if (turret.shadeByte == 8)
                {
                    turret.shadeByte = 9;
                }
                else
                {
                    turret.shadeByte = 8;
                }
            }
        }
        else if (turret.kind == 50300)
        {
            switch (turret.state)
            {
                // Striker outside boss control (states 0 and 1). While zoomShort > 0 it is open:
                // each shot advances its arc index by keyShort, kept at most 24, and it fires
                // every extraShort + 1 frames. After activeFrames it closes for restFrames frames,
                // as zoomShort runs up from -restFrames. shadeByte animates between 2 and 3 while
                // open and steps down to 0 while closed.
                case 0:
                case 1:
                    if (turret.health > 0)
                    {
                        if (turret.owner != null)
                        {
                            turret.xPos = (short) (turret.owner.xPos + turret.dx);
                            turret.yPos = (short) (turret.owner.yPos + turret.dy);
                        }
                        else
                        {
                            turret.yPos += scrollDelta;
                        }

                        if (turret.zoomShort > 0)
                        {
                            if (turret.weightShort <= 0)
                            {
                                turret.noteShort = (short) (turret.noteShort + turret.keyShort);
                                while (turret.noteShort > 24)
                                {
                                    turret.noteShort -= 24;
                                }
                                spawnProjectile(turret.xPos + dirOffsets[turret.noteShort / 4][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.noteShort / 4][1] * turret.halfHeight, arcOffsets[turret.noteShort][0], arcOffsets[turret.noteShort][1], -2);
                                turret.weightShort = turret.extraShort;
                            }
                            else
                            {
                                turret.weightShort = (short) (turret.weightShort - 1);
                            }

                            if (turret.zoomShort > turret.activeFrames)
                            {
                                turret.zoomShort = (short) (-turret.restFrames);
                            }
                            else
                            {
                                turret.zoomShort = (short) (turret.zoomShort + 1);
                            }

                            turret.shadeByte = (byte) (turret.shadeByte + 1);
                            if (turret.shadeByte == 4)
                            {
                                turret.shadeByte = 2;
                            }
                            turret.hittable = true;
                        }
                        else
                        {
                            turret.hittable = false;
                            if (turret.shadeByte > 0)
                            {
                                turret.shadeByte = (byte) (turret.shadeByte - 1);
                            }
                            turret.zoomShort = (short) (turret.zoomShort + 1);
                        }
                    }
                    else
                    {
                        if (turret.shadeByte < 4)
                        {
                            turret.owner.weightShort = (short) (turret.owner.weightShort - 1);
                            turret.owner.extraShort = -1;
                            turret.hittable = false;
                            turret.image = -1;
                            turret.shadeByte = 4;
                        }
                    }
                    break;
                case 100:
                    // Boss striker: open while extraShort >= 0, which counts down each frame. Each
                    // time the owner sets weightShort to -1 it fires once along arc direction
                    // noteShort / zoomShort, and noteShort steps by one before the shot, wrapping
                    // at 32 * zoomShort; with zoomShort 3, a full turn takes 96 steps.
                    if (turret.health > 0)
                    {
                        turret.xPos = (short) (turret.owner.xPos + turret.dx);
                        turret.yPos = (short) (turret.owner.yPos + turret.dy);

                        if (turret.extraShort >= 0)
                        {
                            turret.hittable = true;

                            if (turret.weightShort < 0)
                            {
                                turret.noteShort = (short) (turret.noteShort + 1);
                                if (turret.noteShort >= 32 * turret.zoomShort)
                                {
                                    turret.noteShort = 0;
                                }
                                spawnProjectile(turret.xPos + dirOffsets[turret.noteShort / turret.zoomShort / 4][0] * turret.halfWidth, turret.yPos + dirOffsets[turret.noteShort / turret.zoomShort / 4][1] * turret.halfHeight, arcOffsets[turret.noteShort / turret.zoomShort][0], arcOffsets[turret.noteShort / turret.zoomShort][1], -2);
                                turret.weightShort = 1;
                            }
                            turret.extraShort = (short) (turret.extraShort - 1);

                            turret.shadeByte = (byte) (turret.shadeByte + 1);
                            if (turret.shadeByte == 4)
                            {
                                turret.shadeByte = 2;
                            }
                        }
                        else
                        {
                            turret.hittable = false;
                            if (turret.shadeByte > 0)
                            {
                                turret.shadeByte = (byte) (turret.shadeByte - 1);
                            }
                        }
                    }
                    else
                    {
                        // Dead: lower the owner's count once, marked by shadeByte 4, and hide.
                        if (turret.owner != null)
                        {
                            if (turret.shadeByte < 4)
                            {
                                turret.owner.weightShort = (short) (turret.owner.weightShort - 1);
                                turret.image = -1;
                                turret.shadeByte = 4;
                                turret.hittable = false;
                            }
                        }
                    }
                    break;
            }
        }

        // Sprite column from shadeByte.
        turret.frameX = (short) (turret.width * turret.shadeByte);
    }

    /**
     * Moves a roller along dirOffsets[shadeByte], scaled by dx and dy, for runFrames frames, then
     * turns by turnStep and starts again; a single-run roller turns only if turnAtEnd is set. A
     * single-run roller stops moving after its run and only scrolls. It becomes hittable once its
     * carrier turret is gone (weightShort 0).
     */
    public static final void updateRoller(Grid roller)
    {
        // The dead carrier sets extraShort to -1; keep it non-negative.
        if (roller.extraShort < 0)
        {
            roller.extraShort = 0;
        }

        if (roller.health > 0)
        {
            if (roller.zoomShort > roller.runFrames)
            {
                if (roller.turnStep != 0)
                {
                    if (roller.singleRun == true && roller.turnAtEnd == true || roller.singleRun == false)
                    {
                        roller.shadeByte += roller.turnStep;
                        if (roller.shadeByte < 0)
                        {
                            roller.shadeByte += 8;
                        }
                        if (roller.shadeByte > 7)
                        {
                            roller.shadeByte -= 8;
                        }
                    }
                }
                if (roller.singleRun == false)
                {
                    roller.zoomShort = 0;
                }
                else
                {
                    roller.turnStep = 0;
                }
            }
            else
            {
                roller.zoomShort++;
            }
            if (roller.zoomShort <= roller.runFrames)
            {
                roller.xPos += roller.dx * dirOffsets[roller.shadeByte][0];
                roller.yPos += roller.dy * dirOffsets[roller.shadeByte][1] + scrollDelta;
            }
            else
            {
                roller.yPos += scrollDelta;
            }
            if (roller.weightShort <= 0)
            {
                roller.hittable = true;
            }
        }
        roller.frameX = (short) (roller.shadeByte * roller.width);
    }

    /**
     * Same movement as updateRoller. In addition, the carrier turret, childGrids[0], is placed at
     * an offset chosen by the heading. Hoppers handle their own death here because spawnFromData
     * gives them no drop-on-death.
     */
    public static final void updateHopper(Grid hopper)
    {
        if (hopper.extraShort < 0)
        {
            hopper.extraShort = 0;
        }

        if (hopper.health > 0)
        {
            if (hopper.zoomShort > hopper.runFrames)
            {
                if (hopper.turnStep != 0)
                {
                    if (hopper.singleRun == true && hopper.turnAtEnd == true || hopper.singleRun == false)
                    {
                        hopper.shadeByte += hopper.turnStep;
                        if (hopper.shadeByte < 0)
                        {
                            hopper.shadeByte += 8;
                        }
                        if (hopper.shadeByte > 7)
                        {
                            hopper.shadeByte -= 8;
                        }
                    }
                }
                if (hopper.singleRun == false)
                {
                    hopper.zoomShort = 0;
                }
                else
                {
                    hopper.turnStep = 0;
                }
            }
            else
            {
                hopper.zoomShort++;
            }
            if (hopper.zoomShort <= hopper.runFrames)
            {
                hopper.xPos += hopper.dx * dirOffsets[hopper.shadeByte][0];
                hopper.yPos += hopper.dy * dirOffsets[hopper.shadeByte][1] + scrollDelta;
            }
            else
            {
                hopper.yPos += scrollDelta;
            }
            if (hopper.weightShort <= 0)
            {
                hopper.hittable = true;
            }

            // Carrier offset relative to the hopper for each heading 0..7.
            Grid tail = hopper.childGrids[0];
            switch (hopper.shadeByte)
            {
                case 0:
                {
                    tail.dx = 0;
                    tail.dy = -5;
                    break;
                }
                case 1:
                {
                    tail.dx = -1;
                    tail.dy = -5;
                    break;
                }
                case 2:
                {
                    tail.dx = 0;
                    tail.dy = -5;
                    break;
                }
                case 3:
                {
                    tail.dx = 2;
                    tail.dy = -3;
                    break;
                }
                case 4:
                {
                    tail.dx = 0;
                    tail.dy = -1;
                    break;
                }
                case 5:
                {
                    tail.dx = -2;
                    tail.dy = -3;
                    break;
                }
                case 6:
                {
                    tail.dx = 0;
                    tail.dy = -5;
                    break;
                }
                case 7:
                {
                    tail.dx = 1;
                    tail.dy = -5;
                    break;
                }
            }
        }
        else
        {
            // First frame dead: hide and disable the carrier and roll for a pickup. The hopper is
            // freed at once only if the last frame took over 500 ms; otherwise it stays as a
            // scrolling wreck flickering between frames 8 and 9.
            if (hopper.hittable == true)
            {
                hopper.hittable = false;
                hopper.childGrids[0].image = -1;
                hopper.childGrids[0].hittable = false;
                maybeDrop(hopper.xPos, hopper.yPos);
                if (frameDelta > 500)
                {
                    releaseProc(hopper);
                }
            }

            hopper.yPos += scrollDelta;
            if (hopper.shadeByte == 8)
            {
                hopper.shadeByte = 9;
            }
            else
            {
                hopper.shadeByte = 8;
            }
        }
        hopper.frameX = (short) (hopper.width * hopper.shadeByte);
    }

    /**
     * Enemy projectiles move in fixed point, 42 units per pixel, and those with zoomShort above -2
     * also ride the scroll. One touching the player (flying, not invulnerable) is consumed, counts
     * a hit, and shoves the player's velocity by 4 times both the offset from the projectile and
     * the projectile's step. Off-screen projectiles are freed, and the rest alternate two frames.
     */
    public static final void updateBullets()
    {
        short bulletCount = activeCounts[4];
        int b = 0;
        for (int i = 0; i < pools[4].length && b < bulletCount; i++)
        {
            Grid bullet = pools[4][i];
            if (bullet.free == false)
            {
                b++;
                if (player.state == 1 && invulnTimer <= 0 && overlaps(bullet, player))
                {
                    player.dx = (short) (player.dx + (player.xPos - bullet.xPos) * 4);
                    player.dy = (short) (player.dy + (player.yPos - bullet.yPos) * 4);
                    player.dx = (short) (player.dx + bullet.dx * 4);
                    player.dy = (short) (player.dy + bullet.dy * 4);
                    releaseProc(bullet);
                    if (player.weightShort >= 0)
                    {
                        player.weightShort++;
                    }
                }
                else
                {
                    bullet.fineX += bullet.fineDx;
                    bullet.fineY += bullet.fineDy;
                    if (bullet.zoomShort > -2)
                    {
                        bullet.fineY += scrollDelta * 42;
                    }
                    // (fine + 21) / 42 rounds non-negative values to the nearest pixel: 2960 gives
                    // 70.
                    bullet.xPos = (short) ((bullet.fineX + 21) / 42);
                    bullet.yPos = (short) ((bullet.fineY + 21) / 42);

                    if (bullet.yPos < 0 || bullet.yPos > 160 || bullet.xPos < 0 || bullet.xPos > 160)
                    {
                        releaseProc(bullet);
                    }

                    if (bullet.frameX == 0)
                    {
                        bullet.frameX = bullet.width;
                    }
                    else
                    {
                        bullet.frameX = 0;
                    }
                }
            }
        }
    }

    /**
     * Animations count frames in zoomShort starting from -1. With keyShort frames (6 for sparks),
     * frames 0 to 5 show, and a non-looping animation is freed on reaching 6. Owned animations
     * follow their owner at the stored offset, and any that leave the screen are freed.
     */
    public static final void updateAnimations()
    {
        short animCount = activeCounts[6];
        int t = 0;
        for (int i = 0; i < pools[6].length && t < animCount; i++)
        {
            Grid anim = pools[6][i];
            if (anim.free == false)
            {
                t++;
                anim.zoomShort = (short) (anim.zoomShort + 1);
                if (anim.zoomShort != anim.keyShort || anim.looping != false)
                {
                    if (anim.owner != null)
                    {
                        anim.xPos = (short) (anim.xOffsetShort + anim.owner.xPos);
                        anim.yPos = (short) (anim.yOffsetShort + anim.owner.yPos);
                    }

                    anim.zoomShort = (short) (anim.zoomShort % anim.keyShort);

                    if (anim.xPos <= 160 + anim.width && anim.yPos <= 160 + anim.height && anim.xPos >= -anim.width && anim.yPos >= -anim.height)
                    {
                        anim.frameX = (short) (anim.zoomShort * anim.width);
                    }
                    else
                    {
                        releaseProc(anim);
                    }
                }
                else
                {
                    releaseProc(anim);
                }
            }
        }
    }

    /**
     * Pickups flash between an even column and the next and drift down with the scroll plus dy. On
     * touch: a life (101) or bomb (201) flies toward a fixed point in 5 frames and is granted on
     * arrival or when it leaves the screen; wingmen (301) arrive if none are flying; a weapon
     * pickup (401) raises the level; a medal (501) gives 100 points and flies off up-left.
     * weightShort 1 marks a collected pickup, which moves dx / 128 and dy / 128 pixels per frame.
     */
    public static final void updatePickups()
    {
        short pickupCount = activeCounts[1];
        int p = 0;
        for (int i = 0; i < pools[1].length && p < pickupCount; i++)
        {
            Grid pickup = pools[1][i];
            if (pickup.free == false)
            {
                p++;
                if (pickup.zoomShort % 2 == 0)
                {
                    pickup.zoomShort = (short) (pickup.zoomShort + 1);
                }
                else
                {
                    pickup.zoomShort = (short) (pickup.zoomShort - 1);
                }
                pickup.frameX = (short) (pickup.zoomShort * pickup.width);

                if (pickup.weightShort == 1)
                {
                    pickup.xPos = (short) (pickup.xPos + pickup.dx / 128);
                    pickup.yPos = (short) (pickup.yPos + pickup.dy / 128);
                }
                else
                {
                    pickup.yPos += scrollDelta + pickup.dy;

                    if (pickup.weightShort != 1 && player.state == 1 && overlaps(pickup, player))
                    {
                        switch (pickup.kind)
                        {
                            case 101:
                            {
                                // Velocity that reaches (100, 0) in 5 frames, in 1/128 pixels:
                                // from x 50, dx is 50 * 128 / 5 = 1280, which is 10 pixels per
                                // frame.
                                pickup.dx = (short) ((100 - pickup.xPos) * 128 / 5);
                                pickup.dy = (short) ((0 - pickup.yPos) * 128 / 5);
                                if (lives >= 4)
                                {
                                    releaseProc(pickup);
                                }
                                else if (pickup.dx <= 0 || pickup.dy >= 0)
                                {
                                    if (lives < 4)
                                    {
                                        lives++;
                                        redrawNeeded = true;
                                        releaseProc(pickup);
                                    }
                                }
                                break;
                            }
                            case 201:
                            {
                                pickup.dx = (short) ((140 - pickup.xPos) * 128 / 5);
                                pickup.dy = (short) ((160 - pickup.yPos) * 128 / 5);
                                if (bombs >= 4)
                                {
                                    releaseProc(pickup);
                                }
                                else if (pickup.dx <= 0 || pickup.dy <= 0)
                                {
                                    if (bombs < 4)
                                    {
                                        bombs++;
                                        redrawNeeded = true;
                                        releaseProc(pickup);
                                    }
                                }
                                break;
                            }
                            case 301:
                            {
                                if (wingmenFlying == false)
                                {
                                    spawnWingman(true);
                                    spawnWingman(false);
                                }
                                releaseProc(pickup);
                                break;
                            }
                            case 401:
                            {
                                if (weaponLevel < 2)
                                {
                                    weaponLevel = (byte) (weaponLevel + 1);
                                }
                                releaseProc(pickup);
                                break;
                            }
                            case 501:
                            {
                                // A medal flies up-left at 10 pixels per frame until it leaves the
                                // screen.
                                pickup.dx = -1280;
                                pickup.dy = -1280;
                                score += 100;
                                levelMedals++;
                                break;
                            }
                        }
                        pickup.weightShort = 1;
                        playSound(0);
                    }
                }

                if (pickup.free == false)
                {
                    if (pickup.yPos > 160 + pickup.height || pickup.yPos < -pickup.height || pickup.xPos > 160 + pickup.width || pickup.xPos < -pickup.width)
                    {
                        // A collected life or bomb that leaves the screen is granted here, up to a
                        // cap of 4.
                        if (pickup.weightShort == 1)
                        {
                            switch (pickup.kind)
                            {
                                case 101:
                                {
                                    if (lives < 4)
                                    {
                                        lives++;
                                        redrawNeeded = true;
                                    }
                                    break;
                                }
                                case 201:
                                {
                                    if (bombs < 4)
                                    {
                                        bombs++;
                                        redrawNeeded = true;
                                    }
                                    break;
                                }
                            }
                        }
                        releaseProc(pickup);
                    }
                }
            }
        }
    }

    /**
     * Frees an object together with its children and its shadow. An object whose owner is still
     * live may not be freed directly; that is reported as error state 3. The object is marked free
     * before its children, so each child passes the owner check. Freeing an object that is already
     * free does nothing.
     */
    public static final void releaseProc(Grid pObjet)
    {
        if (pObjet.owner != null && !pObjet.owner.free)
        {
            gameState = 3;
            statusMessage = "free_process";
        }
        else if (!pObjet.free)
        {
            pObjet.free = true;
            // Pool index is kind % 100, the same rule acquireProc uses.
            activeCounts[pObjet.kind % 100]--;
            if (pObjet.depth != -1)
            {
                depthSlots[pObjet.depth][pObjet.depthSlot] = null;
                depthCounts[pObjet.depth]--;
            }
            for (int i = 0; i < pObjet.childCount; i++)
            {
                releaseProc(pObjet.childGrids[i]);
            }
            if (pObjet.shadow != null)
            {
                releaseProc(pObjet.shadow);
            }
        }
    }

    /**
     * Takes the first free slot of pool kind % 100 and resets the shared fields. Other fields keep
     * what the slot's previous user left, so every spawner sets the fields it relies on. An empty
     * pool sets error state 3 and returns null, except for sparks (kind 106), which are silently
     * skipped. Every pool-0 acquisition counts toward enemyCount.
     */
    public static final Grid acquireProc(int kind)
    {
        Grid result = null;
        short poolIdx = (short) (kind % 100);
        for (int i = 0; i < pools[poolIdx].length && result == null; i++)
        {
            if (pools[poolIdx][i].free == true)
            {
                result = pools[poolIdx][i];
            }
        }
        if (result == null)
        {
            if (kind != 106)
            {
                gameState = 3;
                statusMessage = "proc " + kind;
            }
            return null;
        }
        if (poolIdx == 0)
        {
            enemyCount++;
        }
        result.debugValue = -1;
        result.procId = nextProcId++;
        result.free = false;
        result.kind = kind;
        result.owner = null;
        result.childCount = 0;
        result.depth = -1;
        result.graceFrames = 0;
        result.points = 0;
        result.shadow = null;
        activeCounts[poolIdx]++;
        return result;
    }

    /**
     * Puts the object in the first empty slot of its layer and records that slot for releaseProc;
     * depth must be set beforehand. A full layer of 80 is error state 3.
     */
    public static final void addToDepth(Grid pObjet)
    {
        int i;
        for (i = 0; i < depthSlots[pObjet.depth].length && depthSlots[pObjet.depth][i] != null; i++)
        {
            ;
        }
        if (i == depthSlots[pObjet.depth].length)
        {
            gameState = 3;
            statusMessage = "no more depth proc for " + pObjet.depth;
            return;
        }
        depthSlots[pObjet.depth][i] = pObjet;
        pObjet.depthSlot = (byte) i;
        depthCounts[pObjet.depth]++;
    }

    /**
     * Creates the player in pool 3 with a 32x32 sprite, a 16x20 hit box, a shadow and layer 8; it
     * runs only when the pools are first built.
     */
    public static final void spawnPlayer(int kind)
    {
        Grid pJoueur = acquireProc(kind);
        pJoueur.image = 6;
        pJoueur.zoomShort = -1;
        pJoueur.frameY = 0;
        pJoueur.width = 32;
        pJoueur.height = 32;
        pJoueur.halfWidth = 8;
        pJoueur.halfHeight = 10;
        pJoueur.state = 0;
        pJoueur.shadow = spawnShadow(pJoueur, 16, 16, 54);
        pJoueur.depth = 8;
        addToDepth(pJoueur);
    }

    /**
     * Player shot at the parent's position plus the gun offset, drifting sideways by vx per frame;
     * its health of 1 is the damage it deals to an enemy.
     */
    public static final void spawnShot(Grid pParent, int pDeltaX, int pDeltaY, int vx, int vy)
    {
        Grid pShot = acquireProc(5);
        if (pShot == null)
        {
            return;
        }
        pShot.xPos = (short) (pDeltaX + pParent.xPos);
        pShot.yPos = (short) (pDeltaY + pParent.yPos);
        pShot.dx = (short) vx;
        pShot.dy = (short) vy;
        pShot.image = 22;
        pShot.health = 1;
        pShot.halfWidth = 1;
        pShot.halfHeight = 1;
        pShot.frameX = 0;
        pShot.frameY = 0;
        pShot.width = 2;
        pShot.height = 6;
        pShot.depth = 9;
        addToDepth(pShot);
    }

    /**
     * Builds a pool-0 object from a script row: position from columns 6 and 7, velocity from 8 and
     * 9, health from 5, then setup by base type. Walkers get a shadow when shadows are on; ground
     * parts and icebergs pick images by subtype (column 4); bosses spawn their turrets; rollers
     * and hoppers get a carrier turret. Defaults are hittable, drops on death, freed off screen,
     * and destroyed on contact.
     */
    public static final void spawnFromData(int kind, short[] zData)
    {
        Grid pBase = acquireProc(kind);
        pBase.debugValue = spawnStamp;

        short baseType = (short) (kind % 10000);
        pBase.hittable = true;
        pBase.dropsOnDeath = true;
        pBase.releaseOffscreen = true;
        pBase.diesOnContact = true;
        pBase.xPos = zData[6];
        pBase.yPos = zData[7];
        pBase.dx = zData[8];
        pBase.dy = zData[9];
        pBase.health = zData[5];

        if (baseType == 100)
        {
            pBase.depth = 3;
            pBase.image = 2;
            pBase.scriptRow = zData;
            pBase.width = 32;
            pBase.height = 32;
            pBase.halfWidth = 17;
            pBase.halfHeight = 17;
            pBase.shadeByte = 0;
            pBase.hittable = true;
            pBase.graceFrames = 10;
            pBase.points = 10;
            pBase.zoomShort = 0;
            pBase.weightShort = 0;
            pBase.state = 0;

            switch (kind)
            {
                case 30100:
                {
                    // Variant 3 columns: 11 run length, 12 turn step, 13 starting heading (doubled
                    // for the 16-step wheel), 14 a flag.
                    pBase.runFrames = zData[11];
                    pBase.turnStep = zData[12];
                    pBase.shadeByte = (byte) (2 * zData[13]);
                    pBase.noFlag = zData[14] != 0;
                    pBase.weightShort = 0;
                    break;
                }
                case 40100:
                {
                    // Variant 4: column 11 is the target y, and 0 or less becomes -1, meaning the
                    // player's y; column 12 is the frame delay.
                    pBase.weightShort = zData[11];
                    pBase.frameDelay = zData[12];
                    pBase.extraShort = pBase.frameDelay;
                    if (pBase.weightShort <= 0)
                    {
                        pBase.weightShort = -1;
                    }
                    pBase.state = 0;
                    pBase.noteShort = 0;
                    break;
                }
                case 20100:
                {
                    // Variant 2: column 11 target y, column 12 homing flag.
                    pBase.weightShort = zData[11];
                    pBase.homing = zData[12] != 0;
                    break;
                }
                case 50100:
                {
                    // Variant 5: column 11 distance for state 1, column 12 final dx, column 13 a
                    // flag.
                    pBase.distanceLeft = zData[11];
                    pBase.targetDx = zData[12];
                    pBase.noFlag = zData[13] != 0;
                    break;
                }
                case 60100:
                {
                    // Variant 6: column 11 target y, 12 homing, 13 fire interval (0 means 20). It
                    // is worth 100 points and is not destroyed by ramming.
                    pBase.points = 100;
                    pBase.weightShort = zData[11];
                    pBase.homing = zData[12] != 0;
                    pBase.extraShort = zData[13];
                    if (pBase.extraShort == 0)
                    {
                        pBase.extraShort = 20;
                    }
                    pBase.noteShort = pBase.extraShort;
                    pBase.image = 5;
                    pBase.state = 0;
                    pBase.frameX = 0;
                    pBase.frameY = 0;
                    pBase.width = 64;
                    pBase.height = 50;
                    pBase.halfWidth = 8;
                    pBase.halfHeight = 12;
                    pBase.diesOnContact = false;
                    break;
                }
            }

            if (showShadows == true)
            {
                if (kind == 60100)
                {
                    pBase.shadow = spawnShadow(pBase, 31, 24, 53);
                }
                else
                {
                    pBase.shadow = spawnShadow(pBase, 17, 13, 51);
                }
            }

        }
        else if (baseType != 400 && baseType != 500)
        {
            if (baseType == 600)
            {
                // Ground part: subtypes 0 and 1 use the part tables, and any higher subtype uses
                // the large fallback image at layer 0.
                short imageType = zData[4];

                pBase.points = 40;
                if (imageType >= partImageIds.length)
                {
                    pBase.image = 6;
                    pBase.frameX = 0;
                    pBase.frameY = 100;
                    pBase.width = 256;
                    pBase.height = 96;
                    pBase.depth = 0;
                }
                else
                {
                    pBase.graceFrames = 15;
                    pBase.image = partImageIds[imageType];
                    // On level 8 from script row 40 on, parts using image 21 go to layer 6 instead
                    // of 0.
                    if (pBase.image == 21 && levelIndex == 8 && scriptCursor >= 40)
                    {
                        pBase.depth = 6;
                    }
                    else
                    {
                        pBase.depth = 0;
                    }
                    pBase.width = partWidths[imageType];
                    pBase.height = partHeights[imageType];
                    pBase.frameX = 0;
                    pBase.frameY = 0;
                }
                pBase.diesOnContact = false;
                pBase.halfWidth = (short) (pBase.width / 2);
                pBase.halfHeight = (short) (pBase.height / 2);
            }
            else if (baseType == 700)
            {
                pBase.graceFrames = 15;
                // Subtype 0 is a mobile iceberg (state 1) that moves and collides; any other
                // subtype is a still decoration drawn with that image index at the image's full
                // size.
                if (zData[4] == 0)
                {
                    pBase.image = 33;
                    pBase.noteShort = 0;
                    pBase.keyShort = 0;
                    pBase.state = 1;
                    pBase.depth = 2;
                    pBase.width = 32;
                    pBase.height = 32;
                }
                else
                {
                    pBase.depth = 0;
                    pBase.state = 0;
                    pBase.image = zData[4];
                    pBase.width = (short) images[pBase.image].getWidth();
                    pBase.height = (short) images[pBase.image].getHeight();
                }
                pBase.frameX = 0;
                pBase.frameY = 0;
                pBase.halfWidth = 12;
                pBase.halfHeight = 12;
                pBase.dropsOnDeath = false;
                pBase.hittable = false;
            }
            else if (baseType == 200)
            {
                pBase.depth = 4;
                pBase.dropsOnDeath = false;
                pBase.diesOnContact = false;
                // First boss: 40 health and three turrets at (0, 8), (40, -10) and (-40, -10).
                // Each spawnChild raises its weightShort, which was zeroed first, so it reads 3.
                if (kind == 10200)
                {
                    pBase.points = 1000;
                    pBase.zoomShort = 0;
                    pBase.frameX = 0;
                    pBase.frameY = 0;
                    pBase.keyShort = 8;
                    pBase.noteShort = 5;
                    pBase.halfWidth = 26;
                    pBase.halfHeight = 40;
                    pBase.health = 40;
                    pBase.image = 4;
                    pBase.width = 120;
                    pBase.height = 78;
                    pBase.weightShort = 0;
                    pBase.childCount = 0;
                    spawnChild(pBase, (short) 0, (short) 8, null);
                    spawnChild(pBase, (short) 40, (short) -10, null);
                    spawnChild(pBase, (short) -40, (short) -10, null);
                }
                else if (kind == 20200)
                {
                    // Second boss: ten turrets in two columns plus two strikers, so weightShort
                    // ends at 12; strikers take child slots 10 and 11.
                    pBase.depth = 0;
                    pBase.points = 1500;
                    pBase.xPos = 80;
                    pBase.yPos = zData[7];
                    pBase.zoomShort = 0;
                    pBase.dx = 16;
                    pBase.dy = 16;
                    pBase.noteShort = 1;
                    pBase.health = 40;
                    pBase.fireDelay = 7;
                    pBase.fireTimer = pBase.fireDelay;
                    pBase.image = 18;
                    pBase.frameX = 0;
                    pBase.frameY = 0;
                    pBase.width = 88;
                    pBase.height = 129;
                    pBase.state = 0;
                    pBase.weightShort = 0;
                    spawnChild(pBase, (short) -24, (short) -34, null);
                    spawnChild(pBase, (short) 24, (short) -34, null);
                    spawnChild(pBase, (short) -30, (short) -22, null);
                    spawnChild(pBase, (short) 30, (short) -22, null);
                    spawnChild(pBase, (short) -24, (short) -10, null);
                    spawnChild(pBase, (short) 24, (short) -10, null);
                    spawnChild(pBase, (short) -30, (short) 2, null);
                    spawnChild(pBase, (short) 30, (short) 2, null);
                    spawnChild(pBase, (short) -24, (short) 13, null);
                    spawnChild(pBase, (short) 24, (short) 13, null);
                    spawnStriker(pBase, (short) 0, (short) 0);
                    spawnStriker(pBase, (short) 0, (short) 26);
                    pBase.halfWidth = 26;
                    pBase.halfHeight = 40;
                    pBase.hittable = false;
                }
            }
        }
        else
        {
            // Rollers and hoppers: column 4 turn-at-end flag, 11 run length, 12 turn step, 13
            // heading, 14 carrier fire interval, 15 single run when 1. The carrier gets the row's
            // health and the body half of it, for example 10 and 5.
            pBase.points = 10;
            pBase.depth = 0;
            pBase.hittable = false;
            pBase.turnAtEnd = zData[4] != 0;
            pBase.runFrames = zData[11];
            pBase.turnStep = zData[12];
            pBase.shadeByte = (byte) zData[13];
            pBase.singleRun = zData[15] == 1;
            pBase.weightShort = 0;
            pBase.zoomShort = 0;
            Grid pEnfant = spawnCarrier(pBase);
            pEnfant.extraShort = zData[14];
            pEnfant.health = zData[5];
            pBase.health = (short) (pEnfant.health / 2);
            pBase.frameY = 0;
            if (baseType == 500)
            {
                pBase.image = 11;
                pBase.width = 30;
                pBase.height = 30;
                pBase.dropsOnDeath = false;
            }
            else
            {
                pBase.image = 14;
                pBase.width = 32;
                pBase.height = 32;
            }
            pBase.halfWidth = (short) (pBase.width / 2);
            pBase.halfHeight = (short) (pBase.height / 2);
        }
        addToDepth(pBase);
    }

    /**
     * Creates a turret of kind 20300. Without an owner it is a standalone ground turret from a
     * script row: column 10 is the fire interval, 11 rest frames, 12 active frames and 13 facing,
     * and the signs of dx and dy are forced to agree with the facing. With an owner it is a boss
     * turret at the given offset in state 100, closed (extraShort -1), facing down (noteShort 16),
     * firing only when the owner sets weightShort to -1; it also raises the owner's live count.
     */
    public static final void spawnChild(Grid pOwner, short pOffsetX, short pOffsetY, short[] zData)
    {
        Grid pEnfant = acquireProc(20300);
        if (pOwner == null)
        {
            pEnfant.debugValue = spawnStamp;
            pEnfant.xPos = zData[6];
            pEnfant.yPos = zData[7];
            pEnfant.dx = zData[8];
            pEnfant.dy = zData[9];
            pEnfant.health = zData[5];
            pEnfant.extraShort = zData[10];
            pEnfant.restFrames = zData[11];
            pEnfant.activeFrames = zData[12];
            pEnfant.shadeByte = (byte) zData[13];
            pEnfant.zoomShort = 0;
            pEnfant.noteShort = 0;
            pEnfant.weightShort = pEnfant.extraShort;
            // Facings 7, 0 and 1 get dy <= 0 and facings 3 to 5 get dy >= 0; facings 0 to 3 get dx
            // >= 0 and facings 5 to 7 get dx <= 0.
            if ((pEnfant.shadeByte > 6 || pEnfant.shadeByte < 2) && pEnfant.dy > 0)
            {
                pEnfant.dy = (short) (pEnfant.dy * -1);
            }
            if (pEnfant.shadeByte > 2 && pEnfant.shadeByte < 6 && pEnfant.dy < 0)
            {
                pEnfant.dy = (short) (pEnfant.dy * -1);
            }
            if (pEnfant.shadeByte < 4 && pEnfant.dx < 0)
            {
                pEnfant.dx = (short) (pEnfant.dx * -1);
            }
            if (pEnfant.shadeByte > 4 && pEnfant.dx > 0)
            {
                pEnfant.dx = (short) (pEnfant.dx * -1);
            }
            pEnfant.state = 0;
            pEnfant.depth = 1;
        }
        else
        {
            attachChild(pOwner, pEnfant);
            pEnfant.dx = pOffsetX;
            pEnfant.dy = pOffsetY;
            pOwner.weightShort = (short) (pOwner.weightShort + 1);
            pEnfant.dropsOnDeath = false;
            pEnfant.releaseOffscreen = false;
            pEnfant.state = 100;
            pEnfant.weightShort = 1;
            pEnfant.extraShort = -1;
            pEnfant.health = 12;
            // Layer 5 above a boss on layer 4, otherwise layer 1.
            if (pOwner.depth == 4)
            {
                pEnfant.depth = 5;
            }
            else
            {
                pEnfant.depth = 1;
            }
            pEnfant.zoomShort = 1;
            pEnfant.noteShort = 16;
        }
        pEnfant.diesOnContact = false;
        pEnfant.points = 10;
        pEnfant.image = 61;
        pEnfant.frameY = 0;
        pEnfant.width = 10;
        pEnfant.height = 10;
        pEnfant.halfWidth = 9;
        pEnfant.halfHeight = 9;
        addToDepth(pEnfant);
    }

    /**
     * Standalone aiming turret of kind 30300 from a script row: health from column 5, fire
     * interval from column 10, worth 20 points.
     */
    public static final void spawnSkipper(short[] data)
    {
        Grid pCree = acquireProc(30300);
        pCree.debugValue = spawnStamp;
        pCree.points = 20;
        pCree.xPos = data[6];
        pCree.yPos = data[7];
        pCree.health = data[5];
        pCree.extraShort = data[10];
        pCree.weightShort = pCree.extraShort;
        pCree.image = 31;
        pCree.frameY = 0;
        pCree.width = 32;
        pCree.height = 32;
        pCree.halfWidth = (short) (pCree.width / 2);
        pCree.halfHeight = (short) (pCree.height / 2);
        pCree.hittable = true;
        pCree.releaseOffscreen = true;
        pCree.dropsOnDeath = false;
        pCree.depth = 1;
        addToDepth(pCree);
    }

    /**
     * Same as spawnSkipper but of kind 40300, with a 20x20 sprite from image 62.
     */
    public static final void spawnSleeper(short[] data)
    {
        Grid pCree = acquireProc(40300);
        pCree.debugValue = spawnStamp;
        pCree.points = 20;
        pCree.xPos = data[6];
        pCree.yPos = data[7];
        pCree.health = data[5];
        pCree.extraShort = data[10];
        pCree.weightShort = pCree.extraShort;
        pCree.image = 62;
        pCree.frameY = 0;
        pCree.width = 20;
        pCree.height = 20;
        pCree.halfWidth = (short) (pCree.width / 2);
        pCree.halfHeight = (short) (pCree.height / 2);
        pCree.hittable = true;
        pCree.releaseOffscreen = true;
        pCree.dropsOnDeath = false;
        pCree.depth = 1;
        addToDepth(pCree);
    }

    /**
     * Boss arc gun of kind 50300, attached at (xOffset, yOffset). It starts closed (extraShort -1)
     * and unhittable with 22 health and arc rate zoomShort 1 until the boss arms it, and it raises
     * the owner's live count.
     */
    public static final void spawnStriker(Grid pOwner, short xOffset, short yOffset)
    {
        Grid pCree = acquireProc(50300);
        attachChild(pOwner, pCree);
        pOwner.weightShort = (short) (pOwner.weightShort + 1);
        pCree.points = 20;
        pCree.image = 60;
        pCree.frameY = 0;
        pCree.width = 20;
        pCree.height = 20;
        pCree.halfWidth = (short) (pCree.width / 2);
        pCree.halfHeight = (short) (pCree.height / 2);
        pCree.hittable = false;
        pCree.releaseOffscreen = false;
        pCree.dropsOnDeath = false;
        pCree.weightShort = 0;
        pCree.dx = xOffset;
        pCree.dy = yOffset;
        pCree.zoomShort = 1;
        pCree.health = 22;
        pCree.noteShort = -1;
        pCree.extraShort = -1;
        pCree.state = 100;
        pCree.depth = 1;
        addToDepth(pCree);
    }

    /**
     * Turret of kind 10300 sitting on its owner's centre; raising the owner's weightShort keeps
     * the owner unhittable until this turret dies.
     */
    public static final Grid spawnCarrier(Grid pOwner)
    {
        Grid pCree = acquireProc(10300);
        attachChild(pOwner, pCree);
        pOwner.weightShort = (short) (pOwner.weightShort + 1);
        pCree.points = 10;
        pCree.xPos = pOwner.xPos;
        pCree.yPos = pOwner.yPos;
        pCree.dx = 0;
        pCree.dy = 0;
        pCree.weightShort = 0;
        pCree.image = 62;
        pCree.width = 20;
        pCree.height = 20;
        pCree.halfWidth = (short) (pCree.width / 2);
        pCree.halfHeight = (short) (pCree.height / 2);
        pCree.dropsOnDeath = false;
        pCree.hittable = true;
        pCree.releaseOffscreen = false;
        pCree.graceFrames = 10;
        pCree.depth = 1;
        addToDepth(pCree);
        return pCree;
    }

    /**
     * Impact effect, made the same way as spawnSpark.
     */
    public static final void spawnHit(int pX, int pY)
    {
        spawnSpark(pX, pY);
    }

    /**
     * Plays sound 3 and spawns a six-frame spark animation; when the animation pool is full, the
     * spark is skipped without an error.
     */
    public static final void spawnSpark(int pX, int pY)
    {
        playSound(3);
        spawnSprite(106, pX, pY, null, false);
    }

    /**
     * Shadow object in pool 8 and layer 7, placed at the owner's position plus the shadow offset.
     * Its owner field stays null, so the owner can free it through its shadow field.
     */
    public static final Grid spawnShadow(Grid pOwner, int pWidth, int pHeight, int pImage)
    {
        Grid pOmbre = acquireProc(8);
        pOmbre.depth = 7;
        pOmbre.frameX = 0;
        pOmbre.frameY = 0;
        pOmbre.width = (short) pWidth;
        pOmbre.height = (short) pHeight;
        pOmbre.xPos = (short) (pOwner.xPos + shadowOffsetX);
        pOmbre.yPos = (short) (pOwner.yPos + shadowOffsetY);
        pOmbre.image = (short) pImage;
        addToDepth(pOmbre);
        return pOmbre;
    }

    // Animated sprite; with an owner the coordinates are offsets from it.
    public static final void spawnSprite(int kind, int posX, int posY, Grid owner, boolean looping)
    {
        Grid pSprite = acquireProc(kind);
        if (pSprite == null)
        {
            return;
        }
        // Sparks use 6 frames from image 27; other kinds keep keyShort and image from the slot's
        // previous user.
        if (kind == 106)
        {
            pSprite.keyShort = 6;
            pSprite.image = 27;
        }
        pSprite.owner = owner;
        pSprite.looping = looping;
        if (owner != null)
        {
            pSprite.xOffsetShort = (short) posX;
            pSprite.yOffsetShort = (short) posY;
        }
        else
        {
            pSprite.xPos = (short) posX;
            pSprite.yPos = (short) posY;
        }
        pSprite.zoomShort = -1;
        pSprite.frameY = 0;
        // Frames lie side by side, so the frame width is the image width divided by the frame
        // count.
        pSprite.width = (short) (images[pSprite.image].getWidth() / pSprite.keyShort);
        pSprite.height = (short) images[pSprite.image].getHeight();
        pSprite.depth = 9;
        addToDepth(pSprite);
    }

    /**
     * Enemy projectile at (pX, pY); with vx and vy both 0 it aims at the player's current
     * position. The direction is scaled so its larger component becomes projectileSpeed +
     * levelIndex in 1/42-pixel units, rounded: aiming at (30, 40) on level 0 gives (74, 98), about
     * 1.8 and 2.3 pixels per frame. depthDir -2 marks a projectile that ignores the scroll.
     */
    public static final void spawnProjectile(int pX, int pY, int vx, int vy, int depthDir)
    {
        Grid pProjectile = acquireProc(4);
        if (pProjectile == null)
        {
            return;
        }
        pProjectile.xPos = (short) pX;
        pProjectile.yPos = (short) pY;
        pProjectile.zoomShort = (short) depthDir;
        if (vx == 0 && vy == 0)
        {
            pProjectile.fineDx = player.xPos - pProjectile.xPos;
            pProjectile.fineDy = player.yPos - pProjectile.yPos;
        }
        else
        {
            pProjectile.fineDx = vx;
            pProjectile.fineDy = vy;
        }
        int norm = Math.abs(pProjectile.fineDx);
        if (norm < Math.abs(pProjectile.fineDy))
        {
            norm = Math.abs(pProjectile.fineDy);
        }
        int halfNorm = norm / 2;
        if (norm > 0)
        {
            pProjectile.fineDx = (pProjectile.fineDx * (projectileSpeed + levelIndex) + halfNorm) / norm;
            pProjectile.fineDy = (pProjectile.fineDy * (projectileSpeed + levelIndex) + halfNorm) / norm;
            pProjectile.dx = (short) (pProjectile.fineDx / 42);
            pProjectile.dy = (short) (pProjectile.fineDy / 42);
            pProjectile.fineX = pProjectile.xPos * 42;
            pProjectile.fineY = pProjectile.yPos * 42;
            pProjectile.halfWidth = 2;
            pProjectile.halfHeight = 2;
        }
        pProjectile.image = 28;
        pProjectile.frameX = 0;
        pProjectile.frameY = 0;
        pProjectile.width = 6;
        pProjectile.height = 6;
        pProjectile.depth = 9;
        addToDepth(pProjectile);
    }

    /**
     * Wave spawner for a script row. It spawns on the next updateWaves pass, repeats row[3] times,
     * and stamps what it spawns with the row index plus one.
     */
    public static final void spawnWave(short[] row)
    {
        Grid pWave = acquireProc(7);
        pWave.scriptRow = row;
        pWave.zoomShort = 0;
        pWave.weightShort = row[3];
        pWave.debugValue = (short) ((scriptCursor + 1));
    }

    /**
     * Random drop after a kill. Each shortage (no spare lives, weapon level 0, no bombs) raises
     * the lowest possible roll by 40/3, and weapon level 0 also lowers the highest to 95. With
     * default thresholds, 70-74 gives a weapon pickup, 75-79 a life, 80-84 wingmen, 85-89 a bomb,
     * 90 and up a medal, and under 70 nothing; with no shortage, 31 of the 101 rolls 0..100 drop.
     * Pickups drift down at levelIndex / 3 + 1.
     */
    public static final void maybeDrop(int pX, int pY)
    {
        int weight = 0;
        int variance = 100;
        if (lives == 0)
        {
            weight++;
        }
        if (weaponLevel == 0)
        {
            weight++;
            variance -= 5;
        }
        if (bombs == 0)
        {
            weight++;
        }

        int roll = randomRange((weight * 40) / 3, variance);
        int pickupId = -1;
        if (roll >= dropThresholds[0])
        {
            if (roll >= dropThresholds[4])
            {
                pickupId = 501;
            }
            else if (roll >= dropThresholds[3])
            {
                pickupId = 201;
            }
            else if (roll >= dropThresholds[2])
            {
                pickupId = 301;
            }
            else if (roll >= dropThresholds[1])
            {
                pickupId = 101;
            }
            else
            {
                pickupId = 401;
            }
        }

        if (pickupId != -1)
        {
            spawnPickup(pickupId, pX, pY, (levelIndex / 3) + 1);
        }
    }

    /**
     * A pickup whose reward is already at its cap (weapon level 2, 4 lives, 4 bombs, wingmen
     * flying) becomes a medal (501). The position is clamped to 8..152 and moveValue is the
     * downward drift. Flash frames start at column (kind / 100 - 1) * 2: 0 for a life, up to 8 for
     * a medal.
     */
    public static final void spawnPickup(int pKind, int pX, int pY, int moveValue)
    {
        int pickupType = pKind;
        if (pickupType == 401 && weaponLevel == 2)
        {
            pickupType = 501;
        }
        if (pickupType == 101 && lives >= 4)
        {
            pickupType = 501;
        }
        if (pickupType == 201 && bombs >= 4)
        {
            pickupType = 501;
        }
        if (pickupType == 301 && wingmenFlying)
        {
            pickupType = 501;
        }

        Grid pPickup = acquireProc(pickupType);
        if (pX < 8)
        {
            pX = 8;
        }
        else if (pX > 152)
        {
            pX = 152;
        }
        if (pY < 8)
        {
            pY = 8;
        }
        else if (pY > 152)
        {
            pY = 152;
        }

        pPickup.xPos = (short) pX;
        pPickup.yPos = (short) pY;
        pPickup.image = 17;
        pPickup.frameY = 0;
        pPickup.width = 16;
        pPickup.height = 16;
        pPickup.halfWidth = 8;
        pPickup.halfHeight = 8;
        pPickup.weightShort = 0;
        pPickup.dy = (short) moveValue;
        pPickup.zoomShort = (short) ((pickupType / 100 - 1) * 2);
        pPickup.depth = 6;
        addToDepth(pPickup);
    }

    /**
     * Wingman that enters from one bottom corner and settles one plane width on the other side of
     * the player, 8 pixels below. Its shots drift sideways by noteShort, and its plane type
     * differs from the player's. weightShort 11 starts the two-axis settling in updateWingmen.
     */
    public static final void spawnWingman(boolean left)
    {
        Grid pWingman = acquireProc(2);
        pWingman.image = 6;
        pWingman.weightShort = 11;
        if (left == false)
        {
            pWingman.xPos = (short) (160 + player.width / 2);
            pWingman.yPos = (short) (160 + player.height / 2);
            pWingman.xOffsetShort = (short) -player.width;
            pWingman.noteShort = -1;
            pWingman.planeType = (byte) ((playerType + 1) % 3);
        }
        else
        {
            pWingman.xPos = -12;
            pWingman.yPos = (short) (160 + player.height / 2);
            pWingman.xOffsetShort = player.width;
            pWingman.noteShort = 1;
            pWingman.planeType = (byte) ((playerType + 2) % 3);
        }
        pWingman.state = 0;
        pWingman.yOffsetShort = 8;
        pWingman.width = player.width;
        pWingman.height = player.height;
        pWingman.frameY = (short) (pWingman.planeType * player.height);
        pWingman.releaseOffscreen = false;
        wingmenFlying = true;
        wingmanCount++;
        if (showShadows == true)
        {
            pWingman.shadow = spawnShadow(pWingman, 16, 16, 54);
        }
        else
        {
            pWingman.shadow = null;
        }
        pWingman.depth = 8;
        addToDepth(pWingman);
    }

    /**
     * Appends pMember to pOwner's children and makes pOwner its owner, which ties its release to
     * the owner and turns off its off-screen release; a child count beyond the array length sets
     * error state 3.
     */
    public static final void attachChild(Grid pOwner, Grid pMember)
    {
        if (pOwner.childCount > pOwner.childGrids.length)
        {
            gameState = 3;
            statusMessage = "Trop de member dans un " + pOwner.kind + " pour un " + pMember.kind;
        }
        pMember.releaseOffscreen = false;
        pMember.owner = pOwner;
        pOwner.childGrids[pOwner.childCount] = pMember;
        pOwner.childCount++;
    }

    /**
     * Repaints and waits for the paint; loadAllImages calls it to show progress.
     */
    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Loads every image once per run, skipping slots already filled and leaving failed ones null,
     * and repaints after each one so progress shows: i * 100 / 66, so image 33 reports 50%.
     */
    public static final void loadAllImages()
    {
        if (spritesLoaded == false)
        {
            for (int i = 0; i < images.length; ++i)
            {
                if (images[i] == null)
                {
                    try
                    {
                        images[i] = Image.createImage("/" + i + ".png");
                    }
                    catch (Exception ex)
                    {
                    }
                }
                loadProgress = (i * 100) / (images.length - 1);
                Sib.controller.refresh();
            }
            spritesLoaded = true;
        }
    }

    /**
     * Loads (pState 0) or drops (pState 1) one image slot; a load that throws sets error state 3
     * with the message and puts the index in debugText.
     */
    public static final void loadImage(int pIndex, int pState)
    {
        if (images == null)
        {
            images = new Image[67];
        }
        switch (pState)
        {
            case 1:
            {
                images[pIndex] = null;
                break;
            }
            case 0:
            {
                if (images[pIndex] == null)
                {
                    try
                    {
                        images[pIndex] = Image.createImage("/" + pIndex + ".png");
                    }
                    catch (Exception e)
                    {
                        gameState = 3;
                        statusMessage = "lim: " + e.getMessage();
                        debugText = String.valueOf(pIndex);
                    }
                }
                break;
            }
        }
    }

    /**
     * On hide: pause the run loop and open the in-game menu state when gameState is 1. It also
     * clears all key state, so no key stays held across the gap, and stops sounds in state 0.
     */
    protected final void hideNotify()
    {
        paused = true;
        if (gameState == 1)
        {
            redrawNeeded = true;
            menuCursor = 0;
            hideTransition = 5;
        }
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysNow = 0L;
        keyBits = 0;
        for (int i = 0; i < sounds.length; i++)
        {
            if (sounds[i].getState() == 0)
            {
                sounds[i].stop();
            }
        }
    }

    /**
     * On show: resume with an empty key set.
     */
    protected final void showNotify()
    {
        paused = false;
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysNow = 0L;
        keyBits = 0;
    }
}
