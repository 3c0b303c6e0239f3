/*
 * Checks music and effect playback by comparing the game's currentSound index with the state of
 * the matching javax.microedition.media Player in its players array. Sound is turned on at the
 * prompt, toggled in the main menu, and later turned off from the pause menu. A walk to the first
 * item records which tracks played on the way, once with sound on and once with it off.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /**
     * Indexes the static players array by track, and track 0 is the one asserted for the menu
     * music.
     */
    static Player player(int track) throws Exception {
        return ((Player[]) GameDriver.get("players"))[track];
    }

    /** Walks right until an item is taken, noting every sound that plays meanwhile. */
    static String walkToAnItem() throws Exception {
        StringBuilder heard = new StringBuilder();
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        long end = System.currentTimeMillis() + 6000;
        // Samples every 10 ms until an item is taken and appends the index whenever its player is
        // started, so one sound adds its digit many times. Callers test only contains or
        // emptiness.
        while (GameDriver.getInt("collected") == 0 && System.currentTimeMillis() < end) {
            int sound = GameDriver.getInt("currentSound");
            if (sound >= 0 && player(sound).getState() == Player.STARTED) {
                heard.append(sound);
            }
            Thread.sleep(10);
        }
        // A last sample 300 ms after the pickup catches the item's sound if it started after the
        // loop ended.
        Thread.sleep(300);
        int sound = GameDriver.getInt("currentSound");
        if (sound >= 0 && player(sound).getState() == Player.STARTED) {
            heard.append(sound);
        }
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        return heard.toString();
    }

    @Test
    public void soundOnPlaysMusicAndEffectsSoundOffPlaysNone() throws Exception {
        GameDriver.toMainMenu(true);
        assertEquals("the music plays in the menu", Player.STARTED, player(0).getState());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("turning sound off stops it", -1, GameDriver.getInt("currentSound"));
        assertNotEquals(Player.STARTED, player(0).getState());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(Player.STARTED, player(0).getState());

        GameDriver.press(GameDriver.UP);
        GameDriver.selectAndPlay(0);
        assertTrue("an item's sound plays in the level", walkToAnItem().contains("4"));
        Thread.sleep(700);
        // 700 ms later the effect has ended and currentSound is back to -1.
        assertEquals("a short sound ends after its time", -1, GameDriver.getInt("currentSound"));

        GameDriver.press(GameDriver.SOFT_LEFT);
        // The pause menu's fourth item turns sound off, and its fifth returns to the main menu.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(0, 2000);
        assertEquals("with sound off the menu is silent", -1, GameDriver.getInt("currentSound"));
        GameDriver.selectAndPlay(0);
        assertEquals("with sound off no effect plays", "", walkToAnItem());
    }
}
