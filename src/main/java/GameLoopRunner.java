/**
 * Runnable that hands its thread straight to the canvas's gameLoop method.
 */
final class GameLoopRunner implements Runnable
{
    public GameLoopRunner(GameCanvas gc)
    { 
        canvas = gc; 
    }

    public final void run()
    {
        canvas.gameLoop();
    }

    private final GameCanvas canvas;
}
