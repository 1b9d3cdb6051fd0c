import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest
{
    /** Stage 2 with its battle already won, so that its script lets play go on; the loop is paused. */
    private static GameCanvas field() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        GameCanvas.player.addCompleted(GameSession.getItemIdOffset(10));
        canvas.loadStage(2);
        return canvas;
    }

    /** Puts the hero just left of the creature's body, facing it. */
    private static void besides(Creature creature)
    {
        Unit body = creature.getBounds();
        GameCanvas.player.setPosition(body.x + body.hitLeft - 10, body.y);
        GameCanvas.player.setWeaponType(3);
    }

    @Test
    public void fireSwingsTheComboAndAKillPaysExpGoldWarSoulsAndTheCreatureComesBack() throws Exception
    {
        GameCanvas canvas = field();
        GameSession player = GameCanvas.player;
        Creature creature = GameCanvas.creatures[0];
        besides(creature);
        creature.setCanMove(false);
        creature.setCooldownScale(0);
        int hp = creature.hp;
        int exp = player.expPoints;
        int gold = player.gold;
        int souls = DeputyGeneral.morale;
        Emulator.resume();
        for (int i = 0; i < 100 && creature.hp == hp; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertTrue(creature.hp < hp);

        // The kill pays once; with no respawn time left the creature then stands again at its
        // spawn point, whole.
        creature.hp = 1;
        for (int i = 0; i < 100 && player.expPoints == exp; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertEquals(exp + creature.rank2, player.expPoints);
        assertEquals(gold + creature.rank2, player.gold);
        assertEquals(souls + 1, DeputyGeneral.morale);
        Emulator.nextFrame();
        Emulator.nextFrame();
        assertFalse(creature.isDead);
        assertEquals(creature.hpMax, creature.hp);
        assertEquals(creature.getLevel(), creature.getBounds().x);
    }

    @Test
    public void aCreatureBesideTheHeroStrikesItAndTheHerosDeathOffersTheReviveThatBackingOutAnswersInTown() throws Exception
    {
        GameCanvas canvas = field();
        GameSession player = GameCanvas.player;
        Creature creature = GameCanvas.creatures[0];
        besides(creature);
        Emulator.resume();
        int hp = player.hp;
        for (int i = 0; i < 200 && player.hp == hp; i++) {
            Emulator.nextFrame();
        }
        assertTrue(player.hp < hp);

        player.hp = 1;
        for (int i = 0; i < 300 && !SmsShopMenu.active; i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.playerDead);
        assertTrue(SmsShopMenu.active);
        Emulator.press(-7);
        for (int i = 0; i < 20 && GameCanvas.stage != 1; i++) {
            Emulator.nextFrame();
        }
        assertEquals(1, GameCanvas.stage);
        assertFalse(GameCanvas.playerDead);
        assertEquals(player.getMaxHp(), player.hp);
    }

    @Test
    public void aShotThatReachesTheHeroStrikesItWithItsOwnersAttackAndIsGone() throws Exception
    {
        GameCanvas canvas = field();
        GameSession player = GameCanvas.player;
        Creature archer = GameCanvas.creatures[4];
        player.setPosition(archer.getBounds().x, archer.getBounds().y + 100);
        GameCanvas.projectiles.spawn(archer, archer.getBounds().x, archer.getBounds().y + 40, 270, 5, 0, GameCanvas.getProjectileSheet());
        int shots = GameCanvas.projectiles.particles.size();
        Emulator.resume();
        for (int i = 0; i < 60 && GameCanvas.projectiles.particles.size() == shots; i++) {
            Emulator.nextFrame();
        }
        assertEquals(shots - 1, GameCanvas.projectiles.particles.size());
        assertTrue(player.dmgVisible[0] == 1 || player.dmgVisible[1] == 1 || player.dmgVisible[2] == 1);
    }
}
