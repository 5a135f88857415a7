package app;

import static app.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: exits and entries, checkpoints, respawn points, rain, the compass, quest areas. */
public class ZonesTest {
    @Test
    public void everyZoneType() {
        start();
        newGame(1);
        // Guide coordinates are pixels at the tile corner: 3 * 26 = 78 and 20 * 26 = 520.
        until("the compass on quest 0's chest", () -> num(quest(), "guideX") == 3 * 26);
        assertEquals(20 * 26, num(quest(), "guideY"));

        step(3, 13, DOWN);                                      // checkpoint: saved there
        // String 42 is the checkpoint message.
        assertEquals(call("common.GameCore", "getString", 42), get(quest(), "titleText"));
        byte[] saved = (byte[]) get("common.GameCore", "configBytes");
        assertEquals(3, saved[3]);
        assertEquals(15, saved[4]);
        assertTrue((Boolean) get("common.GameCore", "gameSaved"));

        step(14, 21, DOWN);                                     // respawn point
        int[] spawn = (int[]) get("app.quest.Actor", "spawnPos");
        assertEquals(14, spawn[0]);
        // Stored as (14, 22), one row below the tile stepped on.
        assertEquals(22, spawn[1]);

        step(19, 21, RIGHT);                                    // rain
        assertTrue((Boolean) get(quest(), "rainActive"));

        step(27, 11, RIGHT);                                    // exit to map 5, arriving at its entry
        until("map 5", () -> num(quest(), "mapId") == 5 && state() == 0);
        // Arrival is at map 5's entry tile, not at the exit's position.
        assertEquals(27, num(player(), "tileX"));
        assertEquals(12, num(player(), "tileY"));
        step(2, 1, LEFT);                                       // and back, at map 0's entry from 5
        until("map 0", () -> num(quest(), "mapId") == 0 && state() == 0);
        assertEquals(27, num(player(), "tileX"));
        // Back on map 0 at (27, 11), its entry from map 5.
        assertEquals(11, num(player(), "tileY"));

        step(14, 18, DOWN);                                     // quest 1's area
        // The area takes quest 1 straight to 4, with no hand-in.
        until("quest 1 done", () -> quests()[1][0] == 4);
    }
}
