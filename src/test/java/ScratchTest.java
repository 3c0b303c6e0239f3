import org.junit.Test;

public class ScratchTest {
    @Test
    public void explore() throws Exception {
        GameDriver.toMainMenu(false);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(300);
        System.out.println("dbg state " + GameDriver.getInt("gameState") + " sel " + GameDriver.getInt("selectedLevel") + " max " + GameDriver.getInt("maxSelectableLevel"));
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(3000);
        System.out.println("dbg state " + GameDriver.getInt("gameState") + " prog " + GameDriver.getInt("loadProgress"));
    }
}
