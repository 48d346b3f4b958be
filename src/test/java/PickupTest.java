import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PickupTest
{
    @Test
    public void eachPickupKindOnThePlanesPathDoesItsJob() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.play();
        PlayTest.shootTheFirstWave();
        // level 0 then drops a life, a bomb, a weapon level, wingmen, a medal and a second life onto the plane
        MidletHost.waitFor("a life", () -> GameCanvas.lives == 4);
        MidletHost.waitFor("a bomb", () -> GameCanvas.bombs == 2);
        MidletHost.waitFor("a weapon level", () -> GameCanvas.weaponLevel == 1);
        MidletHost.waitFor("two wingmen", () -> GameCanvas.activeCounts[2] == 2);
        MidletHost.waitFor("a medal", () -> GameCanvas.levelMedals == 1);
        // 40 comes from four walkers at 10 each, and 100 from the medal.
        assertEquals(40 + 100, GameCanvas.score);
        // A life pickup at four lives becomes a medal instead: lives stay at 4 and the score gains
        // another 100.
        MidletHost.waitFor("the second life, come as a medal at four lives", () -> GameCanvas.levelMedals == 2);
        assertEquals(40 + 200, GameCanvas.score);
        assertEquals(4, GameCanvas.lives);
    }
}
