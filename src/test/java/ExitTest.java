/*
 * Checks that the main menu's last item ends the game. Up from the first item wraps to index 4,
 * and fire there stops the running loop and leaves the emulator without this MIDlet as its current
 * one.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu(false);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        GameDriver.press(GameDriver.UP);
        assertEquals("up wraps to the last item", 4, GameDriver.getInt("menuIndex"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(500);
        assertFalse((Boolean) GameDriver.get("running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
