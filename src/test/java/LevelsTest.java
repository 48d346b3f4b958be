/*
 * Plays the whole episode with invincibility, using developer key 9 to skip levels. On levels 1
 * and 3 it sinks the boss with megabombs, checking that the boss fired and paid at least its
 * worth. Helpers scan the live objects of pool 0 for the boss and for any part still open to hits,
 * and step through each stage-clear summary to the next level. HighScoreTest reuses these helpers.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelsTest
{
    /**
     * Returns the first live object in pool 0 with the given kind, or null while none is alive.
     */
    static Grid boss(int kind)
    {
        for (Grid grid : MidletHost.live(0))
        {
            if (grid.kind == kind)
            {
                return grid;
            }
        }
        return null;
    }

    /**
     * True while any live pool 0 object is hittable and has health left.
     */
    static boolean partOpen()
    {
        for (Grid grid : MidletHost.live(0))
        {
            if (grid.hittable && grid.health > 0)
            {
                return true;
            }
        }
        return false;
    }

    // Megabombs on whatever part of the boss is open to fire, until it has sunk.
    static void bombTheBoss(int kind, int worth) throws Exception
    {
        MidletHost.waitFor("the boss", () -> boss(kind) != null);
        Grid boss = boss(kind);
        int scoreBefore = GameCanvas.score;
        int shots = 0;
        // The boss's own object is watched, so the loop ends when its slot is freed.
        while (!boss.free)
        {
            // Keeps the largest number of enemy shots seen at once, for the check that the boss
            // fired.
            shots = Math.max(shots, GameCanvas.activeCounts[4]);
            // Drops a bomb only with the plane in state 1, bombTimer back at 0 and some part open.
            // Otherwise one frame passes and the check repeats.
            if (GameCanvas.player.state == 1 && GameCanvas.bombTimer == 0 && partOpen())
            {
                if (GameCanvas.bombs == 0)
                {
                    // With no bombs left, the developer action on the right soft key refills them
                    // (four, as CheatTest shows) before the left soft key drops one.
                    MidletHost.developerKey(MidletHost.SOFT_RIGHT);
                }
                MidletHost.press(MidletHost.SOFT_LEFT);
            }
            else
            {
                MidletHost.frames(1);
            }
        }
        assertTrue("the boss fired", shots > 0);
        assertTrue("the boss's worth scored", GameCanvas.score - scoreBefore >= worth);
    }

    static void summaryThenNext(final int nextLevel) throws Exception
    {
        // The summary is gameState 5 with nextState 7, and by then levelIndex already names the
        // next level, so callers pass that number.
        MidletHost.waitFor("the stage-clear summary", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 7);
        assertEquals(nextLevel, GameCanvas.levelIndex);
        MidletHost.frames(3);
        MidletHost.press(MidletHost.FIRE);
    }

    static void inPlay(final int level) throws Exception
    {
        MidletHost.waitFor("level " + level + " in play", () -> GameCanvas.gameState == 1 && GameCanvas.levelIndex == level
                && !GameCanvas.levelLoading && GameCanvas.player.state == 1);
    }

    @Test
    public void theEpisodePlaysThroughBannersBriefingsBossesSummariesAndTheEnding() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.enableDeveloperKeys();
        MidletHost.play();
        MidletHost.developerKey('7');
        assertTrue("invincible", GameCanvas.invincible);
        MidletHost.waitFor("the level banner", () -> GameCanvas.levelBanner);
        MidletHost.waitFor("the banner gone", () -> !GameCanvas.levelBanner);
        MidletHost.developerKey('9');

        summaryThenNext(1);
        inPlay(1);
        MidletHost.waitFor("the briefing", () -> GameCanvas.messageActive);
        MidletHost.waitFor("its five lines, two at a time", () -> GameCanvas.messageLine == 6);
        bombTheBoss(20200, 1500);

        summaryThenNext(2);
        inPlay(2);
        // Level 2, reached through the summary, keeps playerType 1, while level 4 below has
        // playerType 0.
        assertEquals("level 2 through \"play\", same plane", 1, GameCanvas.playerType);
        MidletHost.developerKey('9');
        summaryThenNext(3);
        inPlay(3);
        bombTheBoss(10200, 1000);

        summaryThenNext(4);
        inPlay(4);
        assertEquals("level 4 with the other plane", 0, GameCanvas.playerType);
        MidletHost.developerKey('9');
        summaryThenNext(5);
        // After the last summary the ending text, nextState 9, scrolls until endingTimer reaches
        // -1; fire then leads to name entry.
        MidletHost.waitFor("the ending text", () -> GameCanvas.nextState == 9);
        MidletHost.waitFor("the ending scrolled through", () -> MenuRenderer.endingTimer == -1);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.waitFor("game over, then the name entry", () -> GameCanvas.gameState == 5 && GameCanvas.nextState == 8);
    }
}
