import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        Emulator.start();
        assertNotNull(GameCanvas.getInstance());
    }

    @Test
    public void keyPressShowsForOneFrameAndHoldsUntilRelease() throws Exception
    {
        GameCanvas canvas = GameCanvas.getInstance();
        int fire = 65568;
        canvas.keyPressed(Canvas.KEY_NUM5);
        Emulator.nextFrame();
        assertTrue(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        Emulator.nextFrame();
        assertFalse(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertFalse(GameCanvas.isKeyHeld(fire));
    }
}
