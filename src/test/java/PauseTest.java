/*
 * Checks that the right soft key pauses play and freezes scrollPos, and walks the pause menu:
 * sound toggle, auto-fire, resume, back to the main menu, and quit. It also makes a Form current
 * over the canvas, checking that hiding the canvas pauses the game. When the canvas is shown
 * again, the pause menu must stay over a frozen level until fire resumes it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest
{
    /**
     * Compares scrollPos across five frames; any change means the level is still moving.
     */
    static void assertFrozen() throws Exception
    {
        int scroll = GameCanvas.scrollPos;
        MidletHost.frames(5);
        assertEquals("the level stands still", scroll, GameCanvas.scrollPos);
    }

    @Test
    public void theMenuKeyOrAHiddenCanvasPausesAndEachPauseEntryWorks() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.play();
        MidletHost.press(MidletHost.SOFT_RIGHT);
        MidletHost.waitFor("the pause menu", () -> GameCanvas.gameState == 6);
        assertFrozen();

        // Down to entry 1 and fire turns sound off; fire again on the same entry turns it back on.
        MidletHost.press(MidletHost.DOWN, MidletHost.FIRE);
        assertTrue("sound off", GameCanvas.soundDisabled);
        MidletHost.press(MidletHost.FIRE);
        assertFalse("sound on", GameCanvas.soundDisabled);
        // Down to entry 2 turns auto-fire on, which must set both the option and the live flag.
        MidletHost.press(MidletHost.DOWN, MidletHost.FIRE);
        assertTrue("auto-fire on", GameCanvas.autoFireOption && GameCanvas.autoFire);
        // Two ups from entry 2 reach entry 0, which resumes play.
        MidletHost.press(MidletHost.UP, MidletHost.UP, MidletHost.FIRE);
        MidletHost.waitFor("play again", () -> GameCanvas.gameState == 1);
        MidletHost.waitFor("shots with no key held", () -> GameCanvas.activeCounts[5] > 0);

        Display display = Display.getDisplay(Sib.instance);
        // Making another Displayable current hides the canvas, which must set the paused flag.
        display.setCurrent(new Form("incoming call"));
        MidletHost.waitFor("the game paused", () -> GameCanvas.paused);
        display.setCurrent(Sib.controller);
        MidletHost.waitFor("the game shown again", () -> !GameCanvas.paused);
        // A hideTransition above 0 marks the pause menu shown over the returned game. Fire clears
        // it to 0, and the level moves again.
        assertTrue("the pause menu over the game", GameCanvas.hideTransition > 0);
        assertFrozen();
        final int scroll = GameCanvas.scrollPos;
        MidletHost.press(MidletHost.FIRE);
        assertEquals(0, GameCanvas.hideTransition);
        MidletHost.waitFor("the level moving", () -> GameCanvas.scrollPos != scroll);

        MidletHost.press(MidletHost.SOFT_RIGHT);
        MidletHost.waitFor("the pause menu", () -> GameCanvas.gameState == 6);
        // Entry 3 returns to the main menu.
        MidletHost.press(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN, MidletHost.FIRE);
        MidletHost.mainMenu();

        MidletHost.play();
        MidletHost.press(MidletHost.SOFT_RIGHT);
        MidletHost.waitFor("the pause menu", () -> GameCanvas.gameState == 6);
        // Up from entry 0 wraps to entry 4, the last one.
        MidletHost.press(MidletHost.UP);
        assertEquals("the last entry, quit", 4, GameCanvas.menuCursor);
        MidletHost.quitWith(MidletHost.FIRE);
        MidletHost.waitFor("the MIDlet destroyed", () -> MidletHost.hostLog.contains("notifyDestroyed"));
        assertEquals(2, GameCanvas.gameState);
    }
}
