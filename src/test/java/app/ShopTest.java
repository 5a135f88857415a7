/*
 * Drives the merchant screen, state 15, by key presses. FIRE buys the selected item only if gold
 * covers its price. DOWN moves the selection, RIGHT switches to the sell list and SOFT_RIGHT goes
 * back to play. Gold and the bought effect are checked after each press.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the merchant's buy and sell lists, gold checked and spent, back leaves. */
public class ShopTest {
    @Test
    public void buySellAndLeave() {
        start();
        newGame(1);
        moveTo(3, 9);                                          // next to the merchant
        until("the shop", () -> state() == 15);
        String broke = (String) call("common.GameCore", "getString", 75);
        press(FIRE);                                           // the shield, 300 gold, with none
        assertEquals(broke, get(quest(), "messageBody"));
        assertTrue(!(Boolean) get("app.quest.Actor", "shielded"));
        set("common.GameCore", "gold", 400);
        // With 400 gold the 300-gold shield is bought, leaving 100.
        press(FIRE);
        assertEquals(100, num("common.GameCore", "gold"));
        assertTrue((Boolean) get("app.quest.Actor", "shielded"));
        press(DOWN);                                           // the heart container, 5000: too dear
        press(FIRE);
        assertEquals(100, num("common.GameCore", "gold"));
        // A refused buy changes nothing: 100 gold and 384 health stay as they were.
        assertEquals(384, num(player(), "maxHealth"));

        // Arrows are set to 20 so there is stock to sell. One sale takes 5 arrows for 10 gold: 20
        // becomes 15, 100 becomes 110.
        params(player())[2] = 20;
        press(RIGHT);                                          // sell
        assertTrue((Boolean) get(quest(), "sellMode"));
        press(FIRE);
        assertEquals(110, num("common.GameCore", "gold"));
        assertEquals(15, params(player())[2]);
        press(SOFT_RIGHT);
        until("play", () -> state() == 0);
    }
}
