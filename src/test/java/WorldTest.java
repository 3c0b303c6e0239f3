import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {

    @Test
    public void everyLevelLoadsDrawsAndFollowsThePlayer() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);
        for (int level = 0; level <= 8; level++) {
            GameDriver.press(GameDriver.STAR);
            GameDriver.waitForState(13, 1000);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(11, 1000);
            for (int i = 0; i < level; i++) {
                GameDriver.press(GameDriver.RIGHT);
            }
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(9, 2000);
            long end = System.currentTimeMillis() + 8000;
            while (GameDriver.getInt("gameState") != 2 && System.currentTimeMillis() < end) {
                GameDriver.press(GameDriver.FIRE);
            }
            assertEquals("level " + level + " plays", 2, GameDriver.getInt("gameState"));
            assertEquals(level, GameDriver.getInt("currentLevel"));
            assertEquals("level 8 opens with its tutorial text", level == 8, (Boolean) GameDriver.get("showingDialog"));
            GameDriver.press(GameDriver.FIRE);
            int[] x = GameDriver.ints("actorX");
            int startX = x[0];
            int cameraX = GameDriver.getInt("cameraX2");
            GameDriver.hold(GameDriver.RIGHT, 2500);
            assertTrue("level " + level + ": the player walks right", x[0] > startX);
            assertTrue("level " + level + ": the view follows", GameDriver.getInt("cameraX2") < cameraX);
        }
    }
}
