/*
 * Calls Actor.collectItem directly for each item id from 0 to 20 in a new easy game. After each
 * one it checks the player's params array and the HUD strings.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: every pickup kind changes the inventory and the HUD. */
public class ItemsTest {
    @Test
    public void everyPickupKind() {
        start();
        newGame(0);
        Object p = player();
        int[] inv = params(p);
        String[] hud = (String[]) get(quest(), "hudText");
        assertEquals("x3", hud[0]);
        for (int t = 0; t <= 3; t++) {                      // sword levels
            call("app.quest.Actor", "collectItem", t, false);
            assertEquals(t + 1, inv[0]);
        }
        for (int t = 4; t <= 8; t++) {                      // arrow types, into slots 2..6
            call("app.quest.Actor", "collectItem", t, false);
            // Types 4 to 8 fill slots 2 to 6 and each becomes the chosen type in slot 1. Types 7
            // and 8 give 10 and the others 15, so t = 7 leaves 10 in slot 5.
            assertEquals(15 - (t >= 7 ? 5 : 0), inv[2 + t - 4]);
            assertEquals(2 + t - 4, inv[1]);
        }
        // The HUD shows the last chosen type's count, 10 from type 8.
        assertEquals("x10", ((String[]) get(quest(), "hudText"))[1]);
        call("app.quest.Actor", "collectItem", 9, false);   // shield: charges on the HUD
        assertTrue((Boolean) get("app.quest.Actor", "shielded"));
        assertEquals(3, num("app.quest.Actor", "shieldCharges"));
        call("app.quest.Actor", "collectItem", 10, false);  // heart container
        assertEquals(512, num(p, "maxHealth"));
        assertEquals(512, num(p, "health"));
        set(p, "health", 100);
        call("app.quest.Actor", "collectItem", 11, false);  // health
        // A health item adds 128: 100 becomes 228.
        assertEquals(228, num(p, "health"));
        call("app.quest.Actor", "collectItem", 12, false);  // gold
        assertEquals("100", ((String[]) get(quest(), "hudText"))[2]);
        call("app.quest.Actor", "collectItem", 13, false);  // extra life
        assertEquals("x4", ((String[]) get(quest(), "hudText"))[0]);
        for (int t = 14; t <= 20; t++) call("app.quest.Actor", "collectItem", t, false);
        // The seven key items, ids 14 to 20, set bits 0 to 6: 0x7f.
        assertEquals(0x7f, inv[7]);                         // keys
    }
}
