/*
 * Opens the chest, collects a heart container and steps onto the checkpoint so that it saves, then
 * changes the arrows and quits. Continue must bring back the saved map, tile, lives, health,
 * inventory, quest stage and actors.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a checkpoint saves; Continue puts the player back there with what was saved. */
public class ContinueTest {
    @Test
    public void continuesFromTheCheckpoint() {
        start();
        newGame(1);
        Object chest = actor(9);
        slay(chest, DOWN);
        until("its items raised", () -> !(Boolean) get(quest(), "showingRewards"));
        call("app.quest.Actor", "collectItem", 10, false);      // a heart container
        step(3, 13, DOWN);                                      // the checkpoint saves
        assertEquals(call("common.GameCore", "getString", 42), get(quest(), "titleText"));
        // Arrows set to 1 after the save; the later check for 15 shows that the saved value, not
        // this one, comes back.
        params(player())[2] = 1;                                // changed after the save: not kept
        step(18, 5, RIGHT);

        quitToMenu();

        choose(14);
        assertEquals(41, menuItem());
        menuKey(FIRE);                                          // Continue
        until("play", () -> screen() == 128 && state() == 0 && player() != null);
        assertEquals(0, num(quest(), "mapId"));
        // The restored spot is the checkpoint tile (3, 15), not where the player stood at the
        // quit.
        assertEquals(3, num(player(), "tileX"));
        assertEquals(15, num(player(), "tileY"));
        assertEquals(2, num("app.quest.Actor", "lives"));
        assertEquals(512, num(player(), "maxHealth"));
        int[] inv = params(player());
        assertEquals(15, inv[2]);
        assertTrue((inv[7] & 8) != 0);
        assertEquals(1, quests()[0][0]);
        // The opened chest stays gone while other actors are back alive.
        assertFalse((Boolean) get(actor(9), "alive"));
        assertTrue((Boolean) get(actor(6), "alive"));
    }
}
