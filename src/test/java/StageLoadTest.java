import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageLoadTest
{
    @Test
    public void newGameFromTitleLoadsStageOneAndStageTwoBuildsItsCreatures() throws Exception
    {
        Emulator.start();
        GameCanvas canvas = GameCanvas.getInstance();
        for (int i = 0; i < 200 && GameCanvas.gameState != GameCanvas.STATE_TITLE; i++) {
            Thread.sleep(50);
        }
        assertEquals(GameCanvas.STATE_TITLE, GameCanvas.gameState);

        // Fire picks new game, then its save slot.
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(Canvas.KEY_NUM5);
        for (int i = 0; i < 200 && GameCanvas.gameState != GameCanvas.STATE_PLAY; i++) {
            Thread.sleep(50);
        }
        assertEquals(GameCanvas.STATE_PLAY, GameCanvas.gameState);
        assertEquals(1, GameCanvas.stage);
        assertTrue(Unit.unitTotal > 1);
        for (int i = 0; i < Unit.unitTotal; i++) {
            assertNotNull(Unit.units[i].sprite);
            assertSame(SpriteSheet.blocks[Unit.units[i].kind], Unit.units[i].sprite);
        }
        Unit hero = Unit.units[GameSession.mainSpriteIndex];
        assertEquals(39, hero.typeId);
        assertSame(hero, GameCanvas.player.getBounds());
        assertEquals(0, GameCanvas.creatures.length);

        // The field: its monster units become creatures with their stats, linked both ways.
        GameCanvas.running = false;
        Thread.sleep(200);
        canvas.loadStage(2);
        GameCanvas.running = true;
        new Thread(new GameLoopRunner(canvas)).start();
        assertEquals(6, GameCanvas.creatures.length);
        for (int i = 0; i < GameCanvas.creatures.length; i++) {
            Creature creature = GameCanvas.creatures[i];
            assertEquals(i, creature.getBounds().linkedIndex);
            assertTrue(creature.hpMax > 0);
            assertSame(SpriteSheet.blocks[creature.getBounds().kind], creature.getBounds().sprite);
        }
    }
}
