import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class SmsTest
{
    private static void waitSent() throws Exception
    {
        for (int i = 0; i < 10; i++) {
            Emulator.nextFrame();
        }
    }

    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @After
    public void refuseAgain()
    {
        org.microemu.cldc.sms.Connection.accept = false;
    }

    @Test
    public void theTwentyThousandSilverEndsUnpaidUntilTheBillingStandInAcceptsThenItIsGranted() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        int gold = player.gold;
        // System menu, recharge, the first row of the shop list, then send with the left soft key.
        Emulator.keys(new int[] { RIGHT_SOFT, FIRE, FIRE, LEFT_SOFT });
        waitSent();
        assertTrue(SmsShopMenu.active);
        assertEquals(gold, player.gold);
        assertEquals(0, SmsShopMenu.sentSmsCounts[0]);

        // Retry: refused again. Back returns to the list, and back again to the system menu.
        Emulator.keys(new int[] { LEFT_SOFT });
        waitSent();
        assertEquals(gold, player.gold);
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(SmsShopMenu.active);
        assertTrue(GameCanvas.systemMenuOpen);

        org.microemu.cldc.sms.Connection.accept = true;
        Emulator.keys(new int[] { FIRE, FIRE, LEFT_SOFT });
        waitSent();
        assertEquals(gold + 20000, player.gold);
        Emulator.keys(new int[] { FIRE, RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(SmsShopMenu.active);
        assertFalse(GameCanvas.systemMenuOpen);
    }

    @Test
    public void backingOutOfTheStrengthenAndThenTheWarSoulsPurchaseLeavesTheWeaponAndTheBagAsTheyWere() throws Exception
    {
        Emulator.newGame();
        GameSession player = GameCanvas.player;
        player.addItemToSlot(1, 0, 1);
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, DOWN, FIRE, FIRE, RIGHT_SOFT, RIGHT_SOFT });
        ItemData weapon = player.getSlot(0);
        int hits = weapon.getHits();
        // Bag, the weapon, enhance, the super stone (none held), buy it: the strengthen purchase;
        // back, and out of the menu.
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, FIRE, FIRE, FIRE, FIRE });
        assertTrue(SmsShopMenu.active);
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(SmsShopMenu.active);
        // System menu, recharge, 1000 war souls: the send fails; back, and out.
        Emulator.keys(new int[] { RIGHT_SOFT, FIRE, DOWN, DOWN, FIRE, LEFT_SOFT });
        waitSent();
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT });
        assertFalse(SmsShopMenu.active);
        // Enhance again: the stone list asks for a stone again, and nothing is granted.
        Emulator.keys(new int[] { LEFT_SOFT, RIGHT, DOWN, FIRE, FIRE, FIRE, FIRE });
        assertEquals(hits, weapon.getHits());
        assertEquals(0, player.countItems(4, 9));
        assertTrue(SmsShopMenu.active);
        Emulator.keys(new int[] { RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT });
    }

    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int DOWN = Canvas.KEY_NUM8;
}
