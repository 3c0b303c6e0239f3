/*
 * Runs the game in MicroEmulator's headless mode inside the test JVM and reaches it in two ways:
 * key events sent straight to the canvas, and GameScreen's static fields read by reflection. start
 * must run first, because everything else uses screen or state the MIDlet set up. toMainMenu,
 * selectAndPlay and warp chain fixed key paths between game states. Each step waits for the state
 * it expects and fails with both the state it saw and the one it wanted.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator as the README does, headless and in this process, and
 * presses phone keys on its canvas.
 */
public class GameDriver {

    /**
     * MIDP number-key codes are their characters, so 50 is '2', 56 '8', 52 '4', 54 '6' and 53 '5'.
     * Likewise 42 and 35 are '*' and '#'.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    public static GameScreen screen;

    /** The record store: "memory" lives as long as one start, "file" outlives it. */
    public static String rms = "memory";

    public static void start() throws Exception {
        // Set before MicroEmulator starts, so AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMidlet"});
        long end = System.currentTimeMillis() + 5000;
        // The canvas may become current only after Headless.main returns, so it is polled for up
        // to 5 seconds. If it never appears, screen stays null.
        while (screen == null && System.currentTimeMillis() < end) {
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            Thread.sleep(20);
        }
    }

    public static Object get(String name) throws Exception {
        // get(null) works only on static fields, and getDeclaredField finds only fields declared
        // on GameScreen itself.
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static int getInt(String name) throws Exception {
        // Going through Number lets int, short and byte fields be read alike.
        return ((Number) get(name)).intValue();
    }

    public static int getInt(String name, int index) throws Exception {
        return ((int[]) get(name))[index];
    }

    /** Presses and releases a key, then lets the game run two frames. */
    public static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(300);
        screen.keyReleased(keyCode);
        Thread.sleep(50);
    }

    public static void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The state is checked before the clock, so a state already reached returns at once, even
        // with millis 0.
        while (getInt("gameState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + getInt("gameState") + ", waited for " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Holds a key down for the given time, as a player keeps it pressed. */
    public static void hold(int keyCode, long millis) throws Exception {
        screen.keyPressed(keyCode);
        Thread.sleep(millis);
        screen.keyReleased(keyCode);
        Thread.sleep(50);
    }

    public static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    public static byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    /** From the main menu's first item through the level select and loading into play. */
    public static void selectAndPlay(int rightPresses) throws Exception {
        press(FIRE);
        playFromSelect(rightPresses);
    }

    /** In the level select: right to a level, fire, wait for the loading, a key starts play. */
    private static void playFromSelect(int rightPresses) throws Exception {
        waitForState(11, 2000);
        for (int i = 0; i < rightPresses; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitForState(9, 2000);
        long end = System.currentTimeMillis() + 8000;
        // The fire that follows is the key that starts play, so it is sent only once loadProgress
        // reaches loadStepLast or 8 seconds have passed.
        while (getInt("loadProgress") != getInt("loadStepLast") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        press(FIRE);
        waitForState(2, 2000);
    }

    /** Enters the key sequence (4 7 3 6 3) that lets '*' open the extra menu in play. */
    public static void enterKeySequence() throws Exception {
        // 55 and 51 are the '7' and '3' keys, which have no named constant here.
        for (int key : new int[] {LEFT, 55, 51, RIGHT, 51}) {
            press(key);
        }
    }

    /** In play, after the key sequence: the extra menu's warp to a level, loaded and started. */
    public static void warp(int level) throws Exception {
        // Works only after enterKeySequence in the same run. Without it '*' leaves play at state 2
        // and the wait for 13 fails.
        press(STAR);
        waitForState(13, 1000);
        press(DOWN);
        press(FIRE);
        playFromSelect(level);
    }

    /** From the start to the main menu: fire skips the logos, left picks "no" for sound. */
    public static void toMainMenu(boolean sound) throws Exception {
        start();
        // 4 and 5 are the logos, 7 the sound prompt, 6 the title and 0 the main menu, and fire
        // leaves each of them.
        waitForState(4, 5000);
        press(FIRE);
        waitForState(5, 3000);
        press(FIRE);
        waitForState(7, 3000);
        // The prompt opens on yes, so sound stays on unless left moves to no.
        if (!sound) {
            press(LEFT);
        }
        press(FIRE);
        waitForState(6, 3000);
        press(FIRE);
        waitForState(0, 5000);
    }
}
