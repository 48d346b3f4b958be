/*
 * Taps fire until the four walkers of level 0's first wave are shot down, checking 40 points and
 * three lives. It then holds each direction in turn to drive the plane to each edge of the screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest
{
    // Tapped fire until the first wave of level 0, four walkers straight at the plane, is shot down.
    static void shootTheFirstWave() throws Exception
    {
        // The loop stops as soon as killCount reaches 4, or after 100 taps, and the assertion
        // below reports any shortfall.
        for (int taps = 0; GameCanvas.killCount < 4 && taps < 100; taps++)
        {
            MidletHost.press(MidletHost.FIRE);
        }
        assertEquals("walkers shot down", 4, GameCanvas.killCount);
    }

    @Test
    public void thePlaneMovesWithinTheScreenAndItsShotsKillTheFirstWave() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.play();
        shootTheFirstWave();
        assertEquals("10 a walker", 40, GameCanvas.score);
        assertEquals(3, GameCanvas.lives);

        final Grid plane = GameCanvas.player;
        MidletHost.down(MidletHost.LEFT);
        // The plane stops at 12 and 148 across, and at 12 and 144 down.
        MidletHost.waitFor("the left edge", () -> plane.xPos == 12);
        MidletHost.up(MidletHost.LEFT);
        MidletHost.down(MidletHost.RIGHT);
        MidletHost.waitFor("the right edge", () -> plane.xPos == 148);
        MidletHost.up(MidletHost.RIGHT);
        MidletHost.down(MidletHost.UP);
        MidletHost.waitFor("the top", () -> plane.yPos == 12);
        MidletHost.up(MidletHost.UP);
        MidletHost.down(MidletHost.DOWN);
        MidletHost.waitFor("the bottom", () -> plane.yPos == 144);
        // Ten more frames with down still held must leave the plane at 144, and at 148 across from
        // the earlier move right.
        MidletHost.frames(10);
        assertEquals(144, plane.yPos);
        assertEquals(148, plane.xPos);
        MidletHost.up(MidletHost.DOWN);
    }
}
