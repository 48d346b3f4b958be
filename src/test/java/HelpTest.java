import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HelpTest
{
    // The pixels a line of the proportional font covers: a glyph box 8 wide at each advance.
    static int inkOf(String text)
    {
        int advance = 0;
        // Every glyph but the last adds its advance, and the last adds its full 8-wide box. "ab"
        // gives the width of 'a' plus 8. charWidths starts at the space, code 32.
        for (int i = 0; i < text.length() - 1; i++)
        {
            advance += MenuRenderer.charWidths[text.charAt(i) - 32];
        }
        return advance + 8;
    }

    // The help screen's second line, "plane movements:" being the first.
    static int secondLineInk() throws Exception
    {
        MidletHost.mainMenu();
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.FIRE);
        // Help lines start at row 29, 12 rows apart, so 29 + 12 + 6 is the second line's middle
        // row.
        MidletHost.waitFor("the help text", () -> GameCanvas.nextState == 10 && MidletHost.pixelsOf(12, 29 + 12 + 6) > 0);
        MidletHost.frames(2);
        int ink = MidletHost.pixelsOf(12, 29 + 12 + 6);
        // Key 9 leaves the help screen.
        MidletHost.press('9');
        MidletHost.mainMenu();
        return ink;
    }

    @Test
    public void helpShowsTheKeysOfTheChosenLayout() throws Exception
    {
        MidletHost.startToMainMenu();
        assertEquals("layout B", inkOf(MenuRenderer.helpLayoutB[1]), secondLineInk());
        LayoutTest.chooseLayout(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN);
        assertEquals("layout A", inkOf(MenuRenderer.helpLayoutA[1]), secondLineInk());
    }
}
