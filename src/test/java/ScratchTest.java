import org.junit.Test;

public class ScratchTest {
    static void dbg(String s) throws Exception {
        System.out.println("dbg " + s + " mode " + GameDriver.bytes("actorMode")[0]
            + " x " + GameDriver.ints("actorX")[0] + " y " + GameDriver.ints("actorY")[0] + " held " + GameDriver.getInt("heldIndex") + " grab " + GameDriver.getInt("grabTarget") + " dlg " + GameDriver.get("showingDialog") + " blk " + GameDriver.getInt("blockingActor") + " menuIndex " + GameDriver.getInt("menuIndex"));
    }
    static void watch(String s, int n) throws Exception { for (int i = 0; i < n; i++) { dbg(s); Thread.sleep(125); } }
    @Test
    public void explore() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.selectAndPlay(0);
        GameDriver.screen.keyPressed(GameDriver.RIGHT);
        for (int i = 0; i < 500 && GameDriver.ints("actorX")[0] < 1568; i++) Thread.sleep(20);
        GameDriver.screen.keyReleased(GameDriver.RIGHT);
        watch("atvine", 2);
        GameDriver.screen.keyPressed(GameDriver.UP); watch("climb", 12); GameDriver.screen.keyReleased(GameDriver.UP);
        watch("onvine", 3);
        GameDriver.screen.keyPressed(GameDriver.DOWN); watch("climbdown", 5); GameDriver.screen.keyReleased(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP); watch("jumpoff", 8);
        GameDriver.screen.keyPressed(GameDriver.LEFT);
        for (int i = 0; i < 500 && GameDriver.ints("actorX")[0] > 17 * 64 + 50; i++) Thread.sleep(20);
        GameDriver.screen.keyReleased(GameDriver.LEFT);
        watch("nearledge", 2);
        GameDriver.press(GameDriver.UP); watch("ledgejump", 14);
        GameDriver.press(GameDriver.UP); watch("climbup", 14);
    }
}
