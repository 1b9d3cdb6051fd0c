import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest
{
    /** Starts the MIDlet in MicroEmulator, headless, in this JVM. */
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        if (GameCanvas.getInstance() == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Midlet2010082711471415" });
        }
        for (int i = 0; i < 100 && GameCanvas.frameCount < 2; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GameCanvas.getInstance());
    }

    private static void nextFrame() throws InterruptedException
    {
        int f = GameCanvas.frameCount;
        while (GameCanvas.frameCount == f) {
            Thread.sleep(2);
        }
    }

    @Test
    public void keyPressShowsForOneFrameAndHoldsUntilRelease() throws Exception
    {
        GameCanvas canvas = GameCanvas.getInstance();
        int fire = 65568;
        canvas.keyPressed(Canvas.KEY_NUM5);
        nextFrame();
        assertTrue(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        nextFrame();
        assertFalse(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertFalse(GameCanvas.isKeyHeld(fire));
    }
}
