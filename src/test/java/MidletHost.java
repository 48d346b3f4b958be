import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Test helper: runs the suite's MIDlet in MicroEmulator's Headless host inside this JVM
// (the system class loader, so GameCanvas' statics are the game's own) and presses its keys.
final class MidletHost
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start(String... hostArgs)
    {
        List<String> args = new ArrayList<String>(Arrays.asList(hostArgs));
        args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "src/main/midlet/MANIFEST.MF", "Sib"));
        Headless.main(args.toArray(new String[0]));
    }

    static void down(int keyCode) throws InterruptedException
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(3);
    }

    static void up(int keyCode) throws InterruptedException
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    static void press(int... keyCodes) throws InterruptedException
    {
        for (int keyCode : keyCodes)
        {
            down(keyCode);
            up(keyCode);
        }
    }

    static void frames(int count) throws InterruptedException
    {
        Thread.sleep(count * 1000L / GameCanvas.frameRate + 20);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ", nextState " + GameCanvas.nextState + ")");
            }
            Thread.sleep(5);
        }
    }
}
