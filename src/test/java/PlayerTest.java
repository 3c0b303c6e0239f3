/*
 * Checks the player's moves on level 0, and then the swing on level 4, by reading slot 0's x, y
 * and mode from the static actor arrays. The steps run in sequence, each starting from where the
 * one before left the player. Held keys use keyPressed and keyReleased directly, because press
 * would release them too soon.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest {

    static int x() throws Exception {
        return GameDriver.ints("actorX")[0];
    }

    static int y() throws Exception {
        return GameDriver.ints("actorY")[0];
    }

    static int mode() throws Exception {
        return GameDriver.bytes("actorMode")[0];
    }

    /**
     * Asserts after up to 3 seconds, so a wrong or late mode fails right here.
     */
    static void waitForMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (mode() != mode && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(mode, mode());
    }

    @Test
    public void walkJumpCrouchCrawlWhipClimbAndSwing() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);
        int start = x();
        // A 130 ms hold only turns the player to face left, moving it no more than 32 pixels.
        GameDriver.hold(GameDriver.LEFT, 130);
        assertTrue("the first press turns, at most one step", x() >= start - 32);
        GameDriver.hold(GameDriver.LEFT, 500);
        assertTrue("then the player walks", x() < start - 32);

        int ground = y();
        // The rise is read right after press returns, while the player is still in mode 1.
        GameDriver.press(GameDriver.UP);
        assertEquals(1, mode());
        assertTrue("a jump rises", y() < ground);
        waitForMode(0);
        assertEquals("and lands", ground, y());
        int before = x();
        // 51 is the '3' key, and its jump must carry the player more than 200 pixels right.
        GameDriver.press(51);
        waitForMode(0);
        assertTrue("'3' jumps up and right", x() > before + 200);

        // Down is held, not pressed, because the crouch (mode 7) lasts only while it is down, and
        // releasing it returns to mode 0.
        GameDriver.screen.keyPressed(GameDriver.DOWN);
        waitForMode(7);
        before = x();
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertTrue("crouched, the player crawls", x() > before);
        GameDriver.screen.keyReleased(GameDriver.DOWN);
        waitForMode(0);

        GameDriver.press(GameDriver.FIRE);
        assertEquals("'5' throws the whip", 5, mode());
        assertTrue("and its shape is drawn", GameDriver.getInt("whipSlot") >= 0);
        waitForMode(0);

        // the ledge at row 7, columns 14-17: from its right, facing it, '1' jumps to it
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        // The player walks past x 1240 and then back under 1200, so it stands right of the ledge
        // facing left. The 300 ms lets it settle before '1' (49) jumps.
        while (x() < 1240) {
            Thread.sleep(5);
        }
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        GameDriver.screen.keyPressed(GameDriver.LEFT);
        while (x() > 1200) {
            Thread.sleep(5);
        }
        GameDriver.screen.keyReleased(GameDriver.LEFT);
        Thread.sleep(300);
        // Mode 2 follows the jump, and up then ends in mode 0 more than 256 pixels, four 64-pixel
        // rows, above the ground.
        GameDriver.press(49);
        waitForMode(2);
        GameDriver.press(GameDriver.UP);
        waitForMode(0);
        assertTrue("the ledge is climbed", y() < ground - 256);

        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        // 24 * 64 + 32 = 1568, the middle of column 24, where holding up reaches the vine (mode
        // 9).
        while (x() < 24 * 64 + 32) {
            Thread.sleep(10);
        }
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        GameDriver.screen.keyPressed(GameDriver.UP);
        waitForMode(9);
        int climbed = y();
        Thread.sleep(500);
        GameDriver.screen.keyReleased(GameDriver.UP);
        assertTrue("on the vine, up climbs", y() < climbed);
        // Right at the vine's edge leaves mode 9 unchanged. '3' then jumps off (mode 1), a bar met
        // during the jump gives mode 10, and holding right keeps it.
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertEquals("at the vine's edge", 9, mode());
        GameDriver.press(51);
        assertEquals("'3' jumps off the vine", 1, mode());
        waitForMode(10);
        GameDriver.hold(GameDriver.RIGHT, 500);
        assertEquals("the bar met in the jump is held", 10, mode());
        GameDriver.press(GameDriver.DOWN);
        waitForMode(0);

        // level 4 has an anchor eight columns in: the whip swings the player on it
        GameDriver.warp(4);
        waitForMode(0);
        // Fire at level 4's start reaches mode 4 on the anchor, and x changes as the swing moves.
        GameDriver.press(GameDriver.FIRE);
        waitForMode(4);
        int swingStart = x();
        Thread.sleep(400);
        assertNotEquals("the swing moves along its curve", swingStart, x());
        GameDriver.press(GameDriver.UP);
        assertEquals("'2' jumps off the swing", 1, mode());
    }
}
