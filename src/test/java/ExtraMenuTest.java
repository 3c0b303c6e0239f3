/*
 * Shows that '*' in play opens the extra menu only after the key sequence, here entered from the
 * pause menu. It then checks the extra menu's first item as a toggle and its second item as a warp
 * that opens every level in the select.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExtraMenuTest {

    @Test
    public void keySequenceStarOpensTheExtraMenuAndItsWarp() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.selectAndPlay(0);
        // Without the sequence, '*' leaves the state at 2 (play). Soft-left then opens the pause
        // menu, where the sequence is typed before fire returns to play.
        GameDriver.press(GameDriver.STAR);
        assertEquals("'*' alone does nothing", 2, GameDriver.getInt("gameState"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.enterKeySequence();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(2, 1000);
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForState(13, 1000);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the first item toggles", ((boolean[]) GameDriver.get("optionFlags"))[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 2000);
        // Nine presses is one more than levels 0 to 8 need, so the select ends on 8 and does not
        // go past it.
        assertEquals("the warp opens every level", 8, GameDriver.getInt("maxSelectableLevel"));
        for (int i = 0; i < 9; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(8, GameDriver.getInt("selectedLevel"));
    }
}
