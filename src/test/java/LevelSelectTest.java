/*
 * Checks that a new game's level select cannot move past level 0, that soft-right goes back to the
 * main menu, and that starting level 0 puts the player inside the level in mode 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void selectBackLoadingAndPlay() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 2000);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("a new game reaches level 0 only", 0, GameDriver.getInt("selectedLevel"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForState(0, 2000);
        GameDriver.selectAndPlay(0);
        assertEquals(0, GameDriver.getInt("currentLevel"));
        assertTrue("the player stands in the level", GameDriver.ints("actorX")[0] > 0);
        assertEquals(0, GameDriver.bytes("actorMode")[0]);
    }
}
