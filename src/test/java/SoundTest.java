/*
 * Checks that the title tune, sound 9, takes the gain set by the chosen device layout and is not
 * touched while sound is off. The sound objects here only keep their gain and never play, so the
 * gain of sounds[9] is the test's sole evidence that the game asked for the tune.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SoundTest
{
    // Pause, then "main menu": the game asks for the title tune, number 9.
    static void backToMainMenu() throws Exception
    {
        MidletHost.play();
        MidletHost.press(MidletHost.SOFT_RIGHT);
        LayoutTest.toMainMenu();
        MidletHost.mainMenu();
    }

    @Test
    public void theTitleTunePlaysAtTheGainOfTheLayoutUnlessTheSoundIsOff() throws Exception
    {
        MidletHost.startToLayoutScreen();
        // the third entry, a Nokia 6600, plays the tune at gain 96
        MidletHost.press(MidletHost.UP, MidletHost.FIRE);
        MidletHost.mainMenu();
        assertEquals(2, GameCanvas.deviceType);
        assertEquals(96, GameCanvas.sounds[9].getGain());

        // Picks another layout, then walks the settings menu to turn sound off.
        LayoutTest.chooseLayout(MidletHost.DOWN);
        MidletHost.press(MidletHost.RIGHT, MidletHost.FIRE, MidletHost.UP, MidletHost.RIGHT, MidletHost.DOWN, MidletHost.LEFT, MidletHost.FIRE);
        MidletHost.waitFor("sound off", () -> GameCanvas.soundDisabled && GameCanvas.nextState == 0);
        backToMainMenu();
        // The gain still at 96 shows that no tune request touched sound 9.
        assertEquals("no tune with the sound off", 96, GameCanvas.sounds[9].getGain());

        MidletHost.mainMenu();
        MidletHost.press(MidletHost.RIGHT, MidletHost.FIRE, MidletHost.UP, MidletHost.LEFT, MidletHost.DOWN, MidletHost.FIRE);
        MidletHost.waitFor("sound on", () -> !GameCanvas.soundDisabled && GameCanvas.nextState == 0);
        backToMainMenu();
        // With sound back on, the new layout's gain reaches the tune just as it reaches sound 0.
        assertEquals("the tune at the gain of the other tunes", GameCanvas.sounds[0].getGain(), GameCanvas.sounds[9].getGain());
    }
}
