/*
 * Checks that the developer keys, star then one key, do nothing until 1984 is entered on the
 * options screen. It then exercises each key in turn: invincibility on 7, a weapon level on #,
 * four bombs on the right soft key, the debug overlay on the left soft key and a frame-rate step
 * on 0. The level keys 1 to 6 follow, then 9, which ends a level, and 8, which jumps to the stage
 * clear of the last level.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CheatTest
{
    /**
     * Sends one developer key and waits until the given level is loaded and running with the plane
     * in state 1. Keys do not map to levels one to one: 3 loads level 4 and 6 loads level 9.
     */
    static void loads(int key, final int level) throws Exception
    {
        MidletHost.developerKey(key);
        MidletHost.waitFor("level " + level, () -> GameCanvas.levelIndex == level && GameCanvas.gameState == 1
                && !GameCanvas.levelLoading && GameCanvas.player.state == 1);
    }

    @Test
    public void afterNineteenEightyFourOnTheOptionsScreenStarWithAKeyDoesItsJob() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.play();
        // Without the code, star then 7 must leave invincibility off.
        MidletHost.press(MidletHost.STAR, '7');
        assertFalse("no developer keys before the code", GameCanvas.invincible);
        MidletHost.press(MidletHost.SOFT_RIGHT);
        MidletHost.waitFor("the pause menu", () -> GameCanvas.gameState == 6);
        MidletHost.press(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN, MidletHost.FIRE);
        MidletHost.mainMenu();

        MidletHost.enableDeveloperKeys();
        MidletHost.play();
        MidletHost.developerKey('7');
        assertTrue("invincible", GameCanvas.invincible);
        MidletHost.developerKey(MidletHost.POUND);
        assertEquals("weapon level", 1, GameCanvas.weaponLevel);
        MidletHost.developerKey(MidletHost.SOFT_RIGHT);
        assertEquals("four bombs", 4, GameCanvas.bombs);
        MidletHost.developerKey(MidletHost.SOFT_LEFT);
        assertTrue("debug overlay", GameCanvas.debugMode);
        MidletHost.frames(5);
        assertEquals("the overlay draws", 1, GameCanvas.gameState);
        // The rate is dropped to 40 so the step to 45 can be seen, then set back to the 100 that
        // MidletHost uses for every test.
        GameCanvas.frameRate = 40;
        MidletHost.developerKey('0');
        assertEquals("frame rate up by 5", 45, GameCanvas.frameRate);
        GameCanvas.frameRate = 100;

        loads('2', 2);
        loads('3', 4);
        loads('4', 5);
        loads('5', 7);
        loads('6', 9);
        loads('1', 0);
        MidletHost.developerKey('9');
        // After 9 the level ends with nextState 7 and levelIndex already advanced to 1; fire then
        // moves on from the summary.
        MidletHost.waitFor("level 0 ended", () -> GameCanvas.nextState == 7 && GameCanvas.levelIndex == 1);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.waitFor("level 1", () -> GameCanvas.gameState == 1 && GameCanvas.levelIndex == 1);
        MidletHost.developerKey('8');
        MidletHost.waitFor("the stage clear of the last level", () -> GameCanvas.nextState == 7 && GameCanvas.levelIndex == 5);
    }
}
