/*
 * Checks that holding fire charges the beam without putting shots in the air, and that releasing
 * it fires a ray as wide as the charge, which kills the first walker. The soft-left key then
 * spends the only bomb, which kills walkers on screen, and a second press with no bombs left
 * starts no bomb.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WeaponsTest
{
    /**
     * Counts live objects of kind 0 whose yPos is at least 10, which the test treats as walkers on
     * screen.
     */
    static boolean walkersOnScreen(int count)
    {
        int seen = 0;
        for (Grid walker : MidletHost.live(0))
        {
            if (walker.yPos >= 10)
            {
                seen++;
            }
        }
        return seen >= count;
    }

    @Test
    public void theHeldFireChargesTheMegaRayAndTheMegabombSpendsABombOnWhatIsOnScreen() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.play();

        MidletHost.down(MidletHost.FIRE);
        MidletHost.waitFor("the gauge", () -> GameCanvas.beamCharge >= 6);
        // A charge of 19 reappears as the beam width checked after release.
        MidletHost.waitFor("a full charge", () -> GameCanvas.beamCharge >= 19);
        MidletHost.waitFor("the first walker above the plane", () -> walkersOnScreen(1));
        assertEquals("no shot in the air", 0, GameCanvas.activeCounts[5]);
        MidletHost.up(MidletHost.FIRE);
        assertEquals("the ray's width", 19, GameCanvas.beamWidth);
        MidletHost.waitFor("the ray's kill", () -> GameCanvas.killCount == 1);
        assertEquals(0, GameCanvas.activeCounts[5]);

        MidletHost.waitFor("two walkers on screen", () -> walkersOnScreen(2));
        MidletHost.press(MidletHost.SOFT_LEFT);
        assertEquals("the bomb spent", 0, GameCanvas.bombs);
        // At least three kills means the ray's one kill plus at least two from the bomb, matching
        // the two walkers waited for.
        MidletHost.waitFor("the bomb's kills", () -> GameCanvas.killCount >= 3);
        assertEquals(0, GameCanvas.activeCounts[5]);
        MidletHost.waitFor("the bomb over", () -> GameCanvas.bombTimer == 0);

        MidletHost.press(MidletHost.SOFT_LEFT);
        // With bombs at 0 the press leaves the timer at 0, so no bomb started.
        assertEquals("no bomb left, no bomb", 0, GameCanvas.bombTimer);
        assertEquals(0, GameCanvas.bombs);
    }
}
