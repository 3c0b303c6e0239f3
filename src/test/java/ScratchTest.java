import org.junit.Test;

public class ScratchTest {
    static String actors() throws Exception {
        byte[] t = GameDriver.bytes("actorTypeA"); byte[] m = GameDriver.bytes("actorMode");
        int[] x = GameDriver.ints("actorX");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 34; i++) if (t[i] != -1) b.append(" [" + i + " t" + t[i] + " m" + m[i] + " x" + x[i] + "]");
        return b.toString() + " lives " + GameDriver.getInt("lives") + " health " + GameDriver.getInt("health") + " out " + GameDriver.getInt("levelOutcome") + " st " + GameDriver.getInt("gameState");
    }
    @Test
    public void explore() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.enterKeySequence();
        GameDriver.selectAndPlay(0);
        for (int level = 1; level <= 8; level++) {
            if (GameDriver.getInt("gameState") != 2) { System.out.println("dbg stuck state " + GameDriver.getInt("gameState")); GameDriver.press(GameDriver.FIRE); Thread.sleep(3000); GameDriver.press(GameDriver.FIRE); }
            GameDriver.press(GameDriver.STAR);
            GameDriver.waitForState(13, 3000);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(11, 1000);
            for (int i = 0; i < level; i++) GameDriver.press(GameDriver.RIGHT);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitForState(9, 2000);
            while (GameDriver.getInt("gameState") != 2) GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            for (int k = 0; k < 14 && GameDriver.getInt("gameState") == 2; k++) {
                GameDriver.hold(GameDriver.RIGHT, 400);
                System.out.println("dbg L" + level + " px " + GameDriver.ints("actorX")[0] + " pm " + GameDriver.bytes("actorMode")[0] + actors());
            }
        }
    }
}
