import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest
{
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int RIGHT_SOFT = -7;

    @Test
    public void savingFromTheSystemMenuAndContinuingFromTheTitleRestoresGoldLevelBagAndStage() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        GameCanvas.player.addCompleted(GameSession.getItemIdOffset(10));
        canvas.loadStage(2);
        GameSession player = GameCanvas.player;
        player.gold = 1234;
        player.speed = 4;
        player.addItemToSlot(0, 1, 7);
        player.addItemToSlot(2, 3, 1);
        Emulator.resume();
        // The right soft key opens the system menu; its second row saves, after a yes.
        Emulator.keys(new int[] { RIGHT_SOFT, DOWN, FIRE, FIRE, RIGHT_SOFT });

        // Back to title, from its last row, after a yes.
        Emulator.keys(new int[] { RIGHT_SOFT, UP, FIRE, UP, FIRE });
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.gameState);

        // Continue, from the slot the game was saved to.
        Emulator.keys(new int[] { DOWN, FIRE, FIRE });
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        assertTrue(GameCanvas.player != player);
        player = GameCanvas.player;
        assertEquals(2, GameCanvas.stage);
        assertEquals(1234, player.gold);
        assertEquals(4, player.speed);
        assertEquals(7, player.countItems(0, 1));
        assertEquals(1, player.countItems(2, 3));
        assertNotNull(player.getSlot(3));
    }
}
