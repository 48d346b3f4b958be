/*
 * Checks that the high-score table, the auto-fire and sound settings and the keypad layout survive
 * a restart, using a file-backed record store kept under a temporary user home. The test plays a
 * game far enough to enter the table, changes the settings and snapshots them with state().
 * nextRun then starts a second JVM running main, which prints a RECORDS line once the first screen
 * shows, and the test compares that line with the snapshot. Finally the test overwrites record 1
 * and expects the next run to come up with the default table and settings.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RecordsTest
{
    /**
     * Both processes build the line through this one method, so the snapshot and the child's
     * output share a single format and can be compared as plain strings.
     */
    static String state()
    {
        return GameCanvas.nextState + " layout " + GameCanvas.deviceType + "/" + GameCanvas.inputProfile + " auto-fire " + GameCanvas.autoFireOption
                + " sound off " + GameCanvas.soundDisabled + " " + Arrays.toString(GameCanvas.highScores) + " " + Arrays.toString(GameCanvas.highScoreNames);
    }

    // A later run, in a JVM of its own: what the game holds once its first screen shows.
    public static void main(String[] args) throws Exception
    {
        MidletHost.start("--rms", "file");
        // Either next state is accepted, so the same main serves the run with saved settings and
        // the run after corruption, whose expected line starts with 11.
        MidletHost.waitFor("the first screen", () -> GameCanvas.gameState == 5 && (GameCanvas.nextState == 0 || GameCanvas.nextState == 11));
        System.out.println("RECORDS " + state());
        // Exiting right after printing closes the child's output, so the parent's read loop hits
        // end of stream and waitFor returns.
        System.exit(0);
    }

    static String nextRun(File home) throws Exception
    {
        // The child uses the same Java installation and class path but gets the temporary
        // directory as user.home, so its file record store reads what this run wrote; stderr is
        // merged so one loop drains all output.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "RecordsTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(run.getInputStream()));
        String found = null;
        for (String line = out.readLine(); line != null; line = out.readLine())
        {
            if (line.startsWith("RECORDS "))
            {
                // Strips the 8-character "RECORDS " prefix; the last such line wins, and if none
                // appears null is returned and the comparison fails.
                found = line.substring(8);
            }
        }
        run.waitFor();
        return found;
    }

    @Test
    public void scoresSettingsAndLayoutOutliveARestartAndACorruptRecordFallsBackToTheDefaults() throws Exception
    {
        File home = Files.createTempDirectory("sib-home").toFile();
        // Set before the host starts so this JVM's file store also lands in the temporary home.
        System.setProperty("user.home", home.getPath());
        MidletHost.startToMainMenu("--rms", "file");

        // a game that enters the table: the U-boat of level 3, then the episode's end
        MidletHost.enableDeveloperKeys();
        MidletHost.play();
        MidletHost.developerKey('2');
        LevelsTest.inPlay(2);
        MidletHost.developerKey('9');
        LevelsTest.summaryThenNext(3);
        LevelsTest.inPlay(3);
        LevelsTest.bombTheBoss(10200, 1000);
        LevelsTest.summaryThenNext(4);
        LevelsTest.inPlay(4);
        HighScoreTest.endTheEpisode();
        MidletHost.waitFor("the name entry", () -> GameCanvas.nextState == 8);
        MidletHost.press(MidletHost.FIRE, MidletHost.FIRE, MidletHost.FIRE);
        MidletHost.waitFor("the table", () -> GameCanvas.nextState == 4);
        MidletHost.press(MidletHost.FIRE);
        MidletHost.mainMenu();

        // layout A, auto-fire on, sound off
        MidletHost.press(MidletHost.RIGHT, MidletHost.RIGHT, MidletHost.FIRE, MidletHost.UP, MidletHost.UP, MidletHost.UP, MidletHost.FIRE);
        MidletHost.mainMenu();
        MidletHost.press(MidletHost.RIGHT, MidletHost.FIRE, MidletHost.UP, MidletHost.UP, MidletHost.LEFT, MidletHost.DOWN, MidletHost.RIGHT,
                MidletHost.DOWN, MidletHost.LEFT, MidletHost.FIRE);
        MidletHost.mainMenu();
        String saved = state();
        // Only the text before the first " [" is checked here, since the score and name arrays
        // follow it.
        assertEquals("0 layout 0/0 auto-fire true sound off true", saved.substring(0, saved.indexOf(" [")));

        // The full line, including scores and names, must match after the restart.
        assertEquals("the next run", saved, nextRun(home));

        // Opens the existing store without creating one, then replaces record 1 with ten bytes.
        RecordStore store = RecordStore.openRecordStore("SibScores_", false);
        store.setRecord(1, new byte[10], 0, 10);
        store.closeRecordStore();
        assertEquals("a corrupt record, the defaults", "11 layout 3/1 auto-fire false sound off false "
                + "[4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000] [UAA, TAA, TAA, TAA, TAZ, UAA, TAZ, UAA]", nextRun(home));
    }
}
