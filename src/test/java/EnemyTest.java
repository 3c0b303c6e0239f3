/*
 * Plays one session across several warped levels and checks actor behaviour by reading
 * GameScreen's static actor arrays through GameDriver's reflection. The key sequence has to be
 * entered before play, because warp depends on '*' opening the extra menu. Every warp reloads a
 * level, so actor slots are looked up again after it. Each wait polls until a time limit and does
 * not fail by itself, so a timeout shows up in the assert that follows it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {

    /** The slot of the first live actor of this type, or -1. */
    static int find(int type) throws Exception {
        byte[] types = GameDriver.bytes("actorKind");
        // Starts at 1 because slot 0 is the player throughout these tests, so a player with a
        // matching type is never returned.
        for (int slot = 1; slot < types.length; slot++) {
            if (types[slot] == type) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Holds right until the player's x reaches x or 8 seconds pass, and returns either way, so the
     * caller's next assert is what catches a short walk.
     */
    static void walkTo(int x) throws Exception {
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        long end = System.currentTimeMillis() + 8000;
        while (GameDriver.ints("actorX")[0] < x && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
    }

    @Test
    public void actorsComeAliveActAndTheirContactsAndWhipHitsWork() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);

        // level 1: a monkey that shoots, then a checkpoint
        GameDriver.warp(1);
        int waiting = GameDriver.bytes("actorMode")[find(1)];
        assertTrue("the monkey's cell comes to life near the view", waiting == 17 || waiting == 18);
        walkTo(420);
        // The slot is looked up after the walk and kept, so the whip check looks at this same slot
        // once it may have been emptied.
        int monkey = find(1);
        long end = System.currentTimeMillis() + 8000;
        while (GameDriver.getInt("health") == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("its shot hurts the player", 80, GameDriver.getInt("health"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(600);
        // The expression gives -1 when the slot no longer holds kind 1, so the assert passes only
        // when the monkey is gone.
        assertEquals("the whip removes it (hit type 14)", -1, GameDriver.bytes("actorKind")[monkey] == 1 ? monkey : -1);
        // 21 * 64 + 32 = 1376, the middle of 64-pixel column 21.
        walkTo(21 * 64 + 32);
        assertEquals("the first checkpoint counts", 1, GameDriver.getInt("checkpointState"));

        // level 6: the piranha leaps out and falls back
        GameDriver.warp(6);
        walkTo(15 * 64);
        int piranha = find(7);
        assertTrue(piranha > 0);
        // Records each change of mode once, so a run of samples 14, 14, 15, 16 becomes "141516".
        // The loop stops as soon as 16 appears.
        String modes = "";
        end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !modes.contains("16")) {
            String mode = "" + GameDriver.bytes("actorMode")[piranha];
            if (!modes.endsWith(mode)) {
                modes += mode;
            }
            Thread.sleep(10);
        }
        assertTrue("modes " + modes, modes.contains("14") && modes.contains("15") && modes.contains("16"));

        // level 5: the plant grabs the player, who loses a life and comes back
        GameDriver.warp(5);
        int lives = GameDriver.getInt("lives");
        walkTo(11 * 64);
        end = System.currentTimeMillis() + 4000;
        // Mode -1 on the player is the grabbed state, and the life is taken only later, so a
        // second wait follows.
        while (GameDriver.bytes("actorMode")[0] != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("grabbed", -1, GameDriver.bytes("actorMode")[0]);
        end = System.currentTimeMillis() + 6000;
        while (GameDriver.getInt("lives") == lives && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(lives - 1, GameDriver.getInt("lives"));

        // level 7: the snake's track steps its whole speed and lands on the far end of its path
        GameDriver.warp(7);
        // Follows actor to track, track to polygon, and polygon to its tile x values. far is the
        // largest of those values in pixels.
        int track = GameDriver.ints("actorTrack")[find(3)];
        short[] vertexX = (short[]) ((Object[]) GameDriver.get("polyX"))[GameDriver.bytes("trackPoly")[track]];
        int far = 0;
        for (short x : vertexX) {
            far = Math.max(far, GameScreen.tileToPixel(x));
        }
        int reached = 0;
        end = System.currentTimeMillis() + 5000;
        // Keeps the largest pathX sampled, so a snake that turns back after touching the end still
        // passes, while one that stops short never equals far.
        while (reached < far && System.currentTimeMillis() < end) {
            reached = Math.max(reached, GameDriver.ints("pathX")[track]);
            Thread.sleep(5);
        }
        assertEquals("the snake reaches its path's end", far, reached);
    }
}
