/*
 * Walks the main menu's seven entries with left and right, wrapping both ways. It opens five of
 * them with keys other than left and right, each time checking the screen chosen through
 * nextState. It ends the MIDlet through the exit entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest
{
    // Opens the entry showing with the given key and waits for its screen, then goes back with fire.
    static void opens(int key, final int screen) throws Exception
    {
        MidletHost.mainMenu();
        MidletHost.press(key);
        // The screen is read from nextState as soon as the key is seen, with no wait in between.
        assertEquals(screen, GameCanvas.nextState);
        MidletHost.frames(3);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();
    }

    @Test
    public void leftAndRightCycleTheSevenEntriesAnyOtherKeyOpensOneAndExitEndsTheMidlet() throws Exception
    {
        MidletHost.startToMainMenu();
        for (int entry = 1; entry <= 7; entry++)
        {
            MidletHost.press(MidletHost.RIGHT);
            // entry % 7 covers the wrap: the seventh right goes from 6 back to 0.
            assertEquals(entry % 7, GameCanvas.menuCursor);
        }
        MidletHost.press(MidletHost.LEFT);
        assertEquals("wrapped to exit", 6, GameCanvas.menuCursor);
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT);
        // From 6, two rights reach entry 1, which opens screen 2, the options. Back at the main
        // menu the cursor is on entry 0 again, so the moves below count from there.
        opens('5', 2);
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT);
        // Two rights from 0 reach entry 2, screen 11; three rights reach entry 3, screen 10.
        opens(MidletHost.UP, 11);
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.RIGHT);
        opens(MidletHost.POUND, 10);
        MidletHost.press(MidletHost.LEFT, MidletHost.LEFT, MidletHost.LEFT);
        // Three lefts from 0 wrap to entry 4, screen 4; two lefts wrap to entry 5, screen 3.
        opens(MidletHost.SOFT_LEFT, 4);
        MidletHost.press(MidletHost.LEFT, MidletHost.LEFT);
        opens(MidletHost.DOWN, 3);

        // One left from 0 wraps to entry 6, exit.
        MidletHost.press(MidletHost.LEFT);
        MidletHost.quitWith(MidletHost.FIRE);
        MidletHost.waitFor("the MIDlet destroyed", () -> MidletHost.hostLog.contains("notifyDestroyed"));
        assertEquals(2, GameCanvas.gameState);
    }
}
