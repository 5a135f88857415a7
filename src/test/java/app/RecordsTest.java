/*
 * Round-trips three stores and checks each reads back as written. Config bytes, gold, sound and
 * language go through GameCore's saveConfig and loadConfig. Quest states go through the quest
 * object's saveProgress and loadProgress, and actors' alive flags through saveManip and loadManip.
 * Each block writes values, wipes or flips them in memory, then reloads. The references to the
 * config array and quest rows are taken before loading and read after, so each load must write
 * into those same arrays.
 */
package app;

import static app.Play.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The config, quest and world (manip) records read back as written. */
public class RecordsTest {
    @Test
    public void recordsReadBackAsWritten() {
        start();
        newGame(2);
        byte[] config = (byte[]) get("common.GameCore", "configBytes");
        byte[] written = {4, 1, 5, 7, 9, 2, 3, 20, -1, 30, -1, 10, 9, 3};
        // Only the first 14 bytes of the config array are set; the values are arbitrary, with -1
        // checking that signed bytes survive.
        System.arraycopy(written, 0, config, 0, 14);
        set("common.GameCore", "gold", 1234);
        set("common.GameCore", "soundEnabled", false);
        set("common.GameCore", "languageIndex", 1);
        call("common.GameCore", "saveConfig", false);
        // Clearing the array and resetting gold and sound means the checks below can only pass if
        // loadConfig restores them.
        java.util.Arrays.fill(config, (byte) 0);
        set("common.GameCore", "gold", 0);
        set("common.GameCore", "soundEnabled", true);
        call("common.GameCore", "loadConfig");
        assertArrayEquals(written, config);
        assertEquals(1234, num("common.GameCore", "gold"));
        assertFalse((Boolean) get("common.GameCore", "soundEnabled"));
        // Difficulty 2 was never written here; it comes from newGame(2), so saveConfig must store
        // it too.
        assertEquals(2, num("common.GameCore", "difficulty"));
        assertEquals(1, num("common.GameCore", "languageIndex"));

        byte[][] quests = quests();
        quests[0][0] = 4;
        quests[3][0] = 2;
        quests[9][0] = 1;
        call(quest(), "saveProgress");
        // Quest 5 was never set, yet reads -1 after loading, so loadProgress restores the state
        // newGame left rather than the zero written here.
        for (byte[] q : quests) q[0] = 0;
        call(quest(), "loadProgress");
        assertEquals(4, quests[0][0]);
        assertEquals(2, quests[3][0]);
        assertEquals(1, quests[9][0]);
        assertEquals(-1, quests[5][0]);

        Object chest = actor(7), door = actor(19);             // opened things, per map
        set(chest, "alive", false);
        set(door, "alive", false);
        call(quest(), "saveManip");
        set(chest, "alive", true);
        set(door, "alive", true);
        call(quest(), "loadManip");
        assertFalse((Boolean) get(chest, "alive"));
        assertFalse((Boolean) get(door, "alive"));
        // Actors 6 and 9 stayed alive, so loadManip must not kill every actor on the map.
        assertTrue((Boolean) get(actor(6), "alive"));
        assertTrue((Boolean) get(actor(9), "alive"));
    }
}
