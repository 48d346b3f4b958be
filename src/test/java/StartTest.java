/*
 * Checks that a first run shows a loading screen with a moving bar, loads all 67 images, then
 * shows the keypad layout screen, where fire opens the main menu. A watcher thread samples the
 * game state while the host starts.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest
{
    /**
     * Volatile so the watcher thread sees the test thread's write of false and leaves its loop.
     */
    static volatile boolean watching = true;

    @Test
    public void firstRunLoadsThenAsksForTheKeypadLayoutAndSelectOpensTheMainMenu() throws Exception
    {
        final Set<Integer> states = new HashSet<Integer>();
        final Set<Integer> progress = new HashSet<Integer>();
        Thread watcher = new Thread(() -> {
            // Sampling waits until the controller exists, so states from before startup are not
            // recorded.
            while (Sib.controller == null)
            {
                Thread.yield();
            }
            while (watching)
            {
                Thread.yield();
                states.add(GameCanvas.gameState);
                if (GameCanvas.gameState == 8)
                {
                    progress.add(GameCanvas.loadProgress);
                }
            }
        });
        watcher.start();
        MidletHost.start();
        MidletHost.waitFor("the keypad layout screen", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 11);
        watching = false;
        // Joining before reading the sets ensures the watcher has stopped adding to these HashSets
        // and its writes are visible.
        watcher.join();
        assertTrue("the loading screen was shown", states.contains(8));
        // At least three distinct values means the bar was seen part-way through, not only at its
        // start and end.
        assertTrue("the loading bar moved: " + progress, progress.size() >= 3);
        for (int i = 0; i < 67; i++)
        {
            assertTrue("image " + i + " loaded", GameCanvas.images[i] != null);
        }

        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();
        assertEquals(5, GameCanvas.gameState);
    }
}
