/*
 * Plays map 0 of a new game through its world objects. A locked chest refuses a blow without a
 * key. A keyless chest gives items and a door key, and the door uses that key. Then come the
 * pedestal's sword, traps switched on by their zone, a spawner bringing its enemy back, and quest
 * 1's area removing the blocker. Leaving for map 3 and coming back checks that opened actors stay
 * opened. Actors are fetched by index with actor(n).
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: chests, keys and doors, traps switched on by their zone, spawners, the pedestal, the blocker, manip_rbnh. */
public class WorldTest {
    private static boolean alive(Object a) {
        return (Boolean) get(a, "alive");
    }

    @Test
    public void chestsDoorsTrapsSpawnerPedestalBlocker() {
        start();
        newGame(1);
        Object locked = actor(6);
        strike(locked, DOWN);                                       // no key
        assertTrue(alive(locked));
        // The refused strike shows string 63 as the title.
        assertEquals(call("common.GameCore", "getString", 63), get(quest(), "titleText"));

        Object chest = actor(9);                                    // no key needed: health, arrows, door key
        slay(chest, DOWN);
        int[] inv = params(player());
        until("its items raised one by one", () -> !(Boolean) get(quest(), "showingRewards"));
        // Arrows become 15 and bit 8 of slot 7 marks the door key.
        assertEquals(15, inv[2]);
        assertTrue((inv[7] & 8) != 0);

        Object door = actor(19);
        slay(door, UP);
        // inv is the live array from params, so the door's use of the key shows here without
        // fetching it again.
        assertEquals(0, inv[7] & 8);                                // the key is used
        Object pedestal = actor(23);
        slay(pedestal, DOWN);
        until("the sword raised", () -> inv[0] == 4);

        Object spike = actor(16), turret = actor(17);
        assertFalse((Boolean) get(spike, "activated"));
        step(14, 12, RIGHT);                                        // into the traps' zone
        assertTrue((Boolean) get(spike, "activated") && (Boolean) get(turret, "activated"));

        Object spawned = null;
        // A spawned enemy is taken to be an actor of kind 2 with no params; if several match, the
        // last wins.
        for (Object a : actors()) if (num(a, "kind") == 2 && params(a) == null) spawned = a;
        Object guard = spawned;
        set(guard, "health", 1);
        slay(guard, DOWN);
        until("the spawner's enemy back", () -> alive(guard));
        // World coordinates are pixels shifted left 10 bits. Tile 22's centre is 22 × 26 + 13 =
        // 585 pixels, so 585 << 10 = 599040.
        assertEquals((22 * 26 + 13) << 10, num(guard, "worldX"));
        assertEquals(22, num(guard, "tileX"));

        Object blocker = actor(24);
        step(14, 18, DOWN);                                         // quest 1's area removes the blocker
        assertFalse(alive(blocker));
        chapterScreen();

        step(27, 9, RIGHT);                                         // away and back: what was opened stays opened
        until("map 3", () -> num(quest(), "mapId") == 3 && state() == 0);
        step(2, 1, LEFT);
        until("map 0", () -> num(quest(), "mapId") == 0 && state() == 0);
        // The chest and door opened earlier stay dead after the trip, while the locked chest,
        // never opened, is still alive.
        assertFalse(alive(actor(9)));
        assertFalse(alive(actor(19)));
        assertTrue(alive(actor(6)));
    }
}
