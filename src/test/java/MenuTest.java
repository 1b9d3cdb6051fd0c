import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest
{
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int LEFT = Canvas.KEY_NUM4;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * From a paused game: the field, the hero facing its craft box; opens it and says yes to forge,
     * to buy what is short and go on, and to equip. Returns the gold held before.
     */
    private static int forgeAtTheFieldsCraftBox(GameCanvas canvas) throws Exception
    {
        GameSession player = GameCanvas.player;
        player.addCompleted(GameSession.getItemIdOffset(10));
        canvas.loadStage(2);
        Unit box = Unit.units[11];
        player.setPosition(box.x + box.hitLeft - 10, box.y);
        player.setDirection(3);
        Emulator.resume();
        int gold = player.gold;
        Emulator.keys(new int[] { FIRE, FIRE, FIRE, FIRE });
        return gold;
    }

    @Test
    public void equippingAWeaponFromTheBagMovesItToTheWeaponSlotAndRaisesTheAttack() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        player.addItemToSlot(1, 0, 1);
        ItemData sword = player.getAllySlot(0);
        int attack = player.getAttack();
        // The left soft key opens the menu; right goes to the bag tab, down into the bag, and
        // fire twice equips the first item.
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, DOWN, FIRE, FIRE });
        assertTrue(GameCanvas.menuOpen);
        assertSame(sword, player.getSlot(0));
        assertEquals(null, player.getAllySlot(0));
        assertEquals(attack + 8, player.getAttack());
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(GameCanvas.menuOpen);
        assertFalse(GameCanvas.paused);
    }

    @Test
    public void buyingFromTheShopTabSpendsThePriceAndPutsTheItemInTheBag() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        int gold = player.gold;
        // The shop is the last tab; its first cell is the discount card, the next a small potion.
        Emulator.keys(new int[] { LEFT_SOFT, LEFT, DOWN, RIGHT, FIRE, RIGHT, FIRE });
        assertEquals(gold - 2 * ItemData.getValue(0, 0), player.gold);
        assertEquals(2, player.countItems(0, 0));
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void downFromTheShopListsLastRowWrapsToItsFirstRow() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        // Right of the discount card is a small potion; four rows down the list (of four rows)
        // the cursor is back on it, and buying it works.
        Emulator.keys(new int[] { LEFT_SOFT, LEFT, DOWN, RIGHT, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE });
        assertEquals(1, player.countItems(0, 0));
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void aPotionPutOnAQuickSlotFromTheBagIsUsedByThatSlotsKey() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        player.addItemToSlot(0, 0, 2);
        player.hp = player.hpMax - 10;
        // Bag, the potion's third option, then right once in the picker: the second slot.
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, RIGHT, FIRE });
        assertEquals(2, GameSession.equipSlots[1][0]);
        assertEquals(0, GameSession.equipSlots[1][1]);
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT, Canvas.KEY_NUM3 });
        assertEquals(1, player.countItems(0, 0));
        assertEquals(player.hpMax, player.hp);
    }

    @Test
    public void aRecalledDeputyLeavesItsSpriteToTheGeneralWhoStandsInTheTown() throws Exception
    {
        Emulator.newGame();
        DeputyGeneral.slotStates[0][0] = 1;
        // The generals tab: the first general is fielded, then recalled; the guard in the town
        // shows the same general's sprite, which must stay loaded for play to go on.
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, RIGHT, RIGHT, DOWN, FIRE, FIRE });
        assertEquals(4, DeputyGeneral.slotStates[0][0]);
        Emulator.keys(new int[] { FIRE, FIRE, RIGHT_SOFT });
        assertEquals(1, DeputyGeneral.slotStates[0][0]);
        assertTrue(GameCanvas.party[1].getBounds().disabled);
        assertFalse(GameCanvas.menuOpen);
        assertTrue(SpriteSheet.blocks[DeputyGeneral.getSlot(0).spriteId] != null);
        Emulator.nextFrame();
    }

    @Test
    public void aDeputyRecalledInTheBattleAndFieldedAgainFightsOnAndPlayGoesOn() throws Exception
    {
        Emulator.newGame();
        Emulator.pause();
        GameCanvas.getInstance().loadStage(2);
        Emulator.resume();
        // The field's story fields the deputy, then the battle (H13) hides him; no other unit of
        // the field shows his sprite.
        for (int i = 0; i < 200 && (GameCanvas.party[1] == null || !GameCanvas.party[1].getBounds().hidden); i++) {
            Emulator.press(FIRE);
        }
        assertTrue(GameCanvas.party[1].getBounds().hidden);
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, RIGHT, RIGHT, DOWN, FIRE, FIRE });
        assertEquals(1, DeputyGeneral.slotStates[0][0]);
        Emulator.nextFrame();
        Emulator.keys(new int[] { FIRE, FIRE, RIGHT_SOFT });
        assertEquals(4, DeputyGeneral.slotStates[0][0]);
        assertFalse(GameCanvas.menuOpen);
        Creature deputy = (Creature) GameCanvas.party[1];
        assertSame(deputy, GameCanvas.creatures[GameCanvas.creatures.length - 1]);
        assertFalse(deputy.getBounds().disabled);
        Emulator.nextFrame();
    }

    @Test
    public void fireOnASkillWhoseRowMatchesAKnownRecipeLeavesTheSkillsTabUsable() throws Exception
    {
        Emulator.newGame();
        // The field's craft box teaches the recipe of the second row.
        GameSession.findAndClearItem(ItemData.weaponIds[0][1]);
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, RIGHT, DOWN, DOWN, FIRE, DOWN, RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void theFieldsCraftBoxForgesItsSwordFromTheVillagersOreAndBoughtHidesAndEquipsIt() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        GameSession player = GameCanvas.player;
        Emulator.pause();
        canvas.runEvent(2);
        Emulator.resume();
        for (int i = 0; i < 60 && (GameCanvas.scriptRunning || Unit.units[3].moving); i++) {
            Emulator.press(FIRE);
        }
        assertEquals(5, player.countItems(0, 3));
        Emulator.pause();
        int gold = forgeAtTheFieldsCraftBox(canvas);
        assertEquals(0, player.countItems(0, 3));
        assertEquals(gold - 2 * GameSession.scaleByDifficulty(5), player.gold);
        assertEquals(1003, player.getSlot(0).getCategory() * 1000 + player.getSlot(0).getIndex());
    }

    @Test
    public void enhancingFromTheBagUsesOneStoneOfTheStack() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        player.addItemToSlot(1, 0, 1);
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, DOWN, FIRE, FIRE });
        player.addItemToSlot(4, 6, 3);
        // The stone's options: enhance, the equipped weapon, yes.
        Emulator.keys(new int[] { FIRE, FIRE, FIRE, FIRE });
        assertEquals(2, player.countItems(4, 6));
        Emulator.keys(new int[] { FIRE, RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(GameCanvas.menuOpen);
    }

    @Test
    public void theCraftBoxBuysTheShortMaterialAndNotTheOneHeldInSurplus() throws Exception
    {
        GameCanvas canvas = Emulator.newGame();
        GameSession player = GameCanvas.player;
        Emulator.pause();
        player.addItemToSlot(0, 3, 3);
        player.addItemToSlot(0, 5, 5);
        int gold = forgeAtTheFieldsCraftBox(canvas);
        assertEquals(0, player.countItems(0, 3));
        assertEquals(3, player.countItems(0, 5));
        assertEquals(gold - 2 * GameSession.scaleByDifficulty(3), player.gold);
        assertEquals(1003, player.getSlot(0).getCategory() * 1000 + player.getSlot(0).getIndex());
    }

    @Test
    public void prependShortPutsTheItemFirst() throws Exception
    {
        Emulator.start();
        short[] ids = GfxTools.prependShort(new short[] { 5, 6 }, 7, 0);
        assertEquals(3, ids.length);
        assertEquals(7, ids[0]);
        assertEquals(6, ids[2]);
    }
}
