/*
 * Plays several warped levels to check the boss, losing and regaining lives, an enemy wave and the
 * story after the last level. Everything runs in one session after the key sequence, so each
 * section starts wherever the one before it left off. Slots are read from blockingActor or
 * EnemyTest.find after each level load, and positions and modes come from the static actor arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OutcomeTest {

    /**
     * Returns the last value read, so a timeout reaches the assert as the wrong value.
     */
    static int waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (GameDriver.getInt(field) != value && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return GameDriver.getInt(field);
    }

    @Test
    public void bossLivesGameOverWavesAndTheStoryAfterTheLastLevel() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);

        // level 3: the boss falls from above, clear of the player at the start, and rolls
        GameDriver.warp(3);
        // blockingActor holds the boss's slot, and kind 23 is asserted for it.
        int boss = GameDriver.getInt("blockingActor");
        assertEquals(23, GameDriver.bytes("actorKind")[boss]);
        assertTrue("it starts above the player", GameDriver.ints("actorY")[boss] < GameDriver.ints("actorY")[0]);
        assertEquals("then rolls", 27, waitForBossMode(boss, 27));
        // Lives still at 3 once it rolls show that the falling boss missed the player.
        assertEquals("it lands clear of the player", 3, GameDriver.getInt("lives"));

        // walking into it costs a life; lives run out to game over
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        assertEquals("its touch costs a life", 2, waitFor("lives", 2, 6000));
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        long end = System.currentTimeMillis() + 6000;
        // The player's mode returning to 0 marks the respawn, after which x must be 96.
        while (GameDriver.bytes("actorMode")[0] != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("and the player comes back at the start", 96, GameDriver.ints("actorX")[0]);
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        // With right held, every respawn walks straight back into the boss, until the lives reach
        // 0.
        assertEquals(0, waitFor("lives", 0, 20000));
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        Thread.sleep(2500);
        // Mode 23 on the player is the game-over state, which lasts until a key is pressed.
        assertEquals("game over waits for a key", 23, GameDriver.bytes("actorMode")[0]);
        GameDriver.press(GameDriver.FIRE);
        // Lives return to 3, the saved count, not the 0 just reached.
        assertEquals("then the level starts again with the saved lives", 3, waitFor("lives", 3, 3000));

        // following the ball without touching it: it clears the shaman ahead, and the goal ends the level
        boss = GameDriver.getInt("blockingActor");
        // boss was read again after the restart, because the reload may put it in another slot.
        waitForBossMode(boss, 27);
        // The array is fetched once, so the loop sees live positions only while the game writes
        // into this same array.
        int[] x = GameDriver.ints("actorX");
        int shaman = -1;
        boolean walking = false;
        end = System.currentTimeMillis() + 40000;
        while (GameDriver.getInt("gameState") == 2 && System.currentTimeMillis() < end) {
            if (shaman < 0) {
                shaman = EnemyTest.find(2);
            } else if (GameDriver.bytes("actorKind")[shaman] == 2) {
                // Checked only while the slot still holds kind 2, because the slot may hold
                // something else once the ball has removed the shaman.
                assertTrue("the player stays behind the shaman", x[0] < x[shaman]);
            }
            // The player walks only while x[0] + 64 < x[boss] - 128, that is, more than 192 pixels
            // behind the boss. Keys are sent only when this changes.
            boolean clear = x[0] + 64 < x[boss] - 128;
            if (clear != walking) {
                if (clear) {
                    GameDriver.screen.keyPressed(GameDriver.RIGHT);
                } else {
                    GameDriver.screen.keyReleased(GameDriver.RIGHT);
                }
                walking = clear;
            }
            Thread.sleep(10);
        }
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        GameDriver.waitForState(14, 1000);
        assertTrue("the shaman came to life", shaman > 0);
        assertEquals("and the ball removed it", -1, EnemyTest.find(2));
        assertEquals("no life was lost", 3, GameDriver.getInt("lives"));
        // the level end leads to the select, and from there back into play
        Thread.sleep(2500);
        GameDriver.selectAndPlay(0);

        // level 8: the spawner sends enemies, and kills count toward the wave
        GameDriver.warp(8);
        // The fire right after the warp comes before the spawner, kind 25, is checked to be in
        // mode 28.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(28, GameDriver.bytes("actorMode")[EnemyTest.find(25)]);
        end = System.currentTimeMillis() + 12000;
        while (EnemyTest.find(7) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("an enemy comes near the player", EnemyTest.find(7) > 0);
        end = System.currentTimeMillis() + 20000;
        // Fires about once a second, 700 ms plus the press's own 350, until a kill counts.
        while (GameDriver.getInt("waveKills") == 0 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(700);
        }
        assertTrue("a kill counts", GameDriver.getInt("waveKills") > 0);

        // unlock all on the last level: its end leads to the story pages, then the select
        GameDriver.warp(7);
        // Three downs and fire pick the extra menu's fourth item. Down and fire in what it opens
        // then lead to the level-end screen (14).
        GameDriver.press(GameDriver.STAR);
        GameDriver.waitForState(13, 1000);
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(14, 2000);
        Thread.sleep(2500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(15, 2000);
        // Five fires keep the game in state 15 and turn the story pages. The sixth leaves for the
        // select.
        for (int page = 0; page < 5; page++) {
            GameDriver.press(GameDriver.FIRE);
            assertEquals(15, GameDriver.getInt("gameState"));
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(11, 2000);
        assertEquals("every level is open", 8, GameDriver.getInt("maxSelectableLevel"));
    }

    /**
     * Polls for up to 5 seconds and returns the last mode seen, for the caller's assert.
     */
    static int waitForBossMode(int boss, int mode) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameDriver.bytes("actorMode")[boss] != mode && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return GameDriver.bytes("actorMode")[boss];
    }
}
