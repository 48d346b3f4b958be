/*
 * Covers the keypad layout screen: its six entries with a cursor that wraps both ways, and the
 * chosen layout saved in byte 74 of record 1 of the SibScores_ record store. It checks which keys
 * move, fire, bomb and pause under layouts A and C, then lets the autodetect entry pick a layout
 * from the microedition.platform property. HelpTest reuses chooseLayout.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LayoutTest
{
    // From the main menu: the keypad layout screen, the cursor moved, select.
    static void chooseLayout(int... moves) throws Exception
    {
        MidletHost.mainMenu();
        // Two rights from the first entry reach the keypad layout entry, and fire opens it.
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.FIRE);
        MidletHost.waitFor("the keypad layout screen", () -> GameCanvas.nextState == 11);
        MidletHost.press(moves);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();
        // The store is opened with createIfNecessary false, so the test fails if the game never
        // saved. Byte 74 must equal the deviceType just chosen.
        RecordStore store = RecordStore.openRecordStore("SibScores_", false);
        assertEquals("the layout saved", GameCanvas.deviceType, store.getRecord(1)[74]);
        store.closeRecordStore();
    }

    static void toMainMenu() throws Exception
    {
        // Expects the pause menu to open. Three downs from entry 0 reach entry 3, which returns to
        // the main menu.
        MidletHost.waitFor("the pause menu", () -> GameCanvas.gameState == 6);
        MidletHost.press(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN, MidletHost.FIRE);
    }

    @Test
    public void theSixEntriesWrapAndTheChosenLayoutDecidesTheKeys() throws Exception
    {
        MidletHost.startToMainMenu();
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.FIRE);
        MidletHost.waitFor("the keypad layout screen", () -> GameCanvas.nextState == 11);
        // The screen opens on the layout in use. On a first run, fire chose layout B, which is
        // entry 3.
        assertEquals("the cursor on the current layout", 3, MenuRenderer.selectedOption);
        // From 3, three downs go to 4, then 5, then wrap to 0.
        MidletHost.press(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN);
        assertEquals("wrapped past the last", 0, MenuRenderer.selectedOption);
        MidletHost.press(MidletHost.UP);
        assertEquals("wrapped past the first", 5, MenuRenderer.selectedOption);
        // Down from 5 wraps to 0, layout A, which gives deviceType 0 and inputProfile 0.
        MidletHost.press(MidletHost.DOWN, MidletHost.FIRE);
        MidletHost.mainMenu();
        assertEquals("layout A", 0, GameCanvas.deviceType);
        assertEquals(0, GameCanvas.inputProfile);

        // layout A: 2 no longer moves the plane, 1 fires, # bombs, the left soft key opens the menu
        MidletHost.play();
        final Grid plane = GameCanvas.player;
        // Holding 2 for five frames must leave the plane on its starting row, 142.
        MidletHost.down('2');
        MidletHost.frames(5);
        assertEquals(142, plane.yPos);
        MidletHost.up('2');
        MidletHost.down(MidletHost.UP);
        MidletHost.waitFor("the plane moving up", () -> plane.yPos < 130);
        MidletHost.up(MidletHost.UP);
        MidletHost.press('1');
        assertTrue("shots", GameCanvas.activeCounts[5] > 0);
        MidletHost.press(MidletHost.POUND);
        assertEquals("the bomb spent", 0, GameCanvas.bombs);
        MidletHost.press(MidletHost.SOFT_LEFT);
        toMainMenu();

        // layout C: 7 bombs
        chooseLayout(MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN, MidletHost.DOWN);
        // The cursor opened on entry 0, so four downs reach entry 4, layout C. Its deviceType 4
        // and inputProfile 2 are separate numbers.
        assertEquals("layout C", 4, GameCanvas.deviceType);
        assertEquals(2, GameCanvas.inputProfile);
        MidletHost.play();
        MidletHost.press('7');
        assertEquals("the bomb spent", 0, GameCanvas.bombs);
        // Under layout C the right soft key opens the pause menu.
        MidletHost.press(MidletHost.SOFT_RIGHT);
        toMainMenu();

        // autodetect: the platform names a Nokia 3660
        System.setProperty("microedition.platform", "Nokia3660");
        // One down from layout C reaches entry 5, autodetect, which must derive deviceType 1 and
        // inputProfile 1 from the property just set.
        chooseLayout(MidletHost.DOWN);
        assertEquals("detected", 1, GameCanvas.deviceType);
        assertEquals(1, GameCanvas.inputProfile);
    }
}
