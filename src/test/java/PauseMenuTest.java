/*
 * Goes through each pause-menu item from play: resume keeps the player's position, restart puts it
 * back, instructions show as a dialog over play, sound toggles, and the last item quits to the
 * main menu. Both soft keys open the menu (state 8).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseMenuResumeRestartInstructionsSoundQuit() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.selectAndPlay(0);
        GameDriver.hold(GameDriver.RIGHT, 1000);
        int walked = GameDriver.ints("actorX")[0];
        // The pause menu opens on its first item, so fire here resumes.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForState(8, 1000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 1000);
        assertEquals("resume keeps the player where it was", walked, GameDriver.ints("actorX")[0]);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(8, 1000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 1000);
        assertTrue("restart puts the player back at the start", GameDriver.ints("actorX")[0] < walked);

        // The state goes straight back to 2 with showingDialog set, so the instructions are drawn
        // over the level until fire closes them.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 1000);
        assertTrue("instructions show over the level", (Boolean) GameDriver.get("showingDialog"));
        GameDriver.press(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("showingDialog"));

        GameDriver.press(GameDriver.SOFT_LEFT);
        // The fourth item turns sound on, because it was refused at the prompt. The fifth item
        // quits to the main menu.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the sound item turns sound on", (Boolean) GameDriver.get("soundEnabled"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 2000);
    }
}
