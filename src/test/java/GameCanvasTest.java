/*
 * Checks input and resource loading of the running MIDlet: a key press read on the next frames as
 * pressed for one frame and held until release, and the dialog's packed text entries loaded whole
 * when the resource stream hands out one byte per read. The emulator is started once for the class
 * before either test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameCanvasTest
{
    @BeforeClass
    public static void startEmulator() throws Exception
    {
        // start launches the MIDlet only on its first call and otherwise just waits for the loop's
        // early frames.
        Emulator.start();
        assertNotNull(GameCanvas.getInstance());
    }

    @Test
    public void keyPressShowsForOneFrameAndHoldsUntilRelease() throws Exception
    {
        GameCanvas canvas = GameCanvas.getInstance();
        int fire = 65568;
        canvas.keyPressed(Canvas.KEY_NUM5);
        // After one frame the key counts as pressed and held; after the next only as held, since
        // pressed lasts a single frame.
        Emulator.nextFrame();
        assertTrue(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        Emulator.nextFrame();
        assertFalse(GameCanvas.isKeyPressed(fire));
        assertTrue(GameCanvas.isKeyHeld(fire));
        // Release clears held at once, with no frame in between.
        canvas.keyReleased(Canvas.KEY_NUM5);
        assertFalse(GameCanvas.isKeyHeld(fire));
    }

    @Test
    public void theTextEntriesReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception
    {
        // The original host is kept so the wrapper can delegate to it and the finally block can
        // put it back.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // A handset's resource stream may give fewer bytes than asked for on each read.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public InputStream getResourceAsStream(String name)
            {
                return new FilterInputStream(host.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        // Each read returns at most one byte, so the loader must loop until an
                        // entry is complete.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
            // Everything other than resource reading is passed straight to the original host.
            public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
            public Launcher getLauncher() { return host.getLauncher(); }
            public String getAppProperty(String key) { return host.getAppProperty(key); }
            public void notifyDestroyed(MIDletContext context) { host.notifyDestroyed(context); }
            public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
            public int checkPermission(String permission) { return host.checkPermission(permission); }
            public boolean platformRequest(String url) { return host.platformRequest(url); }
        });
        DialogBox box = new DialogBox(GameCanvas.getInstance());
        try {
            box.loadImageData();
        } finally {
            MIDletBridge.setMicroEmulator(host);
        }
        // The reference copy is read with readFully: a short count, then one short length per
        // entry, then the entries' bytes back to back.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mf.hy"));
        byte[][] entries = new byte[in.readShort()][];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[in.readShort()];
        }
        for (int i = 0; i < entries.length; i++) {
            in.readFully(entries[i]);
            assertArrayEquals(entries[i], box.packedData[i]);
        }
    }
}
