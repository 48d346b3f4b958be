/*
 * Drives the about screen from the main menu. It checks that the second header line reads "version
 * " plus the MIDlet-Version attribute of the suite's manifest, and that this line's drawn pixel
 * count matches the proportional-font width. It then samples the same 24 screen rows twice, six
 * frames apart, to see the credits move. The right soft key then leads back to the main menu.
 */
import java.io.FileInputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class AboutTest
{
    @Test
    public void aboutShowsTheSuitesVersionThenScrollsTheCreditsAndAKeyGoesBack() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.press(MidletHost.LEFT, MidletHost.LEFT, MidletHost.FIRE);
        MidletHost.waitFor("the about screen", () -> GameCanvas.nextState == 3);
        String version = new Manifest(new FileInputStream("src/main/midlet/MANIFEST.MF")).getMainAttributes().getValue("MIDlet-Version");
        assertEquals("version " + version, MenuRenderer.creditsHeader[1]);
        // Places the header block in 208 rows at 12 rows a line plus 24. With a 4-line header, for
        // instance, top is (208 - 48 - 24) / 2 = 68, and the version line's middle row is top + 12
        // + 6 = 86.
        final int top = (208 - MenuRenderer.creditsHeader.length * 12 - 24) / 2;
        MidletHost.waitFor("the header drawn", () -> MidletHost.pixelsOf(12, top + 12 + 6) > 0);
        // Two more frames pass before the exact count is compared with the ink the text should
        // cover.
        MidletHost.frames(2);
        assertEquals("the version line", HelpTest.inkOf(MenuRenderer.creditsHeader[1]), MidletHost.pixelsOf(12, top + 12 + 6));

        // Waits until 5.5 seconds have passed since MenuRenderer.stateTime before the rows are
        // sampled.
        MidletHost.waitFor("the credits", () -> System.currentTimeMillis() - MenuRenderer.stateTime > 5500);
        int[] rows = new int[24];
        for (int y = 0; y < rows.length; y++)
        {
            rows[y] = MidletHost.pixelsOf(12, 100 + y);
        }
        MidletHost.frames(6);
        int[] later = new int[24];
        for (int y = 0; y < later.length; y++)
        {
            later[y] = MidletHost.pixelsOf(12, 100 + y);
        }
        // Any difference in the 24 per-row counts counts as scrolling. The arrays are compared as
        // strings, so a failure prints both samples.
        assertNotEquals("the credits scroll", java.util.Arrays.toString(rows), java.util.Arrays.toString(later));

        MidletHost.press(MidletHost.SOFT_RIGHT);
        MidletHost.mainMenu();
    }
}
