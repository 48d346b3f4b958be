import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Test helper: runs the suite's MIDlet in MicroEmulator's Headless host inside this JVM
// (the system class loader, so GameCanvas' statics are the game's own) and presses its keys.
final class MidletHost
{
    /**
     * Game-action keys arrive as negative codes, and star, pound and the digits as their character
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    // What the host reports, "notifyDestroyed" among it.
    static final List<String> hostLog = Collections.synchronizedList(new ArrayList<String>());

    static void start(String... hostArgs)
    {
        // Every host log message is kept so that tests can wait for "notifyDestroyed".
        Logger.addAppender(event -> hostLog.add(event.getMessage()));
        List<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
        // With the system class loader, the test and the MIDlet share one GameCanvas class and its
        // statics. The manifest stands in for the JAD properties, and Sib is the MIDlet started.
        args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "src/main/midlet/MANIFEST.MF", "Sib"));
        Headless.main(args.toArray(new String[0]));
    }

    // A first run, up to the keypad layout screen; the game then runs at 100 frames a second.
    static void startToLayoutScreen(String... hostArgs) throws Exception
    {
        start(hostArgs);
        waitFor("the keypad layout screen", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 11);
        // 100 frames a second keeps the tests fast. frames() reads this rate, so every wait scales
        // with it.
        GameCanvas.frameRate = 100;
    }

    // A first run: the keypad layout screen, then select (layout B) leads to the main menu.
    static void startToMainMenu(String... hostArgs) throws Exception
    {
        startToLayoutScreen(hostArgs);
        press(FIRE);
        mainMenu();
    }

    // The main menu, past the frames in which it takes no key.
    static void mainMenu() throws InterruptedException
    {
        // menuDelay counts down frames in which the main menu ignores keys. A press before it
        // reaches 0 would be lost.
        waitFor("the main menu", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 0 && MenuRenderer.menuDelay <= 0);
    }

    // From the main menu with "play" showing: level 0 loaded and running.
    static void play() throws Exception
    {
        mainMenu();
        press(FIRE);
        waitFor("level 0 in play", () -> GameCanvas.gameState == 1 && !GameCanvas.levelLoading && GameCanvas.player.state == 1);
    }

    // 1 9 8 4 on the options screen with the cursor on a toggle, then cancel back to the main menu.
    static void enableDeveloperKeys() throws Exception
    {
        press(RIGHT, FIRE);
        waitFor("the options screen", () -> GameCanvas.nextState == 2);
        // Up moves the cursor onto a toggle, where the code 1 9 8 4 is typed.
        press(UP, '1', '9', '8', '4');
        assertTrue("developer keys on", GameCanvas.cheatEnabled);
        waitFor("the options screen's flash", () -> MenuRenderer.blinkTimer == 0);
        press(FIRE);
        mainMenu();
    }

    // `*` then the key: one developer action.
    static void developerKey(int keyCode) throws Exception
    {
        press(STAR);
        // actionPending shows that the game has taken the star. A second key sent sooner could
        // arrive before that.
        waitFor("the developer key prompt", () -> GameCanvas.actionPending);
        press(keyCode);
    }

    // A key that ends the MIDlet: nothing waits for the game to see it, for it hides the canvas as it ends.
    static void quitWith(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void down(int keyCode) throws Exception
    {
        final long mask = mask(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // The game's key bitmask must show the key before the extra frame in which it acts on it.
        // up() waits the same way for the bit to clear.
        waitFor("key " + keyCode + " seen", () -> (GameCanvas.keysNow & mask) != 0);
        frames(1);
    }

    static void up(int keyCode) throws Exception
    {
        final long mask = mask(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitFor("key " + keyCode + " released", () -> (GameCanvas.keysNow & mask) == 0);
        frames(1);
    }

    static void press(int... keyCodes) throws Exception
    {
        for (int keyCode : keyCodes)
        {
            down(keyCode);
            up(keyCode);
        }
    }

    static void frames(int count) throws InterruptedException
    {
        // Sleeps for count frames at the current rate plus 10 ms of slack. At 100 frames a second,
        // frames(5) sleeps 60 ms.
        Thread.sleep(count * 1000L / GameCanvas.frameRate + 10);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 30 s, and the failure reports the game's state and status message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", nextState " + GameCanvas.nextState
                        + ", levelIndex " + GameCanvas.levelIndex + ", " + GameCanvas.statusMessage + ")");
            }
            Thread.sleep(2);
        }
    }

    // The live objects of one pool.
    static List<Grid> live(int pool)
    {
        List<Grid> found = new ArrayList<Grid>();
        for (Grid grid : GameCanvas.pools[pool])
        {
            if (!grid.free)
            {
                found.add(grid);
            }
        }
        return found;
    }

    // How many pixels of one row of the screen show the given image's flat colour.
    static int pixelsOf(int image, int y)
    {
        int[] colour = new int[1];
        // The image's top-left pixel gives its colour. Colours are compared on 24-bit RGB only,
        // ignoring alpha, across one 176-pixel row.
        GameCanvas.images[image].getRGB(colour, 0, 1, 0, 0, 1, 1);
        int[] row = new int[176];
        ((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(row, 0, 176, 0, y, 176, 1);
        int count = 0;
        for (int pixel : row)
        {
            if ((pixel & 0xFFFFFF) == (colour[0] & 0xFFFFFF))
            {
                count++;
            }
        }
        return count;
    }

    private static long mask(int keyCode) throws Exception
    {
        Method keyMask = GameCanvas.class.getDeclaredMethod("keyMask", int.class);
        keyMask.setAccessible(true);
        // keyMask is private, so it is called through reflection on the running canvas, and its
        // long comes back boxed.
        return (Long) keyMask.invoke(Sib.controller, keyCode);
    }
}
