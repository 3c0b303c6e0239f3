/*
 * Calls the MIDlet's pauseApp and startApp through MicroEmulator, as the phone does when it hides
 * and shows the MIDlet. While paused the game sits in state 1 and a down key leaves menuIndex
 * unchanged. After resuming, the main menu returns and down moves it again.
 */
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hidingTheMidletPausesAndShowingResumes() throws Exception {
        GameDriver.toMainMenu(false);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        GameDriver.waitForState(1, 2000);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("keys do nothing while paused", 0, GameDriver.getInt("menuIndex"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        GameDriver.waitForState(0, 2000);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("menuIndex"));
    }
}
