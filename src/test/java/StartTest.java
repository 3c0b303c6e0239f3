/*
 * Goes through the startup screens one fire at a time, without toMainMenu. The first logo has a
 * background image, the sound prompt opens on yes and right and left move between its answers, yes
 * turns sound on, and the main menu without a save lists five items.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogosPromptTitleAndMenu() throws Exception {
        GameDriver.start();
        GameDriver.waitForState(4, 5000);
        assertNotNull("first logo", GameDriver.get("backgroundImage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(5, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(7, 3000);
        assertTrue((Boolean) GameDriver.get("yesSelected"));
        GameDriver.press(GameDriver.RIGHT);
        assertFalse((Boolean) GameDriver.get("yesSelected"));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(6, 3000);
        assertTrue("sound prompt answered yes", (Boolean) GameDriver.get("soundEnabled"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 5000);
        assertArrayEquals(new int[] {22, 85, 28, 33, 38}, (int[]) GameDriver.get("menuItems"));
    }
}
