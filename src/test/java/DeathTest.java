/*
 * Plays without firing so enemies reach the plane, and follows the lives count hit by hit. The
 * checks run in order: a body hit on level 0, then the respawn at 80,142 with invulnerability
 * running, then a second hit after level 0 is reloaded. A shot hit on level 2 comes next, and a
 * final hit ends the game and leads to the high score table.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeathTest
{
    // The plane sits still: the first walker of level 0 flies into it.
    static void hitByTheFirstWave(final int livesLeft) throws Exception
    {
        // Lives are compared exactly, so each call must be given the count expected after that
        // single hit.
        MidletHost.waitFor("the plane hit", () -> GameCanvas.player.state == 4);
        MidletHost.waitFor("a life lost", () -> GameCanvas.lives == livesLeft);
    }

    @Test
    public void bodiesAndShotsCostLivesThePlaneRespawnsAndTheLastLifeEndsTheGame() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.enableDeveloperKeys();
        MidletHost.play();
        hitByTheFirstWave(2);
        final Grid plane = GameCanvas.player;
        // The reference is kept, so the wait watches this same player object come back to state 1.
        MidletHost.waitFor("the plane back in play", () -> plane.state == 1);
        assertTrue("blinking while invulnerable", GameCanvas.invulnTimer > 0);
        assertEquals(80, plane.xPos);
        assertEquals(142, plane.yPos);

        MidletHost.developerKey('1');
        hitByTheFirstWave(1);

        // level 2 has no enemy whose body hits the plane: only shots can
        MidletHost.developerKey('2');
        MidletHost.waitFor("level 2", () -> GameCanvas.levelIndex == 2 && GameCanvas.gameState == 1 && !GameCanvas.levelLoading);
        MidletHost.waitFor("an enemy shot", () -> GameCanvas.activeCounts[4] > 0);
        MidletHost.waitFor("a life lost to a shot", () -> GameCanvas.lives == 0);
        assertEquals(2, GameCanvas.levelIndex);

        MidletHost.developerKey('1');
        // A hit with no lives left drops the count to -1 and sets gameState 7, game over.
        hitByTheFirstWave(-1);
        assertEquals("game over", 7, GameCanvas.gameState);
        MidletHost.waitFor("the high score table", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 4);
    }
}
