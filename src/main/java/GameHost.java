/**
 * What the canvas needs from the program that shows it: a way to end the game.
 */
public interface GameHost {

    /**
     * GameMidlet implements it by resetting GameScreen's static state, then calling
     * notifyDestroyed.
     */
    void exitGame();
}
