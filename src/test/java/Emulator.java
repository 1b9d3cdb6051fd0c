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

    /** Waits until the game loop has begun another frame. */
    static void nextFrame() throws InterruptedException
    {
        int f = GameCanvas.frameCount;
        while (GameCanvas.frameCount == f) {
            Thread.sleep(2);
        }
    }
}
