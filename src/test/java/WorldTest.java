/*
 * Drives one play session from the main menu into play, then warps through levels 0 to 8 in turn.
 * On each level it checks the reported current level and that only level 8 starts with a dialog
 * showing. Except on level 3, it holds right and requires the player's first x to rise and
 * mapOffsetX to fall.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

    @Test
    public void everyLevelLoadsDrawsAndFollowsThePlayer() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);
        for (int level = 0; level <= 8; level++) {
            GameDriver.warp(level);
            assertEquals(level, GameDriver.getInt("currentLevel"));
            assertEquals("level 8 opens with its tutorial text", level == 8, (Boolean) GameDriver.get("showingDialog"));
            GameDriver.press(GameDriver.FIRE);
            if (level == 3) {
                // level 3's boss falls in front of the player and blocks the way (OutcomeTest)
                continue;
            }
            int[] x = GameDriver.ints("actorX");
            int startX = x[0];
            int cameraX = GameDriver.getInt("mapOffsetX");
            GameDriver.hold(GameDriver.RIGHT, 2500);
            assertTrue("level " + level + ": the player walks right", x[0] > startX);
            assertTrue("level " + level + ": the view follows", GameDriver.getInt("mapOffsetX") < cameraX);
        }
    }
}
