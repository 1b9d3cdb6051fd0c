import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas: owns the game loop, the key state, the clock and the shared helpers that the
 * other classes call statically.
 */
public class GameCanvas extends Canvas implements Runnable
{
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /** Milliseconds per frame. */
    public static final int FRAME_TIME = 60;

    private static GameCanvas instance;
    private static final Random rng = new Random();

    /** Time of the current frame, in milliseconds. */
    public static long now;
    public static int frameCount;
    public static boolean running;


    /** Keys down now, keys pressed since the last frame, and presses not yet handed to a frame. */
    private static int keysHeld;
    private static int keysPressed;
    private static int pendingPresses;

    public GameCanvas()
    {
        instance = this;
        setFullScreenMode(true);
        now = System.currentTimeMillis();
    }

    public static GameCanvas getInstance()
    {
        return instance;
    }

    public void run()
    {
        running = true;
        new Thread(new GameLoopRunner(this)).start();
    }

    /** One update and one repaint a frame, at a steady rate. */
    public void gameLoop()
    {
        while (running) {
            long start = System.currentTimeMillis();
            now = start;
            synchronized (this) {
                keysPressed = pendingPresses;
                pendingPresses = 0;
            }
            ++frameCount;
            update();
            repaint();
            serviceRepaints();
            pause((int) (FRAME_TIME - (System.currentTimeMillis() - start)));
        }
    }

    private void update()
    {
    }

    protected void paint(Graphics g)
    {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /** Bit n for digit n; 12 left, 13 right, 14 up, 15 down, 16 fire, 17 left soft, 18 right soft. */
    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == -6) {
            return 1 << 17;
        }
        if (keyCode == -7) {
            return 1 << 18;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case LEFT:
            return 1 << 12;
        case RIGHT:
            return 1 << 13;
        case UP:
            return 1 << 14;
        case DOWN:
            return 1 << 15;
        case FIRE:
            return 1 << 16;
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        keysHeld |= bit;
        pendingPresses |= bit;
    }

    protected synchronized void keyReleased(int keyCode)
    {
        keysHeld &= ~keyBit(keyCode);
    }

    public static boolean isKeyPressed(int mask)
    {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask)
    {
        return (keysHeld & mask) != 0;
    }

    public static void resetKeys()
    {
        keysPressed = 0;
        keysHeld = 0;
    }

    public static void pause(int ms)
    {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    /** A random int from lo to hi, both ends included. */
    public static int randomInt(int lo, int hi)
    {
        if (hi <= lo) {
            return lo;
        }
        return lo + rng.nextInt(hi - lo + 1);
    }

    public static byte readByte(DataInputStream in) throws IOException
    {
        return in.readByte();
    }

    public static int readUnsignedByte(DataInputStream in) throws IOException
    {
        return in.readUnsignedByte();
    }

    public static short readShort(DataInputStream in) throws IOException
    {
        return in.readShort();
    }

    public static int readUnsignedShort(DataInputStream in) throws IOException
    {
        return in.readUnsignedShort();
    }

    public static int readInt(DataInputStream in) throws IOException
    {
        return in.readInt();
    }

    public static long readLong(DataInputStream in) throws IOException
    {
        return in.readLong();
    }

    public static Image loadImage(String path)
    {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }
}
