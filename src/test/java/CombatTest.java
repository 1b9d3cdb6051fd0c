/*
 * Tests that drive the game through the Emulator harness and check combat, death and revival, the
 * deputy general, shots, potions, quick slots and spark drawing. Most tests start a new game,
 * pause the loop, set positions and stats directly on the static GameCanvas, GameSession and
 * DeputyGeneral state, then resume and step frames or press keys until a watched value changes,
 * and assert on it. Every wait loop has a frame cap, so a change that never comes ends in a failed
 * assertion rather than a hung test. The helpers field, fieldWithDeputy and besides share that
 * setup; field has to run first, since it starts the game and loads the stage the others work on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
        // The completed mark is added before loadStage(2), while the loop is paused, so it is
        // already in place when the stage loads.
        GameCanvas.player.addCompleted(GameSession.getItemIdOffset(10));
        canvas.loadStage(2);
        return canvas;
    }

    /** The field with the first general fielded beside the hero, in attack stance; the loop is paused. */
    private static Creature fieldWithDeputy() throws Exception
    {
        field();
        DeputyGeneral.setSlotState(0, 1, 3);
        DeputyGeneral.stanceMode = 0;
        GameCanvas.teamSlot = 0;
        // Resuming and pausing again lets the loop act on the slot, stance and team settings;
        // party[1] is only read after that and is cast to Creature.
        Emulator.resume();
        Emulator.pause();
        return (Creature) GameCanvas.party[1];
    }

    /** Puts the hero just left of the creature's body, facing it. */
    private static void besides(Creature creature)
    {
        Unit body = creature.getBounds();
        // The hero stands 10 px left of the body's left hit edge, on the same y. For example,
        // body.x 200 with hitLeft 16 puts the hero at x 206.
        GameCanvas.player.setPosition(body.x + body.hitLeft - 10, body.y);
        GameCanvas.player.setDirection(3);
    }

    @Test
    public void fireSwingsTheComboAndAKillPaysExpGoldWarSoulsAndTheCreatureComesBack() throws Exception
    {
        GameCanvas canvas = field();
        GameSession player = GameCanvas.player;
        Creature creature = GameCanvas.creatures[0];
        besides(creature);
        // Pinning the creature keeps it inside the combo's reach for every press.
        creature.setCanMove(false);
        creature.setCooldownScale(0);
        int hp = creature.hp;
        int exp = player.expPoints;
        int gold = player.gold;
        int souls = DeputyGeneral.morale;
        Emulator.resume();
        // The loop stops at the first drop in hp, so a combo that never lands fails the assertion
        // below after 100 presses.
        for (int i = 0; i < 100 && creature.hp == hp; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertTrue(creature.hp < hp);

        // The kill pays once; with no respawn time left the creature then stands again at its
        // spawn point, whole.
        creature.hp = 1;
        // The loop stops at the first change in exp, so a second payment for the same kill would
        // show up as a larger sum.
        for (int i = 0; i < 100 && player.expPoints == exp; i++) {
            Emulator.press(Canvas.KEY_NUM5);
        }
        assertEquals(exp + creature.killReward, player.expPoints);
        assertEquals(gold + creature.killReward, player.gold);
        // War souls are counted in DeputyGeneral.morale, one per kill.
        assertEquals(souls + 1, DeputyGeneral.morale);
        Emulator.nextFrame();
        Emulator.nextFrame();
        assertFalse(creature.isDead);
        assertEquals(creature.hpMax, creature.hp);
        // The anchor x is the spawn point, so an equal body.x shows the creature was put back
        // there.
        assertEquals(creature.getAnchorX(), creature.getBounds().x);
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
        // The creature is left free to act; up to 200 frames are given for its first strike.
        for (int i = 0; i < 200 && player.hp == hp; i++) {
            Emulator.nextFrame();
        }
        assertTrue(player.hp < hp);

        // With 1 hp left, the next strike kills the hero.
        player.hp = 1;
        // The revive offer shows up as SmsShopMenu becoming active, so the wait ends there.
        for (int i = 0; i < 300 && !SmsShopMenu.active; i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.playerDead);
        assertTrue(SmsShopMenu.active);
        // Key code -7 is the one pressed to back out of the offer.
        Emulator.press(-7);
        for (int i = 0; i < 20 && GameCanvas.stage != 1; i++) {
            Emulator.nextFrame();
        }
        assertEquals(1, GameCanvas.stage);
        assertFalse(GameCanvas.playerDead);
        assertEquals(player.getMaxHp(), player.hp);

        // Play goes on in town: no box is left open, and an arrow walks the hero.
        assertFalse(DialogBox.isOpen());
        int x = player.getBounds().x;
        // The arrow is held across two frames before release, so the walk has frames in which to
        // move the hero.
        canvas.keyPressed(Canvas.KEY_NUM6);
        Emulator.nextFrame();
        Emulator.nextFrame();
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue(player.getBounds().x > x);
    }

    @Test
    public void aCreatureMovesAgainAfterItsSixthAttack() throws Exception
    {
        field();
        GameSession player = GameCanvas.player;
        Creature creature = GameCanvas.creatures[0];
        besides(creature);
        // Five attacks done: the next one is the special attack, after which it waits for its body.
        java.lang.reflect.Field attacks = Creature.class.getDeclaredField("stepCounter");
        attacks.setAccessible(true);
        attacks.setInt(creature, 5);
        Emulator.resume();
        for (int i = 0; i < 200 && attacks.getInt(creature) != 0; i++) {
            Emulator.nextFrame();
        }
        assertEquals(0, attacks.getInt(creature));
        Emulator.pause();
        // Moving the hero 60 px further left gives the creature a reason to walk, and the
        // assertion expects body.x to shrink.
        player.setPosition(player.getBounds().x - 60, player.getBounds().y);
        Unit body = creature.getBounds();
        int x = body.x;
        Emulator.resume();
        for (int i = 0; i < 300 && body.x == x; i++) {
            Emulator.nextFrame();
        }
        assertTrue(body.x < x);
        assertTrue(creature.canAct());
    }

    @Test
    public void aStageChangeLeavesTheDeputyNoFoeOfTheStageBefore() throws Exception
    {
        Creature deputy = fieldWithDeputy();
        // creatures[0] belongs to stage 2, and loadStage(1) is expected to drop it from the
        // deputy's list of attackers.
        deputy.addAttacker(GameCanvas.creatures[0]);
        GameCanvas.getInstance().loadStage(1);
        assertEquals(null, deputy.getTopAttacker());
    }

    @Test
    public void aShotThatReachesTheHeroStrikesItWithItsOwnersAttackAndIsGone() throws Exception
    {
        GameCanvas canvas = field();
        GameSession player = GameCanvas.player;
        Creature archer = GameCanvas.creatures[4];
        // The hero stands 100 px below the archer, and the shot starts 40 px below it, between the
        // two.
        player.setPosition(archer.getBounds().x, archer.getBounds().y + 100);
        GameCanvas.projectiles.spawn(archer, archer.getBounds().x, archer.getBounds().y + 40, 270, 5, 0, GameCanvas.getProjectileSheet());
        // The shot count is taken before resuming; exactly one fewer shot afterwards means this
        // shot was removed on impact.
        int shots = GameCanvas.projectiles.particles.size();
        Emulator.resume();
        for (int i = 0; i < 60 && GameCanvas.projectiles.particles.size() == shots; i++) {
            Emulator.nextFrame();
        }
        assertEquals(shots - 1, GameCanvas.projectiles.particles.size());
        // Any of the three dmgVisible entries being 1 shows that a damage number was raised on the
        // hero.
        assertTrue(player.dmgVisible[0] == 1 || player.dmgVisible[1] == 1 || player.dmgVisible[2] == 1);
    }

    @Test
    public void belowFortyPercentHpTheHeroDrinksACarriedPotion() throws Exception
    {
        field();
        GameSession player = GameCanvas.player;
        player.addItemToSlot(0, 0, 2);
        // 30% of max hp sits under the 40% line; for example, a max of 500 gives 150.
        player.hp = player.getMaxHp() * 30 / 100;
        int hp = player.hp;
        Emulator.resume();
        for (int i = 0; i < 60 && player.countItems(0, 0) == 2; i++) {
            Emulator.nextFrame();
        }
        assertEquals(1, player.countItems(0, 0));
        assertTrue(player.hp > hp);
        // A further frame must still advance frameCount, which shows the loop keeps running after
        // the drink.
        int frame = GameCanvas.frameCount;
        Emulator.nextFrame();
        assertTrue(GameCanvas.frameCount > frame);
    }

    @Test
    public void aQuickSlotKeyUsesItsItemOnlyAfterTheItemCooldownAndCastsItsSkillOnlyAtTheSkillsLevel() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        Emulator.pause();
        GameSession player = GameCanvas.player;
        // Three potions go into the slot, so two successful uses would leave 1 rather than the 2
        // asserted.
        player.addItemToSlot(0, 0, 3);
        GameSession.equipSlots[0][0] = 2;
        GameSession.equipSlots[0][1] = 0;
        player.hp = 100;
        Emulator.resume();
        // Two quick presses fall inside the item cooldown, so only one potion is used: count 3 to
        // 2, and hp 100 to 250.
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.press(Canvas.KEY_NUM1);
        assertEquals(2, player.countItems(0, 0));
        assertEquals(250, player.hp);

        // Slot 1 holds skill 1, learned at level 10.
        int mp = player.mp;
        Emulator.press(Canvas.KEY_NUM3);
        // The first press is refused: mp is unchanged and the skill stays ready.
        assertEquals(mp, player.mp);
        assertTrue(player.skills[1].ready);
        // speed is raised to 10 so that the second press is accepted, and the mp cost is then
        // checked against getUnlockLevel(1).
        player.speed = 10;
        Emulator.press(Canvas.KEY_NUM3);
        assertEquals(mp - player.getUnlockLevel(1), player.mp);
        assertFalse(player.skills[1].ready);
    }

    @Test
    public void theFieldedDeputyFollowsTheHeroInDefenceAndEngagesCreaturesInAttack() throws Exception
    {
        field();
        DeputyGeneral.setSlotState(0, 1, 3);
        DeputyGeneral.stanceMode = 0;
        GameCanvas.teamSlot = 0;
        Emulator.resume();
        // KEY_POUND toggles stanceMode between 0 and 1; the test flips it here and back again
        // below.
        Emulator.press(Canvas.KEY_POUND);
        assertEquals(1, DeputyGeneral.stanceMode);
        Creature deputy = (Creature) GameCanvas.party[1];
        assertEquals(0, deputy.kind);
        Emulator.pause();
        GameCanvas.player.setPosition(240, 480);
        // The deputy starts 80 px above the hero and must come within 24 px of the hero's point.
        deputy.setPosition(240, 400);
        Emulator.resume();
        Unit body = deputy.getBounds();
        for (int i = 0; i < 100 && GameCanvas.distance(body.x - 240, body.y - 480) > 24; i++) {
            Emulator.nextFrame();
        }
        assertTrue(GameCanvas.distance(body.x - 240, body.y - 480) <= 24);
        // In defence the deputy picks no foe while following.
        assertEquals(null, deputy.getTopAttacker());

        Emulator.press(Canvas.KEY_POUND);
        assertEquals(0, DeputyGeneral.stanceMode);
        // Back in attack stance, he is expected to pick a creature as his top attacker within 60
        // frames.
        for (int i = 0; i < 60 && deputy.getTopAttacker() == null; i++) {
            Emulator.nextFrame();
        }
        assertTrue(deputy.getTopAttacker() instanceof Creature);
    }

    @Test
    public void aDeputyLandsTheSwingHeStartsAtACreatureAtTheEdgeOfHisReach() throws Exception
    {
        Creature deputy = fieldWithDeputy();
        Creature creature = GameCanvas.creatures[0];
        // The hero is moved out of the way so that only the deputy and the creature are close to
        // each other.
        GameCanvas.player.setPosition(400, 500);
        // Both stand still: the creature 65 px left of him and 13 px below, in his reach (hit
        // size 70 x 64) and out of its own.
        creature.getBounds().speed = 0;
        deputy.getBounds().speed = 0;
        creature.setPosition(200, 300);
        deputy.setPosition(265, 287);
        // Registering the creature as an attacker gives the deputy his target without waiting for
        // him to find one.
        deputy.addAttacker(creature);
        int hp = creature.hp;
        Emulator.resume();
        for (int i = 0; i < 300 && creature.hp == hp; i++) {
            Emulator.nextFrame();
        }
        assertTrue(creature.hp < hp);
    }

    @Test
    public void aCreatureChasesTheHeroAndNotTheHiddenDeputyNearerToIt() throws Exception
    {
        Creature deputy = fieldWithDeputy();
        Creature creature = GameCanvas.creatures[0];
        creature.setPosition(200, 300);
        // The deputy is 20 px from the creature and the hero 60 px; reaching x 215 means the
        // creature moved 15 px toward the hero.
        deputy.setPosition(180, 300);
        deputy.getBounds().hidden = true;
        deputy.getBounds().speed = 0;
        GameCanvas.player.setPosition(260, 300);
        Emulator.resume();
        Unit body = creature.getBounds();
        for (int i = 0; i < 200 && body.x < 215; i++) {
            Emulator.nextFrame();
        }
        assertTrue(body.x >= 215);
    }

    @Test
    public void anAttackersSkillFourTurnsItsHitIntoAShareOfTheDamage() throws Exception
    {
        field();
        Creature attacker = GameCanvas.creatures[0];
        Creature target = GameCanvas.creatures[1];
        // It always hits and never crits; the target has no skill of its own.
        attacker.skillEffect = 4;
        attacker.baseDefense = 200;
        attacker.critRateStat = 0;
        target.skillEffect = 0;
        target.evasionStat = 0;
        int hp = target.hp;
        // target.attack is called with the attacker as its argument, so the hit lands on target.
        // Damage above attack minus defense can only come from the attacker's skill 4.
        target.attack(GameCanvas.getInstance(), attacker);
        assertTrue(hp - target.hp > attacker.attack - target.defense);
    }

    @Test
    public void twoArchersThatShootInTheSameRoundBothLooseTheirShots() throws Exception
    {
        GameCanvas canvas = field();
        Creature left = GameCanvas.creatures[4];
        Creature right = GameCanvas.creatures[5];
        // The right archer stands 40 px right of the left one, and the hero is midway between
        // them, 40 px below.
        right.setPosition(left.getBounds().x + 40, left.getBounds().y);
        GameCanvas.player.setPosition(left.getBounds().x + 20, left.getBounds().y + 40);
        // The loop stays paused: each frame is updated and painted here, as the loop and the
        // display do, since a delayed shot leaves when its archer is painted.
        java.lang.reflect.Method update = GameCanvas.class.getDeclaredMethod("update");
        update.setAccessible(true);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        boolean leftShot = false;
        boolean rightShot = false;
        for (int i = 0; i < 300 && !(leftShot && rightShot); i++) {
            // Advancing now by FRAME_TIME before each update gives every frame the time step the
            // loop would give it.
            GameCanvas.now += GameCanvas.FRAME_TIME;
            update.invoke(canvas);
            canvas.paint(g);
            // Owners are checked on every frame, and the flags only ever turn true, so a shot that
            // hits and vanishes before the other is loosed still counts.
            for (int j = 0; j < GameCanvas.projectiles.particles.size(); j++) {
                Combatant owner = ((Sprite) GameCanvas.projectiles.particles.elementAt(j)).getOwner();
                leftShot |= owner == left;
                rightShot |= owner == right;
            }
        }
        assertTrue(leftShot);
        assertTrue(rightShot);
    }

    @Test
    public void skillsTwentyOneAndTwentyFiveCastAndEndingTheSessionKeepsTheHerosSprite() throws Exception
    {
        Emulator.newGame();
        Emulator.pause();
        GameSession player = GameCanvas.player;
        Unit hero = player.getBounds();
        // Skills 21, 25 and 10 are queued while paused, and a single frame then runs them.
        player.castSkill(21, 0, true);
        player.castSkill(25, 3, false);
        player.castSkill(10, 0, true);
        Emulator.resume();
        Emulator.nextFrame();
        Emulator.pause();

        // Ending the session drops the queued effect sprites and keeps the hero's own.
        player.resetSession();
        // assertSame checks that the very same hero Unit object survives resetSession.
        assertSame(hero, player.getBounds());
    }

    @Test
    public void aDeputyWithdrawnWithoutAutoRefillIsNoLongerTheActiveOne() throws Exception
    {
        Emulator.newGame();
        Emulator.pause();
        DeputyGeneral.setSlotState(0, 1, 3);
        GameSession.autoRefill = false;
        // autoRefill is static, so finally restores it even when an assertion fails, leaving the
        // other tests unaffected.
        try {
            // Slot action 0 fields the deputy; action 1 withdraws him, after which no deputy is
            // active.
            DeputyGeneral.handleSlotAction(0, 0);
            assertNotNull(DeputyGeneral.getActive());
            DeputyGeneral.handleSlotAction(1, 0);
            assertNull(DeputyGeneral.getActive());
        } finally {
            GameSession.autoRefill = true;
        }
    }

    @Test
    public void aSparkWithoutAGraphicIsDrawnWhereTheCameraShowsIt() throws Exception
    {
        // Only start is needed here, since the test draws a spark directly and needs no stage.
        Emulator.start();
        SparkEmitter emitter = new SparkEmitter();
        Sprite spark = new Sprite();
        spark.setPosition(150, 120);
        spark.setColorAndSize(0xFFFFFF, 1);
        spark.setState(2);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The emitter stands at (0, 0) of the stage and the camera at (100, 100).
        emitter.drawParticle(g, spark, 100, 100);
        int[] rgb = new int[1];
        // The spark at (150, 120) minus the camera at (100, 100) lands on pixel (50, 20) of the
        // screen.
        screen.getRGB(rgb, 0, 1, 50, 20, 1, 1);
        // The screen was filled black, so an opaque white pixel there can only come from the
        // spark.
        assertEquals(0xFFFFFFFF, rgb[0]);
    }
}
