/*
 * Walks the main menu's items in turn. It toggles sound twice, scrolls help and leaves it with
 * soft-right, then scrolls the credits to their end and leaves them with fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void soundItemHelpAndCreditsScreens() throws Exception {
        GameDriver.toMainMenu(false);
        // Sound was refused at the prompt, so the first fire on this item turns it on and the
        // second turns it off.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the sound item turns sound on", (Boolean) GameDriver.get("soundEnabled"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("soundEnabled"));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(12, 1000);
        // On the help screen, menuIndex holds the scroll position.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("help scrolls down", 2, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 1000);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(18, 1000);
        // Forty downs go past the credits' end, so a final index between 1 and 39 shows that the
        // scroll stops.
        for (int i = 0; i < 40; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        int end = GameDriver.getInt("menuIndex");
        assertTrue("credits scroll, then stop at their end", end > 0 && end < 40);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 1000);
    }
}
