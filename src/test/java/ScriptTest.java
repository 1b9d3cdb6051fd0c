import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        for (int i = 0; i < 20 && !DialogBox.isOpen(); i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.dialogOpen);
        for (int i = 0; i < 5; i++) {
            Emulator.nextFrame();
        }
        assertEquals(gold, player.gold);

        for (int i = 0; i < 20 && GameCanvas.dialogOpen; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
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
        runToEnd(canvas, 1);
        // The quest that event 1 gives is done: talking again pays its reward.
        GridData quest = player.quests[0];
        for (int i = 0; i < quest.starts.length; i++) {
            quest.ends[i] = quest.starts[i];
        }
        runToEnd(canvas, 1);
        assertEquals(3, player.speed);
        assertTrue(player.getMaxHp() > hp);
        assertEquals(player.getMaxHp(), player.hp);
        assertFalse(player.hasPendingLevelUp());
    }

    private static void runToEnd(GameCanvas canvas, int event) throws Exception
    {
        Emulator.pause();
        canvas.runEvent(event);
        Emulator.resume();
        for (int i = 0; i < 200 && GameCanvas.scriptRunning; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
    }
}
