/**
 * Starts the MIDlet once in MicroEmulator, headless, in the test JVM, and waits for the game loop.
 */
final class Emulator
{
    private static boolean started;

    static synchronized void start() throws Exception
    {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Midlet2010082711471415" });
        }
        for (int i = 0; i < 200 && GameCanvas.frameCount < 2; i++) {
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key between two frames. */
    static void press(int keyCode) throws InterruptedException
    {
        GameCanvas.getInstance().keyPressed(keyCode);
        GameCanvas.getInstance().keyReleased(keyCode);
        nextFrame();
        nextFrame();
    }

    /** Presses the keys one after the other, a frame apart. */
    static void keys(int[] codes) throws InterruptedException
    {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
            nextFrame();
        }
    }

    /** Waits until the game loop has begun another frame; fails when the loop has stopped. */
    static void nextFrame() throws InterruptedException
    {
        int f = GameCanvas.frameCount;
        for (int i = 0; GameCanvas.frameCount == f; i++) {
            if (i > 1000) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(2);
        }
    }

    /** Stops the game loop so that a test can set the game up without racing it. */
    static void pause() throws Exception
    {
        start();
        GameCanvas.running = false;
        Thread.sleep(200);
        GameCanvas.resetKeys();
    }

    static void resume() throws InterruptedException
    {
        GameCanvas.running = true;
        new Thread(new GameLoopRunner(GameCanvas.getInstance())).start();
        nextFrame();
    }

    /** A new game on stage 1, its opening scene already seen (record 100), with the loop running. */
    static GameCanvas newGame() throws Exception
    {
        pause();
        GameCanvas.getInstance().newGame();
        GameCanvas.player.addCompleted(GameSession.getItemIdOffset(100));
        resume();
        return GameCanvas.getInstance();
    }
}
