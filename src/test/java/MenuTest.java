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
}
