/*
 * Hosts GameScreen as a MIDP MIDlet. The first startApp builds the canvas and makes it current,
 * and each later startApp only forwards showNotify. pauseApp forwards hideNotify. Both ways of
 * ending, destroyApp and exitGame, clear GameScreen's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game canvas once, shows it, and ends when the game asks to exit.
 */
public class GameMidlet extends MIDlet implements GameHost {

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            // Resuming after pauseApp: the canvas is still the current screen, and setting it
            // again would hide it once more.
            screen.showNotify();
        }
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.resetState();
    }

    public void exitGame() {
        GameScreen.resetState();
        // The platform does not call destroyApp after notifyDestroyed, so the reset just above is
        // needed on this path too.
        notifyDestroyed();
    }
}
