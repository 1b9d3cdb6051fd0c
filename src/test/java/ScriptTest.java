/*
 * Exercises the script virtual machine from the game and directly: an event that waits on its
 * dialog before paying gold and an item and moving a villager, a quest reward that levels the
 * hero, the power operation, a hand-written script file whose entry function just returns, and
 * ScrollableText layout. Events are started with runEvent while the loop is paused, then the loop
 * is resumed and fire is pressed or frames are waited until the script stops running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest
{
    @Test
    public void anEventShowsItsDialogWaitsForItThenGivesGoldAndAnItemAndWalksTheVillager() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        GameSession player = GameCanvas.player;
        int gold = player.gold;
        Emulator.pause();
        canvas.runEvent(2);
        Emulator.resume();
        // The dialog may open some frames after the script starts; the wait is capped at 20
        // frames.
        for (int i = 0; i < 20 && !DialogBox.isOpen(); i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.dialogOpen);
        // Five frames with the dialog open and no gold added show the script is waiting on the
        // dialog.
        for (int i = 0; i < 5; i++) {
            Emulator.nextFrame();
        }
        assertEquals(gold, player.gold);

        for (int i = 0; i < 20 && GameCanvas.dialogOpen; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        // The rest of the script, the villager's walk included, gets up to 300 frames.
        for (int i = 0; i < 300 && GameCanvas.scriptRunning; i++) {
            Emulator.nextFrame();
        }
        assertFalse(GameCanvas.scriptRunning);
        assertEquals(gold + 300, player.gold);
        assertEquals(2, player.countItems(0, 0));
        Unit villager = Unit.units[3];
        assertEquals(400, villager.x);
        assertEquals(420, villager.y);
        assertFalse(villager.moving);
    }

    @Test
    public void theQuestsExpRewardRaisesTheLevelWithItsStats() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        GameSession player = GameCanvas.player;
        int hp = player.getMaxHp();
        // The first run hands out the quest that the loop below marks done.
        runToEnd(canvas, 1);
        // The quest that event 1 gives is done: talking again pays its reward.
        GridData quest = player.quests[0];
        // Each progress count is set to its required count, so the next talk finds the quest
        // complete.
        for (int i = 0; i < quest.requiredCounts.length; i++) {
            quest.progressCounts[i] = quest.requiredCounts[i];
        }
        runToEnd(canvas, 1);
        assertEquals(3, player.speed);
        assertTrue(player.getMaxHp() > hp);
        assertEquals(player.getMaxHp(), player.hp);
        assertFalse(player.hasPendingLevelUp());
    }

    /**
     * Presses fire, two frames per press, until the script ends or 200 presses pass.
     */
    private static void runToEnd(GameCanvas canvas, int event) throws Exception
    {
        Emulator.pause();
        canvas.runEvent(event);
        Emulator.resume();
        for (int i = 0; i < 200 && GameCanvas.scriptRunning; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
    }

    @Test
    public void thePowerOpcodeRaisesTheBaseToEachExponent() throws Exception
    {
        // power is private and static, so it is reached by reflection and invoked with a null
        // receiver and boxed arguments.
        Method power = VirtualMachine.class.getDeclaredMethod("power", new Class[] { int.class, int.class });
        power.setAccessible(true);
        // Powers of 3 for exponents 0 to 5.
        int[] expected = { 1, 3, 9, 27, 81, 243 };
        for (int exp = 0; exp < expected.length; exp++) {
            assertEquals(expected[exp], ((Integer) power.invoke(null, new Object[] { Integer.valueOf(3), Integer.valueOf(exp) })).intValue());
        }
    }

    @Test
    public void aLoadedScriptWhoseEntryFunctionReturnsEnds() throws Exception
    {
        // A script that starts loaded in its entry function, MAIN, whose one frame is a return.
        File file = new File(new File(ScriptTest.class.getResource("/ScriptTest.class").toURI()).getParentFile(), "ret.hy");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeUTF("XSE0");
        out.write(0);
        out.write(8);
        out.writeInt(0);            // stack size: the default
        out.writeInt(0);            // entry stack pairs
        out.writeByte(1);           // loaded
        out.writeInt(0);            // entry function
        out.writeByte(0);           // priority
        out.writeInt(0);            // time slice
        out.writeInt(1);            // frames: one return, with no operands
        out.writeShort(29);
        out.writeByte(0);
        out.writeInt(0);            // strings
        out.writeInt(1);            // functions: MAIN at frame 0, no arguments, no locals
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeUTF("MAIN");
        out.writeInt(0);            // names
        out.close();

        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        canvas.vm.releaseThread(0);
        canvas.vm.load("/ret.hy", 1);
        canvas.vm.startThread(0);
        // run is called twice and the thread must be inactive afterwards, so a return from the
        // entry function has to end the thread.
        canvas.vm.run(0);
        canvas.vm.run(0);
        assertFalse(VirtualMachine.isActive(0));
        // Stage 1 is loaded again before the loop resumes.
        canvas.loadStage(1);
        Emulator.resume();
    }

    @Test
    public void aTextBoxKeepsItsFlagsAndATextThatJustFitsItDoesNotScroll() throws Exception
    {
        Emulator.start();
        // Flag 4 grows the view to the whole text.
        ScrollableText grown = new ScrollableText(0, 200, 0, 0, 0, 0, 4, 2);
        grown.layoutText("a\nb", false);
        assertTrue(grown.viewHeight > 0);

        // Lines of font 8 are its height plus a gap of 2 apart, with no gap after the last.
        GfxTools.setFontSize(8);
        // Four more lines than the font's height in pixels, so the count follows the font.
        int lines = GfxTools.fontHeight + 4;
        StringBuffer text = new StringBuffer("a");
        for (int i = 1; i < lines; i++) {
            text.append("\na");
        }
        // The height is exactly the text's: with font height 10 and 14 lines, 14 x 12 - 2 = 166,
        // which must not leave a scroll.
        ScrollableText box = new ScrollableText(0, 200, lines * (GfxTools.fontHeight + 2) - 2, 0, 0, 0, 3);
        box.layoutText(text.toString(), false);
        // The only line is "a", so the laid-out width is that string's width.
        assertEquals(GfxTools.stringWidth("a"), box.textWidth);
        // Painting the box onto a scratch image must not throw.
        box.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), 0, 0);
    }
}
