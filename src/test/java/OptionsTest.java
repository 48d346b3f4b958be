/*
 * Changes auto-fire and sound on the options screen and accepts, then checks both flags and bytes
 * 72 and 73 of the saved record. It then makes the opposite changes and cancels, checking that the
 * saved values stay. Finally it plays and waits for auto-fire to shoot with no key held.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsTest
{
    static void openOptions() throws Exception
    {
        MidletHost.mainMenu();
        MidletHost.press(MidletHost.RIGHT, MidletHost.FIRE);
        MidletHost.waitFor("the options screen", () -> GameCanvas.nextState == 2);
    }

    @Test
    public void acceptSavesAutoFireAndSoundAndCancelLeavesThem() throws Exception
    {
        MidletHost.startToMainMenu();
        openOptions();
        // up to the sound toggle, up to auto-fire (off), over to on, down to sound, over to off, down to cancel, over to accept
        MidletHost.press(MidletHost.UP, MidletHost.UP, MidletHost.LEFT, MidletHost.DOWN, MidletHost.RIGHT, MidletHost.DOWN, MidletHost.LEFT);
        // On the bottom row, left lands on accept (0) and right on cancel (1).
        assertEquals("on accept", 0, MenuRenderer.selectedOption);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();
        assertTrue(GameCanvas.autoFireOption);
        assertTrue(GameCanvas.soundDisabled);
        RecordStore store = RecordStore.openRecordStore("SibScores_", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Both flags are saved as 1, in bytes 72 and 73.
        assertArrayEquals("saved", new byte[] {1, 1}, new byte[] {record[72], record[73]});

        openOptions();
        // auto-fire off and sound on, then cancel
        MidletHost.press(MidletHost.UP, MidletHost.UP, MidletHost.RIGHT, MidletHost.DOWN, MidletHost.LEFT, MidletHost.DOWN, MidletHost.RIGHT);
        // This sequence ends with right, so the cursor sits on cancel.
        assertEquals("on cancel", 1, MenuRenderer.selectedOption);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();
        // After cancel, both flags keep the values accepted before.
        assertTrue("left as it was", GameCanvas.autoFireOption && GameCanvas.soundDisabled);

        MidletHost.play();
        // No fire key is pressed, so any shot shows auto-fire is on in play.
        MidletHost.waitFor("auto-fire: shots with no key", () -> GameCanvas.activeCounts[5] > 0);
    }
}
