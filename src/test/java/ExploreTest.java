import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExploreTest
{
    @Test
    public void holdingRightWalksTheHeroEachFrameUntilAUnitBlocksIt() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Unit hero = GameCanvas.player.getBounds();
        Unit villager = Unit.units[3];
        int start = hero.x;
        canvas.keyPressed(Canvas.KEY_NUM6);
        Emulator.nextFrame();
        Emulator.nextFrame();
        int last = hero.x;
        assertTrue(last > start);
        for (int i = 0; i < 40; i++) {
            Emulator.nextFrame();
            assertTrue(hero.x >= last);
            last = hero.x;
        }
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertEquals(villager.x + villager.hitLeft - hero.hitRight, hero.x);
        assertEquals(3, GameCanvas.player.attackRange);

        // Facing the villager, fire runs its event's script, whose dialog closes with fire.
        Emulator.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 20 && !GameCanvas.dialogOpen; i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(2, GameSession.currentEventId);
        for (int i = 0; i < 20 && GameCanvas.dialogOpen; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertFalse(GameCanvas.dialogOpen);
    }

    @Test
    public void theMerchantsLineOpensTheShopFlagAndTheCameraStopsAtTheStageEdge() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        Unit merchant = Unit.units[7];
        GameCanvas.player.setPosition(merchant.x - 16, merchant.y);
        GameCanvas.player.setWeaponType(3);
        GameCanvas.merchantOpen = false;
        GameCanvas.resetView();
        Emulator.resume();
        Emulator.press(Canvas.KEY_NUM5);
        assertTrue(DialogBox.isOpen());
        assertTrue(GameCanvas.merchantOpen);
        assertEquals(11, GameSession.currentStage);

        // The camera follows the hero but never shows past the stage's right edge.
        assertEquals(GameCanvas.stageWidth - GameCanvas.SCREEN_WIDTH, GameCanvas.cameraX);
    }
}
