/*
 * Drives the running game through the Emulator helper and checks what the player sees: walking
 * until a unit blocks the hero, fire on a villager opening and closing a dialog, the merchant's
 * dialog setting the shop flag while the camera is held at the stage edge, frame parts drawn from
 * a paletted block and from a block lent through a free slot, and the pictures freed on a stage
 * change. Tests that alter positions or SpriteSheet statics pause the game loop first and resume
 * it afterwards, so no frame runs between two setup steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ExploreTest
{
    @Test
    public void holdingRightWalksTheHeroEachFrameUntilAUnitBlocksIt() throws Exception
    {
        // The loop is running when newGame returns, so a held key moves the hero on its own from
        // frame to frame.
        GameCanvas canvas = Emulator.newGame();
        Unit hero = GameCanvas.player.getBounds();
        Unit villager = Unit.units[3];
        int start = hero.x;
        canvas.keyPressed(Canvas.KEY_NUM6);
        Emulator.nextFrame();
        // nextFrame only waits for a frame to begin, so the second call makes sure at least one
        // whole frame ran with the key down.
        Emulator.nextFrame();
        int last = hero.x;
        assertTrue(last > start);
        // Over 40 frames x never goes back; once the villager blocks the hero it stays the same.
        for (int i = 0; i < 40; i++) {
            Emulator.nextFrame();
            assertTrue(hero.x >= last);
            last = hero.x;
        }
        canvas.keyReleased(Canvas.KEY_NUM6);
        // The hero stops where its right hit edge meets the villager's left one: with the villager
        // at 400, hitLeft -8 and a hero hitRight of 8, hero.x ends at 400 - 8 - 8 = 384.
        assertEquals(villager.x + villager.hitLeft - hero.hitRight, hero.x);
        assertEquals(3, GameCanvas.player.facing);

        // Facing the villager, fire runs its event's script, whose dialog closes with fire.
        Emulator.press(Canvas.KEY_NUM5);
        // The script starts from the loop, so the dialog can appear some frames after the press;
        // the wait is capped at 20 frames.
        for (int i = 0; i < 20 && !GameCanvas.dialogOpen; i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.dialogOpen);
        // Event 2 is the same event that ScriptTest starts directly with runEvent(2).
        assertEquals(2, GameSession.currentEventId);
        // Each press takes two frames; the cap of 20 makes a dialog that never closes fail at the
        // next assertion instead of hanging.
        for (int i = 0; i < 20 && GameCanvas.dialogOpen; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertFalse(GameCanvas.dialogOpen);
    }

    @Test
    public void theMerchantsLineOpensTheShopFlagAndTheCameraStopsAtTheStageEdge() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        // Paused so the hero is moved and turned before any frame can act on the old position.
        Emulator.pause();
        Unit merchant = Unit.units[7];
        // Sixteen pixels left of the merchant at the same y; direction 3 then turns the hero
        // towards it.
        GameCanvas.player.setPosition(merchant.x - 16, merchant.y);
        GameCanvas.player.setDirection(3);
        // Cleared first so the assertion below proves the dialog itself set the flag.
        GameCanvas.merchantOpen = false;
        GameCanvas.resetView();
        Emulator.resume();
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue(DialogBox.isOpen());
        assertTrue(GameCanvas.merchantOpen);
        assertEquals(11, GameSession.currentSpeaker);

        // The camera follows the hero but never shows past the stage's right edge.
        assertEquals(GameCanvas.stageWidth - GameCanvas.SCREEN_WIDTH, GameCanvas.cameraX);
    }

    /** Sets a field of the sheet, or of SpriteSheet itself where sheet is null. */
    private static void set(SpriteSheet sheet, String name, Object value) throws Exception
    {
        // getDeclaredField also finds private fields of SpriteSheet, setAccessible lets them be
        // written, and a null target writes a static field.
        Field field = SpriteSheet.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(sheet, value);
    }

    private static Object get(String name) throws Exception
    {
        // Reads static fields only, since the target passed is null.
        Field field = SpriteSheet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        // Reads one ARGB pixel into a one-element array.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void aPalettedPartAndAPartBorrowedFromAnotherBlockAreDrawnInTheirOwnColours() throws Exception
    {
        Emulator.newGame();
        // Paused so the loop does not draw or change the SpriteSheet statics while this test swaps
        // them.
        Emulator.pause();
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // One part, region 0 at (10, 10), then the frame's two trailing groups.
        short[][] frame = { { 0, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0 } };

        // A paletted block: its 2 x 2 region is one run of palette colour 1.
        SpriteSheet paletted = new SpriteSheet();
        set(paletted, "type", Byte.valueOf((byte) 1));
        set(paletted, "regionData", new short[] { 2, 2 });
        set(paletted, "pixelData", new byte[] { 0x31 });
        set(paletted, "bitDepth", Short.valueOf((short) 4));
        set(paletted, "depthMask", Integer.valueOf(15));
        set(paletted, "cellOffsets", new short[] { 0 });
        set(paletted, "cellColors", new int[][] { { 0, 0xFF123456 } });
        set(paletted, "frameData", frame);
        set(paletted, "frameTypes", new byte[][] { { -1 } });
        set(paletted, "imageCache", new Image[1][1]);
        // The region 0 part is placed at (10, 10) and is 2 x 2, covering pixels 10 and 11 on each
        // axis, so (11, 11) is inside it.
        paletted.drawFrame(g, 0, 0, false, false, 0, 0, true);
        assertEquals(0xFF123456, pixel(screen, 11, 11));
        // The screen is cleared to black, 0xFF000000, so the second draw must put the colour back
        // itself.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        paletted.drawFrameWithImages(true, -1, g, 0, 0, false, false, 0, 0, true);
        assertEquals(0xFF123456, pixel(screen, 11, 11));

        // A part borrowed from a block in a free slot, whose picture is in image slot 56.
        Image red = Image.createImage(4, 4);
        // A 4 x 4 red picture, read back as 0xFFFF0000.
        Graphics paint = red.getGraphics();
        paint.setColor(0xFF0000);
        paint.fillRect(0, 0, 4, 4);
        SpriteSheet lender = new SpriteSheet();
        set(lender, "regionData", new short[] { 0, 0, 4, 4 });
        set(lender, "imageIndex", Short.valueOf((short) 56));
        SpriteSheet borrower = new SpriteSheet();
        set(borrower, "frameData", frame);
        set(borrower, "frameTypes", new byte[][] { { 0 } });
        // The first empty slot is used so no loaded block is overwritten; if every slot were full
        // the index would run off the array and the test would fail with an exception.
        int slot = 0;
        while (SpriteSheet.blocks[slot] != null) {
            slot++;
        }
        // The statics changed below are saved here so the finally block can restore them.
        Image[] images = (Image[]) get("images");
        Object bank = get("bankIndex");
        boolean leader = GameSession.weaponEquipped;
        SpriteSheet.blocks[slot] = lender;
        images[56] = red;
        set(null, "bankIndex", new byte[] { (byte) slot });
        GameSession.weaponEquipped = true;
        try {
            g.setClip(0, 0, 240, 320);
            borrower.drawFrameWithImages(true, -1, g, 0, 0, false, false, 0, 0, true);
            // Red at (11, 11) shows the lender's picture was drawn at the borrower's part
            // position.
            assertEquals(0xFFFF0000, pixel(screen, 11, 11));
        } finally {
            SpriteSheet.blocks[slot] = null;
            images[56] = null;
            set(null, "bankIndex", bank);
            GameSession.weaponEquipped = leader;
            Emulator.resume();
        }
    }

    @Test
    public void aStageChangeFreesThePicturesOfTheBlocksItUnloadsAfterTheyWereKeptOnce() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        // Stage 1 is loaded first to record which block slots it fills.
        canvas.loadStage(1);
        boolean[] inTown = new boolean[SpriteSheet.blocks.length];
        for (int i = 0; i < inTown.length; i++) {
            inTown[i] = SpriteSheet.blocks[i] != null;
        }
        canvas.loadStage(2);
        Object[] images = (Object[]) get("images");
        int freed = 0;
        for (int i = 0; i < inTown.length; i++) {
            // Only blocks that stage 1 held and stage 2 dropped are checked; their pictures must
            // be gone.
            if (inTown[i] && SpriteSheet.blocks[i] == null) {
                // In the data each block's picture has its block's slot.
                assertEquals(null, images[i]);
                freed++;
            }
        }
        // Requires at least one freed block, so the test cannot pass without checking anything.
        assertTrue(freed > 0);
        Emulator.resume();
    }
}
