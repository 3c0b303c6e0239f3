/*
 * Plays level 0 to its goal with a file record store under a fresh home directory, then exits
 * through the menu. It then starts a second JVM that runs this class's main on the same store and
 * prints what the save restores. The parent matches only substrings of that output, so the printed
 * format and the asserted strings have to change together.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishLevelTest {

    @Test
    public void goalEndsTheLevelSavesAndTheNextStartContinues() throws Exception {
        // a record store in files, under a home of this test's own
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
        // Must be set before toMainMenu, because start passes it to MicroEmulator as --rms.
        GameDriver.rms = "file";
        GameDriver.toMainMenu(false);
        GameDriver.selectAndPlay(0);
        long end = System.currentTimeMillis() + 20000;
        // Holds right in half-second steps for as long as play (state 2) lasts. Reaching the goal
        // changes the state and ends the loop.
        while (GameDriver.getInt("gameState") == 2 && System.currentTimeMillis() < end) {
            GameDriver.hold(GameDriver.RIGHT, 500);
        }
        GameDriver.waitForState(14, 2000);
        assertEquals("the level-end screen counts the items", GameDriver.getInt("itemTotal"), GameDriver.getInt("collected"));
        // Fire comes only after the same 2.5-second pause the other tests give the level-end
        // screen.
        Thread.sleep(2500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 3000);
        assertEquals("the next level is open", 1, GameDriver.getInt("maxSelectableLevel"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 2000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(500);
        assertFalse("Exit ends the game and closes the record store", (Boolean) GameDriver.get("running"));

        // the MIDlet started again, as a phone does: a new JVM on the same record store
        Process second = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), "FinishLevelTest").redirectErrorStream(true).start();
        // readAllBytes returns once the child closes its output, so the waitFor that follows
        // cannot stall on a full pipe.
        String out = new String(second.getInputStream().readAllBytes());
        assertEquals(out, 0, second.waitFor());
        assertTrue("a save offers Continue and the select reaches level 1, with level 0's 3/3: " + out,
                out.contains("menu [72, 22, 85, 28, 33, 38] select 1 max 1 found 3 of 3"));
        // Fire on the question's default answer returns to the menu (0) and keeps the save.
        // Choosing yes reaches the select (11) with only level 0 open.
        assertTrue("a new game asks first; no keeps the save, yes starts over: " + out, out.contains("ask 17 no 0 yes 11 max 0"));
    }

    /** The second start: to the main menu, Continue, and what the level select shows. */
    public static void main(String[] args) throws Exception {
        // The child finds the parent's store through the user.home passed on its command line.
        GameDriver.rms = "file";
        GameDriver.toMainMenu(false);
        // Read before any key, so this is the menu as it opens. With a save it has one item more
        // than the five of a fresh start.
        String menu = java.util.Arrays.toString((int[]) GameDriver.get("menuItems"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 2000);
        // Left moves the select to level 0, so partValues prints level 0's found and total while
        // currentLevel still prints 1.
        GameDriver.press(GameDriver.LEFT);
        System.out.println("menu " + menu + " select " + GameDriver.getInt("currentLevel") + " max " + GameDriver.getInt("maxSelectableLevel")
                + " found " + GameDriver.getInt("partValues", 0) + " of " + GameDriver.getInt("partValues", 2));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        int ask = GameDriver.getInt("gameState");
        GameDriver.press(GameDriver.FIRE);
        int no = GameDriver.getInt("gameState");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Left moves the answer to yes, the way left and right pick between answers on the sound
        // prompt.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(300);
        System.out.println("ask " + ask + " no " + no + " yes " + GameDriver.getInt("gameState") + " max " + GameDriver.getInt("maxSelectableLevel"));
        // Ends the child without waiting for the game to stop, with the exit code 0 that the
        // parent asserts.
        System.exit(0);
    }
}
