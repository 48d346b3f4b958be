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

class GameCanvas extends FullCanvas implements Runnable
{
    long versionStamp = 62558113L;
    static boolean absFlag = false;
    static boolean showDebug = false;
    static boolean altMode = false;
    static boolean inputEnabled = false;
    static boolean fireHeld = false;
    static boolean actionPending = false;
    static String statusMessage = "";
    static String debugText = "";
    static int screenShiftY = 0;
    static int startOffsetX = 0;
    static int startOffsetY = 0;
    static final int[] upMasks = { 1, 513, 513 };
    static final int[] downMasks = { 2, 32770, 32770 };
    static final int[] leftMasks = { 4, 2052, 2052 };
    static final int[] rightMasks = { 8, 8200, 8200 };
    static final int[] bombMasks = { 786432, 131088, 16400 };
    static final int[] chargeMasks = { 261888, 1052672, 1052672 };
    static final int[] menuMasks = { 48, 32, 32 };
    static Image[] images = new Image[67];
    private static Command exitCommand = new Command("Exit", 7, 20);
    static boolean vibrationOn = false;
    static long keysNow = 0L;
    static long keysPressed = 0L;
    static long keysPrev = 0L;
    static long lastKeys = 0L;
    static long keysReleased = 0L;
    private static int keyBits = 0;
    static int gameState = 0;
    static boolean flagDisplay = false;
    static boolean soundDisabled = false;
    static final short[] soundOffsets = { 0, 25, 109, 156, 184, 219, 274, 336, 360, 407, 486 };
    static Sound[] sounds = null;
    static boolean[] soundLoaded = null;
    static byte[][] soundData = null;
    static int frameRate = 20;
    static final int[] distanceTable = { 4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000 };
    static final int[] depthTable = { 3, 3, 3, 2, 2, 1, 1, 0 };
    static final int[] ringTable = { 0, 2, 1, 2, 2, 0, 1, 0 };
    static final String[] codeTable = { "UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA" };
    static final int[] slotStates = new int[8];
    static final int[] slotValues = new int[8];
    static final int[] slotCounters = new int[8];
    static final String[] slotNames = new String[8];
    static boolean redrawNeeded = true;
    static boolean showSprites = false;
    static int childOffsetX = 20;
    static int childOffsetY = 20;
    static int scrollPos = 0;
    static int scrollDelta = 0;
    static int prevScrollTile = 0;
    static short spriteCursor = 0;
    static short spawnStamp = 0;
    static short playIndex = 0;
    static short wrapCount = 0;
    static short lastWrap = 0;
    static short levelIndex = 0;
    static short pendingLevel = -1;
    static short scrollSpeed = 0;
    static Image mapBuffer = Image.createImage(160, 160);
    static boolean mapCached = false;
    static final byte[][] dirFrames = { { 3, 4, 5 }, { 2, 4, 6 }, { 1, 0, 7 } };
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
    static final int[] sinTable = {
        20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14,
        -16, -17, -19, -19, -19, -19, -19, -17, -16, -14, -11, -9, -6, -3,
        0, 3, 6, 9, 11, 14, 16, 17, 19, 19
    };
    static final int[][] gridOffsets = {
        { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 },
        { 3, 0 }, { 4, 1 }, { 4, 2 }, { 5, 1 }, { 5, 2 }, { 6, 1 }, { 6, 2 }
    };
    static final int[] levelImageIds = { 55, 57, 56, 58, 58, 1 };
    static final int[] levelIndexByTile = {
        0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, -1, -1, 5, 5
    };
    static final int[] mapIndexByLevel = { 0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4 };
    static final int[] levelFirstRows = { 0, 1, 4, 11, 19 };
    static final short[] mapSkipBytes = { 0, 267, 1046, 1046 };
    static final boolean[] levelFlags = new boolean[5];
    static int currentTileSet = 0;
    static int[] mapTileCounts = new int[5];
    static short[][][] mapTiles = new short[5][][];
    static int[] mapWidths = new int[5];
    static int[] mapHeights = new int[5];
    static int mapCols = 0;
    static int mapRows = 0;
    static short[][] currentMap;
    static int tileWidth = 0;
    static int tileHeight = 0;
    static int tilesPerRow = 0;
    static byte[] partImageIds = { 24, 21 };
    static byte[] partWidths = { 32, 32 };
    static byte[] partHeights = { 32, 32 };
    static String levelResourcePath = "/level_editor.dat";
    static short levelVersion = 0;
    static short maxRowSprites = 50;
    static short rowSpriteCount = 0;
    static short[] rowSprites = new short[maxRowSprites];
    static short rowCount = 0;
    static short[][] spriteData = new short[200][16];
    static final byte[] poolSizes = { 50, 30, 2, 1, 50, 70, 20, 30, 20 };
    static Grid[][] pools = null;
    static short[] activeCounts = null;
    static byte[] depthCounts = null;
    static Grid[][] depthSlots = null;
    static int nextProcId = 0;
    static Grid player = null;
    static short lastVelX = 0;
    static short sameDirFrames = 0;
    static long frameDelta = 0L;
    static final byte[][][][] hitPoints = {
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
    static byte projectileSpeed = 98;
    static final byte[][] playerBounds = {
        { -25, 25, -13, 20 }, { -18, 18, -16, 20 }, { -12, 12, -12, 18 }
    };
    static boolean firing = false;
    static boolean autoFireOption = false;
    static boolean autoFire = false;
    static int fireCooldown = 0;
    static int chargeTime = 0;
    static int holdFrames = 0;
    static int shieldTime = 0;
    static int shieldPower = 0;
    static Random random = new Random(System.currentTimeMillis());
    static byte[] dropThresholds = { 70, 75, 80, 85, 90 };
    static byte playerType = 0;
    static byte weaponLevel = 0;
    static int score = 0;
    static int spawnCount = 0;
    static int bombs = 0;
    static int attackCooldown = 0;
    static int lives = 0;
    static int bonusCount = 0;
    static int bulletCount = 0;
    static int killCount = 0;
    static short prevX = 0;
    static short stuckFrames = 0;
    static short tickA = 0;
    static short tickB = 0;
    static short runCounter = 0;
    static short blinkTimer = 0;
    static short[] weaponLimits = new short[3];
    static short recoilX = 0;
    static short invulnTimer = 0;
    static int activeShots = 0;
    static boolean spawnBlocked = false;
    static final int[] fontIndexes = { 65, 12 };
    static int nextState = 0;
    static int lastJumpHeight = 0;
    static int tickCounter = 0;
    static int exitTimer = 0;
    static final int[] dirOrder = { 1, 2, 11, 10, 4, 3, -1 };
    static final int dirCount = dirOrder.length;
    static int redrawCounter = 0;
    static int deviceType = 3;
    static boolean skipIntro = false;
    static int inputProfile = 1;
    static int lastState = 0;
    static boolean needsReload = true;
    static boolean levelRequested = false;
    static boolean loadPending = false;
    static int loadProgress = 0;
    static boolean mirrorX = false;
    static boolean levelReady = false;
    static boolean mirrorY = false;
    static int levelTimerA = 0;
    static int levelLength = 0;
    static int levelTimerB = 0;
    static Image hudImage = Image.createImage(160, 24);
    static int transitionState = 0;
    static int hideTransition = 0;
    static boolean started = false;
    static boolean paused = false;
    static boolean spritesLoaded = false;
    static int arrowAnim = 0;
    static int menuSlideTimer = 0;
    static int rankPoints = 0;
    static int gameCounter = 0;
    static boolean debugMode = false;

    GameCanvas()
    {
        Display.getDisplay(Sib.instance).setCurrent(this);
        Sib.controller = this;
        new Thread(this).start();
    }

    public static final int initGame()
    {
        loadProgress = 0;
        loadAllImages();
        loadProgress = 0;
        for (int i = 0; i < 5; i++)
        {
            levelFlags[i] = false;
        }
        needsReload = true;
        startOffsetX = 24;
        startOffsetY = 8;
        screenShiftY = 0;
        if (!MenuRenderer.toggleFlag)
        {
            MenuRenderer.loadHighScores();
        }
        MenuRenderer.toggleFlag = true;
        pendingLevel = -1;
        loadProgress = 0;
        if (gameState != 9)
        {
            loadProgress = 0;
            MenuRenderer.nextScreen = 1;
            if (skipIntro == true)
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

    private final short readShort(InputStream in) throws IOException
    {
        byte[] data = new byte[2];
        in.read(data);
        return (short) ((short) (data[0] & 0xFF) | (short) (data[1] << 8));
    }

    private final short readByte(InputStream in) throws IOException
    {
        byte[] data = new byte[1];
        in.read(data);
        return (short) data[0];
    }

    private final void loadLevel()
    {
        try
        {
            InputStream mapStream;
            int mapKey;
            int mapSize;
            int spawnStart;
            int spawnEnd;
            int tileIndex;

            needsReload = true;
            loadProgress = 0;
            repaint();
            serviceRepaints();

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
                for (int depth = 0; depth < 10; depth++)
                {
                    depthSlots[depth] = new Grid[80];
                }
                depthCounts = new byte[10];
                player = pools[3][0];
                spawnPlayer(3);
            }
            else
            {
                for (int poolIndex = 0; poolIndex < poolSizes.length; poolIndex++)
                {
                    if (poolIndex != 3)
                    {
                        activeCounts[poolIndex] = 0;
                        for (int slot = 0; slot < poolSizes[poolIndex]; slot++)
                        {
                            pools[poolIndex][slot].visibleFlag = true;
                        }
                    }
                }
                for (int depth = 0; depth < 10; depth++)
                {
                    depthCounts[depth] = 0;
                    for (int slot = 0; slot < depthSlots[depth].length; slot++)
                    {
                        depthSlots[depth][slot] = null;
                    }
                }
                addToDepth(player);
                player.parentGrid = spawnShadow(player, 16, 16, 54);
            }

            InputStream levelStream = getClass().getResourceAsStream(levelResourcePath);
            levelVersion = readShort(levelStream);

            for (int entry = 0; entry <= levelIndex; entry++)
            {
                rowSpriteCount = readShort(levelStream);
                for (int slot = 0; slot < rowSpriteCount; slot++)
                {
                    rowSprites[slot] = readShort(levelStream);
                }
                rowCount = readShort(levelStream);
                int idx = 0;
                if (entry == levelIndex)
                {
                    byte[] rowData = new byte[rowCount * 17 * 2];
                    for (int ri = 0; ri < rowCount * 17 * 2; ri++)
                    {
                        rowData[ri] = (byte) readByte(levelStream);
                    }
                    for (int ri = 0; ri < rowCount; ri++)
                    {
                        idx += 2;
                        for (int ci = 0; ci < 16; ci++)
                        {
                            spriteData[ri][ci] = (short) ((rowData[idx] & 0xFF) | (rowData[idx + 1] << 8));
                            idx += 2;
                        }
                    }
                }
                else
                {
                    levelStream.skip(rowCount * 17 * 2);
                }
            }

            levelStream.close();
            loadProgress = 100;
            repaint();
            serviceRepaints();

            if (levelIndex > 8)
            {
                mapCached = false;
            }
            else
            {
                mapCached = true;
            }

            mapKey = mapIndexByLevel[levelIndex];

            if (mapCached && mapTiles[mapKey] == null)
            {
                mapStream = getClass().getResourceAsStream("/grid_epA.dat");
                if (mapSkipBytes[mapKey] > 0)
                {
                    mapStream.skip(mapSkipBytes[mapKey]);
                }
                mapStream.skip(1L);
                tileWidth = readByte(mapStream);
                tileHeight = readByte(mapStream);
                mapTileCounts[mapKey] = readByte(mapStream) & 0xFF;
                mapTileCounts[mapKey] |= (int) ((readByte(mapStream) & 0xFF) << 8);
                mapStream.skip(1L);
                mapWidths[mapKey] = readByte(mapStream) & 0xFF;
                mapWidths[mapKey] |= (int) ((readByte(mapStream) & 0xFF) << 8);
                mapHeights[mapKey] = readByte(mapStream) & 0xFF;
                mapHeights[mapKey] |= (int) ((readByte(mapStream) & 0xFF) << 8);
                tilesPerRow = 32;
                mapTiles[mapKey] = new short[mapHeights[mapKey]][mapWidths[mapKey]];
                int tileDataPos = 0;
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

            if (mapCached)
            {
                tileIndex = levelIndexByTile[rowSprites[0]];
                currentTileSet = levelImageIds[tileIndex];
                debugText = "".concat(String.valueOf(String.valueOf(currentTileSet)));
                mapCols = mapWidths[tileIndex];
                mapRows = mapHeights[tileIndex];
                currentMap = mapTiles[tileIndex];

                Graphics mapGfx = mapBuffer.getGraphics();
                Image tileSet = images[currentTileSet];
                if (tileSet == null)
                {
                    debugText = String.valueOf(String.valueOf(debugText)).concat(" is null");
                }

                int visibleRows = 160 / tileHeight;
                for (int row = 0; row < visibleRows; row++)
                {
                    int mapRow = row + mapRows - (((int) rowSprites[0]) - levelFirstRows[tileIndex] + 1) * visibleRows;
                    for (int col = 0; col < mapCols; col++)
                    {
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
                        int srcX = (tile % tilesPerRow) * tileWidth;
                        int srcY = (tile / tilesPerRow) * tileHeight;
                        mapGfx.drawImage(tileSet, col * tileWidth - srcX, row * tileHeight - srcY, 0);
                    }
                }
            }
            else
            {
                Graphics mapGfx = mapBuffer.getGraphics();
                DirectGraphics dg = DirectUtils.getDirectGraphics(mapGfx);
                mapGfx.setClip(0, 0, 176, 208);
                mapGfx.clipRect(0, 0, 80, 160);
                dg.drawImage(images[1], -80, 0, 0, 8192);
                mapGfx.setClip(0, 0, 176, 208);
                mapGfx.clipRect(80, 0, 80, 160);
                dg.drawImage(images[1], 80, 0, 0, 0);
            }

            levelLength = 0;
            spawnStart = -1;
            spawnEnd = -1;
            for (int tileIdx = 0; tileIdx < rowCount; tileIdx++)
            {
                if (spriteData[tileIdx][2] == 200)
                {
                    if (spawnStart == -1)
                    {
                        spawnStart = tileIdx;
                    }
                    spawnEnd = tileIdx;
                }
            }
            if (spawnStart != -1 && spawnEnd != -1)
            {
                levelLength = (spriteData[spawnEnd][0] - spriteData[spawnStart][0]) * 160 + spriteData[spawnEnd][1] - spriteData[spawnStart][1];
            }

            MenuRenderer.scrollOffset = 0;
            spriteCursor = 0;
            wrapCount = 0;
            lastWrap = 0;
            playIndex = rowSprites[0];
            scrollPos = 0;
            prevScrollTile = 0;
            scrollDelta = 0;
            activeShots = 0;
            levelTimerA = 0;
            levelTimerB = 0;
            spawnBlocked = false;
            transitionState = 0;
            showSprites = true;
            needsReload = false;
            attackCooldown = 0;
            player.unitByte = 0;
            mirrorX = false;
            mirrorY = false;
            levelReady = true;
            bulletCount = 0;
            killCount = 0;
            bonusCount = 0;
            if (levelIndex == 4)
            {
                autoFire = false;
            }
            else
            {
                autoFire = autoFireOption;
            }
            MenuRenderer.spriteRow = (playerType + randomRange(1, 2)) % 3;
            pendingLevel = levelIndex;
        }
        catch (Throwable __cause__)
        {
            throw rethrowUnchecked(__cause__);
        }
    }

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

    protected final void keyReleased(int keyCode)
    {
        keyBits &= (int) (keyMask(keyCode) ^ -1L);
    }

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

    public static final void updateKeys()
    {
        keysPrev = keysNow;
        keysPressed = (long) (((long) (keysNow ^ -1L)) & ((long) keyBits));
        keysReleased = (long) (((long) keysNow) & ((long) (~keyBits)));
        keysNow = (long) keyBits;
    }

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

    public static final void drawSprite(Graphics g, int imageIndex, int destX, int destY, int srcX, int srcY, int width, int height)
    {
        Image img = images[imageIndex];
        drawImageAt(g, img, destX, destY, srcX, srcY, width, height);
    }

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
            for (int i = 0; i < 10; i++)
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

        if (!skipIntro)
        {
            playSound(9);
        }

        while (gameState != 2)
        {
            Thread.yield();

            if (paused == true)
            {
                continue;
            }

            repaint();
            serviceRepaints();

            try
            {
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

            frameDelta = System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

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
                    statusMessage = "ld: ".concat(String.valueOf(String.valueOf(e.getMessage())));
                }
            }
        }

        Sib.instance.destroyApp(true);
    }

    public final void onHide()
    {
    }

    public static final int randomRange(int min, int max)
    {
        int r = random.nextInt();
        if (r < 0)
        {
            r = -r;
        }
        return r % (max - min + 1) + min;
    }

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

    public static final byte directionIndex(int dx, int dy)
    {
        byte dir;
        if (dx == 0)
        {
            dir = 0;
        }
        else
        {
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

        int xSign = 1 - signOf(dx);
        int ySign = 1 - signOf(dy);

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
            dir = (byte) (4 - dir);
        }

        return dir;
    }

    public static final void playSound(int soundId)
    {
        if (soundDisabled == true)
        {
            return;
        }
        for (int i = 0; i < 10; i++)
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

    public static final boolean overlaps(Grid a, Grid b)
    {
        return a.yPos + a.speedShort >= b.yPos - b.speedShort && b.yPos + b.speedShort >= a.yPos - a.speedShort && a.xPos + a.jumpShort >= b.xPos - b.jumpShort && b.xPos + b.jumpShort >= a.xPos - a.jumpShort;
    }

    public static final void updateFrame()
    {
        if (fireHeld == true && (keysNow & 262144) != 0)
        {
            player.unitByte = 2;
        }

        if (inputEnabled == true)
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
                    altMode = !altMode;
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
                    player.unitByte = 2;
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
                    actionPending = true;
                }
                return;
            }
            if ((keysNow & 262144) != 0)
            {
                actionPending = true;
            }
        }

        prevScrollTile = scrollPos >> 3;
        scrollPos += scrollSpeed;
        scrollDelta = (scrollPos >> 3) - prevScrollTile;
        if ((scrollPos >> 3) > 160)
        {
            scrollPos -= 1280;
            lastWrap = wrapCount;
            wrapCount = (short) (wrapCount + 1);
        }

        if (spriteCursor < rowCount && ((wrapCount == spriteData[spriteCursor][0] && (scrollPos >> 3) >= spriteData[spriteCursor][1]) || wrapCount > spriteData[spriteCursor][0]))
        {
            if (spriteData[spriteCursor][2] < 100)
            {
                spawnSpecial(spriteData[spriteCursor]);
            }
            else
            {
                switch (spriteData[spriteCursor][2])
                {
                    case 200:
                    {
                        mirrorX = !mirrorX;
                        break;
                    }
                    case 201:
                    {
                        mirrorY = !mirrorY;
                        break;
                    }
                    case 100:
                    {
                        scrollSpeed = spriteData[spriteCursor][9];
                        break;
                    }
                    case 101:
                    {
                        scrollSpeed = (short) (scrollSpeed + spriteData[spriteCursor][9]);
                        break;
                    }
                    case 110:
                    {
                        weaponLimits[0] = spriteData[spriteCursor][10];
                        weaponLimits[1] = spriteData[spriteCursor][11];
                        weaponLimits[2] = spriteData[spriteCursor][12];
                        break;
                    }
                    case 120:
                    {
                        dropThresholds[0] = (byte) spriteData[spriteCursor][10];
                        dropThresholds[1] = (byte) spriteData[spriteCursor][11];
                        dropThresholds[2] = (byte) spriteData[spriteCursor][12];
                        dropThresholds[3] = (byte) spriteData[spriteCursor][13];
                        dropThresholds[4] = (byte) spriteData[spriteCursor][14];
                        break;
                    }
                    case 104:
                    {
                        if (spriteData[spriteCursor][10] == 0)
                        {
                            showSprites = false;
                        }
                        else if (spriteData[spriteCursor][10] == 1)
                        {
                            showSprites = true;
                            childOffsetX = spriteData[spriteCursor][8];
                            childOffsetY = spriteData[spriteCursor][9];
                        }
                        else if (spriteData[spriteCursor][10] == 2)
                        {
                            showSprites = true;
                            childOffsetX = 20;
                            childOffsetY = 20;
                        }
                        break;
                    }
                    case 999:
                    {
                        if (player.unitByte == 1)
                        {
                            player.unitByte = 2;
                        }
                        else
                        {
                            spriteCursor = (short) (spriteCursor - 1);
                        }
                        break;
                    }
                }
            }
            spriteCursor = (short) (spriteCursor + 1);
        }

        updatePlayer();
        updateEnemies();
        updateShots();
        updateEffects();
        updateSprites();
        updateTimers();
        updateBullets();
        updatePickups();
    }

    public static final void updatePlayer()
    {
        if ((keysPressed & menuMasks[inputProfile]) != 0)
        {
            redrawNeeded = true;
            redrawCounter = 0;
            transitionState = 2;
        }

        switch (player.unitByte)
        {
            case 0:
            {
                player.widthShort = 3;
                prevX = 0;
                blinkTimer = 0;
                sameDirFrames = 0;
                recoilX = 0;
                player.zoomShort = 0;
                firing = false;
                fireCooldown = 0;
                chargeTime = 0;
                holdFrames = 0;
                shieldTime = 0;
                // falls through
            }
            case 6:
            {
                tickA = 0;
                tickB = 0;
                bonusCount = 0;
                spawnBlocked = false;
                // falls through
            }
            case 7:
            {
                player.yPos = 142;
                player.xPos = 80;
                player.zoomShort = 0;
                player.levelShort = 0;
                player.musicShort = 0;
                invulnTimer = 63;
                player.weightShort = 0;
                runCounter = 0;
                player.unitByte = 1;
                break;
            }
            case 3:
            {
                player.offsetShort = 6;
                blinkTimer = 0;
                runCounter = 0;
                shieldTime = 0;
                chargeTime = 0;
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
                    player.levelShort = 0;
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
                    player.levelShort = 0;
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
                    player.musicShort = 0;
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
                    player.musicShort = 0;
                }
                break;
            }
            case 1:
            {
                if (invulnTimer > 0)
                {
                    invulnTimer = (short) (invulnTimer - 1);
                    player.weightShort = 0;
                    if (player.offsetShort != -1 && invulnTimer != 0)
                    {
                        player.offsetShort = -1;
                    }
                    else
                    {
                        player.offsetShort = 6;
                    }
                }
                else
                {
                    player.offsetShort = 6;
                    if (player.weightShort > weaponLimits[playerType])
                    {
                        spawnSpark(player.xPos, player.yPos);
                        invulnTimer = 26;
                        player.offsetShort = -1;
                        player.unitByte = 4;
                        playSound(7);
                        break;
                    }
                }

                if (attackCooldown == 0 && (keysPressed & bombMasks[inputProfile]) != 0 && (inputEnabled == false || (keysPressed & 262144) == 0) && bombs != 0)
                {
                    short projectileCount = activeCounts[4];
                    int released = 0;
                    for (int i = 0; i < pools[4].length && released < projectileCount; i++)
                    {
                        if (pools[4][i].visibleFlag == false)
                        {
                            releaseProc(pools[4][i]);
                            released++;
                        }
                    }
                    projectileCount = activeCounts[5];
                    released = 0;
                    for (int i = 0; i < pools[5].length && released < projectileCount; i++)
                    {
                        if (pools[5][i].visibleFlag == false)
                        {
                            releaseProc(pools[5][i]);
                            released++;
                        }
                    }
                    attackCooldown = 15;
                    bombs--;
                    redrawNeeded = true;
                }

                if (attackCooldown > 0)
                {
                    int visited = 0;
                    for (int i = 0; i < pools[0].length && visited < activeCounts[0]; i++)
                    {
                        if (pools[0][i].visibleFlag == false)
                        {
                            Grid sprite = pools[0][i];
                            if (sprite.xPos <= 160 + sprite.boxWidth && sprite.yPos <= 160 + sprite.timerShort && sprite.xPos >= -sprite.boxWidth && sprite.yPos >= -sprite.timerShort && sprite.hitFlag == true)
                            {
                                sprite.widthShort -= 3;
                            }
                            visited++;
                        }
                    }
                    spawnHit(randomRange(0, 160), randomRange(0, 160));
                }

                if (recoilX != 0)
                {
                    player.levelShort = recoilX;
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
                    if ((keysNow & leftMasks[inputProfile]) != 0)
                    {
                        if (player.levelShort < 0)
                        {
                            player.levelShort -= 5;
                        }
                        else
                        {
                            player.levelShort = -5;
                        }
                    }
                    else if ((keysNow & rightMasks[inputProfile]) != 0)
                    {
                        if (player.levelShort > 0)
                        {
                            player.levelShort += 5;
                        }
                        else
                        {
                            player.levelShort = 5;
                        }
                    }
                    else
                    {
                        player.levelShort = (short) ((player.levelShort * 4) / 10);
                    }
                    if ((keysNow & upMasks[inputProfile]) != 0)
                    {
                        if (player.musicShort < 0)
                        {
                            player.musicShort -= 5;
                        }
                        else
                        {
                            player.musicShort = -5;
                        }
                    }
                    else if ((keysNow & downMasks[inputProfile]) != 0)
                    {
                        if (player.musicShort > 0)
                        {
                            player.musicShort += 5;
                        }
                        else
                        {
                            player.musicShort = 5;
                        }
                    }
                    else
                    {
                        player.musicShort = (short) ((player.musicShort * 4) / 10);
                    }
                }

                player.levelShort = (short) clamp(player.levelShort, playerBounds[playerType][0], playerBounds[playerType][1]);
                player.musicShort = (short) clamp(player.musicShort, playerBounds[playerType][2], playerBounds[playerType][3]);
                firing = false;

                if (shieldTime == 0)
                {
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
                            chargeTime = 6;
                        }
                        if (holdFrames == 12)
                        {
                            playSound(6);
                        }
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
                        chargeTime++;
                    }
                    else
                    {
                        if (chargeTime > 19)
                        {
                            chargeTime = 19;
                        }
                        shieldTime = chargeTime;
                        shieldPower = chargeTime;
                        chargeTime = 0;
                        holdFrames = 0;
                        playSound(5);
                    }
                }

                lastKeys = keysPrev;
                if (blinkTimer < 0)
                {
                    if (firing == true)
                    {
                        for (int b = 0; b < hitPoints[playerType][weaponLevel].length; b++)
                        {
                            spawnEffect(player, hitPoints[playerType][weaponLevel][b][0], hitPoints[playerType][weaponLevel][b][1], 0, 0);
                        }
                        blinkTimer = 1;
                    }
                }
                else
                {
                    blinkTimer--;
                }

                player.xPos = (short) ((player.xPos * 3 + player.levelShort + 1) / 3);
                player.yPos = (short) ((player.yPos * 3 + player.musicShort + 1) / 3);
                player.xPos = (short) clamp(player.xPos, 12, 148);
                player.yPos = (short) clamp(player.yPos, 12, 160 - player.boxWidth / 2);
                break;
            }
            case 4:
            {
                chargeTime = 0;
                holdFrames = 0;
                shieldTime = 0;
                if (invulnTimer > 0)
                {
                    invulnTimer = (short) (invulnTimer - 1);
                    player.offsetShort = -1;
                }
                else
                {
                    if (altMode == false)
                    {
                        lives--;
                    }
                    if (lives < 0)
                    {
                        gameState = 7;
                        exitTimer = 0;
                        playSound(4);
                    }
                    else
                    {
                        player.xPos = 80;
                        player.musicShort = 24;
                        player.yPos = 172;
                        player.unitByte = 5;
                    }
                }
                break;
            }
            case 5:
            {
                chargeTime = 0;
                holdFrames = 0;
                shieldTime = 0;
                if (player.yPos >= 142)
                {
                    player.yPos -= 6;
                    if (player.offsetShort == -1)
                    {
                        player.offsetShort = 6;
                    }
                    else
                    {
                        player.offsetShort = -1;
                    }
                }
                else
                {
                    player.yPos = 142;
                    bombs = 1;
                    redrawNeeded = true;
                    player.offsetShort = 6;
                    if (weaponLevel > 0)
                    {
                        weaponLevel--;
                    }
                    player.unitByte = 7;
                    return;
                }
                break;
            }
            case 2:
            {
                shieldTime = 0;
                chargeTime = 0;
                holdFrames = 0;
                player.offsetShort = 6;
                if (player.yPos < -20)
                {
                    levelIndex = (short) (levelIndex + 1);
                    nextState = 6;
                    MenuRenderer.loadCount = 0;
                    gameState = 5;
                    stuckFrames = (short) (stuckFrames + bonusCount);
                }
                else
                {
                    if (player.xPos < 80)
                    {
                        player.levelShort = (short) (player.levelShort + 2);
                    }
                    else if (player.xPos > 80)
                    {
                        player.levelShort = (short) (player.levelShort - 2);
                    }
                    else
                    {
                        player.levelShort = 0;
                    }
                    player.levelShort = (short) clamp(player.levelShort, playerBounds[0][0], playerBounds[0][1]);
                    player.xPos = (short) ((player.xPos * 3 + player.levelShort + 1) / 3);
                    if (player.musicShort > 0)
                    {
                        player.musicShort = -1;
                    }
                    player.musicShort = (short) (player.musicShort - 1);
                    player.yPos += player.musicShort;
                }
                break;
            }
        }

        if (player.unitByte != 2)
        {
            if (((int) player.levelShort * lastVelX) > 0)
            {
                sameDirFrames = (short) (sameDirFrames + 1);
            }
            else
            {
                sameDirFrames = 0;
            }
            lastVelX = player.levelShort;

            if (player.levelShort == 0)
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
            else if (player.levelShort < 0)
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

        player.phaseShort = (short) ((player.zoomShort / 2 + 3) * player.boxWidth);
        player.quotaShort = (short) (playerType * player.timerShort);
        if (attackCooldown > 0)
        {
            attackCooldown--;
        }
        if (player.offsetShort != -1 && showSprites == true)
        {
            player.parentGrid.offsetShort = 54;
            player.parentGrid.xPos = (short) (player.xPos + childOffsetX);
            player.parentGrid.yPos = (short) (player.yPos + childOffsetY);
            player.parentGrid.phaseShort = (short) (8 * playerType * 16 + (7 - (player.zoomShort / 2 + 3)) * player.parentGrid.boxWidth);
        }
        else
        {
            player.parentGrid.offsetShort = -1;
        }
    }

    public static final void updateEnemies()
    {
        short enemyCount = activeCounts[2];
        int processed = 0;
        for (int i = 0; i < pools[2].length && processed < enemyCount; i++)
        {
            Grid enemy = pools[2][i];
            if (enemy.visibleFlag == false)
            {
                processed++;
                switch (enemy.unitByte)
                {
                    case 0:
                    {
                        if (player.unitByte != 1)
                        {
                            enemy.unitByte = 2;
                        }
                        else
                        {
                            if (enemy.weightShort != 0)
                            {
                                if (enemy.xPos < player.xPos + enemy.xOffsetShort + playerBounds[player.indexByte][0])
                                {
                                    enemy.levelShort = (short) (enemy.levelShort + 1);
                                }
                                else if (enemy.xPos > player.xPos + enemy.xOffsetShort + playerBounds[player.indexByte][1])
                                {
                                    enemy.levelShort = (short) (enemy.levelShort - 1);
                                }
                                else
                                {
                                    enemy.levelShort = (short) (enemy.levelShort * 4);
                                    enemy.levelShort = (short) (enemy.levelShort / 5);

                                    if (enemy.weightShort == 10 || enemy.weightShort == 11)
                                    {
                                        enemy.weightShort = (short) (enemy.weightShort - 10);
                                    }
                                }

                                if (enemy.levelShort > 0)
                                {
                                    enemy.zoomShort = 4;
                                }
                                else
                                {
                                    enemy.zoomShort = 2;
                                }

                                if (enemy.yPos < player.yPos + enemy.yOffsetShort + playerBounds[player.indexByte][2])
                                {
                                    enemy.musicShort = (short) (enemy.musicShort + 1);
                                }
                                else if (enemy.yPos > player.yPos + enemy.yOffsetShort + playerBounds[player.indexByte][3])
                                {
                                    enemy.musicShort = (short) (enemy.musicShort - 1);
                                }
                                else
                                {
                                    enemy.musicShort = (short) (enemy.musicShort * 4);
                                    enemy.musicShort = (short) (enemy.musicShort / 5);

                                    if (enemy.weightShort == 11)
                                    {
                                        enemy.weightShort = 10;
                                    }
                                    else if (enemy.weightShort == 1)
                                    {
                                        enemy.weightShort = 0;
                                    }
                                }

                                enemy.levelShort = (short) clamp(enemy.levelShort, playerBounds[player.indexByte][0], playerBounds[player.indexByte][1]);
                                enemy.musicShort = (short) clamp(enemy.musicShort, playerBounds[player.indexByte][2], playerBounds[player.indexByte][3]);
                                enemy.xPos = (short) ((enemy.xPos * 3 + enemy.levelShort + 1) / 3);
                                enemy.yPos = (short) ((enemy.yPos * 3 + enemy.musicShort + 1) / 3);
                            }
                            else
                            {
                                enemy.weightShort = 80;
                                enemy.unitByte = (byte) (enemy.unitByte + 1);
                            }
                        }
                        break;
                    }
                    case 1:
                    {
                        if (enemy.weightShort > 0 && player.unitByte == 1)
                        {
                            enemy.levelShort = (short) (enemy.levelShort * 3);
                            enemy.levelShort = (short) (enemy.levelShort + player.xPos + enemy.xOffsetShort - enemy.xPos);
                            enemy.levelShort = (short) (enemy.levelShort / 4);
                            enemy.musicShort = (short) (enemy.musicShort * 3);
                            enemy.musicShort = (short) (enemy.musicShort + player.yPos + enemy.yOffsetShort - enemy.yPos);
                            enemy.musicShort = (short) (enemy.musicShort / 4);
                            enemy.xPos += enemy.levelShort;
                            enemy.yPos += enemy.musicShort;
                            enemy.zoomShort = player.zoomShort;

                            if (firing == true && blinkTimer < 0)
                            {
                                spawnEffect(enemy, -2, -14, (int) enemy.noteShort, -2);
                                spawnEffect(enemy, 2, -14, (int) enemy.noteShort, -2);
                            }
                            enemy.weightShort = (short) (enemy.weightShort - 1);
                        }
                        else
                        {
                            enemy.musicShort = 0;
                            enemy.levelShort = 0;
                            enemy.unitByte = (byte) (enemy.unitByte + 1);
                        }
                        break;
                    }
                    case 2:
                    {
                        enemy.musicShort = (short) (enemy.musicShort - 1);
                        enemy.yPos += enemy.musicShort;
                        if (enemy.xPos > player.xPos)
                        {
                            enemy.levelShort = (short) (enemy.levelShort + 1);
                            enemy.zoomShort = 4;
                        }
                        else
                        {
                            enemy.levelShort = (short) (enemy.levelShort - 1);
                            enemy.zoomShort = 2;
                        }
                        enemy.xPos += enemy.levelShort;

                        if (enemy.xPos < -16 || enemy.xPos > 176 || enemy.yPos < -16 || enemy.yPos > 176)
                        {
                            releaseProc(enemy);
                            activeShots--;
                            if (activeShots == 0)
                            {
                                spawnBlocked = false;
                            }
                        }
                        break;
                    }
                }

                int frameIndex = 3;
                enemy.phaseShort = (short) (3 * enemy.boxWidth);

                if (enemy.levelShort < 0)
                {
                    enemy.phaseShort = (short) (enemy.phaseShort - enemy.boxWidth);
                    frameIndex--;
                }
                else if (enemy.levelShort > 0)
                {
                    enemy.phaseShort = (short) (enemy.phaseShort + enemy.boxWidth);
                    frameIndex++;
                }

                if (enemy.parentGrid != null)
                {
                    if (enemy.offsetShort != -1)
                    {
                        enemy.parentGrid.offsetShort = 54;
                        enemy.parentGrid.xPos = (short) (enemy.xPos + childOffsetX);
                        enemy.parentGrid.yPos = (short) (enemy.yPos + childOffsetY);
                        enemy.parentGrid.phaseShort = (short) (8 * enemy.indexByte * 16 + (7 - frameIndex) * enemy.parentGrid.boxWidth);
                    }
                    else
                    {
                        enemy.parentGrid.offsetShort = -1;
                    }
                }
            }
        }
    }

    public static final void updateShots()
    {
        short shotCount = activeCounts[5];
        int processed = 0;
        for (int i = 0; i < pools[5].length && processed < shotCount; i++)
        {
            Grid shot = pools[5][i];
            if (shot.visibleFlag == false)
            {
                processed++;
                if (shot.yPos < 0 || shot.xPos < 0 || shot.xPos > 160)
                {
                    releaseProc(shot);
                }
                shot.yPos = (short) (shot.yPos - 10);
                shot.xPos += shot.levelShort;
            }
        }
    }

    public static final void updateEffects()
    {
        short effectCount = activeCounts[7];
        int processed = 0;
        for (int i = 0; i < pools[7].length && processed < effectCount; i++)
        {
            Grid effect = pools[7][i];
            if (effect.visibleFlag == false)
            {
                processed++;
                if (effect.zoomShort == 0)
                {
                    short command = effect.dataArray[2];
                    spawnStamp = effect.diShort;
                    switch (effect.dataArray[2])
                    {
                        case 0:
                        {
                            spawnFromData(10100, effect.dataArray);
                            break;
                        }
                        case 1:
                        {
                            spawnFromData(20100, effect.dataArray);
                            break;
                        }
                        case 2:
                        {
                            spawnFromData(30100, effect.dataArray);
                            break;
                        }
                        case 3:
                        {
                            spawnFromData(40100, effect.dataArray);
                            break;
                        }
                        case 4:
                        {
                            spawnFromData(50100, effect.dataArray);
                            break;
                        }
                        case 10:
                        {
                            spawnFromData(800, effect.dataArray);
                            break;
                        }
                        case 22:
                        {
                            spawnSleeper(effect.dataArray);
                            break;
                        }
                        case 21:
                        {
                            spawnSkipper(effect.dataArray);
                            break;
                        }
                        case 20:
                        {
                            spawnChild(null, (short) 0, (short) 0, effect.dataArray);
                            break;
                        }
                        case 31:
                        {
                            spawnFromData(500, effect.dataArray);
                            break;
                        }
                        case 32:
                        {
                            spawnFromData(400, effect.dataArray);
                            break;
                        }
                        case 40:
                        {
                            spawnFromData(60100, effect.dataArray);
                            break;
                        }
                        case 41:
                        {
                            spawnFromData(900, effect.dataArray);
                            break;
                        }
                        case 51:
                        {
                            spawnFromData(10200, effect.dataArray);
                            break;
                        }
                        case 52:
                        {
                            spawnFromData(20200, effect.dataArray);
                            break;
                        }
                        case 53:
                        {
                            spawnFromData(30200, effect.dataArray);
                            break;
                        }
                        case 54:
                        {
                            spawnFromData(40200, effect.dataArray);
                            break;
                        }
                        case 55:
                        {
                            spawnFromData(50200, effect.dataArray);
                            break;
                        }
                        case 60:
                        {
                            short pickupType = effect.dataArray[4];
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
                            spawnPickup(pickupId, effect.dataArray[6], effect.dataArray[7], effect.dataArray[9]);
                            break;
                        }
                        case 70:
                        {
                            spawnFromData(600, effect.dataArray);
                            break;
                        }
                        case 80:
                        {
                            spawnFromData(700, effect.dataArray);
                            break;
                        }
                    }
                    effect.weightShort = (short) (effect.weightShort - 1);
                    if (effect.weightShort <= 0)
                    {
                        releaseProc(effect);
                    }
                    effect.zoomShort = effect.dataArray[10];
                }
                else
                {
                    effect.zoomShort = (short) (effect.zoomShort - 1);
                }
            }
        }
    }

    public static final void updateSprites()
    {
        short spriteCount = activeCounts[0];
        int processed = 0;
        for (int i = 0; i < pools[0].length && processed < spriteCount; i++)
        {
            Grid sprite = pools[0][i];
            if (sprite.visibleFlag == false)
            {
                processed++;
                if (sprite.lifeByte > 0)
                {
                    sprite.lifeByte = (byte) (sprite.lifeByte - 1);
                }

                short type = (short) (sprite.depthInt % 10000);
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
                    sprite.yPos += scrollDelta;
                }
                else if (type == 700)
                {
                    updateOrbiter(sprite);
                }
                else if (type == 200)
                {
                    if (sprite.depthInt == 10200)
                    {
                        updateBoss1(sprite);
                    }
                    if (sprite.depthInt == 20200)
                    {
                        updateBoss2(sprite);
                    }
                }

                if (sprite.keepFlag == true && sprite.lifeByte <= 0 && (sprite.xPos > 160 + sprite.boxWidth || sprite.yPos > 160 + sprite.timerShort || sprite.xPos < -sprite.boxWidth || sprite.yPos < -sprite.timerShort))
                {
                    releaseProc(sprite);
                }

                if (player.unitByte != 4 && overlaps(sprite, player) && sprite.zoneByte > 1 && sprite.depthInt != 700)
                {
                    if (levelIndex != 8 || spriteCursor < 55 || player.yPos >= 22)
                    {
                        spawnHit((player.xPos + sprite.xPos) / 2, (player.yPos + sprite.yPos) / 2);
                        if (player.unitByte == 1 && player.weightShort >= 0)
                        {
                            player.weightShort++;
                        }
                        if (sprite.busyFlag == true)
                        {
                            releaseProc(sprite);
                        }
                    }
                }

                boolean hit = false;

                if (sprite.visibleFlag == false && sprite.hitFlag == true && sprite.xPos >= 0 && sprite.xPos <= 160 && sprite.yPos >= 0 && sprite.yPos <= 160)
                {
                    short shotCount = activeCounts[5];
                    int checked = 0;
                    for (int s = 0; s < pools[5].length && checked < shotCount; s++)
                    {
                        Grid bullet = pools[5][s];
                        if (bullet.visibleFlag == false)
                        {
                            if (sprite.yPos + sprite.speedShort >= bullet.yPos && bullet.yPos >= sprite.yPos - sprite.speedShort && sprite.xPos + sprite.jumpShort >= bullet.xPos && bullet.xPos >= sprite.xPos - sprite.jumpShort)
                            {
                                sprite.widthShort -= bullet.widthShort;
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

                    if (shieldTime > 0)
                    {
                        int shieldHalf = shieldPower / 2 / 2;
                        if (sprite.xPos + sprite.jumpShort >= player.xPos - shieldHalf && player.xPos + shieldHalf >= sprite.xPos - sprite.jumpShort && sprite.yPos < player.yPos)
                        {
                            if (hit == false)
                            {
                                spawnHit(sprite.xPos, sprite.yPos);
                            }
                            sprite.widthShort -= 2;
                        }
                    }
                }

                if (sprite.widthShort <= 0 && sprite.countInt > 0)
                {
                    score += sprite.countInt;
                    sprite.countInt = 0;
                    killCount++;
                }

                if (sprite.widthShort <= 0 && sprite.gateFlag == true)
                {
                    short ex = sprite.xPos;
                    short ey = sprite.yPos;
                    if (sprite.depthInt == 600)
                    {
                        spawnPickup(401, ex, ey, 0);
                    }
                    else
                    {
                        maybeDrop(ex, ey);
                    }
                    spawnSpark(sprite.xPos, sprite.yPos);
                    releaseProc(sprite);
                }
            }
        }
    }

    public static final void updateBoss1(Grid boss)
    {
        boss.hitFlag = false;
        switch (boss.unitByte)
        {
            case 0:
            {
                if (boss.widthShort > 0)
                {
                    if (boss.weightShort == 0)
                    {
                        boss.hitFlag = true;
                    }
                    else
                    {
                        if (boss.noteShort <= 0)
                        {
                            if (boss.childGrids[boss.zoomShort].visibleFlag == false)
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
                    boss.xPos += boss.levelShort;
                    boss.yPos += boss.musicShort;
                    if (boss.yPos > 60 && boss.musicShort > 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }
                    else if (boss.yPos < 32 && boss.musicShort < 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }

                    if (boss.xPos > 106 && boss.levelShort > 0)
                    {
                        boss.levelShort = (short) (boss.levelShort * -1);
                        break;
                    }
                    if (boss.xPos < 53 && boss.levelShort < 0)
                    {
                        boss.levelShort = (short) (boss.levelShort * -1);
                    }
                    break;
                }
                else
                {
                    boss.musicShort = 0;
                    boss.unitByte = 10;
                }
                break;
            }
            case 10:
            {
                boss.hitFlag = false;
                boss.yPos = (short) (boss.yPos - 1);
                boss.musicShort = (short) (boss.musicShort + 2);
                spawnHit(boss.xPos + randomRange(-24, 24), boss.yPos + randomRange(-24, 24));
                spawnHit(boss.xPos + randomRange(-48, 48), boss.yPos + randomRange(-48, 48));
                player.yPos = (short) (player.yPos - 1);
                if (boss.musicShort > 99)
                {
                    player.unitByte = 2;
                    releaseProc(boss);
                }
                else
                {
                    player.unitByte = 3;
                }
                break;
            }
        }
    }

    public static final void updateBoss2(Grid boss)
    {
        switch (boss.unitByte)
        {
            case 0:
            {
                if (boss.weightShort > 2)
                {
                    if (boss.biShort <= 0)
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
                        boss.biShort = boss.ciShort;
                    }
                    else
                    {
                        boss.biShort--;
                    }

                    if (boss.yPos > 60 && boss.musicShort > 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }
                    else if (boss.yPos < 29 && boss.musicShort < 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }

                    if (boss.xPos > 100 && boss.levelShort > 0)
                    {
                        boss.levelShort = (short) (boss.levelShort * -1);
                    }
                    else if (boss.xPos < 45 && boss.levelShort < 0)
                    {
                        boss.levelShort = (short) (boss.levelShort * -1);
                    }

                    boss.xPos = (short) ((boss.xPos * 30 + boss.levelShort + 15) / 30);
                    boss.yPos = (short) ((boss.yPos * 30 + boss.musicShort + 15) / 30);
                }
                else
                {
                    boss.ciShort = (short) (3 * 40 + 40);
                    boss.biShort = 5;
                    boss.zoomShort = 0;
                    boss.levelShort = 1;
                    boss.musicShort = 1;
                    boss.noteShort = 0;
                    boss.unitByte = (byte) (boss.unitByte + 1);
                }
                break;
            }
            case 1:
            {
                if (boss.weightShort > 0)
                {
                    if (boss.noteShort == -1)
                    {
                        if (boss.biShort <= 0)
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
                            boss.childGrids[boss.zoomShort].extraShort = (short) boss.ciShort;
                            boss.childGrids[boss.zoomShort].weightShort = -1;
                            boss.biShort = 192;
                        }
                        else
                        {
                            if (boss.childGrids[boss.zoomShort].shadeByte < 4)
                            {
                                boss.childGrids[boss.zoomShort].noteShort = (short) (boss.childGrids[boss.zoomShort].noteShort + 1);
                                if (boss.biShort % 5 == 0)
                                {
                                    boss.childGrids[boss.zoomShort].extraShort = (short) (boss.childGrids[boss.zoomShort].extraShort - 1);
                                    boss.childGrids[boss.zoomShort].weightShort = -1;
                                }
                            }
                            else
                            {
                                boss.biShort = (short) (boss.biShort / 2);
                            }
                            boss.biShort = (short) (boss.biShort - 1);
                        }

                        if (boss.yPos > 58 && boss.musicShort > 0)
                        {
                            boss.musicShort = -1;
                        }
                        else if (boss.yPos < 52 && boss.musicShort < 0)
                        {
                            boss.musicShort = 1;
                        }

                        if (boss.xPos > 86 && boss.levelShort > 0)
                        {
                            boss.levelShort = -2;
                        }
                        else if (boss.xPos < 74 && boss.levelShort < 0)
                        {
                            boss.levelShort = 2;
                        }

                        if (player.unitByte == 1)
                        {
                            boss.xPos = (short) ((boss.xPos * 30 + boss.levelShort - player.levelShort + 15) / 30);
                        }
                        else
                        {
                            boss.xPos = (short) ((boss.xPos * 30 + boss.levelShort + 15) / 30);
                        }
                        boss.yPos += boss.musicShort;
                    }
                    else
                    {
                        if (boss.yPos < 60)
                        {
                            boss.yPos = (short) (boss.yPos + 1);
                        }
                        else
                        {
                            boss.musicShort = 0;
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
                            boss.levelShort = 0;
                        }

                        if (boss.levelShort == 0 && boss.musicShort == 0)
                        {
                            boss.levelShort = 1;
                            boss.musicShort = 1;
                            boss.noteShort = -1;
                        }
                    }
                }
                else
                {
                    boss.musicShort = 0;
                    boss.unitByte = 9;
                    boss.hitFlag = true;
                }
                break;
            }
            case 9:
            {
                if (boss.widthShort > 0)
                {
                    boss.musicShort = (short) (boss.musicShort + 1);
                    boss.musicShort = (short) clamp(boss.musicShort, playerBounds[playerType][2], playerBounds[playerType][3]);
                    boss.yPos = (short) ((boss.yPos * 3 + boss.musicShort + 1) / 3);

                    if (boss.yPos > 60 && boss.musicShort > 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }
                    else if (boss.yPos < -9 && boss.musicShort < 0)
                    {
                        boss.musicShort = (short) (boss.musicShort * -1);
                    }

                    if (boss.xPos > 102 && boss.levelShort > 0)
                    {
                        boss.levelShort = -1;
                    }
                    else if (boss.xPos < 58 && boss.levelShort < 0)
                    {
                        boss.levelShort = 1;
                    }

                    boss.xPos += boss.levelShort;
                }
                else
                {
                    boss.musicShort = 0;
                    boss.unitByte = 10;
                    boss.hitFlag = false;
                }
                break;
            }
            case 10:
            {
                boss.yPos = (short) (boss.yPos - 1);
                boss.musicShort = (short) (boss.musicShort + 2);
                spawnHit(boss.xPos + randomRange(-24, 24), boss.yPos + randomRange(-24, 24));
                spawnHit(boss.xPos + randomRange(-48, 48), boss.yPos + randomRange(-48, 48));
                player.yPos = (short) (player.yPos - 1);
                if (boss.musicShort > 99)
                {
                    player.unitByte = 2;
                    releaseProc(boss);
                }
                else
                {
                    player.unitByte = 3;
                }
                break;
            }
        }
    }

    public static final void updateOrbiter(Grid orbiter)
    {
        switch (orbiter.unitByte)
        {
            case 1:
            {
                orbiter.noteShort = (short) clamp(orbiter.noteShort, -32, 32);
                orbiter.keyShort = (short) clamp(orbiter.keyShort, -48, 48);
                orbiter.xPos = (short) ((orbiter.xPos * 12 + orbiter.levelShort + 6) / 12 + orbiter.noteShort / 17);
                orbiter.yPos = (short) ((orbiter.yPos * 5 + orbiter.musicShort) / 5 + orbiter.keyShort / 17 + scrollDelta);

                boolean moving;
                if (orbiter.noteShort == 0 && orbiter.keyShort == 0)
                {
                    moving = false;
                }
                else
                {
                    moving = true;
                    if (orbiter.noteShort > 0)
                    {
                        orbiter.noteShort = (short) (orbiter.noteShort - 1);
                    }
                    if (orbiter.noteShort < 0)
                    {
                        orbiter.noteShort = (short) (orbiter.noteShort + 1);
                    }
                    if (orbiter.keyShort > 0)
                    {
                        orbiter.keyShort = (short) (orbiter.keyShort - 1);
                    }
                    if (orbiter.keyShort < 0)
                    {
                        orbiter.keyShort = (short) (orbiter.keyShort + 1);
                    }
                }

                if (orbiter.yPos + orbiter.timerShort / 2 > 0)
                {
                    short spriteCount = activeCounts[0];
                    int s = 0;
                    for (int idx = 0; idx < pools[0].length && s < spriteCount; idx++)
                    {
                        Grid sprite = pools[0][idx];
                        if (sprite.visibleFlag == false)
                        {
                            if (orbiter != sprite)
                            {
                                if (sprite.depthInt == 400 && overlaps(orbiter, sprite))
                                {
                                    int hitX = (sprite.xPos + orbiter.xPos) / 2;
                                    int hitY = (sprite.yPos + orbiter.yPos) / 2;
                                    sprite.widthShort = (short) (sprite.widthShort - 1);
                                    if (hitX > orbiter.xPos)
                                    {
                                        orbiter.noteShort = (short) (orbiter.noteShort - 9);
                                    }
                                    else
                                    {
                                        orbiter.noteShort = (short) (orbiter.noteShort + 9);
                                    }
                                    if (hitY > orbiter.yPos)
                                    {
                                        orbiter.keyShort = (short) (orbiter.keyShort - 6);
                                    }
                                    else
                                    {
                                        orbiter.keyShort = (short) (orbiter.keyShort + 8);
                                    }
                                }
                                else if (moving == true && sprite.depthInt == 700 && sprite.unitByte == 1 && overlaps(orbiter, sprite))
                                {
                                    sprite.noteShort += orbiter.noteShort;
                                    sprite.keyShort += orbiter.keyShort;
                                    if (sprite.xPos > orbiter.xPos)
                                    {
                                        if (orbiter.noteShort > 0)
                                        {
                                            orbiter.noteShort = (short) (orbiter.noteShort * -1);
                                        }
                                        orbiter.noteShort = (short) (orbiter.noteShort - 5);
                                        if (sprite.noteShort < 0)
                                        {
                                            sprite.noteShort = (short) (sprite.noteShort * -1);
                                        }
                                        sprite.noteShort = (short) (sprite.noteShort + 1);
                                    }
                                    else
                                    {
                                        if (orbiter.noteShort < 0)
                                        {
                                            orbiter.noteShort = (short) (orbiter.noteShort * -1);
                                        }
                                        orbiter.noteShort = (short) (orbiter.noteShort + 5);
                                        if (sprite.noteShort > 0)
                                        {
                                            sprite.noteShort = (short) (sprite.noteShort * -1);
                                        }
                                        sprite.noteShort = (short) (sprite.noteShort - 1);
                                    }
                                    if (sprite.yPos > orbiter.yPos)
                                    {
                                        if (orbiter.keyShort > 0)
                                        {
                                            orbiter.keyShort = (short) (orbiter.keyShort * -1);
                                        }
                                        orbiter.keyShort = (short) (orbiter.keyShort - 5);
                                        if (sprite.keyShort < 0)
                                        {
                                            sprite.keyShort = (short) (sprite.keyShort * -1);
                                        }
                                        sprite.keyShort = (short) (sprite.keyShort + 1);
                                    }
                                    else
                                    {
                                        if (orbiter.keyShort < 0)
                                        {
                                            orbiter.keyShort = (short) (orbiter.keyShort * -1);
                                        }
                                        orbiter.keyShort = (short) (orbiter.keyShort + 5);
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

                    // Only the first overlapping shot pushes the orbiter.
                    short shotCount = activeCounts[5];
                    int n = 0;
                    for (int idx = 0; idx < pools[5].length && n < shotCount; idx++)
                    {
                        Grid shot = pools[5][idx];
                        if (shot.visibleFlag == false)
                        {
                            if (overlaps(orbiter, shot))
                            {
                                spawnHit((shot.xPos + orbiter.xPos) / 2, (shot.yPos + orbiter.yPos) / 2);
                                if (shot.xPos < orbiter.xPos)
                                {
                                    orbiter.noteShort = (short) (orbiter.noteShort + 9);
                                }
                                else
                                {
                                    orbiter.noteShort = (short) (orbiter.noteShort - 9);
                                }
                                if (shot.yPos > orbiter.yPos)
                                {
                                    orbiter.keyShort = (short) (orbiter.keyShort - 9);
                                }
                                else
                                {
                                    orbiter.keyShort = (short) (orbiter.keyShort + 9);
                                }
                                break;
                            }
                            n++;
                        }
                    }

                    if (player.unitByte == 1 && invulnTimer <= 0)
                    {
                        if (overlaps(player, orbiter))
                        {
                            if (player.weightShort >= 0)
                            {
                                player.weightShort++;
                            }
                            if (player.xPos > orbiter.xPos)
                            {
                                if (orbiter.noteShort > 0)
                                {
                                    orbiter.noteShort = (short) (orbiter.noteShort * -1);
                                }
                                orbiter.noteShort = (short) (orbiter.noteShort - 6);
                                recoilX = (short) 6;
                            }
                            else
                            {
                                if (orbiter.noteShort < 0)
                                {
                                    orbiter.noteShort = (short) (orbiter.noteShort * -1);
                                }
                                orbiter.noteShort = (short) (orbiter.noteShort + 6);
                                recoilX = (short) -6;
                            }
                            if (player.yPos > orbiter.yPos)
                            {
                                if (orbiter.keyShort > 0)
                                {
                                    orbiter.keyShort = (short) (orbiter.keyShort * -1);
                                }
                                orbiter.keyShort = (short) (orbiter.keyShort - 6);
                                player.musicShort += 40;
                            }
                            else
                            {
                                if (orbiter.keyShort < 0)
                                {
                                    orbiter.keyShort = (short) (orbiter.keyShort * -1);
                                }
                                orbiter.keyShort = (short) (orbiter.keyShort + 6);
                                player.musicShort -= 40;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    public static final void updateWalk(Grid walker)
    {
        switch (walker.depthInt)
        {
            case 10100:
            {
                walker.xPos += walker.levelShort;
                walker.yPos += walker.musicShort;
                walker.zoomShort = (short) dirFrames[signOf((int) walker.musicShort)][signOf((int) walker.levelShort)];
                break;
            }
            case 20100:
            {
                if ((walker.musicShort < 0 && walker.yPos <= walker.weightShort) || (walker.musicShort > 0 && walker.yPos >= walker.weightShort))
                {
                    walker.weightShort = 0;
                }

                if (walker.weightShort == 0)
                {
                    if (walker.joinedFlag == true)
                    {
                        int diff = clamp(player.xPos - walker.xPos, -walker.levelShort, walker.levelShort);
                        walker.shadeByte = (byte) (1 - signOf(diff));
                        walker.xPos += diff;
                    }
                    else
                    {
                        walker.xPos += walker.levelShort;
                        if (walker.levelShort > 0)
                        {
                            walker.shadeByte = 1;
                            walker.levelShort = (short) (walker.levelShort + 1);
                        }
                        else if (walker.levelShort < 0)
                        {
                            walker.shadeByte = -1;
                            walker.levelShort = (short) (walker.levelShort - 1);
                        }
                        else
                        {
                            walker.shadeByte = 0;
                        }
                    }
                }

                walker.yPos += walker.musicShort;
                if (walker.musicShort > 0)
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
                if (walker.weightShort > walker.velocityShort)
                {
                    walker.shadeByte += walker.wrapShort * 2;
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
                walker.xPos += walker.levelShort * dirOffsets[walker.shadeByte / 2][0];
                walker.yPos += walker.musicShort * dirOffsets[walker.shadeByte / 2][1];
                walker.zoomShort = (short) (walker.shadeByte / 2);
                break;
            }
            case 40100:
            {
                if (walker.unitByte == 0)
                {
                    if (walker.weightShort == 0)
                    {
                        walker.yPos += scrollDelta * 2;
                        if (walker.extraShort == 0)
                        {
                            walker.shadeByte++;
                            walker.extraShort = walker.attackShort;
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
                            walker.unitByte++;
                        }
                    }
                    else
                    {
                        walker.xPos += walker.levelShort;
                        short targetY;
                        if (walker.weightShort == -1)
                        {
                            targetY = player.yPos;
                        }
                        else
                        {
                            targetY = (short) walker.weightShort;
                            walker.noteShort = (short) -1;
                        }
                        if (walker.yPos >= targetY)
                        {
                            walker.weightShort = 0;
                        }
                        walker.yPos += walker.musicShort;
                    }
                }
                else
                {
                    walker.xPos += walker.levelShort;
                    walker.yPos -= walker.musicShort;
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
                switch (walker.unitByte)
                {
                    case 0:
                    {
                        if (walker.levelShort != 0)
                        {
                            walker.xPos += walker.levelShort;
                            if (walker.levelShort > 0)
                            {
                                walker.levelShort = (short) (walker.levelShort - 1);
                            }
                            else
                            {
                                walker.levelShort = (short) (walker.levelShort + 1);
                            }
                        }
                        else
                        {
                            walker.unitByte++;
                        }
                        walker.yPos += walker.musicShort;
                        break;
                    }
                    case 1:
                    {
                        walker.yPos += walker.musicShort;
                        if (walker.musicShort > 0)
                        {
                            walker.leftShort -= walker.musicShort;
                        }
                        else
                        {
                            walker.leftShort += walker.musicShort;
                        }
                        if (walker.leftShort <= 0)
                        {
                            walker.unitByte++;
                        }
                        break;
                    }
                    case 2:
                    {
                        walker.xPos += walker.levelShort;
                        walker.yPos += walker.musicShort;
                        if (walker.levelShort < walker.middleShort)
                        {
                            walker.levelShort++;
                        }
                        else if (walker.levelShort > walker.middleShort)
                        {
                            walker.levelShort = (short) (walker.levelShort - 1);
                        }
                        walker.yPos += walker.musicShort;
                        break;
                    }
                }
                if (walker.musicShort < 0)
                {
                    walker.zoomShort = 9;
                    if (walker.unitByte != 1)
                    {
                        if (walker.levelShort > 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort + 1);
                        }
                        else if (walker.levelShort < 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort - 1);
                        }
                    }
                }
                else
                {
                    walker.zoomShort = 12;
                    if (walker.unitByte != 1)
                    {
                        if (walker.levelShort > 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort + 1);
                        }
                        else if (walker.levelShort < 0)
                        {
                            walker.zoomShort = (short) (walker.zoomShort - 1);
                        }
                    }
                }
                break;
            }
            case 60100:
            {
                switch (walker.unitByte)
                {
                    case 0:
                    {
                        if ((walker.musicShort < 0 && walker.yPos <= walker.weightShort) || (walker.musicShort > 0 && walker.yPos >= walker.weightShort))
                        {
                            walker.weightShort = 0;
                        }
                        if (walker.weightShort == 0)
                        {
                            walker.yPos += walker.musicShort / 5 + scrollDelta;
                            walker.musicShort = (short) (walker.musicShort - 1);
                            if (walker.joinedFlag == true)
                            {
                                walker.xPos += clamp(player.xPos - walker.xPos, -walker.levelShort, walker.levelShort);
                            }
                            else
                            {
                                if (walker.levelShort > 0)
                                {
                                    walker.levelShort = (short) (walker.levelShort + 1);
                                }
                                else if (walker.levelShort < 0)
                                {
                                    walker.levelShort = (short) (walker.levelShort - 1);
                                }
                                walker.xPos += walker.levelShort;
                            }
                        }
                        else
                        {
                            walker.yPos += walker.musicShort / 6 + scrollDelta;
                            walker.musicShort = (short) (walker.musicShort + 1);
                        }
                        if (walker.noteShort <= 0)
                        {
                            if (player.yPos < walker.yPos)
                            {
                                short fx = (short) (walker.xPos + walker.levelShort);
                                short fy = (short) (walker.yPos + walker.musicShort / 5 + scrollDelta);
                                spawnProjectile(fx, fy, -1, -2, -2);
                                spawnProjectile(fx, fy, 0, -2, -2);
                                spawnProjectile(fx, fy, 1, -2, -2);
                            }
                            else
                            {
                                short fx = (short) (walker.xPos + walker.levelShort);
                                short fy = (short) (walker.yPos + walker.musicShort / 5 + scrollDelta);
                                spawnProjectile(fx, fy, -1, 2, -2);
                                spawnProjectile(fx, fy, 0, 2, -2);
                                spawnProjectile(fx, fy, 1, 2, -2);
                            }
                            walker.noteShort = (short) walker.extraShort;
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

        if (walker.depthInt != 60100)
        {
            walker.phaseShort = (short) (walker.zoomShort * walker.boxWidth);
        }

        if (walker.parentGrid != null)
        {
            walker.parentGrid.xPos = (short) (walker.xPos + childOffsetX);
            walker.parentGrid.yPos = (short) (walker.yPos + childOffsetY);
            if (walker.depthInt != 60100)
            {
                walker.parentGrid.phaseShort = (short) (walker.zoomShort * walker.parentGrid.boxWidth);
            }
            else
            {
                walker.parentGrid.phaseShort = 0;
            }
        }
    }

    public static final void updateTurret(Grid turret)
    {
        if (turret.depthInt == 10300)
        {
            turret.xPos = (short) (turret.nextGrid.xPos + (int) turret.levelShort);
            turret.yPos = (short) (turret.nextGrid.yPos + (int) turret.musicShort);

            if (turret.widthShort > 0)
            {
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                if (turret.weightShort < 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.shadeByte < 8)
            {
                turret.nextGrid.weightShort = (short) (turret.nextGrid.weightShort - 1);
                turret.nextGrid.extraShort = -1;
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
        else if (turret.depthInt == 20300)
        {
            switch (turret.unitByte)
            {
                case 0:
                {
                    turret.yPos += scrollDelta;
                    if (turret.widthShort > 0)
                    {
                        if (turret.zoomShort == 0)
                        {
                            if (turret.levelShort == 0 && turret.musicShort == 0)
                            {
                                turret.shadeByte = directionIndex((player.xPos - turret.xPos) * 8, (player.yPos - turret.yPos) * 8);
                            }
                            if (turret.rateShort > 0)
                            {
                                if (turret.noteShort < turret.rateShort)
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
                                if (turret.levelShort == 0 && turret.musicShort == 0)
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, 0, 0, 1);
                                }
                                else
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, (int) turret.levelShort, (int) turret.musicShort, 1);
                                }
                                turret.weightShort = turret.extraShort;
                            }
                            else
                            {
                                turret.weightShort = (short) (turret.weightShort - 1);
                            }
                            turret.offsetShort = 61;
                            turret.hitFlag = true;
                        }
                        else
                        {
                            if (turret.noteShort < turret.tickShort)
                            {
                                turret.noteShort++;
                                turret.zoomShort = (short) (8 - turret.shadeByte);
                            }
                            else
                            {
                                turret.noteShort = 0;
                                turret.zoomShort = 0;
                            }
                            turret.offsetShort = -1;
                            turret.hitFlag = false;
                        }
                    }
                    else
                    {
                        turret.hitFlag = false;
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
                case 100:
                {
                    if (turret.nextGrid != null)
                    {
                        turret.xPos = (short) (turret.nextGrid.xPos + (int) turret.levelShort);
                        turret.yPos = (short) (turret.nextGrid.yPos + (int) turret.musicShort);
                    }

                    if (turret.widthShort > 0)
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
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, 0, 0, -2);
                                }
                                else
                                {
                                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, (int) arcOffsets[turret.noteShort][0], (int) arcOffsets[turret.noteShort][1], -2);
                                }
                                turret.weightShort = 1;
                            }
                            turret.extraShort = (short) (turret.extraShort - 1);
                            turret.hitFlag = true;
                        }
                        else
                        {
                            turret.shadeByte = 8;
                            turret.hitFlag = false;
                        }
                    }
                    else
                    {
                        if (turret.hitFlag == true)
                        {
                            turret.nextGrid.weightShort = (short) (turret.nextGrid.weightShort - 1);
                            turret.hitFlag = false;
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
        else if (turret.depthInt == 30300)
        {
            turret.yPos += scrollDelta;
            if (turret.widthShort > 0)
            {
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                if (turret.weightShort <= 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.hitFlag == true && frameDelta > 500)
            {
                releaseProc(turret);
            }
            else
            {
                turret.hitFlag = false;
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
        else if (turret.depthInt == 40300)
        {
            turret.yPos += scrollDelta;
            if (turret.widthShort > 0)
            {
                turret.shadeByte = directionIndex(player.xPos - turret.xPos, player.yPos - turret.yPos);
                if (turret.weightShort <= 0)
                {
                    spawnProjectile(turret.xPos + dirOffsets[turret.shadeByte][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.shadeByte][1] * turret.speedShort, 0, 0, -2);
                    turret.weightShort = turret.extraShort;
                }
                else
                {
                    turret.weightShort--;
                }
            }
            else if (turret.hitFlag == true && frameDelta > 500)
            {
                releaseProc(turret);
            }
            else
            {
                turret.hitFlag = false;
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
        else if (turret.depthInt == 50300)
        {
            switch (turret.unitByte)
            {
                case 0:
                case 1:
                    if (turret.widthShort > 0)
                    {
                        if (turret.nextGrid != null)
                        {
                            turret.xPos = (short) (turret.nextGrid.xPos + (int) turret.levelShort);
                            turret.yPos = (short) (turret.nextGrid.yPos + (int) turret.musicShort);
                        }
                        else
                        {
                            turret.yPos += scrollDelta;
                        }

                        if (turret.zoomShort > 0)
                        {
                            if (turret.weightShort <= 0)
                            {
                                turret.noteShort = (short) (turret.noteShort + (int) turret.keyShort);
                                while (turret.noteShort > 24)
                                {
                                    turret.noteShort -= 24;
                                }
                                spawnProjectile(turret.xPos + dirOffsets[turret.noteShort / 4][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.noteShort / 4][1] * turret.speedShort, (int) arcOffsets[turret.noteShort][0], (int) arcOffsets[turret.noteShort][1], -2);
                                turret.weightShort = turret.extraShort;
                            }
                            else
                            {
                                turret.weightShort = (short) (turret.weightShort - 1);
                            }

                            if (turret.zoomShort > turret.rateShort)
                            {
                                turret.zoomShort = (short) (-turret.tickShort);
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
                            turret.hitFlag = true;
                        }
                        else
                        {
                            turret.hitFlag = false;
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
                            turret.nextGrid.weightShort = (short) (turret.nextGrid.weightShort - 1);
                            turret.nextGrid.extraShort = -1;
                            turret.hitFlag = false;
                            turret.offsetShort = -1;
                            turret.shadeByte = (byte) 4;
                        }
                    }
                    break;
                case 100:
                    if (turret.widthShort > 0)
                    {
                        turret.xPos = (short) (turret.nextGrid.xPos + (int) turret.levelShort);
                        turret.yPos = (short) (turret.nextGrid.yPos + (int) turret.musicShort);

                        if (turret.extraShort >= 0)
                        {
                            turret.hitFlag = true;

                            if (turret.weightShort < 0)
                            {
                                turret.noteShort = (short) (turret.noteShort + 1);
                                if (turret.noteShort >= 32 * turret.zoomShort)
                                {
                                    turret.noteShort = 0;
                                }
                                spawnProjectile(turret.xPos + dirOffsets[turret.noteShort / turret.zoomShort / 4][0] * turret.jumpShort, turret.yPos + dirOffsets[turret.noteShort / turret.zoomShort / 4][1] * turret.speedShort, (int) arcOffsets[turret.noteShort / turret.zoomShort][0], (int) arcOffsets[turret.noteShort / turret.zoomShort][1], -2);
                                turret.weightShort = (short) 1;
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
                            turret.hitFlag = false;
                            if (turret.shadeByte > 0)
                            {
                                turret.shadeByte = (byte) (turret.shadeByte - 1);
                            }
                        }
                    }
                    else
                    {
                        if (turret.nextGrid != null)
                        {
                            if (turret.shadeByte < 4)
                            {
                                turret.nextGrid.weightShort = (short) (turret.nextGrid.weightShort - 1);
                                turret.offsetShort = -1;
                                turret.shadeByte = (byte) 4;
                                turret.hitFlag = false;
                            }
                        }
                    }
                    break;
            }
        }

        turret.phaseShort = (short) (turret.boxWidth * turret.shadeByte);
    }

    public static final void updateRoller(Grid roller)
    {
        if (roller.extraShort < 0)
        {
            roller.extraShort = 0;
        }

        if (roller.widthShort > 0)
        {
            if (roller.zoomShort > roller.velocityShort)
            {
                if (roller.wrapShort != 0)
                {
                    if (roller.ziFlag == true && roller.iiFlag == true || roller.ziFlag == false)
                    {
                        roller.shadeByte += roller.wrapShort;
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
                if (roller.ziFlag == false)
                {
                    roller.zoomShort = 0;
                }
                else
                {
                    roller.wrapShort = 0;
                }
            }
            else
            {
                roller.zoomShort++;
            }
            if (roller.zoomShort <= roller.velocityShort)
            {
                roller.xPos += roller.levelShort * dirOffsets[roller.shadeByte][0];
                roller.yPos += roller.musicShort * dirOffsets[roller.shadeByte][1] + scrollDelta;
            }
            else
            {
                roller.yPos += scrollDelta;
            }
            if (roller.weightShort <= 0)
            {
                roller.hitFlag = true;
            }
        }
        roller.phaseShort = (short) (roller.shadeByte * roller.boxWidth);
    }

    public static final void updateHopper(Grid hopper)
    {
        if (hopper.extraShort < 0)
        {
            hopper.extraShort = 0;
        }

        if (hopper.widthShort > 0)
        {
            if (hopper.zoomShort > hopper.velocityShort)
            {
                if (hopper.wrapShort != 0)
                {
                    if (hopper.ziFlag == true && hopper.iiFlag == true || hopper.ziFlag == false)
                    {
                        hopper.shadeByte += hopper.wrapShort;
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
                if (hopper.ziFlag == false)
                {
                    hopper.zoomShort = 0;
                }
                else
                {
                    hopper.wrapShort = 0;
                }
            }
            else
            {
                hopper.zoomShort++;
            }
            if (hopper.zoomShort <= hopper.velocityShort)
            {
                hopper.xPos += hopper.levelShort * dirOffsets[hopper.shadeByte][0];
                hopper.yPos += hopper.musicShort * dirOffsets[hopper.shadeByte][1] + scrollDelta;
            }
            else
            {
                hopper.yPos += scrollDelta;
            }
            if (hopper.weightShort <= 0)
            {
                hopper.hitFlag = true;
            }

            Grid tail = hopper.childGrids[0];
            switch (hopper.shadeByte)
            {
                case 0:
                {
                    tail.levelShort = 0;
                    tail.musicShort = -5;
                    break;
                }
                case 1:
                {
                    tail.levelShort = -1;
                    tail.musicShort = -5;
                    break;
                }
                case 2:
                {
                    tail.levelShort = 0;
                    tail.musicShort = -5;
                    break;
                }
                case 3:
                {
                    tail.levelShort = 2;
                    tail.musicShort = -3;
                    break;
                }
                case 4:
                {
                    tail.levelShort = 0;
                    tail.musicShort = -1;
                    break;
                }
                case 5:
                {
                    tail.levelShort = -2;
                    tail.musicShort = -3;
                    break;
                }
                case 6:
                {
                    tail.levelShort = 0;
                    tail.musicShort = -5;
                    break;
                }
                case 7:
                {
                    tail.levelShort = 1;
                    tail.musicShort = -5;
                    break;
                }
            }
        }
        else
        {
            if (hopper.hitFlag == true)
            {
                hopper.hitFlag = false;
                hopper.childGrids[0].offsetShort = -1;
                hopper.childGrids[0].hitFlag = false;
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
        hopper.phaseShort = (short) (hopper.boxWidth * hopper.shadeByte);
    }

    public static final void updateBullets()
    {
        short bulletCountLocal = activeCounts[4];
        int b = 0;
        for (int i = 0; i < pools[4].length && b < bulletCountLocal; i++)
        {
            Grid bullet = pools[4][i];
            if (bullet.visibleFlag == false)
            {
                b++;
                if (player.unitByte == 1 && invulnTimer <= 0 && overlaps(bullet, player))
                {
                    player.levelShort = (short) (player.levelShort + (player.xPos - bullet.xPos) * 4);
                    player.musicShort = (short) (player.musicShort + (player.yPos - bullet.yPos) * 4);
                    player.levelShort = (short) (player.levelShort + bullet.levelShort * 4);
                    player.musicShort = (short) (player.musicShort + bullet.musicShort * 4);
                    releaseProc(bullet);
                    if (player.weightShort >= 0)
                    {
                        player.weightShort++;
                    }
                }
                else
                {
                    bullet.areaInt += bullet.goalInt;
                    bullet.energyInt += bullet.heightInt;
                    if (bullet.zoomShort > -2)
                    {
                        bullet.energyInt += scrollDelta * 42;
                    }
                    bullet.xPos = (short) ((bullet.areaInt + 21) / 42);
                    bullet.yPos = (short) ((bullet.energyInt + 21) / 42);

                    if (bullet.yPos < 0 || bullet.yPos > 160 || bullet.xPos < 0 || bullet.xPos > 160)
                    {
                        releaseProc(bullet);
                    }

                    if (bullet.phaseShort == 0)
                    {
                        bullet.phaseShort = (short) bullet.boxWidth;
                    }
                    else
                    {
                        bullet.phaseShort = 0;
                    }
                }
            }
        }
    }

    public static final void updateTimers()
    {
        short timerCount = activeCounts[6];
        int t = 0;
        for (int i = 0; i < pools[6].length && t < timerCount; i++)
        {
            Grid timer = pools[6][i];
            if (timer.visibleFlag == false)
            {
                t++;
                timer.zoomShort = (short) (timer.zoomShort + 1);
                if (timer.zoomShort != timer.keyShort || timer.usedFlag != false)
                {
                    if (timer.nextGrid != null)
                    {
                        timer.xPos = (short) (timer.xOffsetShort + timer.nextGrid.xPos);
                        timer.yPos = (short) (timer.yOffsetShort + timer.nextGrid.yPos);
                    }

                    timer.zoomShort = (short) (timer.zoomShort % timer.keyShort);

                    if (timer.xPos <= 160 + timer.boxWidth && timer.yPos <= 160 + timer.timerShort && timer.xPos >= -timer.boxWidth && timer.yPos >= -timer.timerShort)
                    {
                        timer.phaseShort = (short) (timer.zoomShort * timer.boxWidth);
                    }
                    else
                    {
                        releaseProc(timer);
                    }
                }
                else
                {
                    releaseProc(timer);
                }
            }
        }
    }

    public static final void updatePickups()
    {
        short pickupCount = activeCounts[1];
        int p = 0;
        for (int i = 0; i < pools[1].length && p < pickupCount; i++)
        {
            Grid pickup = pools[1][i];
            if (pickup.visibleFlag == false)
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
                pickup.phaseShort = (short) (pickup.zoomShort * pickup.boxWidth);

                if (pickup.weightShort == 1)
                {
                    pickup.xPos = (short) (pickup.xPos + pickup.levelShort / 128);
                    pickup.yPos = (short) (pickup.yPos + pickup.musicShort / 128);
                }
                else
                {
                    pickup.yPos += scrollDelta + pickup.musicShort;

                    if (pickup.weightShort != 1 && player.unitByte == 1 && overlaps(pickup, player))
                    {
                        switch (pickup.depthInt)
                        {
                            case 101:
                            {
                                pickup.levelShort = (short) ((100 - pickup.xPos) * 128 / 5);
                                pickup.musicShort = (short) ((0 - pickup.yPos) * 128 / 5);
                                if (lives >= 4)
                                {
                                    releaseProc(pickup);
                                }
                                else if (pickup.levelShort <= 0 || pickup.musicShort >= 0)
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
                                pickup.levelShort = (short) ((140 - pickup.xPos) * 128 / 5);
                                pickup.musicShort = (short) ((160 - pickup.yPos) * 128 / 5);
                                if (bombs >= 4)
                                {
                                    releaseProc(pickup);
                                }
                                else if (pickup.levelShort <= 0 || pickup.musicShort <= 0)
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
                                if (spawnBlocked == false)
                                {
                                    spawnAttacker(true);
                                    spawnAttacker(false);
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
                                pickup.levelShort = -1280;
                                pickup.musicShort = -1280;
                                score += 100;
                                bonusCount++;
                                break;
                            }
                        }
                        pickup.weightShort = (short) 1;
                        playSound(0);
                    }
                }

                if (pickup.visibleFlag == false)
                {
                    if (pickup.yPos > 160 + pickup.timerShort || pickup.yPos < -pickup.timerShort || pickup.xPos > 160 + pickup.boxWidth || pickup.xPos < -pickup.boxWidth)
                    {
                        if (pickup.weightShort == 1)
                        {
                            switch (pickup.depthInt)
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

    public static final void releaseProc(Grid pObjet)
    {
        if (pObjet.nextGrid != null && !pObjet.nextGrid.visibleFlag)
        {
            gameState = 3;
            statusMessage = "free_process";
        }
        else if (!pObjet.visibleFlag)
        {
            pObjet.visibleFlag = true;
            activeCounts[pObjet.depthInt % 100]--;
            if (pObjet.zoneByte != -1)
            {
                depthSlots[pObjet.zoneByte][pObjet.colorByte] = null;
                depthCounts[pObjet.zoneByte]--;
            }
            for (int i = 0; i < pObjet.queueInt; i++)
            {
                releaseProc(pObjet.childGrids[i]);
            }
            if (pObjet.parentGrid != null)
            {
                releaseProc(pObjet.parentGrid);
            }
        }
    }

    public static final Grid acquireProc(int depthInt)
    {
        Grid result = null;
        short poolIdx = (short) (depthInt % 100);
        for (int i = 0; i < pools[poolIdx].length && result == null; i++)
        {
            if (pools[poolIdx][i].visibleFlag == true)
            {
                result = pools[poolIdx][i];
            }
        }
        if (result == null)
        {
            if (depthInt != 106)
            {
                gameState = 3;
                statusMessage = "proc ".concat(String.valueOf(String.valueOf(depthInt)));
            }
            return null;
        }
        if (poolIdx == 0)
        {
            bulletCount++;
        }
        result.diShort = -1;
        result.baseInt = nextProcId++;
        result.visibleFlag = false;
        result.depthInt = depthInt;
        result.nextGrid = null;
        result.queueInt = 0;
        result.zoneByte = -1;
        result.lifeByte = 0;
        result.countInt = 0;
        result.parentGrid = null;
        activeCounts[poolIdx]++;
        return result;
    }

    public static final void addToDepth(Grid pObjet)
    {
        int i;
        for (i = 0; i < depthSlots[pObjet.zoneByte].length && depthSlots[pObjet.zoneByte][i] != null; i++)
        {
            ;
        }
        if (i == depthSlots[pObjet.zoneByte].length)
        {
            gameState = 3;
            statusMessage = "no more depth proc for ".concat(String.valueOf(String.valueOf(pObjet.zoneByte)));
            return;
        }
        depthSlots[pObjet.zoneByte][i] = pObjet;
        pObjet.colorByte = (byte) i;
        depthCounts[pObjet.zoneByte]++;
    }

    public static final void spawnPlayer(int depthInt)
    {
        Grid pJoueur = acquireProc(depthInt);
        pJoueur.offsetShort = 6;
        pJoueur.zoomShort = -1;
        pJoueur.quotaShort = 0;
        pJoueur.boxWidth = 32;
        pJoueur.timerShort = 32;
        pJoueur.jumpShort = 8;
        pJoueur.speedShort = 10;
        pJoueur.unitByte = 0;
        pJoueur.parentGrid = spawnShadow(pJoueur, 16, 16, 54);
        pJoueur.zoneByte = 8;
        addToDepth(pJoueur);
    }

    public static final void spawnEffect(Grid pParent, int pDeltaX, int pDeltaY, int vx, int vy)
    {
        Grid pEffet = acquireProc(5);
        if (pEffet == null)
        {
            return;
        }
        pEffet.xPos = (short) (pDeltaX + pParent.xPos);
        pEffet.yPos = (short) (pDeltaY + pParent.yPos);
        pEffet.levelShort = (short) vx;
        pEffet.musicShort = (short) vy;
        pEffet.offsetShort = 22;
        pEffet.widthShort = 1;
        pEffet.jumpShort = 1;
        pEffet.speedShort = 1;
        pEffet.phaseShort = 0;
        pEffet.quotaShort = 0;
        pEffet.boxWidth = 2;
        pEffet.timerShort = 6;
        pEffet.zoneByte = 9;
        addToDepth(pEffet);
    }

    public static final void spawnFromData(int depthInt, short[] zData)
    {
        Grid pBase = acquireProc(depthInt);
        pBase.diShort = spawnStamp;

        short baseType = (short) (depthInt % 10000);
        pBase.hitFlag = true;
        pBase.gateFlag = true;
        pBase.keepFlag = true;
        pBase.busyFlag = true;
        pBase.xPos = (short) zData[6];
        pBase.yPos = (short) zData[7];
        pBase.levelShort = (short) zData[8];
        pBase.musicShort = (short) zData[9];
        pBase.widthShort = (short) zData[5];

        if (baseType == 100)
        {
            pBase.zoneByte = 3;
            pBase.offsetShort = 2;
            pBase.dataArray = zData;
            pBase.boxWidth = 32;
            pBase.timerShort = 32;
            pBase.jumpShort = 17;
            pBase.speedShort = 17;
            pBase.shadeByte = 0;
            pBase.hitFlag = true;
            pBase.lifeByte = 10;
            pBase.countInt = 10;
            pBase.zoomShort = 0;
            pBase.weightShort = 0;
            pBase.unitByte = 0;

            switch (depthInt)
            {
                case 30100:
                {
                    pBase.velocityShort = (short) zData[11];
                    pBase.wrapShort = (short) zData[12];
                    pBase.shadeByte = (byte) (2 * zData[13]);
                    pBase.noFlag = zData[14] != 0;
                    pBase.weightShort = 0;
                    break;
                }
                case 40100:
                {
                    pBase.weightShort = (short) zData[11];
                    pBase.attackShort = zData[12];
                    pBase.extraShort = pBase.attackShort;
                    if (pBase.weightShort <= 0)
                    {
                        pBase.weightShort = -1;
                    }
                    pBase.unitByte = 0;
                    pBase.noteShort = 0;
                    break;
                }
                case 20100:
                {
                    pBase.weightShort = (short) zData[11];
                    pBase.joinedFlag = zData[12] != 0;
                    break;
                }
                case 50100:
                {
                    pBase.leftShort = (short) zData[11];
                    pBase.middleShort = (short) zData[12];
                    pBase.noFlag = zData[13] != 0;
                    break;
                }
                case 60100:
                {
                    pBase.countInt = 100;
                    pBase.weightShort = (short) zData[11];
                    pBase.joinedFlag = zData[12] != 0;
                    pBase.extraShort = zData[13];
                    if (pBase.extraShort == 0)
                    {
                        pBase.extraShort = 20;
                    }
                    pBase.noteShort = (short) pBase.extraShort;
                    pBase.offsetShort = 5;
                    pBase.unitByte = 0;
                    pBase.phaseShort = 0;
                    pBase.quotaShort = 0;
                    pBase.boxWidth = 64;
                    pBase.timerShort = 50;
                    pBase.jumpShort = 8;
                    pBase.speedShort = 12;
                    pBase.busyFlag = false;
                    break;
                }
            }

            if (showSprites == true)
            {
                if (depthInt == 60100)
                {
                    pBase.parentGrid = spawnShadow(pBase, 31, 24, 53);
                }
                else
                {
                    pBase.parentGrid = spawnShadow(pBase, 17, 13, 51);
                }
            }

        }
        else if (baseType != 400 && baseType != 500)
        {
            if (baseType == 600)
            {
                short imageType = (short) zData[4];

                pBase.countInt = 40;
                if (imageType >= partImageIds.length)
                {
                    pBase.offsetShort = 6;
                    pBase.phaseShort = 0;
                    pBase.quotaShort = 100;
                    pBase.boxWidth = 256;
                    pBase.timerShort = 96;
                    pBase.zoneByte = 0;
                }
                else
                {
                    pBase.lifeByte = 15;
                    pBase.offsetShort = partImageIds[imageType];
                    if (pBase.offsetShort == 21 && levelIndex == 8 && spriteCursor >= 40)
                    {
                        pBase.zoneByte = 6;
                    }
                    else
                    {
                        pBase.zoneByte = 0;
                    }
                    pBase.boxWidth = (short) partWidths[imageType];
                    pBase.timerShort = (short) partHeights[imageType];
                    pBase.phaseShort = 0;
                    pBase.quotaShort = 0;
                }
                pBase.busyFlag = false;
                pBase.jumpShort = (short) (pBase.boxWidth / 2);
                pBase.speedShort = (short) (pBase.timerShort / 2);
            }
            else if (baseType == 700)
            {
                pBase.lifeByte = 15;
                if (zData[4] == 0)
                {
                    pBase.offsetShort = 33;
                    pBase.noteShort = 0;
                    pBase.keyShort = 0;
                    pBase.unitByte = 1;
                    pBase.zoneByte = 2;
                    pBase.boxWidth = 32;
                    pBase.timerShort = 32;
                }
                else
                {
                    pBase.zoneByte = 0;
                    pBase.unitByte = 0;
                    pBase.offsetShort = zData[4];
                    pBase.boxWidth = (short) images[pBase.offsetShort].getWidth();
                    pBase.timerShort = (short) images[pBase.offsetShort].getHeight();
                }
                pBase.phaseShort = 0;
                pBase.quotaShort = 0;
                pBase.jumpShort = 12;
                pBase.speedShort = 12;
                pBase.gateFlag = false;
                pBase.hitFlag = false;
            }
            else if (baseType == 200)
            {
                pBase.zoneByte = 4;
                pBase.gateFlag = false;
                pBase.busyFlag = false;
                if (depthInt == 10200)
                {
                    pBase.countInt = 1000;
                    pBase.zoomShort = 0;
                    pBase.phaseShort = 0;
                    pBase.quotaShort = 0;
                    pBase.keyShort = 8;
                    pBase.noteShort = 5;
                    pBase.jumpShort = 26;
                    pBase.speedShort = 40;
                    pBase.widthShort = 40;
                    pBase.offsetShort = 4;
                    pBase.boxWidth = 120;
                    pBase.timerShort = 78;
                    pBase.weightShort = 0;
                    pBase.queueInt = 0;
                    spawnChild(pBase, (short) 0, (short) 8, null);
                    spawnChild(pBase, (short) 40, (short) -10, null);
                    spawnChild(pBase, (short) -40, (short) -10, null);
                }
                else if (depthInt == 20200)
                {
                    pBase.zoneByte = 0;
                    pBase.countInt = 1500;
                    pBase.xPos = 80;
                    pBase.yPos = (short) zData[7];
                    pBase.zoomShort = 0;
                    pBase.levelShort = 16;
                    pBase.musicShort = 16;
                    pBase.noteShort = 1;
                    pBase.widthShort = 40;
                    pBase.ciShort = 7;
                    pBase.biShort = pBase.ciShort;
                    pBase.offsetShort = 18;
                    pBase.phaseShort = 0;
                    pBase.quotaShort = 0;
                    pBase.boxWidth = 88;
                    pBase.timerShort = 129;
                    pBase.unitByte = 0;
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
                    pBase.jumpShort = 26;
                    pBase.speedShort = 40;
                    pBase.hitFlag = false;
                }
            }
        }
        else
        {
            pBase.countInt = 10;
            pBase.zoneByte = 0;
            pBase.hitFlag = false;
            pBase.iiFlag = (short) zData[4] != 0;
            pBase.velocityShort = (short) zData[11];
            pBase.wrapShort = (short) zData[12];
            pBase.shadeByte = (byte) zData[13];
            pBase.ziFlag = (short) zData[15] == 1;
            pBase.weightShort = 0;
            pBase.zoomShort = 0;
            Grid pEnfant = spawnCarrier(pBase);
            pEnfant.extraShort = (short) zData[14];
            pEnfant.widthShort = (short) zData[5];
            pBase.widthShort = (short) (pEnfant.widthShort / 2);
            pBase.quotaShort = 0;
            if (baseType == 500)
            {
                pBase.offsetShort = 11;
                pBase.boxWidth = 30;
                pBase.timerShort = 30;
                pBase.gateFlag = false;
            }
            else
            {
                pBase.offsetShort = 14;
                pBase.boxWidth = 32;
                pBase.timerShort = 32;
            }
            pBase.jumpShort = (short) (pBase.boxWidth / 2);
            pBase.speedShort = (short) (pBase.timerShort / 2);
        }
        addToDepth(pBase);
    }

    public static final void spawnChild(Grid pMort, short pDeltaAgeX, short pDeltaAgeY, short[] zData)
    {
        Grid pEnfant = acquireProc(20300);
        if (pMort == null)
        {
            pEnfant.diShort = spawnStamp;
            pEnfant.xPos = (short) ((short) zData[6]);
            pEnfant.yPos = (short) ((short) zData[7]);
            pEnfant.levelShort = (short) ((short) zData[8]);
            pEnfant.musicShort = (short) ((short) zData[9]);
            pEnfant.widthShort = (short) ((short) zData[5]);
            pEnfant.extraShort = (short) ((short) zData[10]);
            pEnfant.tickShort = (short) ((short) zData[11]);
            pEnfant.rateShort = (short) ((short) zData[12]);
            pEnfant.shadeByte = (byte) ((short) zData[13]);
            pEnfant.zoomShort = 0;
            pEnfant.noteShort = 0;
            pEnfant.weightShort = pEnfant.extraShort;
            if ((pEnfant.shadeByte > 6 || pEnfant.shadeByte < 2) && pEnfant.musicShort > 0)
            {
                pEnfant.musicShort = (short) (pEnfant.musicShort * -1);
            }
            if (pEnfant.shadeByte > 2 && pEnfant.shadeByte < 6 && pEnfant.musicShort < 0)
            {
                pEnfant.musicShort = (short) (pEnfant.musicShort * -1);
            }
            if (pEnfant.shadeByte < 4 && pEnfant.levelShort < 0)
            {
                pEnfant.levelShort = (short) (pEnfant.levelShort * -1);
            }
            if (pEnfant.shadeByte > 4 && pEnfant.levelShort > 0)
            {
                pEnfant.levelShort = (short) (pEnfant.levelShort * -1);
            }
            pEnfant.unitByte = 0;
            pEnfant.zoneByte = 1;
        }
        else
        {
            attachChild(pMort, pEnfant);
            pEnfant.levelShort = pDeltaAgeX;
            pEnfant.musicShort = pDeltaAgeY;
            pMort.weightShort = (short) (pMort.weightShort + 1);
            pEnfant.gateFlag = false;
            pEnfant.keepFlag = false;
            pEnfant.unitByte = 100;
            pEnfant.weightShort = 1;
            pEnfant.extraShort = -1;
            pEnfant.widthShort = 12;
            if (pMort.zoneByte == 4)
            {
                pEnfant.zoneByte = 5;
            }
            else
            {
                pEnfant.zoneByte = 1;
            }
            pEnfant.zoomShort = 1;
            pEnfant.noteShort = 16;
        }
        pEnfant.busyFlag = false;
        pEnfant.countInt = 10;
        pEnfant.offsetShort = 61;
        pEnfant.quotaShort = 0;
        pEnfant.boxWidth = 10;
        pEnfant.timerShort = 10;
        pEnfant.jumpShort = 9;
        pEnfant.speedShort = 9;
        addToDepth(pEnfant);
    }

    public static final void spawnSkipper(short[] data)
    {
        Grid pCree = acquireProc(30300);
        pCree.diShort = spawnStamp;
        pCree.countInt = 20;
        pCree.xPos = (short) ((short) data[6]);
        pCree.yPos = (short) ((short) data[7]);
        pCree.widthShort = (short) ((short) data[5]);
        pCree.extraShort = (short) ((short) data[10]);
        pCree.weightShort = pCree.extraShort;
        pCree.offsetShort = 31;
        pCree.quotaShort = 0;
        pCree.boxWidth = 32;
        pCree.timerShort = 32;
        pCree.jumpShort = (short) (pCree.boxWidth / 2);
        pCree.speedShort = (short) (pCree.timerShort / 2);
        pCree.hitFlag = true;
        pCree.keepFlag = true;
        pCree.gateFlag = false;
        pCree.zoneByte = 1;
        addToDepth(pCree);
    }

    public static final void spawnSleeper(short[] data)
    {
        Grid pCree = acquireProc(40300);
        pCree.diShort = spawnStamp;
        pCree.countInt = 20;
        pCree.xPos = (short) ((short) data[6]);
        pCree.yPos = (short) ((short) data[7]);
        pCree.widthShort = (short) ((short) data[5]);
        pCree.extraShort = (short) ((short) data[10]);
        pCree.weightShort = pCree.extraShort;
        pCree.offsetShort = 62;
        pCree.quotaShort = 0;
        pCree.boxWidth = 20;
        pCree.timerShort = 20;
        pCree.jumpShort = (short) (pCree.boxWidth / 2);
        pCree.speedShort = (short) (pCree.timerShort / 2);
        pCree.hitFlag = true;
        pCree.keepFlag = true;
        pCree.gateFlag = false;
        pCree.zoneByte = 1;
        addToDepth(pCree);
    }

    public static final void spawnStriker(Grid pMort, short xOffset, short yOffset)
    {
        Grid pCree = acquireProc(50300);
        attachChild(pMort, pCree);
        pMort.weightShort = (short) (pMort.weightShort + 1);
        pCree.countInt = 20;
        pCree.offsetShort = 60;
        pCree.quotaShort = 0;
        pCree.boxWidth = 20;
        pCree.timerShort = 20;
        pCree.jumpShort = (short) (pCree.boxWidth / 2);
        pCree.speedShort = (short) (pCree.timerShort / 2);
        pCree.hitFlag = false;
        pCree.keepFlag = false;
        pCree.gateFlag = false;
        pCree.weightShort = 0;
        pCree.levelShort = xOffset;
        pCree.musicShort = yOffset;
        pCree.zoomShort = 1;
        pCree.widthShort = 22;
        pCree.noteShort = -1;
        pCree.extraShort = -1;
        pCree.unitByte = 100;
        pCree.zoneByte = 1;
        addToDepth(pCree);
    }

    public static final Grid spawnCarrier(Grid pMort)
    {
        Grid pCree = acquireProc(10300);
        attachChild(pMort, pCree);
        pMort.weightShort = (short) (pMort.weightShort + 1);
        pCree.countInt = 10;
        pCree.xPos = pMort.xPos;
        pCree.yPos = pMort.yPos;
        pCree.levelShort = 0;
        pCree.musicShort = 0;
        pCree.weightShort = 0;
        pCree.offsetShort = 62;
        pCree.boxWidth = 20;
        pCree.timerShort = 20;
        pCree.jumpShort = (short) (pCree.boxWidth / 2);
        pCree.speedShort = (short) (pCree.timerShort / 2);
        pCree.gateFlag = false;
        pCree.hitFlag = true;
        pCree.keepFlag = false;
        pCree.lifeByte = 10;
        pCree.zoneByte = 1;
        addToDepth(pCree);
        return pCree;
    }

    public static final void spawnHit(int pDeltaX, int pDeltaY)
    {
        spawnSpark(pDeltaX, pDeltaY);
    }

    public static final void spawnSpark(int pDeltaX, int pDeltaY)
    {
        playSound(3);
        spawnSprite(106, pDeltaX, pDeltaY, null, false);
    }

    public static final Grid spawnShadow(Grid pOrphelin, int pDeltaX, int pDeltaY, int pOffset)
    {
        Grid pOmbre = acquireProc(8);
        pOmbre.zoneByte = 7;
        pOmbre.phaseShort = 0;
        pOmbre.quotaShort = 0;
        pOmbre.boxWidth = (short) pDeltaX;
        pOmbre.timerShort = (short) pDeltaY;
        pOmbre.xPos = (short) (pOrphelin.xPos + childOffsetX);
        pOmbre.yPos = (short) (pOrphelin.yPos + childOffsetY);
        pOmbre.offsetShort = (short) pOffset;
        addToDepth(pOmbre);
        return pOmbre;
    }

    // Animated sprite; with an owner the coordinates are offsets from it.
    public static final void spawnSprite(int depthInt, int posX, int posY, Grid owner, boolean looping)
    {
        Grid pSprite = acquireProc(depthInt);
        if (pSprite == null)
        {
            return;
        }
        if (depthInt == 106)
        {
            pSprite.keyShort = 6;
            pSprite.offsetShort = 27;
        }
        pSprite.nextGrid = owner;
        pSprite.usedFlag = looping;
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
        pSprite.quotaShort = 0;
        pSprite.boxWidth = (short) (images[pSprite.offsetShort].getWidth() / pSprite.keyShort);
        pSprite.timerShort = (short) images[pSprite.offsetShort].getHeight();
        pSprite.zoneByte = 9;
        addToDepth(pSprite);
    }

    public static final void spawnProjectile(int pDeltaX, int pDeltaY, int vx, int vy, int depthDir)
    {
        Grid pProjectile = acquireProc(4);
        if (pProjectile == null)
        {
            return;
        }
        pProjectile.xPos = (short) pDeltaX;
        pProjectile.yPos = (short) pDeltaY;
        pProjectile.zoomShort = (short) depthDir;
        if (vx == 0 && vy == 0)
        {
            pProjectile.goalInt = pools[3][0].xPos - pProjectile.xPos;
            pProjectile.heightInt = pools[3][0].yPos - pProjectile.yPos;
        }
        else
        {
            pProjectile.goalInt = vx;
            pProjectile.heightInt = vy;
        }
        int norm = Math.abs(pProjectile.goalInt);
        if (norm < Math.abs(pProjectile.heightInt))
        {
            norm = Math.abs(pProjectile.heightInt);
        }
        int halfNorm = norm / 2;
        if (norm > 0)
        {
            pProjectile.goalInt = (pProjectile.goalInt * (projectileSpeed + levelIndex) + halfNorm) / norm;
            pProjectile.heightInt = (pProjectile.heightInt * (projectileSpeed + levelIndex) + halfNorm) / norm;
            pProjectile.levelShort = (short) (pProjectile.goalInt / 42);
            pProjectile.musicShort = (short) (pProjectile.heightInt / 42);
            pProjectile.areaInt = pProjectile.xPos * 42;
            pProjectile.energyInt = pProjectile.yPos * 42;
            pProjectile.jumpShort = 2;
            pProjectile.speedShort = 2;
        }
        pProjectile.offsetShort = 28;
        pProjectile.phaseShort = 0;
        pProjectile.quotaShort = 0;
        pProjectile.boxWidth = 6;
        pProjectile.timerShort = 6;
        pProjectile.zoneByte = 9;
        addToDepth(pProjectile);
    }

    public static final void spawnSpecial(short[] dataArray)
    {
        Grid pMonteur = acquireProc(7);
        pMonteur.dataArray = dataArray;
        pMonteur.zoomShort = 0;
        pMonteur.weightShort = (short) dataArray[3];
        pMonteur.diShort = (short) ((spriteCursor + 1));
    }

    public static final void maybeDrop(int pDeltaX, int pDeltaY)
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

        int coords = randomRange((weight * 40) / 3, variance);
        int pickupId = -1;
        if (coords >= dropThresholds[0])
        {
            if (coords >= dropThresholds[4])
            {
                pickupId = 501;
            }
            else if (coords >= dropThresholds[3])
            {
                pickupId = 201;
            }
            else if (coords >= dropThresholds[2])
            {
                pickupId = 301;
            }
            else if (coords >= dropThresholds[1])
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
            spawnPickup(pickupId, pDeltaX, pDeltaY, (levelIndex / 3) + 1);
        }
    }

    public static final void spawnPickup(int pEntrer, int pDeltaX, int pDeltaY, int moveValue)
    {
        int pickupType = pEntrer;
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
        if (pickupType == 301 && spawnBlocked)
        {
            pickupType = 501;
        }

        Grid pPickup = acquireProc(pickupType);
        if (pDeltaX < 8)
        {
            pDeltaX = 8;
        }
        else if (pDeltaX > 152)
        {
            pDeltaX = 152;
        }
        if (pDeltaY < 8)
        {
            pDeltaY = 8;
        }
        else if (pDeltaY > 152)
        {
            pDeltaY = 152;
        }

        pPickup.xPos = (short) pDeltaX;
        pPickup.yPos = (short) pDeltaY;
        pPickup.offsetShort = 17;
        pPickup.quotaShort = 0;
        pPickup.boxWidth = 16;
        pPickup.timerShort = 16;
        pPickup.jumpShort = 8;
        pPickup.speedShort = 8;
        pPickup.weightShort = 0;
        pPickup.musicShort = (short) moveValue;
        pPickup.zoomShort = (short) ((pickupType / 100 - 1) * 2);
        pPickup.zoneByte = 6;
        addToDepth(pPickup);
    }

    public static final void spawnAttacker(boolean left)
    {
        Grid pAttacker = acquireProc(2);
        pAttacker.offsetShort = 6;
        pAttacker.weightShort = (short) 11;
        if (left == false)
        {
            pAttacker.xPos = (short) (160 + player.boxWidth / 2);
            pAttacker.yPos = (short) (160 + player.timerShort / 2);
            pAttacker.xOffsetShort = (short) -player.boxWidth;
            pAttacker.noteShort = -1;
            pAttacker.indexByte = (byte) ((playerType + 1) % 3);
        }
        else
        {
            pAttacker.xPos = (short) -12;
            pAttacker.yPos = (short) (160 + player.timerShort / 2);
            pAttacker.xOffsetShort = (short) player.boxWidth;
            pAttacker.noteShort = 1;
            pAttacker.indexByte = (byte) ((playerType + 2) % 3);
        }
        pAttacker.unitByte = 0;
        pAttacker.yOffsetShort = 8;
        pAttacker.boxWidth = (short) player.boxWidth;
        pAttacker.timerShort = (short) player.timerShort;
        pAttacker.quotaShort = (short) (pAttacker.indexByte * player.timerShort);
        pAttacker.keepFlag = false;
        spawnBlocked = true;
        activeShots++;
        if (showSprites == true)
        {
            pAttacker.parentGrid = spawnShadow(pAttacker, 16, 16, 54);
        }
        else
        {
            pAttacker.parentGrid = null;
        }
        pAttacker.zoneByte = 8;
        addToDepth(pAttacker);
    }

    public static final void attachChild(Grid pMort, Grid pMember)
    {
        if (pMort.queueInt > 18)
        {
            gameState = 3;
            statusMessage = String.valueOf(String.valueOf((new StringBuffer("Trop de member dans un ").append(pMort.depthInt).append(" pour un ").append(pMember.depthInt))));
        }
        pMember.keepFlag = false;
        pMember.nextGrid = pMort;
        pMort.childGrids[pMort.queueInt] = pMember;
        pMort.queueInt++;
    }

    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    public static final void loadAllImages()
    {
        if (spritesLoaded == false)
        {
            for (int i = 0; i < 67; ++i)
            {
                if (images[i] == null)
                {
                    try
                    {
                        images[i] = Image.createImage(String.valueOf(String.valueOf(((new StringBuffer("/")).append(i)).append(".png"))));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                loadProgress = (i * 100) / 66;
                Sib.controller.refresh();
            }
            spritesLoaded = true;
        }
    }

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
                        images[pIndex] = Image.createImage(String.valueOf(String.valueOf(((new StringBuffer("/")).append(pIndex)).append(".png"))));
                    }
                    catch (Exception e)
                    {
                        gameState = 3;
                        statusMessage = "lim: ".concat(String.valueOf(String.valueOf(e.getMessage())));
                        debugText = "".concat(String.valueOf(String.valueOf(pIndex)));
                    }
                }
                break;
            }
        }
    }

    protected final void hideNotify()
    {
        paused = true;
        if (gameState == 1)
        {
            redrawNeeded = true;
            redrawCounter = 0;
            hideTransition = 5;
        }
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysNow = 0L;
        keyBits = 0;
        for (int i = 0; i < 10; i++)
        {
            if (sounds[i].getState() == 0)
            {
                sounds[i].stop();
            }
        }
    }

    protected final void showNotify()
    {
        paused = false;
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysNow = 0L;
        keyBits = 0;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
