/*
 * Checks the default high score table, then plays to the ending with invincibility and a bombed
 * boss, scoring between the 2000 and 1500 entries. A name is entered with the arrow keys, and the
 * table is checked for the shifted rows plus the new entry's score and level. A second game ends
 * with a low score, skips name entry and goes straight to the table.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class HighScoreTest
{
    // The episode's end through the developer key 8, from level play.
    static void endTheEpisode() throws Exception
    {
        // Key 8 jumps to the last level's stage clear. Its summary must show levelIndex 5 before
        // fire moves on to the ending text.
        MidletHost.developerKey('8');
        LevelsTest.summaryThenNext(5);
        MidletHost.waitFor("the ending scrolled through", () -> MenuRenderer.endingTimer == -1);
        MidletHost.press(MidletHost.FIRE);
    }

    @Test
    public void theDefaultTableThenANewHighScoreNamedInItsPlaceAndALowScoreStraightToTheTable() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.press(MidletHost.LEFT, MidletHost.LEFT, MidletHost.LEFT, MidletHost.FIRE);
        MidletHost.waitFor("the high score table", () -> GameCanvas.nextState == 4);
        // Before any game is played, scores, names and levels all equal the defaults.
        assertArrayEquals(GameCanvas.defaultScores, GameCanvas.highScores);
        assertArrayEquals(GameCanvas.defaultNames, GameCanvas.highScoreNames);
        assertArrayEquals("levels, shown as lvN with A or B", GameCanvas.defaultLevels, GameCanvas.highScoreLevels);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();

        // the huge bomber's 1500 points and more: between 2000 and 1500
        MidletHost.enableDeveloperKeys();
        MidletHost.play();
        MidletHost.developerKey('7');
        MidletHost.developerKey('9');
        LevelsTest.summaryThenNext(1);
        LevelsTest.inPlay(1);
        LevelsTest.bombTheBoss(20200, 1500);
        LevelsTest.summaryThenNext(2);
        LevelsTest.inPlay(2);
        int score = GameCanvas.score;
        endTheEpisode();
        MidletHost.waitFor("the name entry", () -> GameCanvas.nextState == 8);
        // selectedRank matches the array index the score lands at, 6 here. The name starts as TAZ.
        assertEquals("6th place", 6, MenuRenderer.selectedRank);
        assertEquals("TAZ", new String(MenuRenderer.nameChars));
        // Up turns T into U, right moves to the second letter, and down wraps its A to Z, giving
        // UZZ. The entry stays open after this fire, as the next keys still edit the name.
        MidletHost.press(MidletHost.UP, MidletHost.RIGHT, MidletHost.DOWN, MidletHost.FIRE);
        assertEquals("UZZ", new String(MenuRenderer.nameChars));
        // Left returns to the second letter and up wraps Z to A, so the stored name is UAZ, as the
        // table shows.
        MidletHost.press(MidletHost.LEFT, MidletHost.UP, MidletHost.FIRE, '5');
        MidletHost.waitFor("the table", () -> GameCanvas.nextState == 4);
        assertEquals("the new entry blinks", 6, MenuRenderer.selectedRank);
        assertEquals("[UAA, TAA, TAA, TAA, TAZ, UAA, UAZ, TAZ]", Arrays.toString(GameCanvas.highScoreNames));
        // The new score sits at index 6, between 2000 and 1500, and the lower entries move down
        // one place.
        assertEquals("[4500, 4000, 3500, 3000, 2500, 2000, " + score + ", 1500]", Arrays.toString(GameCanvas.highScores));
        assertEquals("the level reached", 4, GameCanvas.highScoreLevels[6]);
        MidletHost.press(MidletHost.FIRE);

        MidletHost.play();
        endTheEpisode();
        MidletHost.waitFor("straight to the table", () -> GameCanvas.nextState == 4);
        // -1 means no rank is selected: this game's lower score skips name entry and leaves the
        // earlier entry at index 6.
        assertEquals(-1, MenuRenderer.selectedRank);
        assertEquals(score, GameCanvas.highScores[6]);
    }
}
